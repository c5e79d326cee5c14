/*
 * Sends the mails that the application's counters list as outbox ids, every 30 minutes.
 * asyncExecution loads each document and re-reads its state attribute. It sends only documents
 * whose state is still "outbox", choosing the sending path by the document's type. A failure on
 * one mail goes to Assert.debug, and the loop carries on with the next id.
 */
package net.evvemex.ima.task;

import de.zendavio.util.Assert;

import fad.app.impl.Application;
import fad.swingXt.task.Task_base;

import ima.controller.Mail;
import ima.controller.Mail_outgoing;

import java.util.Optional;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.gui.action.Send_mails_helper;

public class Email_task
    extends Task_base
{
  private final Managed_context managed_context;
 
  //--------------------------------------------------------------------------
  //
  // Konstruktoren
  //
  //--------------------------------------------------------------------------

 public Email_task(Managed_context context)
  {
    super();
    this.managed_context=context;
  }

   //--------------------------------------------------------------------------
  public Optional<Integer> interval_period_in_seconds()
  {
    // 1800 seconds is 30 minutes between runs.
    return Optional.of(1800);
  }

  //--------------------------------------------------------------------------
  /** technische Ausführung des Tasks
   * 
   *  Hier wird der echte Task ausgeführt.
   */
  protected void asyncExecution()
      throws Throwable
  {
    for( Managed_document_id doc_id : ((IMA_app_advisor)Application.app_advisor())
        .get_counters()
        .outbox_mail_ids())
    {
      try
      {
        Managed_document managed_doc=Managed_document.load(doc_id);

        // Documents whose state is no longer "outbox" are skipped without notice.
        if( "outbox".equals(managed_doc.xpath_val("@state")) )
        {
          // Outgoing mails send themselves. Other Mail documents go through Send_mails_helper with
          // this task's message and progress helpers. Documents of neither type are skipped.
          if( managed_doc instanceof Mail_outgoing )
          {
            ((Mail_outgoing)managed_doc).send(false);
          } 
          else if( managed_doc instanceof Mail )
          {
            new Send_mails_helper(
              messageSourceHelper(), progress_source_helper(),
              (Mail)managed_doc).send();
          }
        }
      }
      catch(Exception exc)
      {
        // Catching per document keeps one failed load or send from stopping the rest of the loop.
        Assert.debug(exc);
      }
    }
  }
}
