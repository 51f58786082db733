package com.ixrovel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

/** The app as it starts: the launcher starts the service, and the service answers Kodi. */
public class AppTest extends Running {

	@Test
	public void theLauncherStartsTheServiceThatAnswersOverHttp() throws Exception {
		start();
		Object[] r = ask("GET", "/downloads/space", null);
		assertEquals(200, r[0]);
		assertTrue(((Map<?, ?>) r[1]).containsKey("free"));
		assertEquals(404, ask("GET", "/nothing", null)[0]);
	}
}
