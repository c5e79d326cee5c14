/*
 * Keeps SOAP controllers in a map keyed by each controller's name; adding a second controller with
 * the same name replaces the first, and unknown names give null.
 */
package ima.sync.adapter.soap;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSoapService implements SoapService {

  private final Map<String, SoapController> soapControllers;

  public AbstractSoapService() {
    soapControllers = new HashMap<String, SoapController>();
  }

  public void addController(SoapController controller) {
    soapControllers.put(controller.getName(), controller);
  }

  public SoapController getController(String name) {
    return soapControllers.get(name);
  }

}
