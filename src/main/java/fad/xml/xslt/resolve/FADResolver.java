/*
 * Answers calls made from XSL transformations through the resolver base class; each public method
 * reads its arguments with getParameter and returns an XML string, an XmlDocument, a UI document
 * or null. getRelated gathers the distinct ids reached over a named relation and writes them as r
 * elements inside res. field builds an XQuery over an entity's data file and returns its distinct
 * values. getDialog returns a UI document, or a Result document of copied nodes, and getSession
 * writes the UI document's session map as elements. Boolean answers share the RETURN_TRUE and
 * RETURN_FALSE strings.
 */
package fad.xml.xslt.resolve;

import fad.lang.Resources;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Strings;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_id_list_to_document_list;
import managed_data.Managed_relation_list;
import managed_data.Managed_ui_document;
import managed_data.Managed_xsl_uri_resolver;
import managed_data.Persistent_store;
import managed_data.Query_persistent_store;

import ixrerix.XML_node;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * implements the fad:* resolver
 */
public class FADResolver
    extends Managed_xsl_uri_resolver {

  /**
   * Boolean answers are wrapped in an r element so the stylesheet receives an XML fragment, e.g.
   * "<r>true</r>".
   */
  public static String RETURN_TRUE = "<r>" + Boolean.TRUE.toString() + "</r>";
  public static String RETURN_FALSE = "<r>" + Boolean.FALSE.toString() + "</r>";

  public FADResolver(Object context) {
    super(context);
  }

  /**
   * Stores the resolver's own document, or the one loaded when the id parameter is not empty, and
   * answers RETURN_TRUE once store returns.
   */
  @Deprecated
  public Object store() throws Managed_exception {
    Managed_document doc = getMNDocument();
    String id = getParameter("id");
    if (!Strings.isEmpty(id)) {
      doc = Managed_document.load(id);
    }
    doc.store(File_line.file_line("FADResolver"));
    return RETURN_TRUE;
  }

  /**
   * Implements fad:getRelated('relation', 'doc')
   * if doc is empty then the relation of the resolver's document is
   * listed.
   * @return Object
   */
  public Object getRelated() {
    long start = System.currentTimeMillis();
    try {
      String relationName = getParameter("relation");
      String id=getParameter("doc");
      Managed_document_id doc_id = null;
      Managed_document doc;
      // An Invalid_document_id_error raised anywhere in this try is swallowed by the catch below,
      // and the method then returns null.
      doc_id = new Managed_document_id(id);
      doc = getMNDocument();
      // With an empty doc parameter the resolver's own document is kept; otherwise the document is
      // loaded by its id.
      if(!"".equals(id)) doc= Managed_document.load(doc_id);
      List list;
      // The HashSet drops duplicate ids, so a document reached twice is listed once, and the
      // output order is not fixed.
      Set result = new HashSet();

      // Three list kinds are handled below; any other kind leaves the set empty and produces an
      // empty res element.
      list = doc.getRelational(relationName);
      if (list instanceof Managed_document) {
        result.add( ( (Managed_document) list).id());
      }
      else if (list instanceof Managed_id_list_to_document_list) {
        Managed_id_list_to_document_list document_list = (Managed_id_list_to_document_list) list;
        Managed_document val;
        for (int j = 0; j < document_list.size(); j++) {
          val = document_list.get(j);
          // Null entries of the id-to-document list are skipped rather than written.
          if (val != null) {
            result.add(val.id());
          }
        }
      }
      else if (list instanceof Managed_relation_list) {
        Managed_relation_list rl = (Managed_relation_list) list;
        for (int j = 0; j < rl.size(); j++) {
          result.add(rl.get_as_id(j));
        }
      }
      StringBuffer sb = new StringBuffer();
      // The XML declaration uses the default store's encoding when that store is a query store,
      // and UTF-8 otherwise.
      String encoding="UTF-8";
      Managed_context context = Managed_context.getDefaultContext();
      Persistent_store ps = context.getDefaultPersistentStore();
      if(ps instanceof Query_persistent_store) {
        encoding = ((Query_persistent_store) ps).getDefaultEncoding();
      }
      sb.append("<?xml version=\"1.0\" encoding=\""+encoding+"\"?>");
      sb.append("<res>");
      for (Iterator it = result.iterator();it.hasNext(); ) {
        sb.append("<r>");
        sb.append( (Managed_document_id) it.next());
        sb.append("</r>");
      }
      sb.append("</res>");
      SystemUtil.logger.info("getRelated id="+doc.getId()+" relation="+relationName+" count="+result.size());
      return sb.toString(); // XML required !
    }
    catch(Invalid_document_id_error e) {
      // Silently ignore that the id is empty . That is a context issue.
    } catch (Exception x) {
      // Any other failure is rethrown unchecked so that the transformation sees it.
      throw new RuntimeException(x);
    }
    finally {
      // Runs on every exit, so the duration in milliseconds is logged for the null and exception
      // paths too.
      long duration = System.currentTimeMillis()-start;
      SystemUtil.logger.info("getRelated "+duration);
    }
    return null;
  }

  public Object field() throws IOException, Managed_exception {
    String fieldName = getParameter("fieldName");
    String xpath = getParameter("xpath");
    String entityName = getParameter("entityName");
    // drop the first two steps of the xpath
    String[] xpa = xpath.split("/");
    // The split keeps a leading empty part, so for "/a/b/c/d" the parts are "", "a", "b", "c", "d"
    // and starting at index 2 gives "b/c/d".
    StringJoiner sj = new StringJoiner("/");
    for(int i=2;i<xpa.length;i++) sj.add(xpa[i]);
    xpath=sj.toString();
    StringWriter sw=new StringWriter();
    XML_writer w=new XML_writer(sw);
    String qu="";
    qu+="<"+fieldName+">";
    // For entity "Person" the query reads /db/ima/Person/person.xml, follows Person/Person/ plus
    // the trimmed xpath, and wraps each distinct value in r inside an element named after
    // fieldName.
    qu+="{for $r in distinct-values(doc('/db/ima/"+entityName+"/"+entityName.toLowerCase();
    qu+=".xml')/"+entityName+"/"+entityName+"/"+xpath+") return <r>{$r}</r>}";
    qu+="</"+fieldName+">";
    qu+="";
    XmlDocument doc = Managed_context.getDefaultContext().getFirstQueryService().
        queryDocument(qu);
    w.writeStartDocument();
    w.write_xml_string(doc.serialize());
    return sw.toString();
  }

  /**
   * Implements fad:getDialog. Returns the UI document of the target or of
   * the document given by id; if a path is given, a Result document holding
   * copies of the matching nodes is returned instead. Returns null if the
   * managed document is no Managed_document.
   */
  public Object getDialog() throws Managed_exception {
    if (!(getManagedDocument() instanceof Managed_document)) {
      return null;
    }
    Managed_ui_document gdoc;
    String id = getParameter("id");
    if (id.length() > 0) {
      try {
        Managed_document mdo = Managed_document.load(id);
        gdoc = mdo.create_ui_document();
      }
      catch(Exception x) {
        // A failure to load the document or to build its UI document is logged through
        // Assert.debug and yields null.
        Assert.debug(x);
        return null;
      }
    }
    else {
      // Without an id the UI document is built from the resolver's target.
      gdoc = ((Managed_document) getTarget()).create_ui_document();
    }
    String path = getParameter("path");
    if (path.length() > 0) {
      List result;
      result = gdoc.xpath(path);
      try {
        XmlDocument domdoc = 
            Xml.load("<Result/>",Xml.DocumentType.JAXP_TREE);
        for (int i = 0; i < result.size(); i++) {
          XML_node node = (XML_node)result.get(i);
          node = node.copy();
          domdoc.getRootElement().append_child(node);
        }
        return domdoc;
      }
      catch (Exception x) {
        // If building the Result document fails, the whole UI document is returned instead of the
        // matches.
        Assert.debug(x);
        return gdoc;
      }
    }
    return gdoc;
  }

  public Object isDebugMode() {
    return (SystemUtil.isDebugMode()) ? RETURN_TRUE : RETURN_FALSE;
  }

  public Object getSession() throws Exception {
    StringWriter w = new StringWriter();
    XML_writer xw = new XML_writer(w);
    xw.writeStartDocument();
    xw.writeStartElement("Session");
    Managed_ui_document gdoc =
            (Managed_ui_document) getManagedDocument();
    Map<?, ?> session = gdoc.getSession();
    for(Map.Entry<?, ?> me : session.entrySet()) {
      xw.writeElementString((String) me.getKey(), (String) me.getValue());
    }
    xw.writeEndElement();
    xw.close();
    return w.toString();
  }

  /**
   * Looks up a resource relative to this class and wraps its absolute path as an AtomicValue;
   * returns null when the resource has no file or reading it fails.
   */
  protected XSL_transformer.AtomicValue getAbsoluteFile(String ref) {
    try {
      File iconFile = Resources.getResourceAsFile(FADResolver.class, ref);
      if (iconFile == null) {
        return null;
      }
      return new XSL_transformer.AtomicValue(iconFile.getAbsolutePath());
    }
    catch (IOException ex) {
      Assert.debug(ex);
    }
    return null;
  }
}
