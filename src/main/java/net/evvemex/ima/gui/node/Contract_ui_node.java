/*
 * Presents a contract document as a UI node. create_actions builds its menu actions,
 * is_valid_popup_action decides per command which of them the popup shows, and the handlers act on
 * the node's Contract from domain_object(). Archiving runs in a progress task and, once the
 * contract is released, calls send_contract, which turns it into a message string and queues a
 * DispatchJob on the application's job queue. Release and status queries run in background tasks
 * against a remote service, storing any failure in a field that on_progress_end turns into a
 * dialog.
 */
package net.evvemex.ima.gui.node;

import appKit.task.Job;

import fad.app.IApplicationWindow;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.messaging.IMA_msg_handler;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.SystemUtil;

import ima.controller.Contract;
import ima.controller.Contract_context;
import ima.controller.Contract_invalid_status_exception;
import ima.controller.Contract_status_nok_exception;
import ima.controller.Damage;
import ima.controller.IMA_sync_preferences;
import ima.controller.Insurance_type;
import ima.controller.Mail;
import ima.controller.Supplier;
import ima.license.IMA_license;

import inex.messaging.deeplink.Open_index_deeplink_action;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.stream.Collectors;

import managed_data.File_line;
import managed_data.Managed_document;

import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ida.gui.action.Show_as_overlay_action;
import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.IMA_job_queue;
import net.evvemex.ima.gui.action.Export_testcase_action;
import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.ima.gui.action.Send_mail_action;
import net.evvemex.ima.util.IMAMessage;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;

public class Contract_ui_node  extends Insurance_base_ui_node {

  /**
   * xml_root_element() returns this field, unwrapped to its root element when it holds a whole
   * document.
   */
  protected XML_element xml_root_element;

  private final static String ACTION_CREATE_DAMAGE = "cmd_create_damage";
  private final static String ACTION_NEW_TRANSFER = "cmd_new_transfer";

  public Contract_ui_node (Data_model_base.AbstractRecord p_data_object) {
    super (p_data_object);
  }

  public Contract_ui_node (Contract p_bo) {
    super (p_bo);
  }

  protected SortedSet<Swing_action>  create_actions () {
    // Any one of four sources counts as developer access; it only gates the deep-link action
    // below.
    boolean is_dev = SystemUtil.IDE_MODE
        || Application.isDebugMode("dev")
        || IMA_license.ima_license().has_permission("imadev")
        || IMA_sync_preferences.ima_sync_preferences().has_license_developer();

    SortedSet<Swing_action>  actions = super
      .create_actions();
    actions.add (new ActionHandler ("cmd_archive"));
    actions.add (new Contract_ui_node.Contract_release_action());
    actions.add (new Contract_ui_node.Contract_status_action());
    // Enabled only when the document is neither a contract itself nor already has one; the state
    // is read once, when the actions are built.
    actions.add (new Contract_issue_action(!(domain_object().is_vertrag()) && !(domain_object().has_vertrag())));
    actions.add (new ActionHandler ("cmd_send_transfer_mail"));
    actions.add (new ActionHandler ("cmd_export_testcase"));
    actions.add (new ActionHandler ("cmd_merge"));
    actions.add (new ActionHandler (ACTION_CREATE_DAMAGE));
    actions.add (new ActionHandler (ACTION_NEW_TRANSFER));
    // Added only for developers on an actual contract; the popup additionally requires activated
    // sync preferences.
    if (is_dev && domain_object().is_vertrag()) {
      actions.add (new ActionHandler("cmd_get_deeplinks"));
    }
    actions.add (new ActionHandler("cmd_print_multiple_mv"));
    return actions;

  }

