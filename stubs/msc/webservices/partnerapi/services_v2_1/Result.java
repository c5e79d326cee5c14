/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: the outcome of the last call of a session.
 */
package msc.webservices.partnerapi.services_v2_1;

public class Result implements java.io.Serializable {

    private int resultCode;
    private String resultMessage;
    private String keyValue1;
    private String keyValue2;

    public int getResultCode() { return resultCode; }
    public void setResultCode(int resultCode) { this.resultCode = resultCode; }

    public String getResultMessage() { return resultMessage; }
    public void setResultMessage(String resultMessage) { this.resultMessage = resultMessage; }

    public String getKeyValue1() { return keyValue1; }
    public void setKeyValue1(String keyValue1) { this.keyValue1 = keyValue1; }

    public String getKeyValue2() { return keyValue2; }
    public void setKeyValue2(String keyValue2) { this.keyValue2 = keyValue2; }
}
