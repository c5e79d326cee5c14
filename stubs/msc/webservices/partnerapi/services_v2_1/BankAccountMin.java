/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: a bank account as a list of a customer shows it.
 */
package msc.webservices.partnerapi.services_v2_1;

public class BankAccountMin implements java.io.Serializable {

    private String bankAccountId;

    public String getBankAccountId() { return bankAccountId; }
    public void setBankAccountId(String bankAccountId) { this.bankAccountId = bankAccountId; }
}
