/*
 * Archives made by the tests: a zip, whose entries can be marked as Unix links, and a RAR 4
 * archive with its files stored (method 0x30), names in RAR's own backslash form, a Unix host and
 * mode bits, so that a link can be made too.
 */
package com.ixrovel.companion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Archives {

	public static final int FILE = 0100644;
	public static final int LINK = 0120777;

	public static File zip(File to, Map<String, byte[]> entries) throws IOException {
		to.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(to))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
			}
		}
		return to;
	}

	/** The named entries become links, as a Unix zip's central directory marks them. */
	public static File links(File zip, String... names) throws IOException {
		byte[] b = Files.readAllBytes(zip.toPath());
		ByteBuffer z = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		for (int at = 0; at + 46 <= b.length; at++) {
			if (z.getInt(at) == 0x02014b50 && Arrays.asList(names).contains(
					new String(b, at + 46, z.getShort(at + 28), StandardCharsets.UTF_8))) {
				b[at + 5] = 3;
				z.putInt(at + 38, LINK << 16);
			}
		}
		Files.write(zip.toPath(), b);
		return zip;
	}

	public static File rar(File to, Map<String, byte[]> entries) throws IOException {
		return rar(to, entries, FILE);
	}

	/** Every entry with the given Unix mode; a link's bytes are its target. */
	public static File rar(File to, Map<String, byte[]> entries, int mode) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'R', 'a', 'r', '!', 0x1a, 7, 0 });
		block(out, 0x73, 0, new byte[6]);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
			byte[] data = e.getValue();
			ByteBuffer b = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(data.length).putInt(data.length).put((byte) 3).putInt((int) crc(data))
					.putInt(44 << 25 | 1 << 21 | 1 << 16).put((byte) 20).put((byte) 0x30)
					.putShort((short) name.length).putInt(mode).put(name);
			block(out, 0x74, 0x8000, b.array());
			out.write(data);
		}
		block(out, 0x7b, 0x4000, new byte[0]);
		to.getParentFile().mkdirs();
		Files.write(to.toPath(), out.toByteArray());
		return to;
	}

	private static void block(ByteArrayOutputStream out, int type, int flags, byte[] body) throws IOException {
		ByteBuffer h = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		h.put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
		out.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) crc(h.array())).array());
		out.write(h.array());
	}

	private static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}
}
