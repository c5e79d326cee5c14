package ima.sync.adapter.soap;

import fad.collection.BidirectionalHashMap2;
import fad.collection.BidirectionalMap;
import fad.swingXt.binding.data.Converters;
import fad.swingXt.binding.data.Meta_data;
import fad.util.DateUtil;
import fad.xml.XPathTokenizer;

import fusion.lang.Objects;
import fusion.lang.Strings;

import ima.sync.adapter.app.ImaSyncContext;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import managed_data.ManagedRelationDescription;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_meta_data;
import managed_data.Managed_relation_list;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * Converts between global managed documents and flat client XML entities, using pairs of global
 * and client configurations.
 */
public class EntityManager {

  protected final ImaSyncContext imaSyncContext;
  protected final BidirectionalMap<Managed_configuration, Managed_configuration> configurations;

  public static class ConfigurationPair {
    public Managed_configuration globalConfiguration;
    public Managed_configuration clientConfiguration;

    public ConfigurationPair(Managed_configuration globalConfiguration, Managed_configuration clientConfiguration) {
      this.globalConfiguration = globalConfiguration;
      this.clientConfiguration = clientConfiguration;
    }
  }

  /**
   * Each pair maps a global configuration to its client configuration. The bidirectional map lets
   * either side be looked up from the other.
   */
  public EntityManager(ImaSyncContext imaSyncContext, ConfigurationPair... configPairs) {
    this.imaSyncContext = imaSyncContext;
    configurations = new BidirectionalHashMap2<Managed_configuration, Managed_configuration>();
    for (ConfigurationPair configPair : configPairs) {
      configurations.put(configPair.globalConfiguration, configPair.clientConfiguration);
    }
  }

  public XmlDocument convertImaToClientEntity(Managed_document document, ClientId id) throws Exception {
    Managed_configuration clientConfiguration = getClientConfiguration(document.configuration());
    XmlDocument result = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
    XML_element rootElement = result.append_element(clientConfiguration.entity_base_name());
    List<Managed_meta_data> fields = clientConfiguration.getMetaDataList();
    // Only the fields the configuration declares become client elements: its own meta data (id,
    // config, description, ...; index -1, after the declared ones) do not. convertClientToImaEntity
    // skips the same, so keep both in step.
    for (Managed_meta_data field : fields) {
      // Without an id, the Id field is left out entirely.
      if (field.getIndex() < 0 || id == null && "Id".equals(field.getName())) {
        continue;
      }

      String value = document.xpath_val(field.getPath());
      // Empty values produce no element, so the client cannot tell an empty field from an absent
      // one.
      if (!Strings.isEmpty(value)) {
        String encodedValue;
        // Reference fields are mapped through the id storage to the client id, and only its
        // numeric short part is sent. A missing mapping aborts the whole conversion.
        if (Managed_document.class.isAssignableFrom(field.getElementClass())) {
          String referencedEntityId = imaSyncContext.getIdMappingStorage().findClientId(value);
          if (referencedEntityId == null) {
            throw new RuntimeException(String.format("Did not found entry for id %s.", value));
          }
          encodedValue = new ClientId(referencedEntityId).shortVersion();
        } else {
          encodedValue = encode(value, field);
        }
        rootElement.append_element(field.getName()).appendText(encodedValue);
      }
    }

    // This relies on the document's Id path holding a value, because empty fields produce no
    // element above for xpath_elem to find.
    if (id != null) {
      result.xpath_elem("/*/Id").setText(id.shortVersion());
    }

    return result;
  }

