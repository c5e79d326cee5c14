/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: a customer as a search lists it.
 */
package msc.webservices.partnerapi.services_v2_1;

public class CustomerMin implements java.io.Serializable {

    private String customerId;
    private String firstName;
    private String name;

    public String getCustomerId() { return customerId; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
