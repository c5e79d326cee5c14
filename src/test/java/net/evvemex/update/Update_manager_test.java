package net.evvemex.update;

import static org.junit.Assert.assertTrue;

import fad.app.impl.Test_application;

import org.junit.Test;

/**
 * The information the update wizard shows on an update that the message server offers.
 */
public class Update_manager_test {

	@Test
	public void an_offered_update_is_described() throws Exception {
		Test_application.start();
		Update_manager manager = new Update_manager("ima", "ima", "5.2.0.1", Update_manager.DOWNLOAD_STATUS);
		String info = manager.getInfo("<message><body><update version=\"5.2.0.2\" size=\"510\" location=\"http://127.0.0.1/u.iuf\">"
				+ "Fehlerbehebungen</update></body></message>");
		assertTrue(info, info.contains("Version 5.2.0.2"));
		assertTrue(info, info.contains("510 Bytes"));
		assertTrue(info, info.contains("Fehlerbehebungen"));
	}
}
