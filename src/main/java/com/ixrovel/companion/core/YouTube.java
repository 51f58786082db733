/*
 * Keeps a helper process alive on a loopback port and relays HTTP requests to it. A daemon loop
 * thread, begun by start, prepares the launch once and writes a random per-instance key to
 * conf/password. It then runs the command with fixed environment settings and reads its merged
 * output into a 40-line tail until the process exits, then waits with backoff and launches again.
 * proxy waits until the port accepts connections, then forwards the request with Basic auth built
 * from that key. The volatile fields proc, up and problem carry status from the loop thread to
 * state and to request callers, and stop ends both the loop and the process.
 */
package com.ixrovel.companion.core;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Run the bundled yt-dlp helper as its own process so Kodi's YouTube viewer can talk to it,
 * and bring it back up after it stops.
 */
public final class YouTube {

    /**
     * Called on the loop thread whenever launch is still null, so a failed preparation is retried
     * on the next round.
     */
    public interface Prepare {
        /** Throws when a step of getting the helper ready can't be done. */
        Launch prepare() throws Exception;
    }

    /** How to start the helper, and the command that refreshes yt-dlp. */
    public static final class Launch {
        /**
         * cmd starts the helper. env is added to the inherited environment of both the helper and
         * the update command, and a null update skips updating.
         */
        public final List<String> cmd;
        public final Map<String, String> env;
        public final List<String> update;

        public Launch(List<String> cmd, Map<String, String> env, List<String> update) {
            this.cmd = cmd;
            this.env = env;
            this.update = update;
        }
    }

    public static final int PORT = 8083;

    /**
     * Holds the last 40 output lines and is guarded by its own monitor.
     */
    private final ArrayDeque<String> tail = new ArrayDeque<>();
    private final File conf;
    private final Prepare prep;
    private final Consumer<String> log;
    private final int port;
    /**
     * 18 random bytes give 24 URL-safe base64 characters with no padding.
     */
    private final String key;
    /**
     * Non-null while the loop thread exists. start sets it and the loop clears it, both under this
     * object's lock.
     */
    private volatile Thread loop;
    /**
     * Never cleared, so stop is final for this instance.
     */
    private volatile boolean stopped;
    private volatile Process proc;
    private volatile Launch launch;
    private volatile boolean up;
    private volatile String problem;
    /**
     * Starts at 0, so the first launch triggers an update.
     */
    private volatile long lastUpdate;
    private volatile long waitMs = 25_000;

    public YouTube(Prepare prep, File conf, int port, Consumer<String> log) {
        this.prep = prep;
        this.conf = conf;
        this.port = port;
        this.log = log == null ? m -> { } : log;
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        this.key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Longest a request waits for a starting helper before giving up. */
    public YouTube waitFor(long ms) {
        waitMs = ms;
        return this;
    }

    public synchronized void start() {
        // A second call while the loop runs does nothing, and so does any call after stop.
        if (loop != null || stopped) {
            return;
        }
        Thread t = new Thread(this::run, "youtube");
        t.setDaemon(true);
        loop = t;
        t.start();
    }

    /**
     * Start the helper only if the queue file holds a job that is queued, downloading or
     * copying.
     */
    public void startIfPending() {
        try {
            byte[] bytes = Files.readAllBytes(new File(conf, "yt-jobs.json").toPath());
            Object doc = Json.parse(new String(bytes, StandardCharsets.UTF_8));
            if (!(doc instanceof List<?>)) {
                return;
            }
            for (Object item : (List<?>) doc) {
                // Items that are not maps give a null state and are skipped.
                Object state = item instanceof Map ? ((Map<?, ?>) item).get("state") : null;
                if ("queued".equals(state) || "downloading".equals(state)
                        || "copying".equals(state)) {
                    start();
                    return;
                }
            }
        } catch (Exception ignored) {
            // Missing or unreadable queue file: nothing to resume.
        }
    }

    public void stop() {
        // The flag is set before the interrupt so the loop sees it as soon as it wakes.
        stopped = true;
        Thread t = loop;
        if (t != null) {
            t.interrupt();
        }
        Process p = proc;
        if (p != null) {
            p.destroy();
            try {
                // The process gets 5 seconds to exit after destroy before it is killed forcibly.
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                }
            } catch (InterruptedException e) {
                p.destroyForcibly();
            }
        }
    }

