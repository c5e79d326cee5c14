package fad.swingXt.fuml.elm;

import fad.app.impl.Application;
import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.fuml.attr.TableAttributes;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.xml.db.IDADatabase;

import java.util.Collection;
import java.util.List;

import managed_data.File_line;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_context;
import managed_data.Managed_document_id;
import managed_data.Managed_ui_document;
import managed_data.Persistent_store_event_listener;
import managed_data.Query_persistent_store;
import managed_data.SQLDB_persistent_store;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ida.gui.Relation_table;
import net.evvemex.ida.gui.data.IDAXMLDataModel;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;

public class Relation_table_node
   extends Component_node_base
{
   /**
    * Holds the markup query. Once it is set, getQueryData sends this text to the IDADatabase store
    * rather than building a new one.
    */
   private String query;
   private String insertQuery;

   private final Managed_ui_document parser;

   public Relation_table_node(XML_element node, Mapper engine, Processor factory)
   {
      super(node, engine, factory);

      parser = ui_document();
   }

   public Object instantiate()
   {
      String name = node().attr_val("name");
      ManagedRelationDescription rel_info = ui_document().getMNDocument().relation_info(name);
      String id = node().attr_val("id");

      // A record chosen with Einfügen (or a reference removed) of a relation kept in the record's
      // references is only in the record in memory, nothing is stored: the table reads its rows
      // again after the push of its own commands.
      Relation_table tbl = new Relation_table(rel_info, parser, id)
      {
         @Override
         public boolean push() { boolean pushed = super.push(); reload(this); return pushed; }
      };

      initModel(tbl);

      setMemento(tbl);

      // A record stored or deleted elsewhere (one made or opened from this table in a view of its
      // own) shows here: the table runs its query again, as the data providers of the ui document
      // follow the store. The bus holds the listener weakly, the table keeps it.
      Persistent_store_event_listener reload = new Persistent_store_event_listener()
      {
         @Override
         public void on_document_stored(Managed_document_id id, File_line info, boolean created) { reload(tbl); }

         @Override
         public void on_documents_deleted(Collection<Managed_document_id> ids, File_line info) { reload(tbl); }
      };
      tbl.putClientProperty(Persistent_store_event_listener.class, reload);
      parser.persistent_store_event_bus().register(reload);

      return tbl;
   }

   /** The table's rows read again from its query, on the event dispatch thread. */
   private void reload(Relation_table table)
   {
      Swing.invoke_later(() -> {
         try {
            table.getModel().setSource(getQueryData(table));
            table.getModel().clearRecordCache();
            table.getModel().fireDataModelChanged();
         } catch (Exception e) { Assert.debug(e); }
      });
   }

   protected ManagedRelationDescription getRelationInfo(){
      return null;
   }

   /**
    * Marks the MN document changed before transforming it, then transforms the ui document. Any
    * exception is logged and reported as false.
    */
   public boolean push()
   {
      parser.getMNDocument().setChanged();
      try {
         parser.getMNDocument().transform();
         parser.transform(true);
         return true;
      } catch (Exception e) {
         Assert.debug(e); return false;
      }
   }

   public XML_node getQueryData(Relation_table table){
      try{

         XmlDocument doc = null;
         // a built query is built again at each call, from the record's references of this moment
         String query = this.query;

         Query_persistent_store store = IDADatabase.instance().getPersistentStore();
         // If the store is neither an XMLDB nor an SQLDB store, doc stays null.
         if(query!=null){
            if(store instanceof XMLDB_persistent_store){
               doc = ((XMLDB_persistent_store)store).queryDocument(query);
            } else if(store instanceof SQLDB_persistent_store){
               doc = ((SQLDB_persistent_store)store).queryDocument(query);
            }

         } else {
            ManagedRelationDescription rel_info = table.getRelationInfo();
            String relation = rel_info.getName();
            String[] ukRelations = rel_info.getForeignPossibilities();

            Managed_context mc = Managed_context.getDefaultContext();
            // Each pass adds its entry of ukRelations to the query, which runs once all are in,
            // so the rows are those of every entry.
            if(ukRelations.length > 0 && parser.getMNDocument().getId()!=null){
               query = "";
               String relations = "";
               for(int i2 = 0; i2 < ukRelations.length; i2 ++){
                  String id = parser.getMNDocument().getId().replaceAll("\\+","\\+");
                  String foreign_relation = ukRelations[i2];
                  if(mc.getFirstQueryService()!=null){
                     // Selects records holding a Reference with this id, then keeps those whose
                     // Reference for one of the relations so far carries the same id; one element r holds them
                     // (the table's rows are /*/*).
                     relations += (i2 > 0 ? ",'" : "'") + xqueryLiteral(foreign_relation) + "'";
                     query = "<r>{for $r in collection('ima')//*[References/Reference[@id='"
                             + xqueryLiteral(id) + "']] where $r/References/Reference[@relation=(" + relations
                             + ")]/@id='" + xqueryLiteral(id)+"' return $r}</r>";
                     if(i2 == ukRelations.length - 1) doc = mc.getFirstQueryService().queryDocument(query);
                  } else if(mc.getLastPersistent(SQLDB_persistent_store.class)!=null) {
                     // Accepts the id and relation attributes in either order. Each Java "\\\\s"
                     // puts \\s into the SQL string literal, which reaches REGEXP as \s. Both
                     // sides are lowercased, so the match ignores case. The entries are joined by OR.
                     query += (i2 > 0 ? " OR " : "WHERE ") + "(LOWER(XmlData) REGEXP '.+(<references\\\\s*>).*(<reference\\\\s*id\\\\s*=\\\\s*\""
                             + sqlLiteral(id.toLowerCase().replace("+", "\\+")) + "\"\\\\s*relation\\\\s*=\\\\s*\"" + sqlLiteral(foreign_relation.toLowerCase())
                             + "\"\\\\s*/>).+')OR (LOWER(XmlData) REGEXP '.+(<references\\\\s*>).*(<reference\\\\s*relation\\\\s*=\\\\s*\""
                             + sqlLiteral(foreign_relation.toLowerCase()) + "\"\\\\s*id\\\\s*=\\\\s*\""
                             + sqlLiteral(id.toLowerCase().replace("+", "\\+")) + "\"\\\\s*/>).+')";
                     if(i2 == ukRelations.length - 1) doc = mc.getLastPersistent(SQLDB_persistent_store.class).queryDocument(query);
                  }
               }

            } else if (mc.getFirstQueryService()!=null){

               query = "//References/Reference[@relation='" + relation + "']";

               List ids = parser.getMNDocument().xpath(query);

               // The ids are written inside an element constructor, so they are escaped as element
               // content. For example, a{b} becomes a{{b}}. Only records with that id and a
               // non-empty config are returned.
               query = "<r>{let $id:=<ids>";
               for(int i = 0; i < ids.size(); i++){
                  XML_element ref = (XML_element)ids.get(i);
                  query += "<id>";
                  query += xqueryText(ref.attr_val("id"));
                  query += "</id>";
               }
               query += "</ids>";
               query += "for $r in $id/id return collection('ima')//*[@id=$r and @config!='']}</r>";
               doc = mc.getFirstQueryService().queryDocument(query);

            } else if (mc.getLastPersistent(SQLDB_persistent_store.class) !=null){
               query = "//References/Reference[@relation='" + relation + "']";

               List ids = parser.getMNDocument().xpath(query);

               // Ids are lowercased to match LOWER(Id) and are quoted as SQL literals.
               query = "WHERE LOWER(Id) in (";
               for(int i = 0; i < ids.size(); i++){
                  XML_element ref = (XML_element)ids.get(i);
                  if(i!=0){
                     query += ", ";
                  }
                  query += "'";
                  query += sqlLiteral(ref.attr_val("id").toLowerCase().replaceAll("\\+","\\+"));
                  query += "'";
               }
               if(ids.isEmpty()){
                  query += "NULL";
               }
               query += ")";
               doc = mc.getLastPersistent(SQLDB_persistent_store.class).queryDocument(query);

            }
         }

         return doc;

      } catch (Exception e){ Assert.debug(e); return null; }
   }

   /**
    * For single-quoted SQL literals, backslashes are doubled and quotes are doubled, so O'a\b
    * becomes O''a\\b.
    */
   private static String sqlLiteral(String s)
   {
      return s.replace("\\", "\\\\").replace("'", "''");
   }

   /**
    * For single-quoted XQuery string literals, where entity references are expanded. For example,
    * a&b's becomes a&amp;b''s.
    */
   private static String xqueryLiteral(String s)
   {
      return s.replace("&", "&amp;").replace("'", "''");
   }

   private static String xqueryText(String s)
   {
      // & must be replaced first, or the &lt; added afterwards would turn into &amp;lt;. Braces
      // are doubled because a single one opens an enclosed expression.
      return s.replace("&", "&amp;").replace("<", "&lt;").replace("{", "{{").replace("}", "}}");
   }

   /**
    * A query child must serialize with the literal "<query>" tag. Any exception is logged and
    * skips the rest, so the table gets no model.
    */
   private void initModel(Relation_table table)
   {
      try
      {
         XML_element q_node = node().xpath_elem("query");
         if(q_node != null)
         {
            String qry = q_node.serialize();
            qry = qry.split("<query>")[1];
            qry = qry.split("</query>")[0];
            query = qry;
            table.setQuery(qry);
         }

         XML_element insq_node = node().xpath_elem("InsertQuery");
         if(insq_node != null) {
            insertQuery = insq_node.serialize();
            insertQuery = insertQuery.split("<InsertQuery>")[1].split("</InsertQuery>")[0];
            table.setInsertQuery(insertQuery);
         }

         List cols = node().xpath("Column");

         // The markup query, if any, is already in the query field here, so it takes precedence
         // over a built one. A null result is passed on as is.
         IDAXMLDataModel model = new IDAXMLDataModel(parser.getMNDocument(), (XML_element)getQueryData(table));

         for(int i=0; i<cols.size(); i++)
         {
            XML_element col = (XML_element)cols.get(i);
            String path = col.attr_val("path");
            String caption = col.attr_val("caption");
            String type = col.attr_val("type");
            String w = col.attr_val("width");
            String decode = col.attr_val("decode");
            String encode = col.attr_val("encode");

            // -1 means no width hint; one is set only when a width attribute is present.
            int width = -1;

            if(w.length() > 0)
            {
               width = Types.decodeNumber(w).intValue();
            }

            Meta_data meta = Types.decodeMetaData(type);
            meta.setName(path);

            if(width > -1)
               meta.getDisplayHint().displayWidth = width;

            meta.setCaption(caption);

            meta.setReadOnly(true);

            if(decode.length() > 0)
               meta.setDecodeFormat(decode);

            if(encode.length() > 0)
               meta.setEncodeFormat(encode);

            model.addField(meta);
         }

         // Each child element of the result's root element becomes a row.
         model.setRowXPath("/*/*");
         table.setModel(model);
      }
      catch(Exception e)
      {
         Assert.debug(e);
      }
   }


   /**
    * The memento is keyed by StringUtil.md5Decode of the column identifiers, each followed by ";".
    * Columns a and b give "a;b;", so tables with the same columns share one memento.
    */
   private void setMemento(Relation_table table){
      Memento mem = Application.getInstance().getMemento();
      StringBuffer tableId = new StringBuffer();

      for (int i = 0; i < table.getColumnModel().getColumnCount(); i++){
         tableId.append(table.getColumnModel().getColumn(i).getIdentifier());
         tableId.append(";");
      }

      String md5 = StringUtil.md5Decode(tableId.toString().getBytes());
      Memento tm = mem.getChildById("table", md5);
      if (tm == null) {
         tm = mem.createChild("table", md5);
      }

      table.setMemento(tm);
      table.setVisibleRowCount(0);
   }


   public void init()
   {
      super.init();

      register_connector("rows", TableAttributes.rowsConnector);
   }

}
