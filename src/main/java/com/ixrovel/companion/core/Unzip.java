/*
 * Unpacks a zip archive into a sibling staging folder and then swaps that folder into the
 * destination's place, so the destination is replaced only after every entry has been written.
 * Before extraction, symlinks reads the archive's central directory by hand to find entries whose
 * Unix mode marks them as symbolic links, because ZipEntry does not expose that mode. unzip checks
 * each entry against that name set and recreates those entries as links instead of plain files.
 * deleteTree clears the staging, old and failed folders, and two small readers decode the
 * little-endian header fields.
 */
package com.ixrovel.companion.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpack a zip into its own folder.
 *
 * <p>Every zip name is checked against the destination so a crafted archive can't write
 * outside it, and a symlink is rebuilt as a symlink.
 */
public final class Unzip {

    private Unzip() {}

    /**
     * Unpack {@code zip} into {@code destination}, replacing whatever was there.
     *
     * @return how many entries were written
     * @throws IOException if the zip is damaged, escapes the folder, or either side of the
     *     swap fails
     */
    public static int unzip(File zip, File destination) throws IOException {
        // Link names come from a separate pass over the raw file, done before extraction starts,
        // so each entry can be checked against the set as it streams.
        Set<String> links = symlinks(zip);
        // Staging sits beside the destination, so a destination of /x/addon gives /x/.addon.new,
        // and the final rename stays inside one parent folder.
        File staging = new File(destination.getParentFile(), "." + destination.getName() + ".new");
        // A leftover staging folder from an earlier run is cleared first, because mkdirs returns
        // false when the folder already exists.
        deleteTree(staging);
        if (!staging.mkdirs()) {
            throw new IOException("can't make " + staging);
        }
        // The trailing separator makes the prefix test match whole folder names. With a root of
        // /x/.a.new/, a sibling path /x/.a.newer/f does not match.
        String root = staging.getCanonicalPath() + File.separator;
        int count = 0;
        try {
            try (ZipFile reader = new ZipFile(zip)) {
                Enumeration<? extends ZipEntry> entries = reader.entries();
                byte[] buf = new byte[65536];
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File out = new File(staging, entry.getName());
                    String here = out.getCanonicalPath();
                    // Canonical paths resolve ".." and existing links. An entry that names the
                    // staging folder itself has no trailing separator, and the second test accepts
                    // it.
                    if (!here.startsWith(root) && !(here + File.separator).equals(root)) {
                        throw new IOException("bad name in zip: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    File dir = out.getParentFile();
                    dir.mkdirs();
                    if (links.contains(entry.getName())) {
                        String target;
                        try (InputStream in = reader.getInputStream(entry)) {
                            // A symlink entry's data is the link's target path as text, read up to
                            // 4096 bytes.
                            target = new String(readAll(in, 4096), StandardCharsets.UTF_8);
                        }
                        File aim = new File(dir, target);
                        // Absolute targets, and relative targets that resolve outside staging, are
                        // skipped and not counted.
                        if (target.startsWith("/") || !aim.getCanonicalPath().startsWith(root)) {
                            continue;
                        }
                        Files.deleteIfExists(out.toPath());
                        // The link keeps the raw relative target, so it resolves against the
                        // link's own folder.
                        Files.createSymbolicLink(out.toPath(), Paths.get(target));
                        count++;
                        continue;
                    }
                    try (InputStream in = reader.getInputStream(entry);
                            OutputStream fh = new FileOutputStream(out)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            fh.write(buf, 0, n);
                        }
                    }
                    count++;
                }
            }
            // A later entry can turn a folder that an earlier link's target passes through into a
            // link, so each link is checked once more where it stands, against the final tree.
            try (Stream<Path> tree = Files.walk(staging.toPath())) {
                for (Path p : (Iterable<Path>) tree::iterator) {
                    if (Files.isSymbolicLink(p) && !p.getParent().resolve(Files.readSymbolicLink(p))
                            .toFile().getCanonicalPath().startsWith(root)) {
                        throw new IOException("bad link in zip: " + staging.toPath().relativize(p));
                    }
                }
            }
        } catch (IOException problem) {
            // On any failure the partial staging tree is removed before rethrowing, and the
            // destination is left untouched.
            deleteTree(staging);
            throw problem;
        }

        // The previous contents are moved aside to /x/.addon.old rather than deleted first. If
        // that rename fails, they are deleted in place.
        File old = new File(destination.getParentFile(), "." + destination.getName() + ".old");
        deleteTree(old);
        if (destination.exists() && !destination.renameTo(old)) {
            deleteTree(destination);
        }
        // By this point the previous contents have been moved or removed, so a failure here leaves
        // the destination absent and staging intact.
        if (!staging.renameTo(destination)) {
            throw new IOException("can't put " + destination + " in place");
        }
        deleteTree(old);
        return count;
    }

