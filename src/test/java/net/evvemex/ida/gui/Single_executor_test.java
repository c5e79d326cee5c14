package net.evvemex.ida.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The worker of the views' transformations (Managed_app_view.submit): while one runs, the newest
 * task of each place that submits waits for each target; an older one of the same place and
 * target is dropped.
 */
public class Single_executor_test {

	@Test
	public void a_new_view_keeps_its_first_transform_beside_the_re_render_of_its_opener() throws Exception {
		Managed_app_view.Single_executor executor = new Managed_app_view.Single_executor("views");
		List<String> ran = new CopyOnWriteArrayList<>();
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(3);

		keep_busy(executor, release, ran, done);
		// the view just opened asks for its first transform ...
		executor.submit(n -> {
			ran.add("opened view");
			done.countDown();
		});
		// ... and the view that opened it re-renders, twice in a row: only the last one counts
		for (String render : new String[] { "opener 1", "opener 2" })
			executor.submit(n -> {
				ran.add(render);
				done.countDown();
			});
		release.countDown();

		assertTrue(done.await(10, TimeUnit.SECONDS));
		Thread.sleep(200);
		assertEquals(List.of("busy", "opened view", "opener 2"), ran);
	}

	@Test
	public void two_views_keep_each_its_transform() throws Exception {
		Managed_app_view.Single_executor executor = new Managed_app_view.Single_executor("views");
		List<String> ran = new CopyOnWriteArrayList<>();
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(3);

		keep_busy(executor, release, ran, done);
		// two views ask for their transform from the same place
		for (String view : new String[] { "view 1", "view 2" })
			executor.submit(view, n -> {
				ran.add(view);
				done.countDown();
			});
		release.countDown();

		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("busy", "view 1", "view 2"), ran);
	}

	/// a task that runs until release is counted down, then adds "busy"
	private static void keep_busy(Managed_app_view.Single_executor executor, CountDownLatch release, List<String> ran,
			CountDownLatch done) throws InterruptedException {
		CountDownLatch running = new CountDownLatch(1);
		executor.submit(n -> {
			running.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ran.add("busy");
			done.countDown();
		});
		assertTrue(running.await(10, TimeUnit.SECONDS));
	}
}
