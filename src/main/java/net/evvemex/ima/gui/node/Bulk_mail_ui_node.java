/*
 * Sends the checked mails of a bulk mail from its node's popup action. The handler fetches this
 * bulk mail's Mail documents that are transient and checked, sorts them by receiver and runs a
 * task in a progress dialog. The task moves each mail that is complete and has no empty receiver
 * address to the outbox, and creates a follow-up document where one is requested. The first mail
 * that fails the check stops the task with Incomplete_document_error. When all pass, end_progress
 * starts a second task that sends every outbox mail of the bulk mail, and the bulk mail's view is
 * then closed.
 */
package net.evvemex.ima.gui.node;

import fad.app.error.Error_support;
import fad.app.impl.dialog.Progress_dialog;
import fad.lang.Entities;
import fad.swingXt.Swing;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.CompoundPredicate;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.binding.data.SortDescriptor;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import ima.controller.Bulk_mail;
import ima.controller.FollowUp;
import ima.controller.Mail_outgoing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Incomplete_document_error;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;

public class Bulk_mail_ui_node extends IMA_ui_node
{ public static final String ACTION_SEND_SELECTED_MAILS = "cmd_send_selected_mails";

  public Bulk_mail_ui_node(Data_model_base.AbstractRecord record)
  { super(record);
  }

  public Bulk_mail_ui_node(Bulk_mail domain_object)
  { super(domain_object);
  }

  @Override
  protected SortedSet<Swing_action> create_actions()
  { SortedSet<Swing_action> actions = super.create_actions();
    actions.add(new Local_action_handler(ACTION_SEND_SELECTED_MAILS, "Versenden"));

    return actions;
  }

  public class Local_action_handler extends UI_node_action_base implements Swing_progress_event_listener
  { Local_action_handler(String command_name, String display_name)
    { this(command_name, display_name, UI_node_context.global_ui_node_context());
    }

    /**
     * create_ui_node_action also uses this constructor, to rebuild the handler with the same
     * command and name for another context.
     */
    Local_action_handler(String command_name, String display_name, UI_node_context context)
    { super(context);
      setName(display_name);
      setActionCommand(command_name);
    }

    @Override
    public boolean doExecute() throws Throwable
    {
      // Any other command does nothing and reports success.
      switch (getActionCommand())
      { case ACTION_SEND_SELECTED_MAILS:
          return send_selected_mails(get_selected_mails(), getParameters());
      }

      return true;
    }

    private List<Mail_outgoing> get_selected_mails() throws Managed_exception
    { Managed_fetch_request request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Mail");
      CompoundPredicate predicate = new CompoundPredicate("and");
      Predicate holds_IN_TRANSIENT_STATE = new Predicate("State", "eq", "transient");
      // The enclosing node's bulk mail is matched by its absolute id, so only its own mails are
      // fetched.
      Predicate is_child_of_bulkMail = new Predicate("Bulk", "eq", Bulk_mail_ui_node.this.domain_object().id().absolute_id());
      Predicate is_checked = new Predicate("Checked", "eq", "yes");
      predicate.add(holds_IN_TRANSIENT_STATE);
      predicate.add(is_child_of_bulkMail);
      predicate.add(is_checked);
      request.add(predicate);
      request.setSortDescriptor(new SortDescriptor(0, new String[]{"Receiver"}));

      List<Managed_document> mail_candidates = request.execute();
      List<Mail_outgoing> mails = new ArrayList<Mail_outgoing>();
      // Every fetched document is cast to Mail_outgoing; a document of another class would throw
      // ClassCastException.
      for (Managed_document mail_candidate : mail_candidates)
      { mails.add((Mail_outgoing) mail_candidate);
      }

      return mails;
    }

    @Override
    protected UI_node_action_base create_ui_node_action(UI_node_context context)
    { return new Local_action_handler(getActionCommand(), getName(), context);
    }

