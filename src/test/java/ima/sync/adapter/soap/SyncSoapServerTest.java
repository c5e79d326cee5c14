/*
 * Starts the program's test application on a temporary database once per class, builds an
 * ImaSyncContext and an IMA_sync over it, and before each test opens a SyncSoapServer on a free
 * loopback port, which is stopped after the test. Tests send SOAP envelopes through call and post
 * and check the text of the answers: inserts, gets, updates, deletes and counts of persons,
 * faults, the pending-modification handshake with its transaction ids, and a restart that builds a
 * new context over the same data folder. The database, context, ima_sync and received_count are
 * static and shared by all tests, so each test uses its own person ids and count() is compared
 * only with its own earlier value.
 */
package ima.sync.adapter.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ima.controller.Ima_test_application;
import ima.sync.IMA_sync;
import ima.sync.adapter.app.ImaSyncContext;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ixrerix.Xml;

/**
 * The sync adapter's SOAP server, as IMA_sync_app_advisor makes it (over the adapter's context
 * and sync, here on the program's database), answers on this machine.
 */
public class SyncSoapServerTest {

    /**
     * A class rule, so the database and the imaSync data outlive each single test.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so that the restart test can build a new context over the same folder.
     */
    private static File data;
    private static ImaSyncContext context;
    private static IMA_sync ima_sync;
    private SyncSoapServer server;
    private int port;

    @BeforeClass
    public static void adapter() throws Exception {
        // as the program's start sets it (SystemUtil.configureStandardBehaviours): the answers are written in it
        Xml.standardEncoding = "ISO-8859-15";
        // the device id of the documents a client inserts (ClientId.makeGlobalId)
        System.setProperty("TEST_RUNNER", "true");
        // Must run before the two lines below, which both take
        // Managed_context.getDefaultContext().
        Ima_test_application.start(tmp.newFolder("ima"));
        // The assignment inside the argument keeps the data folder for the restart.
        context = new ImaSyncContext(Managed_context.getDefaultContext(), data = tmp.newFolder("imaSync"));
        ima_sync = new IMA_sync(Managed_context.getDefaultContext(), Executors.newSingleThreadExecutor());
    }