    public String state() {
        if (loop == null) {
            return "off";
        }
        // Running needs both a successful port probe and a live process reference. Otherwise a
        // recorded problem wins over "starting".
        if (up && proc != null) {
            return "running";
        }
        String p = problem;
        return p != null ? "failed: " + p : "starting";
    }

    public List<String> tail() {
        synchronized (tail) {
            return new ArrayList<>(tail);
        }
    }

    /**
     * Send one request to the helper and hand back its answer.
     *
     * @return {status, bodyBytes}; 503 with an error body while the helper is coming up
     */
    public Object[] proxy(String method, String path, byte[] body) {
        start();
        long deadline = System.currentTimeMillis() + waitMs;
        // The port is probed roughly every 200 ms plus the probe time, until the deadline, a stop,
        // or an interrupt.
        while (!listening() && System.currentTimeMillis() < deadline && !stopped) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        // The port is probed again, since the loop above can end on the deadline without having
        // seen it open.
        if (!listening()) {
            Map<String, Object> err = new LinkedHashMap<>();
            String p = problem;
            err.put("error", p != null
                    ? "YouTube couldn't start on the phone: " + p
                    : "YouTube is still starting on the phone (the first time takes a minute)"
                    + " - try again soon");
            err.put("starting", true);
            return new Object[] {503, Json.write(err).getBytes(StandardCharsets.UTF_8)};
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://127.0.0.1:" + port + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            // A read may wait up to 240 seconds for the helper's answer.
            conn.setReadTimeout(240_000);
            conn.setRequestMethod(method);
            // The user is "kodi" and the password is the same key that writeKey stores before each
            // launch.
            String auth = "Basic " + Base64.getEncoder()
                    .encodeToString(("kodi:" + key).getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Authorization", auth);
            if ("POST".equals(method) || "PUT".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                byte[] data = body != null ? body : new byte[0];
                // A null body is sent as zero bytes with a fixed length.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }
            int status = conn.getResponseCode();
            // For 4xx and 5xx the error stream is read instead. When no stream is available, the
            // body becomes "{}".
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] reply = in == null ? "{}".getBytes(StandardCharsets.UTF_8) : readAll(in);
            return new Object[] {status, reply};
        } catch (IOException e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "YouTube on the phone didn't answer: " + e.getMessage());
            return new Object[] {502, Json.write(err).getBytes(StandardCharsets.UTF_8)};
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Makes a 300 ms connect attempt to the loopback port and records the result in up as a side
     * effect.
     */
    boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            up = true;
        } catch (IOException e) {
            up = false;
        }
        return up;
    }

