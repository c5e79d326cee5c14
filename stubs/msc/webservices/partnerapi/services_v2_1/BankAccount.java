/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: a bank account of a customer.
 */
package msc.webservices.partnerapi.services_v2_1;

public class BankAccount implements java.io.Serializable {

    private String bankAccountId;
    private String bank;
    private String ownerFirstName;
    private String ownerName;
    private String accountNumber;
    private String bankCode;
    private String iban;
    private String swiftBic;
    private String type;
    private String note;
    private boolean standardBank;

    public String getBankAccountId() { return bankAccountId; }
    public void setBankAccountId(String bankAccountId) { this.bankAccountId = bankAccountId; }

    public String getBank() { return bank; }
    public void setBank(String bank) { this.bank = bank; }

    public String getOwnerFirstName() { return ownerFirstName; }
    public void setOwnerFirstName(String ownerFirstName) { this.ownerFirstName = ownerFirstName; }

    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }

    public String getAccountNumber() { return accountNumber; }
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }

    public String getBankCode() { return bankCode; }
    public void setBankCode(String bankCode) { this.bankCode = bankCode; }

    public String getIban() { return iban; }
    public void setIban(String iban) { this.iban = iban; }

    public String getSwiftBic() { return swiftBic; }
    public void setSwiftBic(String swiftBic) { this.swiftBic = swiftBic; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    public boolean getStandardBank() { return standardBank; }
    public void setStandardBank(boolean standardBank) { this.standardBank = standardBank; }
}
