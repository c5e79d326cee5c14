/*
 * An abstract BadgeContentProvider fixed to Integer badge content; subclasses supply the behavior.
 */
package fad.swingXt.renderer;

public abstract class DefaultBadgeContentProvider extends
		BadgeContentProvider<Integer> {

}
