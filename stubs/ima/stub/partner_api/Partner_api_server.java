/*
 * Every request goes through the synchronized answer method. It parses the SOAP body, takes the
 * operation from the body's first element and its arguments from arg0 to arg7, and then
 * dispatches. loginData creates a session under a random id of 24 hex digits, and every other call
 * must give that id as arg0. The session keeps the outcome of the latest call until getResult
 * reads it, so getResult must follow the call it reports on. Each user's document is loaded once
 * into the stores map and written back to disk after every change, while calls with the test flag
 * set change only the session's result.
 */
package ima.stub.partner_api;

import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the partner's PartnerAPI 2.1 SOAP service (the outside server can't be had): a
 * small HTTP server on the loopback address that answers the SOAP 1.1 calls of the partner client
 * (stubs/msc/webservices/partnerapi/services_v2_1, called by net.evvemex.ima.exchange.CustomerExportMSC):
 * each operation's arguments arg0, arg1, ... in the body, its answer in a return element.
 * The logins are users.properties of the data folder (user=password); loginData makes a session,
 * and every call leaves its outcome for getResult (code 0 = done, 1 = refused or not found). The
 * customers, their bank accounts and their persons' communications are kept per login in
 * &lt;data folder&gt;/&lt;user&gt;.xml; a new customer gets the numbers K&lt;n&gt; and P&lt;n&gt;
 * (keyValue1 and keyValue2 of the result), a new bank account B&lt;n&gt;. A call with test=true is
 * checked but changes nothing. The program is pointed at it by -Dmsc.partnerapi.address.
 * Start: {@code java -cp <classes> ima.stub.partner_api.Partner_api_server [port] [data folder]}
 * (defaults: -Dima.partner_api.port or 8089 (its path /services/PartnerAPI_V2_1),
 * -Dima.partner_api.data or ./partner-api).
 */
public class Partner_api_server extends Stand_in_server
{
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String NAMESPACE = "http://services_v2_1.partnerapi.webservices.msc";

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Document> stores = new HashMap<>();

	static class Session
	{
		String user;
		boolean logged_in;
		int code;
		String message = "";
		String key1;
		String key2;
	}

