/*
 * Action that opens a new single-contract transfer. It sets fixed parameters for the contract
 * config, the transfer dialog, Status and Betreuung, and a BÜ timestamp of the current time, then
 * runs the inherited New_action execution with them.
 */
package net.evvemex.ima;

import fad.swingXt.action.GlobalCommandIds;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.evvemex.ida.gui.action.New_action;

/**
 * Vertragsuebertragung erstellen
 * 
 */
public class New_transfer_action extends New_action {

	public New_transfer_action() {
		setActionCommand(GlobalCommandIds.ACTION_NEW_TRANSFER);
	}

	@Override
	protected boolean doExecute() throws Throwable {
		putParameter("config", "evvemex/ima/contract/1.1/config.xml");
		putParameter("dialog", "transfer");
		putParameter("Status", "vertrag");
		putParameter("Betreuung", "fremd");
		putParameter("BÜ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return super.doExecute();
	}
}
