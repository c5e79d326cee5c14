/*
 * Tree node for depot contracts that adds two actions: one refreshes each selected depot from inex
 * and then its fund rates, the other refreshes only the fund rates. Each action collects the
 * selected depot nodes inside a background task shown in a progress dialog and records a failure
 * in its exception field. On progress end it shows a success message, and the depot action instead
 * reports the recorded error when one exists.
 */
package net.evvemex.ima.gui.node;

import fad.app.IApplicationWindow;
import fad.app.error.Error_support;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;

import managed_data.Managed_document;

import net.evvemex.xml.om.types.Contract_depot;

public class Contract_depot_ui_node extends IMA_ui_node
{
   public Contract_depot_ui_node(Data_model_base.AbstractRecord parent)
   {
      super(parent);
   }

   public Contract_depot_ui_node(Contract_depot depot)
   {
      super(depot);
   }

   public Contract_depot_ui_node(Managed_document doc)
   {
      super(doc);
   }

   @Override
   protected SortedSet<Swing_action> create_actions()
   {
      SortedSet<Swing_action> actions = super.create_actions();

      actions.add(new Get_depots_action());
      actions.add(new Get_fund_rates_action());

      return actions;
   }

   /**
    * Per depot, the update and the rate fetch are tried separately; a failure in either is stored
    * and the loop goes on, so the other depots are still processed and exception holds only the
    * last failure.
    */
   protected static class Get_depots_action extends UI_node_action_base implements Swing_progress_event_listener
   {
      /**
       * parent_window is captured in doExecute so that on_progress_end can parent its dialog;
       * exception is reset at the start of each run.
       */
      IApplicationWindow parent_window;
      Exception exception = null;

      public Get_depots_action()
      {
         this(UI_node_context.global_ui_node_context());
      }

      public Get_depots_action(UI_node_context context)
      {
         super(context);

         setActionCommand("cmd_get_depots");
         setName("Depots aktualisieren");
      }

      @Override
      protected UI_node_action_base create_ui_node_action(UI_node_context context)
      {
         return new Get_depots_action(context);
      }

      @Override
      protected boolean doExecute() throws Throwable
      {
         parent_window = parent_app_window();
         exception = null;

         messageSourceHelper().description("Serveranfrage läuft...");

         final Iterator<?> it = ui_node_context().current_node_iterator();

         // With no current node the action does nothing and returns false.
         if (!it.hasNext())
            return false;

         Task_base task = new Task_base()
         {
            @Override
            protected void asyncExecution() throws Throwable
            {
               ArrayList<Contract_depot> selected_depots = new ArrayList<>();

               // Every current node must be a Contract_depot_ui_node; the iterator is drained into
               // a list before any depot is updated.
               while (it.hasNext())
               {
                  Contract_depot_ui_node depot_node = (Contract_depot_ui_node)it.next();
                  selected_depots.add((Contract_depot)depot_node.domain_object());
               }

               for (Contract_depot depot: selected_depots)
               {
                  messageSourceHelper().description("Depot " + depot.get("Nummer") + " aktualisieren...");
                  try
                  {
                     depot.update_from_inex();
                  }
                  catch (Exception e)
                  {
                     Get_depots_action.this.exception = e;
                  }

                  try
                  {
                     messageSourceHelper().description("Kurse für Depot " + depot.get("Nummer") + " aktualisieren...");
                     depot.get_fund_rates();
                  }
                  catch (Exception e)
                  {
                     Get_depots_action.this.exception = e;
                  }
               }

               fireProgressEnded();
            }
         };

         // This action listens to its own task, so its on_progress_end receives the task's
         // progress end.
         task.addProgressListener(this);

         new Progress_dialog(parent_app_window(), new Task[]{task}).showPage();

         return true;
      }

      @Override
      public void on_progress_end(Progress_event_object arg0)
      {
         // Success is shown only when no depot raised an exception; otherwise the last stored
         // exception goes to Error_support.
         if ( exception == null )
         {
            Message_dialog dialog = new Message_dialog(parent_window);
            dialog.setTitle("Depotabruf erfolgreich");
            dialog.setMessage("Depots wurden erfolgreich abgerufen");
            dialog.show();
         }
         else
         {
            Error_support.report(exception);
         }
      }
   }

   /**
    * Same flow as Get_depots_action but only fetches fund rates and stops at the first failing
    * depot.
    */
   protected static class Get_fund_rates_action extends UI_node_action_base implements Swing_progress_event_listener
   {
      IApplicationWindow parent_window;
      Exception exception = null;

      public Get_fund_rates_action()
      {
         this(UI_node_context.global_ui_node_context());
      }

      public Get_fund_rates_action(UI_node_context context)
      {
         super(context);

         setActionCommand("cmd_get_fund_rates");
         setName("Kurse aktualisieren");
      }

      @Override
      protected UI_node_action_base create_ui_node_action(UI_node_context context)
      {
         return new Get_fund_rates_action(context);
      }

      @Override
      protected boolean doExecute() throws Throwable
      {
         parent_window = parent_app_window();
         exception = null;

         messageSourceHelper().description("Serveranfrage läuft...");

         final Iterator<?> it = ui_node_context().current_node_iterator();

         // With no current node the action does nothing and returns false.
         if (!it.hasNext())
            return false;

         Task_base task = new Task_base()
         {
            @Override
            protected void asyncExecution() throws Throwable
            {
               ArrayList<Contract_depot> selected_depots = new ArrayList<>();

               while (it.hasNext())
               {
                  Contract_depot_ui_node depot_node = (Contract_depot_ui_node)it.next();
                  selected_depots.add((Contract_depot)depot_node.domain_object());
               }

               for (Contract_depot depot: selected_depots)
               {
                  messageSourceHelper().description("Kurse für Depot " + depot.get("Nummer") + " aktualisieren...");
                  try
                  {
                     depot.get_fund_rates();
                  }
                  catch (Exception e)
                  {
                     Get_fund_rates_action.this.exception = e;
                     // The failure is stored and rethrown, so the remaining depots are skipped and
                     // the explicit fireProgressEnded below is not reached.
                     throw e;
                  }
               }

               fireProgressEnded();
            }
         };

         task.addProgressListener(this);

         new Progress_dialog(parent_app_window(), new Task[]{task}).showPage();

         return true;
      }

      @Override
      public void on_progress_end(Progress_event_object arg0)
      {
         // Only the success message is handled here; when an exception was stored, this method
         // shows nothing.
         if ( exception == null )
         {
            Message_dialog dialog = new Message_dialog(parent_window);
            dialog.setTitle("Kursabruf erfolgreich");
            dialog.setMessage("Kurse wurden erfolgreich abgerufen");
            dialog.show();
         }
      }
   }
}
