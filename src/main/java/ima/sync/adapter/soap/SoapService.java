/*
 * A named SOAP service with a default namespace prefix and URI, whose controllers are added and
 * looked up by name.
 */
package ima.sync.adapter.soap;

public interface SoapService
{
	String getName();

	String getDefaultNamespacePrefix();

	String getDefaultNamespaceUri();

	void addController(final SoapController controller);

	SoapController getController(final String name);
}
