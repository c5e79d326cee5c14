/*
 * Builds XML request payloads for a remote service, sends them through the inherited message()
 * transport and parses the replies into XmlDocument objects. A token manager supplies the
 * configuration and the security token: header_string writes the token's identifier, and
 * inex_token_request_message asks for a token with a signature made by sign() through the PGP
 * handler. inex_message turns NOK or empty status replies into exceptions, while
 * inex_token_message retries once after an error reply. Most builders write into a StringWriter
 * through an XML_writer and emit no XML declaration, so their output can be embedded as a
 * fragment, for example as a payload of inex_request_message; the deeplinks request is produced by
 * an XSLT stylesheet instead.
 */
package inex.messaging;

import fad.app.impl.Application;
import fad.messaging.IMA_msg_handler;
import fad.messaging.sync.ISynchronizeManager;
import fad.pgp.PGPHandler;
import fad.token.Token;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.StringUtil;

import ima.controller.Contact_base;
import ima.controller.Contract;
import ima.license.IMA_license;

import inex.messaging.token.Inex_token_manager;
import inex.messaging.token.Inex_token_message_exception;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import galteza.text.Strings;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_stylesheet;
import managed_data.print.Printing;

import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**********************************************************************
 * Handles messages to/from inex
 *
 **********************************************************************/
public class Inex_message_handler extends IMA_msg_handler
{
	/**
	 * Read by header_string and inex_token_request_message; it stays null after the no-argument
	 * constructor until the setter is called, and those methods then fail with a
	 * NullPointerException.
	 */
	Inex_token_manager token_manager;

	/**
	 * Leaves both the token manager and the inherited configuration unset.
	 */
	public Inex_message_handler()
	{

	}

	/***********************************************************
	 *
	 * @param token_manager
	 **********************************************************/
	public Inex_message_handler(Inex_token_manager token_manager)
	{
		this.token_manager = token_manager;
		// The handler takes over the token manager's configuration, so token_manager must not be null.
		setConfiguration( token_manager.configuration() );
	}

	/***********************************************************
	 *
	 * @return
	 **********************************************************/
	public Inex_token_manager token_manager()
	{
		return token_manager;
	}


	/***********************************************************
	 *
	 * @param token_manager
	 **********************************************************/
	public void token_manager(Inex_token_manager token_manager)
	{
		// Unlike the one-argument constructor, this replaces only the field and leaves the
		// configuration taken over earlier as it is.
		this.token_manager = token_manager;
	}

	/**
	 * One PGPHandler per handler instance, created with the object and handed out by the
	 * synchronized accessor below.
	 */
	private final PGPHandler pgp_handler = new PGPHandler();

	/***********************************************************
	 *
	 * @return
	 **********************************************************/
	@Override
	public synchronized PGPHandler pgp_handler()
	{
		return pgp_handler;
	}


	/***********************************************************
	 * Signs the payload with the keys of the given user
	 *
	 * @param user_name
	 * @param payload
	 * @return
	 * @throws Exception
	 **********************************************************/
	@Override
	protected String sign(String user_name, String payload )
		throws Exception
	{
		// Both keys of the named user come from the inherited key accessors and are passed with
		// the payload to the PGP handler; the signed string it returns is passed back unchanged.
		return pgp_handler().sign( payload, this.getPublicKey( user_name ), this.getPrivateKey( user_name ) );
	}

	/**
	 * sends the request via the message() method and parses the response;
	 * a NOK or missing status leads to an Inex_status_nok_exception
	 * or, if the login has to be reset, to a cleared token and a null result
	 *
	 * @param request
	 * @return
	 * @throws IOException
	 */
	public XmlDocument inex_message( String request ) throws IOException, Inex_status_nok_exception
	{
		// Two stopwatches are used: the first times the send/receive round trip, and the second is
		// restarted so that parsing is timed on its own; both times are logged at info level.
		Stopwatch stopwatch_ = Stopwatch.emplace_started();

		String result = super.message(request);

		getLogger().info("sending/receiving inex message " + stopwatch_);

		stopwatch_ = Stopwatch.emplace_started();

		XmlDocument doc_rep = Xml.load(result, Xml.DocumentType.JAXP_TREE);
		getLogger().info("parsing inex message " + stopwatch_);
		// name() compares the element's qualified name literally, so the status element must carry
		// the "inex:" prefix in the reply; an empty result is treated the same as NOK.
		String status_id = doc_rep.xpath_text("//*[name()='inex:StatusID']");
		if( "NOK".equals(status_id)
			|| "".equals(status_id) )
		{
			// throw a dedicated inex exception here
			Inex_status_nok_exception ex = new Inex_status_nok_exception(doc_rep);

			// In the reset-login case the caller gets null instead of an exception and must check
			// for it. The token cleared here belongs to a freshly created token manager with a new
			// deeplink configuration; the local variable shadows the field of the same name.
			if( ex.get_reset_login() )
			{
				Inex_token_manager token_manager = new Inex_token_manager(new Inex_deeplink_messaging_configuration());
				token_manager.configuration().setToken(null);
				return null;
			}
			throw ex;
		}
		else
			return doc_rep;
	}