  @Override
  protected boolean  online_calculation_action (Map<Object,Object>       parameters,
                                                Progress_event_bus       progress_bus,
                                                Message_event_bus        message_bus)
                                                throws Exception {

    // Refuses online calculation for an incomplete contract before the superclass does any work.
    // Checked on its current values: the values typed since the view's last transform are checked here.
    domain_object().transform(true);
    if (!domain_object().complete()) {
      throw new Contract_incomplete_exception();
    }
    return super.online_calculation_action(parameters, progress_bus, message_bus);
  }


  public Contract domain_object () {
    return (Contract) super.domain_object();
  }

  /**
   * Reuses the contract's first mail, or creates, fills and stores a new draft mail. It then
   * passes that mail's id and the event source to Send_mail_action and returns its result.
   */
  private boolean send_transfer_mail (Object p_source) throws Throwable {

    try {
      Mail mail = null;
      @SuppressWarnings("unchecked")
      List<Mail> mails = domain_object().mails();
      // A new mail is built only when none exists; otherwise the first one is sent again
      // unchanged.
      if (mails.size() == 0) {
        mail = (Mail) Managed_document.create ("evvemex/ima/mail/1.1/config.xml");
        mail.turn_into (Managed_document.StateType.RICH);
        // The document stored under /Contract/Maklervollmacht becomes the mail's attachment
        // reference below.
        Archive_document doc = (Archive_document) Managed_document.load (domain_object().xpath_val ("/Contract/Maklervollmacht"));

        mail.set ("Beschreibung", domain_object().get("description"));
        mail.set ("Subject", domain_object().get("description"));
        mail.set ("State", "draft");

        // The contract itself is referenced twice, once as Source and once as Attachment.
        mail.add_reference ("Source", domain_object().id().absolute_id());
        mail.add_reference ("Attachment", domain_object().id().absolute_id());

        XML_element refs = mail.xpath_elem ("/*/References");
        // The References element is created when the mail lacks it, so the append below always has
        // a parent.
        if (refs == null)
          refs = mail.xml_root_element().append_element ("References");
        XML_element ref = refs.append_element ("Reference");
        ref.attr_val ("relation", "Attachment");
        ref.attr_val ("id", doc.id().absolute_id());
        ref.attr_val ("filetype", (String) doc.get("FileType"));

        mail.setChanged();
        mail.store (File_line.file_line ("send_transfer_mail"));
      }
      else
        mail = mails.get(0);

      Send_mail_action send_action = new Send_mail_action();
      Map<Object,Object> params = new HashMap<Object,Object> ();
      params.put ("id", mail.id());
      params.put ("__source__", p_source);
      return send_action.execute (params);
    }
    catch (Throwable p_thr) {
      // Reported here and rethrown, so the action still fails for its caller.
      Error_support.report (p_thr);
      throw p_thr;
    }
  }

  /**
   * Requires the application's advisor to be an IMA_app_advisor; any other advisor fails the cast.
   */
  private IMA_job_queue job_queue () {
    return ((IMA_app_advisor) Application.app_advisor()).job_queue();
  }

  /**
   * Checks the seal before anything is queued, then converts the contract to a message string at
   * once. The queued job therefore sends the contract as it was at this call, not as later edits
   * leave it. Sending itself happens later on the job queue.
   */
  protected void  send_contract (Contract p_contract) throws IOException {

    if (! p_contract.has_seal()) throw new IllegalStateException ("contract has no seal");
    String message = p_contract.toMessage().toString();
    DispatchJob  job = new DispatchJob (message);
    job_queue().add (job);
  }

  public XML_element xml_root_element () {
    // A document node is unwrapped to its root element; any other value, including null, is
    // returned as is.
    if (xml_root_element != null && xml_root_element.is_document()) {
        return xml_root_element.getRootElement();
    }
    return xml_root_element;
  }

