/*
 * Saves the note in the active view as a test case: either a new test case document, or the
 * Testcase that the note was opened from. doExecute accepts only a Note of type "offer". It copies
 * the note's root element into the test case's Test element, replacing the Note there, then
 * transforms and stores the test case and opens it through cmd_open. When overwriting, the edited
 * note is discarded and its view closed, so that only the test case keeps the change. Failures
 * show a message dialog through handleFailure.
 */
package net.evvemex.ima.gui.action;

import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.lang.Types;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action_base;

import java.util.HashMap;
import java.util.Map;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;

import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.xml.om.types.Testcase;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class IMAStoreTestCase
extends Swing_action_base {

    public IMAStoreTestCase() {
        setActionCommand("cmd_store_test_case");
    }


    /**
     * Returns the model of the active window's active view, or null when no window is active or
     * the view is not a Managed_app_view.
     */
    private Managed_document getActiveDocument() {
        IApplicationWindow window = Application.getActiveWindow();

        if(window == null) {
            return null;
        }

        IView view = window.getPage().getActiveView();

        if(view instanceof Managed_app_view) {
            return ((Managed_app_view) view).model_document();
        }

        return null;
    }

    /**
     * Returning false after the dialog marks the action as failed.
     */
    @Override protected boolean handleFailure(Throwable throwable) {
        Message_dialog dialog =
            new Message_dialog("Es trat ein Fehler auf", "Es trat ein Fehler auf\n" + throwable.getMessage());

        dialog.showPage();

        return false;
    }

    @Override protected boolean doExecute() throws Throwable {

        // "as_new" forces a new test case even when the note came from one.
        boolean new_test_case = Types.bool(getParameter("as_new"));

        Managed_document open_document = getActiveDocument();

        if(open_document == null) {
            return false;
        }

        String configuration_base_name = open_document.configuration().entity_base_name();
        String document_type =  open_document.xml_root_element().attr_val("type");

        // Derzeit nur für Note / offer
        if(!"Note".equals(configuration_base_name) || !"offer".equals(document_type)) {
            Message_dialog dialog = new Message_dialog(
                    "Testf\u00e4lle gehen nur fuer Kurzangebote",
                    "Testfaelle funktionieren bisher nur fuer die Praemienpruefung von Kurzangeboten!");

            dialog.showPage();

            return false;
        }

        Testcase testcase;

        // The note overwrites an existing test case only when "as_new" is false and the UI
        // parent's document is a Testcase.
        Managed_document ui_parent =
            new_test_case ? null : open_document.create_ui_document().getParent().getMNDocument();
        boolean overwrite = ui_parent instanceof Testcase;

        if(overwrite) {
            testcase = (Testcase) ui_parent;
        }
        else {
            testcase =
                (Testcase)
                Managed_configuration
                .load("evvemex/ima/testcase/1.1/config.xml")
                .create();
        }

        XML_node note_copy = open_document.xml_root_element().copy();

        XML_element test_element = testcase.xpath_elem("/*/Test");

        // A Note found under Test is removed before the copy is appended, so the copy replaces the
        // old note.
        XML_element old_note = test_element.xpath_elem("Note");

        if(old_note != null) {
            test_element.remove_child(old_note);
        }

        test_element.append_child(note_copy);

        // The test case is transformed before assign and store, so it is saved in its transformed
        // state.
        testcase.transform(true);
        testcase.assign().store(File_line.file_line("imastoretestcase"));

        Message_dialog dialog =
            new Message_dialog(
                "Speichern des Testfalls war erfolgreich",
                "Speichern des Testfalls war erfolgreich");

        dialog.showPage();

        if(overwrite) {
            // The note's view is closed only when one is found; the note is discarded only in that
            // case.
            Managed_app_view view = Managed_app_view.findView(open_document);

            if(view != null) {
                open_document.discard();    // Damit es nicht zur Speicherung kommt

                view.getPage().close(view);
            }
        }

        // The stored test case is opened through the cmd_open action with the same source as this
        // action.
        Map<String, Object> params = new HashMap<>();

        params.put("id", testcase.getId());

        Action_dispatcher.getInstance().execute("cmd_open", params, getSource());

        return true;
    }
}
