package ima.stub.webdav_archive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ima.stub.Stand_in_server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the WebDAV archive server of the program (the outside server can't be had): a
 * small WebDAV server (class 1) on the loopback address over a folder, for fad.messaging.WebDAVHandler
 * and the sync archive (net.evvemex.ima.task.ImaSyncArchiveTask). Every request needs HTTP Basic
 * authentication of a user of users.properties in the data folder (user=password), else 401.
 * The resources are the files and folders of &lt;data folder&gt;/files; their dead properties
 * (PROPPATCH) are kept beside each one in a file ".&lt;name&gt;.props" that the listings leave out.
 * Methods: OPTIONS, HEAD (with Accept-Ranges: bytes), GET (Range: bytes=n- answers 206), PUT
 * (Content-Range appends at the given offset), DELETE, MKCOL, COPY and MOVE (Destination,
 * Overwrite), PROPFIND (Depth 0 or 1; allprop or the named properties, unknown ones under 404) and
 * PROPPATCH (set and remove).
 * Start: {@code java -cp <classes> ima.stub.webdav_archive.WebDAV_archive [port] [data folder]}
 * (defaults: -Dima.webdav_archive.port or 8093, -Dima.webdav_archive.data or ./webdav-archive).
 */
public class WebDAV_archive extends Stand_in_server
{
	private static final String PROPS_PREFIX = ".";
	private static final String PROPS_SUFFIX = ".props";

	private final File root;

	public WebDAV_archive(File data)
	{
		super(data);
		this.root = new File(data, "files");
	}

	public static void main(String[] args) throws IOException
	{
		int port = port_setting(args, "webdav_archive", "8093");
		File data = data_setting(args, "webdav_archive", "webdav-archive");
		WebDAV_archive server = new WebDAV_archive(data);
		server.start(port);
		System.out.println("WebDAV archive stand-in on http://127.0.0.1:" + server.port() + "/, data " + data.getAbsolutePath());
	}

	/** Listens on 127.0.0.1; port 0 takes a free port (see port()). */
	public synchronized void start(int port) throws IOException
	{
		root.mkdirs();
		super.start(port);
	}

	protected void contexts(HttpServer server)
	{
		server.createContext("/", this::on_request);
	}

	private void on_request(HttpExchange exchange) throws IOException
	{
		try
		{
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (!authorized(exchange))
			{
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"archive\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			File file = resolve(path);
			if (file == null)
			{
				exchange.sendResponseHeaders(403, -1);
				return;
			}
			switch (exchange.getRequestMethod())
			{
				case "OPTIONS" -> {
					exchange.getResponseHeaders().set("DAV", "1");
					exchange.getResponseHeaders().set("Allow", "OPTIONS, HEAD, GET, PUT, DELETE, MKCOL, COPY, MOVE, PROPFIND, PROPPATCH");
					exchange.sendResponseHeaders(200, -1);
				}
				case "HEAD" -> head(exchange, file);
				case "GET" -> get(exchange, file);
				case "PUT" -> put(exchange, file, body);
				case "DELETE" -> exchange.sendResponseHeaders(file.exists() ? (delete(file) ? 204 : 500) : 404, -1);
				case "MKCOL" -> exchange.sendResponseHeaders(file.exists() ? 405 : !file.getParentFile().isDirectory() ? 409 : file.mkdir() ? 201 : 500, -1);
				case "COPY", "MOVE" -> copy_or_move(exchange, file);
				case "PROPFIND" -> propfind(exchange, path, file, new String(body, StandardCharsets.UTF_8));
				case "PROPPATCH" -> proppatch(exchange, path, file, new String(body, StandardCharsets.UTF_8));
				default -> exchange.sendResponseHeaders(405, -1);
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private boolean authorized(HttpExchange exchange) throws IOException
	{
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		String pair;
		try
		{
			pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		int colon = pair.indexOf(':');
		if (colon < 0)
			return false;
		return pair.substring(colon + 1).equals(users(data).getProperty(pair.substring(0, colon)));
	}

	/** The file of a path, null when it leaves the root or names a properties file. */
	private File resolve(String path) throws IOException
	{
		File file = new File(root, path).getCanonicalFile();
		if (!file.toPath().startsWith(root.getCanonicalFile().toPath()) || is_props(file))
			return null;
		return file;
	}

	private static boolean is_props(File file)
	{
		return file.getName().startsWith(PROPS_PREFIX) && file.getName().endsWith(PROPS_SUFFIX);
	}

	private static File props_file(File file)
	{
		return new File(file.getParentFile(), PROPS_PREFIX + file.getName() + PROPS_SUFFIX);
	}

	// ------------------------------------------------------------------ content

	private void head(HttpExchange exchange, File file) throws IOException
	{
		if (!file.isFile())
		{
			exchange.sendResponseHeaders(file.isDirectory() ? 200 : 404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
		exchange.getResponseHeaders().set("Last-Modified", http_date(file.lastModified()));
		exchange.sendResponseHeaders(200, -1);
	}

	private void get(HttpExchange exchange, File file) throws IOException
	{
		if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Only the start of a Range is read. So bytes=100-199 still sends from byte 100 to the end
		// of the file, and a suffix range such as bytes=-500 does not match and gets the whole
		// file with 200, where HTTP sends only the asked bytes.
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
		if (m != null && m.find())
			from = Math.min(Long.parseLong(m.group(1)), file.length());
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (from > 0)
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
		long length = file.length() - from;
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, length == 0 ? -1 : length);
		if (length > 0)
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody())
			{
				in.seek(from);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			}
	}

	private void put(HttpExchange exchange, File file, byte[] body) throws IOException
	{
		if (file.isDirectory())
		{
			exchange.sendResponseHeaders(405, -1);
			return;
		}
		if (!file.getParentFile().isDirectory())
		{
			exchange.sendResponseHeaders(409, -1);
			return;
		}
		boolean existed = file.exists();
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		Matcher m = range == null ? null : Pattern.compile("bytes (\\d+)-").matcher(range);
		// Standard HTTP answers a PUT that carries Content-Range with 400. This server writes the
		// body at the given offset instead.
		if (m != null && m.find())
		{
			long offset = Long.parseLong(m.group(1));
			if (offset > (existed ? file.length() : 0))
			{
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
			{
				// The file is cut at the offset before the body is written, so bytes past offset
				// plus body length are dropped. For example, a 10-byte file with Content-Range
				// bytes 4- and a 3-byte body ends up 7 bytes long.
				out.setLength(offset);
				out.seek(offset);
				out.write(body);
			}
		}
		else
			Files.write(file.toPath(), body);
		exchange.sendResponseHeaders(existed ? 204 : 201, -1);
	}

	private static boolean delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		props_file(file).delete();
		return file.delete();
	}

	private void copy_or_move(HttpExchange exchange, File file) throws IOException
	{
		String destination = exchange.getRequestHeaders().getFirst("Destination");
		File target = destination == null ? null : resolve(URLDecoder.decode(URI.create(destination).getRawPath(), StandardCharsets.UTF_8));
		if (!file.exists())
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		if (target == null || target.equals(file))
		{
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		if (!target.getParentFile().isDirectory())
		{
			exchange.sendResponseHeaders(409, -1);
			return;
		}
		boolean existed = target.exists();
		if (existed && "F".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Overwrite")))
		{
			exchange.sendResponseHeaders(412, -1);
			return;
		}
		if (existed)
			delete(target);
		// The Depth header is ignored, so a collection is always copied with all its members.
		// WebDAV copies only the collection itself on a COPY with Depth 0.
		copy(file, target);
		if ("MOVE".equals(exchange.getRequestMethod()))
			delete(file);
		exchange.sendResponseHeaders(existed ? 204 : 201, -1);
	}

	private static void copy(File from, File to) throws IOException
	{
		if (from.isDirectory())
		{
			to.mkdir();
			File[] children = from.listFiles(f -> !is_props(f));
			if (children != null)
				for (File child : children)
					copy(child, new File(to, child.getName()));
		}
		else
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (props_file(from).isFile())
			Files.copy(props_file(from).toPath(), props_file(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	// ------------------------------------------------------------------ properties

	/** The dead properties of a resource: "{namespace}name" to its value as XML text. */
	private static Properties dead_properties(File file) throws IOException
	{
		Properties props = new Properties();
		if (props_file(file).isFile())
			try (InputStream in = new FileInputStream(props_file(file)))
			{
				props.load(in);
			}
		return props;
	}

	/** The live and dead properties of a resource: "{namespace}name" to its value as XML text. */
	private static Map<String, String> properties(File file) throws IOException
	{
		Map<String, String> props = new TreeMap<>();
		props.put("{DAV:}displayname", escape(file.getName()));
		props.put("{DAV:}resourcetype", file.isDirectory() ? "<D:collection/>" : "");
		props.put("{DAV:}getlastmodified", http_date(file.lastModified()));
		// creationdate reuses the last-modified time, so it changes on every write, unlike a
		// WebDAV creationdate, which stays fixed.
		props.put("{DAV:}creationdate", iso_date(file.lastModified()));
		if (file.isFile())
		{
			props.put("{DAV:}getcontentlength", String.valueOf(file.length()));
			props.put("{DAV:}getcontenttype", "application/octet-stream");
			props.put("{DAV:}getetag", "\"" + Long.toHexString(file.length()) + "-" + Long.toHexString(file.lastModified()) + "\"");
		}
		for (String name : dead_properties(file).stringPropertyNames())
			props.put(name, dead_properties(file).getProperty(name));
		return props;
	}

	/** The requested property names ({ns}name), null for allprop. */
	private static List<String> requested(String body)
	{
		// A propname request has no prop element, so it yields an empty list and each response
		// holds an empty 200 propstat instead of the property names WebDAV gives. Any body that
		// merely contains the word allprop is taken as allprop.
		if (body.isBlank() || body.contains("allprop"))
			return null;
		Map<String, String> spaces = namespaces(body);
		List<String> names = new ArrayList<>();
		Matcher prop = Pattern.compile("<(?:[\\w.-]+:)?prop[\\s>](.*?)</(?:[\\w.-]+:)?prop>", Pattern.DOTALL).matcher(body);
		if (prop.find())
		{
			Matcher m = Pattern.compile("<(?:([\\w.-]+):)?([\\w.-]+)[^>]*/?>").matcher(prop.group(1));
			while (m.find())
				names.add("{" + spaces.getOrDefault(m.group(1) == null ? "" : m.group(1), "") + "}" + m.group(2));
		}
		return names;
	}

	private static Map<String, String> namespaces(String body)
	{
		Map<String, String> spaces = new TreeMap<>();
		Matcher m = Pattern.compile("xmlns(?::([\\w.-]+))?=\"([^\"]*)\"").matcher(body);
		while (m.find())
			spaces.put(m.group(1) == null ? "" : m.group(1), m.group(2));
		return spaces;
	}

	private void propfind(HttpExchange exchange, String path, File file, String body) throws IOException
	{
		if (!file.exists())
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		List<String> asked = requested(body);
		List<File> members = new ArrayList<>();
		members.add(file);
		String depth = exchange.getRequestHeaders().getFirst("Depth");
		// When Depth is missing or infinity, only the direct members are listed. WebDAV treats a
		// PROPFIND without Depth as infinity and walks the whole tree.
		if (file.isDirectory() && !"0".equals(depth))
		{
			File[] children = file.listFiles(f -> !is_props(f));
			if (children != null)
				for (File child : children)
					members.add(child);
		}
		Map<String, String> prefixes = new TreeMap<>();
		StringBuilder responses = new StringBuilder();
		String base = path.endsWith("/") || path.isEmpty() ? path : path + "/";
		for (File member : members)
		{
			String href = member == file ? path : base + member.getName();
			if (member.isDirectory() && !href.endsWith("/"))
				href += "/";
			Map<String, String> held = properties(member);
			StringBuilder found = new StringBuilder();
			StringBuilder missing = new StringBuilder();
			for (String name : asked == null ? new ArrayList<>(held.keySet()) : asked)
			{
				String element = element(name, prefixes);
				if (held.containsKey(name))
					found.append('<').append(element).append('>').append(held.get(name)).append("</").append(element).append('>');
				else
					missing.append('<').append(element).append("/>");
			}
			responses.append("<D:response><D:href>").append(escape(encode(href))).append("</D:href>");
			if (found.length() > 0 || missing.length() == 0)
				responses.append("<D:propstat><D:prop>").append(found).append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>");
			if (missing.length() > 0)
				responses.append("<D:propstat><D:prop>").append(missing).append("</D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat>");
			responses.append("</D:response>");
		}
		multistatus(exchange, prefixes, responses);
	}

	private void proppatch(HttpExchange exchange, String path, File file, String body) throws IOException
	{
		if (!file.exists())
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		Map<String, String> spaces = namespaces(body);
		Properties dead = dead_properties(file);
		List<String> changed = new ArrayList<>();
		Matcher op = Pattern.compile("<(?:[\\w.-]+:)?(set|remove)>\\s*<(?:[\\w.-]+:)?prop>(.*?)</(?:[\\w.-]+:)?prop>", Pattern.DOTALL).matcher(body);
		while (op.find())
		{
			Matcher m = Pattern.compile("<(?:([\\w.-]+):)?([\\w.-]+)[^>]*?(?:/>|>(.*?)</(?:\\1:)?\\2>)", Pattern.DOTALL).matcher(op.group(2));
			while (m.find())
			{
				// Protected {DAV:} names are skipped and left out of the answer. WebDAV instead
				// fails them with 403 and applies none of the other changes in the request.
				String name = "{" + spaces.getOrDefault(m.group(1) == null ? "" : m.group(1), "") + "}" + m.group(2);
				if (name.startsWith("{DAV:}"))
					continue; // live properties are the server's
				if (op.group(1).equals("set"))
					dead.setProperty(name, m.group(3) == null ? "" : m.group(3));
				else
					dead.remove(name);
				changed.add(name);
			}
		}
		try (OutputStream out = Files.newOutputStream(props_file(file).toPath()))
		{
			dead.store(out, "dead properties of " + file.getName());
		}
		Map<String, String> prefixes = new TreeMap<>();
		StringBuilder props = new StringBuilder();
		for (String name : changed)
			props.append('<').append(element(name, prefixes)).append("/>");
		StringBuilder responses = new StringBuilder("<D:response><D:href>").append(escape(encode(path)))
			.append("</D:href><D:propstat><D:prop>").append(props).append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
		multistatus(exchange, prefixes, responses);
	}

	/** The prefixed name of a {ns}name property; its namespace gets a prefix ns0, ns1, ... */
	private static String element(String name, Map<String, String> prefixes)
	{
		String ns = name.substring(1, name.indexOf('}'));
		String local = name.substring(name.indexOf('}') + 1);
		if (ns.equals("DAV:"))
			return "D:" + local;
		String prefix = prefixes.computeIfAbsent(ns, n -> "ns" + prefixes.size());
		return prefix + ":" + local;
	}

	private static void multistatus(HttpExchange exchange, Map<String, String> prefixes, StringBuilder responses) throws IOException
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><D:multistatus xmlns:D=\"DAV:\"");
		for (Map.Entry<String, String> e : prefixes.entrySet())
			xml.append(" xmlns:").append(e.getValue()).append("=\"").append(escape(e.getKey())).append('"');
		xml.append('>').append(responses).append("</D:multistatus>");
		byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(207, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	// ------------------------------------------------------------------ helpers

	private static String encode(String path)
	{
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/", -1))
			segments.add(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
		return String.join("/", segments);
	}

	private static String http_date(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	private static String iso_date(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	/** Escapes quotes too (in place of Stand_in_server.escape). */
	protected static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
