/*
 * Exports a map of customer records from managed documents to an MSC partner web service as a
 * background task. exportCustomerToMSC logs in, then for each source reads fixed document fields
 * into a string-keyed map with getSourceData and asks the server for customers with the same first
 * name and surname. When matches exist, the worker thread blocks until a match dialog on the Swing
 * event thread decides between overwriting one of them, creating a new customer, or cancelling.
 * The map is then written through the set* helpers into Person, Legitimation, bank account and
 * communication entries, and the server's customer number is stored back in the source record.
 * errorMsg, success and cancelled collect outcomes across all customers, and finish logs out and
 * shows a summary built from them.
 */
package net.evvemex.ima.exchange;

import fad.app.IApplicationWindow;
import fad.app.error.Error_support;
import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.Swing;
import fad.swingXt.task.Task_base;
import fad.util.LogUtils;
import fad.xml.dom.Element;
import fad.xml.dom.Node;

import ima.controller.Contact_base;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import managed_data.Managed_document;
import managed_data.Managed_exception;

import msc.webservices.partnerapi.services_v2_1.BankAccount;
import msc.webservices.partnerapi.services_v2_1.BankAccountMin;
import msc.webservices.partnerapi.services_v2_1.Communication;
import msc.webservices.partnerapi.services_v2_1.Customer;
import msc.webservices.partnerapi.services_v2_1.CustomerMin;
import msc.webservices.partnerapi.services_v2_1.Legitimation;
import msc.webservices.partnerapi.services_v2_1.PartnerAPI_V2_1;
import msc.webservices.partnerapi.services_v2_1.PartnerAPI_V2_1ServiceLocator;
import msc.webservices.partnerapi.services_v2_1.Person;
import msc.webservices.partnerapi.services_v2_1.Prefix;
import msc.webservices.partnerapi.services_v2_1.Result;

import org.apache.axis.utils.XMLUtils;

import ixrerix.XML_element;

/**
 * Struktur um eine Liste von Kunden zu einem MSC Server zu exportieren
 */
public class CustomerExportMSC extends Task_base{

	private final String user;
	private final String password;
	/**
	 * Only the values are used: each value's toString is passed to
	 * Managed_document.existingDocument, so it must name an existing document that addMSCReference
	 * can later cast to Contact_base.
	 */
	private final Map<Object,Object> sources;
	private Message_dialog dlgFail;
	private Message_dialog dlgSuccess;
	/**
	 * Null until a customer is written or an overwrite fails. It holds the outcome of the latest
	 * customer handled, and finish uses it to choose between the "incomplete" and "failed"
	 * headline.
	 */
	private Boolean success = null;
	/**
	 * Set only when the match dialog is cancelled. finish then shows no success dialog, because
	 * the cancel message has already been shown.
	 */
	private Boolean cancelled = false;
	/**
	 * Collects messages from every customer in this run. Some are wrapped in HTML bold tags
	 * because finish joins them with <br/> into an HTML dialog text.
	 */
	private final List<String> errorMsg = new ArrayList<>();
	private URL url;
	private PartnerAPI_V2_1ServiceLocator partnerAPIServiceLocator;
	private PartnerAPI_V2_1 partnerAPI_V2_1Port;
	/**
	 * Returned by loginData and passed to every later server call. reportExportError calls logout
	 * only when it is non-null.
	 */
	private String sessionId;
	/**
	 * Written on the Swing event thread inside the dispatched lambda and read by the worker only
	 * after the wait on this object ends.
	 */
	private boolean is_match_dlg_cancelled = false;
	/**
	 * Handshake flag guarded by this object's monitor. It is reset before each dialog is
	 * dispatched and set to true on the event thread once the dialog has returned.
	 */
	private boolean is_match_dlg_done = false;
	IApplicationWindow parent_window;
	/**
	 * Reset to null for every customer, so after the name search a null value means no dialog was
	 * shown because the server returned no candidates.
	 */
	MSCCustomerMatchDlg matchDlg;

	/**
	 * Connection to a MSC-Server
	 * @param user login name at the MSC-Server
	 * @param password password at the MSC-Server
	 * @param sources of customers
	 */
	public CustomerExportMSC(String user, String password, Map<Object, Object> sources, IApplicationWindow parent_window){
		super("customer_export_msc_task");
		this.user=user;
		this.password=password;
		this.sources=sources;
		this.parent_window = parent_window;
		setText("MSC-Export");
	}

