/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: a customer with its main person.
 */
package msc.webservices.partnerapi.services_v2_1;

public class Customer implements java.io.Serializable {

    private String customerId;
    private Person mainPerson;

    public String getCustomerId() { return customerId; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }

    public Person getMainPerson() { return mainPerson; }
    public void setMainPerson(Person mainPerson) { this.mainPerson = mainPerson; }
}
