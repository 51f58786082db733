/*
 * Tests YouTube and Unzip without the service. A YouTube whose starter always throws must answer
 * relayed requests with 503, the reason and starting set. A kit zip whose link points outside the
 * target only after a later entry is applied must make Unzip fail and leave no folder behind.
 */
package com.ixrovel.companion.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixrovel.companion.Archives;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request that comes while the helper can't be up is answered 503, with the reason; the kit's
 * links stay inside the folder it is unpacked into.
 */
public class YouTubeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aRequestBeforeTheHelperIsUpGets503() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port with no listener, so nothing can
        // answer there.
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
            // The state keeps the starter's message after "failed: ".
            assertTrue(youtube.state().startsWith("failed: no Python"));
        } finally {
            youtube.stop();
        }
    }

    @Test
    public void aKitWhoseLinkALaterEntryTurnsOutwardIsRefused() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Order matters. While usr/lib is a directory, "up" (usr/lib/../../usr) stays inside. The
        // later usr/lib entry is a link to ".", so usr/lib resolves to usr and up becomes
        // usr/../../usr, that is ../usr, outside the target.
        entries.put("usr/lib/", new byte[0]);
        entries.put("up", "usr/lib/../../usr".getBytes(StandardCharsets.UTF_8));
        entries.put("usr/lib", ".".getBytes(StandardCharsets.UTF_8));
        File zip = Archives.links(Archives.zip(new File(tmp.getRoot(), "python.zip"), entries), "up", "usr/lib");
        File python = new File(tmp.getRoot(), "youtube/python");
        assertThrows(IOException.class, () -> Unzip.unzip(zip, python));
        // The failure removes the partly written python folder.
        assertFalse(python.exists());
    }
}