    private boolean send_selected_mails(List<Mail_outgoing> mails, Map<Object, Object> parameters) throws Throwable
    { try
      { Task_base task = new Task_base()
        { @Override
          protected void asyncExecution() throws Throwable
          { messageSourceHelper().description("E-Mails werden versendet..");
            // The range is the number of mails, and progress grows only after a mail passes, so it
            // reaches the end only when every mail passed.
            start_progress(0, mails.size());
            // A mail passes only if complete() is true and no Receiver has address=""; a mail with
            // one receiver whose address is empty stops the loop.
            for (Mail_outgoing mail : mails)
            { if (mail.complete() && mail.xpath_bool("exists(/*/Receiver[@address = ''])") == false)
              { mail.putProperty("__ida_log_enabled__", Boolean.TRUE);
                mail.putProperty("__ida_lwa_enabled__", Boolean.TRUE);
                // The outbox state is stored here because the sending task finds mails by exactly
                // this state.
                mail.set("State", "outbox");
                mail.setChanged();
                mail.store(File_line.file_line("bulk mail send"));
                // A missing Activated element becomes "" and so creates no follow-up.
                if (Strings.nullToEmpty(mail.xpath_text("/*/FollowUp/Activated")).equals("yes")) // Erzeuge Wiedervorlage-Dokument
                { FollowUp followup = (FollowUp) Managed_document.create("evvemex/ima/followup/1.2/config.xml");
                  followup.turn_into(Managed_document.StateType.RICH);
                  followup.set_value("/FollowUp/Status", "vorlage");
                  followup.set_value("/FollowUp/Betreff", Strings.nullToEmpty(mail.xpath_text("/*/FollowUp/Betreff")));
                  followup.set_value("/FollowUp/Wiedervorlage", Strings.nullToEmpty(mail.xpath_text("/*/FollowUp/Faellig")));
                  followup.set_value("/FollowUp/Template", Strings.nullToEmpty(mail.xpath_text("/*/FollowUp/Template")).isEmpty() ? Strings.nullToEmpty(mail.xpath_text("/*/Template")) : mail.xpath_text("/*/FollowUp/Template"));

                  followup.xml_root_element().remove_child(followup.xpath_node("/FollowUp/Comment"));
                  // The template's Comment element is replaced with the mail's FollowUpComment,
                  // XML-escaped so characters such as < or & cannot break the new element.
                  followup.xml_root_element().append_child("<Comment>" + Entities.XML.escape(Strings.nullToEmpty(mail.xpath_text("/*/FollowUpComment"))) + "</Comment>");

                  followup.add_reference("Kunde", mail.xpath_text("/*/References/Reference[@relation='Kunde']/@id"));
                  // The follow-up keeps the mail's Kunde reference and points back to the mail
                  // itself as Anhang.
                  followup.add_reference("Anhang", mail.id().absolute_id());
                  followup.setChanged();
                  followup.store(File_line.file_line("bulk mail send"));
                 }
                 increment_progress();
              }
              else
              { Bulk_mail_ui_node.this.domain_object().model_document().set_value("/Mail/selected_mail", mail.id().absolute_id());
                // The failing mail's id is recorded in the bulk mail's selected_mail first; mails
                // already moved to the outbox stay there, but end_progress is not reached, so none
                // are sent in this run.
                mail.set("description", "E-Mail - " + mail.xpath_text("/*/Receiver"));
                throw new Incomplete_document_error(mail);
              }
            }

            end_progress();
            // Reached only after every selected mail passed the check and was moved to the outbox.
            // The bulk mail is stored by its view's close, also when the send of its mails fails.
            Bulk_mail_ui_node.this.domain_object().setChanged();
            // The bulk mail's view is closed on the event dispatch thread, in the window the
            // command came from (from this thread the focus owner's window itself was closed).
            final Map<Object, Object> close = new HashMap<Object, Object>();
            close.put("__window_or_overlay_source__", parameters.get("__window_source__"));
            Swing.dispatch_to_edt(() -> {
              try
              { Action_dispatcher.getInstance().execute("cmd_close", close, Bulk_mail_ui_node.this.domain_object());
              }
              catch (Throwable t)
              { Error_support.report(t);
              }
            });
          }

          // Once all mails are in the outbox, send them in a separate task
          @Override
          public void end_progress()
          { new Task_base()
            {
              // The query covers every outbox mail of this bulk mail, including any left in the
              // outbox by an earlier run that stopped at an incomplete mail.
              @Override
              protected void asyncExecution() throws Throwable
              { Managed_fetch_request request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Mail");
                CompoundPredicate predicate = new CompoundPredicate("and");
                Predicate holds_IN_OUTBOX_STATE = new Predicate("State", "eq", "outbox");
                Predicate is_child_of_bulkMail = new Predicate("Bulk", "eq", Bulk_mail_ui_node.this.domain_object().id().absolute_id());
                predicate.add(holds_IN_OUTBOX_STATE);
                predicate.add(is_child_of_bulkMail);
                request.add(predicate);
                request.setSortDescriptor(new SortDescriptor(0, new String[]{"Receiver"}));
                List<Managed_document> mail_candidates = request.execute();
                for (Managed_document mail_candidate : mail_candidates)
                { Mail_outgoing mail = (Mail_outgoing) mail_candidate;
                  mail.send(false);
                }
              }
            }.execute();

            // The sending task is started before the progress is closed, so sending runs on after
            // the dialog's own progress ends.
            super.end_progress();
          }
        };

        // The task runs inside a progress dialog on the node's parent application window.
        new Progress_dialog(parent_app_window(), new Task[]{task}).showPage();

        return true;
      }
      catch (Throwable t)
      { Error_support.report(t);
        // Errors raised while setting up or showing the dialog are reported here, and the action
        // then counts as failed.
        return false;
      }
    }
  } // Local_action_handler

  /**
   * Narrows the inherited domain object to Bulk_mail, which the handler relies on to get the bulk
   * mail's id and model document.
   */
  @Override
  public Bulk_mail domain_object()
  { return (Bulk_mail) super.domain_object();
  }


}
