/*
 * Sends the action's domain object as a mail in a background task shown in a progress dialog. The
 * task passes itself to Send_mails_helper as both the message bus and the progress bus, and the
 * action registers as the task's progress listener. The action returns false if no domain object
 * is present or if the task recorded an exception.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import ima.controller.Mail;

import java.util.Optional;

import net.evvemex.ida.gui.action.Managed_abstract_action;

@SuppressWarnings("serial")
@Deprecated
public class Send_mail_action extends Managed_abstract_action implements Swing_progress_event_listener {
	
	public Send_mail_action() {
		super("cmd_send");
	}
	
	
	private Optional<Throwable> error = Optional.empty();

	@Override
	protected boolean doExecute() throws Throwable {
			
		Optional domain_obj = domain_object();
		
		if(!domain_obj.isPresent()) {
			return false;
		}

		Task_base send_senial_task = new Task_base() {
			
			@Override
			protected void asyncExecution() throws Throwable {
				// Objects that are not a Mail are ignored, so the task finishes without error and
				// the action returns true.
				if(domain_obj.get() instanceof Mail) {
					new Send_mails_helper(this, this, (Mail) domain_obj.get()).send();
				}
			}
		};	
		
				
		send_senial_task.addProgressListener(this);	
		
		new Progress_dialog(parent_app_window(), new Task[] { send_senial_task }).showPage();
		
		if(send_senial_task.getException() !=null) return false;
		
		return true;
	}


}
