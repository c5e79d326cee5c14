package ima.stub.message_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fad.pgp.PGPHandler;
import fad.pgp.PGP_error;
import fad.util.io.Streams;

import ima.stub.Stand_in_server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the message server of the application (the outside server can't be had): a small
 * HTTP server on the loopback address that answers the messages the program's message handlers
 * (fad.messaging.IMA_msg_handler, bean ids *MessageHandler in application.xml) post to it.
 * <p>
 * A request is the XML of an IMA_message posted to /ima/message:
 * {@code <message client=".." client-version=".." action="..."><header>..</header><body>..</body></message>};
 * the answer is a message of the same form whose body the program reads, or an
 * {@code <error><code/><message/></error>} document, which the handler raises as IMA_msg_error.
 * Everything it answers comes from its own folder (the data folder, default ./message-server):
 * <ul>
 * <li>GetDeviceId: a new device id for each installation that asks (the program keeps it), noted
 *     in devices.properties with the user (or host) that asked;</li>
 * <li>CheckVersion: no update while the product's version is current; updates.properties may hold
 *     {@code <product>.version} and {@code <product>.file} (a file under files/update/) of a newer one;</li>
 * <li>the data lists (LexikonRequest, HundeRequest, TypklassenRequest, WirtschaftszweigeRequest,
 *     JobsRequest, AdressenRequest, AnbieterRequest): the newest file of files/&lt;list&gt;/ (named
 *     &lt;unix seconds&gt;.xml) as a complete download, nothing when the client already holds it, an
 *     error when the folder holds none; the files are served under /files/; the plain data of
 *     plain/ are published there first, encoded as the program reads them (Reference_data);</li>
 * <li>ServerRequest: the address of files/servers/&lt;type&gt;/ when that folder exists;</li>
 * <li>RSSRequest: rss/&lt;action&gt;.xml, else an empty list;</li>
 * <li>SyncWebDavRequest: the WebDAV archive of -Dima.message_server.webdav (default the WebDAV
 *     archive stand-in, http://127.0.0.1:8093/) with the user's login of webdav.properties
 *     (user=password), else the error "credentials"; the key a user first sends is kept in
 *     webdav-keys.properties, another one gets the error "key";</li>
 * <li>license: always refused (the licence check stays in force);</li>
 * <li>SynchronizeKeys ({@code <IMA><header><login/><password/></header><body><SynchronizeKeys><key/>..}):
 *     a login of users.properties gets its public key kept in keys/ and its message counter set to
 *     0, answered {@code <SynchronizeKeys messageCounter="0"/>}; another login the error LOGIN_FAILED;</li>
 * <li>SendMail, SendOrder, SendOrderToCover, SendInsuranceRequest (a mail and its attachments, from
 *     the secure message handler), contract (an archived application, Contract.toMessage): kept as sent/&lt;n&gt;-&lt;action&gt;.xml, answered with the
 *     sender's next message counter (a mail whose mailID was kept before gets the error
 *     MESSAGE_EXISTING, after which the program counts it as sent); a message that is not encrypted for this server or whose
 *     sender has not exchanged his key gets the error SYNCHRONISATION_REQUIRED (the program then
 *     asks for the login and exchanges its keys);</li>
 * <li>any other action: an error "not supported".</li>
 * </ul>
 * The secure message handler (evvemexSecureMessageHandler) encrypts its requests for this server:
 * the stand-in makes its own key pair at its first start (server_public.asc, server_secret.asc);
 * start.sh hands the public key to the program
 * ({@code -Dappxt.evvemexSecureMessageHandler.publicServerKey}). It answers in plain XML.
 * Start: {@code java -cp <classes> ima.stub.message_server.Message_server [port] [data folder]}
 * (defaults: -Dima.message_server.port or 8090, -Dima.message_server.data or ./message-server).
 */
public class Message_server extends Stand_in_server
{
	public static final String PATH = "/ima/message";
	static final String PGP_MESSAGE = "-----BEGIN PGP MESSAGE-----";

	private final PGPHandler pgp = new PGPHandler();
	/** The stand-in's key pair: public, secret. */
	private String[] keys;

	public Message_server(File data)
	{
		super(data);
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "message_server", "8090");
		File data = data_setting(args, "message_server", "message-server");
		Message_server server = new Message_server(data);
		server.start(port);
		System.out.println("message server stand-in on http://127.0.0.1:" + server.port() + PATH + ", data " + data.getAbsolutePath());
	}

	/** Makes or reads the server's key pair before it listens. */
	@Override
	public synchronized void start(int port) throws IOException
	{
		data.mkdirs();
		File public_key = new File(data, "server_public.asc");
		File secret_key = new File(data, "server_secret.asc");
		if (!public_key.isFile() || !secret_key.isFile())
		{
			String[] made;
			try
			{
				made = pgp.generateKeys("IMAServer", "server@message-server.invalid");
			}
			catch (PGP_error e)
			{
				throw new IOException(e);
			}
			Files.writeString(secret_key.toPath(), made[1]);
			// written whole before it appears: start.sh waits for it
			File written = new File(data, "server_public.asc.new");
			Files.writeString(written.toPath(), made[0]);
			Files.move(written.toPath(), public_key.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		}
		keys = new String[] { Files.readString(public_key.toPath()), Files.readString(secret_key.toPath()) };
		super.start(port);
	}

	protected void contexts(HttpServer server)
	{
		server.createContext(PATH, messages("application/evvemex.msg+xml; charset=UTF-8", 200,
			request -> serialize(answer(request)), e -> serialize(error("TECHNICAL_ERROR", String.valueOf(e.getMessage())))));
		server.createContext("/files/", this::on_file);
	}

	private String base_url()
	{
		return "http://127.0.0.1:" + port();
	}

	// ------------------------------------------------------------------ http

	/** GET /files/&lt;path&gt;: a file of the data folder's files/ folder. */
	private void on_file(HttpExchange exchange) throws IOException
	{
		File root = new File(data, "files").getCanonicalFile();
		File file = new File(root, exchange.getRequestURI().getPath().substring("/files/".length())).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody())
		{
			Files.copy(file.toPath(), out);
		}
	}

	// ------------------------------------------------------------------ messages

	/**
	 * The answer to one posted request: plain XML, or from the secure handler encrypted for this
	 * server; then its sender must have exchanged his key.
	 */
	Document answer(byte[] posted) throws Exception
	{
		String text = new String(posted, StandardCharsets.UTF_8).trim();
		if (!text.startsWith(PGP_MESSAGE))
			return answer(parse(posted), false);
		Document request = parse(Streams.toBytes(pgp.decrypt(text, keys[0], keys[1]), StandardCharsets.UTF_8.name()));
		return answer(request, client_key_file(sender(request.getDocumentElement())).isFile());
	}

	/** The answer to one request message; secure: it came encrypted from a sender who exchanged his key. */
	Document answer(Document request, boolean secure) throws Exception
	{
		Element root = request.getDocumentElement();
		String action = root.getAttribute("action");
		Element body = child(root, "body");
		if (body == null)
			return error("NOT_SUPPORTED", "no message body");
		if (action.endsWith("Request"))
			new Reference_data(data).publish();
		return switch (action)
		{
			case "GetDeviceId" -> reply(action, body_of -> text(body_of, "device_id", device_id(device_key(root, body))));
			case "CheckVersion" -> check_version(action, child(body, "product"));
			case "ServerRequest" -> reply(action, body_of -> server(body_of, child(body, "data")));
			case "LexikonRequest" -> reply(action, body_of -> list(body_of, "lexikon", child(body, "data")));
			case "HundeRequest" -> reply(action, body_of -> list(body_of, "hunde", child(body, "data")));
			case "TypklassenRequest" -> reply(action, body_of -> list(body_of, "typklassen", first(body)));
			case "WirtschaftszweigeRequest" -> reply(action, body_of -> list(body_of, "wirtschaftszweige", first(body)));
			case "JobsRequest" -> reply(action, body_of -> list(body_of, "jobs", child(body, "data")));
			case "AdressenRequest" -> addresses(action);
			case "AnbieterRequest" -> reply(action, body_of -> {
				for (Element item = first(body); item != null; item = next(item))
					list(body_of, "data".equals(item.getTagName()) ? "anbieter" : item.getTagName(), item);
			});
			case "RSSRequest" -> rss(action, child(body, "rss"));
			case "SyncWebDavRequest" -> reply(action, body_of -> webdav(body_of, child(body, "cred")));
			case "license" -> error("LICENSE_REFUSED", "Der Lizenzserver erteilt keine Lizenz.");
			case "SendMail", "SendOrder", "SendOrderToCover", "SendInsuranceRequest", "contract" -> secure ? keep(action, request)
				: error("SYNCHRONISATION_REQUIRED", "Bitte melden Sie sich an, um Nachrichten zu versenden.");
			default -> "IMA".equals(root.getTagName()) && child(body, "SynchronizeKeys") != null
				? synchronize_keys(child(root, "header"), child(body, "SynchronizeKeys"))
				: error("NOT_SUPPORTED", "action " + action + " is not supported");
		};
	}

	/** The user of a message's header, the login of a key exchange. */
	private static String sender(Element root)
	{
		Element header = child(root, "header");
		String user = text(child(header, "user"));
		return user.isEmpty() ? text(child(header, "login")) : user;
	}

	private File client_key_file(String user)
	{
		return new File(new File(data, "keys"), URLEncoder.encode(user, StandardCharsets.UTF_8) + ".asc");
	}

	/** A login of users.properties: its key is kept and its message counter starts again. */
	private synchronized Document synchronize_keys(Element header, Element request) throws Exception
	{
		String login = text(child(header, "login"));
		String password = users(data).getProperty(login);
		if (login.isEmpty() || password == null || !password.equals(text(child(header, "password"))))
			return error("LOGIN_FAILED", "Benutzername oder Passwort falsch.");
		File file = client_key_file(login);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text(child(request, "key")));
		counter(login, 0);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		((Element)doc.appendChild(doc.createElement("SynchronizeKeys"))).setAttribute("messageCounter", "0");
		return doc;
	}

	/** Keeps a sent message as sent/&lt;n&gt;-&lt;action&gt;.xml; the answer carries the sender's next counter. */
	private synchronized Document keep(String action, Document message) throws Exception
	{
		File folder = new File(data, "sent");
		folder.mkdirs();
		String[] held = folder.list();
		String mail_id = text(child(child(message.getDocumentElement(), "body"), "mailID"));
		for (String name : mail_id.isEmpty() || held == null ? new String[0] : held)
			if (Files.readString(new File(folder, name).toPath()).contains("<mailID>" + escape(mail_id) + "</mailID>"))
				return error("MESSAGE_EXISTING", "Die Nachricht " + mail_id + " ist bereits eingegangen.");
		Files.writeString(new File(folder, (held == null ? 1 : held.length + 1) + "-" + action + ".xml").toPath(), serialize(message));
		String user = sender(message.getDocumentElement());
		Properties counters = load(new File(data, "counters.properties"));
		long next = Long.parseLong(counters.getProperty(user, "0")) + 1;
		counter(user, next);
		return reply(action, body -> {
			text(body, "messagecounter", String.valueOf(next));
			text(body, "mailID", mail_id);
		});
	}

	private void counter(String user, long value) throws IOException
	{
		File file = new File(data, "counters.properties");
		Properties counters = load(file);
		counters.setProperty(user, String.valueOf(value));
		try (OutputStream out = new FileOutputStream(file))
		{
			counters.store(out, "message counters kept by the message server stand-in");
		}
	}

	/** The user of the header, else the user element of the body, else the host of the sysinfo. */
	private static String device_key(Element root, Element body)
	{
		Element header = child(root, "header");
		String user = header == null ? "" : text(child(header, "user"));
		if (user.isEmpty() && child(body, "user") != null)
			user = child(body, "user").getAttribute("name");
		if (user.isEmpty() && header != null && child(header, "sysinfo") != null)
			user = "host:" + text(child(child(header, "sysinfo"), "hostname"));
		return user.isEmpty() ? "anonymous" : user;
	}

	/**
	 * A new id for each request, noted in devices.properties under the key that asked: a number
	 * (ImaDeviceId wants a digit first). Two installations of one user are two devices to the sync.
	 */
	synchronized String device_id(String key) throws IOException
	{
		File file = new File(data, "devices.properties");
		Properties devices = load(file);
		long next = Long.parseLong(devices.getProperty("next", "1000"));
		String id = String.valueOf(next);
		devices.setProperty("device." + id, key);
		devices.setProperty("next", String.valueOf(next + 1));
		try (OutputStream out = new FileOutputStream(file))
		{
			devices.store(out, "device ids made by the message server stand-in");
		}
		return id;
	}

	private Document check_version(String action, Element product) throws Exception
	{
		Properties updates = load(new File(data, "updates.properties"));
		String name = product == null ? "" : product.getAttribute("name");
		String asked = product == null ? "" : product.getAttribute("version");
		String current = updates.getProperty(name + ".version");
		String file_name = updates.getProperty(name + ".file");
		File file = file_name == null ? null : new File(new File(new File(data, "files"), "update"), file_name);
		return reply(action, body -> {
			if (current == null || file == null || !file.isFile() || compare(asked, current) >= 0)
				return; // current: no update
			Element update = (Element)body.appendChild(body.getOwnerDocument().createElement("update"));
			update.setAttribute("version", current);
			update.setAttribute("location", base_url() + "/files/update/" + file.getName());
			update.setAttribute("size", String.valueOf(file.length()));
			update.setAttribute("hash", md5(file));
		});
	}

	private void server(Element body, Element request)
	{
		String type = request == null ? "" : request.getAttribute("type");
		Element server = (Element)body.appendChild(body.getOwnerDocument().createElement("server"));
		if (!type.isEmpty() && new File(new File(new File(data, "files"), "servers"), type).isDirectory())
			text(server, "url", base_url() + "/files/servers/" + type);
		else
			text(server, "error", "kein Server für " + type);
	}

	/**
	 * A data list: the newest file of files/&lt;name&gt;/ as complete download, nothing when the
	 * client's fileHash is the one of that file (the hash attribute of its Result element).
	 */
	private void list(Element body, String name, Element request) throws Exception
	{
		Element list = (Element)body.appendChild(body.getOwnerDocument().createElement(name));
		Optional<File> newest = newest(new File(new File(data, "files"), name));
		if (newest.isEmpty())
		{
			text(list, "error", "keine Daten für " + name);
			return;
		}
		File file = newest.get();
		String held = result_hash(file);
		boolean complete_asked = request != null && "true".equals(request.getAttribute("complete"));
		if (!complete_asked && request != null && !held.isEmpty() && held.equals(request.getAttribute("fileHash")))
			return; // the client holds it
		complete(list, name, file);
	}

	private void complete(Element parent, String name, File file) throws IOException
	{
		Element complete = (Element)parent.appendChild(parent.getOwnerDocument().createElement("complete"));
		text(complete, "path", base_url() + "/files/" + name);
		text(complete, "file", file.getName());
		text(complete, "size", String.valueOf(file.length()));
		text(complete, "hash", md5(file));
		text(complete, "datahash", md5(file));
	}

	/** One entry a region: the newest file of each folder files/addresses/&lt;region&gt;/. */
	private Document addresses(String action) throws Exception
	{
		File[] regions = new File(new File(data, "files"), "addresses").listFiles(File::isDirectory);
		if (regions == null || regions.length == 0)
			return reply(action, body -> text(body, "error", "keine Adressen vorhanden"));
		return reply(action, body -> {
			for (File region : regions)
			{
				Optional<File> newest = newest(region);
				if (newest.isEmpty())
					continue;
				Element entry = (Element)body.appendChild(body.getOwnerDocument().createElement("addresses"));
				entry.setAttribute("region", region.getName());
				text(entry, "path", base_url() + "/files/addresses/" + region.getName());
				text(entry, "file", newest.get().getName());
				text(entry, "size", String.valueOf(newest.get().length()));
				text(entry, "hash", md5(newest.get()));
			}
		});
	}

	/** rss/&lt;action&gt;.xml (its root element's children), else an empty list. */
	private Document rss(String action, Element request) throws Exception
	{
		String sub = request == null ? "" : request.getAttribute("action");
		File held = new File(new File(data, "rss"), sub + ".xml");
		Document source = held.isFile() ? parse(Files.readAllBytes(held.toPath())) : null;
		return reply(action, body -> {
			Element rss = (Element)body.appendChild(body.getOwnerDocument().createElement("rss"));
			if (source != null)
				for (Node n = source.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
					rss.appendChild(body.getOwnerDocument().importNode(n, true));
		});
	}

	/** The user's WebDAV archive as ImaSyncArchiveTask reads it: a custom archive, no space data. */
	private void webdav(Element body, Element cred) throws Exception
	{
		Element webdav = (Element)body.appendChild(body.getOwnerDocument().createElement("webdav"));
		String user = cred == null ? "" : cred.getAttribute("user");
		String password = load(new File(data, "webdav.properties")).getProperty(user);
		if (user.isEmpty() || password == null)
			text(webdav, "error", "credentials");
		else if (!same_key(user, cred.getAttribute("key")))
			text(webdav, "error", "key");
		else
		{
			URI url = URI.create(System.getProperty("ima.message_server.webdav", "http://127.0.0.1:8093/"));
			text(webdav, "url", url.toString());
			text(webdav, "host", url.getHost());
			text(webdav, "port", String.valueOf(url.getPort()));
			text(webdav, "path", url.getPath());
			text(webdav, "user", user);
			text(webdav, "pass", password);
			text(webdav, "custom", "1");
		}
	}

	/** Keeps the first key of a user; true when the given one is that key. */
	private synchronized boolean same_key(String user, String key) throws IOException
	{
		File file = new File(data, "webdav-keys.properties");
		Properties keys = load(file);
		if (keys.getProperty(user) == null)
		{
			keys.setProperty(user, key);
			try (OutputStream out = new FileOutputStream(file))
			{
				keys.store(out, "archive keys kept by the message server stand-in");
			}
		}
		return keys.getProperty(user).equals(key);
	}

	// ------------------------------------------------------------------ helpers

	interface Body_writer
	{
		void write(Element body) throws Exception;
	}

	private static Document reply(String action, Body_writer writer) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element)doc.appendChild(doc.createElement("message"));
		root.setAttribute("action", action);
		root.appendChild(doc.createElement("header"));
		writer.write((Element)root.appendChild(doc.createElement("body")));
		return doc;
	}

	static Document error(String code, String message)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = (Element)doc.appendChild(doc.createElement("error"));
			text(root, "code", code);
			text(root, "message", message);
			return doc;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Document parse(byte[] xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String serialize(Document doc)
	{
		try
		{
			StringWriter out = new StringWriter();
			var transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Element next(Element e)
	{
		Node n = e.getNextSibling();
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		return (Element)n;
	}

	private static void text(Element parent, String name, String value)
	{
		parent.appendChild(parent.getOwnerDocument().createElement(name)).setTextContent(value);
	}

	/** The newest file of a folder by the unix seconds its name starts with. */
	private static Optional<File> newest(File dir)
	{
		File[] files = dir.listFiles(f -> f.isFile() && f.getName().matches("\\d+\\..*"));
		if (files == null)
			return Optional.empty();
		return Arrays.stream(files).max(Comparator.comparingLong(f -> Long.parseLong(f.getName().split("\\.")[0])));
	}

	private static String result_hash(File file) throws IOException
	{
		Matcher m = Pattern.compile("<Result[^>/]+hash=\"(.*?)\"").matcher(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1));
		return m.find() ? m.group(1) : "";
	}

	private static String md5(File file) throws IOException
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	/** Versions as in the program: numbers compared one by one, "_dev"/"_test" ignored. */
	static int compare(String a, String b)
	{
		String[] x = a.replaceAll("_.*", "").split("\\.");
		String[] y = b.replaceAll("_.*", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i].trim()) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i].trim()) : 0;
			if (p != q)
				return Long.compare(p, q);
		}
		return 0;
	}
}
