package ima.stub.smtp_server;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import ima.stub.Stand_in_server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * STAND-IN for the SMTP server the mail jobs send to (ima.controller.Mail_outgoing, the outbox
 * task): the served package GreenMail (com.icegreen:greenmail) does the work, listening on the
 * loopback address with SMTP AUTH for the users of users.properties in the data folder
 * (login=password; the login is also the mailbox address when it holds an '@', else
 * login@localhost). A wrong login or password is refused (535). Every mail it takes is written to
 * &lt;data folder&gt;/mail/&lt;n&gt;.eml (numbered after those of earlier runs), so it can be found there.
 * The program is pointed at it by its mail preferences: SMTP host 127.0.0.1, the port below.
 * Start: {@code java -cp <classes> ima.stub.smtp_server.Smtp_server [port] [data folder]}
 * (defaults: -Dima.smtp_server.port or 3025, -Dima.smtp_server.data or ./smtp-server).
 */
public class Smtp_server
{
	private final File data;
	private GreenMail mail;
	/** The mails written so far (GreenMail lists the mails by mailbox, not in the order taken). */
	private final Set<MimeMessage> written = new HashSet<>();
	/** The mails kept by an earlier run: the new ones are numbered after them. */
	private int kept;

	public Smtp_server(File data)
	{
		this.data = data;
	}

	public static void main(String[] args) throws Exception
	{
		int port = Stand_in_server.port_setting(args, "smtp_server", "3025");
		File data = Stand_in_server.data_setting(args, "smtp_server", "smtp-server");
		Smtp_server server = new Smtp_server(data);
		server.start(port);
		System.out.println("SMTP stand-in on 127.0.0.1:" + server.port() + ", mails to " + new File(data, "mail").getAbsolutePath());
		while (true)
		{
			server.mail.waitForIncomingEmail(60_000L, server.written.size() + 1);
			server.write_received();
		}
	}

	/** Listens on 127.0.0.1; port 0 takes a free port (see port()). */
	public synchronized void start(int port) throws IOException
	{
		data.mkdirs();
		String[] earlier = new File(data, "mail").list();
		kept = earlier == null ? 0 : earlier.length;
		ServerSetup setup = new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		mail = new GreenMail(port == 0 ? setup.dynamicPort() : setup);
		GreenMailConfiguration configuration = GreenMailConfiguration.aConfig();
		Properties users = Stand_in_server.users(data);
		for (String login : users.stringPropertyNames())
			configuration = configuration.withUser(login.contains("@") ? login : login + "@localhost", login, users.getProperty(login));
		mail.withConfiguration(configuration);
		mail.start();
	}

	public void stop()
	{
		mail.stop();
	}

	public int port()
	{
		return mail.getSmtp().getPort();
	}

	/** The mails taken so far. */
	public MimeMessage[] received()
	{
		return mail.getReceivedMessages();
	}

	/** Writes the mails taken since the last call to mail/&lt;n&gt;.eml. */
	public synchronized void write_received() throws IOException, MessagingException
	{
		File folder = new File(data, "mail");
		folder.mkdirs();
		for (MimeMessage message : received())
			if (written.add(message))
				try (OutputStream out = new FileOutputStream(new File(folder, (kept + written.size()) + ".eml")))
				{
					message.writeTo(out);
				}
	}
}
