/*
 * Contract for a named addon that writes its defaults into a registry and removes them again.
 */
package fad.swingXt.plaf;

public interface Swing_component_laf_addon
{
	String name();
	
	void init(Swing_laf_addon_registry addons);
	void uninit(Swing_laf_addon_registry addons);
}
