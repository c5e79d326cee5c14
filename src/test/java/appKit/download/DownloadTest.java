/*
 * Runs Download and IDownloadManager against a JDK HttpServer on the loopback address. /file
 * serves BODY and counts its requests, and /missing answers 404. Each test gets a new server and
 * temporary folder, and asserts on status, target files, leftover .part files and listener events.
 */
package appKit.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Downloading to a local file, from a server on this machine. */
public class DownloadTest {
  private static final byte[] BODY = "tariff data".getBytes(StandardCharsets.US_ASCII);
  /**
   * The checksum that StringUtil.md5Decode gives for BODY, used as the expected value in checked
   * downloads.
   */
  private static final String BODY_MD5 = fad.util.StringUtil.md5Decode(BODY);

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  /**
   * Lets a test prove that a second download made no request.
   */
  private final AtomicInteger requests = new AtomicInteger();

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port; url() reads the chosen one back from getAddress().
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/file", exchange -> {
      requests.incrementAndGet();
      exchange.sendResponseHeaders(200, BODY.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(BODY);
      }
    });
    server.createContext("/missing", exchange -> {
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private URL url(String path) throws Exception {
    return new URL("http", server.getAddress().getHostString(), server.getAddress().getPort(), path);
  }

  @Test
  public void a_checked_download_lands_in_the_target_and_is_not_fetched_twice() throws Exception {
    // The sub/dir folders do not exist yet, so the download must create them.
    File target = new File(tmp.getRoot(), "sub/dir/data.bin");
    Download download = new Download(url("/file"), target, BODY.length, BODY_MD5);
    assertEquals(Download.STATUS_PENDING, download.get_status());
    download.download();
    assertEquals(Download.STATUS_COMPLETE, download.get_status());
    assertArrayEquals(BODY, java.nio.file.Files.readAllBytes(target.toPath()));
    // Once complete, no data.bin.part file is left behind.
    assertFalse(new File(target.getPath() + ".part").exists());

    // A new Download for a target that already holds the right content reports COMPLETE at once,
    // and its download() makes no request, so the count stays 1.
    Download again = new Download(url("/file"), target, BODY.length, BODY_MD5);
    assertEquals(Download.STATUS_COMPLETE, again.get_status());
    again.download();
    assertEquals(1, requests.get());
  }

  @Test
  public void a_wrong_checksum_or_size_or_a_refusal_fails_and_leaves_no_file() throws Exception {
    File target = new File(tmp.getRoot(), "data.bin");
    // Three ways to fail: a wrong checksum, a size one byte larger than the body, and a 404.
    for (Download download : new Download[] {
        new Download(url("/file"), target, BODY.length, "00000000000000000000000000000000"),
        new Download(url("/file"), target, BODY.length + 1, Boolean.TRUE),
        new Download(url("/missing"), target, false)}) {
      try {
        download.download();
        fail("no Download_Exception for " + download);
      } catch (Download_Exception expected) {
        assertEquals(Download.STATUS_FAILED, download.get_status());
        // The single target must be absent after every case, so no failure leaves a file behind.
        assertFalse(target.exists());
      }
    }
  }

  @Test
  public void the_manager_reports_progress_over_all_downloads() throws Exception {
    // Target a exists as an empty file while b does not exist; both are still fetched, as the byte
    // totals below show.
    Download first = new Download(url("/file"), tmp.newFile("a"), BODY.length, Boolean.FALSE);
    Download second = new Download(url("/file"), new File(tmp.getRoot(), "b"), BODY.length, Boolean.FALSE);
    IDownloadManager manager = new IDownloadManager(new Download[] {first, second});
    List<IDownloadEvent> events = new ArrayList<>();
    manager.addIDownloadListener(events::add);
    manager.addIDownloadListener(manager);
    assertFalse(manager.isComplete());
    manager.download();
    assertTrue(manager.isComplete());
    // BODY is 11 bytes, so the last event reports current 1 of total 2, 11 bytes for that
    // download, and 22 bytes expected and received over both.
    IDownloadEvent last = events.get(events.size() - 1);
    assertEquals(1, last.getCurrent());
    assertEquals(2, last.getTotal());
    assertEquals(BODY.length, last.getBytesReceived());
    assertEquals(2L * BODY.length, last.getTotalBytes());
    assertEquals(2L * BODY.length, last.getTotalBytesReceived());
    assertEquals(2L * BODY.length, manager.received_bytes());
  }

  @Test
  public void cancelling_the_manager_stops_quietly_and_keeps_no_part_file() throws Exception {
    File target = new File(tmp.getRoot(), "c");
    IDownloadManager manager = new IDownloadManager(new Download[] {new Download(url("/file"), target, BODY.length, Boolean.FALSE)});
    // The first event cancels: download() returns without an exception, the manager is not
    // complete, and neither the target nor a .part file remains.
    manager.addIDownloadListener(event -> manager.setDownloadsCanceled(true));
    manager.download();
    assertFalse(manager.isComplete());
    assertFalse(target.exists());
    assertFalse(new File(target.getPath() + ".part").exists());
  }

  @Test
  public void a_download_cancelled_once_completes_when_the_manager_allows_it_again() throws Exception {
    File target = new File(tmp.getRoot(), "d");
    IDownloadManager manager = new IDownloadManager(new Download[] {new Download(url("/file"), target, BODY.length, Boolean.FALSE)});
    IDownloadListener cancel = event -> manager.setDownloadsCanceled(true);
    manager.addIDownloadListener(cancel);
    manager.download();
    // The listener is removed and the flag cleared before the second run; otherwise the second run
    // would be cancelled again.
    manager.removeIDownloadListener(cancel);
    manager.setDownloadsCanceled(false);
    manager.download();
    assertTrue(manager.isComplete());
    assertArrayEquals(BODY, java.nio.file.Files.readAllBytes(target.toPath()));
  }
}