  /**
   * Creates a damage document that references the contract and its customer, stores it, then opens
   * it with the caller's parameters plus its id and configuration. The contract must have a
   * related person, or Optional.get() throws before anything is stored.
   */
  private boolean create_damage (Map<Object,Object> p_parameters) throws Throwable {

    Damage damage = (Damage) Managed_document.create ("evvemex/ima/damage/1.1/config.xml");
    Contract contract = domain_object();
    damage.add_reference ("Vertrag", contract.id().absolute_id());
    damage.add_reference ("Kunde", contract.related_person ().get().id().absolute_id());

    damage.store (File_line.file_line ("create_damage"));

    Open_action open  = new Open_action();
    open.putParameters (p_parameters);
    open.putParameter ("id", damage.id().absolute_id());
    open.putParameter ("config", damage.configuration().getConfigFileName());
    open.execute();
    return true;
  }
  
  /**
   * Marks the contract as "fremd" and stamps Uebertragung with today's date in yyyy-MM-dd form. It
   * then transforms it with on_begin_transfer set and opens it in the "transfer" dialog.
   */
  private boolean transfer (Map<Object,Object> p_parameters) throws Throwable {
      Contract contract = domain_object();
      contract.set("Betreuung", "fremd");
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");  
      contract.set("Uebertragung", f.format(new Date()));      
      Map<Object,Object> params = new HashMap<Object, Object>();
      params.put("on_begin_transfer", "true");
      contract.transform(true, params);

      Open_action open  = new Open_action();
      open.putParameters (p_parameters);
      open.putParameter ("id", contract.id().absolute_id());
      open.putParameter ("dialog", "transfer");
      open.execute();
      return true;    
  }

  /**
   * Writes the supplier id, the insurance-class id and the contract's own id into the caller's
   * parameter map, then runs the deep-link action with that same map.
   */
  private boolean open_inex_deeplink (Map<Object,Object> p_parameters) throws Throwable {
    Open_index_deeplink_action open  = new Open_index_deeplink_action();
    Insurance_type insurance_type = (Insurance_type) domain_object().relation_first("Sparte");
    // The first "Anbieter" and "Sparte" relations are cast to Supplier and Insurance_type
    // respectively.
    p_parameters.put("supplier_id", ((Supplier) domain_object().relation_first("Anbieter")).id().toString());
    p_parameters.put("class_id", insurance_type.id().toString());
    p_parameters.put("overview_id", domain_object().id().toString());
    return open.execute (p_parameters);
  }


  /**
   * One handler class serves several commands; doExecute dispatches on the action command string.
   */
  private class  ActionHandler  extends Swing_action  implements Swing_progress_event_listener {

    /**
     * Counts the calls into the merge and print branches of this handler instance; those branches
     * act only when the count reaches 1, on the first call.
     */
    int object_count = 0;

    public ActionHandler (String p_action_command) {
      this.setActionCommand   (p_action_command);
      // Only the listed commands get a name here.
      switch (p_action_command) {
      case "cmd_merge":
        setName ("Verträge zusammenführen");
        break;
      case ACTION_CREATE_DAMAGE:
        setName ("Schaden anlegen");
        break;
      case ACTION_NEW_TRANSFER:
        setName ("Bestandsübertragung");
        break;
      case "cmd_get_deeplinks":
        setName ("Frage INEX");
        break;
      case "cmd_print_multiple_mv":
        setName("Maklervertrag drucken");
      }
    }

