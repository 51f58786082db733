/*
 * Gets a bundled Python, yt-dlp, ffmpeg and a Python helper ready to run from the app's private
 * storage. present() is the cheap test; prepare() checks the native library folder, unpacks the
 * zipped Python and ffmpeg under base() only when a size stamp shows they changed, copies yt-dlp
 * and the helper, and builds the environment. It returns a YouTube.Launch holding the helper
 * command, that environment and a yt-dlp "-U" command. The stamp, the yt-dlp copy and the helper
 * all live in base(), which every call shares.
 */
package com.ixrovel.companion;

import android.content.Context;

import com.ixrovel.companion.core.Json;
import com.ixrovel.companion.core.Unzip;
import com.ixrovel.companion.core.YouTube;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the YouTube downloader lives on the phone.
 *
 * Python and ffmpeg are unpacked from inside the apk the first time they are
 * asked for, and again only when the packed copies change.
 */
final class YouTubeKit {

	//============================================================
	// INSTANCE DATA
	//============================================================

	private YouTubeKit() {}


	//============================================================
	// WHETHER THERE IS ANYTHING TO DO
	//============================================================

	/** Whether this copy of the apk can fetch from YouTube at all.
	 *
	 * Only when Python ships with it.
	 */
	static boolean present(Context c) {
		// Only checks that the file is there; nothing is loaded.
		return new File(c.getApplicationInfo().nativeLibraryDir,
				"libpython.so").exists();
	}


	//============================================================
	// WHERE IT MAY BE MADE A MESS OF
	//============================================================

	/** Where the unpacked things, the helper, and yt-dlp live.
	 *
	 * A program cannot be run out of the apk itself, so they are pulled out
	 * once, and after that started from here.
	 */
	static File base(Context c) {
		// Under the no-backup folder, so the large unpacked trees stay out of backups.
		return new File(c.getNoBackupFilesDir(), "youtube");
	}


	//============================================================
	// THE INSTRUCTIONS FOR EACH LAUNCH
	//============================================================

