/*
 * Carries out file requests against two roots, the download share and the Music folder: moving and
 * deleting downloads, unpacking zip or rar archives next to themselves, and copying or receiving
 * music files. Every relative name from a request first goes through inside(), which canonicalizes
 * it and rejects anything not strictly below its root. The public operations answer small
 * LinkedHashMaps with "ok", "error" or count keys instead of throwing. Unpacking lists the
 * archive, checks for music and free space, extracts into a hidden work folder, verifies every
 * listed file and only then renames. The rar path depends on withUnrar having set an executable,
 * which run launches.
 */
package com.ixrovel.companion.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Files — work on the shared Download folder: moving and deleting downloads, unpacking
 * archives, and copying music into the phone's Music folder. Every path is checked to
 * be inside its root.
 *
 * Archives: .zip always (the phone's own zip reader), .rar when the Sortovia Helper has
 * an unrar for this phone. Before unpacking, the archive is listed — which files are
 * inside, how big, and (rar) that there's no link inside. A half-unpacked folder is
 * removed, never left behind with a name that only looks finished.
 */
public final class Files {

    /** The phone's Music folder that music files are copied into. */
    final File music;

    /** The top-level folders of the share whose contents may be deleted. */
    public static final String[] DELETE_ROOTS = {"Torrents", "Real-Debrid", "BiglyBT", "YouTube"};

    /** What counts as a music file inside an archive. */
    static final String[] MUSIC_EXTS = {".mp3", ".flac", ".m4a", ".aac", ".ogg", ".opus",
            ".wav", ".aiff", ".aif", ".alac", ".wma"};

    /** An archive's ending: .zip, .rar, or a first volume .part1.rar / .part01.rar. */
    static final Pattern ARCHIVE_END = Pattern.compile("(?i)(\\.part0*1)?\\.(rar|zip)$");
    /** A later volume of a set (.part2.rar on, .part10.rar and .part010.rar included, .r00,
     *  .z01) — never an archive of its own; removed along with the first volume once the set
     *  is unpacked. */
    static final Pattern LATER_VOL = Pattern.compile("(?i)\\.(part0*(?:[2-9]|[1-9]\\d+)\\.rar|r\\d\\d|z\\d\\d)$");

    /** The unrar for this phone (null when there is none) and the folder its
     *  libraries live in — both set via withUnrar. */
    private volatile File unrar;
    /**
     * Passed to the tool as LD_LIBRARY_PATH by run. It may stay null, and then the tool's
     * environment is left as inherited.
     */
    private volatile File unrarLibs;

    /**
     * Root for every download-relative name, and the volume whose usable space unpack checks
     * before extracting.
     */
    final File share;
    /**
     * Never null after construction, so every operation can log without a check.
     */
    private final Downloads.Log log;

    public Files(File share, File music, Downloads.Log log) {
        this.share = share;
        this.music = music;
        // A missing log becomes a no-op lambda.
        this.log = log != null ? log : (message) -> { };
    }

    /** Sets the unrar tool; one that isn't executable counts as none. */
    public Files withUnrar(File unrar, File unrarLibs) {
        // Executability is tested once, here. Afterwards run uses the stored file as it is, and
        // canRar reports whether one was accepted.
        this.unrar = unrar != null && unrar.canExecute() ? unrar : null;
        this.unrarLibs = unrarLibs;
        return this;
    }

    /**
     * unpack consults the same field and answers "no-tool" for any rar when this is false.
     */
    public boolean canRar() {
        return unrar != null;
    }

    /** A relative name resolved against a root — null for anything not strictly below it. */
    static File inside(File root, String relative) {
        // The name is trimmed and its slashes at both ends are stripped. So "/Torrents/a/"
        // and "Torrents/a" resolve alike, and a name cannot be treated as absolute.
        if (relative == null) {
            return null;
        }
        String trimmed = relative.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // An empty name would resolve to the root itself, which never qualifies. A name starting
        // with a backslash is refused outright.
        if (trimmed.isEmpty() || trimmed.startsWith("\\")) {
            return null;
        }
        try {
            // Canonical paths collapse ".." and follow links before the prefix test. With root /s,
            // "a/../../etc" becomes /etc and fails. Appending the separator keeps a sibling such
            // as /s2 from passing as a child of /s.
            String rootPath = root.getCanonicalPath();
            String candidate = new File(root, trimmed).getCanonicalPath();
            return candidate.startsWith(rootPath + File.separator) ? new File(candidate) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * err and ok build the single-key answers the public operations return. Insertion order is
     * kept, so keys added later, such as "help", follow "error".
     */
    private static Map<String, Object> err(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return m;
    }

    private static Map<String, Object> ok(Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", value);
        return m;
    }

    /** #move: download-relative paths in and out, nothing lands on top of anything. */
    public Map<String, Object> move(String fromRel, String toRel) {
        // Both ends must lie below the share. The destination must not exist, so a move never
        // merges into or replaces anything.
        File from = inside(share, fromRel);
        File to = inside(share, toRel);
        if (from == null || to == null) {
            return err("only inside Download");
        }
        if (!from.exists()) {
            return err("not there: " + fromRel);
        }
        if (to.exists()) {
            return err("already there: " + toRel);
        }
        // The parent is created first because renameTo does not create missing folders.
        to.getParentFile().mkdirs();
        // If renameTo fails, the fallback copies and then deletes. The source is removed only
        // after copyTree returned without error, so a failed copy leaves it intact.
        if (!from.renameTo(to)) {
            // Across different drives rename can fail — copy, and only then remove.
            try {
                copyTree(from, to);
                deleteTree(from);
            } catch (IOException e) {
                // Whatever part of the destination was written is removed, so a failed move leaves
                // only the original.
                deleteTree(to);
                return err(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        log.log("moved " + fromRel + " -> " + toRel);
        return ok(true);
    }

    /**
     * #delete: only below one of DELETE_ROOTS. Also removes the item's remains: the
     * .part and .aria2 files next to it and the same name in .dnd_az!/. Answers ok with
     * a count, or says what it couldn't do.
     */
    public Map<String, Object> delete(String rel) {
        // The path relative to the share is cut out of the canonical path. inside already
        // guarantees it begins with the share's path plus a separator.
        File target = inside(share, rel);
        if (target == null) {
            return err("only downloads can be deleted");
        }
        String root;
        try {
            // For "Torrents/Show/a.mkv" the first segment is "Torrents". A name with no separator,
            // such as "Torrents" itself, is a top-level folder and is refused, so the roots
            // themselves can't be deleted.
            String path = target.getCanonicalPath().substring(share.getCanonicalPath().length() + 1);
            if (!path.contains(File.separator)) {
                return err("only downloads can be deleted");
            }
            root = path.substring(0, path.indexOf(File.separatorChar));
        } catch (IOException e) {
            return err(e.toString());
        }
        // The first segment must equal one of DELETE_ROOTS exactly; case matters.
        boolean allowed = false;
        for (String deletable : DELETE_ROOTS) {
            allowed |= deletable.equals(root);
        }
        if (!allowed) {
            return err("only downloads can be deleted");
        }
        // The item itself plus its remains: .part, .aria2 and the copy in .dnd_az!.
        File parent = target.getParentFile();
        // The remains are found by name alone: the item's path with ".part" or ".aria2" appended,
        // and the same name inside the hidden folder next to it.
        File[] targets = {
                target,
                new File(target.getPath() + ".part"),
                new File(target.getPath() + ".aria2"),
                new File(new File(parent, ".dnd_az!"), target.getName())};
        // count only counts entries that existed. If one survives deleteTree the answer is an
        // error, though entries earlier in the array are already gone.
        int count = 0;
        for (File file : targets) {
            if (file.exists()) {
                deleteTree(file);
                if (file.exists()) {
                    return err("couldn't delete " + file.getName());
                }
                count++;
            }
        }
        // None of the four existed, so the request is answered as a missing item rather than as
        // ok(0).
        if (count == 0) {
            return err("not there: " + rel);
        }
        log.log("deleted " + rel + " (" + count + " item(s))");
        return ok(count);
    }

    /** #unpack: an archive that must hold music, unpacked next to itself. */
    public Map<String, Object> unpack(String rel) {
        // The public single-argument form always demands music inside.
        return unpack(rel, true);
    }

    /**
     * Unpacks an archive anywhere inside the download root into a folder of its name
     * next to it, whole or not at all. requireMusic refuses archives without music.
     *
     *   error  = nothing was unpacked, and why
     *   help   = only for a rar without a tool here
     *   ok     = the unpacked folder, relative to the download root (only on success)
     */
    public Map<String, Object> unpack(String rel, boolean requireMusic) {
        // The test uses the lowercased name. A later volume such as ".r00" or
        // "x.part2.rar" passes only if it ends in .rar; ".r00" is "not an archive".
        File source = inside(share, rel);
        if (source == null || !source.isFile()) {
            return err("not there: " + rel);
        }
        String name = source.getName().toLowerCase();
        boolean isRar = name.endsWith(".rar");
        if (!isRar && !name.endsWith(".zip")) {
            return err("not an archive: " + rel);
        }
        if (isRar && unrar == null) {
            Map<String, Object> r = err("no-tool");
            r.put("help", "this Sortovia Helper has no unrar for this phone");
            return r;
        }
        // ARCHIVE_END strips the ending case-insensitively. "Album.part01.rar" and "Album.zip"
        // both give the folder name "Album".
        String stem = ARCHIVE_END.matcher(source.getName()).replaceAll("");
        File parent = source.getParentFile();
        File target = new File(parent, stem);
        if (target.exists()) {
            // Unpacking again would clobber earlier work or mix old files with new ones.
            return err("a folder with its name is already there");
        }
        // Unpacked under a hidden working name first, renamed only when it's whole.
        File work = new File(parent, "." + stem + ".unpacking");
        // The listing: names and sizes, refused for links and bad names (rar).
        final Map<String, Long> files;
        // The listing comes before any writing. A link, an escaping name or an unreadable archive
        // stops here with nothing created.
        try {
            files = isRar ? rarList(source) : zipList(source);
        } catch (IOException e) {
            return err("can't read it: " + (e.getMessage() == null ? "damaged" : e.getMessage()));
        }
        // Sizes of -1 (unknown) add nothing to the total. One music-ending name anywhere in the
        // archive is enough to satisfy requireMusic.
        long total = 0;
        boolean music = false;
        for (Entry<String, Long> entry : files.entrySet()) {
            total += Math.max(0, entry.getValue());
            for (String ext : MUSIC_EXTS) {
                music |= entry.getKey().toLowerCase().endsWith(ext);
            }
        }
        if (requireMusic && !music) {
            return err("no music inside");
        }
        // The unpacked size plus 512 MiB of slack must fit in the free space.
        if (share.getUsableSpace() < Downloads.KEEP_FREE + total) {
            // 512 MiB of slack is added to the total. An archive listing 300 MiB needs 812 MiB
            // free, and the message rounds down, so 300.9 MiB shows as 300 MB.
            return err("the phone is too full to unpack it (" + (total / (1024 * 1024)) + " MB)");
        }
        // The work folder is cleared and recreated, so files from an earlier aborted run can't
        // pass the later size check.
        deleteTree(work);  // a leftover attempt from last time
        work.mkdirs();
        try {
            // Both extractors write only below work. Any IOException they throw falls into the
            // same cleanup as a failed check.
            if (isRar) {
                rarExtract(source, work);
            } else {
                zipExtract(source, work);
            }
            // Whole or not at all: every file the listing promised must be on disk at
            // the size promised — whatever came out halfway is thrown away.
            for (Entry<String, Long> entry : files.entrySet()) {
                // Each listed name is resolved below work the same way the extractor did. A size
                // of -1 skips the length comparison but still requires a regular file. For a zip,
                // getSize gives -1 when the entry's size is unknown.
                File out = inside(work, entry.getKey().replace('\\', '/'));
                if (out == null || !out.isFile()
                        || entry.getValue() >= 0 && out.length() != entry.getValue()) {
                    throw new IOException(entry.getKey() + " didn't come out whole");
                }
            }
        } catch (IOException e) {
            // Everything written so far is removed, so no partial folder remains under either
            // name.
            deleteTree(work);
            return err("couldn't unpack it: " + e.getMessage());
        }
        // The final folder appears only through this rename. On failure the complete work folder
        // is still deleted and the archive kept.
        if (!work.renameTo(target)) {
            deleteTree(work);
            return err("couldn't unpack it: rename failed");
        }
        // The archive goes once unpacked, and with it the later volumes of its set.
        String setPrefix = ARCHIVE_END.matcher(source.getPath()).replaceAll("");
        // The listing is taken before the archive is deleted. setPrefix for "/s/T/Album.part1.rar"
        // is "/s/T/Album", so "Album.part2.rar" or "Album.r00" next to it matches both tests and
        // is removed. The dot after the prefix keeps "Disc10.r00" of another set from counting
        // as a volume of "Disc1.rar".
        File[] left = parent.listFiles();
        source.delete();
        if (left != null) {
            for (File sibling : left) {
                if (sibling.getPath().startsWith(setPrefix + ".") && LATER_VOL.matcher(sibling.getName()).find()) {
                    sibling.delete();
                }
            }
        }
        // files.size() counts listed regular files only, since folders are never entered in the
        // listing.
        log.log("unpacked " + rel + " (" + files.size() + " files)");
        try {
            // The answer is the folder relative to the share, for example "Torrents/Album". If
            // canonicalization fails, only the bare stem is returned.
            return ok(target.getCanonicalPath()
                    .substring(share.getCanonicalPath().length() + 1));
        } catch (IOException e) {
            return ok(stem);
        }
    }

    /** A zip's table of contents — paths exactly as they are in the archive, folders left out. */
    static Map<String, Long> zipList(File zip) throws IOException {
        // The map keeps archive order. A repeated entry name keeps its first position and
        // the last size seen.
        Map<String, Long> files = new LinkedHashMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = z.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    // getSize is -1 for an entry whose size the zip doesn't record; unpack treats
                    // that as unknown.
                    files.put(entry.getName(), entry.getSize());
                }
            }
        }
        return files;
    }

    /** Unpacks a zip into target, checking each entry's path with inside(). */
    static void zipExtract(File zip, File target) throws IOException {
        // Folder entries are skipped because folders are created from the file paths
        // as needed.
        try (ZipFile z = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = z.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Backslashes become slashes so names written with either separator land in
                // subfolders. Any entry that would leave target aborts the whole extraction.
                File out = inside(target, entry.getName().replace('\\', '/'));
                if (out == null) {
                    throw new IOException("a bad name inside: " + entry.getName());
                }
                out.getParentFile().mkdirs();
                // FileOutputStream replaces an existing file, so a repeated name leaves the last
                // entry's content.
                try (InputStream in = z.getInputStream(entry); OutputStream o = new FileOutputStream(out)) {
                    copy(in, o);
                }
            }
        }
    }

    /** A rar's listing via unrar lt (comments off, no password). File name → declared
     *  size, or -1 when the size couldn't be read. An entry whose type is a link is
     *  refused, as is a file name that would land outside the target folder. */
    Map<String, Long> rarList(File archive) throws IOException {
        // The tool's text listing is parsed line by line as a small state machine. A
        // "Name:" line opens an entry and clears the type, a "Type:" line records it, and a
        // "Size:" line closes a file entry.
        String text = run("lt", "-c-", "-p-", archive.getPath());
        Map<String, Long> files = new LinkedHashMap<>();
        String name = null;
        String type = null;
        for (String rawLine : (text + "\n").split("\n")) {
            String line = rawLine.trim();
            if (line.startsWith("Name: ")) {
                name = line.substring(6);
                type = null;
            } else if (line.startsWith("Type: ")) {
                type = line.substring(6).toLowerCase();
                // Any type containing "link" aborts the listing, whatever the entry is.
                if (name != null && type.contains("link")) {
                    throw new IOException("it has a link inside (" + name + ")");
                }
            } else if (line.startsWith("Size: ") && name != null && "file".equals(type)) {
                // Checked against a stand-in root: only whether the name stays inside matters.
                if (inside(new File("/x"), name.replace('\\', '/')) == null && !name.isEmpty()) {
                    throw new IOException("a bad name inside: " + name);
                }
                long size;
                try {
                    // A size that isn't a plain number is stored as -1, so unpack checks only that
                    // the file exists.
                    size = Long.parseLong(line.substring(6).trim());
                } catch (NumberFormatException e) {
                    size = -1;
                }
                files.put(name, size);
                // The name is cleared so a second Size line for the same entry is ignored.
                name = null;
            }
        }
        // An empty result, including a listing with only folders, is an error carrying the tool's
        // last line.
        if (files.isEmpty()) {
            throw new IOException(lastLine(text, "nothing inside it, or it's damaged"));
        }
        return files;
    }

    /** Unpacks a rar into target/. */
    void rarExtract(File archive, File target) throws IOException {
        // The separator at the end of target marks it as a folder for the tool. A
        // non-zero exit reaches the caller as run's IOException.
        run("x", "-o-", "-y", "-c-", "-p-", "-ol-", archive.getPath(), target.getPath() + File.separator);
    }

    /** Runs unrar with the given arguments and answers its output; a failed exit
     *  throws with the tool's own last line. The locale is forced to UTF-8 so the
     *  names in the listing match the names of the extracted files. */
    String run(String... args) throws IOException {
        // unrar must be set. unpack checks this before calling either rar method.
        List<String> command = new ArrayList<>();
        command.add(unrar.getPath());
        for (String arg : args) {
            command.add(arg);
        }
        // Error output is merged into standard output so the last line of the combined text can
        // serve as the failure reason.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (unrarLibs != null) {
            builder.environment().put("LD_LIBRARY_PATH", unrarLibs.getPath());
        }
        builder.environment().put("LANG", "C.UTF-8");
        builder.environment().put("LC_ALL", "C.UTF-8");
        Process process = builder.start();
        // Closing the tool's input means any prompt reads end of stream instead of waiting.
        process.getOutputStream().close();
        String output;
        // All output is read before waitFor. Otherwise a tool writing more than the pipe holds
        // would block and never exit.
        try (InputStream in = process.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            copy(in, buffer);
            output = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
        try {
            int status = process.waitFor();
            if (status != 0) {
                throw new IOException(lastLine(output, "unrar failed (" + status + ")"));
            }
            return output;
        } catch (InterruptedException e) {
            // On interruption the process is destroyed and the caller sees an IOException
            // "stopped".
            process.destroy();
            throw new IOException("stopped");
        }
    }

    /** A tool's last line as the reason for a failure; a password complaint becomes
     *  "it needs a password", an empty output the fallback. */
    static String lastLine(String text, String fallback) {
        // Only the final non-blank line is examined. Output ending "Wrong password"
        // becomes "it needs a password", and blank output gives the fallback.
        String[] lines = text.trim().split("\n");
        String last = lines.length == 0 ? "" : lines[lines.length - 1].trim();
        if (last.toLowerCase().contains("password")) {
            return "it needs a password";
        }
        return last.isEmpty() ? fallback : last;
    }

    /**
     * copy_to_music: each item's "from" (inside the share) copied as a plain file to its
     * "to" (inside Music), through a .part file. Answers the copied and already-there
     * counts and the names that failed.
     */
    public Map<String, Object> copyToMusic(List<Object> items) {
        // Items are handled independently, so one failure only adds its name to
        // failed and the loop goes on.
        int copied = 0;
        int already = 0;
        List<Object> failed = new ArrayList<>();
        for (Object it : items) {
            // An item that isn't a map is read as an empty map and ends up in failed.
            Map m = it instanceof Map ? (Map) it : new LinkedHashMap<String, Object>();
            String fromRel = Json.str(m, "from");
            File from = inside(share, fromRel);
            File to = inside(music, Json.str(m, "to"));
            if (from == null || to == null || !from.isFile()) {
                failed.add(fromRel.isEmpty() ? "?" : fromRel);
                continue;
            }
            // Equal length is the only test; contents aren't compared.
            if (to.exists() && to.length() == from.length()) {
                already++;  // same size counts as already there
                continue;
            }
            // Until the rename, the copy exists only under the .part name, so a partial copy never
            // carries the final name.
            File partPath = new File(to.getPath() + ".part");
            try {
                to.getParentFile().mkdirs();
                try (InputStream in = new FileInputStream(from); OutputStream o = new FileOutputStream(partPath)) {
                    copy(in, o);
                }
                if (!partPath.renameTo(to)) {
                    throw new IOException("rename failed");
                }
                copied++;
            } catch (IOException e) {
                // The .part is removed on any failure, and the failure is logged with its reason.
                partPath.delete();
                log.log("music copy failed: " + fromRel + " (" + e.getMessage() + ")");
                failed.add(fromRel);
            }
        }
        log.log("copied " + copied + " music file(s) into the phone's Music folder (" + already + " already there)");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("copied", copied);
        result.put("already", already);
        result.put("failed", failed);
        return result;
    }

    /**
     * save_music: a music file from the Xbox arrives as a stream of exactly `size` bytes
     * and lands in the music root through a .part file. A file already there at that
     * size is skipped and the stream drained. Answers {already/copied} or {error}.
     */
    public Map<String, Object> saveToMusic(String toRel, long size, InputStream in) {
        // The destination must be below the music root, and the size must be
        // positive.
        File to = inside(music, toRel);
        if (to == null) {
            return err("not a path inside Music");
        }
        if (size <= 0) {
            return err("nothing was sent");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // When the file is skipped, its announced bytes are still read from the stream, so the
        // stream is left past this file.
        if (to.exists() && to.length() == size) {
            drain(in, size);
            result.put("already", 1);
            return result;
        }
        File partPath = new File(to.getPath() + ".part");
        try {
            to.getParentFile().mkdirs();
            byte[] buffer = new byte[65536];
            try (OutputStream o = new FileOutputStream(partPath)) {
                while (size > 0) {
                    // Reads never ask for more than the bytes still owed. For size 100000 the
                    // reads are at most 65536 and then 34464.
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, size));
                    // A stream that ends before size bytes fails the save, and the .part is
                    // removed.
                    if (read <= 0) {
                        throw new IOException("the Xbox stopped sending");
                    }
                    o.write(buffer, 0, read);
                    size -= read;
                }
            }
            if (!partPath.renameTo(to)) {
                throw new IOException("rename failed");
            }
        } catch (IOException e) {
            partPath.delete();
            log.log("music file from the Xbox failed: " + toRel + " (" + e.getMessage() + ")");
            return err(e.getMessage());
        }
        log.log("saved " + toRel + " into the phone's Music folder");
        result.put("copied", 1);
        return result;
    }

    /**
     * Copies until read returns end of stream. Neither stream is closed here; callers own
     * them.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    /** Reads and discards the rest of an announced stream — a stream that ends early just stops it. */
    static void drain(InputStream in, long left) {
        try {
            byte[] buffer = new byte[65536];
            while (left > 0) {
                // The same bounded reads as in saveToMusic, so no byte past the announced length
                // is consumed.
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read <= 0) {
                    return;
                }
                left -= read;
            }
        } catch (IOException ignored) {
            // a broken stream just ends the draining
        }
    }

    /**
     * Recursion mirrors folders. An unreadable folder listing copies nothing from it
     * without an error.
     */
    static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // mkdirs fails for a folder that already exists, so an existing folder is accepted.
            if (!to.mkdirs() && !to.isDirectory()) {
                throw new IOException("can't make " + to.getName());
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(to, child.getName()));
                }
            }
        } else {
            try (InputStream in = new FileInputStream(from); OutputStream o = new FileOutputStream(to)) {
                copy(in, o);
            }
            // Each copied file is compared by length with its source. A short copy throws, and
            // move then removes the destination.
            if (to.length() != from.length()) {
                throw new IOException(from.getName() + " didn't copy whole");
            }
        }
    }

    /** Removes a file or a whole tree from the leaves in — never descending into a
     *  symbolic link, which is removed as the link itself. */
    static void deleteTree(File file) {
        // A link to a folder is deleted as a link, so the tree it points to is never
        // entered. Failures are silent, and callers check exists() afterwards.
        if (file.isDirectory() && !isLink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        file.delete();
    }

    /** Whether the file is a symbolic link. */
    static boolean isLink(File file) {
        // Tests the path itself without following it, so a link to a missing target still
        // counts.
        return java.nio.file.Files.isSymbolicLink(file.toPath());
    }
}