    @Override
    protected boolean  doExecute ()  throws Throwable {
      Contract contract = domain_object();
      switch (getActionCommand()) {
      case "cmd_archive":
        // Archiving runs asynchronously. The contract is sent only when archive reports it
        // released, and it is transformed afterwards in either case.
        Task_base  task = new  Task_base() {
          protected void asyncExecution()  throws Throwable {
            messageSourceHelper().setText ("Dokumente zum Antrag erzeugen");
            boolean released = contract.archive (progress_source_helper(), messageSourceHelper());
            if (released) {
              send_contract (contract);
            }
            contract.transform();
          }
        };
        // Returns true once the dialog is shown, without looking at the archive result.
        new Progress_dialog (parent_app_window(), new Task[] { task }).showPage();
        return true;
      case "cmd_send_transfer_mail":
        return send_transfer_mail (getSource());
      case "cmd_export_testcase":
        return new Export_testcase_action().execute (this.getParameters());
      case "cmd_merge":
        // Starts a merge of all processing domain objects, typed as "contract", on the first call
        // only; later calls return false.
        if (getActionCommand().equals("cmd_merge")
            && ++object_count == 1) {
          Merge_action.start_merge_docs(this.getParameters(), getProcessingDomainObjects(),
              "contract");
          return true;
        }
        return false;
      case ACTION_CREATE_DAMAGE:
        return create_damage (this.getParameters());
      case ACTION_NEW_TRANSFER:
          return transfer(getParameters());
      case "cmd_get_deeplinks":
        return open_inex_deeplink (this.getParameters());
      default:
        // Printing needs a matching command, a non-empty selection and the first call on this
        // handler.
        if (getActionCommand().equals("cmd_print_multiple_mv")
            && !getProcessingDomainObjects().isEmpty()
            && ++object_count == 1) {
          return print_mv(this.getParameters(), getProcessingDomainObjects());
        }
        return false;
      }
    }
  }

  /**
   * Joins the ids of all selected documents with ";", so ids A and B give "A;B". The first
   * document serves as print context, which needs a non-empty list, as the caller checks. Any
   * failure is reported and yields false.
   */
  private boolean print_mv(Map<Object, Object> parameters, List<Managed_document> list) {
    String mv_ids = list.stream().map(l -> l.id().absolute_id()).collect(Collectors.joining(";"));
    try {
      Show_as_overlay_action ovly_action  = new Show_as_overlay_action ();
      ovly_action.putParameters (parameters);
      ovly_action.putParameter ("print_context", list.get(0).id().absolute_id());
      ovly_action.putParameter ("config", "evvemex/ima/app/print/1.1/config.xml");
      ovly_action.putParameter ("preSelection", "maklervertrag");
      ovly_action.putParameter ("printingIds", "maklervertrag");
      ovly_action.putParameter ("mv_ids", mv_ids);
      ovly_action.execute();
    } catch (Throwable ex) {
      Error_support.report(ex);
      return false;
    }
    return true;
  }

  @Override
  protected boolean is_valid_popup_action (Swing_action_base p_action) {

    // The status may be null, so it is wrapped in an Optional before the checks below.
    Optional<Contract.StatusType> optStatus = Optional.ofNullable(domain_object().status());

    switch (p_action.getActionCommand()) {
    // These four commands are never offered in the popup.
    case "cmd_archive":
    case "cmd_release":
    case "cmd_issue_contracts":
    case "cmd_send_transfer_mail":
      return false;
    case ACTION_CREATE_DAMAGE:
      return domain_object().is_vertrag();
    case ACTION_NEW_TRANSFER:
      // Needs an actual contract and the "ima.license.enabled" setting, which defaults to true
      // when unset.
      return (domain_object().is_vertrag())
          && Application.enabled("ima.license.enabled", true);
    case "cmd_contract_status":
      // Status queries are offered only for sealed contracts with a known status other than
      // POLICED.
      return domain_object().has_seal()
          && optStatus.isPresent()
          && !optStatus.get().equals(Contract.StatusType.POLICED);
    case "cmd_merge":
      return merge_contracts_enabled();
    case "cmd_get_deeplinks":
      return IMA_sync_preferences.ima_sync_preferences().is_activated();
    case "cmd_print_multiple_mv":
    {
      // Shown only when every selected contract has a customer and Maklervertrag = 'yes', and all
      // share exactly one customer. Two contracts of the same customer give 1 distinct id and
      // pass; different customers give 2. An empty selection passes allMatch but counts 0 distinct
      // ids, so it is hidden.
      List<Contract> allTransferable = ((List<Contract>)(List)getProcessingDomainObjects());
      return allTransferable.stream().allMatch(ct -> ct.customer().isPresent() && ct.xpath_bool("/*/Maklervertrag = 'yes'"))
          && (allTransferable.stream().map(ct -> ct.customer().get().id().absolute_id()).distinct().count() == 1);
    }
      default:
      return super.is_valid_popup_action (p_action);
    }
  }

