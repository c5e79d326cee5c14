/*
 * Starts the test application in each test. The first test checks that the info text built from a
 * message server's update message shows its version, size and description. The second test blocks
 * the updater's configuration file with a folder, builds the update wizard on the Swing thread,
 * and expects finish to be off and cancel to stay on.
 */
package net.evvemex.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.app.impl.Test_application;
import fad.swingXt.wizard.DefaultWizardContainer;

import java.io.File;

import javax.swing.SwingUtilities;

import net.evvemex.update.wizard.UpdateWizard;

import org.junit.Test;

/**
 * The information the update wizard shows on an update that the message server offers, and
 * its last page when the updater cannot be prepared.
 */
public class Update_manager_test {

	@Test
	public void an_offered_update_is_described() throws Exception {
		Test_application.start();
		// The arguments are two names, the installed version and the status; here the status is
		// the download one.
		Update_manager manager = new Update_manager("ima", "ima", "5.2.0.1", Update_manager.DOWNLOAD_STATUS);
		// The update element carries the version, the size in bytes and the location as
		// attributes, and its text is the description.
		String info = manager.getInfo("<message><body><update version=\"5.2.0.2\" size=\"510\" location=\"http://127.0.0.1/u.iuf\">"
				+ "Fehlerbehebungen</update></body></message>");
		assertTrue(info, info.contains("Version 5.2.0.2"));
		assertTrue(info, info.contains("510 Bytes"));
		assertTrue(info, info.contains("Fehlerbehebungen"));
	}

	@Test
	public void a_download_whose_updater_cannot_be_prepared_is_not_finished() throws Exception {
		Test_application.start();
		// a folder where the updater's configuration goes makes preparing it fail
		File config = new File(Application.app_advisor().getUserData().getLocalAppData(), "update/config/app.xml");
		// Making a child "x" turns app.xml's path into a folder, so a file cannot be written
		// there.
		new File(config, "x").mkdirs();
		Update_manager manager = new Update_manager("ima", "ima", "5.2.1.7", Update_manager.DOWNLOADED_STATUS);
		boolean[] can = new boolean[2];
		try {
			// The wizard is built and queried on the Swing event thread. The array carries both
			// answers out of the lambda.
			SwingUtilities.invokeAndWait(() -> {
				UpdateWizard wizard = new UpdateWizard(manager, null);
				new DefaultWizardContainer(wizard);
				can[0] = wizard.canFinish();
				can[1] = wizard.canCancel();
			});
		} finally {
			// The child is deleted before its folder because File.delete does not remove a folder
			// that is not empty. Doing this in finally keeps the folder from breaking later runs.
			new File(config, "x").delete();
			config.delete();
		}
		assertFalse("finish", can[0]);
		assertTrue("cancel", can[1]);
	}
}
