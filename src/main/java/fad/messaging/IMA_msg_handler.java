/*
 * Sends IMA XML requests through the base handler. In secure mode it signs and encrypts them with
 * the user's key pair and the server's public key, and it decrypts and verifies armored PGP
 * replies. A reply whose root is "error" becomes an IMA_msg_error subclass. A successful call
 * records the time in the "ima" preferences and, in secure mode, stores the server's message
 * counter for the current user, which IMA_message.toXml then sends. Keys live in per-user files
 * under local app data and are cached one user at a time. setSecure and setPublicServerKey must be
 * set before secure requests.
 */
package fad.messaging;

import fad.app.impl.Application;
import fad.pgp.PGPHandler;
import fad.pgp.PGP_error;
import fad.swingXt.Memento;
import fad.util.Assert;
import fad.util.IPreferences;
import fad.util.LogUtils;
import fad.util.StringUtil;
import fad.xml.XMLUtil;
import fad.xml.dom.Document;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Objects;
import java.util.logging.Logger;

import galteza.text.Strings;

import ixrerix.Xml;
import ixrerix.XmlDocument;

/*
 * Messaging handler for IMA messages. In secure mode requests are signed and
 * encrypted with PGP and responses are decrypted and verified.
 */

public class IMA_msg_handler extends Messaging_handler_base
{
	public static String OBJECT_ID = "evvemexMessageHandler";
	/**
	 * False by default, so requests and replies pass through unencrypted until setSecure(true).
	 */
	private boolean secure = false;
	private String name;
	private String publicServerKey;
	private String privateKey = null;
	/**
	 * Set from each request by checkAuthentification and read later for keys and counters. It is
	 * kept in a field, so each request overwrites the previous one's user.
	 */
	private String currentUser;
	/**
	 * publicKey and publicKeyUser, like the private pair below, cache the key of one user. Asking
	 * for another user rereads that user's file.
	 */
	private String publicKey = null;
	private String publicKeyUser = null;
	private String privateKeyUser = null;

	public String getPublicServerKey()
	{
		return publicServerKey;
	}



	public static Logger getLogger()
	{
		return LogUtils.getLogger("remote");
	}

	public void delete_keys(String username)
	{
		// Clears both caches whatever user they belonged to, so the next get reads from disk.
		// After the files are deleted, that read returns null.
		if( public_key_file(username).exists() )
			public_key_file(username).delete();
		if( private_key_file(username).exists() )
			private_key_file(username).delete();	
		publicKey = null;
		privateKey = null;
	}
	
	public File public_key_file(String username )
	{
		final File dir = Application.app_advisor().getUserData().getLocalAppData();
		final String test = String.valueOf("test");

		// For user "u1" this gives "u1_pkey.asc", or "u1_test__pkey.asc" when the destination URL
		// contains "test".
		return new File(dir, username + (is_testing_url() ? "_" + test + "_" : "") + "_pkey.asc");
	}

	private boolean is_testing_url()
	{
		// A plain substring match anywhere in the destination URL.
		return getDestinationURL().contains("test");
	}

	public String getPublicKey( String username ) throws Exception
	{
		if( publicKey == null || !Objects.equals(publicKeyUser, username))
		{
			final File key_file = public_key_file( username);
			// Returns null without touching the cache, so callers must handle a missing key.
			if (!key_file.exists())
			{
				return null;
			}
			publicKey = read_key(key_file);
			publicKeyUser = username;
		}
		return publicKey;

	}

	// The key file's lines, each ended by "\n".
	private static String read_key(File key_file) throws IOException
	{
		// Reads with the platform default charset. Because every line is ended with "\n", CRLF
		// files come back with LF and a final newline is always present.
		try (final FileInputStream fis = new FileInputStream(key_file);
			final InputStreamReader isr = new InputStreamReader(fis);
			final BufferedReader br = new BufferedReader(isr))
		{
			String line = null;
			final StringBuffer buffer = new StringBuffer();
			while ((line = br.readLine()) != null)
			{
				buffer.append(line);
				buffer.append("\n");
			}
			return buffer.toString();
		}
	}
	public void rename_keys(String old_name, String new_name)
	{
		// The results of renameTo are not checked. The cached keys keep the old user name, so a
		// later get for the new name rereads its file.
		public_key_file(old_name).renameTo(public_key_file(new_name));
		private_key_file(old_name).renameTo(private_key_file(new_name));
	}