  /**
   * A background job putting a message in a messagehandler's outbound queue
   */
  private static final class  DispatchJob extends Job<IMA_job_queue> {

    /**
     * The message string is fixed at construction, so the job sends exactly what send_contract
     * produced.
     */
    private final String  messageString;

    public DispatchJob (String messageString) {
      this.messageString = messageString;
    }

    /**
     * Looks up the handler by the name "evvemexSecureMessageHandler" when the job runs. An
     * IOException is debug-logged and reported but not rethrown, so the job ends normally.
     */
    @Override
    protected void  execute (IMA_job_queue jobQueue) {
     IMA_msg_handler msgHandler = Application.
                                    getObject ("evvemexSecureMessageHandler", IMA_msg_handler.class);
      try {
        msgHandler.message (new IMAMessage (messageString));
      }
      catch (IOException p_exc) {
        Assert.debug (p_exc);
        Error_support.report (p_exc);
      }

    }

  }
  
  /**
   * Releases the contracts of all currently selected nodes in a background task. It uses a
   * Contract_context whose message handler targets the application service. A failure is kept in
   * exception so on_progress_end can show it.
   */
  protected static class  Contract_release_action  extends  UI_node_action_base  implements Swing_progress_event_listener {

    /**
     * Captured on the calling thread before the task starts, for the dialog in on_progress_end.
     */
    IApplicationWindow parent_window;
    Exception exception = null;

    public Contract_release_action () {
      // The no-argument form binds to the global context; create_ui_node_action builds a copy
      // bound to another context.
      this (UI_node_context.global_ui_node_context());
    }

    public Contract_release_action (UI_node_context p_ui_context) {
      super (p_ui_context);
      setActionCommand   ("cmd_release");
      setName ("Antrag freigeben");
    }

    @Override
    protected UI_node_action_base create_ui_node_action (UI_node_context p_new_context) {
      return new Contract_release_action (p_new_context);
    }

    @Override
    protected boolean  doExecute ()  throws Throwable {
      parent_window = parent_app_window();
      setProgressDescription ("Status des Antrags wird abgerufen");
      final Iterator<?>  it = ui_node_context().current_node_iterator();
      // An empty selection returns false without starting a task.
      if (! it.hasNext())  return false;

      Task_base  task = new  Task_base() {
        protected void asyncExecution()  throws Throwable {
          Progress_event_bus progress = progress_source_helper();
          ArrayList<Contract> contracts = new ArrayList<>();
          // The progress range is fixed at 0 to 2 here, while the status action uses the node
          // count.
          progress.start_progress(0, 2);
          while (it.hasNext()) contracts.add (((Contract_ui_node) it.next()).domain_object());
          IMA_msg_handler msg_handler = new IMA_msg_handler ();
          // The service URL can be overridden by the system property; otherwise the built-in
          // default applies.
          msg_handler.setDestinationURL(System.getProperty("net.evvemex.ima.application_service.url", "https://service-host.example/services/AntragService_1_0_0_0/"));
          final Contract_context contract_context = new Contract_context(msg_handler);
          try {
            contract_context.release_contract(contracts, getParameters(), progress);
          }
          catch (Exception ex) {
            // Stored before rethrowing, so on_progress_end can tell that the release failed.
            Contract_release_action.this.exception = ex;
            throw ex;
          }
          fireProgressEnded ();
        }
      };
      task.addProgressListener (this);
      new Progress_dialog (parent_app_window(), new Task[] { task }).showPage();
      return  true;
    }

