/*
 * Builds a radio group component from markup. Each RadioButton child becomes an option keyed by
 * its name attribute and labelled by its text. A non-empty onchoose attribute attaches a listener
 * that runs that command through the action dispatcher when the option's key is the group's
 * selection. instantiate creates the group; on_connected clears the connected group and builds its
 * options again from the current RadioButton children.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_radio_group;
import fad.swingXt.action.Action_dispatcher;
import fad.util.Assert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import ixrerix.XML_element;

public class Radio_group_node
   extends Component_node_base
{
   public Radio_group_node(XML_element node, Mapper engine, Processor factory)
   {
      super(node, engine, factory);
   }

   public Object instantiate()
   {
      String orient = node().attr_val("orient");
      // Any value other than exactly "horizontal" gives a vertical group, including an empty or
      // differently cased value.
      boolean vertical = !"horizontal".equals(orient);

      Swing_radio_group group = new Swing_radio_group(vertical);

      List options = nodes("./RadioButton");
      for(int i=0; i<options.size(); i++)
      {
         XML_element opt = (XML_element)options.get(i);
         String key = opt.attr_val("name");
         String value = opt.text();
         String action = opt.attr_val("onchoose");

         // With an empty onchoose no listener is added, but the option is still added below.
         if(action.length() > 0)
         {
            group.addActionListener(new ActionHandler(key, action));
         }

         group.addOption(key, value);
      }

      group.setOpaque(false);

      return group;
   }

   @Override
   public void on_connected(boolean created)
   {
      super.on_connected(created);

      Swing_radio_group group = (Swing_radio_group)object();

      // Removes the group's existing components so the loop below builds the options again rather
      // than adding them next to earlier ones.
      group.removeAll();

      List options = nodes("./RadioButton");
      for(int i=0; i<options.size(); i++)
      {
         XML_element opt = (XML_element)options.get(i);
         String key = opt.attr_val("name");
         String value = opt.text();
         String action = opt.attr_val("onchoose");

         if(action.length() > 0)
         {
            group.addActionListener(new ActionHandler(key, action));
         }

         group.addOption(key, value);
      }

      group.setOpaque(false);
      // a recycled group gets new buttons after it was laid out: lay them out too
      group.revalidate();
   }

   /**
    * Every handler is registered on the whole group, so each one hears every choice and filters by
    * its own key. For example, with onchoose on options a and b, choosing b calls both handlers,
    * but only b's handler runs its command.
    */
   private class ActionHandler
      implements ActionListener
   {
      private final String key;
      private final String command;

      public ActionHandler(String key, String command)
      {
         this.key = key;
         this.command = command;
      }

      public void actionPerformed(ActionEvent event)
      {
         Swing_radio_group group = (Swing_radio_group)event.getSource();
         String val = group.getSelection();

         if(key.equals(val))
         {
            try
            {
               Action_dispatcher.getInstance().execute(command, null, group);
            }
            catch(Throwable t)
            {
               // A failing command is handed to Assert.debug and not rethrown, so the exception
               // does not propagate out of the listener.
               Assert.debug(t);
            }
         }
      }
   }
}