    private void watchStart(Process process) {
        Thread t = new Thread(() -> {
            // Makes up to 600 probes 250 ms apart, about 150 seconds plus probe time. It returns
            // early if the process dies, stop is called, or the port opens. Its only effect is
            // refreshing up.
            for (int i = 0; i < 600; i++) {
                if (!process.isAlive() || stopped) {
                    return;
                }
                if (listening()) {
                    return;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "youtube-start");
        t.setDaemon(true);
        t.start();
    }

    private void run() {
        // The backoff doubles after each round, giving 5, 10, 20, 40, 80, 160 seconds and then 300
        // at most.
        long wait = 5_000;
        while (!stopped) {
            long started = System.currentTimeMillis();
            try {
                // Preparation repeats only until it succeeds, and the resulting launch is reused
                // for later restarts.
                if (launch == null) {
                    log.accept("YouTube: getting ready (the first time unpacks Python and ffmpeg)");
                    launch = prep.prepare();
                }
                writeKey();
                // Merging stderr into stdout lets one reader see all of the helper's output.
                ProcessBuilder b = new ProcessBuilder(launch.cmd).redirectErrorStream(true);
                Map<String, String> env = b.environment();
                env.putAll(launch.env);
                // These keys are put after putAll, so they override the same keys from launch.env.
                env.put("YT_ONLY", "1");
                env.put("YT_HOST", "127.0.0.1");
                env.put("YT_HELPER_PORT", String.valueOf(port));
                env.put("YT_CONF", conf.getAbsolutePath());
                env.put("PYTHONUNBUFFERED", "1");
                Process p = b.start();
                proc = p;
                problem = null;
                log.accept("YouTube: started");
                // stop may run after the loop's check but before proc is set, which leaves this
                // new process unseen. Destroying it here covers that gap.
                if (stopped) {
                    p.destroy();
                }
                watchStart(p);
                maybeUpdate();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // The loop ends when the process closes its output, normally when it exits.
                    while ((line = r.readLine()) != null) {
                        synchronized (tail) {
                            tail.addLast(line);
                            while (tail.size() > 40) {
                                tail.removeFirst();
                            }
                        }
                        if (line.contains("[youtube]")) {
                            // Drops the first token and the "[youtube] " marker, so "x [youtube]
                            // Extracting" logs as "Extracting".
                            log.accept("YouTube: "
                                    + line.replaceFirst("^\\S+ \\[youtube\\] ", ""));
                        }
                    }
                }
                int code = p.waitFor();
                proc = null;
                up = false;
                if (stopped) {
                    break;
                }
                List<String> last = tail();
                // For example, exit code 1 with a last line of "boom" gives "it stopped (1):
                // boom".
                problem = "it stopped (" + code + ")"
                        + (last.isEmpty() ? "" : ": " + last.get(last.size() - 1));
                log.accept("YouTube: " + problem);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                // This also records preparation and launch failures. A null message becomes the
                // text "null".
                problem = String.valueOf(e.getMessage());
                log.accept("YouTube couldn't start: " + problem);
            }
            // A run that lasted over 2 minutes resets the backoff, so the next wait is 5 seconds.
            if (System.currentTimeMillis() - started > 120_000) {
                wait = 5_000;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                break;
            }
            wait = Math.min(wait * 2, 300_000);
        }
        // loop is cleared under the same lock start uses, so a later start can begin a new thread
        // unless stop was called.
        synchronized (this) {
            loop = null;
        }
    }

    private void writeKey() throws IOException {
        if (!conf.isDirectory() && !conf.mkdirs()) {
            throw new IOException("can't make " + conf);
        }
        File file = new File(conf, "password");
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(key.getBytes(StandardCharsets.UTF_8));
        }
        // The first call removes read access for everyone, and the second gives it back to the
        // owner only.
        file.setReadable(false, false);
        file.setReadable(true, true);
    }

    private void maybeUpdate() {
        Launch l = launch;
        if (l == null || l.update == null) {
            return;
        }
        // Updates run at most once per 24 hours per instance. lastUpdate is set before the thread
        // starts, so a quick restart does not launch a second update.
        if (System.currentTimeMillis() - lastUpdate < 86_400_000L) {
            return;
        }
        lastUpdate = System.currentTimeMillis();
        Thread t = new Thread(() -> {
            try {
                ProcessBuilder b = new ProcessBuilder(l.update).redirectErrorStream(true);
                b.environment().putAll(l.env);
                Process p = b.start();
                String out = new String(readAll(p.getInputStream()),
                        StandardCharsets.UTF_8).trim();
                p.waitFor();
                // Only the final line of the trimmed output is logged.
                String tailLine = out.isEmpty() ? "" : out.substring(out.lastIndexOf('\n') + 1);
                log.accept("YouTube: yt-dlp update: " + tailLine);
            } catch (Exception e) {
                log.accept("YouTube: yt-dlp update failed: " + e.getMessage());
            }
        }, "yt-dlp-update");
        t.setDaemon(true);
        t.start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // Reads to end of stream and then closes it. The update thread relies on this to drain the
        // process's merged output before waitFor.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
