/*
 * Keeps the app current without a store: latest() reads the published version, newer() compares it
 * with current(), and download() fetches that release through DownloadManager. The download id,
 * its version and whether the installer was shown are kept in the "update" preferences, so a later
 * run can pick them up. Callers poll status() until the download is done, check mayInstall() and
 * send the user to askInstallPermission() if needed, then call install(). Android's installer does
 * the rest and reports nothing back.
 */
package com.ixrovel.companion;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The update that doesn't need Google Play.
 *
 * The app reads {@code version.txt} from where the release lives. If that
 * names a newer version than the one installed, the apk is downloaded into
 * the app's own folder, and then installed — Android is asked for the two
 * things it insists on: permission to install apps at all, granted once for
 * this app, and a confirmation screen every time.
 *
 * ### What has to be true for this to work at all
 * The signing key is kept — every install after the first must be signed by
 * the same key or Android refuses it outright.
 */
final class Updater {

	/**
	 * Only static members, so it is never made.
	 */
	private Updater() {}

	/** Where the release lives; the setting companion.update.base points it elsewhere. */
	static final String BASE = System.getProperty("companion.update.base",
			"https://updates.example/app/");

	/** How often to look: every six hours. */
	static final long EVERY_MS = 6L * 60 * 60 * 1000;

	/** Where we keep what we know between runs. */
	static SharedPreferences prefs(Context c) {
		// The same private file holds "download", "download_version" and "install_shown", written
		// by download() and install().
		return c.getSharedPreferences("update", Context.MODE_PRIVATE);
	}


	/** The version we are running. */
	static String current(Context c) {
		// getPackageInfo throws when the package cannot be found, which lands in the catch below.
		try {
			return c.getPackageManager()
					.getPackageInfo(c.getPackageName(), 0).versionName;
		}
		catch (Exception e) {
			return "0";   // knows nothing, so any release counts as newer
		}
	}

