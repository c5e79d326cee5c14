package ima.stub.calculation_service;

import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the online calculation service of the program (the outside server can't be had):
 * a small HTTP server on the loopback address for the messages of the bean calculationMessageHandler.
 * It answers the eVB request (action EVBGet of net.evvemex.ima.messaging.EvbGetAction, and the
 * contracts' eVB requests of ima.controller.Contract_controller): the body's Kunde (Person or
 * Company: Name, PLZ, Ort), Auto (Deckung), Supplier@id and Broker (Name) must be given, else
 * {@code <result><evb>-1</evb><errors>..</errors></result>}; otherwise it issues a new eVB number
 * (seven characters, kept with the customer, vehicle and supplier in evb.properties of the data
 * folder) valid for -Dima.calculation_service.evb_months (6) months, or five days for a
 * Kurzzeit (short-term) plate with a hint: {@code <result><evb/><valid_to/><hint/><errors/></result>}.
 * It prices the tariffs of a comparison (action Calculate of the comparison's request template,
 * evvemex/web/comparison/1.2/request.xsl, sent partial): for each Product@id of the body, the yearly
 * base premium of tariffs.properties in the data folder (product id = premium in euro, e.g.
 * {@code KFZ_ALPHA=480.00}) times the customer's factors (Kunde: age by Geburtsdatum under 25 x1.6, from
 * 65 x1.3; region by the first digit of PLZ, 0-2 x1.1, 7-9 x0.95), each as a partial message
 * {@code <message><body><report product=".." finished="true" success=".." price=".." uninsurable=".."/>}
 * (byte 0 after each), then the result naming them all, {@code <message><body><result priced="..">reports</result>}
 * (byte 4 at the end); without a tariff or without the customer's PLZ or birth date
 * the product is reported as not insurable, with the reason.
 * Any other action is answered with an {@code <error>} "not supported".
 * Start: {@code java -cp <classes> ima.stub.calculation_service.Calculation_service [port] [data folder]}
 * (defaults: -Dima.calculation_service.port or 8096 (path /calc), -Dima.calculation_service.data
 * or ./calculation-service).
 */
public class Calculation_service extends Stand_in_server
{
	private static final String EVB_LETTERS = "ABCDEFGHJKLMNPRSTUVWXYZ23456789";

	private final SecureRandom random = new SecureRandom();

	public Calculation_service(File data)
	{
		super(data);
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "calculation_service", "8096");
		File data = data_setting(args, "calculation_service", "calculation-service");
		Calculation_service server = new Calculation_service(data);
		server.start(port);
		System.out.println("calculation service stand-in on http://127.0.0.1:" + server.port() + "/calc, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", messages("application/evvemex.msg+xml; charset=UTF-8", 200, this::answer,
			e -> "<error><code>TECHNICAL_ERROR</code><message>" + escape(String.valueOf(e.getMessage())) + "</message></error>"));
	}

	synchronized String answer(byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element message = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
		String action = message.getAttribute("action");
		Element body = child(message, "body");
		if (action.equals("Calculate"))
			return prices(body);
		if (!action.equals("EVBGet") && !(body != null && child(body, "Auto") != null))
			return "<error><code>NOT_SUPPORTED</code><message>action " + escape(action) + " is not supported</message></error>";
		return evb(body);
	}

	/** The partial answer to a comparison's price request: one report a product, then the result. */
	private String prices(Element body) throws IOException
	{
		Properties tariffs = load(new File(data, "tariffs.properties"));
		Element customer = child(body, "Kunde");
		String zip = text(child(customer, "PLZ"));
		String born = text(child(customer, "Geburtsdatum"));
		StringBuilder answer = new StringBuilder(), reports = new StringBuilder();
		int priced = 0;
		for (Element product : children(body, "Product"))
		{
			String id = product.getAttribute("id");
			String premium = tariffs.getProperty(id, "").trim();
			String reason = premium.isEmpty() ? "Kein Tarif f\u00fcr " + id
				: zip.isEmpty() ? "Angabe fehlt: PLZ" : born.isEmpty() ? "Angabe fehlt: Geburtsdatum" : "";
			StringBuilder report = new StringBuilder("<report product=\"").append(escape(id)).append("\" finished=\"true\" cache=\"false\"");
			if (reason.isEmpty())
			{
				int age = Period.between(LocalDate.parse(born.substring(0, 10)), LocalDate.now()).getYears();
				char region = zip.charAt(0);
				double price = Double.parseDouble(premium) * (age < 25 ? 1.6 : age >= 65 ? 1.3 : 1.0)
					* (region <= '2' ? 1.1 : region >= '7' ? 0.95 : 1.0);
				report.append(" success=\"true\" price=\"").append(String.format(Locale.GERMANY, "%.2f", price)).append('"');
				priced++;
			}
			else
				report.append(" success=\"false\" uninsurable=\"").append(escape(reason)).append('"');
			report.append("/>");
			reports.append(report);
			answer.append("<message><body>").append(report).append("</body></message>").append('\0');
		}
		return answer.append("<message><body><result priced=\"").append(priced).append("\">").append(reports)
			.append("</result></body></message>").append('\u0004').toString();
	}

	private String evb(Element body) throws IOException
	{
		Element customer = null;
		for (Element e : children(body))
			if (("Person".equals(e.getTagName()) || "Company".equals(e.getTagName())) && "Kunde".equals(e.getAttribute("relation")))
				customer = e;
		Element car = child(body, "Auto");
		Element supplier = child(body, "Supplier");
		List<String> missing = new ArrayList<>();
		for (String field : new String[] {"Name", "PLZ", "Ort"})
			if (text(child(customer, field)).isEmpty())
				missing.add("Versicherungsnehmer: " + field);
		if (text(child(car, "Deckung")).isEmpty())
			missing.add("Fahrzeug: Deckung");
		if (supplier == null || supplier.getAttribute("id").isEmpty())
			missing.add("Versicherer");
		if (text(child(child(body, "Broker"), "Name")).isEmpty())
			missing.add("Vermittler: Name");
		if (!missing.isEmpty())
			return "<result><evb>-1</evb><errors>Fehlende Angaben: " + escape(String.join(", ", missing)) + "</errors></result>";

		Properties issued = new Properties();
		File file = new File(data, "evb.properties");
		if (file.isFile())
			try (InputStream in = new FileInputStream(file))
			{
				issued.load(in);
			}
		String number;
		do
		{
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 7; i++)
				b.append(EVB_LETTERS.charAt(random.nextInt(EVB_LETTERS.length())));
			number = b.toString();
		}
		while (issued.containsKey(number));
		boolean short_term = "yes".equals(text(child(car, "Kurzzeit")));
		LocalDate valid_to = short_term ? LocalDate.now().plusDays(5)
			: LocalDate.now().plusMonths(Long.parseLong(System.getProperty("ima.calculation_service.evb_months", "6")));
		issued.setProperty(number, text(child(customer, "Name")) + "|" + car.getAttribute("id") + "|" + supplier.getAttribute("id") + "|" + valid_to);
		try (OutputStream out = new FileOutputStream(file))
		{
			issued.store(out, "eVB numbers issued by the calculation service stand-in: number=customer|vehicle|supplier|valid to");
		}
		return "<result><evb>" + number + "</evb><valid_to>" + valid_to + "</valid_to><hint>"
			+ (short_term ? "Kurzzeitkennzeichen: die eVB gilt fünf Tage." : "") + "</hint><errors/></result>";
	}

	private static List<Element> children(Element parent)
	{
		List<Element> found = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				found.add((Element)n);
		return found;
	}
}
