/*
 * Login dialog for the export that, after the base setup, sets its own message, title and field
 * labels and makes the window non-resizable.
 */
package net.evvemex.ima.exchange;

import fad.app.impl.dialog.Login_dialog;

import java.awt.Container;

public class MSC_Login_Dialog extends Login_dialog
{
	@Override
	protected void prepareWindowForView(Container container) 
	{
	  super.prepareWindowForView(container);
	  getDialog().setMessage("<html>Bitte geben Sie Ihre <b>MSC-Nutzerkennung</b> und <b>Passwort</b> ein."
	  		+ "<br/>Der Export beschränkt sich auf ausgewählte Stamm- und Legitimationsdaten "
	  		+ "sowie die Bankverbindung.</html>");
	  getDialog().setTitle("Anmeldung");
	  set_username_label("Nutzerkennung");
	  set_password_label("Passwort");
	  getDialog().setResizable(false);
	}
}
