/*
 * Builds a Relation_panel for the relation named by the name attribute. The relation's description
 * is looked up in the ui document captured at construction, and the panel also gets the id
 * attribute. If present, the text inside the first InsertQuery child becomes the panel's insert
 * query.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.util.Assert;

import java.util.List;

import managed_data.ManagedRelationDescription;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Relation_panel;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class RelationPanelElement
   extends Component_node_base
{
   Relation_panel panel;
   Managed_ui_document parser;

   public RelationPanelElement(XML_element node, Mapper engine, Processor factory)
   {
      super(node, engine, factory);

      // the ui document that renders this markup, as the processor holds it
      parser = ui_document();
   }

   @Override
   public Object instantiate()
   {
      String relation = node().attr_val("name");
      ManagedRelationDescription rid
            = parser.getMNDocument().relation_info(relation);
      String id = node().attr_val("id");

      Relation_panel pnl = new Relation_panel(rid,
               parser, id);

      pnl.setOpaque(false);

      initModel(pnl);

      return pnl;
   }

   private void initModel(Relation_panel panel)
   {
      try
      {
         List ins_q_nodes = node().xpath("InsertQuery");

         if(ins_q_nodes.size() > 0)
         {
            XML_node insq = (XML_node)ins_q_nodes.get(0);
            // The split uses the literal opening tag, so for <InsertQuery>abc</InsertQuery> the
            // query is "abc". An opening tag with attributes does not match, and the resulting
            // exception is only logged, so no insert query is set.
            panel.setInsertQuery(insq.serialize().split("<InsertQuery>")[1].split("</InsertQuery>")[0]);
         }

      }
      catch (Exception e)
      {
         Assert.debug(e);
      }
   }

}