	public Partner_api_server(File data)
	{
		super(data);
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "partner_api", "8089");
		File data = data_setting(args, "partner_api", "partner-api");
		Partner_api_server server = new Partner_api_server(data);
		server.start(port);
		System.out.println("PartnerAPI stand-in on http://127.0.0.1:" + server.port() + "/services/PartnerAPI_V2_1, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", messages("text/xml; charset=utf-8", 500, this::answer,
			e -> envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
				+ "</faultstring></soapenv:Fault>")));
	}

	// ------------------------------------------------------------------ operations

	synchronized String answer(byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element body = child(factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement(), "Body");
		Element call = first(body);
		if (call == null)
			throw new IllegalArgumentException("no operation");
		String operation = call.getLocalName();
		List<Element> args = new ArrayList<>();
		for (int i = 0; i < 8; i++)
			args.add(child(call, "arg" + i));

		if (operation.equals("loginData"))
		{
			Session session = new Session();
			session.user = text(args.get(0));
			String password = text(args.get(1));
			String held = users(data).getProperty(session.user);
			session.logged_in = held != null && held.equals(password);
			result(session, session.logged_in ? 0 : 1, session.logged_in ? "Anmeldung erfolgreich" : "Benutzerkennung oder Passwort falsch");
			byte[] id = new byte[12];
			random.nextBytes(id);
			String session_id = HexFormat.of().formatHex(id);
			sessions.put(session_id, session);
			return reply(operation, escape(session_id));
		}
		Session session = sessions.get(text(args.get(0)));
		if (session == null)
			throw new IllegalArgumentException("unknown session");
		switch (operation)
		{
			case "getResult":
				return reply(operation, "<resultCode>" + session.code + "</resultCode><resultMessage>" + escape(session.message) + "</resultMessage>"
					+ (session.key1 == null ? "" : "<keyValue1>" + escape(session.key1) + "</keyValue1>")
					+ (session.key2 == null ? "" : "<keyValue2>" + escape(session.key2) + "</keyValue2>"));
			case "getLoginStatus":
				result(session, session.logged_in ? 0 : 1, session.logged_in ? "angemeldet als " + session.user : "nicht angemeldet");
				return reply("getResult", session);
			case "logout":
				session.logged_in = false;
				sessions.values().remove(session);
				result(session, 0, "abgemeldet");
				return reply("getResult", session);
			default:
		}
		if (!session.logged_in)
			throw new IllegalArgumentException("not logged in");
		Document store = store(session.user);
		Element root = store.getDocumentElement();
		boolean test = "true".equals(last_flag(operation, args));
		String answer = switch (operation)
		{
			case "getCustomers" -> get_customers(session, root, text(args.get(1)), text(args.get(2)), text(args.get(3)), text(args.get(4)));
			case "getCustomer" -> {
				Element customer = customer(root, text(args.get(1)));
				result(session, customer == null ? 1 : 0, customer == null ? "Kunde nicht gefunden" : "Kunde gefunden");
				yield customer == null ? "" : inner(child(customer, "Customer"));
			}
			case "setCustomer" -> set_customer(session, root, args.get(1), test);
			case "getCustomerBankAccounts" -> {
				Element customer = customer(root, text(args.get(1)));
				StringBuilder items = new StringBuilder();
				if (customer != null)
					for (Element account : children(customer, "BankAccount"))
						items.append("<item><bankAccountId>").append(escape(text(child(account, "bankAccountId")))).append("</bankAccountId></item>");
				result(session, customer == null ? 1 : 0, customer == null ? "Kunde nicht gefunden" : "Bankverbindungen gelesen");
				yield items.toString();
			}
			case "getCustomerBankAccount" -> {
				Element account = bank_account(customer(root, text(args.get(1))), text(args.get(2)));
				result(session, account == null ? 1 : 0, account == null ? "Bankverbindung nicht gefunden" : "Bankverbindung gelesen");
				yield account == null ? "" : inner(account);
			}
			case "setCustomerBankAccount" -> set_bank_account(session, root, text(args.get(1)), args.get(2), test);
			case "getPersonCommunications" -> {
				StringBuilder items = new StringBuilder();
				for (Element communication : communications(root, text(args.get(1))))
					items.append("<item>").append(inner(communication)).append("</item>");
				result(session, 0, "Kommunikationsdaten gelesen");
				yield items.toString();
			}
			case "setPersonCommunication" -> {
				String person = text(args.get(1));
				if (!test)
				{
					remove_communications(root, person, text(args.get(4)), text(args.get(2)));
					Element communication = (Element)root.appendChild(store.createElement("Communication"));
					communication.setAttribute("person", person);
					append(communication, "communicationType", text(args.get(4)));
					append(communication, "value", text(args.get(2)));
					append(communication, "mainCommunication", String.valueOf("true".equals(text(args.get(5)))));
					save(session.user, store);
				}
				result(session, 0, test ? "Testmodus: nichts gespeichert" : "Kommunikation gespeichert");
				yield null;
			}
			case "deletePersonCommunication" -> {
				if (!test)
				{
					remove_communications(root, text(args.get(1)), text(args.get(3)), text(args.get(2)));
					save(session.user, store);
				}
				result(session, 0, test ? "Testmodus: nichts gelöscht" : "Kommunikation gelöscht");
				yield null;
			}
			default -> throw new IllegalArgumentException("operation " + operation + " is not supported");
		};
		return answer == null ? envelope("<p:" + operation + "Response xmlns:p=\"" + NAMESPACE + "\"/>") : reply(operation, answer);
	}

	/** The test flag of the operations whose last argument is not the flag. */
	private static String last_flag(String operation, List<Element> args)
	{
		int index = switch (operation)
		{
			case "getCustomers" -> 5;
			case "getCustomer", "setCustomer", "getCustomerBankAccounts", "getPersonCommunications" -> 2;
			case "getCustomerBankAccount", "setCustomerBankAccount" -> 3;
			case "setPersonCommunication" -> 6;
			case "deletePersonCommunication" -> 5;
			default -> -1;
		};
		return index < 0 ? "" : text(args.get(index));
	}

	private String get_customers(Session session, Element root, String first_name, String name, String postal_code, String city)
	{
		StringBuilder items = new StringBuilder();
		int found = 0;
		for (Element entry : children(root, "Customer"))
		{
			Element person = child(child(entry, "Customer"), "mainPerson");
			if (matches(person, "firstName", first_name) && matches(person, "name", name) && matches(person, "postalCode", postal_code)
				&& matches(person, "city", city))
			{
				items.append("<item><customerId>").append(escape(entry.getAttribute("id"))).append("</customerId><firstName>")
					.append(escape(text(child(person, "firstName")))).append("</firstName><name>").append(escape(text(child(person, "name"))))
					.append("</name></item>");
				found++;
			}
		}
		result(session, 0, found + " Kunden gefunden");
		return items.toString();
	}

	private static boolean matches(Element person, String field, String asked)
	{
		return asked.isEmpty() || text(child(person, field)).equalsIgnoreCase(asked.trim());
	}

	private String set_customer(Session session, Element root, Element customer_arg, boolean test) throws IOException
	{
		if (customer_arg == null || child(customer_arg, "mainPerson") == null)
		{
			result(session, 1, "Kunde ohne Hauptperson");
			return "";
		}
		String id = text(child(customer_arg, "customerId"));
		Element entry = id.isEmpty() ? null : customer(root, id);
		if (!id.isEmpty() && entry == null)
		{
			result(session, 1, "Kunde " + id + " nicht gefunden");
			return "";
		}
		Document store = root.getOwnerDocument();
		String person_id;
		if (entry == null)
		{
			int n = Integer.parseInt(root.getAttribute("next").isEmpty() ? "1" : root.getAttribute("next"));
			id = "K" + n;
			person_id = "P" + n;
			if (!test)
			{
				root.setAttribute("next", String.valueOf(n + 1));
				entry = (Element)root.appendChild(store.createElement("Customer"));
				entry.setAttribute("id", id);
			}
		}
		else
			person_id = text(child(child(child(entry, "Customer"), "mainPerson"), "personId"));
		if (!test)
		{
			Element held = child(entry, "Customer");
			if (held != null)
				entry.removeChild(held);
			Element customer = (Element)store.importNode(customer_arg, true);
			Element copy = store.createElement("Customer");
			while (customer.getFirstChild() != null)
				copy.appendChild(customer.getFirstChild());
			Element held_id = child(copy, "customerId");
			if (held_id != null)
				copy.removeChild(held_id);
			copy.insertBefore(store.createElement("customerId"), copy.getFirstChild()).setTextContent(id);
			Element person = child(copy, "mainPerson");
			Element held_person = child(person, "personId");
			if (held_person != null)
				person.removeChild(held_person);
			person.insertBefore(store.createElement("personId"), person.getFirstChild()).setTextContent(person_id);
			entry.insertBefore(copy, entry.getFirstChild());
			save(session.user, store);
		}
		result(session, 0, test ? "Testmodus: Kunde geprüft" : "Kunde gespeichert");
		session.key1 = id;
		session.key2 = person_id;
		return result_xml(session);
	}

	private String set_bank_account(Session session, Element root, String customer_id, Element account_arg, boolean test) throws IOException
	{
		Element entry = customer(root, customer_id);
		if (entry == null || account_arg == null)
		{
			result(session, 1, "Kunde " + customer_id + " nicht gefunden");
			return result_xml(session);
		}
		Document store = root.getOwnerDocument();
		String id = text(child(account_arg, "bankAccountId"));
		Element held = id.isEmpty() ? null : bank_account(entry, id);
		if (id.isEmpty())
		{
			int n = Integer.parseInt(root.getAttribute("next_account").isEmpty() ? "1" : root.getAttribute("next_account"));
			id = "B" + n;
			if (!test)
				root.setAttribute("next_account", String.valueOf(n + 1));
		}
		if (!test)
		{
			if (held != null)
				entry.removeChild(held);
			Element account = store.createElement("BankAccount");
			Element given = (Element)store.importNode(account_arg, true);
			while (given.getFirstChild() != null)
				account.appendChild(given.getFirstChild());
			Element held_id = child(account, "bankAccountId");
			if (held_id != null)
				account.removeChild(held_id);
			account.insertBefore(store.createElement("bankAccountId"), account.getFirstChild()).setTextContent(id);
			entry.appendChild(account);
			save(session.user, store);
		}
		result(session, 0, test ? "Testmodus: Bankverbindung geprüft" : "Bankverbindung gespeichert");
		session.key1 = id;
		return result_xml(session);
	}

	private static Element customer(Element root, String id)
	{
		for (Element entry : children(root, "Customer"))
			if (entry.getAttribute("id").equals(id))
				return entry;
		return null;
	}

	private static Element bank_account(Element customer, String id)
	{
		if (customer != null)
			for (Element account : children(customer, "BankAccount"))
				if (text(child(account, "bankAccountId")).equals(id))
					return account;
		return null;
	}

	private static List<Element> communications(Element root, String person)
	{
		List<Element> found = new ArrayList<>();
		for (Element communication : children(root, "Communication"))
			if (communication.getAttribute("person").equals(person))
				found.add(communication);
		return found;
	}

	/** Removes the person's communications of that type (and that value, when one is given). */
	private static void remove_communications(Element root, String person, String type, String value)
	{
		for (Element communication : communications(root, person))
			if (text(child(communication, "communicationType")).equals(type) && (value.isEmpty() || text(child(communication, "value")).equals(value)))
				root.removeChild(communication);
	}

	// ------------------------------------------------------------------ helpers

	private static void result(Session session, int code, String message)
	{
		session.code = code;
		session.message = message;
		session.key1 = null;
		session.key2 = null;
	}

	private static String result_xml(Session session)
	{
		return "<resultCode>" + session.code + "</resultCode><resultMessage>" + escape(session.message) + "</resultMessage>"
			+ (session.key1 == null ? "" : "<keyValue1>" + escape(session.key1) + "</keyValue1>")
			+ (session.key2 == null ? "" : "<keyValue2>" + escape(session.key2) + "</keyValue2>");
	}

	private static String reply(String operation, Session session)
	{
		return reply(operation, result_xml(session));
	}

	private static String reply(String operation, String return_content)
	{
		return envelope("<p:" + operation + "Response xmlns:p=\"" + NAMESPACE + "\"><return>" + return_content + "</return></p:" + operation + "Response>");
	}

	private static String envelope(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Body>" + body
			+ "</soapenv:Body></soapenv:Envelope>";
	}

	private Document store(String user) throws Exception
	{
		Document store = stores.get(user);
		if (store == null)
		{
			File file = new File(data, file_name(user) + ".xml");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			if (file.isFile())
				store = factory.newDocumentBuilder().parse(file);
			else
			{
				store = factory.newDocumentBuilder().newDocument();
				store.appendChild(store.createElement("partner"));
			}
			stores.put(user, store);
		}
		return store;
	}

	private void save(String user, Document store) throws IOException
	{
		try
		{
			var transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(store), new StreamResult(new File(data, file_name(user) + ".xml")));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private static String file_name(String user)
	{
		return user.replaceAll("[^A-Za-z0-9@._-]", "_");
	}

	/** The children of an element as XML text, without namespace declarations. */
	private static String inner(Element element)
	{
		StringBuilder out = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
			{
				Element e = (Element)n;
				String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
				out.append('<').append(name).append('>');
				if (first(e) == null)
					out.append(escape(e.getTextContent()));
				else
					out.append(inner(e));
				out.append("</").append(name).append('>');
			}
		return out.toString();
	}

	private static void append(Element parent, String name, String value)
	{
		parent.appendChild(parent.getOwnerDocument().createElement(name)).setTextContent(value);
	}
}
