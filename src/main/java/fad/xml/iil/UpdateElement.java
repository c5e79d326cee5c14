package fad.xml.iil;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.util.Assert;
import fad.xml.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * UpdateElement encapsulates everything in order to update the nodes at a
 * given path of an underlying (managed) document.
 */
public class UpdateElement extends InstructionElement {
   /**
    * The context is the document that's affected and to be updated.
    */
   private XmlDocument context;

   /**
    * The tasks that are currently subordinated under this update task, i.e.
    * childtask
    */
   private final List<UpdateElement> children = new ArrayList<UpdateElement>();

   /**
    * Path of the nodes to be updated.
    */
   private String path;

   /**
    * Contain the nodes that are supposed to be stored into the document. This
    * can either be a list of nodes, an attribute or even elements. This means
    * that either single element types or a new structure can be created and set
    * to a new path.
    */
   private XML_element contentNode;

   /**
    * @param _node
    * @param _map
    * @param _p
    */
   public UpdateElement(final XML_element _node, final Mapper _map,
         final Processor _p) {
      super(_node, _map, _p);
   }

   /**
    * UpdateElement is supposed save the contain element as its content node for
    * later update purposes.
    */
   @Override
   public Object instantiate() {
      // The element's own node is the default content for update.
      setContentNode(node());
      return this;
   }

   /**
    * Set the node that stands for the content(s) that potentially is supposed
    * to be updated in the underlaying document.
    * 
    * @param _e a flat version of a potentially complex tree
    */
   public void setContentNode(final XML_element _e) {
      this.contentNode = _e;
   }

   /**
    * Only childs that are not instance of UpdateElement are supported.
    */
   @Override
   protected boolean isChildELementSupported(final InstructionElement _component) {
      // Nested update elements are attached through childConnector, registered in init, instead.
      return !(_component instanceof UpdateElement);
   }

   /**
    * Add a task that serves as a childtask.
    * 
    * @param _task
    */
   public void addChildrenTask(final UpdateElement _task) {
      this.children.add(_task);
   }

   /**
    * Set the document to be updated.
    * 
    * @param _context a document that is used as context.
    */
   public void setContextDocument(final XmlDocument _context) {
      this.context = _context;
   }

   /**
    * Return the context document.
    * 
    * @return the document to be updated.
    */
   public XmlDocument getContextDocument() {
      return this.context;
   }

   /**
    * Stores a string reference to a path in the xml-tree.
    * 
    * @param _path path to the node(s) that's supposed to be updated.
    */
   public void setPath(final String _path) {
      this.path = _path;
   }

   /**
    * Return the string reference to xpath within a document.
    * 
    * @return string version of a xpath.
    */
   public String getPath() {
      return this.path;
   }

   /**
    * Return true if the 'store' attribute of the 'update' element is either
    * absent or set to true. A false is returned for all other cases.
    * 
    * @return whether or not to store the contens of the document.
    */
   public boolean isStoreEnabled() {
      final String _str = attr_val("store");
      if (_str.length() == 0) {
         return true;
      }
      return Types.bool(_str);
   }

   /**
    * Return true if the 'transform' attribute of the 'update' element is either
    * absent or set to true. A false is returned for all other cases.
    * 
    * @return whether or not the document is supposed to be transformed.
    */
   public boolean isTransformEnabled() {
      final String _str = attr_val("transform");
      if (_str.length() == 0) {
         return true;
      }
      return Types.bool(_str);
   }

   protected void update(final Managed_document _doc, final Object _obj) {
      // A null element is passed, and the owner document of the root element serves as fallback
      // context.
      this.update(null, _obj, _doc.xml_root_element().owner_document());
   }

   private void createPath(final String _path, final XML_element _root) {
      try {
         // Checked exceptions are wrapped so that update's catch logs them.
         XMLUtil.pathToXml(_root, _path, null);
      } catch (final Exception _ex) {
         throw new RuntimeException(_ex);
      }
   }