	public File private_key_file(String username )
	{
		final File dir = Application.app_advisor().getUserData().getLocalAppData();
		final String test = String.valueOf("test");

		return new File(dir, username + (is_testing_url() ? "_" + test + "_" : "") + "_prvkey.asc");

	}

	public String getPrivateKey(String username)
	{
		if( privateKey == null || !Objects.equals(privateKeyUser, username))
		{
			final File key_file = private_key_file(username);
			if (!key_file.exists())
			{
				return null;
			}
			try
			{
				privateKey = read_key(key_file);
				privateKeyUser = username;
			}
			catch (IOException ex)
			{
				// This method declares no checked exceptions, so a read failure is rethrown
				// unchecked.
				throw new RuntimeException(ex);
			}
		}
		return privateKey;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}



	public void setPrivateKey(String username, String privateKey) throws Exception
	{
		File privatekey_file= private_key_file(username);
		// The cache is updated before the file is written, so a failed write still leaves the new
		// key cached for this user.
		this.privateKey = privateKey;
		this.privateKeyUser = username;

		FileWriter f = new FileWriter(privatekey_file);
		BufferedWriter w = new BufferedWriter(f);
		w.write(privateKey);
		w.close();


	}

	protected void verify(String xml)
			throws Exception
	{
		pgp_handler().verify(xml,getPublicServerKey());
	}

	protected String sign(String username,String xml)
			throws Exception
	{
		// Both keys are read on demand from the user's files, and either may be null when a file
		// is missing.
		return pgp_handler().sign(xml, getPublicKey(username),  getPrivateKey(username));
	}

	protected String decrypt(String username,String xml)
			throws Exception
	{
		try
		{
			return pgp_handler().decrypt(xml, getPublicKey(username), getPrivateKey(username));
		}
		catch(PGP_error ex)
		{
			throw ex;
		}
	}

	protected String decrypt_and_verify(String username,String xml)
			throws Exception
	{
		try
		{
			return pgp_handler().decrypt_and_verify(xml,getPublicKey(username),getPrivateKey(username),getPublicServerKey());
		}
		catch(PGP_error ex)
		{
			throw ex;
		}
	}

	protected String encrypt(String xml)
			throws Exception
	{
		return pgp_handler().encrypt(xml, getPublicServerKey());
	}

	protected String sign_and_encrypt(String username, String xml)
			throws Exception
	{
		return pgp_handler().sign_and_encrypt(xml,getPublicServerKey(),getPublicKey(username),getPrivateKey(username));
	}

	/**
	 * Replaced by a fresh instance at the start of every message(String) call. partial_message
	 * keeps the current one.
	 */
	private PGPHandler pgp_handler = new PGPHandler();

	synchronized public PGPHandler pgp_handler()
	{
		return pgp_handler;
	}

	synchronized private IMA_msg_handler pgp_handler( PGPHandler pgp_handler)
	{
		this.pgp_handler = pgp_handler;
		return this;
	}

	public void setPublicKey(String username, String publicKey)  throws Exception
	{
		File publickey_file= public_key_file(username);
		this.publicKey = publicKey;
		this.publicKeyUser = username;

		FileWriter f = new FileWriter(publickey_file);
		BufferedWriter w = new BufferedWriter(f);
		w.write(publicKey);
		w.close();
	}

	public void setPublicServerKey(String publicServerKey)
	{
		this.publicServerKey = publicServerKey;
	}

	private void eval_error(final String txt_before_trim, final String txt_after_trim) throws IMA_msg_error
	{
		try
		{
			final ixrerix.XmlDocument doc = Xml.createDocument(txt_after_trim);
			// Only a reply whose root element is named "error" (any case) raises; any other
			// document returns normally.
			if (!"error".equalsIgnoreCase(doc.xpath_text("/*/name()")))
			{
				return;
			}
			final String ErrCode = doc.xpath_text("/*/code/text()").trim();
			final String ErrMsg = doc.xpath_text("/*/message/text()".trim());

			// SYNCHRONISATION_REQUIRED maps to Key_exchange_required, INVALID_ACCOUNT to
			// Invalid_account, and any other non-empty code to a plain IMA_msg_error with that
			// code. An error document with an empty code raises nothing.
			switch (ErrCode)
			{
				case EvvemexMessageConstants.SYNCHRONIZATION_REQUIRED:
					throw new Key_exchange_required(ErrMsg.trim());
				case "INVALID_ACCOUNT":
					throw new Invalid_account(ErrMsg.trim());
				default:
					if (!ErrCode.isEmpty()) throw new IMA_msg_error(ErrCode.trim(), ErrMsg.trim());
			}
		}
		catch (IMA_msg_error pgp_error)
		{
			// IMA_msg_error is itself an IOException, so it is rethrown here before the catch
			// below could wrap it.
			throw pgp_error;
		}
		catch (IOException Ex)
		{
			// Text that cannot be parsed as XML is reported with the reply itself as the message.
			throw new Invalid_server_response_error(txt_after_trim, Ex);
		}
	}



