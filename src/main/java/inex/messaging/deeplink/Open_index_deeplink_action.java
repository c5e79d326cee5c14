/*
 * Opens the INEX deeplinks for a document once the user holds a valid deeplink token. preExecution
 * shows a login dialog in a loop until a token request succeeds or the user cancels, and stores
 * the token in the deeplink configuration. doExecute gathers the context document, the ids, the
 * customer and the newest activity, then runs a background task under a progress dialog. That task
 * sends a getLinks request and records the activity. It then either opens the returned main URL or
 * shows the whole response in a fullscreen overlay.
 */
package inex.messaging.deeplink;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Login_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.token.Token;

import fusion.lang.Assert;

import ima.controller.Activity;
import ima.controller.Customer;
import ima.controller.Customer_supplier;
import ima.controller.IMA_sync_preferences;
import ima.controller.Preferences;

import inex.messaging.Inex_deeplink_messaging_configuration;
import inex.messaging.Inex_message_handler;
import inex.messaging.Inex_status_nok_exception;
import inex.messaging.token.Inex_token_manager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;


import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_document;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ida.gui.action.Open_as_overlay_action;
import net.evvemex.idif.NativeServiceManager;
import net.evvemex.ima.InexMessageHandlers;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_element;

public class Open_index_deeplink_action extends Managed_abstract_action
{
    private Map<Object, Object> params;
    /**
     * These fields are static, so the last entered credentials are shared by every instance of
     * this action. Both are cleared before each login attempt and on cancel.
     */
    private static Optional<String> login = Optional.empty (), password = Optional.empty ();
    
    public Open_index_deeplink_action () { super ("cmd_get_deeplinks"); }
    public Open_index_deeplink_action (String name) { super (name); }
    
    @Override
    protected boolean preExecution ()
    {
        Inex_token_manager inex_token_manager = new Inex_token_manager (new Inex_deeplink_messaging_configuration ());
        Token token = inex_token_manager.configuration ().getToken ();
        String error_message = null;
        
        login = Optional.empty ();
        // A stored token counts only if it exists, is still valid and the configured user is
        // valid. Otherwise the dialog loop below runs at least once.
        boolean logged_in = (token != null) && token.isValid () && inex_token_manager.configuration ().is_user_valid ();
        while (!logged_in) {
            password = Optional.empty ();
            inex_token_manager.configuration ().setToken (null);
            
            Map<Object, Object> parameters = new HashMap<Object, Object> ();
            parameters.putAll (getParameters ());
            
            // This is the window the action was triggered from, used to find the application
            // window that owns the login dialog.
            final Window window = (Window) parameters.get ("__window_source__");
            final Login_dialog login_dialog = new Login_dialog (window_manager ().getAppWindow (window), error_message);
            
            // The login name is prefilled with the user from the sync preferences.
            login_dialog.setLoginName (IMA_sync_preferences.ima_sync_preferences ().user (), true);
            login_dialog.showPage ();
            if (login_dialog.isDialogCancelled ()) {
                inex_token_manager.configuration ().setToken (null);
                login = Optional.empty ();
                password = Optional.empty ();
                // On cancel the method returns false without calling super.preExecution.
                return false;
            }
            else {
                login = Optional.ofNullable (login_dialog.getLoginName ());
                password = Optional.ofNullable (login_dialog.getPassword ());
                try {
                    // If the dialog returns null for login or password, get throws and the catch
                    // treats it like a rejected login. The loop then shows the dialog again.
                    token = inex_token_manager.request_deeplink_token (login.get (), 
                                                                       password.get (), 
                                                                       inex_token_manager.configuration ().getTokenType ());
                    inex_token_manager.configuration ().setToken (token);
                    logged_in = true;
                }
                catch (final Throwable t) {
                    // logged_in also false, so next loop...
                    error_message = "Bitte überprüfen Sie Benutzernamen und Passwort.";
                }
            }
        }
        return super.preExecution ();
    }
    