  public Managed_document convertClientToImaEntity(XmlDocument xmlDocument, Managed_document_id globalId) throws Exception {
    Managed_document document = imaSyncContext.getDocumentContext().load(globalId);

    Managed_configuration clientConfiguration = getClientConfiguration(xmlDocument.getRootElement().getName());
    // A TRANSIENT load result is replaced by a new document created from the global configuration
    // matching the client root element, assigned to the context in place of the one load
    // registered (the context stores it, and hands it out from then on).
    if (document.state() == Managed_document.StateType.TRANSIENT) {
      document = getGlobalConfiguration(clientConfiguration).create(globalId).assign(imaSyncContext.getDocumentContext());
    }

    List<Managed_meta_data> fields = clientConfiguration.getMetaDataList();
    XML_element rootElement = xmlDocument.getRootElement();
    // The document is made RICH before its XML is copied. Fields are written into the copy, which
    // is then set back as the root, and refresh_fields makes the field values follow the new XML.
    document.turn_into(Managed_document.StateType.RICH);
    XmlDocument documentCopy = Xml.load(document.toXml(), Xml.DocumentType.JAXP_TREE);
    for (Managed_meta_data field : fields) {
      // The Id is never taken from the client body; the globalId passed in decides identity.
      if (field.getIndex() < 0 || "Id".equals(field.getName())) {
        continue;
      }

      XML_element fieldElement = rootElement.xpath_elem(field.getName());
      // Missing or empty elements are skipped, so a client cannot clear a field by sending it
      // empty.
      if (fieldElement == null || Strings.isEmpty(fieldElement.text())) {
        continue;
      }

      if (Managed_document.class.isAssignableFrom(field.getElementClass())) {
        storeReference(documentCopy, field.getName(), field.getPath(), fieldElement.text(), document.configuration());
      } else {
        String value = decode(fieldElement.text(), field);
        String query = field.getPath();
        // Missing path elements are created, so values for fields absent from the stored document
        // can still be written.
        XML_node node = queryAndCreateNode(documentCopy.getRootElement(), query);
        node.setText(value);
      }
    }
    document.xml_root_element(documentCopy);
    document.refresh_fields(document.xml_root_element());
    document.setChanged();
    return document;
  }

  public Managed_configuration getGlobalConfiguration(Managed_configuration clientConfig) {
    return configurations.findKey(clientConfig);
  }

  public Managed_configuration getGlobalConfiguration(Managed_document_id globalId) throws Managed_exception {
    return imaSyncContext.getDocumentContext().load(globalId).configuration();
  }

  public Managed_configuration getClientConfiguration(Managed_configuration globalConfig) {
    return configurations.findValue(globalConfig);
  }

  public Managed_configuration getClientConfiguration(String baseEntityName) {
    // This is a linear search over the client configurations by entity base name, and it returns
    // null when none matches.
    for (Managed_configuration configuration : configurations.toMap().values()) {
      if (configuration.entity_base_name().equals(baseEntityName)) {
        return configuration;
      }
    }
    return null;
  }

  public Set<Managed_configuration> getAllGlobalConfigurations() {
    Set<Managed_configuration> result = new HashSet(configurations.size());
    for (Managed_configuration configuration : configurations.toMap().keySet()) {
      result.add(configuration);
    }
    return result;
  }

  private void storeReference(XmlDocument documentCopy, String fieldName, String path, String clientRefId, Managed_configuration globalConfiguration) throws Exception {
    // The relation name is taken from the predicate of the field path, e.g. [@relation='name']
    String predicate = path.substring(path.indexOf('[') + 1, path.indexOf(']'));
    // For example, the predicate "@relation = 'owner'" yields relation name "owner". The path must
    // contain a bracketed predicate, otherwise substring throws.
    String relationName = predicate.substring(predicate.indexOf('=') + 1).trim().replace("'", "");
    String refEntityConfigurationPath = globalConfiguration.getRelationInfo(relationName).configuration_path(relationName);
    Managed_configuration refEntityConfiguration = Managed_configuration.config_by_path(refEntityConfigurationPath);
    Managed_configuration refClientConfiguration = getClientConfiguration(refEntityConfiguration);
    // The client id is rebuilt in long form: entity "Person" and ref "000003" give
    // "Person/000003", the form used for the lookup below.
    String clientId = refClientConfiguration.entity_base_name() + "/" + clientRefId;
    XML_element reference = documentCopy.xpath_elem(path);
    // If no matching Reference exists, one is appended under References (which is created when
    // absent) and tagged with the relation name.
    if (reference == null) {
      reference = documentCopy.xpath_elem("/*/References");
      if (reference == null) {
        reference = documentCopy.getRootElement().append_element("References");
      }
      reference = reference.append_element("Reference");
      reference.attr_val("relation", relationName);
    }

    String globalRefId = imaSyncContext.getIdMappingStorage().findGlobalId(clientId);
    // An unknown reference fails with REF_ID_NOT_FOUND. The copy holding the new Reference is then
    // never written back to the document.
    if (globalRefId == null) {
      throw new SoapException(SoapErrorTable.CODE_REF_ID_NOT_FOUND, SoapErrorTable.getString(SoapErrorTable.MSG_REFERENCE_NOT_FOUND, clientRefId, fieldName), "Id", clientRefId, "Field", fieldName);
    }
    reference.attr_val("id", globalRefId);
  }

