/*
 * Opens the application preferences: the shared preferences document is fetched and transformed,
 * then shown.
 */
package net.evvemex.ima.gui.action;

import ima.controller.Preferences;

import net.evvemex.ida.gui.action.Managed_abstract_action;

/**
 * Opens the application preferences ("cmd_preferences", also the application menu's entry).
 */
public class Preferences_action extends Managed_abstract_action {

    public Preferences_action() {
        super("cmd_preferences");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        Preferences preferences = Preferences.app_preferences();
        // The transform runs before show_document, so the view is built from the transformed
        // document.
        preferences.transform(true);
        show_document(preferences);
        return true;
    }
}
