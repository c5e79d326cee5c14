/*
 * Empty base joining AbstractMap with the mutable map interface.
 */
package galteza.container;

import galteza.container.api.MutableMap;

public abstract class AbstractMutableMap< K, V > extends AbstractMap< K, V > implements MutableMap< K, V > {
}
