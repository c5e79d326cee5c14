/*
 * Action that opens a new bundle transfer. It differs from the single-contract transfer action
 * only in its command id and in pointing config at the bundle contract configuration; the dialog,
 * Status, Betreuung and BÜ timestamp are set the same way before the inherited New_action
 * execution runs.
 */
package net.evvemex.ima;

import fad.swingXt.action.GlobalCommandIds;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.evvemex.ida.gui.action.New_action;

/**
 * Bündelübertragung erstellen
 * 
 */
public class New_transfer_buendel_action extends New_action {

	public New_transfer_buendel_action() {
		setActionCommand(GlobalCommandIds.ACTION_NEW_TRANSFER_BUENDEL);
	}

	@Override
	protected boolean doExecute() throws Throwable {
		putParameter("config", "evvemex/ima/contract/buendel/1.1/config.xml");
		putParameter("dialog", "transfer");
		putParameter("Status", "vertrag");
		putParameter("Betreuung", "fremd");
		putParameter("BÜ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return super.doExecute();
	}
}
