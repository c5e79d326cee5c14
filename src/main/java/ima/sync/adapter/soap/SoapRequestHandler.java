/*
 * Dispatches one SOAP request stream to a controller chosen by service and controller name, and
 * returns the serialized SOAP answer as a stream. processSoapRequest looks both up and then
 * SAX-parses the input. A matcher bound to /soap:Envelope/soap:Body buffers each request element
 * under Body; when that element closes, it is handed with the current user id to the controller. A
 * per-call SoapStateObject carries the service, controller, user id and collected results from the
 * parse to the wrapping step. Results go into a fresh envelope built by wrapSoapEnvelope, and
 * errors caught during handling become a fault envelope from makeSoapFaultResult.
 */
package ima.sync.adapter.soap;

import de.zendavio.util.Assert;

import fad.lang.Entities;
import fad.util.io.ByteBuffer;

import ima.sync.adapter.soap.impl.AbstractImaSyncSoapController;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import managed_data.Matching_sax_handler;
import managed_data.Simple_xpath_matcher;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class SoapRequestHandler
{
	/**
	 * Services are keyed by the name each one reports; adding a service under an existing name
	 * replaces the earlier one.
	 */
	private final Map<String, SoapService> soapServices = new HashMap<String, SoapService>();

	/**
	 * Lookups in processSoapRequest only see services registered here, so a service must be added
	 * before requests for it arrive.
	 */
	public void addSoapService(final SoapService soapService)
	{
		this.soapServices.put(soapService.getName(), soapService);
	}

	/**
	 * Answers both success and error with a stream over a SOAP envelope: an unknown service or
	 * controller, invalid XML, a Body without any request, and other exceptions caught here all
	 * give a fault envelope. Example: a service name that no registered service reports makes the
	 * map lookup yield null, which gives a BAD_REQUEST fault naming that service.
	 */
	public InputStream processSoapRequest(final String serviceNameOrNull, final String controllerNameOrNull, final InputStream input) throws Exception
	{
		try {
			//determine the service
			final SoapService soapServiceOrNull = this.soapServices.get(serviceNameOrNull);
			if(soapServiceOrNull == null) {
				throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_SERVICE_NOT_FOUND", serviceNameOrNull), "Service", serviceNameOrNull);
			}

			//determine the controller
			final SoapController soapControllerOrNull = soapServiceOrNull.getController(controllerNameOrNull);
			if(soapControllerOrNull == null) {
				throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_CONTROLLER_NOT_FOUND", controllerNameOrNull), "Controller", controllerNameOrNull);
			}

			final Matching_sax_handler responseHandler = new Matching_sax_handler();
			// Each call gets its own state object, so the results and user id of one request never
			// mix with those of another call.
			final SoapStateObject stateObject = new SoapStateObject(soapServiceOrNull, soapControllerOrNull);
			final Map<String, String> namespaces = new HashMap<String, String>();
			// This prefix map resolves the names in the XPath below: soap maps to the SOAP 1.1
			// envelope namespace and sync to the service's own default namespace.
			namespaces.put("soap", "http://schemas.xmlsoap.org/soap/envelope/");
			namespaces.put("sync", soapServiceOrNull.getDefaultNamespaceUri());

			//set the default userid
			stateObject.setUserId("default");

			//add a matcher for all requests inside the body
			final SoapMethodMatcher mainMatcher = new SoapMethodMatcher(stateObject);
			// The matcher receives the events of the Body element's subtree; each finished child
			// element becomes one method call.
			responseHandler.add_matcher(new Simple_xpath_matcher("/soap:Envelope/soap:Body", namespaces, mainMatcher));

			final XMLReader producer = XMLReaderFactory.createXMLReader();
			//do not resolve external entities from the request
			producer.setFeature("http://xml.org/sax/features/external-general-entities", false);
			producer.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			producer.setContentHandler(responseHandler);
			// The controller calls happen inside this parse, from SoapMethodMatcher.endElement, so
			// all results are in stateObject once it returns.
			producer.parse(new InputSource(input));

			// A Body with no request children, or an envelope without a Body, leaves the list
			// empty and is answered with a BAD_REQUEST fault.
			if(stateObject.getMethodResults().isEmpty()) {
				throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_SOAP_REQUEST_NOT_FOUND"));
			}
			else {
				//move all method results in correct soap envelope
				final XML_element[] responseElements = new XML_element[stateObject.getMethodResults().size()];
				// Results keep the order their requests had in the Body, and only each result
				// document's root element goes into the answer.
				for (int i = 0; i < stateObject.getMethodResults().size(); i++) {
					responseElements[i] = stateObject.getMethodResults().get(i).getRootElement();
				}

				//serialize result
				final ByteBuffer returnBuffer = new ByteBuffer(true, true);
				SoapRequestHandler.wrapSoapEnvelope(responseElements).serialize(returnBuffer.asOutputStream(), true);

				return returnBuffer.asInputStream();
			}
		}
		catch(final SAXParseException e) {
			// The specific catches come before the final Exception catch so that malformed XML and
			// SoapExceptions get their own fault codes.
			Assert.debug(e);
			return makeSoapFaultResult("BAD_REQUEST", SoapErrorTable.getString("MSG_INVALID_XML"));
		}
		catch(final SoapException e) {
			Assert.debug(e);
			// A SoapException carries its own fault code and text, such as those thrown by the
			// lookups and the empty-result check above.
			return makeSoapFaultResult(e.getFaultCode(), e.getFaultString());
		}
		catch(final Exception e) {
			Assert.debug(e);
			// Any other failure is answered with the generic UNKNOWN_ERROR code, and the exception
			// itself only goes to Assert.debug.
			return makeSoapFaultResult("UNKNOWN_ERROR", SoapErrorTable.getString("MSG_UNKNOWN_ERROR"));
		}
	}

	/**
	 * Builds a fault answer without detail entries: the fault message from
	 * AbstractImaSyncSoapController becomes the only Body child of a new envelope, which is
	 * serialized into a fresh buffer.
	 */
	private static InputStream makeSoapFaultResult(final String faultCodeString, final String faultMessageString)
	{
		//construct SoapDetails
		final XmlDocument faultMessage = AbstractImaSyncSoapController.createSoapFaultMessage(faultCodeString, faultMessageString);
		final XmlDocument soapXmlDocument = SoapRequestHandler.wrapSoapEnvelope(faultMessage.getRootElement());

		//write it to given OutputStream
		final ByteBuffer buffer = new ByteBuffer();
		soapXmlDocument.serialize(buffer.asOutputStream(), true);
		// The buffer is closed after writing and before it is turned into the returned stream, the
		// same order SoapRequestSaxHandler.handle uses.
		buffer.close();

		return buffer.asInputStream();
	}

	/**
	 * Parses a literal skeleton that declares the soap prefix, then appends an empty soap:Header
	 * and a soap:Body holding the given elements in argument order; with no elements the Body
	 * stays empty.
	 */
	private static XmlDocument wrapSoapEnvelope(final XML_element... moreElements)
	{
		try {
			final XmlDocument soapXmlDocument = Xml.load("<?xml version='1.0' encoding='utf-8'?><soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'/>", Xml.DocumentType.JAXP_TREE);
			// The Header is appended first so that it precedes the Body, the order the SOAP 1.1
			// envelope requires.
			soapXmlDocument.getRootElement().append_element("soap:Header");
			final XML_element bodyElement = soapXmlDocument.getRootElement().append_element("soap:Body");
			for (final XML_element xmlElement : moreElements) {
				bodyElement.append_child(xmlElement);
			}

			return soapXmlDocument;
		}
		catch (final Exception e) {
			// Failures while loading the fixed template are rethrown unchecked, so callers need
			// not declare them.
			throw new RuntimeException(e);
		}

	}

	// ///////////////////////////////////////////////////////////////
	// Inner classes

	private final class SoapStateObject
	{
		private final SoapService service;
		private final SoapController controller;
		/**
		 * processSoapRequest sets this to "default" before parsing; HeaderMatcher.characters
		 * replaces it.
		 */
		private String userId;
		/**
		 * SoapMethodMatcher fills this list in Body order, and processSoapRequest reads it after
		 * parsing ends.
		 */
		private final List<XmlDocument> methodResults = new ArrayList<XmlDocument>();

		private SoapStateObject(final SoapService service, final SoapController controller)
		{
			this.service = service;
			this.controller = controller;
		}

		public SoapService getService()
		{
			return this.service;
		}

		public SoapController getController()
		{
			return this.controller;
		}
		public String getUserId()
		{
			return this.userId;
		}

		public void setUserId(final String userId)
		{
			this.userId = userId;
		}

		public void addMethodResult(final XmlDocument result)
		{
			this.methodResults.add(result);
		}

		public List<XmlDocument> getMethodResults()
		{
			return this.methodResults;
		}
	}

	/**
	 * Buffers the markup under Body in domString, through the base DomMatcher, and turns each
	 * complete child element into one controller call.
	 */
	private final class SoapMethodMatcher extends Simple_xpath_matcher.DomMatcher
	{
		final private SoapStateObject stateObject;

		public SoapMethodMatcher(final SoapStateObject stateObject)
		{
			this.stateObject = stateObject;
		}

		@Override
		protected void endElement(final String uri, final String local_name, final String qName)
		{
			try {
				// The base matcher handles the end tag before level and domString are read below.
				super.endElement(uri, local_name, qName);

				if (this.level == 1) // request is complete
				{
					// Each request is parsed into its own document, and the same controller from
					// stateObject serves every request in the envelope.
					final XmlDocument xmlRequest = Xml.load(this.domString.toString(), Xml.DocumentType.TINY_TREE);
					final XmlDocument xmlResult = this.stateObject.controller.call(this.stateObject.getUserId(), xmlRequest);
					this.stateObject.addMethodResult(xmlResult);

					// Clearing the buffer lets the next sibling request start from empty text
					// instead of following this request's markup.
					this.domString.setLength(0); // erase buffer
				}

			}
			catch (final Exception e) {
				// This override declares no checked exceptions, so failures from loading and from
				// the controller are wrapped unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Copies text content into the shared state as the user id.
	 */
	private static class HeaderMatcher extends managed_data.Simple_xpath_matcher
	{
		private final SoapStateObject stateObject;

		private HeaderMatcher(final SoapStateObject stateObject)
		{
			this.stateObject = stateObject;
		}

		@Override
		protected void characters(final char[] ch, final int start, final int length)
		{
			final String result = new String(ch, start, length);

			// Each characters call replaces the user id with just this chunk, so if the parser
			// delivers the text in pieces, the last piece is kept.
			this.stateObject.setUserId(result);
		}
	}

	/**
	 * Alternative handler on a namespace-aware SAXParser. It checks the envelope structure itself
	 * and rebuilds each request element as text. Controller calls happen during parsing, and the
	 * response is written into responseBuffer when the root element closes.
	 */
	@SuppressWarnings("unused")
	private final class SoapRequestSaxHandler extends DefaultHandler
	{
		//tags
		private final String SOAP_ENVELOPE = "{http://schemas.xmlsoap.org/soap/envelope/}Envelope",
							 SOAP_HEADER = "{http://schemas.xmlsoap.org/soap/envelope/}Header",
							 SOAP_BODY = "{http://schemas.xmlsoap.org/soap/envelope/}Body"; 

		/**
		 * Controller results, in the order their requests closed.
		 */
		private final List<XmlDocument> soapCallResults = new ArrayList<XmlDocument>();
		/**
		 * Written once in endElement when the root closes, then closed and returned by handle.
		 */
		private final ByteBuffer responseBuffer = new ByteBuffer();
		private String userId;
		/**
		 * Method name of the open request with the service prefix, for example "sync:Insert", or
		 * null between requests.
		 */
		private String currentMethod;
		/**
		 * Rebuilt request markup rooted at <Request>. It is set and cleared together with
		 * currentMethod, so it is non-null exactly while a request is open.
		 */
		private StringWriter methodContent;
		private SoapService soapService;
		private SoapController soapController;
		/**
		 * Expanded names of the open elements; its size is the current depth, which is zero before
		 * the root opens and after it closes.
		 */
		private final Stack<String> parentTags = new Stack<String>();

		/**
		 * soapService must be set before parsing starts, because createMethodUri reads its
		 * namespace and prefix for every element.
		 */
		public InputStream handle(final SoapService soapService, final String controllerNameOrNull, final InputStream input)
		{
			try {
				//determine the correct controller
				this.soapService = soapService;
				this.soapController = soapService.getController(controllerNameOrNull);
				if(this.soapController == null) {
					throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_CONTROLLER_NOT_FOUND", controllerNameOrNull));
				}

				//create parser
				final SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness gives startElement a uri and a local name, from which the
				// {uri}local names compared against the SOAP constants are built.
				factory.setNamespaceAware(true);
				//do not resolve external entities from the request
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				final SAXParser parser = factory.newSAXParser();

				//start parsing
				parser.parse(input, this);

				//return results
				this.responseBuffer.close();
				return this.responseBuffer.asInputStream();
			}
			catch(final SAXParseException e) {
				Assert.debug(e);
				return makeSoapFaultResult("BAD_REQUEST", SoapErrorTable.getString("MSG_INVALID_XML"));
			}
			catch(final SoapException e) {
				Assert.debug(e);
				// Unlike processSoapRequest, this path passes the exception's detail entries into
				// the fault.
				return makeSoapFaultResult(e.getFaultCode(), e.getFaultString(), e.getDetails());
			}
			catch(final Exception e) {
				Assert.debug(e);
				return makeSoapFaultResult("UNKNOWN_ERROR", SoapErrorTable.getString("MSG_UNKNOWN_ERROR"));
			}
		}

		/**
		 * Overload for faults without details; it passes null as the detail collection.
		 */
		private InputStream makeSoapFaultResult(final String faultCodeString, final String faultMessageString)
		{
			return makeSoapFaultResult(faultCodeString, faultMessageString, null);
		}
		
		private InputStream makeSoapFaultResult(final String faultCodeString, final String faultMessageString, final Collection<SoapException.DetailEntry> details)
		{
			//construct SoapDetails
			final XmlDocument faultMessage = AbstractImaSyncSoapController.createSoapFaultMessage(faultCodeString, faultMessageString, details);
			final XmlDocument soapXmlDocument = SoapRequestHandler.wrapSoapEnvelope(faultMessage.getRootElement());

			//write it to given OutputStream
			final ByteBuffer buffer = new ByteBuffer();
			soapXmlDocument.serialize(buffer.asOutputStream(), true);
			buffer.close();

			return buffer.asInputStream();
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attrs) throws SAXException
		{
			//uri = namespace, localName = current tag name
			final String currentTagExpanded = String.format("{%s}%s", uri, localName);

			//request must be inside a soap envelope
			if(this.parentTags.size() == 0 && !SOAP_ENVELOPE.equals(currentTagExpanded)) {
				throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_INVALID_SOAP_ROOT"));
			}

			//tags must match order
			if(SOAP_BODY.equals(currentTagExpanded) && !SOAP_ENVELOPE.equals(this.parentTags.peek()) ||
				SOAP_HEADER.equals(currentTagExpanded) && !SOAP_ENVELOPE.equals(this.parentTags.peek())) {
				// peek is never called on an empty stack: at the root the tag must be Envelope, so
				// both the Body and Header tests fail before peek is evaluated.
				throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_INVALID_SOAP_STRUCTURE"));
			}

			//header must be a direct child of envelope
			if(SOAP_HEADER.equals(currentTagExpanded) && !SOAP_ENVELOPE.equals(this.parentTags.peek())) {
				throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_INVALID_SOAP_STRUCTURE"));
			}

			//if a method is already started or we are currently not in method context add arguments inside content
			final String uriLocalName = createMethodUri(uri, localName);
			// Inside a request, every nested element is written as a bare opening tag with its
			// local name only, even one whose name ends in Request; prefixes and attributes are
			// not carried over.
			if((this.currentMethod != null || uriLocalName == null) && this.methodContent != null) {
				this.methodContent.write("<" + localName + ">");
			}
			else if(this.currentMethod == null && uriLocalName != null) {
				//start a new method
				this.currentMethod = uriLocalName;
				this.methodContent = new StringWriter();
				this.methodContent.write("<Request>");
			}

			//push current element
			this.parentTags.push(currentTagExpanded);
		}

		/**
		 * Popping first means parentTags.size() below already excludes the closing element, so it
		 * is zero exactly when the root closes.
		 */
		@Override
		public void endElement(final String uri, final String local_name, final String qName) throws SAXException
		{
			//pop last element
			this.parentTags.pop();

			try {
				//if a method is already started or we are currently not in method context add arguments inside content
				final String uriLocalName = createMethodUri(uri, local_name);
				// A closing tag that maps to the open method name ends the request: the markup is
				// closed, loaded as a JAXP tree and passed with userId to the controller, and then
				// both fields are reset for the next request.
				if(uriLocalName != null && uriLocalName.equals(this.currentMethod)) {
					this.methodContent.append("</Request>");
					final XmlDocument xmlRequest = Xml.load(this.methodContent.toString(), Xml.DocumentType.JAXP_TREE);
					final XmlDocument xmlResult = this.soapController.call(this.userId, xmlRequest);
					this.soapCallResults.add(xmlResult);

					//erase content
					this.methodContent = null;
					this.currentMethod = null;
				}
				else if(this.methodContent != null) {
					//add argument
					this.methodContent.write("</" + local_name + ">");
				}
			}
			catch(final IOException e) {
				// An IOException only goes to Assert.debug, and parsing continues.
				Assert.debug(e);
			}

			//end of tree? -> send result
			if(this.parentTags.size() == 0) {
				// An envelope that held no request elements ends with this BAD_REQUEST
				// SoapException instead of a response.
				if(this.soapCallResults.size() == 0) {
					throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_SOAP_REQUEST_NOT_FOUND"));
				}
				else {
					//move all method results in correct soap envelope
					final XML_element[] responseElements = new XML_element[this.soapCallResults.size()];
					for (int i = 0; i < this.soapCallResults.size(); i++) {
						responseElements[i] = this.soapCallResults.get(i).getRootElement();
					}

					//write result 
					wrapSoapEnvelope(responseElements).serialize(this.responseBuffer.asOutputStream(), true);
				}
			}
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) throws SAXException
		{
			// Only text inside a request is kept. It is escaped so that characters such as < and &
			// stay text when methodContent is parsed again.
			if(this.methodContent != null) {
				//escape written content
				this.methodContent.write(Entities.XML.escape(ch, start, length));
			}
		}

		/**
		 * Maps an element to a method name only when it is in the service's default namespace and
		 * its local name ends with "Request". Example: "InsertRequest" has length 13; dropping the
		 * 7 characters of the suffix leaves "Insert", which is returned as "sync:Insert" for the
		 * prefix "sync". Any other element yields null.
		 */
		private String createMethodUri(final String uri, final String localName)
		{
			//ignore namespaces that don't belong to us
			if(this.soapService.getDefaultNamespaceUri().equals(uri) && localName.endsWith("Request")) {
				//here it could become ambiguous when other namespaces than only the default one are used
				return this.soapService.getDefaultNamespacePrefix() + ":" + localName.substring(0, localName.length() - "Request".length());
			}

			//here we could add a check if "unknown" prefixes occur 
			return null;
		}
	}
}
