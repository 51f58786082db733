package com.ixrovel.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** YouTube as Kodi asks for it: the helper started from the kit, relayed to, watched and brought back. */
public class YouTubeServedTest extends Running {

	/**
	 * The same bytes are served and then compared, byte for byte, with the file that lands.
	 */
	static final byte[] CLIP = DownloadsServedTest.bytes(100_000);

	static Served clips() throws Exception {
		// Port 0 lets the system choose a free port; web.url builds addresses on whichever one it
		// got.
		Served web = new Served(0);
		web.files.put("/clip.mp4", CLIP);
		web.types.put("/clip.mp4", "video/mp4");
		return web;
	}

	static File conf() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "conf");
	}

	static File landed() {
		return new File(ShareService.sharedFolder(), "YouTube/clip.mp4");
	}

	static String state() {
		try {
			// ask answers [status, parsed body], and the body is a map holding "state". Checked
			// exceptions are rethrown unchecked so this can be called inside waitFor lambdas.
			return (String) ((Map<?, ?>) ask("GET", "/youtube_state", null)[1]).get("state");
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aRelayedJobEndsInTheSharesYouTubeFolder() throws Exception {
		try (Served web = clips()) {
			start();
			Object[] r = post("/youtube/jobs", map("url", web.url("/clip.mp4")));
			assertEquals(200, r[0]);
			assertEquals("queued", ((Map<?, ?>) r[1]).get("state"));
			// The long wait covers starting the helper as well as fetching the clip.
			assertTrue(waitFor(60_000, () -> landed().isFile()));
			assertArrayEquals(CLIP, Files.readAllBytes(landed().toPath()));
			// The helper stays running after the job. The "done: clip.mp4" line reaches the tail
			// shortly after the file lands, and the first job in the list reports done.
			assertEquals("running", state());
			assertTrue(waitFor(5_000, () -> tail().stream().anyMatch(l -> String.valueOf(l).contains("done: clip.mp4"))));
			assertEquals("done", ((Map<?, ?>) ((List<?>) ask("GET", "/youtube/jobs", null)[1]).get(0)).get("state"));
			assertTrue(waitFor(10_000, () -> ShadowLog.getLogs().stream()
					.anyMatch(l -> l.msg.startsWith("YouTube: yt-dlp update"))));
		}
	}

	static List<?> tail() {
		try {
			return (List<?>) ((Map<?, ?>) ask("GET", "/youtube_tail", null)[1]).get("tail");
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Goes to the helper's port directly, past the service's relay, so only the helper's own check
	 * decides the status code.
	 */
	static int helper(String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8083/jobs").openConnection();
		if (auth != null) c.setRequestProperty("Authorization", auth);
		return c.getResponseCode();
	}

	@Test
	public void theHelperWantsItsKeyAndComesBackAfterItIsKilled() throws Exception {
		start();
		// The helper is off until asked; a relayed jobs request still answers 200, and after it
		// the helper answers on its own port.
		assertEquals("off", state());
		assertEquals(200, ask("GET", "/youtube/jobs", null)[0]);
		// The user name is kodi; a wrong password gets 401, the same as no header.
		String key = new String(Files.readAllBytes(new File(conf(), "password").toPath()), StandardCharsets.UTF_8);
		assertEquals(401, helper(null));
		assertEquals(401, helper("Basic " + Base64.getEncoder().encodeToString("kodi:guess".getBytes())));
		assertEquals(200, helper("Basic " + Base64.getEncoder().encodeToString(("kodi:" + key).getBytes())));

		// Kills every process whose command line names yt_helper.py. The service must first report
		// "failed: it stopped", then restart the helper within 20 s.
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("yt_helper.py"))
				.forEach(ProcessHandle::destroy);
		assertTrue(waitFor(5_000, () -> state().startsWith("failed: it stopped")));
		assertTrue(waitFor(20_000, () -> "running".equals(state())));
		assertEquals(200, ask("GET", "/youtube/jobs", null)[0]);
	}

	@Test
	public void aPendingJobStartsTheHelperWithTheService() throws Exception {
		try (Served web = clips()) {
			conf().mkdirs();
			// A job saved mid-download is enough to start the helper together with the service,
			// with no request made.
			Files.write(new File(conf(), "yt-jobs.json").toPath(), ("[{\"id\": \"yt-1\", \"url\": \""
					+ web.url("/clip.mp4") + "\", \"state\": \"downloading\"}]").getBytes(StandardCharsets.UTF_8));
			start();
			assertTrue(waitFor(60_000, () -> landed().isFile()));
			assertEquals("running", state());
		}
	}
}
