/*
 * What the installed apk would hand the app and Robolectric, its host here, does not: a native
 * library folder that holds the stand-ins from stubs/ under the names the apk gives them. The
 * tests and the start use it alike.
 */
package com.ixrovel.companion;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class Host {

	private Host() {}

	/** Fills the app's native library folder and points the app at it. */
	static File nativeLibraries(Application app) throws IOException {
		File dir = new File(app.getApplicationInfo().dataDir, "lib");
		dir.mkdirs();
		put(new File("stubs/unrar"), new File(dir, "libunrar.so"));
		put(new File("stubs/youtube/libpython.so"), new File(dir, "libpython.so"));
		put(new File("stubs/youtube/libpython.zip.so"), new File(dir, "libpython.zip.so"));
		app.getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
		return dir;
	}

	private static void put(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		to.setExecutable(true);
	}
}
