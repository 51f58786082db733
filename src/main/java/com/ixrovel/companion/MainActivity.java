/*
 * The launcher. It starts ShareService, which does the work, and shows one line saying so. On
 * resume it picks up a self-update that has finished downloading and has not been offered yet:
 * the installer when this app may install, else the screen where that is granted (the next
 * resume then opens the installer).
 */
package com.ixrovel.companion;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The one screen: the service is running.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		startService(new Intent(this, ShareService.class));
		TextView line = new TextView(this);
		line.setText(getString(R.string.serving, ShareService.PORT));
		setContentView(line);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences p = Updater.prefs(this);
		long id = p.getLong("download", -1);
		// Nothing downloaded yet, or this download was offered already.
		if (id < 0 || p.getBoolean("install_shown", false)) return;
		int[] s = Updater.status(this, id);
		if (s == null || s[0] != DownloadManager.STATUS_SUCCESSFUL) return;
		try {
			if (Updater.mayInstall(this)) Updater.install(this, id);
			else Updater.askInstallPermission(this);
		}
		catch (IllegalStateException gone) {
			// the file went away since: there is nothing to offer
		}
	}
}