   /**
    * Update the nodes selected by the path in the context document with the
    * content node.
    * 
    * If the path does not exist and the 'make' attribute is not false, the
    * path is created first. Attributes and elements without element content
    * get the text of the content node. Otherwise the selected element is
    * replaced by the first content element if both have the same name and
    * namespace, else all content elements are appended to it. Child update
    * tasks are executed afterwards.
    * 
    * @param _element
    * @param _result
    * @param _context
    * @return whether the document was modified.
    */
   @SuppressWarnings("unchecked")
   protected boolean update(final InstructionElement _element,
         final Object _result, final XmlDocument _context) {
      boolean _modified = false;
      try {
         XmlDocument _ctx = getContextDocument();
         Object _res_p = _result;
         // A result converting to an element or document replaces the content node; otherwise the
         // content set in instantiate stays.
         _res_p = convert(_res_p, fad.xml.dom.Node.class);
         if (_res_p instanceof XML_element) {
            setContentNode((XML_element) _res_p);
         } else if (_res_p instanceof XmlDocument) {
            setContentNode(((XmlDocument) _res_p).getRootElement());
         }
         // A context document set through the 'document' attribute takes precedence over the
         // passed document.
         if (_ctx == null) {
            if (_context != null) {
               _ctx = _context;
            }
         }
         final String _path = getPath();
         final boolean _make = Types.bool(attr_val("make"), true);

         if ((_path != null) && (_path.length() > 0)) {
            List<XML_node> _list = null;
            boolean _notFound = true;

            // Each miss with 'make' not false creates the path and queries again. The loop ends
            // once nodes are found or creation is disabled.
            do {
               _list = _ctx.getRootElement().xpath(_path);
               _notFound = (_list == null) || (_list.size() == 0);
               if (_notFound && _make) {
                  createPath(_path, _ctx.getRootElement());
               } else {
                  break;
               }
            } while (_notFound);

            for (int i = 0; (_list != null) && (i < _list.size()); i++) {
               final XML_node _node = _list.get(i);
               // Attributes take the text of the content node and count as modified only when it
               // differs.
               if (_node.isAttribute()) {
                  final String _val = contentNode.text();
                  if (!_node.text().equals(_val)) {
                     _node.setText(_val);
                     _modified = true;
                  }
               } else if (_node instanceof XML_element) {
                  final List<XML_node> _al = contentNode.child_nodes();
                  final List<XML_element> _el = new ArrayList<XML_element>();
                  for (int k = 0; k < _al.size(); k++) {
                     final XML_node _n = _al.get(k);
                     if (_n instanceof XML_element) {
                        _el.add((XML_element) _n);
                     }
                  }
                  if (_el.size() == 0) {
                     final String _val = contentNode.text();
                     if (!_node.text().equals(_val)) {
                        _node.setText(_val);
                        _modified = true;
                     }
                  } else {
                     // Appending or replacing always counts as a modification, without comparing
                     // content.
                     _modified = true;
                     final XML_element _c = _el.get(0);
                     // Names are compared as localName:namespace, e.g. "item:urn:a". The same
                     // local name in another namespace appends instead of replacing.
                     final String _p_ns = _node.getLocalName() + ":"
                           + _node.getNamespaceUri();
                     final String _c_ns = _c.getLocalName() + ":"
                           + _c.getNamespaceUri();

                     // Only the first content element replaces the node; further content elements
                     // are not used in this case.
                     if (_p_ns.equals(_c_ns)) {
                        final XML_element _s = _el.get(0);
                        final XML_element _p = ((XML_element) _node.parent());
                        _p.replace_child(_node, _s);
                     } else {
                        for (final XML_element _nn : _el) {
                           // Each element is reparsed into a JAXP tree with xmlns:iil declarations
                           // stripped before being appended.
                           XmlDocument _dd = Xml.load(_nn.serialize(false)
                                 .replaceAll("xmlns:iil=\\\"[^\"]*\\\"", ""),
                                 Xml.DocumentType.JAXP_TREE);
                           ((XML_element) _node).append_child(_dd
                                 .getRootElement());
                        }

                     }
                  }

               }
            }
         }

         // Children run after this element's update. They receive its context document and the
         // converted result, and their modifications are merged.
         for (final UpdateElement _t : this.children) {
            _t.setContextDocument(getContextDocument());
            _modified |= _t.update(this, _res_p, _context);
         }

         final String _id = _ctx.attr_val("id");
         // Without an id no Managed_document is loaded, marked changed or transformed.
         if (_id.isEmpty()) {
            return _modified;
         }

         final Managed_document _doc = Managed_document.load(
               Managed_document_id.get(_id));
         _doc.setChanged();

         // The content node's own 'transform' attribute decides, compared case-sensitively with
         // "true". Only then is the document transformed and stored.
         if (this.contentNode.attr_val("transform").equals("true")) {
            _doc.transform(true);
            _doc.store(File_line.file_line("CSV Aktualisierung zu "
                  + _doc.id().absolute_id()));
         }

      } catch (final Exception _ex) {
         Assert.debug(_ex);
      }
      return _modified;
   }

   protected void store(final XmlDocument _client) {
      try {
         XmlDocument _ctx = getContextDocument();
         if (_ctx == null) {
            _ctx = _client;
         }
         // Stored only for a Managed_document with an id and the 'store' attribute absent or true.
         if (_ctx instanceof Managed_document) {
            if (((Managed_document) _ctx).getId() != null) {
               if (this.isStoreEnabled()) {
                  ((Managed_document) _ctx).store(File_line
                        .file_line("updatelement"));
               }
            }
         }
      } catch (final Exception _ex) {
         Assert.debug(_ex);
      }
   }

   @Override
   protected XmlDocument doExecute(final InstructionElement _context,
         final Object _res, final XmlDocument _client) {
      // Only a top-level update runs here; nested ones run through their parent's update. Storing
      // follows only a modification.
      if (_context == null) {
         if (this.update(_context, _res, _client)) {
            this.store(_client);
         }
      }
      return null;
   }

   @Override
   public void init() {
      super.init();
      register_connector("document", documentConnector);
      register_connector("path", pathConnector);
      register_connector(MapperCollection.update.tagname(), childConnector);
   }

   private static final Connector childConnector = new Connector() {
      public void connect(final Node _node, final Node _child) {
         ((UpdateElement) _node.object())
               .addChildrenTask((UpdateElement) _child.object());
      }
   };

   private static final Attr_connector pathConnector = new Attr_connector() {
      public void connect(final Node _node, final String _a, final String _v) {
         ((UpdateElement) _node.object()).setPath(_v);
      }
   };

   private static final Attr_connector documentConnector = new Attr_connector() {
      public void connect(final Node _node, final String _name,
            final String _val) {
         final UpdateElement _a = (UpdateElement) _node.object();
         // A failed load is only logged. The context document then stays unset, so update falls
         // back to the passed document.
         try {
            final Managed_document _doc = Managed_document.load(_val);
            _doc.load_xml_root();
            _a.setContextDocument(_doc.xml_root_element().owner_document());
         } catch (final Exception _ex) {
            Assert.debug(_ex);
         }
      }
   };

}