	/**
	 * Sends the request up to max_attempts times and returns the first reply that has no
	 * inex:Error element; a pause happens only between attempts, so two failures cost two round
	 * trips and one 3-second pause. Unlike inex_message, this method does not check a status ID.
	 */
	public XmlDocument inex_token_message(String request) throws Exception
	{
		int max_attempts = 2;
		long sleep_time_ms = 3000;// 3 seconds
		Optional<XML_element> optional_error = Optional.empty();
		for( int attempt = 1; attempt <= max_attempts; ++attempt )
		{
			String response_string = super.message(request);

			XmlDocument doc_rep = Xml.load(response_string, Xml.DocumentType.JAXP_TREE);
			// ofNullable turns a null result from xpath_elem into an empty Optional, which counts
			// as "no error".
			optional_error = Optional.ofNullable(doc_rep.xpath_elem( "//*[name()='inex:Error']" ));
			if( !optional_error.isPresent() )
				return doc_rep;

			if( attempt < max_attempts )
				Thread.sleep( sleep_time_ms );
		}

		// Reached only after the last attempt has found an error element, so the Optional holds
		// that element here.
		throw new Inex_token_message_exception( optional_error.get() );
	}

	/**
	 * Wraps the payloads in a Message envelope: the Header is written only when header_payload is
	 * non-empty, and the Body always holds one element named by request_type_name around
	 * body_payload. A null header_payload throws at isEmpty.
	 */
	public String inex_request_message( String request_type_name , String header_payload , String body_payload ) throws IOException
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		writer.writeStartDocument();
		writer.writeXMLDeclaration();
		{
			writer.writeStartElement("Message"); // parent
			{
				// The prefix and the default namespace are bound to the same URI, so unprefixed
				// elements inside the payloads and elements written as "inex:" resolve to one
				// namespace.
				writer.writeAttributeString("xmlns:inex", "http://inex.example");
				writer.writeAttributeString("xmlns", "http://inex.example");

				// Header
				{
					if( false == header_payload.isEmpty() )
					{
						writer.writeStartElement("Header"); // parent
						{
							writer.write_xml_string( header_payload );
						}
						writer.writeEndElement();
					}
				}

				// Body
				{
					writer.writeStartElement("Body"); // parent
					{
						writer.writeStartElement( request_type_name ); // parent
						{
							writer.write_xml_string( body_payload);
						}
						writer.writeEndElement();
					}
					writer.writeEndElement();
				}
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/**********************************************************************
	 * Builds an inex token request message
	 *
	 * @return the request message
	 * @throws Exception
	 *
	 **********************************************************************/
	public String inex_token_request_message(String user_name)
		throws Exception
	{
		/*
			<Message xmlns:inex="http://inex.example" xmlns="http://inex.example">
			  <Header>
			    <Security>
			      <UsernameToken>
			        <Username>User</Username>
			        <Device>...</Device>
			        <Signature>...</Signature>
			      </UsernameToken>
			    </Security>
			  </Header>
			  <Body>
			    <RequestSecurityToken>
			      <TokenType>...</TokenType>
			    </RequestSecurityToken>
			  </Body>
			</Message>
		 */
		String device_id = ISynchronizeManager.deviceId;
		// The signature is computed over an empty payload, so it does not depend on the device id
		// or token type written next to it; the device id is read from the static
		// ISynchronizeManager.deviceId.
		String signature = sign( user_name , "" );
		// The token type comes from the token manager's configuration, so the token manager must
		// be set before this call.
		String token_type = token_manager.configuration().getTokenType();
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		writer.writeStartDocument();
		writer.writeXMLDeclaration();
		{
			writer.writeStartElement("Message"); // parent
			{
				writer.writeAttributeString("xmlns:inex", "http://inex.example");
				writer.writeAttributeString("xmlns", "http://inex.example");
				writer.writeStartElement("Header"); // parent
				{
					writer.writeStartElement("Security"); // parent
					{
						writer.writeStartElement("UsernameToken"); // parent
						{
							writer.writeStartElement("Username"); // parent
							{
								writer.writeString(user_name);

							}
							writer.writeEndElement();
							writer.writeStartElement("Device"); // parent
							{
								writer.writeString(device_id);
							}
							writer.writeEndElement();
							writer.writeStartElement("Signature"); // parent
							{
								writer.writeString(signature);
							}
							writer.writeEndElement();
						}
						writer.writeEndElement();
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
				writer.writeStartElement("Body"); // parent
				{
					writer.writeStartElement("RequestSecurityToken"); // parent
					{
						writer.writeStartElement("TokenType"); // parent
						{
							writer.writeString( token_type);
						}
						writer.writeEndElement();
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/***********************************************************
	 *
	 * @return
	 * @throws Exception
	 **********************************************************/
	public String header_string()
		throws Exception
	{
		// The current token comes from the token manager; getIdentifier is called on it unchecked,
		// so a missing token fails here. The result is a Security fragment with no declaration,
		// shaped to serve as header_payload for inex_request_message.
		Token token = token_manager.getToken();

		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Security"); // parent
			{
				writer.writeStartElement("SecurityContextToken"); // parent
				{
					writer.writeStartElement("Identifier"); // parent
					{
						writer.writeString( token.getIdentifier() );
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/**
	 * Builds a flat Request holding the uuid, the subject taken from the document's Subject, one
	 * address element per Receiver, the Body content, and one attachment per file.
	 */
	public String get_smtp_request_string( String UUID, Managed_document m_document, List args, List filenames, List type ) throws Exception
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{

				writer.writeElementString("uuid",UUID);

				writer.writeElementString("sendMail_subject",m_document.xpath_val("/*/Subject"));

				for( XML_node xml_node : m_document.xpath("/*/Receiver") )
				{
					String recipient_type = xml_node.xpath_text( "@type" );

					// The receiver's type attribute picks the element; receivers with any type
					// other than to, cc or bcc add nothing to the request.
					switch( recipient_type )
					{
						case "to": writer.writeElementString("sendMail_to",xml_node.text());
							break;

						case "cc": writer.writeElementString("sendMail_cc",xml_node.text());
							break;

						case "bcc": writer.writeElementString("sendMail_bcc",xml_node.text());
							break;
					}
				}

				// The union selects both the child elements and the bare text nodes of Body, so
				// mixed content such as "Hi <b>x</b>" keeps its text as well as its markup before
				// everything is joined into one message element.
				List<XML_node> nodes = m_document.xpath("/*/Body/*|/*/Body/text()");
				StringBuilder body_content = new StringBuilder();
				for( XML_node xml_node : nodes )
					body_content.append(xml_node.serialize());
				writer.writeElementString("message",body_content.toString());

				// the file contents come from 'filenames', the attachment names from 'args'
				for(int i=0; i<filenames.size(); i++)
				{
					writer.writeStartElement("attachment");

					// The three lists are read in parallel by index and filenames sets the count,
					// so args and type need at least as many entries or get throws
					// IndexOutOfBoundsException. Each file is read whole into memory.
					writer.writeElementString("base64",encodeFileToBase64(filenames.get(i).toString()));
					writer.writeElementString("filename",args.get(i).toString());
					writer.writeElementString("filetype",type.get(i).toString());

					writer.writeEndElement();
				}
			}
			writer.writeEndElement();
		}
		return string_result.toString();
	}

	/**
	 * Reads the entire file into memory and returns its standard Base64 form, which is about 4/3
	 * of the file size; for example a 3 MB file becomes a 4 MB string. A missing or unreadable
	 * file throws IOException.
	 */
	public static String encodeFileToBase64(String filePath) throws IOException {
		Path path = Paths.get(filePath);
		byte[] fileData = Files.readAllBytes(path);
		return Base64.getEncoder().encodeToString(fileData);
	}

	/**
	 *
	 * @param m_document
	 * @param vorgangsnummer
	 * @return
	 */
	public String get_deeplinks_request_string_by_vorgangsnummer_only(Managed_document m_document, String vorgangsnummer)
	{
		// Passes null for data_xml and for all five ids; the ids turn into empty strings, data_xml
		// is left out, and the only-vorgangsnummer flag is true.
		return get_deeplinks_request_string( m_document, null, null, null, null, null, null, vorgangsnummer, true );
	}

	/**
	 *
	 * @param m_document
	 * @param data_xml
	 * @param overview_id
	 * @param customer_id
	 * @param class_id
	 * @param supplier_id
	 * @param template_id
	 * @param vorgangsnummer_region
	 * @param only_vorgangsnummer_region
	 * @return
	 */
	public String get_deeplinks_request_string(Managed_document m_document
		, XML_element data_xml
		, String overview_id
		, String customer_id
		, String class_id
		, String supplier_id
		, String template_id
		, String vorgangsnummer_region
		, boolean only_vorgangsnummer_region
	)
	{
		// nullToEmpty gives the stylesheet a string for every id parameter, even when the caller
		// passed null.
		HashMap<String, Object> parameters = new HashMap<>();
		parameters.put( "overview_id_param", Strings.nullToEmpty( overview_id ) );
		parameters.put( "customer_id_param", Strings.nullToEmpty( customer_id ) );
		parameters.put( "class_id_param", Strings.nullToEmpty( class_id ) );
		parameters.put( "supplier_id_param", Strings.nullToEmpty( supplier_id ) );
		parameters.put( "template_id_param", Strings.nullToEmpty( template_id ) );
		parameters.put( "vorgangsnummer", Strings.nullToEmpty( vorgangsnummer_region ) );
		parameters.put( "only_vorgangsnummer" ,only_vorgangsnummer_region);
		// With a null data_xml the parameter is not put into the map at all, rather than set to
		// null.
		if( null != data_xml )
			parameters.put( "data_xml_param", data_xml );

		// Only archived documents get a rendered copy: the latest revision is printed and the file
		// is attached as base64. Any failure goes to Assert.debug and is not rethrown, so the
		// request is still built, only without doc_base64.
		if( m_document instanceof Archive_document )
		{
			try
			{
				// URLEncode the "id" parameter to handle the special characters like Umlauts
				String id = URLEncoder.encode(m_document.getId(), "UTF-8");
				// For example, an id "Müller" encodes to "M%C3%BCller", and with a latest revision
				// of 3 the string is "revision:document=M%C3%BCller:version=3".
				String revision = String.format("revision:document=%s:version=%s", id, ((Archive_document)m_document).getLatestRevisionNumber());
				File outfile = new IMA_printing(revision, null, m_document).print();
				String doc_base64 = StringUtil.base64_encode( fad.util.io.Files.copyToByteArray(outfile) );
				parameters.put( "doc_base64", doc_base64 );
			}
			catch(Exception e)
			{
				Assert.debug(e);
			}
		}
		// The host comes from the system property inex.deeplink.host and is an empty string when
		// that property is not set.
		parameters.put( "host_param", System.getProperty("inex.deeplink.host","") );

		// The consumer id is "IMA+" only when the vendor is "evvemex", compared case-insensitively.
		// Any other vendor gets "IMA".
		parameters.put("consumer_id", "evvemex".equalsIgnoreCase(Application.getInstance().getVendor()) ? "IMA+" : "IMA");

		// The raw Map cast lets the HashMap<String, Object> reach transform; the transformed
		// document is serialized and returned as the request text.
		XmlDocument xml = m_document.transform(new Managed_stylesheet("evvemex/ima/app/deeplinks/1.1/build_deeplinks_request.xsl"), (Map) parameters);
		return xml.serialize();
	}

	/***********************************************************
	 * Create the payload for the pds service
	 *
	 * @param contact
	 * @param printing_list
	 * @return
	 * @throws Exception
	 **********************************************************/
	public String sign_digital_request_string( Contact_base contact, List<Printing> printing_list )
		throws Exception
	{
		// Builds a Request for the pds service with the consumer id, one new seal, the reduced
		// broker and contact XML, and one Document element for each printing.
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeElementString("ConsumerID", "evvemex".equalsIgnoreCase(Application.getInstance().getVendor()) ? "IMA+" : "IMA");
				// createSeal is called once per request, and this same value is written into the
				// request and set on every printing before it is printed.
				String seal = Contract.createSeal();
				writer.writeElementString("Seal", seal);


				// A present broker is switched to the RICH state before it is reduced and written,
				// and it comes ahead of the contact in the output.
				if(contact.broker().isPresent())
				{
					contact.broker().get().turn_into(Managed_document.StateType.RICH);
					writer.write_xml_string( Managed_context.reduce(contact.broker().get())
						.toXml(false));
				}
				writer.write_xml_string( Managed_context.reduce(contact)
						.toXml(false));
				// Every Printing is cast to IMA_printing, so any other implementation throws
				// ClassCastException. The seal and revision management are set before print(), and
				// the revision is read only after print().
				for( Printing printing : printing_list )
				{
					((IMA_printing)printing).setSeal(seal);
					((IMA_printing)printing).setRevisionManagementEnabled(true);
					File outfile = printing.print();

					writer.writeStartElement("Document"); // parent
					{
						writer.writeAttributeString("id", ((IMA_printing)printing).getRevision().id().toString());
						writer.writeElementString("Name", printing.getName());
						writer.writeElementString("Source", "print");
						writer.writeElementString("Type", "pdf");
						writer.writeElementString("Compression", "NONE");
						writer.writeStartElement("Checksum"); // parent
						{
							writer.writeElementString("Method", "MD5");
							// The MD5 digest and the base64 Data below are both taken from the
							// same printed file, so the checksum matches the bytes sent in Data.
							writer.writeElementString("Value", fad.util.io.Files.md5_digest_string(outfile));
						}
						writer.writeEndElement();
						// Datum is renamed to Date and Typ to Category; References is copied over
						// as serialized XML.
						for(XML_node xml_node : ((IMA_printing)printing).getRevision().xml_root_element().xpath("Datum|Typ|References"))
						{
							switch(xml_node.getLocalName())
							{
								case "Datum":
									writer.writeElementString("Date", xml_node.text());
									break;
								case "Typ":
									writer.writeElementString("Category", xml_node.text());
									break;
								default:
									writer.write_xml_string(xml_node.serialize());
							}
						}
						writer.writeStartElement("Data"); // parent
						{
							writer.writeString(StringUtil.base64_encode( fad.util.io.Files.copyToByteArray(outfile)));
						}
						writer.writeEndElement();
					}
					writer.writeEndElement();
				}
			}
			writer.writeEndElement();
		}
		return string_result.toString();
	}


	/**
	 * The raw map's keys are customer numbers and its values are company ids, and both are cast to
	 * String, so other types throw ClassCastException. The Host element is written empty, and the
	 * Company elements follow HashMap iteration order, which is unspecified.
	 */
	public String get_depots_request_string( HashMap customer_number_company )
			throws IOException
	{
		Set set = customer_number_company.entrySet();

		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeStartElement("Host"); // parent
				{

				}
				writer.writeEndElement();
				writer.writeStartElement("Person"); // parent
				{
					writer.writeStartElement("Kundennummern"); // parent
					{
						for (Object entry : set)
						{

							Map.Entry mapEntry = (Map.Entry) entry;
							String kunden_nummer = (String) mapEntry.getKey();
							String id = (String) mapEntry.getValue();

							writer.writeStartElement("Company");
							{
								writer.writeAttributeString("id", id);
								writer.writeString(kunden_nummer);
							}
							writer.writeEndElement();
						}
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/**
	 * All string arguments are dereferenced without null checks (isEmpty or written text). The
	 * Kundennummern block appears only when both kunden_nummer and id are non-empty.
	 */
	public String get_depot_request_string( String kunden_nummer
		, String id
		, String person_id
		, String depot_nummer
		, String vertrag_id
		, String vertrag )
			throws IOException
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeStartElement("Person"); // parent
				{
					writer.writeAttributeString("id", person_id);

					if( false == kunden_nummer.isEmpty()
						&& false == id.isEmpty() )
					{
						writer.writeStartElement("Kundennummern"); // parent
						{
							writer.writeStartElement("Company"); // parent
							{
								writer.writeAttributeString("id", id);
								writer.writeString(kunden_nummer);
							}
							writer.writeEndElement();
						}
						writer.writeEndElement();
					}
				}
				writer.writeEndElement();

				writer.writeStartElement("Contract"); // parent
				{
					if( false == vertrag_id.isEmpty() )
					{
						// The inex prefix is not declared in this fragment; it resolves once the
						// fragment is placed inside the Message envelope of inex_request_message,
						// which binds it.
						writer.writeAttributeString("inex:id", vertrag_id);
					}
					if( false == vertrag.isEmpty() )
					{
						writer.writeAttributeString("id", vertrag);
					}

					// The nested Contract carries the depot number as a Parameter with key
					// Depotnummer; the outer Contract holds only the optional id attributes.
					writer.writeStartElement("Contract"); // parent
					{
						writer.writeStartElement("Parameter"); // parent
						{
							writer.writeAttributeString("key", "Depotnummer");
							writer.writeString( depot_nummer );
						}
						writer.writeEndElement();
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/***********************************************************
	 *
	 * @param customer_numbers_companies customer numbers and company ids
	 * @param pds_id
	 * @return
	 * @throws IOException
	 **********************************************************/
	public String get_partner_request_string( HashMap customer_numbers_companies, String pds_id )
		throws IOException
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeStartElement("Person"); // parent
				{
					writer.writeStartElement("Kundennummern"); // parent
					{
						Iterator iterator = customer_numbers_companies.entrySet().iterator();
						while( iterator.hasNext() )
						{
							Map.Entry<String, String> mapEntry = (Map.Entry<String, String>) iterator.next();
							writer.writeStartElement("Company");
							{
								writer.writeAttributeString("id", mapEntry.getValue() );
								writer.writeString( mapEntry.getKey() );
							}
							writer.writeEndElement();
						}
					}
					writer.writeEndElement();

					// request the partners of a certain betreuer
					writer.writeStartElement("References"); // parent
					{
						writer.writeStartElement("Reference"); // parent
						{
							writer.writeAttributeString("relation", "Betreuer");
							writer.writeAttributeString("id", pds_id);
						}
						writer.writeEndElement();
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/***********************************************************
	 *
	 * @param anrede
	 * @param name
	 * @param vorname
	 * @return
	 * @throws IOException
	 * E.g
	 *
	 * <Request>
	 *     <Person>
	 *         <Anrede>...</Anrede>
	 *         <Name>...</Name>
	 *         <Vorname>...</Vorname>
	 *         <Kundennummern>
	 *             <Company id="/db/ima/Supplier/MSC.xml" />
	 *         </Kundennummern>
	 *     </Person>
	 * </Request>
	 *
	 **********************************************************/
	public String get_partners_request_string( String anrede, String name, String vorname )
		throws IOException
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeStartElement("Person"); // parent
				{
					writer.writeStartElement("Anrede"); // parent
					{
						writer.writeString(anrede);
					}
					writer.writeEndElement();

					writer.writeStartElement("Name"); // parent
					{
						writer.writeString(name);
					}
					writer.writeEndElement();

					writer.writeStartElement("Vorname"); // parent
					{
						writer.writeString(vorname);
					}
					writer.writeEndElement();
					writer.writeStartElement("Kundennummern"); // parent
					{
						// add each licensed supplier
						if( IMA_license.ima_license().has_investment_msc_permission() )
						{
							writer.writeStartElement("Company");
							{
								writer.writeAttributeString("id", "/db/ima/Supplier/MSC.xml");
							}
							writer.writeEndElement();
						}
						if( IMA_license.ima_license().has_investment_fondsnet_permission() )
						{
							writer.writeStartElement("Company");
							{
								writer.writeAttributeString("id", "/db/ima/Supplier/FONDSNET.xml");
							}
							writer.writeEndElement();
						}
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/***********************************************************
	 * Creates the all customers inex request
	 *
	 * @param timestamp
	 *
	 * @return the request string in XML
	 *
	 * @throws IOException
	 * Sample result:
	 * <Request>
	 *     <Zeitstempel>...</Zeitstempel>
	 *     <Quellen>
	 *         <Company id="/db/ima/Supplier/MSC.xml" />
	 *     </Quellen>
	 * </Request>
	 *
	 **********************************************************/
	public String get_partners_all_request_string( String timestamp )
		throws IOException
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeStartElement("Zeitstempel");
				{
					writer.writeString(timestamp);
				}
				writer.writeEndElement();
				writer.writeStartElement("Quellen");
				{
					if( IMA_license.ima_license().has_investment_msc_permission() )
					{
						writer.writeStartElement("Company");
						{
							writer.writeAttributeString("id", "/db/ima/Supplier/MSC.xml");
						}
						writer.writeEndElement();
					}
					if( IMA_license.ima_license().has_investment_fondsnet_permission() )
					{
						writer.writeStartElement("Company");
						{
							writer.writeAttributeString("id", "/db/ima/Supplier/FONDSNET.xml");
						}
						writer.writeEndElement();
					}
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/***********************************************************
	 * Creates the all depots inex request
	 *
	 * @param timestamp
	 * @return
	 * @throws IOException
	 **********************************************************/
	public String get_depots_all_request_string( String timestamp )
		throws IOException
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeStartElement("Zeitstempel");
				{
					writer.writeString(timestamp);
				}
				writer.writeEndElement();
				writer.writeStartElement("Quellen");
				{
					if( IMA_license.ima_license().has_investment_msc_permission() )
					{
						writer.writeStartElement("Company");
						{
							writer.writeAttributeString("id", "/db/ima/Supplier/MSC.xml");
						}
						writer.writeEndElement();
					}
					if( IMA_license.ima_license().has_investment_fondsnet_permission() )
					{
						writer.writeStartElement("Company");
						{
							writer.writeAttributeString("id", "/db/ima/Supplier/FONDSNET.xml");
						}
						writer.writeEndElement();
					}
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/***********************************************************
	 * Creates the all datum inex request
	 *
	 * @param timestamp
	 * @return
	 * @throws IOException
	 **********************************************************/
	public String get_all_request_string( String timestamp )
		throws IOException
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeStartElement("Zeitstempel");
				{
					writer.writeString(timestamp);
				}
				writer.writeEndElement();
				writer.writeStartElement("Quellen");
				{
					if( IMA_license.ima_license().has_investment_msc_permission() )
					{
						writer.writeStartElement("Company");
						{
							writer.writeAttributeString("id", "/db/ima/Supplier/MSC.xml");
						}
						writer.writeEndElement();
					}
					if( IMA_license.ima_license().has_investment_fondsnet_permission() )
					{
						writer.writeStartElement("Company");
						{
							writer.writeAttributeString("id", "/db/ima/Supplier/FONDSNET.xml");
						}
						writer.writeEndElement();
					}
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/***********************************************************
	 * Creates the list digital shipment request
	 *
	 * @param category

	 * @return
	 * @throws IOException
	 **********************************************************/
	public String list_shipments_request_string(String category) throws IOException
	{

		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Version");
			{
				writer.write_xml_string("1.0.0.0");
			}
			writer.writeEndElement();

			writer.writeStartElement("ConsumerID");
			{
				writer.write_xml_string("INVERS");
			}
			writer.writeEndElement();

			writer.writeStartElement("KategorieDerLieferung");
			{
				// A null category throws at isEmpty; an empty category gives an empty
				// KategorieDerLieferung element.
				writer.write_xml_string(!category.isEmpty() ? category : "");
			}
			writer.writeEndElement();

			writer.writeStartElement("BestaetigeLieferungen");
			{
				writer.write_xml_string("false");
			}
			writer.writeEndElement();

		}

		return string_result.toString();
	}

	/***********************************************************
	 * Creates the acknowledge digital shipment request
	 *
	 * @param id

	 * @return
	 * @throws IOException
	 **********************************************************/
	public String acknowledge_shipment_request_string(String id) throws IOException
	{

		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Version");
			{
				writer.write_xml_string("1.0.0.0");
			}
			writer.writeEndElement();

			writer.writeStartElement("ConsumerID");
			{
				writer.write_xml_string("INVERS");
			}
			writer.writeEndElement();

			writer.writeStartElement("ID");
			{
				writer.write_xml_string(id);
			}
			writer.writeEndElement();

		}

		return string_result.toString();
	}

	/***********************************************************
	 *
	 * @param isin
	 * @return
	 * @throws IOException
	 **********************************************************/
	public String get_fund_rates_request_string( String isin )
		throws IOException
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeStartElement("ISIN"); // parent
				{
					if( false == isin.isEmpty() )
                    {
                        writer.writeString( isin );
                    }
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

	/***********************************************************
	 *
	 * @param wkn
	 * @return
	 * @throws IOException
	 **********************************************************/
	public String get_currency_rates_request_string( String wkn )
		throws IOException
	{
		StringWriter string_result = new StringWriter();
		XML_writer writer = new XML_writer(string_result);
		{
			writer.writeStartElement("Request"); // parent
			{
				writer.writeStartElement("Waehrung"); // parent
				{
					if( false == wkn.isEmpty() )
                    {
                        writer.writeString( wkn );
                    }
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}

		return string_result.toString();
	}

}