    @Override
    public void  on_progress_end (Progress_event_object p_event) {
      // A dialog appears only when a failure was recorded; it shows a fixed line followed by the
      // exception's text.
      if (exception!= null) {
        Message_dialog dialog = new Message_dialog(parent_window);
        dialog.setMessage("Antrag kann nicht freigegeben werden\n" + exception.getMessage());
        dialog.show();
      }
    }
  }

  /**
   * Fetches the status of the selected contracts in a background task, as the release action does.
   * Only two specific exception types lead to a message.
   */
  protected static class Contract_status_action  extends  UI_node_action_base  implements Swing_progress_event_listener {

    IApplicationWindow parent_window;
    Exception exception = null;

    public Contract_status_action () {
      this (UI_node_context.global_ui_node_context());
    }

    public Contract_status_action (UI_node_context p_ui_context) {
      super (p_ui_context);
      setActionCommand   ("cmd_contract_status");
      setName ("Status abrufen");
    }

    @Override
    protected UI_node_action_base create_ui_node_action (UI_node_context p_new_context) {
      return new Contract_status_action (p_new_context);
    }

    @Override
    protected boolean  doExecute ()  throws Throwable {
      parent_window = parent_app_window();
      setProgressDescription ("Status wird abgerufen");
      final Iterator<?>  it = ui_node_context().current_node_iterator();
      if (! it.hasNext())  return false;

      Task_base  task = new  Task_base() {
        protected void asyncExecution()  throws Throwable {
          Progress_event_bus progress = progress_source_helper();
          ArrayList<Contract> contracts = new ArrayList<>();
          // The progress range runs from 0 to the number of nodes in the context.
          progress.start_progress(0, ui_node_context().count());
          while (it.hasNext()) contracts.add (((Contract_ui_node) it.next()).domain_object());

          IMA_msg_handler msg_handler = new IMA_msg_handler ();
          msg_handler.setDestinationURL(System.getProperty("net.evvemex.ima.application_service.url", "https://service-host.example/services/AntragService_1_0_0_0/"));
          final Contract_context contract_context = new Contract_context(msg_handler);
          try {
            contract_context.emplace_contract_status(contracts, progress);
          }
          catch (Exception ex) {
            Contract_status_action.this.exception = ex;
            throw ex;
          }
          fireProgressEnded ();
        }
      };
      task.addProgressListener (this);
      new Progress_dialog (parent_app_window(), new Task[] { task }).showPage();
      return  true;
    }

    @Override
    public void  on_progress_end (Progress_event_object p_event) {
      Message_dialog dialog = new Message_dialog(parent_window);
      // Not-ok status gives a retry-later message; an invalid status gives a titled message
      // pointing to support; any other outcome shows nothing.
      if (exception instanceof Contract_status_nok_exception) {
        String msg = "";
        msg += "Der Status konnte nicht ermittelt werden.";
        msg += "\nVersuchen Sie es später erneut.";
        dialog.setMessage(msg);
        dialog.show();
      }
      else if (exception instanceof Contract_invalid_status_exception) {
        dialog.setTitle("Es ist ein Fehler aufgetreten");
        String msg = "";
        msg += "Ungültigen Status empfangen.";
        msg += "\nKontaktieren Sie den technischen Support.";
        dialog.setMessage(msg);
        dialog.show();
      }
    }
  }

  /**
   * Issues contracts for the selected nodes synchronously, through a Contract_context built with
   * no message handler.
   */
  protected static class Contract_issue_action  extends  UI_node_action_base {

    public Contract_issue_action () {
      this (UI_node_context.global_ui_node_context());
    }

    /**
     * create_actions uses this form so the enabled state is set at construction.
     */
    public Contract_issue_action (boolean enabled) {
      this (UI_node_context.global_ui_node_context());
      this.setEnabled(enabled);
    }

