/*
 * A named handler that runs a method on an XML request.
 */
package ima.sync.adapter.soap;

import ixrerix.XmlDocument;

public interface SoapController {

  public String getName();

  public XmlDocument call(String method, XmlDocument xmlDocument);

}
