package ima.stub.inex_service;

import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the INEX service (the outside server can't be had): a small HTTP server on the
 * loopback address that answers the messages of inex.messaging.Inex_message_handler
 * ({@code <Message xmlns="http://inex.example"><Header>..</Header><Body><op>..</op></Body></Message>})
 * with {@code <inex:Message><inex:Body><inex:StatusID>OK|NOK</inex:StatusID>..}, an operation's answer in its
 * {@code <inex:operationResponse>} (StatusID, Response):
 * <ul>
 * <li>RequestSecurityToken (Header/Security/UsernameToken/Username): a login of users.properties
 *     gets a new token (Identifier, Expires), kept in tokens.properties; another gets inex:Error.
 *     The request's OpenPGP signature is not checked (the stand-in holds no key registry);</li>
 * <li>every other operation needs a valid token in Header/Security/SecurityContextToken/Identifier
 *     (its own, or one of the token server stand-in's, -Dima.inex_service.tokens), else NOK with
 *     inex:ResetLogin;</li>
 * <li>setCustomer and getDeepLink (Request with Supplier, the customers' records and one Customer
 *     element per customer, its text a number already known): each customer keeps or gets the
 *     supplier's customer number (customers.properties), answered as Customer elements (id
 *     attribute, number); getDeepLink also answers an html page naming the customers and their
 *     numbers. A customer whose record has no Name is refused (Meldung 00003);</li>
 * <li>any other operation (getDepots, getDepot, getFundRates, ...): the held answer
 *     &lt;data&gt;/&lt;operation&gt;.xml (its root element's children) inside inex:Response, else NOK
 *     (e.g. getAll.xml: Transfer elements with Person and Contract; getLinks.xml: inex:Vorgangsnummer, Vorgang with Links/Link).</li>
 * </ul>
 * The program's INEX message handlers are the beans inex*MessageHandler of application.xml.
 * Start: {@code java -cp <classes> ima.stub.inex_service.Inex_service [port] [data folder]}
 * (defaults: -Dima.inex_service.port or 8095 (path /inex), -Dima.inex_service.data or ./inex-service).
 */
public class Inex_service extends Stand_in_server
{
	static final String NAMESPACE = "http://inex.example";

	private final File other_tokens;
	private final SecureRandom random = new SecureRandom();

	public Inex_service(File data, File other_tokens)
	{
		super(data);
		this.other_tokens = other_tokens;
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "inex_service", "8095");
		File data = data_setting(args, "inex_service", "inex-service");
		File tokens = new File(System.getProperty("ima.inex_service.tokens", "token-server/tokens.properties"));
		Inex_service server = new Inex_service(data, tokens);
		server.start(port);
		System.out.println("INEX stand-in on http://127.0.0.1:" + server.port() + "/inex, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", messages("text/xml; charset=UTF-8", 200, this::answer, e -> nok("00001", "Ungültige Anfrage: " + e.getMessage(), false)));
	}

	synchronized String answer(byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element message = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
		Element header = child(message, "Header");
		Element operation = first(child(message, "Body"));
		if (operation == null)
			return nok("00001", "Keine Operation", false);
		Element security = child(header, "Security");

		if (operation.getLocalName().equals("RequestSecurityToken"))
		{
			String user = text(child(child(security, "UsernameToken"), "Username"));
			if (!users(data).containsKey(user))
				return envelope("<inex:Error><inex:Code>INVALID_USER</inex:Code><inex:Text>Unbekannter Benutzer " + escape(user)
					+ "</inex:Text></inex:Error>");
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			String token = HexFormat.of().formatHex(bytes);
			long expires = System.currentTimeMillis() + 3_600_000L;
			Properties tokens = load(tokens_file());
			tokens.setProperty(token, user + " " + expires);
			try (OutputStream out = new FileOutputStream(tokens_file()))
			{
				tokens.store(out, "tokens made by the INEX stand-in: token=user expiry-millis");
			}
			return envelope("<inex:StatusID>OK</inex:StatusID><inex:RequestSecurityTokenResponse><inex:TokenType>"
				+ escape(text(child(operation, "TokenType"))) + "</inex:TokenType><inex:SecurityContextToken><inex:Identifier>" + token
				+ "</inex:Identifier></inex:SecurityContextToken><inex:Expires>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expires))
				+ "</inex:Expires></inex:RequestSecurityTokenResponse>");
		}

		String token = text(child(child(security, "SecurityContextToken"), "Identifier"));
		if (!valid(token, load(tokens_file())) && !valid(token, load(other_tokens)))
			return nok("00001", "Die Anmeldung ist abgelaufen oder ungültig.", true);

		Element request_body = child(operation, "Request");
		return switch (operation.getLocalName())
		{
			case "setCustomer" -> customers(request_body, false);
			case "getDeepLink" -> customers(request_body, true);
			default -> held(operation.getLocalName());
		};
	}

	/** The customers of a setCustomer or getDeepLink request with the supplier's numbers. */
	private String customers(Element request, boolean deep_link) throws IOException
	{
		String supplier = text(child(request, "Supplier"));
		if (supplier.isEmpty())
			supplier = "/db/ima/Supplier/FONDSNET.xml";
		String prefix = supplier.replaceAll(".*/", "").replaceAll("\\.xml$", "");
		Properties numbers = load(new File(data, "customers.properties"));
		StringBuilder refused = new StringBuilder();
		StringBuilder customers = new StringBuilder();
		StringBuilder page = new StringBuilder("<html><head><title>").append(escape(prefix)).append("</title></head><body><h1>")
			.append(escape(prefix)).append("</h1><ul>");
		for (Element customer : children(request, "Customer"))
		{
			String id = customer.getAttribute("id");
			Element record = record_of(request, id);
			String name = (text(child(record, "Vorname")) + " " + text(child(record, "Name"))).trim();
			if (record == null || text(child(record, "Name")).isEmpty())
			{
				refused.append("<inex:Meldung><inex:MeldungID>00003</inex:MeldungID><inex:Customer id=\"").append(escape(id))
					.append("\"/><inex:Text>Name fehlt</inex:Text></inex:Meldung>");
				continue;
			}
			String key = prefix + "|" + id;
			String number = text(customer);
			if (number.isEmpty())
				number = numbers.getProperty(key, "");
			if (number.isEmpty())
			{
				int next = Integer.parseInt(numbers.getProperty(prefix + "|next", "1001"));
				number = prefix + "-" + next;
				numbers.setProperty(prefix + "|next", String.valueOf(next + 1));
			}
			numbers.setProperty(key, number);
			customers.append("<Customer id=\"").append(escape(id)).append("\">").append(escape(number)).append("</Customer>");
			page.append("<li>").append(escape(name)).append(": ").append(escape(number)).append("</li>");
		}
		if (refused.length() > 0)
			return envelope("<inex:StatusID>NOK</inex:StatusID>" + refused);
		try (OutputStream out = new FileOutputStream(new File(data, "customers.properties")))
		{
			numbers.store(out, "customer numbers given by the INEX stand-in: supplier|record id=number");
		}
		page.append("</ul></body></html>");
		return response(deep_link ? "getDeepLink" : "setCustomer", deep_link ? "<inex:DeepLink>" + page + customers + "</inex:DeepLink>" : customers.toString());
	}

	/** The record of the request whose id attribute names that customer. */
	private static Element record_of(Element request, String id)
	{
		for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && !"Customer".equals(n.getLocalName()) && id.equals(((Element)n).getAttribute("id")))
				return (Element)n;
		return null;
	}

	/** The held answer of an operation. */
	private String held(String operation) throws Exception
	{
		File file = new File(data, operation + ".xml");
		if (!operation.matches("[A-Za-z]+") || !file.isFile())
			return nok("00001", "Keine Daten für " + operation, false);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
		StringWriter out = new StringWriter();
		var transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				transformer.transform(new DOMSource(n), new StreamResult(out));
		return response(operation, out.toString());
	}

	private static boolean valid(String token, Properties tokens)
	{
		String held = token.isEmpty() ? null : tokens.getProperty(token);
		if (held == null)
			return false;
		String[] parts = held.split(" ");
		return parts.length < 2 || Long.parseLong(parts[1]) > System.currentTimeMillis();
	}

	private File tokens_file()
	{
		return new File(data, "tokens.properties");
	}

	private static String nok(String id, String text, boolean reset_login)
	{
		return envelope("<inex:StatusID>NOK</inex:StatusID>" + (reset_login ? "<inex:ResetLogin>true</inex:ResetLogin>" : "")
			+ "<inex:Meldung><inex:MeldungID>" + id + "</inex:MeldungID><inex:Text>" + escape(text) + "</inex:Text></inex:Meldung>");
	}

	/** The answer of an operation, in its &lt;operation&gt;Response as the program reads it (getLinksResponse, getAllResponse). */
	private static String response(String operation, String content)
	{
		return envelope("<inex:" + operation + "Response><inex:StatusID>OK</inex:StatusID><inex:Response>" + content + "</inex:Response></inex:"
			+ operation + "Response>");
	}

	private static String envelope(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><inex:Message xmlns:inex=\"" + NAMESPACE + "\"><inex:Body>" + body
			+ "</inex:Body></inex:Message>";
	}

	/** Escapes quotes too (in place of Stand_in_server.escape). */
	protected static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
