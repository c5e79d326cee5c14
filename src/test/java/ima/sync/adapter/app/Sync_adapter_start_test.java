/*
 * Starts the adapter's Main in a separate JVM from the folder sync-adapter, waits until its SOAP
 * port accepts connections, then posts one SOAP request and checks both the answer and the data
 * folder the adapter created under a temporary user home. The child process is kept in a field so
 * that stop() ends it after the test, whether the test passed or failed.
 */
package ima.sync.adapter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The headless sync adapter, started as the README does (its main, from the folder sync-adapter with
 * its config/app.xml, a user home of its own, the SOAP server's port by setting), answers a SOAP
 * request on this machine.
 */
public class Sync_adapter_start_test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null until builder.start() succeeds; stop() checks for this.
     */
    private Process adapter;

    @After
    public void stop() throws Exception {
        if (adapter != null) {
            adapter.destroy();
            // destroy() asks the process to end normally; if it is still running after 20 seconds,
            // it is killed forcibly and awaited, so no adapter outlives the test while holding its
            // ports.
            if (!adapter.waitFor(20, TimeUnit.SECONDS)) {
                adapter.destroyForcibly().waitFor();
            }
        }
    }

    /**
     * Port 0 lets the system choose a free loopback port. The socket is closed on return, so the
     * port is free again for the adapter to bind.
     */
    private static int free_port() throws Exception {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    @Test
    public void starts_from_its_folder_and_answers_a_sync_request() throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        int port = free_port();
        File log = tmp.newFile("adapter.log");
        // The child runs the same java and class path as the test. user.home points into the
        // temporary folder, which is where the data folder checked at the end is created. Each of
        // the two ports comes from its own free_port() call, so the SOAP and HTTP servers get
        // different free ports.
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                "--add-opens=java.base/java.lang=ALL-UNNAMED",
                "-Duser.home=" + tmp.newFolder("home"),
                "-Dappxt.imaSyncSoapServerConfiguration.port=" + port,
                "-Dappxt.imaSyncHttpServerConfiguration.port=" + free_port(),
                "-cp", System.getProperty("java.class.path"),
                Main.class.getName())
            .directory(new File("sync-adapter"))
            .redirectErrorStream(true)
            .redirectOutput(log);
        // Output and error are merged into one log file, so a failed assertion can show what the
        // adapter printed.
        adapter = builder.start();

        long until = System.currentTimeMillis() + 90_000;
        while (true) {
            // A connection that succeeds means the SOAP server is listening; the probe socket is
            // closed at once.
            try (Socket probe = new Socket(host, port)) {
                break;
            } catch (java.io.IOException not_yet) {
                // If the process has already ended, the test fails with its log instead of waiting
                // out the 90 seconds.
                assertTrue("the adapter ended:\n" + Files.readString(log.toPath()), adapter.isAlive());
                assertTrue("no server on " + port, System.currentTimeMillis() < until);
                Thread.sleep(200);
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":" + port + "/ImaSyncService").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("<?xml version='1.0' encoding='utf-8'?>"
                    + "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:sync='http://www.evvemex.net/sync'>"
                    + "<soap:Header/><soap:Body><sync:GetNextModificationRequest/></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The response code is checked before the body is read, so a non-200 answer fails here.
        assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
        String answer;
        try (InputStream in = connection.getInputStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(answer, answer.contains("GetNextModificationResponse"));
        // user.home was set to tmp/home, so this path shows the adapter created its default user's
        // data under that home.
        assertTrue("its data folder", new File(tmp.getRoot(), "home/.evvemex/imaSync/imaSync/users/default").exists());
    }
}