	public IMA_message partialMessage(IMA_message message) throws IOException
	{
		final XmlDocument response = partialMessage((Document) message);
		// response is null when the reply was not parseable XML.
		return response == null ? null : new IMA_message(response);
	}

	public XmlDocument partialMessage(Document msg_doc) throws IOException
	{
		// A null document is sent as an <Empty/> element with an ISO-8859-15 declaration.
		String request = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?><Empty/>";
		if (null != msg_doc) request = msg_doc.toXml();

		final String response_txt = partial_message(request);
		try
		{
			return Xml.load(Xml.xml_input_source(new StringReader(response_txt)), Xml.DocumentType.TINY_TREE);
		}
		catch(Throwable e)
		{
			// The raw reply is logged with the parse error before null is returned.
			Assert.debug(response_txt);
			Assert.debug(e);
			return  null;
		}
	}

	public IMA_message message(IMA_message message) throws IOException
	{
		return new IMA_message(message(((Document)message)).getImplementation());
	}

	public Reader reader(Document msg_doc) throws IOException
	{
		String request = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?><Empty/>";
		if (null != msg_doc) request = msg_doc.toXml();

		return reader(request);
	}

	public Document message(Document msg_doc) throws IOException
	{
		String request = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?><Empty/>";
		if (null != msg_doc) request = msg_doc.toXml();

		final String response_txt = message(request);

		final XmlDocument xmlDoc;
		try
		{
			xmlDoc = Xml.load(Xml.xml_input_source(new StringReader(response_txt)), Xml.DocumentType.TINY_TREE);
			return new Document(xmlDoc);
		}
		catch (Throwable e)
		{
			Assert.debug(e);
			return  null;
		}
	}


	private void checkAuthentification(String request) throws IMA_msg_error
	{
		// Tries /IMA/header/user, then /IMA/header/login, then /message/header/user, and the first
		// non-empty value wins. A null or empty request leaves the user from the previous call in
		// place.
		if (request != null && request.length() != 0)
		{
			currentUser = XMLUtil.getXMLTagValue(request, "/IMA/header/user");
			if ((this.currentUser == null) || (this.currentUser.length() == 0))
			{
				currentUser = XMLUtil.getXMLTagValue(request, "/IMA/header/login");
				if ((this.currentUser == null) || (this.currentUser.length() == 0))
				{
					currentUser = XMLUtil.getXMLTagValue(request, "/message/header/user");
					// Only secure mode demands a user, because the keys are looked up by that
					// name.
					if (StringUtil.isEmpty(currentUser) && isSecure())
					{
						throw new Key_exchange_required(null);
					}
				}
			}
		}
	}
	private boolean isMessageEmpty(String msg){
		return msg == null || msg.length() == 0;
	}

