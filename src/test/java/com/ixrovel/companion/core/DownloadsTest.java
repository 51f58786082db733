/*
 * Exercises Downloads directly, without Android, against a local web server on a free port. Each
 * test opens a Downloads over a fresh temporary folder with work and share directories and a
 * state.json, and the After hook closes both it and the server. The tests cover what add refuses
 * and how it detects duplicates, resuming a part file with a Range request after a restart from
 * saved state, failing at once on a 404, and the caps on jobs at once and on a job's rate. Results
 * appear asynchronously, so assertions poll through waitFor.
 */
package com.ixrovel.companion.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrovel.companion.Served;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules the download list rests on: what it refuses, how it resumes, how it holds its caps. */
public class DownloadsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Served web;
    private Downloads downloads;

    public DownloadsTest() throws Exception {
        // Built in the constructor, so each test instance gets its own server on its own port.
        web = new Served(0);
    }

    @After
    public void close() {
        if (downloads != null) {
            // Null when a test never opened one.
            downloads.close();
        }
        web.close();
    }

    private Downloads open() throws Exception {
        File root = tmp.getRoot();
        // Everything lives in the test's temporary root, so no state carries from one test to the
        // next; the field lets close shut this instance.
        downloads = new Downloads(new File(root, "work"), new File(root, "share"), new File(root, "state.json"), null);
        return downloads;
    }

    private String state(int row) {
        return (String) downloads.jobs().get(row).get("state");
    }

    private static boolean waitFor(long ms, java.util.function.BooleanSupplier c) throws InterruptedException {
        // Polls every 50 ms until the deadline, then tests once more, so a condition that turns
        // true at the last moment still passes.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (c.getAsBoolean()) {
                return true;
            }
        }
        return c.getAsBoolean();
    }

    @Test
    public void addTurnsAwayWhatIsNotADirectRealDebridLinkAndKeepsOneRowPerName() throws Exception {
        open();
        // A non-http scheme and a null URL give 400. A .torrent link gives 409 with rd_only set,
        // so only direct links are accepted.
        assertEquals(400, downloads.add("ftp://host/a", Downloads.KIND, "", "", "").get("code"));
        assertEquals(400, downloads.add(null, Downloads.KIND, "", "", "").get("code"));
        Map<String, Object> torrent = downloads.add("https://host/a.torrent", "Torrents", "", "", "");
        assertEquals(409, torrent.get("code"));
        assertEquals(true, torrent.get("rd_only"));
        // With the server slowed, the first download is still running when the same link is added
        // a second time.
        web.slow = 500;
        web.files.put("/a.bin", new byte[1_000_000]);
        Object id = downloads.add(web.url("/a.bin"), Downloads.KIND, "", "Show.mkv", "").get("id");
        // The names differ only in case, yet the same id comes back with already set and the list
        // keeps one row.
        Map<String, Object> again = downloads.add(web.url("/a.bin"), Downloads.KIND, "", "show.MKV", "");
        assertEquals(id, again.get("id"));
        assertEquals(true, again.get("already"));
        assertEquals(1, downloads.jobs().size());
    }

    @Test
    public void anInterruptedDownloadContinuesWithRangeAfterARestart() throws Exception {
        byte[] data = new byte[300_000];
        Arrays.fill(data, 100_000, 300_000, (byte) 7);
        web.files.put("/big.bin", data);
        // The part file sits under work/<job id>/part. The first 100,000 bytes of data are zero
        // and the rest are 7, so resuming from a wrong offset would break the final comparison.
        File part = new File(tmp.getRoot(), "work/app-1/part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(data, 100_000));
        // the state a killed service leaves: the row still active
        Files.write(new File(tmp.getRoot(), "state.json").toPath(), ("{\"at_once\": 3, \"global_down\": 0, \"jobs\": ["
                + "{\"id\": \"app-1\", \"uri\": \"" + web.url("/big.bin") + "\", \"name\": \"big.bin\", \"group\": \"\","
                + " \"state\": \"active\", \"size\": 300000, \"done\": 100000, \"named\": true}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Reopening loads state.json: limit(0) reports the saved cap of 3 instead of setting one,
        // and the row left active comes back as waiting.
        open();
        assertEquals(3, downloads.limit(0));
        assertEquals("waiting", state(0));
        // Finished files go to share/Real-Debrid under the job's name.
        File out = new File(tmp.getRoot(), "share/Real-Debrid/big.bin");
        assertTrue(waitFor(10_000, out::isFile));
        // Exactly one request reached the server, asking from byte 100,000, the length already on
        // disk.
        assertEquals(List.of("bytes=100000-"), web.ranges);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void aLinkTheServerDoesNotKnowFailsAtOnce() throws Exception {
        open();
        downloads.add(web.url("/gone.bin"), Downloads.KIND, "", "", "");
        assertTrue(waitFor(5_000, () -> "error".equals(state(0))));
        // The 404 status shows in the row's error text, and retryAll counts this single errored
        // row.
        assertTrue(((String) downloads.jobs().get(0).get("error")).contains("404"));
        assertEquals(1, downloads.retryAll());
    }

    @Test
    public void theCapsHoldTheQueueAndTheRate() throws Exception {
        open();
        // A request above the range is clamped, so 50 gives 20; a cap of 1 then keeps one job
        // active while the other waits.
        assertEquals(20, downloads.limit(50));
        assertEquals(1, downloads.limit(1));
        web.slow = 200;
        web.files.put("/a.bin", new byte[400_000]);
        web.files.put("/b.bin", new byte[400_000]);
        downloads.add(web.url("/a.bin"), Downloads.KIND, "", "", "");
        downloads.add(web.url("/b.bin"), Downloads.KIND, "", "", "");
        Thread.sleep(500);
        assertEquals(1, downloads.jobs().stream().filter(j -> "active".equals(j.get("state"))).count());
        // After this call the next add is row 0, which is what the completion check below reads.
        downloads.remove(null, true);

        web.slow = 0;
        web.files.put("/c.bin", new byte[192 * 1024]);
        String id = (String) downloads.add(web.url("/c.bin"), Downloads.KIND, "", "", "").get("id");
        // At 64 KiB per second, the 192 KiB file needs about 3 s. Requiring only 1.5 s leaves room
        // for timing slack while still catching an unapplied limit.
        downloads.option(id, 64);
        assertEquals("64K", downloads.details(id).get("down_limit"));
        long started = System.currentTimeMillis();
        assertTrue(waitFor(10_000, () -> "complete".equals(state(0))));
        assertTrue(System.currentTimeMillis() - started >= 1_500);
    }
}
