/*
 * Dispatches ImaSync SOAP requests to abstract hooks that a subclass implements. call takes the
 * operation from the request root's local name, and handleMethod checks the namespace, gets the
 * user from getUser and runs the matching hook. Any documents the hook returns are wrapped under a
 * "<name>Response" element. Both the incoming and the outgoing message pass through
 * translateMessage, which rewrites element prefixes. Failures inside the dispatch come back as a
 * Fault document rather than as an exception.
 */
package ima.sync.adapter.soap.impl;

import ima.sync.adapter.soap.ClientId;
import ima.sync.adapter.soap.SoapController;
import ima.sync.adapter.soap.SoapErrorTable;
import ima.sync.adapter.soap.SoapException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * implements SoapController interface for
 * Generic Dispatching of ImaSync SOAP Methods.
 * To use: Subclass and implement all abstract methods.
 */
public abstract class AbstractImaSyncSoapController<T> implements SoapController {


	/**
	 * For example, a root named "InsertRequest" selects "Insert", and the reply root is
	 * "InsertResponse". Only the hooks' return values fill the reply, so Sync, Insert, Update,
	 * Delete and ModificationSucceeded answer with an empty response element.
	 */
	public XmlDocument call(String adapterName, XmlDocument soapRequest) {
		try {
			try {
				// first: get name for this call. it has to be the name of an existing ImaSync-SOAP-Method
				String methodName = soapRequest.getRootElement().getLocalName();
				// A root without the suffix is refused before any user lookup or dispatch happens.
				if (!methodName.endsWith("Request")) {
					throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_UNKNOWN_SOAP_REQUEST", methodName));
				}
				methodName = methodName.substring(0, methodName.length() - "Request".length());
				// The namespace is read from the untranslated request, because translation renames
				// the elements it copies.
				List resultDocuments = handleMethod(adapterName, soapRequest.getRootElement().getNamespaceUri(), methodName, translateMessage(soapRequest));

				String resultFunctionName = methodName + "Response";
				XmlDocument result = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
				XML_element functionElem = result.append_element(resultFunctionName);
				// Result roots are appended in the order the hook returned them.
				for (Object resultDocument : resultDocuments) {
					functionElem.append_child(((XmlDocument) resultDocument).getRootElement());
				}
				return translateMessage(result);
			} catch (SoapException e) {
				throw e;
			} catch (java.lang.Throwable e) {
				throw new SoapException("UNKNOWN_ERROR", SoapErrorTable.getString("MSG_UNKNOWN_ERROR"));
			}
		} catch (SoapException e) {
			return createSoapFaultMessage(e.getFaultCode(), e.getFaultString(), e.getDetails());
		}
	}


	public static XmlDocument createSoapFaultMessage(String code, String reason) {
		return createSoapFaultMessage(code, reason, null);
	}


	/**
	 * The FaultDetails element is added only for a non-null, non-empty collection. Each entry
	 * becomes a child element named after the entry's name, with the entry's value as its text.
	 */
	public static XmlDocument createSoapFaultMessage(String code, String reason, Collection<SoapException.DetailEntry> details) {
		XmlDocument result = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
		XML_element faultElem = result.append_element("Fault");
		faultElem.append_element("FaultCode").setText(code);
		faultElem.append_element("FaultString").setText(reason);
		if ((details != null) && (details.size() > 0)) {
			XML_element errorDetailsElement = faultElem.append_element("FaultDetails");
			for (SoapException.DetailEntry detailEntry : details) {
				errorDetailsElement.append_element(detailEntry.name).appendText(detailEntry.value);
			}
		}
		// Translated like normal replies, so the fault elements carry the sync prefix too.
		return translateMessage(result);
	}




	//
	// message translation
	// in: message without any namespace prefixes
	// out: message with namespace prefix for namespace 'http://www.evvemex.net/sync': 'sync'

	private static XmlDocument translateMessage(XmlDocument source) {
		// Copies the whole tree into a new JAXP document and leaves the source unchanged.
		XmlDocument result = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
		translateElement(result, source.getRootElement());
		// The prefix is declared on the result only when the source root's name has no colon, that
		// is, when the translation added the prefix itself.
		if (!source.getRootElement().getName().contains(":"))
			result.attr_val("xmlns:sync", ImaSyncSoapService.NAMESPACE_URI);
		return result;
	}

	/**
	 * Any prefix is cut from the name first. An element whose prefix is not "sync" is emitted as
	 * "sync:<local>", for example "Person" becomes "sync:Person". One that is already prefixed
	 * "sync" is emitted bare, for example "sync:Insert" becomes "Insert".
	 */
	private static XML_element translateElement(XML_element parent, XML_element source) {
		String localName = source.getName();
		int iColonPos = localName.indexOf(':');
		if (iColonPos > -1) {
			localName = localName.substring(iColonPos + 1);
		}

		XML_element newElement;
		// outgoing message: add namespace prefix unless it already is 'sync'
		if (!ImaSyncSoapService.NAMESPACE_PREFIX.equals(source.getNamespacePrefix()))
			newElement = parent.append_element(ImaSyncSoapService.NAMESPACE_PREFIX + ":" + localName);
		// incoming message: don't add namespace specifier: the specifiers that are sent in the incoming message are referenced during parsing so use the same
		else
			newElement = parent.append_element(localName);
		// Attributes are copied by name and text, with no change to their names.
		List<XML_node> attributes = source.attributes();
		for (XML_node attribute : attributes) {
			newElement.attr_val(attribute.getName(), attribute.text());
		}
		List<XML_node> childNodes = source.child_nodes();
		// Text nodes are copied as text, and child elements are copied by recursion with the new
		// element as their parent.
		for (XML_node childNode : childNodes) {
			if (childNode.isText())
				newElement.appendText(childNode.text());
			else {
				newElement.append_child(translateElement(newElement, (XML_element) childNode));
			}
		}
		return newElement;
	}