  /**
   * Returns all document IDs of a document's references to other documents in global format.
   *
   * @param globalId the ID of the document to search for referenced documents
   * @return all document IDs of a document's references to other documents in global format
   * @throws Exception
   */
  public Set<String> getReferencedIds(Managed_document_id globalId) throws Exception {
    return getAllReferences(globalId, true, false);
  }

  /**
   * Returns all document IDs in global format of all document described by a document's relations to others.
   *
   * @param globalId the ID of the document to search for referencing documents
   * @return all document IDs in global format of all document referencing this one
   * @throws Exception
   */
  public Set<String> getReferencingIds(Managed_document_id globalId) throws Exception {
    return getAllReferences(globalId, false, true);
  }

  /**
   * Returns all document IDs of a document's references to other documents and references of other documents to this one in global format.
   *
   * @param globalId the ID of the document to search for referenced and referencing documents
   * @return all document IDs of a document's references to other documents and references of other documents to this one in global format
   * @throws Exception
   */
  public Set<String> getAllReferences(Managed_document_id globalId, boolean includeReferencedIds, boolean includeReferencingIds) throws Exception {
    // The set removes duplicates when the same id is found more than once.
    Set<String> references = new HashSet<String>();
    Managed_document document = imaSyncContext.getDocumentContext().load(globalId);

    // Get referenced ids
    if (includeReferencedIds) {
      for (XML_node refId : document.xpath("/*/References/Reference")) {
        references.add(refId.xpath_text("@id"));
      }
    }

    // Get referencing ids
    if (includeReferencingIds) {
      for (ManagedRelationDescription descr : document.configuration().getRelationInfos()) {
        Object relationList = document.get(descr.getName());
        // Relation values that are not a Managed_relation_list are ignored.
        if (relationList instanceof Managed_relation_list) {
          for (Managed_document relation : (Managed_relation_list) relationList) {
            references.add(relation.id().absolute_id());
          }
        }
      }
    }
    return references;
  }

  protected static String encode(String value, Meta_data field) {
    if (field.getElementClass() == Date.class) {
      // The converter class is compared exactly, so subclasses fall through and the value passes
      // unchanged.
      if (field.getConverter().getClass() == Converters.DateTimeConverter.class) {
        return DateUtil.formatZeit("yyyy-MM-dd'T'HH:mm:ss.S", (Date) Objects.cast(field.getConverter().decode(null, value)));
      } else if (field.getConverter().getClass() == Converters.DateConverter.class) {
        return field.getConverter().encode(null, (Date) Objects.cast(field.getConverter().decode(null, value)));
      }
    }

    return value;
  }

  protected static String decode(String value, Meta_data field) {
    if (field.getElementClass() == Date.class) {
      if (field.getConverter().getClass() == Converters.DateTimeConverter.class) {
        // This is the inverse of encode. The client value in yyyy-MM-dd'T'HH:mm:ss.S is parsed and
        // stored as yyyy-MM-dd HH:mm:ss, dropping the fraction.
        return DateUtil.formatZeit("yyyy-MM-dd HH:mm:ss", (Date) Objects.cast(field.getConverter().decode("yyyy-MM-dd'T'HH:mm:ss.S", value)));
      } else if (field.getConverter().getClass() == Converters.DateConverter.class) {
        return field.getConverter().encode(null, (Date) Objects.cast(field.getConverter().decode(null, value)));
      }
    }

    return value;
  }

  /**
   * Returns the existing node, or walks the path token by token, appending missing elements. A
   * non-element token such as an attribute ends the walk with a plain lookup, which may return
   * null.
   */
  protected static XML_node queryAndCreateNode(XML_element rootElement, String query) {
    XML_node result = rootElement.xpath_node(query);
    if (result == null) {
      result = rootElement;
      XPathTokenizer crawler = new XPathTokenizer(query);
      XPathTokenizer.XPathToken token;
      while ((token = crawler.findNextToken()) != null) {
        if (token.getType() != XPathTokenizer.XPathToken.TokenType.ELEMENT) {
          return result.xpath_node(token.getXPath());
        }
        XML_node newResult = result.xpath_elem(token.getXPath());
        if (newResult == null) {
          // Index 0 means no position, so exactly one element is appended (i runs from -1 to 0).
          // Otherwise, siblings are appended up to the position: index 3 with 1 existing sibling
          // appends 2.
          int i = (token.getIndex() == 0) ? -1 : result.xpath(token.getName()).size();
          for (; i < token.getIndex(); i++) {
            newResult = ((XML_element) result).append_element(token.getName());
          }
        }
        result = newResult;
      }
    }
    return result;
  }

}
