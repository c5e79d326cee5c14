/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: a communication entry (mail, phone, ...) of a person.
 */
package msc.webservices.partnerapi.services_v2_1;

public class Communication implements java.io.Serializable {

    private String communicationType;
    private String value;
    private Boolean mainCommunication;

    public String getCommunicationType() { return communicationType; }
    public void setCommunicationType(String communicationType) { this.communicationType = communicationType; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public Boolean getMainCommunication() { return mainCommunication; }
    public void setMainCommunication(Boolean mainCommunication) { this.mainCommunication = mainCommunication; }
}
