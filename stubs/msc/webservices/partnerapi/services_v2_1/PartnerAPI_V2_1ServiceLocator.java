/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: the service locator: where the port is (the setting msc.partnerapi.address) and the port's client.
 */
package msc.webservices.partnerapi.services_v2_1;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class PartnerAPI_V2_1ServiceLocator {

    /** The setting that names the service's address. */
    public static final String ADDRESS_PROPERTY = "msc.partnerapi.address";

    public String getPartnerAPI_V2_1PortAddress() {
        return System.getProperty(ADDRESS_PROPERTY, "http://127.0.0.1:8089/services/PartnerAPI_V2_1");
    }

    public PartnerAPI_V2_1 getPartnerAPI_V2_1Port(URL address) throws ServiceException {
        if (address == null) throw new ServiceException("no address of the PartnerAPI_V2_1 port");
        return new PartnerAPI_V2_1BindingStub(address);
    }
}
