/*
 * Drives the file requests over HTTP in one test. A file is moved and deleted within Torrents, and
 * a delete outside the download folders is refused. A zip and a RAR are unpacked beside
 * themselves, the RAR file being gone afterwards, and an archive with no music is refused. Music
 * reaches the Music folder both by copy from the share and as a request body streamed to the
 * phone.
 */
package com.ixrovel.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Files as Kodi asks for them: moved, deleted, unpacked, and music copied or sent to the phone. */
public class FilesServedTest extends Running {

	@Test
	public void downloadsAreMovedDeletedUnpackedAndMusicArrives() throws Exception {
		start();
		File share = ShareService.sharedFolder();
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		File film = new File(share, "Torrents/Show/a.mkv");
		film.getParentFile().mkdirs();
		Files.write(film.toPath(), new byte[] { 1, 2, 3 });
		assertEquals(map("ok", true), post("/move", map("from", "Torrents/Show/a.mkv", "to", "Torrents/Films/a.mkv"))[1]);
		assertFalse(film.exists());
		assertEquals(map("ok", 1L), post("/delete", map("path", "Torrents/Films/a.mkv"))[1]);
		assertFalse(new File(share, "Torrents/Films/a.mkv").exists());
		File other = new File(share, "Other/keep.txt");
		other.getParentFile().mkdirs();
		Files.write(other.toPath(), new byte[] { 1 });
		// The refusal carries no code, so the answer is still 200 and only the map is compared.
		assertEquals(map("error", "only downloads can be deleted"), post("/delete", map("path", "Other/keep.txt"))[1]);
		assertTrue(other.exists());

		byte[] song = DownloadsServedTest.bytes(5000);
		Archives.zip(new File(share, "Torrents/Album.zip"), Map.of("01 One.mp3", song));
		// The backslash in the RAR name becomes a real subfolder, read back below as CD1/02
		// Two.flac.
		Archives.rar(new File(share, "Real-Debrid/Live.rar"), Map.of("CD1\\02 Two.flac", song));
		Archives.zip(new File(share, "Torrents/Docs.zip"), Map.of("read.txt", song));
		assertEquals(map("ok", "Torrents/Album"), post("/unpack", map("path", "Torrents/Album.zip"))[1]);
		assertEquals(map("ok", "Real-Debrid/Live"), post("/unpack", map("path", "Real-Debrid/Live.rar"))[1]);
		assertArrayEquals(song, Files.readAllBytes(new File(share, "Real-Debrid/Live/CD1/02 Two.flac").toPath()));
		assertFalse(new File(share, "Real-Debrid/Live.rar").exists());
		// Docs.zip holds only read.txt, so it is not unpacked.
		assertEquals(map("error", "no music inside"), post("/unpack", map("path", "Torrents/Docs.zip"))[1]);

		assertEquals(map("copied", 1L, "already", 0L, "failed", List.of()), post("/copy_to_music",
				map("items", List.of(map("from", "Torrents/Album/01 One.mp3", "to", "Album/01 One.mp3"))))[1]);
		assertArrayEquals(song, Files.readAllBytes(new File(music, "Album/01 One.mp3").toPath()));
		// The song is the raw body, not JSON; size in the query matches its 5000 bytes, and %20 in
		// to decodes to a space.
		assertEquals(map("copied", 1L), ask("POST", "/save_music?to=Xbox/03%20Three.mp3&size=5000", song)[1]);
		assertArrayEquals(song, Files.readAllBytes(new File(music, "Xbox/03 Three.mp3").toPath()));
	}
}
