/*
 * Builds a Files over a temporary share folder and music folder, with a stub unrar tool, and feeds
 * it hostile input. The Archives helper writes zip and rar files, including link entries and names
 * that climb out with "..". When any entry is bad or a rar fails its check, unpack must leave
 * nothing behind. When it succeeds, the set's later volumes are replaced by the unpacked folder.
 * Files.inside resolves a name against a root and gives null for the root itself or anything
 * outside it.
 */
package com.ixrovel.companion.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrovel.companion.Archives;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules Files rests on: names stay inside their root, unpacking is whole or nothing, rar via the tool. */
public class FilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 3000 bytes, the size rarList reports for this entry.
     */
    private static final byte[] SONG = new byte[3000];

    private File share() {
        return new File(tmp.getRoot(), "share");
    }

    private Files files() {
        share().mkdirs();
        // Rars are read through the stub at stubs/unrar; pointing withUnrar at a file that isn't a
        // tool, as the rar test does, yields "no-tool".
        return new Files(share(), new File(tmp.getRoot(), "music"), null).withUnrar(new File("stubs/unrar"), null);
    }

    @Test
    public void namesOutsideTheirRootAreRefused() throws Exception {
        Files files = files();
        new File(tmp.getRoot(), "share2").mkdirs();
        // "" and "/" name the root itself. The rest escape through "..", a backslash, or the
        // sibling share2, whose path begins with the share's path plus "2".
        for (String bad : new String[] {"", "/", "../x", "a/../../x", "\\x", "../share2/x"}) {
            assertNull(bad, Files.inside(share(), bad));
        }
        // Leading and trailing slashes are dropped and the result is canonical.
        assertEquals(new File(share(), "a/b").getCanonicalFile(), Files.inside(share(), "/a/b/"));
        // Each operation checks its own root and returns error text instead of throwing;
        // copyToMusic lists the sources it refused under failed.
        assertEquals("only inside Download", files.move("Torrents/a", "../a").get("error"));
        assertEquals("only downloads can be deleted", files.delete("Torrents").get("error"));
        assertEquals("not a path inside Music", files.saveToMusic("../a.mp3", 3,
                new ByteArrayInputStream(new byte[3])).get("error"));
        Map<String, Object> copied = files.copyToMusic(List.of(Map.of("from", "../etc/passwd", "to", "p")));
        assertEquals(List.of("../etc/passwd"), copied.get("failed"));
    }

    @Test
    public void unpackingIsWholeOrNothing() throws Exception {
        Files files = files();
        // One good entry and one that climbs two levels out: the good one must not be written
        // either.
        Archives.zip(new File(share(), "Torrents/Evil.zip"), Map.of("01.mp3", SONG, "../../evil.mp3", SONG));
        assertTrue(((String) files.unpack("Torrents/Evil.zip").get("error")).contains("a bad name inside"));
        File broken = Archives.rar(new File(share(), "Torrents/Broken.rar"), Map.of("01.mp3", SONG));
        byte[] b = java.nio.file.Files.readAllBytes(broken.toPath());
        b[b.length - 100] ^= 1;  // the file's bytes no longer match its CRC
        java.nio.file.Files.write(broken.toPath(), b);
        assertTrue(((String) files.unpack("Torrents/Broken.rar").get("error")).startsWith("couldn't unpack it"));
        // Only the two archives remain: neither failed unpack left a folder, and nothing was
        // written above the share.
        assertEquals(List.of("Broken.rar", "Evil.zip"), sorted(new File(share(), "Torrents")));
        assertFalse(new File(tmp.getRoot(), "evil.mp3").exists());

        new File(share(), "Torrents/Evil").mkdirs();
        // An existing folder named after the archive stops the unpack before anything is written.
        assertEquals("a folder with its name is already there", files.unpack("Torrents/Evil.zip").get("error"));
    }

    @Test
    public void aRarIsListedByTheToolAndItsLinksAndEscapingNamesAreRefused() throws Exception {
        Files files = files();
        Archives.rar(new File(share(), "T/Songs.rar"), Map.of("CD1\\01.mp3", SONG, "CD2\\01.mp3", new byte[7]));
        // Backslash separators inside the rar come back as slashes, each entry with its size.
        assertEquals(Map.of("CD1/01.mp3", 3000L, "CD2/01.mp3", 7L), files.rarList(new File(share(), "T/Songs.rar")));
        Archives.rar(new File(share(), "T/Link.rar"), Map.of("01.mp3", "/etc/passwd".getBytes(StandardCharsets.UTF_8)),
                Archives.LINK);
        // A link entry is refused and named, whatever its target.
        assertEquals("can't read it: it has a link inside (01.mp3)", files.unpack("T/Link.rar").get("error"));
        Archives.rar(new File(share(), "T/Up.rar"), Map.of("..\\..\\up.mp3", SONG));
        assertTrue(((String) files.unpack("T/Up.rar").get("error")).contains("a bad name inside"));
        Files none = new Files(share(), new File(tmp.getRoot(), "music"), null).withUnrar(new File("pom.xml"), null);
        assertEquals("no-tool", none.unpack("T/Songs.rar").get("error"));
    }

    @Test
    public void unpackingASetRemovesItsLaterVolumesOnly() throws Exception {
        Files files = files();
        File dir = new File(share(), "Torrents");
        // Only the first volume holds the song; the other volumes are one-byte files whose content
        // is never read.
        Archives.rar(new File(dir, "A.part01.rar"), Map.of("01.mp3", SONG));
        for (int i = 2; i <= 12; i++) {
            java.nio.file.Files.write(new File(dir, String.format("A.part%02d.rar", i)).toPath(), new byte[1]);
        }
        java.nio.file.Files.write(new File(dir, "A.part010.rar").toPath(), new byte[1]);
        Archives.rar(new File(dir, "Disc1.rar"), Map.of("01.mp3", SONG));
        java.nio.file.Files.write(new File(dir, "Disc1.r00").toPath(), new byte[1]);
        java.nio.file.Files.write(new File(dir, "Disc10.r00").toPath(), new byte[1]);
        // On success, ok holds the new folder's path relative to the share.
        assertEquals("Torrents/A", files.unpack("Torrents/A.part01.rar").get("ok"));
        assertEquals("Torrents/Disc1", files.unpack("Torrents/Disc1.rar").get("ok"));
        // Every A.part volume goes, including the three-digit part010, and so does Disc1.r00.
        // Disc10.r00 stays, because its base name Disc10 is not Disc1.
        assertEquals(List.of("A", "Disc1", "Disc10.r00"), sorted(dir));
    }

    private static List<String> sorted(File dir) {
        // dir.list gives no fixed order, so the names are sorted before comparison.
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