	//
	// here all ImaSync SOAP-Methods ar dispatched
	//
	// return: list of return-elements, combined in one SOAP-Response message
	//
	private List<XmlDocument> handleMethod(String adapterName, String methodNamespace, String methodName, XmlDocument request) throws java.lang.Throwable {
		// The user is resolved before the namespace check, so a missing user is reported even for
		// a request in the wrong namespace.
		T user = getUser(adapterName);
		List<XmlDocument> result = new ArrayList<XmlDocument>();
		if (!ImaSyncSoapService.NAMESPACE_URI.equals(methodNamespace)) {
			throw new SoapException("BAD_REQUEST", SoapErrorTable.getString("MSG_SOAP_REQUEST_NOT_FOUND", methodName));
		}
		// A method name that matches no case reaches the default branch and produces an empty
		// response, not a fault.
		switch (methodName) {
			case "Sync":
				sync(user);
				break;
			case "Insert":
				// Each child element of the request root is one entity, handled in document order.
				for (XmlDocument rootElement : getEntityDocuments(request)) {
					entityAdded(user, rootElement);
				}
				break;
			case "Update":
				for (XmlDocument rootElement : getEntityDocuments(request)) {
					entityModified(user, rootElement);
				}
				break;
			case "Delete":
				for (XmlDocument rootElement : getEntityDocuments(request)) {
					entityDeleted(user, ClientId.fromDocument(rootElement));
				}
				break;
			case "Get":
				for (XmlDocument rootElement : getEntityDocuments(request)) {
					result.add(getEntity(user, ClientId.fromDocument(rootElement)));
				}
				break;
			case "GetNextModification": {
				// An empty or missing Entity element becomes null, which the hooks take to mean
				// every entity.
				String entityName = request.xpath_text("/*/Entity");
				if (entityName.length() == 0)
					entityName = null;
				XmlDocument modificationDocument = popNextModification(user, entityName);
				// A null from the hook means nothing is queued, and the response stays empty.
				if (modificationDocument != null)
					result.add(modificationDocument);
			}
			break;

			case "GetCount": {
				String entityName = request.xpath_text("/*/Entity");
				if (entityName.length() == 0)
					entityName = null;
				result.add(getCount(user, entityName));
			}
			break;

			case "ModificationSucceeded": {
				// The entity is the first child element of the request. When Skip is true, no
				// client id is built and null is passed.
				XML_element modifiedEntityElement = request.xpath_elem("/*/*[1]");
				boolean skip = request.xpath_bool("/*/Skip");
				modificationSucceeded(user, skip ? null : ClientId.fromDocument(Xml.load(modifiedEntityElement.serialize(), Xml.DocumentType.JAXP_TREE)), skip, request.xpath_text("/*/TransactionId"));
			}
			break;


			default:
				// No Method found.
				break;
		}
		return result;
	}


	//
	// implementation details
	//

	// acquire adapter user
	protected abstract T getUser(String adapterName);


	// convert list of entity-elements into list of entity-documents
	private static List<XmlDocument> getEntityDocuments(XmlDocument message) throws java.lang.Exception {
		// Each child is serialized and loaded again, so that every entity becomes a separate
		// document whose root is that element.
		List<XmlDocument> entityDocuments = new ArrayList<XmlDocument>();
		XML_element messageElem = message.getRootElement();
		List<XML_element> entityElems = messageElem.child_elements();
		for (XML_element entityElem : entityElems) {
			entityDocuments.add(Xml.load(entityElem.serialize(), Xml.DocumentType.JAXP_TREE));
		}
		return entityDocuments;
	}


	//
	// methods to be implemented by Subclasses
	//

	protected abstract void sync(T user) throws java.lang.Throwable;


	protected abstract void entityAdded(T user, XmlDocument entity) throws java.lang.Exception;


	protected abstract void entityModified(T user, XmlDocument entity) throws java.lang.Exception;


	protected abstract void entityDeleted(T user, ClientId clientId) throws java.lang.Exception;

	protected abstract XmlDocument getEntity(T user, ClientId key) throws java.lang.Exception;

	// return next modification on server
	// return null if no Modifications on server are in queue
	protected abstract XmlDocument popNextModification(T user, String entityName) throws java.lang.Exception;

	protected abstract void modificationSucceeded(T user, ClientId clientId, boolean skip, String transactionId) throws java.lang.Exception;


	protected abstract XmlDocument getCount(T user, String entityName) throws java.lang.Exception;

}