	@Override
	public String partial_message(String request) throws IOException
	{
		String enc_request = request;
		checkAuthentification(request);
		try
		{
			// An empty request is sent as is, unsigned.
			if (isSecure() && !isMessageEmpty(request))
			{
				enc_request = sign_and_encrypt(currentUser,request);
			}
		}
		catch (Exception ex)
		{
			// Any signing or encryption failure is reported as CRYPT_ERROR, with the cause
			// attached.
			throw new IMA_msg_error(EvvemexMessageConstants.CRYPT_ERROR, null, ex);
		}
		// A null reply becomes "", and trimming ensures the PGP armor prefix check below sees the
		// first characters.
		final String response_before_trim = Strings.nullToEmpty(super.partial_message(enc_request)).trim();
		String response_after_trim = response_before_trim;
		try
		{
			// Only armored replies are decrypted, so a plain reply, such as an unencrypted error
			// document, goes straight to eval_error.
			if (isSecure() && response_after_trim.startsWith("-----BEGIN PGP MESSAGE-----"))
			{
				response_after_trim = Strings.nullToEmpty(   decrypt_and_verify(currentUser, response_after_trim)).trim();
			}
			eval_error(response_before_trim, response_after_trim);
		}
		catch (IMA_msg_error pgp_ex)
		{
			throw pgp_ex;
		}
		catch (Exception e)
		{
			throw new IMA_msg_error(EvvemexMessageConstants.TECHNICAL_ERROR, null, e);
		}
		final long currentTimeMillis = System.currentTimeMillis();
		final IPreferences preferences = IPreferences.getInstance("ima");
		// Stored only after eval_error has passed, so error replies never update the time.
		preferences.putLong("lastSuccessfulConection", currentTimeMillis);

		if (isSecure())
		{
			final XmlDocument xml_doc = Xml.load(Xml.xml_input_source(new StringReader(response_after_trim)), Xml.DocumentType.TINY_TREE);
			final Document doc = new Document(xml_doc);

			// Takes the first messagecounter element anywhere, and falls back to the
			// messageCounter attribute of a SynchronizeKeys root. The result is stored even when
			// it is empty.
			String messageCounter = doc.queryValue("//messagecounter/text()");
			if (messageCounter == null || messageCounter.length() == 0)
			{
				messageCounter = doc.queryValue("/SynchronizeKeys/@messageCounter");
			}
			setMessageCounter(currentUser, messageCounter);
		}

		return response_after_trim;
	}



	@Override
	public String message(String request)
			throws IOException
	{
		// Each full request starts with a new PGPHandler instance.
		pgp_handler(new PGPHandler());
		String enc_request = request;
		checkAuthentification(request);
		try
		{
			if( isSecure() && !isMessageEmpty(request))
			{
				enc_request = sign_and_encrypt(currentUser,request);
			}

		}
		catch(Exception ex)
		{
			throw new IMA_msg_error(EvvemexMessageConstants.CRYPT_ERROR,null,ex);
		}

		final String response_before_trim = Strings.nullToEmpty(super.message(enc_request)).trim();
		String response_after_trim = response_before_trim;
		try
		{
			if( this.isSecure() &&  response_after_trim.startsWith("-----BEGIN PGP MESSAGE-----"))
			{
				response_after_trim = Strings.nullToEmpty( decrypt_and_verify(currentUser,response_after_trim)).trim();
			}
			eval_error(response_before_trim,response_after_trim);
		}
		catch (IMA_msg_error pgp_ex)
		{
			throw pgp_ex;
		}
		catch (PGP_error ex)
		{
			throw new Key_exchange_required();
		}
		catch (Exception e)
		{
			throw new IMA_msg_error(EvvemexMessageConstants.TECHNICAL_ERROR, null, e);
		}
		final long currentTimeMillis = System.currentTimeMillis();
		final IPreferences preferences = IPreferences.getInstance("ima");
		preferences.putLong("lastSuccessfulConection", currentTimeMillis);

		if(this.isSecure())
		{
			// The reply is parsed again here, so a non-XML reply in secure mode fails at this
			// point.
			final Document doc = new Document(response_after_trim,Xml.DocumentType.TINY_TREE);

			String messageCounter = doc.queryValue("//messagecounter/text()");
			if (messageCounter == null || messageCounter.length()==0)
			{
				messageCounter = doc.queryValue("/SynchronizeKeys/@messageCounter");
			}
			setMessageCounter(currentUser, messageCounter);
		}

		return response_after_trim;
	}

	public static void setMessageCounter(final String userName, final String newValue)
	{
		// The memento is fetched before the user check, but nothing is stored for an empty user
		// name.
		final Memento memento = Application.getInstance().getMemento();
		final Memento counters = memento.getChild("messagecounters", true);

		if( StringUtil.isEmpty( userName))
			return;
		else
		{
			// Keyed by the user name, the same path IMA_message reads in getMessageCounter.
			final Memento counter = counters.getChildById("messagecounter", userName, true);
			counter.putString("value", newValue);
		}
	}
	@Override
	public String getContentType()
	{
		return "application/evvemex.msg+xml";
	}

	public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	public boolean isSecure()
	{
		return secure;
	}

	public static void main(String []args)
	{

	}
}
