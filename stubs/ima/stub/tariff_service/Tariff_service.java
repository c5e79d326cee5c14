package ima.stub.tariff_service;

import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * STAND-IN for the tariff service (TarifService 1.0.0.0; the outside server can't be had): a small
 * HTTP server on the loopback address that answers the messages net.evvemex.ima.Zuers and
 * net.evvemex.ima.types.Paper post to it ({@code <Message xmlns="http://tariff.example"><Body><op><Request>..}),
 * with {@code <inex:Message><inex:Body><inex:StatusID>OK|NOK</inex:StatusID>..} and the result in no
 * namespace, from what its data folder holds:
 * <ul>
 * <li>getZuers (PLZ, Ort, Strasse, Nummer): the flood zones (ZÜRS classes) of the address from
 *     zuers.csv, lines {@code PLZ;Strasse;Elementar;Bach} (an empty street is the whole postal
 *     code; the street's line wins) as {@code <Zuers><Elementar/><Bach/></Zuers>}; an unknown
 *     address is NOK;</li>
 * <li>getPaper (Nr): the paper papers/&lt;Nr&gt;.xml (root Paper) as it is held, else NOK.</li>
 * </ul>
 * Start: {@code java -cp <classes> ima.stub.tariff_service.Tariff_service [port] [data folder]}
 * (defaults: -Dima.tariff_service.port or 8094 (path /services/TarifService_1_0_0_0/),
 * -Dima.tariff_service.data or ./tariff-service).
 */
public class Tariff_service extends Stand_in_server
{
	static final String NAMESPACE = "http://tariff.example";

	public Tariff_service(File data)
	{
		super(data);
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "tariff_service", "8094");
		File data = data_setting(args, "tariff_service", "tariff-service");
		Tariff_service server = new Tariff_service(data);
		server.start(port);
		System.out.println("tariff service stand-in on http://127.0.0.1:" + server.port() + "/services/TarifService_1_0_0_0/, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", messages("text/xml; charset=UTF-8", 200, this::answer, e -> reply("NOK", "invalid request: " + e.getMessage(), "")));
	}

	String answer(byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element body = child(factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement(), "Body");
		Element operation = first(body);
		if (operation == null)
			return reply("NOK", "no operation", "");
		Element asked = child(operation, "Request");
		return switch (operation.getLocalName())
		{
			case "getZuers" -> zuers(text(asked, "PLZ"), text(asked, "Strasse"));
			case "getPaper" -> paper(text(asked, "Nr"));
			default -> reply("NOK", "operation " + operation.getLocalName() + " is not supported", "");
		};
	}

	private String zuers(String plz, String street) throws IOException
	{
		File table = new File(data, "zuers.csv");
		String[] found = null;
		if (table.isFile())
		{
			List<String> lines = Files.readAllLines(table.toPath(), StandardCharsets.UTF_8);
			for (String line : lines)
			{
				String[] cells = line.split(";", -1);
				if (cells.length < 4 || !cells[0].trim().equals(plz.trim()))
					continue;
				String held = cells[1].trim().toLowerCase(Locale.GERMAN);
				if (!held.isEmpty() && held.equals(street.trim().toLowerCase(Locale.GERMAN)))
				{
					found = cells;
					break;
				}
				if (held.isEmpty() && found == null)
					found = cells;
			}
		}
		if (found == null)
			return reply("NOK", "keine ZÜRS-Zone für " + plz + " " + street, "");
		return reply("OK", "", "<Zuers><Elementar>" + Integer.parseInt(found[2].trim()) + "</Elementar><Bach>" + Integer.parseInt(found[3].trim())
			+ "</Bach></Zuers>");
	}

	private String paper(String nr) throws Exception
	{
		if (!nr.matches("[A-Za-z0-9._-]+"))
			return reply("NOK", "ungültige Nummer " + nr, "");
		File file = new File(new File(data, "papers"), nr + ".xml");
		if (!file.isFile())
			return reply("NOK", "kein Dokument " + nr, "");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document paper = factory.newDocumentBuilder().parse(file);
		StringWriter out = new StringWriter();
		var transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(paper.getDocumentElement()), new StreamResult(out));
		return reply("OK", "", out.toString());
	}

	private static String reply(String status, String message, String result)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><inex:Message xmlns:inex=\"" + NAMESPACE + "\"><inex:Body><inex:StatusID>" + status
			+ "</inex:StatusID>" + (message.isEmpty() ? "" : "<inex:StatusMessage>" + escape(message) + "</inex:StatusMessage>") + result
			+ "</inex:Body></inex:Message>";
	}

	private static String text(Element parent, String name)
	{
		Element e = child(parent, name);
		return e == null ? "" : e.getTextContent().trim();
	}
}
