/*
 * A periodic task that runs KIMA_Send_Action for each person document returned by a store query on
 * the KIMA field. It handles one person at a time with a new action, in the order the store's
 * iterator returns the ids.
 */
package kima;

import fad.swingXt.binding.data.Predicate;
import fad.swingXt.task.Task_base;

import java.util.Iterator;
import java.util.Optional;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;

public class KIMA_crm_export extends Task_base
{

  private final Managed_context managed_context ;

  public KIMA_crm_export (final Managed_context managed_context)
  {
    this.managed_context = managed_context ;
  }

  @Override
  public Optional<Integer> interval_period_in_seconds ()
  {
    // Repeats every 30 * 60 = 1800 seconds, which is half an hour.
    return Optional.of (30 * 60) ;
  }

  @Override
  protected void asyncExecution () throws Throwable
  {
    System.out.println ("KIMA EXPORT") ;
    // fetch the IDs of all Person documents that have KIMA devices
    final Managed_fetch_request<Managed_document_id> fetch_request = new Managed_fetch_request.ManagedIdFetchRequest ("Person") ;
    fetch_request.add (new Predicate ("KIMA", "ne", "")) ;
    final Iterator<Managed_document_id> iter = managed_context.getDefaultPersistentStore ().iterator (fetch_request) ;
    for (; iter.hasNext ();) {
      final Managed_document_id uri = iter.next () ;
      // A new document and action are created for each id. The send action itself skips persons
      // whose summary has not changed since its last push.
      Managed_document doc = new Managed_document (uri) ;
      final KIMA_Send_Action action = new KIMA_Send_Action (doc) ;
      action.execute () ;
    }
    
  }
}
