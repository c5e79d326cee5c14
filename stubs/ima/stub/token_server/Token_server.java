package ima.stub.token_server;

import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the token server of the program (the outside server can't be had): a small HTTP
 * server on the loopback address that answers the WS-Trust RequestSecurityToken that
 * fad.token.TokenManager posts (its template fad/token/request_token.xml) through the bean
 * tokenServerMessageHandler. The user name and password of the request's UsernameToken are
 * checked against users.properties of the data folder (user=password): an unknown user is the
 * SOAP fault INVALID_USER, a wrong password INVALID_PASSWORD. Otherwise it makes a new random
 * token of the asked type, valid for the lifetime setting, keeps it in tokens.properties
 * ({@code token=user expiry-millis}; the sync server stand-in reads that file to accept the
 * token) and answers with RequestSecurityTokenResponse (SecurityContextToken Identifier,
 * Lifetime Expires as "yyyy-MM-dd HH:mm:ss").
 * Start: {@code java -cp <classes> ima.stub.token_server.Token_server [port] [data folder]}
 * (defaults: -Dima.token_server.port or 8092, -Dima.token_server.data or ./token-server;
 * lifetime -Dima.token_server.minutes, default 60).
 */
public class Token_server extends Stand_in_server
{
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WST = "http://schemas.xmlsoap.org/ws/2005/02/trust";
	static final String WSC = "http://schemas.xmlsoap.org/ws/2005/02/sc";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	private final long lifetime_millis;
	private final SecureRandom random = new SecureRandom();

	public Token_server(File data, long lifetime_millis)
	{
		super(data);
		this.lifetime_millis = lifetime_millis;
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "token_server", "8092");
		File data = data_setting(args, "token_server", "token-server");
		long minutes = Long.parseLong(System.getProperty("ima.token_server.minutes", "60"));
		Token_server server = new Token_server(data, minutes * 60_000L);
		server.start(port);
		System.out.println("token server stand-in on http://127.0.0.1:" + server.port() + "/token, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", messages("text/xml; charset=UTF-8", 200, this::answer, e -> fault("soapenv:Client", "invalid request: " + e.getMessage())));
	}

	public File tokens_file()
	{
		return new File(data, "tokens.properties");
	}

	synchronized String answer(byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
		String user = text(doc, WSSE, "Username");
		String password = text(doc, WSSE, "Password");
		String type = text(doc, WST, "TokenType");
		if (doc.getElementsByTagNameNS(WST, "RequestSecurityToken").getLength() == 0)
			return fault("soapenv:Client", "no RequestSecurityToken");

		Properties users = users(data);
		if (!users.containsKey(user))
			return fault("INVALID_USER", "unknown user " + user);
		if (!users.getProperty(user).equals(password))
			return fault("INVALID_PASSWORD", "wrong password");

		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String token = HexFormat.of().formatHex(bytes);
		long expires = System.currentTimeMillis() + lifetime_millis;
		Properties tokens = load(tokens_file());
		tokens.setProperty(token, user + " " + expires);
		try (OutputStream out = new FileOutputStream(tokens_file()))
		{
			tokens.store(out, "tokens made by the token server stand-in: token=user expiry-millis");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\" xmlns:wst=\"" + WST
			+ "\" xmlns:wsc=\"" + WSC + "\" xmlns:wsu=\"" + WSU + "\"><soapenv:Body><wst:RequestSecurityTokenResponse><wst:TokenType>"
			+ escape(type) + "</wst:TokenType><wst:RequestedSecurityToken><wsc:SecurityContextToken><wsc:Identifier>" + token
			+ "</wsc:Identifier></wsc:SecurityContextToken></wst:RequestedSecurityToken><wst:Lifetime><wsu:Created>"
			+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "</wsu:Created><wsu:Expires>"
			+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expires))
			+ "</wsu:Expires></wst:Lifetime></wst:RequestSecurityTokenResponse></soapenv:Body></soapenv:Envelope>";
	}

	private static String fault(String code, String text)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Body><soapenv:Fault><faultcode>"
			+ escape(code) + "</faultcode><faultstring>" + escape(text) + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
	}

	private static String text(Document doc, String ns, String name)
	{
		NodeList list = doc.getElementsByTagNameNS(ns, name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}
}