	/** The newest version, read from the release.
	 *
	 * @throws Exception if it cannot be reached, or the answer is not a version
	 */
	static String latest() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(
				BASE + "version.txt?t=" + System.currentTimeMillis())   // past any cache
				.openConnection();
		// Each wait is capped at 15 seconds, so a dead server makes latest() throw instead of
		// hanging.
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		c.setUseCaches(false);
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				c.getInputStream(), StandardCharsets.UTF_8))) {
			// Only the first line counts; an empty body gives null, which becomes "" and then
			// fails the pattern check.
			String line = r.readLine();
			String v = (line == null) ? "" : line.trim();

			//------------------------------------------------------
			// a captive portal or an error page would answer with
			// something that is not a version — say so, rather than
			// compare it and find it "newer"
			//------------------------------------------------------
			if (!v.matches("\\d+(\\.\\d+){1,3}"))
				throw new Exception("unexpected version.txt: " + v);
			return v;
		}
		finally {
			// Runs whether the read succeeded or threw, after the reader has been closed.
			c.disconnect();
		}
	}

	/** Whether the first is newer than the second.
	 *  Compared as numbers: "0.10" is newer than "0.9".
	 */
	static boolean newer(String latest, String current) {
		// Split on the literal dot, so "0.10" gives parts 0 and 10, and 10 against 9 makes it
		// newer.
		String[] l = latest.split("\\.");
		String[] c = current.split("\\.");
		for (int i = 0; i < Math.max(l.length, c.length); i++) {
			// A missing part counts as 0, so "1.2" and "1.2.0" are equal.
			int a = (i < l.length) ? num(l[i]) : 0;
			int b = (i < c.length) ? num(c[i]) : 0;
			// The first part that differs decides; the rest are not looked at.
			if (a != b) return a > b;
		}
		// Equal versions are not newer, so the installed release never downloads itself again.
		return false;
	}

	private static int num(String s) {
		try {
			// An empty or all-letter part, or one too large for an int, throws and counts as 0.
			return Integer.parseInt(s.replaceAll("\\D", ""));   // "5b" is 5
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}


	/** Starts downloading the release.
	 *
	 * Into the app's own folder, so we do not have to ask to see the shared
	 * storage.
	 *
	 * @return the download, to find out later with {@link #status}
	 */
	static long download(Context c, String version) {
		//------------------------------------------------------
		// last time's, out of the way first
		//------------------------------------------------------
		File dir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// getExternalFilesDir can give null when that storage is unavailable; the cleanup is then
		// skipped.
		if (dir != null) {
			// Every .apk in the folder goes, not only this version's, so at most one release is
			// kept.
			File[] old = dir.listFiles();
			if (old != null)
				for (File f : old)
					if (f.getName().endsWith(".apk")) f.delete();
		}

		DownloadManager dm =
				c.getSystemService(DownloadManager.class);
		// The version is in the query and the file name, so each release has its own URL and its
		// own file.
		long id = dm.enqueue(new DownloadManager.Request(
				Uri.parse(BASE + "IxroVelCompanion.apk?v=" + version))
				.setTitle("Sortovia companion " + version)
				.setMimeType("application/vnd.android.package-archive")
				.setNotificationVisibility(
						DownloadManager.Request.VISIBILITY_VISIBLE)
				.setDestinationInExternalFilesDir(c,
						Environment.DIRECTORY_DOWNLOADS,
						"IxroVelCompanion-" + version + ".apk"));
		// Kept so a later run can find this download again; install_shown is reset because the new
		// file has not been offered yet.
		prefs(c).edit().putLong("download", id)
				.putString("download_version", version)
				.putBoolean("install_shown", false).apply();
		return id;
	}

	/** How the download stands.
	 *
	 * @return the status (one of {@code DownloadManager.STATUS_*}) and the
	 *         percentage, or null if it cannot be found
	 */
	static int[] status(Context c, long id) {
		DownloadManager dm = c.getSystemService(DownloadManager.class);
		try (Cursor cur = dm.query(new DownloadManager.Query().setFilterById(id))) {
			// Null when DownloadManager no longer knows the id, for example after it was removed.
			if (cur == null || !cur.moveToFirst()) return null;
			int s = cur.getInt(cur.getColumnIndexOrThrow(
					DownloadManager.COLUMN_STATUS));
			long got = cur.getLong(cur.getColumnIndexOrThrow(
					DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			long all = cur.getLong(cur.getColumnIndexOrThrow(
					DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			// The multiplication is done in long: 5,000,000 of 20,000,000 bytes gives 25. An
			// unknown total, zero or less, gives 0.
			return new int[] { s, (all > 0) ? (int) (got * 100 / all) : 0 };
		}
		catch (Exception e) {
			return null;   // could not be read
		}
	}


	/** Whether we are allowed to install at all.
	 *
	 * Granted once, for this app.
	 */
	static boolean mayInstall(Context c) {
		// Reflects the per-app setting for installing unknown apps.
		return c.getPackageManager().canRequestPackageInstalls();
	}

	/** Sends the user to where he grants it. */
	static void askInstallPermission(Activity a) {
		// The "package:" URI opens this app's own entry. No result comes back, so mayInstall() has
		// to be asked again on return.
		a.startActivity(new Intent(
				Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + a.getPackageName())));
	}

	/** Hands the downloaded apk to the installer.
	 *
	 * Android asks: are you sure; install; done. We are told about none of it.
	 *
	 * @throws IllegalStateException if the download is no longer there
	 */
	static void install(Activity a, long id) {
		// Null when the download did not succeed or its file is gone.
		Uri uri = a.getSystemService(DownloadManager.class)
				.getUriForDownloadedFile(id);

		//------------------------------------------------------
		// instead of handing the installer something that cannot
		// be opened, and getting told nothing happened
		//------------------------------------------------------
		if (uri == null)
			throw new IllegalStateException("the download isn't there any more");
		// The read grant lets the installer open the content URI DownloadManager gives out.
		a.startActivity(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_GRANT_READ_URI_PERMISSION));
		// Records only that the installer was opened, not that the install went through.
		prefs(a).edit().putBoolean("install_shown", true).apply();
	}
}