    public Contract_issue_action (UI_node_context p_ui_context) {
      super (p_ui_context);
      setActionCommand   ("cmd_issue_contracts");
      setName ("Vertrag erstellen");
    }

    @Override
    protected UI_node_action_base create_ui_node_action (UI_node_context p_new_context) {
      return new Contract_issue_action (p_new_context);
    }

    @Override
    protected boolean  doExecute ()  throws Throwable {
      setProgressDescription("Verträge werden erstellt");
      Iterator<?> it = ui_node_context().current_node_iterator();
      if (! it.hasNext())  return false;
      ArrayList<Contract> contracts = new ArrayList<>();
      while (it.hasNext()) contracts.add (((Contract_ui_node) it.next()).domain_object());
      final Contract_context contract_context = new Contract_context(null);
      ArrayList<Contract> issued = contract_context.issue(contracts);
      // No issued contract gives an error dialog, worded in the plural when more than one was
      // requested. For example, 3 requested and 0 issued reads "der Verträge".
      if (issued.size() == 0) {
        Message_dialog dialog = new Message_dialog(parent_app_window());
        String msg = "";
        msg += (contracts.size() > 1) ?
            "Beim Anlegen der Verträge ist ein Fehler aufgetreten." :
              "Beim Anlegen des Vertrags ist ein Fehler aufgetreten.";
        msg += "\n Kontaktieren Sie den technischen Support.";
        dialog.setMessage(msg);
        dialog.show();
      }

      // A single issued contract is opened with cmd_open, only if create_ui_document yields a
      // document. Two or more get a summary dialog instead; for example, 3 requested and 2 issued
      // list both of those.
      if (issued.size() == 1) {
        Contract contract = issued.get(0);
        Map<Object,Object> params = new HashMap<Object,Object>();
        if (contract.create_ui_document() != null) {
          params.put ("id", contract.id().absolute_id());
          Action_dispatcher.getInstance().execute ("cmd_open", params, this.getSource());
        }
        return true;
      }
      else if (issued.size() > 0){
        show_success_dialog(issued);
        return true;
      }
      return false;
    }

    /**
     * Builds one line per contract, its description followed by " - Produkt: " and the product
     * description. The caption is plural when more than one contract was issued.
     */
    private void show_success_dialog (ArrayList<Contract> issued ) {
      String msg = "", msg1="";

      String caption = issued.size() > 1 ? "Verträge erfolgreich erstellt" : "Vertrag erfolgreich erstellt";

      msg = "Folgende Verträge wurden erstellt:" + "\n";
      for (final Contract contract : issued) {
        msg1 = (msg += contract.description());
        msg1 += " - Produkt: ";
        msg1 += contract.product().description();
        msg = msg1 + "\n";
      }

      msg1 = msg + "Verträge sind im Hauptmenü oder in der Kundenakte unter dem Reiter \'Verträge\' zu finden.";
      new Message_dialog(caption, parent_app_window(), msg1).show();
    }
  }

  @Override
  protected List<Contract_ui_node>  getProcessingNodes() {
    // An unchecked cast; every processing node is assumed to be a Contract_ui_node.
    @SuppressWarnings("unchecked")
    List<Contract_ui_node>  nodes = (List<Contract_ui_node>) super.getProcessingNodes();
    return nodes;
  }

  /**
   * Merging is offered for 2 to 5 selected nodes that are all contracts and share the same
   * Kunde/Sparte references. For example, 3 contracts with equal references give 1 distinct value
   * and are offered; 6 nodes, or 1 node, are not.
   */
  private boolean merge_contracts_enabled () {
    List<Contract_ui_node> nodes = getProcessingNodes();
    return
      nodes.size() >= 2 && nodes.size() <= 5
      && nodes.stream().allMatch(x -> x.domain_object().is_vertrag())
      && nodes.stream().map(x -> x.domain_object().references("Kunde", "Sparte")).distinct().count() <= 1;
    }

}
