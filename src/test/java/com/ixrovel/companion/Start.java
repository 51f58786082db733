/*
 * The app's start, the way the phone would start it, under Robolectric, its host here: the
 * launcher activity is created, the service it starts is created, and it serves until this
 * process is stopped (SIGTERM or Ctrl-C), when the service is destroyed. The app's storage and
 * the phone's shared storage are kept in the folder that the setting "device" names
 * (target/device by default), so the next start finds them again.
 */
package com.ixrovel.companion;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.ixrovel.companion.core.Unzip;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		for (Failure f : JUnitCore.runClasses(Start.class).getFailures())
			System.err.println(f.getTrace());
		System.exit(0);
	}

	@Test
	public void serve() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		File device = new File(System.getProperty("device", "target/device")).getAbsoluteFile();
		keep(new File(app.getApplicationInfo().dataDir), new File(device, "data"));
		File storage = new File(device, "storage");
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
		Host.nativeLibraries(app);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = Shadows.shadowOf(activity).getNextStartedService();
		ServiceController<ShareService> service =
				Robolectric.buildService(ShareService.class, started).create().startCommand(0, 1);
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		ShareService.sharedFolder().mkdirs();
		music.mkdirs();
		System.out.println("Sortovia Helper serving on port " + ShareService.PORT);
		System.out.println("share: " + ShareService.sharedFolder().getCanonicalPath());
		System.out.println("Music: " + music.getCanonicalPath());

		CountDownLatch stop = new CountDownLatch(1);
		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			stop.countDown();
			try {
				stopped.await(20, TimeUnit.SECONDS);
			}
			catch (InterruptedException ignored) {
				// the process ends all the same
			}
		}));
		stop.await();
		service.destroy();
		System.out.println("Sortovia Helper stopped");
		stopped.countDown();
	}

	/** The host's temporary folder becomes a link to one that stays. */
	private static void keep(File temporary, File kept) throws Exception {
		kept.mkdirs();
		Unzip.deleteTree(temporary);
		Files.createSymbolicLink(temporary.toPath(), kept.toPath());
	}
}
