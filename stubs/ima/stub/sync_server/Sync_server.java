package ima.stub.sync_server;

import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the SyncML sync server of the program (the outside server can't be had): a small
 * HTTP server on the loopback address that answers the SyncML 1.1 messages of the program's sync
 * client (fad.syncml.Sync_mgr, ima.sync.IMA_sync_mgr). It keeps the records each device sends, per
 * user and per sync source, and hands each device the changes the other devices made:
 * <ul>
 * <li>initialisation (a message with Cred): auth-basic and auth-clear are checked against
 *     users.properties of the data folder (user=password), auth-token against the tokens the token
 *     server stand-in made (stubs/ima/stub/token_server, its tokens.properties); a refused login is
 *     the SyncHdr status 401 (TOKEN_INVALID / TOKEN_EXPIRED for a token); the Alert is answered with
 *     the mode the client asked for; a Get of held ids is answered with Results, the Get of the
 *     licence item ./ida/license with the counts of the login's licences, all 0 (no licence);</li>
 * <li>modifications (a message with Sync): every Add, Replace and Delete is kept and answered with
 *     its status; a Replace of a record that another device changed after this device last got it
 *     is refused with 409 (conflict) and the server's record goes back to the device; then the
 *     changes of the other devices follow as Add, Replace or Delete in the answer's Sync;</li>
 * <li>mappings (Map): the device's own ids of the records the server added are kept, so later
 *     commands use them;</li>
 * <li>anything else (statuses, alert 222): acknowledged.</li>
 * </ul>
 * Beside it, at /sync-message, the messages of the sync's message handler
 * (IMA_sync_mgr.sync_message_handler, {@code <message action=..><header><user/></header><body/></message>}):
 * IDAEntryRequest (the login's records of a source: {@code <E i="id" h="hash" t="yyyy-MM-dd HH:mm:ss"/>}),
 * IDACountRequest (per entity of the record ids /db/ima/&lt;entity&gt;/.., its count) and
 * SyncKeyExchangeRequest (get: the key pair the login stored, else STATUS_NOT_FOUND; set: stores one
 * unless one is held; force_set: replaces it; its login is the token of cred/@token), answered as
 * {@code <response><status/>..</response>}.
 * The records are kept in &lt;data folder&gt;/&lt;user&gt;.sync (written after every change).
 * Start: {@code java -cp <classes> ima.stub.sync_server.Sync_server [port] [data folder]}
 * (defaults: -Dima.sync_server.port or 8091, -Dima.sync_server.data or ./sync-server; the tokens
 * of -Dima.sync_server.tokens, default ./token-server/tokens.properties).
 */
public class Sync_server extends Stand_in_server
{
	private final File tokens;
	/** The open session of each device (its SyncHdr source). */
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();

	public Sync_server(File data, File tokens)
	{
		super(data);
		this.tokens = tokens;
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "sync_server", "8091");
		File data = data_setting(args, "sync_server", "sync-server");
		File tokens = new File(System.getProperty("ima.sync_server.tokens", "token-server/tokens.properties"));
		Sync_server server = new Sync_server(data, tokens);
		server.start(port);
		System.out.println("sync server stand-in on http://127.0.0.1:" + server.port() + "/sync, data " + data.getAbsolutePath());
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", messages("application/vnd.syncml+xml; charset=UTF-8", 200, request -> answer(new String(request, StandardCharsets.UTF_8)),
			e -> "<error><message>" + escape(String.valueOf(e.getMessage())) + "</message></error>"));
		server.createContext("/sync-message", messages("application/evvemex.msg+xml; charset=UTF-8", 200,
			request -> sync_message(new String(request, StandardCharsets.UTF_8)),
			e -> "<error><code>TECHNICAL_ERROR</code><message>" + escape(String.valueOf(e.getMessage())) + "</message></error>"));
	}

	synchronized String sync_message(String request) throws IOException
	{
		Matcher action_of = Pattern.compile("<message[^>]*\\saction=\"([^\"]*)\"").matcher(request);
		String action = action_of.find() ? action_of.group(1) : "";
		String body = first(request, "body");
		if (action.equals("SyncKeyExchangeRequest"))
		{
			Matcher token_of = Pattern.compile("<cred[^>]*\\stoken=\"([^\"]*)\"").matcher(body);
			if (!token_of.find() || token_of.group(1).isEmpty())
				return "<response><status>TOKEN_EMPTY</status></response>";
			String held = load(tokens).getProperty(token_of.group(1));
			if (held == null)
				return "<response><status>TOKEN_INVALID</status></response>";
			String[] parts = held.split(" ");
			if (parts.length > 1 && Long.parseLong(parts[1]) < System.currentTimeMillis())
				return "<response><status>TOKEN_EXPIRED</status></response>";
			Account account = account(parts[0]);
			switch (first(body, "action").trim())
			{
				case "get":
					if (account.keys == null)
						return "<response><status>STATUS_NOT_FOUND</status></response>";
					return "<response><status>STATUS_OK</status><keys><public>" + account.keys[0] + "</public><private>" + account.keys[1]
						+ "</private></keys></response>";
				case "set", "force_set":
					if (account.keys != null && first(body, "action").trim().equals("set"))
						return "<response><status>STATUS_KEY_EXISTS</status></response>";
					account.keys = new String[] {first(first(body, "keys"), "public").trim(), first(first(body, "keys"), "private").trim()};
					store(parts[0], account);
					return "<response><status>STATUS_OK</status></response>";
				default:
					return "<response><status>STATUS_BAD_REQUEST</status></response>";
			}
		}
		String user = unescape(first(first(request, "header"), "user").trim());
		if (user.isEmpty())
			return "<error><code>INVALID_ACCOUNT</code><message>no sync account given</message></error>";
		Map<String, Record> records = account(user).source(unescape(first(body, "source").trim()));
		StringBuilder answer = new StringBuilder("<response>");
		switch (action)
		{
			case "IDAEntryRequest" -> {
				SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				for (Map.Entry<String, Record> e : records.entrySet())
					if (!e.getValue().deleted)
						answer.append("<E i=\"").append(escape(e.getKey()).replace("\"", "&quot;")).append("\" h=\"")
							.append(escape(e.getValue().hash).replace("\"", "&quot;")).append("\" t=\"")
							.append(time.format(new Date(e.getValue().changed))).append("\"/>");
			}
			case "IDACountRequest" -> {
				Map<String, Integer> counts = new TreeMap<>();
				for (Map.Entry<String, Record> e : records.entrySet())
				{
					Matcher entity = Pattern.compile("^/db/ima/([^/]+)/").matcher(e.getKey());
					if (!e.getValue().deleted && entity.find())
						counts.merge(entity.group(1), 1, Integer::sum);
				}
				answer.append("<TypeCount>");
				counts.forEach((entity, count) -> answer.append('<').append(entity).append('>').append(count).append("</").append(entity).append('>'));
				answer.append("</TypeCount>");
			}
			default -> {
				return "<error><code>NOT_SUPPORTED</code><message>action " + escape(action) + " is not supported</message></error>";
			}
		}
		return answer.append("</response>").toString();
	}

	// ------------------------------------------------------------------ the records

	/** One record of a sync source. */
	static class Record implements Serializable
	{
		private static final long serialVersionUID = 1L;
		String data = "";
		String description = "";
		String hash = "";
		long changed;
		long version;
		boolean deleted;
	}

	/** What the server knows of one device: its own ids and the version of each record it holds. */
	static class Device implements Serializable
	{
		private static final long serialVersionUID = 1L;
		final Map<String, String> local_ids = new HashMap<>(); // server id -> device id
		final Map<String, Long> held = new HashMap<>(); // server id -> version the device holds

		String server_id(String device_id)
		{
			for (Map.Entry<String, String> e : local_ids.entrySet())
				if (e.getValue().equals(device_id))
					return e.getKey();
			return device_id;
		}

		String device_id(String server_id)
		{
			return local_ids.getOrDefault(server_id, server_id);
		}
	}

	/** The records of one user: per source URI its records, and the devices that sync them. */
	static class Account implements Serializable
	{
		private static final long serialVersionUID = 1L;
		long version;
		final Map<String, Map<String, Record>> sources = new HashMap<>();
		final Map<String, Device> devices = new HashMap<>();
		/** The key pair of the login's sync key exchange (public, private as sent), else null. */
		String[] keys;

		Map<String, Record> source(String uri)
		{
			return sources.computeIfAbsent(uri, u -> new LinkedHashMap<>());
		}

		Device device(String id)
		{
			return devices.computeIfAbsent(id, d -> new Device());
		}
	}

	static class Session
	{
		String user;
		String source_uri = "";
		int mode = 200;
		int msg_id = 1;
	}

	private Account account(String user) throws IOException
	{
		Account account = accounts.get(user);
		if (account == null)
		{
			File file = new File(data, file_name(user) + ".sync");
			if (file.isFile())
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
				{
					account = (Account)in.readObject();
				}
				catch (ClassNotFoundException e)
				{
					throw new IOException(e);
				}
			else
				account = new Account();
			accounts.put(user, account);
		}
		return account;
	}

	private void store(String user, Account account) throws IOException
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(data, file_name(user) + ".sync"))))
		{
			out.writeObject(account);
		}
	}

	private static String file_name(String user)
	{
		return user.replaceAll("[^A-Za-z0-9@._-]", "_");
	}

	// ------------------------------------------------------------------ messages

	synchronized String answer(String request) throws IOException
	{
		String header = first(request, "SyncHdr");
		String device_id = first(first(header, "Source"), "LocURI");
		String msg_id = first(header, "MsgID");
		String session_id = first(header, "SessionID");
		String server_uri = first(first(header, "Target"), "LocURI");
		StringBuilder body = new StringBuilder();
		int[] cmd = {1};

		Session session;
		String cred = first(header, "Cred");
		if (!cred.isEmpty())
		{
			String refused = null;
			String user = null;
			String type = first(cred, "Type").replaceFirst("^syncml:", "");
			String value = first(cred, "Data");
			try
			{
				switch (type)
				{
					case "auth-basic", "auth-clear" -> {
						String pair = type.equals("auth-basic") ? new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8) : value;
						int colon = pair.indexOf(':');
						user = colon < 0 ? pair : pair.substring(0, colon);
						String password = colon < 0 ? "" : pair.substring(colon + 1);
						if (!password.equals(users(data).getProperty(user)))
							refused = "401";
					}
					case "auth-token" -> {
						String token = new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
						String held = load(tokens).getProperty(token);
						if (held == null)
							refused = "TOKEN_INVALID";
						else
						{
							String[] parts = held.split(" ");
							user = parts[0];
							if (parts.length > 1 && Long.parseLong(parts[1]) < System.currentTimeMillis())
								refused = "TOKEN_EXPIRED";
						}
					}
					default -> refused = "401";
				}
			}
			catch (IllegalArgumentException e)
			{
				refused = "401";
			}
			if (refused != null)
			{
				sessions.remove(device_id);
				status(body, cmd, msg_id, "0", "SyncHdr", server_uri, device_id, refused);
				return syncml(session_id, device_id, server_uri, body);
			}
			session = new Session();
			session.user = user;
			sessions.put(device_id, session);
		}
		else
		{
			session = sessions.get(device_id);
			if (session == null)
			{
				status(body, cmd, msg_id, "0", "SyncHdr", server_uri, device_id, "401");
				return syncml(session_id, device_id, server_uri, body);
			}
		}
		status(body, cmd, msg_id, "0", "SyncHdr", server_uri, device_id, "200");

		Account account = account(session.user);
		Device device = account.device(device_id);
		String sync_body = first(request, "SyncBody");

		for (String alert : all(sync_body, "Alert"))
		{
			String uri = first(first(first(alert, "Item"), "Target"), "LocURI");
			String code = first(alert, "Data");
			status(body, cmd, msg_id, first(alert, "CmdID"), "Alert", uri, uri, "200");
			if (!"222".equals(code))
			{
				session.source_uri = uri;
				session.mode = Integer.parseInt(code.trim());
				body.append("<Alert><CmdID>").append(cmd[0]++).append("</CmdID><Data>").append(session.mode)
					.append("</Data><Item><Target><LocURI>").append(uri).append("</LocURI></Target><Source><LocURI>")
					.append(uri).append("</LocURI></Source></Item></Alert>");
			}
		}

		Map<String, Record> records = account.source(session.source_uri);
		for (String get : all(sync_body, "Get"))
			get(body, cmd, msg_id, get, records, device);

		for (String map : all(sync_body, "Map"))
		{
			for (String item : all(map, "MapItem"))
			{
				String server_id = first(first(item, "Target"), "LocURI");
				String local_id = first(first(item, "Source"), "LocURI");
				if (!server_id.equals(local_id))
					device.local_ids.put(server_id, local_id);
			}
			status(body, cmd, msg_id, first(map, "CmdID"), "Map", session.source_uri, session.source_uri, "200");
		}

		String sync = first(sync_body, "Sync");
		if (!sync.isEmpty() || sync_body.contains("<Sync>"))
		{
			boolean take_client = session.mode != 204 && session.mode != 205;
			if (session.mode == 203)
				for (Map.Entry<String, Record> e : records.entrySet())
					if (!e.getValue().deleted)
						delete(account, device, e.getKey(), e.getValue());
			if (take_client)
			{
				for (String command : new String[] {"Add", "Replace", "Delete"})
					for (String cmd_xml : all(sync, command))
						for (String item : all(cmd_xml, "Item"))
						{
							String code = client_change(account, device, records, command, item);
							body.append("<Status><CmdID>").append(cmd[0]++).append("</CmdID><MsgRef>").append(msg_id)
								.append("</MsgRef><CmdRef>").append(first(cmd_xml, "CmdID")).append("</CmdRef><Cmd>").append(command)
								.append("</Cmd><SourceRef>").append(first(first(item, "Source"), "LocURI")).append("</SourceRef><Data>")
								.append(code).append("</Data></Status>");
						}
			}
			server_changes(body, cmd, session.source_uri, records, device, session.mode);
			store(session.user, account);
		}
		else if (!all(sync_body, "Map").isEmpty())
			store(session.user, account);
		return syncml(session_id, device_id, server_uri, body);
	}

	/** A change the device sent; its status code. */
	private String client_change(Account account, Device device, Map<String, Record> records, String command, String item)
	{
		String device_key = first(first(item, "Source"), "LocURI");
		String server_id = device.server_id(device_key);
		Record record = records.get(server_id);
		String description = unescape(first(first(item, "Meta"), "Description"));
		switch (command)
		{
			case "Add":
				// the ids of the program's records are its own document ids: the same id is the same record
				boolean held = record != null && !record.deleted;
				change_record(account, device, records, server_id, unescape(first(item, "Data")), description, unescape(first(item, "Hash")));
				return held ? "200" : "201";
			case "Replace":
				if (record == null || record.deleted)
				{
					change_record(account, device, records, server_id, unescape(first(item, "Data")), description, unescape(first(item, "Hash")));
					return "201";
				}
				if (record.version > device.held.getOrDefault(server_id, 0L))
					return "409"; // changed by another device since this one got it: the server's copy goes back
				change_record(account, device, records, server_id, unescape(first(item, "Data")), description, unescape(first(item, "Hash")));
				return "200";
			default: // Delete
				if (record == null || record.deleted)
					return "200"; // gone already: what the device asked for
				if (record.version > device.held.getOrDefault(server_id, 0L))
					return "409";
				delete(account, device, server_id, record);
				return "200";
		}
	}

	private static void change_record(Account account, Device device, Map<String, Record> records, String server_id, String data, String description, String hash)
	{
		Record record = records.computeIfAbsent(server_id, id -> new Record());
		record.data = data;
		record.description = description;
		record.hash = hash;
		record.changed = System.currentTimeMillis();
		record.deleted = false;
		record.version = ++account.version;
		device.held.put(server_id, record.version);
	}

	/** Deletes a record on behalf of the device. */
	private static void delete(Account account, Device device, String server_id, Record record)
	{
		record.deleted = true;
		record.data = "";
		record.changed = System.currentTimeMillis();
		record.version = ++account.version;
		device.held.put(server_id, record.version);
	}

	/** The records the device doesn't hold in their last version, as the answer's Sync. */
	private static void server_changes(StringBuilder body, int[] cmd, String uri, Map<String, Record> records, Device device, int mode)
	{
		boolean send = mode != 202 && mode != 203;
		StringBuilder commands = new StringBuilder();
		int count = 0;
		if (send)
			for (Map.Entry<String, Record> e : records.entrySet())
			{
				String id = e.getKey();
				Record record = e.getValue();
				Long held = device.held.get(id);
				if (mode != 205 && held != null && held >= record.version)
					continue;
				if (record.deleted)
				{
					if (held != null)
					{
						commands.append("<Delete><CmdID>").append(cmd[0]++).append("</CmdID><Item><Target><LocURI>")
							.append(device.device_id(id)).append("</LocURI></Target><Meta><Description>").append(record.description)
							.append("</Description></Meta></Item></Delete>");
						count++;
					}
					device.held.put(id, record.version);
					continue;
				}
				String command = held == null ? "Add" : "Replace";
				commands.append('<').append(command).append("><CmdID>").append(cmd[0]++).append("</CmdID><Item><Source><LocURI>")
					.append(id).append("</LocURI></Source>");
				if (held != null)
					commands.append("<Target><LocURI>").append(device.device_id(id)).append("</LocURI></Target>");
				commands.append("<Meta><Description>").append(record.description).append("</Description></Meta><Data>")
					.append(record.data).append("</Data></Item></").append(command).append('>');
				device.held.put(id, record.version);
				count++;
			}
		body.append("<Sync><CmdID>").append(cmd[0]++).append("</CmdID><EMI>").append(count).append("</EMI>")
			.append("<Target><LocURI>").append(uri).append("</LocURI></Target><Source><LocURI>").append(uri).append("</LocURI></Source>")
			.append(commands).append("</Sync>");
	}

	/** The item of the login's licences, asked for at every initialisation. */
	static final String LICENSES = "./ida/license";
	/** The licence counts the stand-in answers: none (it grants no licence). */
	static final String NO_LICENSES = "<License><Broker>0</Broker><IMA>0</IMA><KIMA>0</KIMA><INEX>0</INEX><Developer>0</Developer><Tester>0</Tester></License>";

	/**
	 * A Get: Results with each held record whose id the item names (for the licence item, the
	 * counts of the login's licences), else the status 404.
	 */
	private static void get(StringBuilder body, int[] cmd, String msg_id, String get, Map<String, Record> records, Device device)
	{
		List<String> found = new ArrayList<>();
		String uri = "";
		for (String item : all(get, "Item"))
		{
			uri = first(first(item, "Target"), "LocURI");
			if (uri.equals(LICENSES))
			{
				found.add("<Item><Source><LocURI>" + LICENSES + "</LocURI></Source><Data>" + NO_LICENSES + "</Data></Item>");
				continue;
			}
			String id = device.server_id(first(item, "Data").trim());
			Record record = records.get(id);
			if (record != null && !record.deleted)
			{
				found.add("<Item><Source><LocURI>" + device.device_id(id) + "</LocURI></Source><Data>" + record.data + "</Data></Item>");
				device.held.put(id, record.version);
			}
		}
		status(body, cmd, msg_id, first(get, "CmdID"), "Get", uri, uri, found.isEmpty() ? "404" : "200");
		if (!found.isEmpty())
			body.append("<Results><CmdID>").append(cmd[0]++).append("</CmdID><MsgRef>").append(msg_id).append("</MsgRef><CmdRef>")
				.append(first(get, "CmdID")).append("</CmdRef><SourceRef><LocURI>").append(uri).append("</LocURI></SourceRef>")
				.append(String.join("", found)).append("</Results>");
	}

	// ------------------------------------------------------------------ helpers

	private static void status(StringBuilder body, int[] cmd, String msg_ref, String cmd_ref, String command, String target, String source, String code)
	{
		body.append("<Status><CmdID>").append(cmd[0]++).append("</CmdID><MsgRef>").append(msg_ref).append("</MsgRef><CmdRef>")
			.append(cmd_ref).append("</CmdRef><Cmd>").append(command).append("</Cmd><TargetRef>").append(target)
			.append("</TargetRef><SourceRef>").append(source).append("</SourceRef><Data>").append(code).append("</Data></Status>");
	}

	private String syncml(String session_id, String device_id, String server_uri, StringBuilder body)
	{
		Session session = sessions.get(device_id);
		int msg_id = session == null ? 1 : session.msg_id++;
		return "<SyncML><SyncHdr><VerDTD>1.1</VerDTD><VerProto>SyncML/1.1</VerProto><SessionID>" + session_id + "</SessionID><MsgID>"
			+ msg_id + "</MsgID><Target><LocURI>" + device_id + "</LocURI></Target><Source><LocURI>" + server_uri
			+ "</LocURI></Source></SyncHdr><SyncBody>" + body + "<Final/></SyncBody></SyncML>";
	}

	/** The inner text of the first element of that name (as it stands, not unescaped), else "". */
	static String first(String xml, String name)
	{
		List<String> found = all(xml, name);
		return found.isEmpty() ? "" : found.get(0);
	}

	/** The inner texts of the elements of that name; same-named elements don't nest in SyncML. */
	static List<String> all(String xml, String name)
	{
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?(/>|>(.*?)</" + name + ">)", Pattern.DOTALL).matcher(xml == null ? "" : xml);
		while (m.find())
			found.add(m.group(3) == null ? "" : m.group(3));
		return found;
	}

	/**
	 * The client escapes the values it sends, and reads the values of an answer as they stand
	 * between the tags: the records are kept as values and sent back as they are.
	 */
	private static String unescape(String text)
	{
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
