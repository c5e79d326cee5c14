/*
 * Requests digital signing links from INEX for one or more printed documents of a parent document
 * and opens the result. preExecution obtains a token through the token manager of the shared
 * message handler. For that it uses either a deeplink login when sync is activated, or the
 * licensed user for one vendor. doExecute turns the Documents parameter into Printing entries,
 * copying into each one the signature provider parameters from its source URI and the signing
 * date. A background task then sends a getLinks request. It opens a single signature link or the
 * main link, or else shows the whole response in an overlay.
 */
package inex.messaging.deeplink;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Login_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.token.Token;
import fad.util.StringUtil;

import fusion.lang.Assert;

import ima.controller.Contact_base;
import ima.controller.IMA_sync_preferences;
import ima.license.IMA_license;

import inex.messaging.Inex_message_handler;
import inex.messaging.Inex_status_nok_exception;
import inex.messaging.token.Inex_token_manager;

import java.awt.Window;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;


import galteza.text.Strings;

import managed_data.Managed_document;
import managed_data.print.Printing;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ida.gui.action.Open_as_overlay_action;
import net.evvemex.idif.NativeServiceManager;
import net.evvemex.ima.InexMessageHandlers;

import ixrerix.XML_node;
import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_element;

public class Sign_digital_action extends Managed_abstract_action
{
    private Map<Object, Object> params;
    /**
     * These fields are static and shared by every instance; both are cleared before each attempt
     * and on cancel.
     */
    private static Optional<String> login = Optional.empty (), password = Optional.empty ();
    
    public Sign_digital_action () { super ("cmd_sign_digital"); }
    public Sign_digital_action (String name) { super (name); }
    