	/** Everything needed to run the helper, or run yt-dlp itself.
	 *
	 * The unpacking happens here if it has not been done yet, so the first
	 * call costs a few seconds.
	 *
	 * @throws IOException when something is missing or cannot be written
	 */
	static YouTube.Launch prepare(Context c) throws Exception {
		// Everything is read from the native library folder; the ".zip.so" files are archives
		// handed to Unzip.
		File nat = new File(c.getApplicationInfo().nativeLibraryDir);
		File python = new File(nat, "libpython.so");
		File qjs = new File(nat, "libqjs.so");
		File ffmpeg = new File(nat, "libffmpeg.so");
		File pyZip = new File(nat, "libpython.zip.so");
		File ffZip = new File(nat, "libffmpeg.zip.so");
		// Python and its archive are required; QuickJS, ffmpeg and the ffmpeg archive are
		// optional.
		if (!python.exists() || !pyZip.exists())
			throw new IOException("this copy of the app has no Python for YouTube");

		File base = base(c);
		// Throws only when the folder is missing and cannot be made.
		if (!base.isDirectory() && !base.mkdirs())
			throw new IOException("can't make " + base);
		File py = new File(base, "python");
		File ff = new File(base, "ffmpeg");

		//------------------------------------------------------
		// The sizes, so an update — which comes with different
		// ones — pulls them out again rather than keeping the
		// old.
		//------------------------------------------------------
		File stamp = new File(base, "unpacked.txt");
		// A missing file has length 0, so with no ffmpeg archive the stamp reads like "python
		// 40000000, ffmpeg 0". read() gives "" for a missing stamp, which never matches.
		String want = "python " + pyZip.length() + ", ffmpeg " + ffZip.length();
		// Also unpacks again when the stamp matches but usr/lib is gone. The stamp is written
		// last, so an unzip that throws leaves it unwritten and the next call tries again.
		if (!want.equals(read(stamp)) || !new File(py, "usr/lib").isDirectory()) {
			Unzip.unzip(pyZip, py);
			if (ffZip.exists()) Unzip.unzip(ffZip, ff);
			write(stamp, want);
		}

		//------------------------------------------------------
		// yt-dlp, copied again when missing or too small to be
		// whole.
		//------------------------------------------------------
		File dl = new File(base, "yt-dlp");
		// Anything under 100,000 bytes is taken as a broken copy. A whole copy is left alone, so
		// one updated through the "-U" command stays.
		if (!dl.exists() || dl.length() < 100_000) {
			//------------------------------------------------------
			// Looked up by name, so a build without the raw
			// resource still compiles.
			//------------------------------------------------------
			int id = c.getResources().getIdentifier("ytdlp", "raw", c.getPackageName());
			// getIdentifier gives 0 when no such resource exists.
			if (id == 0) throw new IOException("this copy of the app has no yt-dlp");
			try (InputStream in = c.getResources().openRawResource(id)) {
				copy(in, dl);
			}
		}

		//------------------------------------------------------
		// The helper, from the assets, copied fresh every time.
		//------------------------------------------------------
		File helper = new File(base, "yt_helper.py");
		// Overwritten on every call, so the helper always matches the one in the installed apk.
		try (InputStream in = c.getAssets().open("yt_helper.py")) {
			copy(in, helper);
		}

		//------------------------------------------------------
		// The work folder: the app's external one, or one under
		// base when there is none.
		//------------------------------------------------------
		File home = new File(base, "home");
		// Can be null when external storage is unavailable; base/work is used then.
		File externalApp = c.getExternalFilesDir("youtube");
		// The result is not checked; a failure here shows up later when something writes to HOME.
		home.mkdirs();
		File work = (externalApp != null) ? externalApp : new File(base, "work");

		// A LinkedHashMap keeps the variables in the order they are put.
		Map<String, String> env = new LinkedHashMap<>();

		//------------------------------------------------------
		// The unpacked libraries of Python and ffmpeg
		//------------------------------------------------------
		env.put("LD_LIBRARY_PATH",
				py + "/usr/lib:" + ff + "/usr/lib");
		// Python finds its standard library under the unpacked usr, and the certificate file in
		// that same tree.
		env.put("PYTHONHOME", py + "/usr");
		env.put("SSL_CERT_FILE", py + "/usr/etc/tls/cert.pem");
		env.put("HOME", home.getAbsolutePath());
		env.put("TMPDIR", c.getCacheDir().getAbsolutePath());
		// Only the system binaries are on the path; the bundled programs are passed by absolute
		// path instead.
		env.put("PATH", "/system/bin");
		env.put("LANG", "en_US.UTF-8");

		//------------------------------------------------------
		// Where it ends up, and where it is made
		//------------------------------------------------------
		env.put("YT_SHARE", ShareService.sharedFolder().getAbsolutePath());
		// The work folder chosen above, external when there is one.
		env.put("YT_TMP", work.getAbsolutePath());

		//------------------------------------------------------
		// How it is started: yt-dlp run by the bundled Python
		//------------------------------------------------------
		env.put("YT_DLP_CMD", Json.write(Arrays.asList(
				python.getAbsolutePath(), dl.getAbsolutePath())));

		//------------------------------------------------------
		// The javascript runtime and ffmpeg, when they ship
		//------------------------------------------------------
		if (qjs.exists())
			env.put("YT_JS_RUNTIME", "quickjs:" + qjs);
		// The QuickJS and ffmpeg variables are set only when the file exists, so a build without
		// them leaves the variable out.
		if (ffmpeg.exists())
			env.put("YT_FFMPEG", ffmpeg.getAbsolutePath());

		// The helper and the "-U" update command both use the bundled Python, with yt-dlp as the
		// script for the update.
		return new YouTube.Launch(
				Arrays.asList(python.getAbsolutePath(), helper.getAbsolutePath()),
				env,
				Arrays.asList(python.getAbsolutePath(), dl.getAbsolutePath(), "-U"));
	}

	/**
	 * The temporary name is the target's with a leading dot and ".new", such as ".yt-dlp.new"
	 * beside "yt-dlp".
	 */
	private static void copy(InputStream in, File to) throws IOException {
		//------------------------------------------------------
		// Written to a temporary file first, so a half-written
		// copy never takes the real name.
		//------------------------------------------------------
		File tmp = new File(to.getParentFile(), "." + to.getName() + ".new");
		try (OutputStream out = new FileOutputStream(tmp)) {
			byte[] buf = new byte[65536];
			// Stops when read gives -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		}
		// When the rename fails, the temporary file stays behind and the target is left as it was.
		if (!tmp.renameTo(to)) throw new IOException("can't write " + to);
	}

	/**
	 * Missing or unreadable gives "", which no stamp built in prepare() can equal.
	 */
	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()),
					StandardCharsets.UTF_8).trim();
		}
		catch (IOException e) {
			return "";   // it is not there yet, or anymore
		}
	}

	/**
	 * Creates or truncates the file and writes the whole string in one go.
	 */
	private static void write(File f, String s) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(s.getBytes(StandardCharsets.UTF_8));
		}
	}
}
