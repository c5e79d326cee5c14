package ima.stub.application_service;

import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * STAND-IN for the application service (AntragService) of the insurer (the outside server can't be
 * had): a small HTTP server on the loopback address for the messages that ima.controller.Contract
 * posts to -Dnet.evvemex.ima.application_service.url when a broker fetches an application's status
 * or releases it (Contract_ui_node's cmd_contract_status and cmd_release):
 * {@code <Message><Body><getOrderStatus><Request><ConsumerID/><Contract><Seal/></Contract></Request>}.
 * <p>
 * It keeps each application it is asked about, by its seal, in applications/&lt;seal&gt;.properties
 * of its data folder (consumer, received, status) and answers its status as the program reads it:
 * {@code <inex:Message><inex:Body><inex:StatusID>OK</inex:StatusID><inex:Zustand>status</inex:Zustand>}.
 * An application it receives first is "unbearbeitet"; the insurer's work is the file's status
 * (bearbeitet, abgelehnt, storniert, or policiert with police and vsnr), changed by hand. An
 * application without a seal (never sealed, so never sent) is refused: StatusID NOK with an
 * inex:Meldung.
 * Start: {@code java -cp <classes> ima.stub.application_service.Application_service [port] [data folder]}
 * (defaults: -Dima.application_service.port or 8111 (any path), -Dima.application_service.data or
 * ./application-service).
 */
public class Application_service extends Stand_in_server
{
	static final String NAMESPACE = "http://messaging.example";

	public Application_service(File data)
	{
		super(data);
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "application_service", "8111");
		File data = data_setting(args, "application_service", "application-service");
		Application_service server = new Application_service(data);
		server.start(port);
		System.out.println("application service stand-in on http://127.0.0.1:" + server.port() + "/services/AntragService_1_0_0_0/, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", messages("application/evvemex.msg+xml; charset=UTF-8", 200, this::answer,
			e -> nok("00001", "Ungültige Anfrage: " + e.getMessage())));
	}

	synchronized String answer(byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element message = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
		Element operation = first(child(message, "Body"));
		if (operation == null || !"getOrderStatus".equals(local_name(operation)))
			return nok("00001", "Keine bekannte Operation");
		Element request_element = child(operation, "Request");
		String seal = text(child(child(request_element, "Contract"), "Seal"));
		if (seal.isEmpty())
			return nok("00002", "Der Antrag trägt kein Siegel und ist nicht eingegangen.");
		File file = new File(new File(data, "applications"), seal.replaceAll("[^A-Za-z0-9_-]", "_") + ".properties");
		Properties application = load(file);
		if (application.isEmpty())
		{
			application.setProperty("seal", seal);
			application.setProperty("consumer", text(child(request_element, "ConsumerID")));
			application.setProperty("received", String.valueOf(System.currentTimeMillis()));
			application.setProperty("status", "unbearbeitet");
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file))
			{
				application.store(out, "an application kept by the application service stand-in; status: unbearbeitet, bearbeitet, abgelehnt, storniert or policiert (with police and vsnr)");
			}
		}
		String status = application.getProperty("status", "");
		StringBuilder answer = new StringBuilder("<inex:StatusID>OK</inex:StatusID><inex:Zustand>").append(escape(status)).append("</inex:Zustand>");
		if ("policiert".equals(status))
			answer.append("<inex:Police>").append(escape(application.getProperty("police", ""))).append("</inex:Police><inex:VSNR>")
				.append(escape(application.getProperty("vsnr", ""))).append("</inex:VSNR>");
		return envelope(answer.toString());
	}

	private static String nok(String id, String text)
	{
		return envelope("<inex:StatusID>NOK</inex:StatusID><inex:Meldung><inex:MeldungID>" + id + "</inex:MeldungID><inex:Text>"
			+ escape(text) + "</inex:Text></inex:Meldung>");
	}

	private static String envelope(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><inex:Message xmlns:inex=\"" + NAMESPACE + "\"><inex:Body><inex:getOrderStatusResponse>"
			+ body + "</inex:getOrderStatusResponse></inex:Body></inex:Message>";
	}
}
