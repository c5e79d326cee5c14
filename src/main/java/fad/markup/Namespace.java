/*
 * Namespace URIs; children in the properties namespace are skipped when nodes are mapped and
 * connected.
 */
package fad.markup;

public interface Namespace
{
	String IMA = "http://www.evvemex.net/ima";
	String properties = "http://www.evvemex.net/properties";
}
