/*
 * Queues Person and Company document ids and, when the configuration has a sync-archive extension,
 * loads each queued document and sends it with KIMA_Send_Action. Ids are gathered in a static set,
 * and each run works on a snapshot of it. Only the snapshot is removed afterwards, so ids added
 * during a run wait for the next one; a cancelled run returns before removal and keeps its ids.
 */
package net.evvemex.ima.task;

import fad.app.impl.Application;
import fad.swingXt.task.Task_base;

import java.util.Collection;
import java.util.HashSet;

import kima.KIMA_Send_Action;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Persistent_store;

public class KIMATask extends Task_base {
	
	public static final String ID = "__kima_task__";


	/**
	 * Shared by all instances and guarded by synchronizing on the set itself.
	 */
	static HashSet<Managed_document_id> ids = new HashSet<Managed_document_id>();
	
	private static Persistent_store persistentStorage;

	static { 
		persistentStorage = Managed_context.getDefaultContext().getDefaultPersistentStore(); 
	}
	
	public KIMATask() {
		super(ID);
	}

	
	private static KIMATask create_task() {
		return new KIMATask();
	}
	
	/**
	 * Returns the running task with this ID if there is one, otherwise the new instance.
	 */
	public static KIMATask kima_task() {
		KIMATask	task;
		Collection	sc;
		
		task = create_task();
		sc = Task_base.running_tasks(ID);
		if (sc.size()>0)
			task = (KIMATask)sc.iterator().next();
		
		return task;
	}

	/**
	 * Ids of any other entity are ignored.
	 */
	public static void addId(Managed_document_id id){
		if (id.entity_name().equals("Person") || id.entity_name().equals("Company"))
			synchronized (ids) { ids.add(id); }
	}

	@Override
	protected void asyncExecution() throws Throwable {
		HashSet<Managed_document_id> batch;
		// A copy is taken under the lock so sending runs without blocking addId.
		synchronized (ids) { batch = new HashSet<Managed_document_id>(ids); }
		if (Application.getInstance().getConfig().queryNode("application/extension[@id = 'sync-archive']") != null){
	
			fireProgressStarted(0, batch.size());
			setText("Versicherungszeiger-App Abgleich");
			
			for (Managed_document_id id : batch){
				fireProgressIncremented();
				if (isCanceled())
					return;
				
				Managed_document doc = Managed_document.load(id);
				setDescription("Sende " + doc.description());
				KIMA_Send_Action action = new KIMA_Send_Action(doc);
				action.execute();
			}
			
			fireProgressEnded();
		}
		// Runs even without the extension, so queued ids are then dropped unsent.
		synchronized (ids) { ids.removeAll(batch); }
	}
}
