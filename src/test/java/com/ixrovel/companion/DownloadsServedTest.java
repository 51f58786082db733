/*
 * Runs the download requests end to end against a local Served server, with the app started as the
 * launcher starts it and every step sent through ShareService's HTTP routes. The one test adds a
 * direct link and checks that it lands under Real-Debrid/Films in the share. It then queues a
 * slowed download and steers it with pause, position and limits. After a service restart it checks
 * that the list, its order, the state and the per-download limit came back, then resumes the
 * download and removes it with its files.
 */
package com.ixrovel.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Downloads as Kodi asks for them: queued, fetched, steered, and kept over a restart. */
public class DownloadsServedTest extends Running {

	/**
	 * A pattern built from the index, so a misplaced or cut-off byte fails the array comparison;
	 * index 7 gives 7*31+1 = 218, stored as -38.
	 */
	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + i / 7);
		return b;
	}

	/**
	 * The parsed body of GET /downloads: one map per download, in list order.
	 */
	static List<?> jobs() throws Exception {
		return (List<?>) ask("GET", "/downloads", null)[1];
	}

	static Object field(int row, String key) throws Exception {
		return ((Map<?, ?>) jobs().get(row)).get(key);
	}

	@Test
	public void aDirectLinkLandsInTheShareAndTheListSurvivesARestart() throws Exception {
		try (Served web = new Served(0)) {
			byte[] movie = bytes(200_000);
			web.files.put("/movie.mkv", movie);
			web.files.put("/slow.bin", bytes(2_000_000));
			start();
			// Both bad links are refused, and the status comes from the code the result map
			// carries.
			assertEquals(409, post("/downloads/add", map("uri", "magnet:?xt=urn:btih:00", "kind", "Real-Debrid"))[0]);
			assertEquals(400, post("/downloads/add", map("uri", "hello", "kind", "Real-Debrid"))[0]);

			Object[] r = post("/downloads/add", map("uri", web.url("/movie.mkv"), "kind", "Real-Debrid",
					"group", "Films"));
			assertEquals(200, r[0]);
			File landed = new File(ShareService.sharedFolder(), "Real-Debrid/Films/movie.mkv");
			assertTrue(waitFor(10_000, landed::isFile));
			assertArrayEquals(movie, Files.readAllBytes(landed.toPath()));
			assertTrue(waitFor(5_000, () -> "complete".equals(quietly(0, "state"))));

			// At 200 ms per 16 KiB, the 2,000,000 bytes take 123 chunks, about 25 s, so this
			// download is still unfinished through the steps below.
			web.slow = 200;
			String slow = (String) ((Map<?, ?>) post("/downloads/add",
					map("uri", web.url("/slow.bin"), "kind", "Real-Debrid"))[1]).get("id");
			// Json.parse reads whole numbers as Long, so expected counts are written 1L.
			assertEquals(map("count", 1L), post("/downloads/pause", map("id", slow))[1]);
			assertEquals("paused", field(1, "state"));
			assertEquals(map("ok", true), post("/downloads/position", map("id", slow, "where", "top"))[1]);
			assertEquals(slow, field(0, "id"));
			assertEquals(404, post("/downloads/position", map("id", "nobody", "where", "top"))[0]);
			assertEquals(map("at_once", 2L), post("/downloads/limit", map("cap", 2))[1]);
			assertEquals(map("ok", true), post("/downloads/option", map("id", slow, "down", 64))[1]);
			assertEquals(map("ok", true), post("/downloads/global", map("down", 512))[1]);

			restart();
			assertEquals(2, jobs().size());
			assertEquals(slow, field(0, "id"));
			assertEquals("paused", field(0, "state"));
			// Posting cap 0 still answers 2, so the cap set before the restart was kept.
			assertEquals(map("at_once", 2L), post("/downloads/limit", map("cap", 0))[1]);
			assertEquals("64K", ((Map<?, ?>) ask("GET", "/downloads/details?id=" + slow, null)[1]).get("down_limit"));
			assertEquals(map("count", 1L), post("/downloads/resume", map("id", slow))[1]);
			assertTrue(waitFor(5_000, () -> "active".equals(quietly(0, "state"))));
			// The partial file sits under the app's own files directory, not the share; removing
			// with files true deletes its whole folder.
			File part = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/" + slow + "/part");
			assertTrue(part.isFile());
			assertEquals(map("count", 1L), post("/downloads/remove", map("id", slow, "files", true))[1]);
			assertEquals(1, jobs().size());
			assertFalse(part.getParentFile().exists());
		}
	}

	/**
	 * For waitFor, whose condition can't throw: a failed request or a missing row reads as null,
	 * and the wait keeps polling.
	 */
	static Object quietly(int row, String key) {
		try {
			return field(row, key);
		}
		catch (Exception e) {
			return null;
		}
	}
}
