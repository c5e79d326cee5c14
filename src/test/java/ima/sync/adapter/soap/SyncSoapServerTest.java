package ima.sync.adapter.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sync adapter's SOAP server, as IMA_sync_app_advisor makes it, answers on this machine.
 */
public class SyncSoapServerTest {

    private SyncSoapServer server;
    private int port;

    @Before
    public void start() throws Exception {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        server = SyncSoapServer.ima_sync_server(InetAddress.getLoopbackAddress().getHostAddress(), port);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private String post(String path, String body) throws Exception {
        URL url = new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static String envelope(String request) {
        return "<?xml version='1.0' encoding='utf-8'?>"
                + "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:sync='http://www.evvemex.net/sync'>"
                + "<soap:Header/><soap:Body>" + request + "</soap:Body></soap:Envelope>";
    }

    @Test
    public void answers_a_sync_request_with_its_response() throws Exception {
        String answer = post("/ImaSyncService", envelope("<sync:GetNextModificationRequest/>"));
        assertTrue(answer, answer.contains("Envelope"));
        assertTrue(answer, answer.contains("GetNextModificationResponse"));
    }

    @Test
    public void reads_namespaces_declared_inside_a_request() throws Exception {
        String answer = post("/ImaSyncService", envelope("<sync:GetNextModificationRequest><x:Note xmlns:x='urn:x'/></sync:GetNextModificationRequest>"));
        assertTrue(answer, answer.contains("GetNextModificationResponse"));
    }

    @Test
    public void answers_an_unknown_service_with_a_fault() throws Exception {
        String answer = post("/NoSuchService", envelope("<sync:GetNextModificationRequest/>"));
        assertTrue(answer, answer.contains("BAD_REQUEST"));
    }
}
