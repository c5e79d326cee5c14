/*
 * Points user.home and the database location into a temporary folder, with the location made as a
 * plain file so the database cannot open there. The test then builds the program's launcher and
 * calls the advisor's on_startup directly. It passes only if on_startup throws a RuntimeException
 * whose cause was thrown from code that has an IDADatabase frame on its stack.
 */
package net.evvemex.ima;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fad.app.impl.Application;
import fad.app.impl.Application_launcher;
import fad.xml.db.IDADatabase;

import ima.app.ApplicationConfiguration;
import ima.app.Main;

import java.util.Arrays;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start of the server advisor with the program's launcher: a database that does not start ends
 * the start, as the launcher expects of on_startup.
 */
public class IMAppServerAdvisor_test {

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void a_database_that_does_not_start_ends_the_start() throws Exception {
		// user.home is redirected so the start writes nothing under the real home folder.
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		// the database's folder is a file
		System.setProperty("evvemex.db_location", tmp.newFile("data").getAbsolutePath());
		ApplicationConfiguration configuration = new ApplicationConfiguration("evvemex", "ima");
		// The launcher reads the current system properties, so both settings above must be set
		// before this line.
		Application_launcher launcher = new Application_launcher(configuration, System.getProperties(), new Main(configuration));
		IMAppServerAdvisor advisor = new IMAppServerAdvisor();
		Application.getInstance().setAdvisor(advisor);
		Properties properties = new Properties();
		// The working directory is the temporary root, which also holds the home folder and the
		// database file.
		properties.setProperty("ida.working-directory", tmp.getRoot().getAbsolutePath());
		advisor.setProperties(properties);
		try {
			advisor.on_startup(launcher);
			fail("the start went on without a database");
		} catch (RuntimeException failed) {
			// Only the cause's stack is checked, not its type or message: any cause thrown from
			// within IDADatabase passes.
			assertTrue(String.valueOf(failed.getCause()), Arrays.stream(failed.getCause().getStackTrace())
				.anyMatch(frame -> frame.getClassName().equals(IDADatabase.class.getName())));
		}
	}
}
