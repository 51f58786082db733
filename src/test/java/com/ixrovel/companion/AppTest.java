package com.ixrovel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixrovel.companion.core.Json;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The app as it starts: the launcher starts the service, and the service answers Kodi. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	ServiceController<ShareService> service;

	/** Starts the app through MainActivity, as the launcher would. */
	ShareService start() throws Exception {
		Host.nativeLibraries(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = Shadows.shadowOf(activity).getNextStartedService();
		assertEquals(ShareService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(ShareService.class, started).create().startCommand(0, 1);
		return service.get();
	}

	@After
	public void stop() {
		if (service != null) service.destroy();
	}

	/** One request to the running service: the status, then the body. */
	static Object[] ask(String method, String path, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ShareService.PORT + path)
				.openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int code = c.getResponseCode();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
			in.transferTo(got);
		}
		return new Object[] { code, Json.parse(got.toString(StandardCharsets.UTF_8)) };
	}

	static Object[] post(String path, Object body) throws Exception {
		return ask("POST", path, Json.write(body).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void theLauncherStartsTheServiceThatAnswersOverHttp() throws Exception {
		start();
		Object[] r = ask("GET", "/downloads/space", null);
		assertEquals(200, r[0]);
		assertTrue(((Map<?, ?>) r[1]).containsKey("free"));
		assertEquals(404, ask("GET", "/nothing", null)[0]);
	}
}
