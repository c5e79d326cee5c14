package ima.stub.comparison_service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the comparison service of the program (the outside server can't be had): a small
 * HTTP server on the loopback address that keeps the comparisons shared with it and hands them out
 * again.
 * <ul>
 * <li>POST /share (the share_url a comparison page is given; Insurance_controller_base.on_share):
 *     the body is the comparison (a Note); it is kept as shared/&lt;token&gt;.xml in the data folder,
 *     the answer is {@code <share token=".." url=".../shared/<token>" customer=".."/>}; a body that is
 *     no comparison gets {@code <error>};</li>
 * <li>POST /tariffs (net.evvemex.ima.comparison.tariffs_url; a comparison made with ?token=..):
 *     {@code <Message><Body><export><token>}: the tariffs a broker chose for that token, the line
 *     {@code token=product,product,...} of tariffs.properties in the data folder (product ids as in
 *     /db/ima/Product/&lt;id&gt;.xml), one {@code <tariff product=".."/>} each, in
 *     {@code <Message><Body><tariffs>};</li>
 * <li>POST /export (net.evvemex.ima.comparison.export_url; cmd_import_comparison):
 *     {@code <Message><Body><export><url>} (the shared link): that comparison in
 *     {@code <Message><Body><export><data>};</li>
 * <li>GET /shared/&lt;token&gt;: the shared comparison.</li>
 * </ul>
 * An unknown token or link is answered with {@code <Message><Body><error><text>..</text></error>}.
 * Start: {@code java -cp <classes> ima.stub.comparison_service.Comparison_service [port] [data folder]}
 * (defaults: -Dima.comparison_service.port or 8110, -Dima.comparison_service.data or ./comparison-service).
 */
public class Comparison_service extends Stand_in_server
{
	private final SecureRandom random = new SecureRandom();

	public Comparison_service(File data)
	{
		super(data);
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "comparison_service", "8110");
		File data = data_setting(args, "comparison_service", "comparison-service");
		Comparison_service server = new Comparison_service(data);
		server.start(port);
		System.out.println("comparison service stand-in on http://127.0.0.1:" + server.port() + "/, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		String xml = "application/xml; charset=UTF-8";
		server.createContext("/share", messages(xml, 500, this::share, e -> error(e.getMessage())));
		server.createContext("/tariffs", messages(xml, 500, this::tariffs, e -> error(e.getMessage())));
		server.createContext("/export", messages(xml, 500, this::export, e -> error(e.getMessage())));
		server.createContext("/shared/", this::on_shared);
	}

	synchronized String share(byte[] request) throws Exception
	{
		Element comparison = parse(request);
		if (!"Note".equals(local_name(comparison)))
			return "<error><code>NO_COMPARISON</code><message>kein Vergleich: " + escape(local_name(comparison)) + "</message></error>";
		byte[] bytes = new byte[6];
		random.nextBytes(bytes);
		String token = HexFormat.of().formatHex(bytes);
		File file = shared(token);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), serialize(comparison), StandardCharsets.UTF_8);
		Element customer = child(child(child(comparison, "Assets"), "Group"), "Asset");
		return "<share token=\"" + token + "\" url=\"" + base_url() + "/shared/" + token + "\" customer=\""
			+ escape((text(child(customer, "Vorname")) + " " + text(child(customer, "Name"))).trim()) + "\"/>";
	}

	synchronized String tariffs(byte[] request) throws Exception
	{
		String token = text(child(child(child(parse(request), "Body"), "export"), "token"));
		String products = load(new File(data, "tariffs.properties")).getProperty(token, "").trim();
		if (products.isEmpty())
			return message(error_text("Unbekanntes Token " + token));
		StringBuilder tariffs = new StringBuilder("<tariffs token=\"").append(escape(token)).append("\">");
		for (String product : products.split("\\s*,\\s*"))
			tariffs.append("<tariff product=\"").append(escape(product)).append("\"/>");
		return message(tariffs.append("</tariffs>").toString());
	}

	synchronized String export(byte[] request) throws Exception
	{
		String url = text(child(child(child(parse(request), "Body"), "export"), "url"));
		Element comparison = comparison(url.replaceAll("/+$", "").replaceAll(".*/", ""));
		if (comparison == null)
			return message(error_text("Kein geteilter Vergleich unter " + url));
		return message("<export><data>" + serialize(comparison) + "</data></export>");
	}

	private void on_shared(HttpExchange exchange) throws IOException
	{
		File file = shared(exchange.getRequestURI().getPath().replaceAll(".*/", ""));
		byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(file.isFile() ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** The shared comparison of that token, or null. */
	private Element comparison(String token) throws Exception
	{
		File file = shared(token);
		return token.matches("[0-9a-f]+") && file.isFile() ? parse(Files.readAllBytes(file.toPath())) : null;
	}

	private File shared(String token)
	{
		return new File(data, "shared/" + token + ".xml");
	}

	private String base_url()
	{
		return "http://127.0.0.1:" + port();
	}

	private static String message(String body)
	{
		return "<Message><Body>" + body + "</Body></Message>";
	}

	private static String error_text(String text)
	{
		return "<error><text>" + escape(text) + "</text></error>";
	}

	private static String error(String text)
	{
		return message(error_text(String.valueOf(text)));
	}

	private static Element parse(byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
	}

	private static String serialize(Node node) throws Exception
	{
		StringWriter out = new StringWriter();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}
}
