/*
 * Maps a relation field element to a Relation_field. instantiate creates the field from the
 * relation's description, the ui document and the id. on_connected refreshes the description,
 * insert query, shown text and level from the markup on each connection. An empty first Value
 * child shows the placeholder in gray, and the foreground saved before that is restored once a
 * non-empty value arrives. init routes action children and the rows, delete and paste attributes
 * to their connectors.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.RelationFieldAttributes;
import fad.util.StringUtil;

import java.awt.Color;
import java.util.List;

import managed_data.ManagedRelationDescription;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Relation_field;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Relation_field_node
   extends Component_node_base
{
   /**
    * The foreground from before the field was first grayed; it stays null until then and is
    * captured only once.
    */
   private Color default_foreground;

   public Relation_field_node(XML_element node, Mapper engine, Processor factory)
   {
      super(node, engine, factory);
   }

   public Object instantiate()
   {
      String name = node().attr_val("relation");
      Managed_ui_document doc = ui_document();
      ManagedRelationDescription rel_info = doc.getMNDocument().relation_info(name);
      String id = node().attr_val("id");

      return new Relation_field(rel_info, doc, id);
   }

   @Override
   protected void on_connected(boolean created)
   {
      super.on_connected(created);

      Relation_field rf = (Relation_field)object();

      String name = node().attr_val("relation");
      // The description is looked up again on each connection, so the field follows the relation
      // named in the current markup.
      ManagedRelationDescription rel_info = ui_document().model_document().relation_info(name);

      rf.setRelationInfo(rel_info);

      List ins_q_nodes = node().xpath("InsertQuery");

      if(ins_q_nodes != null && ins_q_nodes.size() > 0)
      {
         XML_node insq = (XML_node)ins_q_nodes.get(0);
         // The regex also matches an opening tag with attributes, and the inner text is wrapped in
         // braces inside an r element. For example, <InsertQuery a="1">x</InsertQuery> gives
         // <r>{x}</r>.
         String qry = "<r>{"+insq.serialize().split("<InsertQuery[^<]*>")[1].split("</InsertQuery>")[0]+"}</r>";
         rf.setInsertQuery(qry.trim());
      }

      List val_nodes = node().xpath("Value");
      if(val_nodes != null && val_nodes.size() > 0)
      {
         String[] vals = new String[val_nodes.size()];
         for(int i = 0; i < val_nodes.size(); i++) {
            vals[i] = ((XML_element)val_nodes.get(i)).text().trim();
         }

         // Only the first value decides. If it is empty, the placeholder shows even when later
         // values are not. Otherwise all values are trimmed and joined by newlines, so " x " and
         // "y" show as "x\ny".
         if(vals[0].equals("")) {
            rf.setText(node().attr_val("placeholder"));
            // The foreground is saved only once, before the first switch to gray, so gray is never
            // kept as the default.
            if(default_foreground == null) {
               default_foreground = rf.getForeground();
            }
            rf.setForeground(Color.GRAY);
         }
         else {
            rf.setText(StringUtil.implode(vals, "\n"));
            if(default_foreground != null) {
               rf.setForeground(default_foreground);
            }
         }
      }

      rf.setLevel(node().attr_val("level"));
   }

   public void init()
   {
      super.init();

      register_connector(Grammar.ActionList.tagname(), action_connector, true);
      register_connector(Grammar.Action.tagname(), action_connector, true);

      register_connector("rows", RelationFieldAttributes.rowsConnector);
      register_connector("delete", RelationFieldAttributes.deleteConnector);
      register_connector("paste", RelationFieldAttributes.pasteConnector);
   }

   /**
    * Hands the object of each ActionList or Action child to the field as a new action. The child's
    * object must be a Swing_action_base and the node's a Relation_field.
    */
   private static final Connector action_connector = new Connector()
   {
      public void connect(Node node, Node child)
      {
         Swing_action_base action = (Swing_action_base)child.object();
         Relation_field self = (Relation_field)node.object();

         self.new_action(action);
      }
   };
}
