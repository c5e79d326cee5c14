/*
 * Stand-in for the partner's generated SOAP client (PartnerAPI 2.1, package
 * msc.webservices.partnerapi.services_v2_1) that net.evvemex.ima.exchange calls: the service's port: its operations.
 */
package msc.webservices.partnerapi.services_v2_1;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PartnerAPI_V2_1 extends Remote {
    String loginData(String user, String password, Prefix prefix) throws RemoteException;
    Result getResult(String session_id) throws RemoteException;
    Result getLoginStatus(String session_id) throws RemoteException;
    Result logout(String session_id) throws RemoteException;
    CustomerMin[] getCustomers(String session_id, String first_name, String name, String postal_code, String city, boolean test) throws RemoteException;
    Customer getCustomer(String session_id, String customer_id, boolean test) throws RemoteException;
    Result setCustomer(String session_id, Customer customer, boolean test) throws RemoteException;
    BankAccountMin[] getCustomerBankAccounts(String session_id, String customer_id, boolean test) throws RemoteException;
    BankAccount getCustomerBankAccount(String session_id, String customer_id, String bank_account_id, boolean test) throws RemoteException;
    Result setCustomerBankAccount(String session_id, String customer_id, BankAccount bank_account, boolean test) throws RemoteException;
    Communication[] getPersonCommunications(String session_id, String person_id, boolean test) throws RemoteException;
    void setPersonCommunication(String session_id, String person_id, String value, String note, String communication_type, boolean main_communication, boolean test) throws RemoteException;
    void deletePersonCommunication(String session_id, String person_id, String value, String communication_type, Boolean main_communication, boolean test) throws RemoteException;
}
