package com.ixrovel.companion.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A request that comes while the helper can't be up is answered 503, with the reason. */
public class YouTubeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aRequestBeforeTheHelperIsUpGets503() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        YouTube youtube = new YouTube(() -> {
            throw new IOException("no Python");
        }, tmp.getRoot(), port, null).waitFor(600);
        try {
            Object[] r = youtube.proxy("GET", "/jobs", null);
            assertEquals(503, r[0]);
            Map<String, Object> body = Json.object(new String((byte[]) r[1], StandardCharsets.UTF_8));
            assertEquals("YouTube couldn't start on the phone: no Python", body.get("error"));
            assertEquals(true, body.get("starting"));
            assertTrue(youtube.state().startsWith("failed: no Python"));
        } finally {
            youtube.stop();
        }
    }
}
