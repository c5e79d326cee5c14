/*
 * Checks an expiring map under both expiry policies. Under CREATED, an entry vanishes a fixed time
 * after it is put, and an asynchronous listener is told its key and value. Under ACCESSED, each
 * read restarts an entry's time, so an entry read often outlives an idle one. Timing is made with
 * sleeps well past or within the expiry time.
 */
package fad.util.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The expiring document cache of the web controllers. */
public class Concurrent_expiration_mapTest {

  @Test
  public void expired_entries_vanish_and_are_reported_to_the_listeners() throws Exception {
    // Expiry is counted from the put, no matter how often the entry is read.
    Concurrent_expiration_map<String, String> map = Concurrent_expiration_map.builder()
        .expiration_policy(Concurrent_expiration_map.Expiration_policy.CREATED)
        .expiration(200, TimeUnit.MILLISECONDS)
        .build();
    Map<String, String> expired = new ConcurrentHashMap<>();
    CountDownLatch latch = new CountDownLatch(1);
    map.add_async_expiration_listener((k, v) -> {
      expired.put(k, v);
      latch.countDown();
    });
    map.put("id", "doc");
    assertEquals("doc", map.get("id"));
    assertEquals(1, map.size());
    // Twice the 200 ms lifetime, so the entry has surely expired.
    Thread.sleep(400);
    assertNull(map.get("id"));
    assertEquals(0, map.size());
    // The listener runs asynchronously, so the test waits up to 5 seconds for it.
    assertTrue(latch.await(5, TimeUnit.SECONDS));
    assertEquals(Map.of("id", "doc"), expired);
  }

  @Test
  public void reading_keeps_an_accessed_entry_alive() throws Exception {
    // Each read restarts the 300 ms lifetime.
    Concurrent_expiration_map<String, String> map = Concurrent_expiration_map.builder()
        .expiration_policy(Concurrent_expiration_map.Expiration_policy.ACCESSED)
        .expiration(300, TimeUnit.MILLISECONDS)
        .build();
    map.put("kept", "a");
    map.put("idle", "b");
    // Five reads 100 ms apart keep kept alive for 500 ms, while idle goes unread past its 300 ms.
    for (int i = 0; i < 5; i++) {
      Thread.sleep(100);
      assertEquals("a", map.get("kept"));
    }
    assertNull(map.get("idle"));
    assertEquals(1, map.size());
  }
}