    /**
     * Names of the zip's symlink entries, read straight from the central directory so a
     * symlink can be rebuilt as one.
     */
    static Set<String> symlinks(File zip) throws IOException {
        Set<String> names = new HashSet<>();
        try (RandomAccessFile file = new RandomAccessFile(zip, "r")) {
            long length = file.length();
            // The end-of-central-directory record is 22 bytes plus up to 0xFFFF bytes of comment,
            // so it lies within the last 65557 bytes. Shorter files are read whole.
            int scan = (int) Math.min(length, 22 + 0xFFFF);
            byte[] tail = new byte[scan];
            file.seek(length - scan);
            file.readFully(tail);
            int eocd = -1;
            // The scan runs backwards from the last offset where a 22-byte record fits, so the
            // record nearest the end is found first.
            for (int i = scan - 22; i >= 0; i--) {
                if (readU32(tail, i) == 0x06054b50L) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("not a zip: " + zip.getName());
            }
            // In that record, the entry count is at offset 10, the directory size at 12 and the
            // directory's file offset at 16.
            int entries = readU16(tail, eocd + 10);
            long directorySize = readU32(tail, eocd + 12);
            long directoryAt = readU32(tail, eocd + 16);
            // All-ones values mark the Zip64 form, which is not parsed here. The empty set means
            // every entry is extracted as a regular file.
            if (directoryAt == 0xFFFFFFFFL || directorySize == 0xFFFFFFFFL
                    || entries == 0xFFFF) {
                return names;
            }
            byte[] directory = new byte[(int) directorySize];
            file.seek(directoryAt);
            file.readFully(directory);
            int at = 0;
            // The walk stops after the stated count, at a header shorter than the fixed 46 bytes,
            // or at a missing central-header signature.
            for (int i = 0; i < entries && at + 46 <= directory.length
                    && readU32(directory, at) == 0x02014b50L; i++) {
                // The high byte of "version made by" is the host system, and 3 means Unix.
                int madeBy = readU16(directory, at + 4) >> 8;
                int nameLength = readU16(directory, at + 28);
                int extra = readU16(directory, at + 30);
                int comment = readU16(directory, at + 32);
                // The high 16 bits of the external attributes hold the Unix mode. For example,
                // 0xA1FF masked with 0xF000 gives 0xA000, which is a symlink.
                long mode = readU32(directory, at + 38) >>> 16;
                if (madeBy == 3 && (mode & 0xF000) == 0xA000) {
                    names.add(new String(directory, at + 46, nameLength, StandardCharsets.UTF_8));
                }
                // The next header follows this one's variable-length name, extra and comment
                // fields.
                at += 46 + nameLength + extra + comment;
            }
        }
        return names;
    }

    /** Remove a folder and everything in it, without following symlinks on the way down. */
    public static void deleteTree(File root) {
        if (root == null) {
            return;
        }
        // A link to a folder is deleted as a link and never walked into, so its target is left
        // alone.
        if (root.isDirectory() && !Files.isSymbolicLink(root.toPath())) {
            File[] kids = root.listFiles();
            if (kids != null) {
                for (File kid : kids) {
                    deleteTree(kid);
                }
            }
        }
        // The result is ignored. This call removes plain files, links and the now-empty folders.
        root.delete();
    }

    /** Read a small entry without letting it grow past {@code max} bytes. */
    private static byte[] readAll(InputStream in, int max) throws IOException {
        byte[] out = new byte[max];
        int total = 0;
        int n;
        // Reading stops at max bytes or at end of stream, and anything longer is cut off at max.
        while (total < max && (n = in.read(out, total, max - total)) > 0) {
            total += n;
        }
        return Arrays.copyOf(out, total);
    }

    private static int readU16(byte[] b, int at) {
        // Little-endian: the bytes 0x50 then 0x4b give 0x4b50.
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
    }

    private static long readU32(byte[] b, int at) {
        // The mask keeps the combined value unsigned in the long.
        return (readU16(b, at) | ((long) readU16(b, at + 2) << 16)) & 0xFFFFFFFFL;
    }
}
