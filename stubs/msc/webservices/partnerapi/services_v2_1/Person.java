/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: a person of a customer.
 */
package msc.webservices.partnerapi.services_v2_1;

import java.util.Calendar;

public class Person implements java.io.Serializable {

    private String personId;
    private String salutation;
    private String titel;
    private String firstName;
    private String name;
    private String familyStatus;
    private String postalCode;
    private String city;
    private String street;
    private String country;
    private String nationality;
    private String state;
    private Calendar birthday;
    private String birthName;
    private String birthPlace;
    private String employment;
    private String career;
    private String branch;
    private String taxIdentificationNumber;
    private String taxNumber;
    private String socialSecurityNumber;
    private Legitimation legitimation;

    public String getPersonId() { return personId; }
    public void setPersonId(String personId) { this.personId = personId; }

    public String getSalutation() { return salutation; }
    public void setSalutation(String salutation) { this.salutation = salutation; }

    public String getTitel() { return titel; }
    public void setTitel(String titel) { this.titel = titel; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getFamilyStatus() { return familyStatus; }
    public void setFamilyStatus(String familyStatus) { this.familyStatus = familyStatus; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getNationality() { return nationality; }
    public void setNationality(String nationality) { this.nationality = nationality; }

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }

    public Calendar getBirthday() { return birthday; }
    public void setBirthday(Calendar birthday) { this.birthday = birthday; }

    public String getBirthName() { return birthName; }
    public void setBirthName(String birthName) { this.birthName = birthName; }

    public String getBirthPlace() { return birthPlace; }
    public void setBirthPlace(String birthPlace) { this.birthPlace = birthPlace; }

    public String getEmployment() { return employment; }
    public void setEmployment(String employment) { this.employment = employment; }

    public String getCareer() { return career; }
    public void setCareer(String career) { this.career = career; }

    public String getBranch() { return branch; }
    public void setBranch(String branch) { this.branch = branch; }

    public String getTaxIdentificationNumber() { return taxIdentificationNumber; }
    public void setTaxIdentificationNumber(String taxIdentificationNumber) { this.taxIdentificationNumber = taxIdentificationNumber; }

    public String getTaxNumber() { return taxNumber; }
    public void setTaxNumber(String taxNumber) { this.taxNumber = taxNumber; }

    public String getSocialSecurityNumber() { return socialSecurityNumber; }
    public void setSocialSecurityNumber(String socialSecurityNumber) { this.socialSecurityNumber = socialSecurityNumber; }

    public Legitimation getLegitimation() { return legitimation; }
    public void setLegitimation(Legitimation legitimation) { this.legitimation = legitimation; }
}