    @Before
    public void start() throws Exception {
        // The probe is closed before the server binds, which leaves the port free for it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        server = SyncSoapServer.ima_sync_server(InetAddress.getLoopbackAddress().getHostAddress(), port, context, ima_sync);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Sends the body as UTF-8, asserts status 200, and returns the response body decoded in the
     * charset the answer names. Faults are also expected with status 200; the tests look for them
     * in the body.
     */
    private String post(String path, String body) throws Exception {
        URL url = new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A fixed length makes the request carry a Content-Length instead of being sent in chunks.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
        // replaceFirst drops everything up to "charset=", so "text/xml; charset=ISO-8859-15"
        // becomes "ISO-8859-15". With no charset in the header, the whole header would reach
        // Charset.forName.
        try (InputStream in = connection.getInputStream()) {
            // read as a client does: in the charset its Content-Type names
            return new String(in.readAllBytes(), Charset.forName(connection.getContentType().replaceFirst(".*charset=", "")));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Wraps one request element in a SOAP envelope with an empty header, and declares the sync
     * prefix that every request uses.
     */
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
        // The prefix x is declared only on the inner element, not on the envelope.
        String answer = post("/ImaSyncService", envelope("<sync:GetNextModificationRequest><x:Note xmlns:x='urn:x'/></sync:GetNextModificationRequest>"));
        assertTrue(answer, answer.contains("GetNextModificationResponse"));
    }

    @Test
    public void answers_an_unknown_service_with_a_fault() throws Exception {
        // The unknown path still gets status 200 (post asserts it), with BAD_REQUEST in the body.
        String answer = post("/NoSuchService", envelope("<sync:GetNextModificationRequest/>"));
        assertTrue(answer, answer.contains("BAD_REQUEST"));
    }

    private String call(String request) throws Exception {
        return post("/ImaSyncService", envelope(request));
    }

    /**
     * The Id comes before the fields; answers are matched against this same string, so the order
     * of the fields matters.
     */
    private static String person(int id, String fields) {
        return "<sync:Person><sync:Id>" + id + "</sync:Id>" + fields + "</sync:Person>";
    }

    private int count() throws Exception {
        // Takes the first Count element of the answer and fails if there is none.
        Matcher matcher = Pattern.compile("<sync:Count>(\\d+)</sync:Count>").matcher(call("<sync:GetCountRequest><sync:Entity>Person</sync:Entity></sync:GetCountRequest>"));
        assertTrue(matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void keeps_the_persons_a_client_inserts_updates_and_deletes() throws Exception {
        // Other tests may have inserted persons before, so only the difference is checked.
        int count = count();
        // One request inserts two persons. Müller travels as UTF-8 in the request and must come
        // back intact in the answer's charset.
        assertTrue(call("<sync:InsertRequest>" + person(1, "<sync:Vorname>Anna</sync:Vorname><sync:Name>Müller</sync:Name>")
                + person(2, "<sync:Name>Schmidt</sync:Name>") + "</sync:InsertRequest>").contains("InsertResponse"));
        String answer = call("<sync:GetRequest>" + person(1, "") + person(2, "") + "</sync:GetRequest>");
        assertTrue(answer, answer.contains(person(1, "<sync:Vorname>Anna</sync:Vorname><sync:Name>Müller</sync:Name>")));
        assertTrue(answer, answer.contains(person(2, "<sync:Name>Schmidt</sync:Name>")));
        assertEquals(count + 2, count());

        // Only Ort is sent; the check below expects Vorname and Name to remain, with Ort added
        // after them.
        call("<sync:UpdateRequest>" + person(1, "<sync:Ort>Köln</sync:Ort>") + "</sync:UpdateRequest>");
        call("<sync:DeleteRequest>" + person(2, "") + "</sync:DeleteRequest>");
        answer = call("<sync:GetRequest>" + person(1, "") + "</sync:GetRequest>");
        assertTrue(answer, answer.contains(person(1, "<sync:Vorname>Anna</sync:Vorname><sync:Name>Müller</sync:Name><sync:Ort>Köln</sync:Ort>")));
        // A deleted id is answered with a fault, not an empty person.
        assertTrue(call("<sync:GetRequest>" + person(2, "") + "</sync:GetRequest>").contains("ID_NOT_FOUND"));
    }

    @Test
    public void lets_a_deleted_id_be_inserted_again_after_a_restart() throws Exception {
        call("<sync:InsertRequest>" + person(21, "<sync:Name>Eins</sync:Name>") + person(22, "<sync:Name>Zwei</sync:Name>") + "</sync:InsertRequest>");
        call("<sync:DeleteRequest>" + person(21, "") + "</sync:DeleteRequest>");
        // the restart: a new context replays the id-mapping queue
        stop();
        // start() below builds the server from this new context.
        context = new ImaSyncContext(Managed_context.getDefaultContext(), data);
        start();
        // After the restart, the deleted id 21 is free again, while 22, which was never deleted,
        // is still refused.
        assertTrue(call("<sync:InsertRequest>" + person(21, "<sync:Name>Eins</sync:Name>") + "</sync:InsertRequest>").contains("InsertResponse"));
        assertTrue(call("<sync:InsertRequest>" + person(22, "<sync:Name>Zwei</sync:Name>") + "</sync:InsertRequest>").contains("ID_ALREADY_USED"));
    }

    // a Person the sync brought into the database, in the user's shadow storage log as the sync source writes it
    private static int received_count;

    /** a Person the sync brought: a document of another device (its id as the server hands it) */
    private static void received(String name) throws Exception {
        // The counter gives each document its own path; the first call creates
        // /db/ima/Person/2000+000001.xml.
        Managed_document person = Managed_configuration.forName("Person").create(String.format("/db/ima/Person/2000+%06d.xml", ++received_count));
        person.turn_into(Managed_document.StateType.RICH);
        person.set_value("/Person/Name", name, true);
        person.assign();
        // The document is marked as changed so that the store below writes it; the store must
        // report success.
        person.setChanged(true);
        assertTrue(person.store(File_line.file_line("sync")));
        // The INSERT entry in the default user's shadow storage log is what the server reports as
        // the next modification.
        context.getUserContainer().getUser("default").getShadowStorageLog()
                .add(new UserContext.ShadowStorageLogEntry(person.id(), UserContext.LogOperation.INSERT));
    }

    private static String transactionId(String answer) {
        // The non-greedy group takes the text of the first TransactionId element.
        Matcher matcher = Pattern.compile("<sync:TransactionId>(.*?)</sync:TransactionId>").matcher(answer);
        assertTrue(answer, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void hands_a_change_of_its_database_until_the_client_confirms_it() throws Exception {
        received("Sonne");
        String answer = call("<sync:GetNextModificationRequest/>");
        assertTrue(answer, answer.contains("<sync:Operation>INSERT</sync:Operation><sync:Person><sync:Name>Sonne</sync:Name></sync:Person>"));
        // Asking again returns the identical answer, because the modification stays pending until
        // it is confirmed.
        assertEquals(answer, call("<sync:GetNextModificationRequest/>"));

        // Confirming with client id 7 ties that id to the received document, so a Get for 7
        // returns it.
        call("<sync:ModificationSucceededRequest>" + person(7, "") + "<sync:TransactionId>" + transactionId(answer)
                + "</sync:TransactionId></sync:ModificationSucceededRequest>");
        assertTrue(call("<sync:GetRequest>" + person(7, "") + "</sync:GetRequest>").contains(person(7, "<sync:Name>Sonne</sync:Name>")));
        // Once confirmed, the modification is no longer handed out.
        assertFalse(call("<sync:GetNextModificationRequest/>").contains("Modification>"));
    }

    @Test
    public void answers_what_it_cannot_do_with_its_fault() throws Exception {
        call("<sync:InsertRequest>" + person(11, "<sync:Name>Erst</sync:Name>") + "</sync:InsertRequest>");
        assertTrue(call("<sync:InsertRequest>" + person(11, "<sync:Name>Zweit</sync:Name>") + "</sync:InsertRequest>").contains("<sync:FaultCode>ID_ALREADY_USED</sync:FaultCode>"));
        assertTrue(call("<sync:GetRequest>" + person(12, "") + "</sync:GetRequest>").contains("The id 12 was not found."));
        // Auto is not an entity the server knows.
        assertTrue(call("<sync:GetRequest><sync:Auto><sync:Id>1</sync:Id></sync:Auto></sync:GetRequest>").contains("ENTITY_NOT_FOUND"));
        assertTrue(call("<sync:ModificationSucceededRequest>" + person(13, "") + "<sync:TransactionId>1</sync:TransactionId></sync:ModificationSucceededRequest>")
                .contains("There is no pending modification."));

        received("Mond");
        // This time the request is limited to the entity Person.
        String transaction = transactionId(call("<sync:GetNextModificationRequest><sync:Entity>Person</sync:Entity></sync:GetNextModificationRequest>"));
        // The leading x makes the transaction id differ from the pending one.
        assertTrue(call("<sync:ModificationSucceededRequest>" + person(13, "") + "<sync:TransactionId>x" + transaction
                + "</sync:TransactionId></sync:ModificationSucceededRequest>").contains("Wrong transaction id: x" + transaction));
        // The transaction id is right, but the pending modification is a Person, not a Broker.
        assertTrue(call("<sync:ModificationSucceededRequest><sync:Broker><sync:Id>13</sync:Id></sync:Broker><sync:TransactionId>" + transaction
                + "</sync:TransactionId></sync:ModificationSucceededRequest>").contains("Wrong entity: Broker"));
        // Skip confirms the modification without giving a client id.
        assertTrue(call("<sync:ModificationSucceededRequest><sync:Skip>true</sync:Skip><sync:TransactionId>" + transaction
                + "</sync:TransactionId></sync:ModificationSucceededRequest>").contains("ModificationSucceededResponse"));

        // the sync runs and stops at the licence's key check (no key here)
        assertTrue(call("<sync:SyncRequest/>").contains("Der Lizenz-Schlüssel ist nicht gültig!"));
    }
}
