/*
 * Drives the self-updater against a local release server. Each test publishes a version.txt body
 * and starts or restarts the service through the inherited start and restart. It then checks what
 * the updater left behind: its preferences ("download", "download_version", "install_shown"), the
 * requests seen by the shadowed DownloadManager, and the activities MainActivity starts. The
 * server's asked list records requested paths, so publish clears it and checked waits for the next
 * read. The install test skips the service: it enqueues through Updater.download, then changes the
 * download status and the install permission between resumes.
 */
package com.ixrovel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

/** The self-update: the service's check against the release (the setting points it at 18093), the install on resume. */
public class UpdaterTest extends Running {

	/**
	 * Serves the release on port 18093, the address the updater is set to ask; it is rebuilt
	 * before each test and closed after, so the port is free again for the next one.
	 */
	Served release;
	Application app;

	@Before
	public void serve() throws Exception {
		release = new Served(18093);
		// Only the APK's path matters to these tests; none of them reads the body back.
		release.files.put("/IxroVelCompanion.apk", new byte[] { 'P', 'K', 3, 4 });
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void unserve() {
		release.close();
	}

	void publish(String versionTxt) {
		release.files.put("/version.txt", versionTxt.getBytes(StandardCharsets.UTF_8));
		// Clearing the asked paths means a later wait sees only requests made after this publish,
		// not the previous answer's.
		release.asked.clear();
	}

	ShadowDownloadManager downloads() {
		return shadowOf(app.getSystemService(DownloadManager.class));
	}

	@Test
	public void aNewerReleaseFoundByTheServiceIsDownloaded() throws Exception {
		publish("1.1\n");
		start();
		// The updater stores the DownloadManager id under "download" once it enqueues, and -1
		// means none, so this waits for the service's check to reach the enqueue.
		assertTrue(waitFor(10000, () -> Updater.prefs(app).getLong("download", -1) >= 0));
		DownloadManager.Request r = downloads().getRequest(Updater.prefs(app).getLong("download", -1));
		// For release 1.1 the request asks for /IxroVelCompanion.apk?v=1.1 and saves to
		// IxroVelCompanion-1.1.apk; the version also goes into "download_version".
		assertEquals(release.url("/IxroVelCompanion.apk?v=1.1"), shadowOf(r).getUri().toString());
		assertTrue(shadowOf(r).getDestination().getPath().endsWith("/IxroVelCompanion-1.1.apk"));
		assertEquals("1.1", Updater.prefs(app).getString("download_version", ""));
	}

	@Test
	public void versionsCompareAsNumbersPartByPart() {
		// Parts compare as numbers, so 10 beats 9. An extra non-zero part is newer (1.0.1 over
		// 1.0), but a trailing .0 counts as equal, so 1.2.0 is not newer than 1.2.
		assertTrue(Updater.newer("0.10", "0.9"));
		assertTrue(Updater.newer("1.0.1", "1.0"));
		assertFalse(Updater.newer("1.2.0", "1.2"));
		assertFalse(Updater.newer("0.9", "1.0"));
	}

	@Test
	public void anEqualOlderOrNonVersionAnswerOrOneAlreadyDownloadedStartsNothing() throws Exception {
		publish("1.0");   // the manifest's versionName
		start();
		checked();
		publish("0.9");
		restart();
		checked();
		// A body that isn't a version makes the check fail, and the logged message under the tag
		// SortoviaHelper quotes the body.
		publish("<html>");
		restart();
		assertTrue(waitFor(10000, () -> ShadowLog.getLogsForTag("SortoviaHelper").stream()
				.anyMatch(l -> l.msg.equals("update check failed: unexpected version.txt: <html>"))));
		// With 1.1 already recorded as downloaded, a published 1.1 starts nothing, even though it
		// is newer than the running version.
		Updater.prefs(app).edit().putString("download_version", "1.1").apply();
		publish("1.1");
		restart();
		checked();
		// None of the four answers reached the shadow DownloadManager with a request.
		assertEquals(0, downloads().getRequestCount());
	}

	/** Waits for the service to read the version.txt published last, and a little for it to act on the answer. */
	void checked() throws Exception {
		assertTrue(waitFor(10000, () -> release.asked.contains("/version.txt")));
		// That no download starts can't be waited for, so a fixed pause follows the read.
		Thread.sleep(500);
	}

	@Test
	public void onResumeAFinishedDownloadOpensThePermissionScreenThenTheInstaller() {
		// Enqueued directly, without a release check; the returned id is the request whose status
		// is changed below.
		long id = Updater.download(app, "1.1");
		// With installs from unknown sources refused, a finished download must first send the user
		// to this package's permission screen.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(shadowOf(screen.get()).getNextStartedActivity());   // still downloading

		shadowOf(downloads().getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// A pause and resume cycle is what makes the activity look at the download again.
		screen.pause().resume();
		Intent asked = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
		assertEquals("package:com.ixrovel.companion", asked.getDataString());

		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		// Once installs are allowed, the next resume opens the installer with the APK MIME type
		// and sets install_shown, which is why the third resume starts nothing.
		screen.pause().resume();
		Intent installer = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(Updater.prefs(app).getBoolean("install_shown", false));

		screen.pause().resume();
		assertNull(shadowOf(screen.get()).getNextStartedActivity());   // offered once
	}
}