	/**
	 * Runs the whole export on the calling task thread. Exceptions from building the URL or the
	 * port, before the try block, propagate to asyncExecution. Exceptions thrown inside the try
	 * are printed and passed to reportExportError, and fireProgressEnded still runs afterwards.
	 */
	protected void exportCustomerToMSC() throws MalformedURLException, ServiceException {
		fireProgressStarted(-1, -1);

		setDescription("Export vorbereiten");
		// Selects the Xerces SAX parser factory for Axis before the first SOAP call has to parse a
		// response.
		XMLUtils.initSAXFactory("org.apache.xerces.jaxp.SAXParserFactoryImpl",true,true);

		setDescription("Verbindung zum MSC-Server aufbauen");
		/*
		 * Initiate connection to MSC-Server
		 */

		partnerAPIServiceLocator = new PartnerAPI_V2_1ServiceLocator();

		/*
		 * Login to the MSC-Server
		 */
		url = new URL(partnerAPIServiceLocator.getPartnerAPI_V2_1PortAddress());
		// The port is bound to the default address that the locator itself reports, so no address
		// comes from this class.
		partnerAPI_V2_1Port = partnerAPIServiceLocator.getPartnerAPI_V2_1Port(url);
		// The prefix name is sent unchanged with the login data.
		Prefix prefix = new Prefix();
		prefix.setName("FK");
		try {
			/*
			 * Session ID to the MSC-Server
			 */
			sessionId = partnerAPI_V2_1Port.loginData(user, password, prefix);
			// The server reports the outcome of the previous call through getResult on the same
			// session. A result code of 0 is treated as success here and again after getCustomer
			// and setCustomer.
			Result result = partnerAPI_V2_1Port.getResult(sessionId);

			// A null session shows the connection failure dialog, and a non-zero login result
			// shows the wrong-credentials dialog. Neither path reaches finish, so no customer is
			// processed and no logout is sent.
			if (sessionId != null) {
				if (result.getResultCode() == 0) {	
					System.out.println("Login: " +result.getResultMessage());
					result = partnerAPI_V2_1Port.getLoginStatus(sessionId);
					System.out.println("LoginStatus: " +result.getResultMessage());

					// Sources are processed in the key-set order of the map. A cancellation breaks
					// out of the loop, so later sources are not exported.
					for(Object key: sources.keySet()) {
						Managed_document source = Managed_document.existingDocument(sources.get(key).toString());
						HashMap<String,Object> sourceData= getSourceData(source);
						// der Dialog eines vorherigen Kunden darf nicht weiterverwendet werden
						matchDlg = null;

						// Searches only by first name and surname; the two other criteria are
						// passed as empty strings.
						CustomerMin[] customers = partnerAPI_V2_1Port.getCustomers(sessionId, (String) sourceData.get("firstname"), (String) sourceData.get("name"), "", "", false);
						result = partnerAPI_V2_1Port.getResult(sessionId);
						System.out.println("customer matches with same name: " + result.getResultMessage());

						if(customers.length!=0){

							setDescription("Konflikte behandeln");
							// Must be reset before dispatching, otherwise the wait loop below
							// would pass at once on the true value left by the previous customer's
							// dialog.
							is_match_dlg_done = false;
							// The dialog is created and shown on the event thread. Its cancelled
							// state is read right after show returns and before the done flag is
							// set, so the worker sees the final value once it wakes.
							Swing.dispatch_to_edt(()->{ //damit der GUI-Thread nicht verklemmt wird.
								matchDlg = new MSCCustomerMatchDlg(sessionId, partnerAPI_V2_1Port, customers, (String) sourceData.get("firstname"), (String) sourceData.get("name"));
								matchDlg.show();
								is_match_dlg_cancelled = matchDlg.isDialogCancelled();
								// Inside the lambda, this is the enclosing export task, so the
								// event thread and the worker synchronize on the same monitor.
								synchronized(this){
									is_match_dlg_done = true;
									this.notify(); // thread wird wieder freigegeben
								}
							});

							synchronized(this){
								// The flag is checked under the lock, so a notify sent before the
								// worker reaches wait is not lost, and spurious wakeups simply
								// loop again.
								while (!is_match_dlg_done) {
									// wait releases the monitor so the event thread can enter its
									// synchronized block. An InterruptedException lands in the
									// catch below and aborts the export.
									this.wait(); // wartet auf die Entscheidung des Nutzers im Dialog
								}
							}
						}
						
						// Anmerkung: matchDlg kann null sein, wenn es keine Kandidaten für die Konflikte gibt 
						if (matchDlg == null){		
							/*first export if no conflict arises*/
							createNewCustomer(sourceData, source);

						}else if (is_match_dlg_cancelled) {	//we assume that 'abbrechen' was clicked when the Matchingdialog got closed
							// Only the description and the cancelled flag change here. The
							// customers already exported keep their server records and references.
							setDescription("Export abgebrochen");
							cancelled = true;
							
							Swing.dispatch_to_edt(()->{ 
								dlgFail = new Message_dialog("Achtung", parent_window, "Export wurde abgebrochen! Die übrigen Kunden wurden nicht exportiert", LogUtils.ERROR_INT);
								dlgFail.show();
							});
							// Leaves the loop, but finish still runs afterwards, so the session is
							// logged out and any collected messages are shown.
							break;

						}else if(matchDlg.getCurrAction().equals(matchDlg.ACTION_OVERWRITE_CUSTOMER)){
							// The first entry of the dialog's selection is used as an index into
							// the candidates array. If that entry is 2, the customer behind
							// customers[2] is loaded and overwritten.
							CustomerMin customerMin = customers[(int)matchDlg.getSelected().get(0)];
							// The full customer is fetched so that server fields not covered by
							// the source map keep their values, while person and legitimation data
							// are replaced in place.
							Customer customer = partnerAPI_V2_1Port.getCustomer(sessionId, customerMin.getCustomerId(), false);
							result = partnerAPI_V2_1Port.getResult(sessionId);

							if(customer == null || result.getResultCode()!=0){

								overwrite_failed();

							}else{ //Kunde vorhanden und Verbindung besteht
								setPersonData(sourceData, customer.getMainPerson());
								setLegitimationData(sourceData, customer.getMainPerson());
								// Person and legitimation changes are sent in one setCustomer
								// call. A non-zero result skips bank accounts, communications and
								// the reference for this customer via continue.
								result = partnerAPI_V2_1Port.setCustomer(sessionId, customer, false);
								System.out.println("### setCustomer-Result: " + result.getResultCode());
								if (result.getResultCode() != 0) {
									overwrite_failed();
									continue;
								}

								// getSourceData always stores a list under this key, possibly an
								// empty one, so an empty list writes no accounts.
								List<HashMap<String,Object>> bankAccData = (List<HashMap<String,Object>>)sourceData.get("bankAccounts");
								if (bankAccData!=null) {
									// The server's account list is fetched once per customer,
									// before the loop. Accounts written inside the loop are
									// therefore not matched against later source accounts.
									BankAccountMin[] bankAccountMin = partnerAPI_V2_1Port.getCustomerBankAccounts(sessionId, customer.getCustomerId(), false);
									BankAccount bankAcc;
									for (HashMap<String,Object> bankAccDataHash : bankAccData) {
										// With no accounts on the server, every source account is
										// written as a new BankAccount.
										if (bankAccountMin.length==0) { 
											bankAcc = new BankAccount();
											setBankData(bankAccDataHash, customer.getMainPerson(), customer.getCustomerId(), bankAcc);
										} else {
											// Otherwise an existing account with the same account
											// number is updated. If none matches, getBankAccMatch
											// returns null and a new account is written.
											bankAcc = getBankAccMatch(bankAccountMin, (String) bankAccDataHash.get("accountNumber"), customer.getCustomerId());
											if (bankAcc != null) {
												setBankData(bankAccDataHash, customer.getMainPerson(), customer.getCustomerId(), bankAcc);
											} else {
												bankAcc = new BankAccount();
												setBankData(bankAccDataHash, customer.getMainPerson(), customer.getCustomerId(), bankAcc);
											}
										}
									}
								}
								// Communications are keyed by the existing main person's id, not
								// by the customer id.
								setCommunicationData(sourceData, customer.getMainPerson(), customer.getMainPerson().getPersonId());
								// Set before the reference is stored, so the customer counts as
								// exported even if addMSCReference then throws.
								success = true;
								addMSCReference(customer.getCustomerId(), sourceData, source);
							}

						}else if(matchDlg.getCurrAction().equals(matchDlg.ACTION_NEW_CUSTOMER)){
							createNewCustomer(sourceData, source);
						}
					}

					// Reached after the last source or after a cancellation break. When an
					// exception escapes the loop, reportExportError does the logout instead.
					finish();

				} else {

					Swing.dispatch_to_edt(()->{ //damit der GUI-Thread nicht verklemmt wird.
						dlgFail = new Message_dialog("Achtung", parent_window, "Nutzerkennung oder Passwort falsch! Kein Kunde wurde exportiert", LogUtils.WARN_INT);
						dlgFail.show();
					});

				}
			} else {
				Swing.dispatch_to_edt(()->{ //damit der GUI-Thread nicht verklemmt wird.
					dlgFail = new Message_dialog("Achtung", parent_window, "Verbindung zum MSC-Server fehlgeschlagen! Kein Kunde wurde exportiert", LogUtils.WARN_INT);
					dlgFail.show();
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
			reportExportError();
		}	
		fireProgressEnded();
	}

	/** This customer's data could not be overwritten: the export fails, and finish reports it in bold. */
	private void overwrite_failed() {
		// Marks the run as failed for finish's headline unless a later customer sets success back
		// to true.
		success = false;
		String errormessage = "Fehler beim Überschreiben der Kundendaten! Bitte versuchen Sie es zu einem späteren Zeitpunkt erneut!";
		setDescription(errormessage);
		errorMsg.add("<b>" + errormessage + "</b>");
	}

	/**
	 * Shows the abort dialog asynchronously on the event thread and then logs out if a session was
	 * opened. A failing logout is only printed.
	 */
	private void reportExportError() {
		Swing.dispatch_to_edt(()->{ //damit der GUI-Thread nicht verklemmt wird.
			dlgFail = new Message_dialog("Achtung", parent_window, "Fehler beim Export zum MSC-Server! Der Export wurde abgebrochen.", LogUtils.ERROR_INT);
			dlgFail.show();
		});
		if (sessionId != null) {
			try {
				partnerAPI_V2_1Port.logout(sessionId);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Loads each listed account in full, one server call per account, and compares account
	 * numbers. The loop does not stop at a match, so the last matching account wins; a null
	 * accountNr never matches and leads to a new account.
	 */
	private BankAccount getBankAccMatch(BankAccountMin[] bankAccountMin, String accountNr, String customerId) throws RemoteException {
		BankAccount bankAcc = null;
		for (BankAccountMin bankAccMatch : bankAccountMin) {
			BankAccount account = partnerAPI_V2_1Port.getCustomerBankAccount(sessionId, customerId, bankAccMatch.getBankAccountId(), false);
			if (account.getAccountNumber().equals(accountNr)) {
				bankAcc = account;
			}
		}
		return bankAcc;
		
	}

	/**Mapping: Source anhand dem XPath zu den korrespondierenden Tags in MSC
	 * 			mittels Hashmap <Tag,Inhalt>
	 * 
	 * @param managed_document
	 * @throws ParseException 
	 * @throws Managed_exception 
	 */
	private HashMap<String,Object> getSourceData(Managed_document managed_document) throws ParseException, Managed_exception{
		// Reads fixed XPath paths under the root element; empty strings stand for missing values
		// throughout. Dates become Calendar or null, while family status, employment and
		// nationality are translated to the server's wording or to "".
		HashMap<String,Object> sourceData = new HashMap<>();
		// The calendars are created up front and replaced by null when the matching date string is
		// empty.
		Calendar birthday = Calendar.getInstance();
		Calendar idCardIssueDate = Calendar.getInstance();
		Calendar validToDate = Calendar.getInstance();

		//General
		String gender = managed_document.xpath_val("/*/Gender");
		String salutation = managed_document.xpath_val("/*/Anrede");
		String title = managed_document.xpath_val("/*/Titel");
		String firstname = managed_document.xpath_val("/*/Vorname");
		String name = managed_document.xpath_val("/*/Name");
		String postcode = managed_document.xpath_val("/*/PLZ");
		String city = managed_document.xpath_val("/*/Ort");
		String streetName = managed_document.xpath_val("/*/Strasse");
		String streetNumber = managed_document.xpath_val("/*/Hausnummer");

		//Communication
		String mail = managed_document.xpath_val("/*/Email");
		String telPrivate = managed_document.xpath_val("/*/Telefon-Privat");
		String telOffice = managed_document.xpath_val("/*/Telefon-Buero");
		String mobile = managed_document.xpath_val("/*/Handy");
		String fax = managed_document.xpath_val("/*/Fax");
		String web = managed_document.xpath_val("/*/Web");

		//PersonalData
		String country = managed_document.xpath_val("/*/Staatsangehoerigkeit");
		String state = managed_document.xpath_val("/*/Bundesland");
		String birthName = managed_document.xpath_val("/*/Geburtsname");
		String birthPlace = managed_document.xpath_val("/*/Geburtsort");
		String career = managed_document.xpath_val("/*/Beruf");
		String branch = managed_document.xpath_val("/*/Berufsgruppe");

		//Nationality 
		String nationality;
		// Only "Deutschland" yields a nationality ("deutsch"); every other value gives "". The
		// country itself is exported unchanged.
		if(country.equals("Deutschland"))
			nationality = "deutsch";
		else nationality = "";

		//Street
		String streetFull = streetName.concat(" " + streetNumber);

		//Birthday
		String birthdayStr = managed_document.xpath_val("/*/Geboren");
		if(birthdayStr.equals("")) birthday=null;
		else{
			// A date not in yyyy-MM-dd form throws ParseException out of this method. That aborts
			// the whole export through the catch in exportCustomerToMSC, not just this customer.
			birthday.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthdayStr));
		}

		// Both stage values are ids of other managed documents, which are opened below to read
		// their Name element.
		String familyStatusDocument  = managed_document.xpath_val("/*/Stages/Group[@group='Familienstand']/Stage");
		String employmentDocument = managed_document.xpath_val("/*/Stages/Group[@group='Berufsstand']/Stage");

		//FamilyStatus
		String familyStatus;
		if (familyStatusDocument.equals("")){
			familyStatus="";
		}else{
			Managed_document familyStatusDoc = Managed_document.existingDocument(familyStatusDocument);
			String status = familyStatusDoc.xpath_val ("//Name");
			
			// Example: "Lebensgemeinschaft" becomes "in Partnerschaft lebend", "Verheiratet"
			// becomes "verheiratet", and any other name gives "".
			if(status.equals("Lebensgemeinschaft")){
				familyStatus = "in Partnerschaft lebend";
			}else if(status.equals("Ledig") || status.equals("Verheiratet") || status.equals("Verwitwet") || status.equals("Geschieden")){
				familyStatus = status.toLowerCase();
			}else
				familyStatus ="";
		}

		//Employment
		String employment;
		if (employmentDocument.equals("")){
			employment="";
		}else{
			Managed_document employmentDoc = Managed_document.existingDocument(employmentDocument);
			// The document's Gender value selects which Name element is read, so the stage
			// document must hold a name for that gender. Example: reading "Beamtin" maps to
			// "Beamte/r".
			String workStat = employmentDoc.xpath_val("//Name[@gender = '" +gender+ "']");
			if(workStat.equals("Angestellter") || workStat.equals("Angestellte")){
				employment = "Angestellte/r";
			}else if(workStat.equals("Angestellter (öffentlicher Dienst)") || workStat.equals("Angestellte (öffentlicher Dienst)")){
				employment = "Angestellte/er im öffentl. Dienst";
			}else if(workStat.equals("Arbeiter") || workStat.equals("Arbeiterin")){
				employment = "Arbeiter/in";
			}else if(workStat.equals("Arbeitslos") || workStat.equals("Hartz-IV-Empfänger") || workStat.equals("Hartz-IV-Empfängerin")){
				employment = "Arbeitssuchende/er";
			}else if(workStat.equals("Auszubildender") || workStat.equals("Auszubildende")){
				employment = "Auszubildende/r";
			}else if(workStat.equals("Beamter") || workStat.equals("Beamtin")){
				employment = "Beamte/r";
			}else if(workStat.equals("Freiberufler")){
				employment = "Freiberufler";
			}else if(workStat.equals("Geschäftsführer/Vorstand")){
				employment = "Geschäftsführer/in";
			}else if(workStat.equals("Rentner") || workStat.equals("Rentnerin")){
				employment = "Rentner/in";
			}else if(workStat.equals("Gewerbetreibender") || workStat.equals("Gewerbetreibende")){
				employment = "Selbständige/r";
			}else if(workStat.equals("Schüler") || workStat.equals("Schülerin") || workStat.equals("Student") || workStat.equals("Studentin")){
				employment = "Schüler/Student";
			}else if(workStat.equals("Schüler") || workStat.equals("Schülerin") || workStat.equals("Student") || workStat.equals("Studentin")){
				employment = "Schüler/Student";
			}else
				employment ="";
		}

		//Legitimation
		String IDCardNumber = managed_document.xpath_val("/*/Personalausweis");
		String IDCardAuthority = managed_document.xpath_val("/*/Personalausweis-Behoerde");
		String IDCardIssueDateStr = managed_document.xpath_val("/*/Personalausweis-Ausgestellt");
		String ValidToDateStr = managed_document.xpath_val("/*/PersonalausweisGueltigBis");
		// An empty issue date becomes null, which setLegitimationData uses to decide whether ID
		// card data is present.
		if(IDCardIssueDateStr.equals("")) idCardIssueDate=null;
		else{
			idCardIssueDate.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(IDCardIssueDateStr));
		}
		if(ValidToDateStr.equals("")) validToDate=null;
		else{
			validToDate.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(ValidToDateStr));
		}
		String passportNumber = managed_document.xpath_val("/*/Reisepassnummer");

		//Tax
		String TIN = managed_document.xpath_val("/*/Steuernummer");
		String taxID = managed_document.xpath_val("/*/Steuernummer_alt");
		String SSN = managed_document.xpath_val("/*/RVNummer");

		//BankAccounts
		List<HashMap<String,Object>>bankAccounts = new ArrayList<>();
		// Each bankAccount child becomes one map. Without an accountHolder element, the customer's
		// own first name and surname are used as the holder.
		List<XML_element> nodesBankAcc = (List) managed_document.xpath("/*/bankAccount");
		for (int i = 0; i < nodesBankAcc.size(); i++) {
			Element bankAccNode = new Element(nodesBankAcc.get(i));
			HashMap<String,Object> bankAccData = new HashMap<>();
			bankAccData.put("accountNumber",		bankAccNode.queryValue("accountNumber"));
			bankAccData.put("accountNumberSepa",	bankAccNode.queryValue("accountNumberSepa"));
			bankAccData.put("bankCode",				bankAccNode.queryValue("bankCode"));
			bankAccData.put("bankCodeSepa",			bankAccNode.queryValue("bankCodeSepa"));
			// The source element bank is stored under the key bankName, and setBankData later
			// splits it at commas into bank name and city.
			bankAccData.put("bankName",				bankAccNode.queryValue("bank"));
			bankAccData.put("accountType",			bankAccNode.queryValue("accountType"));
			Node bankAccHolderNode = bankAccNode.queryNode("accountHolder");
			if (bankAccHolderNode !=null) {
				bankAccData.put("holderFirstName",	bankAccHolderNode.queryValue("firstName"));
				bankAccData.put("holderName",		bankAccHolderNode.queryValue("Name"));
			} else {
				bankAccData.put("holderFirstName", firstname);
				bankAccData.put("holderName", name);
			}
			bankAccounts.add(bankAccData);
		}

		//Einfügen der Werte in Hashmap
		sourceData.put("gender",gender);
		sourceData.put("salutation",salutation);
		sourceData.put("title",title);
		sourceData.put("firstname",firstname);
		sourceData.put("name",name);
		sourceData.put("postcode",postcode);
		sourceData.put("city",city);
		sourceData.put("postcode",postcode);
		sourceData.put("streetFull",streetFull);
		sourceData.put("housenumber",streetNumber);
		sourceData.put("mail",mail);
		sourceData.put("telPrivate",telPrivate);
		sourceData.put("telOffice",telOffice);
		sourceData.put("mobile",mobile);
		sourceData.put("fax",fax);
		sourceData.put("web",web);
		sourceData.put("country",country);
		sourceData.put("federalState",state);
		sourceData.put("birthname",birthName);
		sourceData.put("birthplace",birthPlace);
		sourceData.put("career",career);
		sourceData.put("branch",branch);
		sourceData.put("nationality",nationality);
		sourceData.put("streetFull",streetFull);
		// May be null when no birthday was given, and is passed to setBirthday as it is.
		sourceData.put("birthday",birthday);
		sourceData.put("familyStatus",familyStatus);
		sourceData.put("employment",employment);
		sourceData.put("IDCardNumber",IDCardNumber);
		sourceData.put("IDCardAuthority",IDCardAuthority);
		sourceData.put("IDCardIssueDate",idCardIssueDate);
		sourceData.put("ValidToDate",validToDate);
		sourceData.put("passportNumber",passportNumber);
		sourceData.put("tin",TIN);
		sourceData.put("taxID",taxID);
		sourceData.put("ssn",SSN);
		sourceData.put("bankAccounts", bankAccounts);

		return sourceData;
	}

	/* Befüllung aller wichtigen persönlichen Daten in Person-Objekt für MSC-Server */
	private void setPersonData(HashMap<String,Object> sourceData, Person person){
		// Writes into the given person. This is a new Person for createNewCustomer or the server's
		// existing main person when overwriting.
		person.setSalutation((String)sourceData.get("salutation"));
		person.setTitel((String)sourceData.get("title"));
		person.setFirstName((String)sourceData.get("firstname")); 
		person.setName((String)sourceData.get("name"));
		person.setFamilyStatus((String)sourceData.get("familyStatus"));
		person.setPostalCode((String)sourceData.get("postcode")); 
		person.setCity((String)sourceData.get("city"));
		// Limit of 32 characters for "street number". Example: "Hauptstrasse" and "12" give
		// "Hauptstrasse 12" (15 characters), which is exported; longer values leave the person's
		// street unchanged, so an overwritten customer keeps the old street.
		if(sourceData.get("streetFull").toString().length()<=32){
			person.setStreet((String)sourceData.get("streetFull")); // bis 32 Zeichen
		}else{
			String errormessage = "Hinweis " + sourceData.get("firstname") + " " + sourceData.get("name")
					+ ": Die Felder 'Straße' und 'Nr' wurden nicht mit exportiert. Sie dürfen zusammen maximal 40 Zeichen lang sein!";
			setDescription(errormessage);
			// Any such note makes errorMsg non-empty, so finish shows the "incomplete" dialog
			// instead of the success dialog even though the customer was written.
			errorMsg.add(errormessage);
		}
		person.setCountry((String)sourceData.get("country"));
		person.setNationality((String)sourceData.get("nationality")); 
		person.setState((String)sourceData.get("federalState"));
		person.setBirthday((Calendar)sourceData.get("birthday"));
		person.setBirthName((String)sourceData.get("birthname")); 
		person.setBirthPlace((String)sourceData.get("birthplace")); 
		person.setEmployment((String) sourceData.get("employment"));
		// Same 32-character rule as the street. A longer job title is skipped and noted, not
		// truncated.
		if(sourceData.get("career").toString().length()<=32){
			person.setCareer((String) sourceData.get("career"));
		}else{
			String errormessage = "Hinweis " + sourceData.get("firstname") + " " + sourceData.get("name")
					+ ": Das Feld 'Beruf' wurde nicht mit exportiert. Es darf maximal 32 Zeichen enthalten!";
			setDescription(errormessage);
			errorMsg.add(errormessage);
		}
		if(sourceData.get("branch").toString().length()<=32){
			person.setBranch((String) sourceData.get("branch")); // bis 32 Zeichen
		}else{
			String errormessage = "Hinweis " + sourceData.get("firstname") + " " + sourceData.get("name")
					+ ": Das Feld 'Berufsgruppe' wurde nicht mit exportiert. Es darf maximal 32 Zeichen enthalten!";
			setDescription(errormessage);
			errorMsg.add(errormessage);
		}
		person.setTaxIdentificationNumber((String) sourceData.get("tin"));
		person.setTaxNumber((String) sourceData.get("taxID"));
		person.setSocialSecurityNumber((String) sourceData.get("ssn"));
	}

	// Legitimationsdaten
	private void setLegitimationData(HashMap<String,Object> sourceData, Person person){
		// A new Legitimation always replaces the person's existing one, even when it stays empty
		// because neither ID card nor passport data exists.
		Legitimation legitimation = new Legitimation();

		// The ID card is used as soon as its number or authority is non-empty or an issue date is
		// present. Only when all three are absent is a non-empty passport number used instead.
		if("".equals(sourceData.get("IDCardNumber")) && "".equals(sourceData.get("IDCardAuthority")) && sourceData.get("IDCardIssueDate")==null){
			if(!"".equals(sourceData.get("passportNumber"))){
				legitimation.setIdentificationType("Reisepass");
				legitimation.setIdentificationNumber((String) sourceData.get("passportNumber"));
			}
		}else{
			legitimation.setIdentificationType("Personalausweis");
			legitimation.setIdentificationNumber((String) sourceData.get("IDCardNumber"));
			legitimation.setAppropriateAuthority((String) sourceData.get("IDCardAuthority"));
			legitimation.setIssueDate((Calendar)sourceData.get("IDCardIssueDate"));
			legitimation.setValidToDate((Calendar)sourceData.get("ValidToDate"));
		}
		person.setLegitimation(legitimation);
	}

	// Befüllung aller Bankdaten
	private void setBankData(HashMap<String, Object> bankAccData, Person person, String customerId, BankAccount bankAcc) throws RemoteException{
		// Expects "bank name, city". Example: "Musterbank, Bonn" gives bank "Musterbank" and the
		// note "Ort der Bank:  Bonn", keeping the space after the comma.
		String bankData = (String) bankAccData.get("bankName");
		String bank=null;
		String bankCity=null;
		// Without a comma, index 1 throws; the error is reported, bank keeps the whole text and
		// the city stays null, so the note is empty.
		try {
			bank = bankData.split(",")[0];
			bankCity = bankData.split(",")[1];
		} catch (Exception e) {
			Error_support.report(e);
		}

		// Falls back to the full text when the part before the first comma is empty or null.
		// Example: ",Bonn" yields bank ",Bonn" with city "Bonn".
		bankAcc.setBank((bank==null||"".equals(bank))?bankData:bank);
		bankAcc.setOwnerFirstName((String) bankAccData.get("holderFirstName"));
		bankAcc.setOwnerName((String) bankAccData.get("holderName"));
		bankAcc.setAccountNumber((String) bankAccData.get("accountNumber"));
		bankAcc.setBankCode((String) bankAccData.get("bankCode"));
		bankAcc.setIban((String) bankAccData.get("accountNumberSepa"));
		bankAcc.setSwiftBic((String) bankAccData.get("bankCodeSepa"));
		bankAcc.setType((String) bankAccData.get("accountType"));
		bankAcc.setNote((bankCity==null)?"":"Ort der Bank: "+bankCity);
		// Every account written by this export is marked as standard bank, including when a
		// customer has several.
		bankAcc.setStandardBank(true);		
		// One server call per account. The result is only printed and affects neither success nor
		// errorMsg.
		Result result = partnerAPI_V2_1Port.setCustomerBankAccount(sessionId, customerId, bankAcc, false);
		System.out.println("### Bankaccount-Result: " + result.getResultMessage());
	}

	/**
	 *  Befüllung aller Kommunikationsdaten
	 * @throws RemoteException
	 */
	private void setCommunicationData(HashMap<String, Object> sourceData, Person person, String personId) throws RemoteException{
		Communication[] communications = partnerAPI_V2_1Port.getPersonCommunications(sessionId, personId, false);
		// Maps each existing communication type to its main flag. With several entries of one
		// type, the flag of the last one is kept.
		HashMap<String, Boolean> exists = new HashMap<String, Boolean>();

		for(Communication comm: communications) {
			exists.put(comm.getCommunicationType(), comm.getMainCommunication());
		}
		// For each type, an existing entry is deleted only when the source has a new non-empty
		// value, and the stored main flag is passed along. Empty source values leave server
		// entries untouched.
		if(exists.containsKey("E-Mail") && !sourceData.get("mail").equals("")){
			partnerAPI_V2_1Port.deletePersonCommunication(sessionId, personId, "", "E-Mail", exists.get("E-Mail"), false);
		}

		if(!sourceData.get("mail").equals("")){
			// E-mail is the only type written with the main flag set; the other types are written
			// as non-main entries.
			partnerAPI_V2_1Port.setPersonCommunication(sessionId, personId, (String)sourceData.get("mail"), "", "E-Mail", true, false);
		}

		if(exists.containsKey("Telefon privat") && !sourceData.get("telPrivate").equals("")){
			partnerAPI_V2_1Port.deletePersonCommunication(sessionId, personId, "", "Telefon privat", exists.get("Telefon privat"), false);
		}

		if(!sourceData.get("telPrivate").equals("")){
			partnerAPI_V2_1Port.setPersonCommunication(sessionId, personId, (String)sourceData.get("telPrivate"), "", "Telefon privat", false, false);
		}

		if(exists.containsKey("Telefon tagsüber") && !sourceData.get("telOffice").equals("")){
			partnerAPI_V2_1Port.deletePersonCommunication(sessionId, personId, "", "Telefon tagsüber", exists.get("Telefon tagsüber"), false);
		}

		if(!sourceData.get("telOffice").equals("")){
			partnerAPI_V2_1Port.setPersonCommunication(sessionId, personId, (String)sourceData.get("telOffice"), "", "Telefon tagsüber", false, false);
		}

		if(exists.containsKey("Mobiltelefon") && !sourceData.get("mobile").equals("")){
			partnerAPI_V2_1Port.deletePersonCommunication(sessionId, personId, "", "Mobiltelefon", exists.get("Mobiltelefon"), false);
		}

		if(!sourceData.get("mobile").equals("")){
			partnerAPI_V2_1Port.setPersonCommunication(sessionId, personId, (String)sourceData.get("mobile"), "", "Mobiltelefon", false, false);
		}

		if(exists.containsKey("Fax") && !sourceData.get("fax").equals("")){
			partnerAPI_V2_1Port.deletePersonCommunication(sessionId, personId, "", "Fax", exists.get("Fax"), false);
		}

		if(!sourceData.get("fax").equals("")){
			partnerAPI_V2_1Port.setPersonCommunication(sessionId, personId, (String)sourceData.get("fax"), "", "Fax", false, false);
		}

		if(exists.containsKey("Internet-Adresse") && !sourceData.get("web").equals("")){
			partnerAPI_V2_1Port.deletePersonCommunication(sessionId, personId, "", "Internet-Adresse", exists.get("Internet-Adresse"), false);
		}

		if(!sourceData.get("web").equals("")){
			partnerAPI_V2_1Port.setPersonCommunication(sessionId, personId, (String)sourceData.get("web"), "", "Internet-Adresse", false, false);
		}
	}

	/**
	 * Logs out first and then picks the dialog. No messages and no cancellation show success; no
	 * messages after a cancellation show nothing more; otherwise success picks "incomplete" or
	 * "failed" as the headline.
	 */
	private void finish() throws RemoteException {
		setDescription("Verbindung zum MSC-Server trennen");
		Result result = partnerAPI_V2_1Port.logout(sessionId);
		System.out.println("### Logout-Result: " + result.getResultMessage());

		if(errorMsg.size() == 0){ //ohne Fehlermeldungen gelten alle Kunden als konfliktfrei exportiert
			if (!cancelled) {
				Swing.dispatch_to_edt(()->{ 
					dlgSuccess = new Message_dialog("Export erfolgreich", parent_window, "<b>Export erfolgreich abgeschlossen!</b>", LogUtils.INFO_INT);
					dlgSuccess.show();
				});
			}
		}else{ // beim darstellen des errorContxts ist auf HTML Formatierung zu achten

			// Example: with a single note the text becomes "<br/><b>Export
			// unvollständig!</b><br/>" followed by that note, with one <br/> before each further
			// message.
			StringBuilder errormsg = new StringBuilder(); // dem Nutzer werden die Fehlermeldungen hier im Popup gezeigt
			String errormessage;
			String linebreak = "<br/>";
			if (success == true){
				errormessage = "<b>Export unvollständig!</b>";
			}else{
				errormessage = "<b>Export fehlgeschlagen!</b>";
			}
			errormsg.append(linebreak).append(errormessage);
			for (String message: errorMsg){ //alle Fehlermeldungen für den user (wegen HTML Formatierung nicht als ein String)				
				// Each message is also printed to standard output.
				System.out.println(message);
				errormsg.append(linebreak);
				errormsg.append(message);				
			}

			if (success == true){
				Swing.dispatch_to_edt(()->{ //damit der GUI-Thread nicht verklemmt wird.
					dlgSuccess = new Message_dialog("Export unvollständig!", parent_window, errormsg.toString(), LogUtils.INFO_INT);
					dlgSuccess.show();
				});
			}else{
				Swing.dispatch_to_edt(()->{ //damit der GUI-Thread nicht verklemmt wird.
					dlgFail = new Message_dialog("Export fehlgeschlagen!", parent_window, errormsg.toString(), LogUtils.WARN_INT);
					dlgFail.show();
				});
			}	

		}	
	}

	/**
	 * Creates a new server customer from the map. The result keys are read as customer number and
	 * person number, and the bank accounts and communications are then written under those
	 * numbers. The setCustomer result code is only printed; the outcome is checked by reading the
	 * customer back.
	 */
	private void createNewCustomer(HashMap<String, Object> sourceData, Managed_document source) throws RemoteException, Managed_exception {
		
		
		Person person = new Person();
		
		setDescription(sourceData.get("firstname") + " " + sourceData.get("name") + " ins MSC exportieren");

		setPersonData(sourceData, person);
		setLegitimationData(sourceData, person);
		Customer customer = new Customer();
		customer.setMainPerson(person);
		Result result = partnerAPI_V2_1Port.setCustomer(sessionId, customer, false);
		System.out.println("### setCustomer-Result: " + result.getResultCode());
		String customerNr = result.getKeyValue1();
		String personNr = result.getKeyValue2();
		System.out.println("### personNr: " + personNr);

		List<HashMap<String,Object>> bankAccData = (List<HashMap<String,Object>>)sourceData.get("bankAccounts");
		if (bankAccData!=null) {
			for (HashMap<String,Object>bankAccDataHash : bankAccData) {
				BankAccount bankAcc = new BankAccount();
				// Every source account is written as a new account; no matching against existing
				// accounts happens for a new customer.
				setBankData(bankAccDataHash, person, customerNr, bankAcc);
			}
		}
		setCommunicationData(sourceData, person, personNr);

		//Bestätigung des erfolgreichen Imports oder der Fehlersuche
		customer = partnerAPI_V2_1Port.getCustomer(sessionId, customerNr, false);

		// Only a customer that can be read back with an id counts as exported and gets its
		// reference stored. Otherwise a bold error is added and success becomes false.
		if(customer != null && customer.getCustomerId() != null){
			success = true;
			addMSCReference(customerNr, sourceData, source);	
		}else{		
			success = false;	

			String errormessage = "Fehler beim Anlegen des Kunden: " + sourceData.get("firstname") + " " + sourceData.get("name") + " wurde nicht exportiert!";
			setDescription(errormessage);
			errorMsg.add("<b>" + errormessage + "</b>");
		}
	}
	/* adding the MSC customer number to the IMA customer record */ 
	private void addMSCReference(String customernumber, HashMap<String, Object> sourceData, Managed_document source) throws Managed_exception{
		// Both calls replace the task description, so the first message is visible only briefly.
		setDescription("MSC-Kundennummer '" + customernumber +"' erhalten");
		setDescription("MSC-Kundennummer in der IMA-Kundenakte von " + sourceData.get("firstname") + " " + sourceData.get("name") + " speichern");    		
		((Contact_base)source).update_external_customer_nr(customernumber, "/db/ima/Supplier/MSC.xml");// wir schreiben MSC als supplier rein
	}

	/**
	 * The export runs entirely inside this override; exceptions not handled in exportCustomerToMSC
	 * leave through it to Task_base.
	 */
	@Override
	protected void asyncExecution() throws Throwable {
		exportCustomerToMSC();
	}

	@Override
	protected void executionStopped(boolean mayInterrupt) {
		// Only ends progress reporting when the task is stopped; the session and the export loop
		// are left as they are.
		fireProgressEnded();
	}
}
