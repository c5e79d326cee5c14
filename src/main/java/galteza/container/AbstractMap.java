/*
 * Empty base that subclasses use to implement the read-only map interface.
 */
package galteza.container;

import galteza.container.api.Map;

public abstract class AbstractMap< K, V > implements Map< K, V > {
}