    @Override
    protected boolean doExecute () throws Throwable
    {
        params = getParameters ();

        final Object data = params.get ("data");
        XML_element data_xml = null;
        // The data parameter may be a list, of which only the first element is used, so it must
        // hold at least one. It may also be a Tiny_element, whose element selected by the XPath *
        // is taken. Any other type, or no parameter, leaves data_xml null.
        if (data instanceof ArrayList<?>) {
            data_xml = ((ArrayList<XML_element>) data).get (0);
        }
        else if (data instanceof Tiny_element) {
            data_xml = ((Tiny_element) data).xpath_elem ("*");
        }
        // This is a final copy so the anonymous task below can read the element.
        final XML_element data_xml2 = data_xml;
        
        // Missing ids become empty strings, so the request builder never gets null and the isEmpty
        // check on overview_id works.
        final String overview_id = Strings.nullToEmpty ((String)params.get ("overview_id"));
        final String class_id = Strings.nullToEmpty ((String)params.get ("class_id"));
        final String supplier_id = Strings.nullToEmpty ((String)params.get ("supplier_id"));
        final String template_id = Strings.nullToEmpty ((String)params.get ("template_id"));
        final Task_base progress_task = new Task_base () {
            @Override
            protected void asyncExecution()
            {
                try {
                    setText ("Frage INEX");
                    
                    // A live deeplink handler is created on each run of the task and used for the
                    // single request below.
                    final Inex_message_handler inex_message_handler = InexMessageHandlers.create_live_deeplink_message_handler ();
                    
                    // An empty overview_id means the application preferences document is used as
                    // the context. A loaded document that is null fails the check, and the catch
                    // below reports it.
                    final Managed_document mdoc = Assert.checkNotNull (overview_id.isEmpty () ? Preferences.app_preferences () : Managed_document.<Managed_document>load (overview_id));
                    
                    String customer_id = "";
                    // The customer id comes from the document's customer when it is a
                    // Customer_supplier, or from the archive document's own customer id. It stays
                    // empty for any other document type or when no customer is present.
                    if (mdoc instanceof Customer_supplier) {
                        final Optional<Customer> customer = ((Customer_supplier) mdoc).customer ();
                        if (customer.isPresent ())
                            customer_id 
                                = customer.get ().id ().toString ();
                    }
                    else if (mdoc instanceof Archive_document)
                        customer_id = ((Archive_document) mdoc).get_customer_id ();
                    
                    Activity activity = null;
                    String activity_id = null;
                    // This is a feature switch that defaults to on; it is checked again after the
                    // response.
                    if (Application.enabled ("ima.activity.enabled", true)) {
                        String activity_date = "";
                        // This picks the referencing activity with the greatest Datum value in
                        // string order. Starting from the empty string, the first non-empty value
                        // always wins. For the values B then A, the activity with B is kept. On a
                        // tie the earlier activity stays, because the comparison is strict.
                        for (final Managed_document ref : mdoc.referencing("Activity", "Objekt")) {
                            final String datum_value = ref.get ("Datum", true).toString ();
                            if (datum_value.compareTo (activity_date) > 0) {
                                activity_date = datum_value;
                                activity = (Activity) ref;
                            }
                        }
                        if (activity != null)
                            activity_id = activity.id ().document_id ();
                    }
                    // The getLinks request body carries the context document, the data element,
                    // all ids and the activity id, which is null when none was found or the
                    // feature is off.
                    final XmlDocument link_document = 
                        inex_message_handler.inex_message (inex_message_handler.inex_request_message ("getLinks", 
                                                                                                      inex_message_handler.header_string (),
                                                                                                      inex_message_handler.get_deeplinks_request_string (mdoc,
                                                                                                                                                         data_xml2,
                                                                                                                                                         overview_id,
                                                                                                                                                         customer_id,
                                                                                                                                                         class_id,
                                                                                                                                                         supplier_id,
                                                                                                                                                         template_id,
                                                                                                                                                         activity_id,
                                                                                                                                                         false)));
                    // A null response ends the task early; the finally block still ends the
                    // progress.
                    if (link_document == null) return;
                    
                    if (Application.enabled ("ima.activity.enabled", true)) {
                        // Without an existing activity, one is built from the response root and
                        // linked to the customer under Kunde, but only when a customer id is
                        // known.
                        if (activity == null) {
                            activity = Activity.activity_for (link_document.getRootElement (), true);
                            if (!customer_id.isEmpty ())
                                activity.add_reference ("Kunde", customer_id);
                        }
                        if (activity != null) {
                            // The activity is marked as coming from IMA and its count is reset
                            // before it is stored as changed.
                            activity.set_value ("/*/FromIMA", "true");
                            activity.reset_count ();
                        }
                        activity.setChanged (true);
                        activity.store (File_line.file_line ("store activity for new deep link"));
                    }
                    // The link with target id 000 is the main deeplink. When present, it is opened
                    // through the native launch service. Otherwise the whole response is passed as
                    // response_xml to the deeplinks overlay configuration.
                    final String deeplink_url = link_document.xpath_text ("//Link[ZielID='000']/URL");
                    if (!deeplink_url.isEmpty ())
                        NativeServiceManager.getServiceManager ().getLaunchService ().open (deeplink_url);
                    else {
                        final Managed_document mdoc_config = 
                            Managed_document.create ("evvemex/ima/app/deeplinks/1.1/config.xml");
                        final Open_as_overlay_action open_as_overlay = new Open_as_overlay_action ();
                        final Map<Object, Object> action_parameters = new HashMap<> ();
                        action_parameters.put ("id", mdoc_config.id ().absolute_id ());
                        // The source UI component must be present; otherwise the call fails and
                        // the catch below reports it.
                        action_parameters.put ("__source__", Assert.checkNotNull (source_ui_component ().get ()));
                        action_parameters.put ("__window_source__", parent_window ());
                        action_parameters.put ("fullscreen", "yes");
                        action_parameters.put ("response_xml", link_document);
                        open_as_overlay.execute (action_parameters);
                    }
                }
                catch (final Inex_status_nok_exception nok) {
                    // nothing to do here
                }
                catch (final Throwable error) {
                    // An INEX status that is not OK is ignored by the catch above, and every other
                    // error is reported here.
                    Error_support.report (error);
                } finally {
                    // This runs on every exit path, including the early return and both catches.
                    end_progress ();
                }
            }
        };
        // The task runs under a progress dialog owned by the application window. doExecute returns
        // true once the dialog is shown, so errors inside the task are reported rather than
        // returned.
        final Progress_dialog dialog = new Progress_dialog (parent_app_window (), 
                                                            false, 
                                                            false,
                                                            new Task[] {progress_task});
        dialog.show ();
        return true;
    }
}
