/*
 * The app started as the launcher starts it, and requests to its running service, for the tests.
 */
package com.ixrovel.companion;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixrovel.companion.core.Json;

import org.junit.After;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class Running {

	ServiceController<ShareService> service;
	/** What the launcher started the service with. */
	Intent started;

	/** Starts the app through MainActivity, as the launcher would. */
	ShareService start() throws Exception {
		Host.nativeLibraries(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		started = Shadows.shadowOf(activity).getNextStartedService();
		assertEquals(ShareService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(ShareService.class, started).create().startCommand(0, 1);
		return service.get();
	}

	/** The service stopped and started again, as Android restarts a sticky service. */
	ShareService restart() {
		service.destroy();
		service = Robolectric.buildService(ShareService.class, started).create().startCommand(0, 2);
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

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/** Waits up to ms for the condition; false when it never came. */
	static boolean waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100))
			if (condition.getAsBoolean()) return true;
		return condition.getAsBoolean();
	}
}
