/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: the prefix of a login (the partner's client kind).
 */
package msc.webservices.partnerapi.services_v2_1;

public class Prefix implements java.io.Serializable {

    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
