/*
 * Sends a batch of mails through a secure message handler, one progress step per successfully sent
 * mail, and collects all failures. For each mail, send stores it, checks its contract seal and
 * builds the message text from the attachment type and mail type. It then sends the message,
 * stamps the receiver, and sets the contract to unprocessed. When the handler answers
 * SYNCHRONISATION_REQUIRED, the message counter is cleared and a login dialog is shown on the EDT.
 * The worker thread waits until key synchronisation succeeds or the user cancels, then resends
 * that mail once. Failed mails go back to the outbox, or are marked sent for duplicate codes, and
 * all failures are thrown together at the end.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.Application;
import fad.app.impl.dialog.Login_dialog;
import fad.app.impl.dialog.Message_dialog;
import fad.messaging.IMA_msg_error;
import fad.messaging.IMA_msg_handler;
import fad.messaging.EvvemexMessageConstants;
import fad.messaging.MessagingListener;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.Memento;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_bus;
import fad.util.Assert;
import fad.util.DateUtil;
import fad.util.LogUtils;
import fad.util.StringUtil;
import fad.util.SystemUtil;

import ima.controller.Contract;
import ima.controller.Mail;
import ima.controller.Seal_unavailable_exception;
import ima.license.IMA_license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;

@Deprecated
public class Send_mails_helper implements EvvemexMessageConstants, Message_event_listener, MessagingListener{
	
	private final Mail[] mails;
	
	private IMA_msg_handler msh;

	private Login_dialog loginDlg;

	/**
	 * Set by the worker before posting a dialog to the EDT and cleared by that dialog's runnable.
	 * It is volatile so the polling loop in sleep() sees the change.
	 */
	private volatile boolean waiting = false;
	/**
	 * Set on the EDT when the login dialog is cancelled; it ends the synchronize loop.
	 */
	private volatile boolean cancel = false;
	/**
	 * Set by getMessage for Contract attachments and read by send_message, so getMessage must run
	 * for a mail before its message is sent.
	 */
	private boolean partial = false;
	
	/**
	 * Holds one entry per mail; a later failure of the same mail replaces the earlier one.
	 */
	private final Map<Mail, Exception> failed = new HashMap<>();

	ISynchronizeManager sm = ISynchronizeManager.getInstance();
	
	private final Message_event_bus msg_event_bus;
	
	private final Progress_event_bus progress_event_bus;
	

	public Send_mails_helper(Message_event_bus msg_event_bus, Progress_event_bus progress_event_bus,
						Mail... mails) {
		super();
		this.mails = mails;
		this.msg_event_bus = msg_event_bus;
		this.progress_event_bus = progress_event_bus;
	}

	/**
	 * getMessageHandler calls this factory once and caches the result.
	 */
	protected IMA_msg_handler createMessageHandler(){
		return Application.getObject("evvemexSecureMessageHandler", IMA_msg_handler.class);
	}
	
	protected String getInsuranceMessage(Mail mail) throws Exception {
		return mail.generateMessage("SendOrderToCover");
	}
	
	protected String getOrderMessage(Mail mail) throws Exception {
		return mail.generateMessage("SendOrder");
	}
	
	protected String getInsuranceRequestMessage(Mail mail) throws Exception {
		return mail.generateMessage("SendInsuranceRequest");
	}
	
	private boolean validate(Mail mail) throws Managed_exception {
		
		// A missing seal counts as "", so a mail without a seal matches a contract without a seal.
		String mail_seal = Objects.toString(mail.get("Seal"), "");
		
		// Only the first Contract attachment is compared. A mail with no contract attachment
		// passes.
		for(Managed_document doc : mail.attachments()) {			
			if( doc instanceof Contract) {
				return Objects.toString(doc.get("Seal"), "")
						.equals(mail_seal) ? true : false;	
			}
		}
		
		return true;
	}
	
	public boolean send() throws Managed_exception, Mail_delivery_exception {
		
		// Only successful sends increment the progress, so failed mails leave the bar short of its
		// maximum.
		this.progress_event_bus.start_progress(0, mails.length);
		
		for(Mail mail : mails) {
			
			try {

				this.msg_event_bus.caption("Nachrichten versenden");
				this.msg_event_bus.description(mail.description());
				//Zur Sicherheit vor jedem Versand-Versuch neu speichern
				mail.store(File_line.file_line("send_mail"));
				
				if(!validate(mail)) {
					
					move_mail(mail, null); 																
					this.failed.put(mail, new Seal_unavailable_exception(mail.contract().get()));
					
				}else {
					// If the first message is null, getMessage is called once more inside the send
					// call. That second call also sets partial again.
					String message = getMessage(mail);
									
					try {
						send_and_record(mail, message != null ? message : getMessage(mail));

					} catch (Exception e) {
						// Any error other than SYNCHRONISATION_REQUIRED puts the mail back and
						// breaks the loop. Later mails are then neither sent nor recorded, but the
						// exception below is still thrown.
						if(!(e instanceof IMA_msg_error)
								|| !"SYNCHRONISATION_REQUIRED".equals(((IMA_msg_error) e).getCode())) {
							Assert.debug(e);

							move_mail(mail, e);
							failed.put(mail, e);
							break;
						}
						// Schluessel neu synchronisieren, danach erneut versenden
						resetMessageCounter();
						// After a successful resync, only this mail is sent again. Its failures are
						// logged and recorded, and this loop then carries on with the next mail.
						synchronize(() -> {
							// If synchronize itself throws, for a cancel or an unhandled code, the
							// outer catch records the mail and returns it to the outbox.
							try {
								send_and_record(mail, getMessage(mail));
							} catch (Exception e1) {
								Assert.debug(e1);
								failed.put(mail, e1);
							}
						});
					}
				}

			}catch(Exception e){
				// Unlike the break above, this catch lets the loop continue with the next mail. A
				// Managed_exception from move_mail here leaves send immediately.
				Assert.debug(e);
				
				this.failed.put(mail, e);
				
				move_mail(mail, e);
				
			}				
		}
		
		// One failure is enough to throw, even if other mails were sent, so true means every mail
		// went out.
		if(failed.size() > 0) {
			throw new Mail_delivery_exception(failed);
		}
		
		return true;


	}

	/**
	 * @return the mails
	 */
	public Mail[] getMails() {
		return mails;
	}

	@SuppressWarnings("unused")
	private void markAsSent(Mail mail) throws Managed_exception {
		mail.set("State", "send");
		mail.store(File_line.file_line("markAsSent"));
	}
	/** Sends the mail's message and records it sent: time stamp, contract status, progress. */
	private void send_and_record(Mail mail, String message) throws Exception {
		// The message is sent before anything is recorded, so a failed send leaves the mail
		// without a timestamp and the contract status unchanged.
		send_message(message);
		setTimestamp(mail);
		set_contract_status(mail);
		progress_event_bus.increment_progress();
	}

	/**
	 * Writes the send time as "yyyy-MM-dd HH:mm:ss" into the sended attribute of /Mail/Receiver,
	 * then stores the mail.
	 */
	private void setTimestamp(Managed_document mail) throws Exception {
		mail
		.xpath_elem("/Mail/Receiver")
		.attr_val("sended", DateUtil.formatZeit("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
		mail.setChanged();
		
		mail.store(File_line.file_line("Nachricht versendet"));
	}
	
	private void set_contract_status(Mail mail) {
		for(Managed_document doc : mail.attachments()) {			
			if( doc instanceof Contract) {
				((Contract) doc).persist_status(Contract.StatusType.UNPROCESSED);					
			}
		}
	}

	public void send_message(String message) throws Exception {	
		IMA_msg_handler sec_msh = this.getMessageHandler();
		// Contract messages go out as partial messages with this helper listening. For other
		// messages the listener is removed, so it does not remain registered after an earlier
		// contract mail.
		if(this.partial){
			sec_msh.addMessagingListener(this);
			sec_msh.partial_message(message);
		} else {
			sec_msh.removeMessagingListener(this);
			sec_msh.message(message);
		}
	}	
	
	/**
	 * Returns null when the license lookup fails; the counter methods treat null like an empty
	 * login.
	 */
	private String getCurrentBrokerLogin() {
		String login = null;
		try {
			login = IMA_license.ima_license().login();
		} catch(Exception e) {
			Assert.debug(e);
		}
		return login;
	}
	
	/**
	 * Clears the counter value stored in the memento under the current login. Without a login
	 * nothing is reset.
	 */
	private void resetMessageCounter() {
		Memento message_counters = Application.getInstance().getMemento().getChild("messagecounters", true);
		String login = getCurrentBrokerLogin();
		if(!StringUtil.isEmpty(login)) {
			Memento message_counter = message_counters.getChildById("messagecounter", login, true);
			message_counter.putString("value", "");
		}
	}
	
	private String getMessageCounter() {
		Memento message_counters = Application.getInstance().getMemento().getChild("messagecounters", true);
		String login = getCurrentBrokerLogin();
		if(!StringUtil.isEmpty(login)) {
			Memento message_counter = message_counters.getChildById("messagecounter", login, true);
			return message_counter.getString("value");
		}
		return "";
	}
	
	/**
	 * A counter made only of whitespace also counts as empty.
	 */
	protected boolean isMessageCounterEmpty() {
		String counter = getMessageCounter();
		counter = counter.trim();
		return counter.length() == 0;
	}
	
	/**
	 * The login is stored as the license username before the key pair is generated and
	 * synchronised with the password.
	 */
	protected void synchronize(final String login, String password) throws Exception {
		final IMA_license license = IMA_license.ima_license();
		license.username(login);
		license.setChanged();
		license.store(File_line.file_line("send_mails_license"));
		
		sm.generateKeys(login, "broker@vendor.example");
		sm.synchronizeKeys(login, password);	
	}
	
	/**
	 * Posts the login dialog to the EDT and blocks in sleep() until the dialog closes, so it must
	 * run off the EDT. SYNCHRONISATION_REQUIRED and LOGIN_FAILED show an error and prompt again.
	 * Other codes propagate. After a success, onSynchronized runs exactly once.
	 */
	private void synchronize(final Runnable onSynchronized) throws Exception {
		this.cancel = false;
		while(!this.cancel) {
			this.waiting = true;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// loginDlg is written on the EDT and read by the worker only after waiting has
					// been cleared.
					Send_mails_helper.this.loginDlg = new Login_dialog();
					String login = getCurrentBrokerLogin();
					Send_mails_helper.this.loginDlg.setLoginName(login);
					Send_mails_helper.this.loginDlg.show();
					if(Send_mails_helper.this.loginDlg.isDialogCancelled()) {
						Send_mails_helper.this.cancel = true;
					}
					Send_mails_helper.this.waiting = false;
				}
			});
			this.sleep();
			this.waiting = false;
			if(this.cancel) break;
			
			try {
				this.synchronize(loginDlg.getLoginName(), loginDlg.getPassword());
			} catch (IMA_msg_error e) {
				if("SYNCHRONISATION_REQUIRED".equals(e.getCode())) {
					this.showLoginFailed();
				} else if("LOGIN_FAILED".equals(e.getCode())) {
					this.showLoginFailed();
				} else {
					throw e;
				}
				// Failed credentials loop back to a fresh login prompt.
				continue; // Keine Synchronisierung moeglich -> nochmal
			}
			onSynchronized.run();
			break;
		}
		// Abbruch: der Aufrufer stellt die Mail wieder in die Outbox zurueck
		if(this.cancel) throw new IMA_msg_error("", "Die Synchronisierung wurde abgebrochen.");
	}
	
	/**
	 * Polls every 500 ms. An interrupt is logged and ignored, so the wait always lasts until
	 * waiting is cleared.
	 */
	private void sleep() {
		while(this.waiting) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Assert.debug(e);
			}
		}
	}


	private void move_mail(Mail mail, Exception e) throws Managed_exception {
		// MESSAGE_EXISTING and CONTRACT_EXISTING mean the message is already known, so the mail is
		// marked sent with the current time. Any other error, or null, returns it to the outbox.
		if( e != null && e instanceof IMA_msg_error && ( "MESSAGE_EXISTING".equals(((IMA_msg_error)e).getCode()) || "CONTRACT_EXISTING".equals(((IMA_msg_error)e).getCode()))) {
			mail.set("State", "sent");
			mail.set("Sended", DateUtil.formatZeit("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
		}else {
			mail.set("State", "outbox");			
		}
		mail.store(File_line.file_line("move_mail"));
	}
	
	/**
	 * Uses the same handshake as the login prompt: the worker waits until the message dialog is
	 * closed.
	 */
	private void showLoginFailed() {
		this.waiting = true;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new Message_dialog("", "Die Authentifizierung ist fehlgeschlagen\nBitte überprüfen Sie Benutzername und Passwort.").show();
				Send_mails_helper.this.waiting = false;
			}
		});
		this.sleep();
		this.waiting = false;
	}
	
	/**
	 * Chooses the message template. If the first attachment is a Contract, the mail is partial and
	 * uses SendOrderToCover. Otherwise a mail of type "mat" or an entity "Bestellung" uses
	 * SendOrder, and anything else uses SendMail. Without attachments, "mat" uses SendOrder and
	 * "letter" or an empty type uses SendMail. Any other type, for example "x", returns null.
	 */
	protected String getMessage(Mail mail) throws Exception{
		String message = null;
		
		String entityName = "";
		// Resetting here keeps a previous contract mail's partial mode from applying to this mail.
		this.partial = false;
		
		/**
		 * Enable sending ONLY MAIL without any contract
		 */
		@SuppressWarnings("rawtypes")
		List attachments = mail.getReferencedDocuments("Attachment");
		if(attachments != null && attachments.size() > 0) {
			Managed_document doc = (Managed_document)attachments.get(0);
			// A reference that cannot be loaded stops this mail with an error rather than falling
			// back to a plain message.
			if(doc == null) 
				throw new IMA_msg_error("", "Der Anhang der Nachricht konnte nicht geladen werden!");
			entityName = doc.configuration().entity_base_name();
		
			if("Contract".equals(entityName)){
					this.partial = true;
					message = this.getInsuranceMessage(mail);
			}else{
				if("mat".equals(mail.turn_into(Managed_document.StateType.RICH).xml_root_element().attr_val("type"))) {
					message = this.getOrderMessage(mail);
				}else if("Bestellung".equals(entityName)){
					message = this.getOrderMessage(mail);
				}else{
					message = mail.generateMessage("SendMail");
				}
			}
		} else {
			String mail_type = mail.turn_into(Managed_document.StateType.RICH).xml_root_element().attr_val("type");
			if(mail_type.equals("mat")) {
				message = this.getOrderMessage(mail);				
			} else if(mail_type.equals("letter") || mail_type.equals("") ) {
				message = mail.generateMessage("SendMail");
			}
		}
		
		return message;
	}
	
	/**
	 * The handler is created lazily and then reused for every mail in the batch.
	 */
	public IMA_msg_handler getMessageHandler(){
		if(this.msh == null) {
			this.msh = this.createMessageHandler();

		}
		return this.msh;
	}

	@Override
	public void on_message(Message_event_object msg_state) {
		// Only IMA_msg_error events with a non-empty message open an error dialog; all other
		// events are ignored.
		if(msg_state.getThrowable() instanceof IMA_msg_error && !"".equals(msg_state.getMessage()) && msg_state.getMessage() != null) {
			Message_dialog msg_dlg = new Message_dialog("Fehler beim Senden", msg_state.getMessage(), LogUtils.ERROR_INT);
			msg_dlg.show();
		}
	}
	
	@Override
	public void partialMessageReceived(String message) {
		SystemUtil.logger.info("SendHelper::partialMessageReceived");
		SystemUtil.logger.info(message);
	}

}
