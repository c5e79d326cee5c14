/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: the identity document of a person.
 */
package msc.webservices.partnerapi.services_v2_1;

import java.util.Calendar;

public class Legitimation implements java.io.Serializable {

    private String identificationType;
    private String identificationNumber;
    private String appropriateAuthority;
    private Calendar issueDate;
    private Calendar validToDate;

    public String getIdentificationType() { return identificationType; }
    public void setIdentificationType(String identificationType) { this.identificationType = identificationType; }

    public String getIdentificationNumber() { return identificationNumber; }
    public void setIdentificationNumber(String identificationNumber) { this.identificationNumber = identificationNumber; }

    public String getAppropriateAuthority() { return appropriateAuthority; }
    public void setAppropriateAuthority(String appropriateAuthority) { this.appropriateAuthority = appropriateAuthority; }

    public Calendar getIssueDate() { return issueDate; }
    public void setIssueDate(Calendar issueDate) { this.issueDate = issueDate; }

    public Calendar getValidToDate() { return validToDate; }
    public void setValidToDate(Calendar validToDate) { this.validToDate = validToDate; }
}
