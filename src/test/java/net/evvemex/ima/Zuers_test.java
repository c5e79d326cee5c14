/*
 * Starts the tariff service HTTP server on a free loopback port over a temporary data folder
 * holding a two-row zuers.csv, and sets its URL as a system property before any test calls
 * Zuers.getZuers. The server runs for the whole class and is stopped after it.
 */
package net.evvemex.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ima.stub.tariff_service.Tariff_service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The flood zones of an address are asked of the tariff service (its stand-in on loopback, named by
 * the setting net.evvemex.ima.tariff_service.url); an address the service doesn't know is refused.
 */
public class Zuers_test {

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static Tariff_service tariffs;

	@BeforeClass
	public static void start() throws Exception {
		File data = tmp.newFolder("tariff-service");
		// Each row is postal code, street, then two zone numbers. Rheinufer matches the second row
		// (4 and 3). Domplatz matches no street, and the test expects elementar 1, the value of
		// the row with an empty street.
		Files.writeString(new File(data, "zuers.csv").toPath(), "50667;;1;2\n50667;Rheinufer;4;3\n");
		tariffs = new Tariff_service(data);
		// Port 0 lets the system pick a free port, which is read back through port() only after
		// start.
		tariffs.start(0);
		System.setProperty("net.evvemex.ima.tariff_service.url", "http://127.0.0.1:" + tariffs.port() + "/services/TarifService_1_0_0_0/");
	}

	@AfterClass
	public static void stop() {
		tariffs.stop();
	}

	@Test
	public void zones_of_an_address() throws Exception {
		Zuers street = Zuers.getZuers("50667", "Köln", "Rheinufer", "1");
		assertEquals(4, street.elementar);
		assertEquals(3, street.bach);
		assertEquals(1, Zuers.getZuers("50667", "Köln", "Domplatz", "2").elementar);
		try {
			Zuers.getZuers("99999", "Nirgendwo", "", "");
			fail("unknown address answered");
		} catch (IOException refused) {
			// The refusal of an unknown address arrives as an IOException whose message is the
			// service's "NOK".
			assertEquals("NOK", refused.getMessage());
		}
	}
}
