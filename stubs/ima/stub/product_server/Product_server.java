package ima.stub.product_server;

import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * STAND-IN for the product server of the tariffs (the outside server can't be had): a small HTTP
 * server on the loopback address for the two messages of ima.controller.ProductEditor, posted to
 * -Dima.controller.product_server.url plus ima.tariff.product.get.ima (action GetProduct) or
 * ima.tariff.product.put.ima (action PutProduct):
 * {@code <message action=".."><body><cred user=".." pass=".."/><release>release id</release>[<product>Base64</product>]</body></message>}.
 * <p>
 * The login must be one of users.properties of its data folder (user=password), else the body's
 * error is INVALID_USER or INVALID_PASSWORD. It keeps one product a release, in
 * products/&lt;release id&gt;.xml of its data folder (the id's characters other than letters, digits,
 * '-' and '.' as '_'): GetProduct answers it Base64 encoded in {@code <product>} (NOT_FOUND when it
 * holds none), PutProduct keeps the product sent (INVALID_PRODUCT when it is empty or no Base64).
 * Start: {@code java -cp <classes> ima.stub.product_server.Product_server [port] [data folder]}
 * (defaults: -Dima.product_server.port or 8112 (path /tariffs/), -Dima.product_server.data or
 * ./product-server).
 */
public class Product_server extends Stand_in_server
{
	public Product_server(File data)
	{
		super(data);
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "product_server", "8112");
		File data = data_setting(args, "product_server", "product-server");
		Product_server server = new Product_server(data);
		server.start(port);
		System.out.println("product server stand-in on http://127.0.0.1:" + server.port() + "/tariffs/, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", messages("application/evvemex.msg+xml; charset=UTF-8", 200, this::answer,
			e -> reply("", "<error>" + escape(String.valueOf(e.getMessage())) + "</error>")));
	}

	synchronized String answer(byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element message = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
		String action = message.getAttribute("action");
		Element body = child(message, "body");
		Element cred = child(body, "cred");
		String user = cred == null ? "" : cred.getAttribute("user");
		Properties users = users(data);
		if (!users.containsKey(user))
			return reply(action, "<error>INVALID_USER</error>");
		if (!users.getProperty(user).equals(cred.getAttribute("pass")))
			return reply(action, "<error>INVALID_PASSWORD</error>");
		File product = new File(new File(data, "products"), text(child(body, "release")).replaceAll("[^A-Za-z0-9.-]", "_") + ".xml");
		switch (action)
		{
			case "GetProduct":
				if (!product.isFile())
					return reply(action, "<error>NOT_FOUND</error>");
				return reply(action, "<product>" + Base64.getEncoder().encodeToString(Files.readAllBytes(product.toPath())) + "</product>");
			case "PutProduct":
				byte[] sent;
				try
				{
					sent = Base64.getMimeDecoder().decode(text(child(body, "product")));
				}
				catch (IllegalArgumentException e)
				{
					sent = new byte[0];
				}
				if (sent.length == 0)
					return reply(action, "<error>INVALID_PRODUCT</error>");
				product.getParentFile().mkdirs();
				Files.write(product.toPath(), sent);
				return reply(action, "<stored>" + escape(text(child(body, "release"))) + "</stored>");
			default:
				return reply(action, "<error>NOT_SUPPORTED</error>");
		}
	}

	private static String reply(String action, String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message action=\"" + escape(action) + "\"><header/><body>" + body + "</body></message>";
	}
}
