package ima.stub.kima_server;

import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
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
 * STAND-IN for the KIMA server, which hands a broker's customer data to the customer's device (the
 * outside server can't be had): a small HTTP server on the loopback address for the messages of the
 * kima package (templates kima/kima_*_message.xml), posted to -Dkima.url plus
 * ima.kima.new.ima (KIMA_New_Action), ima.kima.update.ima (KIMA_Send_Action, also the periodic
 * KIMA_crm_export), ima.kima.filehash.ima (KIMA_Send_Action's image check) and ima.kima.delete.ima
 * (KIMA_Delete_Action); each {@code <message><header><token/></header><body>..</body></message>}.
 * <p>
 * The header's token must be a valid one of the token server stand-in (its tokens.properties,
 * -Dima.kima_server.tokens, default token-server/tokens.properties), else the answer is the error
 * INVALID_TOKEN. Its data folder keeps:
 * <ul>
 * <li>devices/&lt;id&gt;.properties: a device registered by "new" (a new id, token and key, answered as
 *     {@code <device/><token/><key/>}) with the user of the token; its name is empty until the
 *     customer activates the device (set by hand: name=..);</li>
 * <li>devices/&lt;id&gt;.xml: the person data of the last "update" of the device, which answers
 *     {@code <devicename/><last/>} (the device's name and the time of that update) once the device
 *     has a name, {@code <deleted>id</deleted>} for a device it does not hold ("delete" removes it);</li>
 * <li>files/&lt;broker&gt;-&lt;brokerImage|Logo&gt;.&lt;extension&gt;: the images an update sends in Base64;
 *     "filehash" answers the MD5 of the one it holds as {@code <hash/>}, nothing without one.</li>
 * </ul>
 * Start: {@code java -cp <classes> ima.stub.kima_server.Kima_server [port] [data folder]}
 * (defaults: -Dima.kima_server.port or 8113 (path /), -Dima.kima_server.data or ./kima-server).
 */
public class Kima_server extends Stand_in_server
{
	private final File tokens;
	private final SecureRandom random = new SecureRandom();

	public Kima_server(File data, File tokens)
	{
		super(data);
		this.tokens = tokens;
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "kima_server", "8113");
		File data = data_setting(args, "kima_server", "kima-server");
		File tokens = new File(System.getProperty("ima.kima_server.tokens", "token-server/tokens.properties"));
		Kima_server server = new Kima_server(data, tokens);
		server.start(port);
		System.out.println("KIMA stand-in on http://127.0.0.1:" + server.port() + "/, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", exchange -> messages("application/evvemex.msg+xml; charset=UTF-8", 200,
			request -> answer(exchange.getRequestURI().getPath().replaceAll(".*/", ""), request),
			e -> error("TECHNICAL_ERROR", String.valueOf(e.getMessage()))).handle(exchange));
	}

	synchronized String answer(String operation, byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element message = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
		Element body = child(message, "body");
		String user = user_of(text(child(child(message, "header"), "token")));
		if (user == null)
			return error("INVALID_TOKEN", "Die Anmeldung ist abgelaufen oder ungültig.");
		File devices = new File(data, "devices");
		String device = text(child(body, "device"));
		File device_file = new File(devices, device.replaceAll("[^A-Za-z0-9]", "_") + ".properties");
		switch (operation)
		{
			case "ima.kima.new.ima":
			{
				String id = hex(8);
				Properties held = new Properties();
				held.setProperty("id", id);
				held.setProperty("token", hex(16));
				held.setProperty("key", hex(16));
				held.setProperty("user", user);
				held.setProperty("name", "");
				store(held, new File(devices, id + ".properties"));
				save(child(body, "person"), new File(devices, id + ".xml"));
				return reply("<device>" + id + "</device><token>" + held.getProperty("token") + "</token><key>" + held.getProperty("key") + "</key>");
			}
			case "ima.kima.update.ima":
			{
				if (device.isEmpty() || !device_file.isFile())
					return reply("<deleted>" + escape(device) + "</deleted>");
				Properties held = load(device_file);
				held.setProperty("last", String.valueOf(System.currentTimeMillis()));
				store(held, device_file);
				save(child(body, "person"), new File(devices, device_file.getName().replace(".properties", ".xml")));
				String broker = text(child(body, "broker"));
				image(broker, "brokerImage", child(body, "brokerImage"));
				image(broker, "Logo", child(body, "logo"));
				String name = held.getProperty("name", "");
				return reply(name.isEmpty() ? "" : "<devicename>" + escape(name) + "</devicename><last>" + held.getProperty("last") + "</last>");
			}
			case "ima.kima.filehash.ima":
			{
				File image = held_image(text(child(body, "broker")), text(child(body, "file")));
				return reply(image == null ? "" : "<hash>" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(image.toPath()))) + "</hash>");
			}
			case "ima.kima.delete.ima":
				Files.deleteIfExists(device_file.toPath());
				Files.deleteIfExists(new File(devices, device_file.getName().replace(".properties", ".xml")).toPath());
				return reply("<deleted>" + escape(device) + "</deleted>");
			default:
				return error("NOT_SUPPORTED", "operation " + operation + " is not supported");
		}
	}

	/** The user of a token the token server made and that has not expired, else null. */
	private String user_of(String token) throws IOException
	{
		String held = token.isEmpty() ? null : load(tokens).getProperty(token);
		if (held == null)
			return null;
		String[] parts = held.split(" ");
		return parts.length < 2 || Long.parseLong(parts[1]) > System.currentTimeMillis() ? parts[0] : null;
	}

	/** Keeps an image sent in Base64 (not the texts sent when there is none or nothing new). */
	private void image(String broker, String kind, Element sent) throws IOException
	{
		String extension = sent == null ? "" : sent.getAttribute("type");
		byte[] bytes;
		try
		{
			bytes = Base64.getMimeDecoder().decode(text(sent));
		}
		catch (IllegalArgumentException e)
		{
			return;
		}
		if (bytes.length == 0 || broker.isEmpty() || !extension.matches("[A-Za-z0-9]+"))
			return;
		File old = held_image(broker, kind);
		if (old != null)
			Files.delete(old.toPath());
		File files = new File(data, "files");
		files.mkdirs();
		Files.write(new File(files, file_name(broker, kind) + "." + extension).toPath(), bytes);
	}

	private File held_image(String broker, String kind)
	{
		String prefix = file_name(broker, kind) + ".";
		File[] held = new File(data, "files").listFiles(f -> f.getName().startsWith(prefix));
		return held == null || held.length == 0 ? null : held[0];
	}

	private static String file_name(String broker, String kind)
	{
		return (broker + "-" + kind).replaceAll("[^A-Za-z0-9-]", "_");
	}

	/** The children of the element as a document of their own. */
	private static void save(Element parent, File file) throws Exception
	{
		StringWriter out = new StringWriter();
		var transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					transformer.transform(new DOMSource(n), new StreamResult(out));
		Files.writeString(file.toPath(), out.toString());
	}

	private static void store(Properties properties, File file) throws IOException
	{
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			properties.store(out, "a device of the KIMA stand-in (name: set when the customer activates it)");
		}
	}

	private String hex(int bytes)
	{
		byte[] value = new byte[bytes];
		random.nextBytes(value);
		return HexFormat.of().formatHex(value);
	}

	private static String reply(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><header/><body>" + body + "</body></message>";
	}

	private static String error(String code, String text)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><code>" + code + "</code><message>" + escape(text) + "</message></error>";
	}
}
