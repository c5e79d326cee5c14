package ima.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN part: what the HTTP stand-ins of the outside servers (the folders beside this file)
 * share: a small HTTP server on the loopback address over a data folder, its settings
 * ({@code [port] [data folder]}, else -Dima.&lt;name&gt;.port / -Dima.&lt;name&gt;.data), the logins
 * of users.properties in the data folder (user=password), the handler of posted messages (the
 * request body read whole, the answer sent back as UTF-8) and the XML helpers they answer with.
 */
public abstract class Stand_in_server
{
	protected final File data;
	private HttpServer server;

	/** Makes the answer to a request body. */
	protected interface Answer
	{
		String answer(byte[] request) throws Exception;
	}

	protected Stand_in_server(File data)
	{
		this.data = data;
	}

	/** The port of the arguments' first, else -Dima.&lt;name&gt;.port, else the default. */
	public static int port_setting(String[] args, String name, String default_port)
	{
		return Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("ima." + name + ".port", default_port));
	}

	/** The data folder of the arguments' second, else -Dima.&lt;name&gt;.data, else the default. */
	public static File data_setting(String[] args, String name, String default_folder)
	{
		return new File(args.length > 1 ? args[1] : System.getProperty("ima." + name + ".data", default_folder));
	}

	/** Listens on 127.0.0.1; port 0 takes a free port (see port()). */
	public synchronized void start(int port) throws IOException
	{
		data.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		contexts(server);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Sets the handlers of the server's paths. */
	protected abstract void contexts(HttpServer server);

	public void stop()
	{
		server.stop(0);
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	/**
	 * The handler of posted messages: the request body's answer with status 200, or when reading or
	 * answering it fails, the failure's answer with error_status; sent as UTF-8 of that content type.
	 */
	protected static HttpHandler messages(String content_type, int error_status, Answer answer, Function<Exception, String> failure)
	{
		return exchange -> {
			String reply;
			int status = 200;
			try (InputStream in = exchange.getRequestBody())
			{
				reply = answer.answer(in.readAllBytes());
			}
			catch (Exception e)
			{
				status = error_status;
				reply = failure.apply(e);
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", content_type);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		};
	}

	/** The logins of users.properties in that data folder (user=password). */
	public static Properties users(File data) throws IOException
	{
		return load(new File(data, "users.properties"));
	}

	/** The properties of that file; none when it is missing. */
	protected static Properties load(File file) throws IOException
	{
		Properties p = new Properties();
		if (file.isFile())
			try (InputStream in = new FileInputStream(file))
			{
				p.load(in);
			}
		return p;
	}

	/** The local name of a node, its name where it was read without namespaces. */
	protected static String local_name(Node node)
	{
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	protected static Element child(Element parent, String name)
	{
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(local_name(n)))
				return (Element)n;
		return null;
	}

	protected static List<Element> children(Element parent, String name)
	{
		List<Element> found = new ArrayList<>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && name.equals(local_name(n)))
					found.add((Element)n);
		return found;
	}

	protected static Element first(Element parent)
	{
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element)n;
		return null;
	}

	protected static String text(Element e)
	{
		return e == null ? "" : e.getTextContent().trim();
	}

	protected static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