    @Override
    protected boolean preExecution ()
    {
        // This uses the token manager of the message_handler field. That field is initialized
        // before any constructor body runs, so it exists here, and the later request uses the same
        // manager.
        Inex_token_manager inex_token_manager = message_handler.token_manager ();
        Token token = inex_token_manager.configuration ().getToken ();
        String error_message = null;
        
        login = Optional.empty ();
        // The login dialog loop runs only when there is no token, the token is invalid, or the
        // configured user is not valid.
        boolean logged_in = (token != null) && token.isValid () && inex_token_manager.configuration ().is_user_valid ();
        while (!logged_in) {
            password = Optional.empty ();
            inex_token_manager.configuration ().setToken (null);
            
            Map<Object, Object> parameters = new HashMap<Object, Object> ();
            parameters.putAll (getParameters ());
            
            final Window window = (Window) parameters.get ("__window_source__");
            final Login_dialog login_dialog = new Login_dialog (window_manager ().getAppWindow (window), error_message);
            
            // The login name is prefilled from the sync preferences when sync is activated, or
            // from the license login when the vendor check matches. It is left empty otherwise.
            String usr_name = "";
            if (IMA_sync_preferences.ima_sync_preferences ().is_activated ())
                usr_name = IMA_sync_preferences.ima_sync_preferences ().user ();
            else if (Application.getInstance ().getVendor ().equals("invers"))
                usr_name = IMA_license.ima_license ().login ();
                    
            login_dialog.setLoginName (usr_name, true);
            login_dialog.showPage ();
            if (login_dialog.isDialogCancelled ()) {
                inex_token_manager.configuration ().setToken (null);
                login = Optional.empty ();
                password = Optional.empty ();
                return false;
            }
            else {
                login = Optional.ofNullable (login_dialog.getLoginName ());
                password = Optional.ofNullable (login_dialog.getPassword ());
                try {
                    // The token source follows the same branches as the prefill. With sync
                    // activated, a deeplink token is requested with the typed credentials. In the
                    // vendor branch, the manager's own token is used for the prefilled user name,
                    // not the typed one. When neither branch applies, token stays null, is still
                    // stored, and the loop ends.
                    token = null;
                    if (IMA_sync_preferences.ima_sync_preferences ().is_activated ()) {
                        token = inex_token_manager.request_deeplink_token (login.get (), 
                                                                           password.get (), 
                                                                           inex_token_manager.configuration ().getTokenType ());
                    } else if (Application.getInstance ().getVendor ().equals("invers")) {
                        inex_token_manager.configuration ().setUser (usr_name);
                        token = inex_token_manager.getToken ();
                    }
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
    
    /**
     * One handler per action instance, shared by preExecution and the task in doExecute.
     */
    Inex_message_handler message_handler = InexMessageHandlers.create_live_deeplink_message_handler (); 
            
    @Override
    protected boolean doExecute () throws Throwable
    {
        // Both ids default to empty strings when missing. The loaded customer document must be a
        // Contact_base, or the cast throws.
        final Contact_base customer = 
                (Contact_base)Managed_document.load (Strings.nullToEmpty((String) getParameters().get ("customer_id")));
        final Managed_document parentDocument = 
                Managed_document.load (Strings.nullToEmpty((String) getParameters().get ("parent_id")));

        // Printings enthält eine oder mehrere Dokumente, die signiert werden sollen
        // welche als Tiny_elements mit je einem attribut einer id vorliegen
        final Object documentIDs = getParameters().get("Documents");
        // The date is copied into each listed printing as signature_date, and is an empty string
        // when not given.
        final String date = Strings.nullToEmpty((String) getParameters().get("date"));
        final List<Printing> printings = new ArrayList<>();

        // hole die dokumente
        if (documentIDs instanceof ArrayList<?>) {
            // For each element, @id selects the first Printing the parent document returns for
            // that id, so getDocumentInfos must yield at least one.
            for (int i = 0; i < ((ArrayList<Tiny_element>) documentIDs).size (); i++) {
                Tiny_element documentID = ((ArrayList<Tiny_element>) documentIDs).get(i);            
                final Printing printing = parentDocument.getDocumentInfos(documentID.xpath_text ("@id")).get (0); 
                
                // Query Parameter des signatur Providers interpretieren
                final String source = Strings.nullToEmpty (documentID.xpath_text ("@source"));
                final Map<String, String> sourceParameter = new HashMap<> ();
                if (!source.isEmpty ()) {
                    // The source is read as a URI, and an invalid one makes doExecute throw. Its
                    // raw scheme-specific part is split on colons. Each part with an equals sign
                    // before its last character becomes one entry, and only the first two pieces
                    // of its split are used. For sig:prov?mode=x:lang=de, the part prov?mode=x
                    // gives key mode with the raw value x, taken after the ?. The part lang=de
                    // gives the decoded key lang and the decoded value de.
                    final URI query = new URI (source);
                    final String[] parts = query.getRawSchemeSpecificPart ().split (":");
                    for (final String part : parts) {
                        if ((part.indexOf ('=') >= 0) && (part.indexOf ('=') < part.length () - 1)) {
                            final String[] content = part.split ("=");
                            final String[] keys = StringUtil.urlDecode (content[0]).split ("\\?");
                            sourceParameter.put (keys.length > 1 ? keys[1] :  StringUtil.urlDecode (content[0]), 
                                                 keys.length > 1 ? content[1] : StringUtil.urlDecode (content[1]));
                        }
                    }
                }
                
                // The provider parameters go in first, so a source entry named signature_date is
                // replaced by the date parameter.
                printing.getParameters ().putAll (sourceParameter);
                printing.getParameters ().put("signature_date", date);
                printings.add (printing); 
            }    
        } else if(documentIDs instanceof Tiny_element) {
            // A single element is added as is, without source parameters or a signature date.
            printings.add (parentDocument.getDocumentInfos((((Tiny_element)documentIDs).xpath_text ("@id"))).get (0));
        }
        
        final Task_base progress_task = new Task_base () {
            @Override
            protected void asyncExecution()
            {
                try {
                    setText ("Sie werden weitergeleitet");
                    final String header = message_handler.header_string ();
                    final String body = message_handler.sign_digital_request_string (customer, printings);

                    // The body is built from the customer and all printings, so one request covers
                    // every document.
                    final String inex_message = message_handler.inex_request_message("getLinks", header, body);
                    final XmlDocument link_document = message_handler.inex_message (inex_message);
                    
                    // A null response ends the task early; end_progress still runs in the finally
                    // block.
                    if (link_document == null) return;
                    
                    final String deeplink_url = link_document.xpath_text ("//Link[ZielID='000']/URL");
                    // When exactly one link has target id 055, it is opened directly. Otherwise
                    // the main 000 link is opened if present. If neither applies, the whole
                    // response goes to the deeplinks overlay.
                    final List<XML_node> nodes = link_document.xpath ("//Link[ZielID='055']/URL");
                    // Wenn genau eine Antwort kommt ist es ein Direktlink
                    if (nodes != null && nodes.size () == 1) {
                        final String url = nodes.get (0).text ();
                        NativeServiceManager.getServiceManager ().getLaunchService ().open (url);
                    } else if (!deeplink_url.isEmpty ())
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
                    // An INEX status that is not OK is ignored above. Any other error is reported
                    // here, and end_progress runs on every exit.
                    Error_support.report (error);
                } finally {
                    end_progress ();
                }
            }
        };
        // doExecute returns true as soon as the dialog is shown, so the outcome of the task never
        // reaches the return value.
        final Progress_dialog dialog = new Progress_dialog (parent_app_window (), 
                                                            false, 
                                                            false,
                                                            new Task[] {progress_task});
        dialog.show ();
        return true;
    } 
}
