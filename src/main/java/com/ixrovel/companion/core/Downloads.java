/*
 * Runs a queue of plain HTTP(S) downloads on background threads and keeps the list and its limits
 * in a JSON state file. The public methods are synchronized on the instance: each one changes the
 * jobs list and then calls pump, which starts a worker thread for each waiting job until atOnce
 * jobs are active. A daemon ticker also pumps every two seconds and saves at most every ten. Each
 * worker fetches into work/<id>/part with a Range resume, is throttled by its own limit and by a
 * Bucket shared by all workers, and then publishes the file under share/KIND. Workers re-check
 * alive() under the lock before touching a job, so a stopped or replaced worker never overwrites
 * its state.
 */
package com.ixrovel.companion.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Real-Debrid and direct downloads, on the phone.
 *
 * Only plain http(s) links are fetched; magnet links and torrents are refused and go to BiglyBT
 * instead.
 *
 * A bounded handful fetch at once, the rest wait their turn, each download can be capped on bytes
 * per second, and a global cap is shared by all of them.
 *
 * Finished files land in the share's Real-Debrid folder. The list and every limit persist across
 * restarts, and a download interrupted by one continues where it stopped.
 */
public final class Downloads {

    /**
     * The kind reported for every row, and the folder under the share where finished files go.
     */
    public static final String KIND = "Real-Debrid";

    /** retries before a download stops as failed */
    static final int TRIES = 3;

    /** the free space a download leaves untouched */
    public static final long KEEP_FREE = 512L * 1024 * 1024;

    /**
     * Captures the value of a filename= or filename*= parameter, skipping an optional UTF-8''
     * prefix and the quotes; the value ends at a quote or a semicolon. For attachment; filename="a
     * b.mkv" group 1 is a b.mkv.
     */
    private static final Pattern CD =
            Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    /**
     * The mutable record of one download. Its fields are read and written under the Downloads
     * lock, except stop, speed and done, which the worker also reads or writes outside it.
     */
    static final class Job {
        String id;
        String uri;                 // the direct link
        String name = "";           // what it is called once settled
        String group = "";          // subfolder under Real-Debrid, empty for none
        String state = "waiting";   // waiting, active, paused, complete, error
        long size;                  // total bytes, 0 while unknown
        long done;                  // bytes on disk
        long added;
        long finished;
        long downLimit;             // per second, 0 is unlimited
        String error = "";
        int tries;
        long notBefore;             // epoch seconds: retrying waits its turn
        boolean named;              // the name is settled (given when added, or from the server's header)
        long speed;                 // the live rate, never saved
        /**
         * Set by stopWorker on the caller's thread and polled by the worker; volatile so the
         * worker sees it without taking the lock.
         */
        volatile boolean stop;
        /**
         * alive() compares the running thread against this, so clearing or replacing it disowns an
         * older thread.
         */
        Thread worker;              // never saved either
    }

    /**
     * The queue order: pump starts waiting jobs front to back, and add and position reorder the
     * list.
     */
    private final List<Job> jobs = new ArrayList<>();
    /**
     * How many jobs may be active at once, clamped to 1..20 by limit.
     */
    private int atOnce = 4;
    /**
     * The global cap in bytes per second, 0 for none. It is volatile because workers read it
     * outside the lock on every chunk.
     */
    private volatile long globalDown;
    /**
     * Set by close; after that pump starts nothing and the ticker exits.
     */
    private boolean closed;
    /**
     * Milliseconds of the last write, used to throttle unforced saves.
     */
    private long lastSave;
    /**
     * One instance for all workers, so the global cap counts everyone's bytes together.
     */
    private final Bucket bucket = new Bucket();
    final File work, share, stateFile;
    private final Log log;

    /** where the engine reports what it does */
    public interface Log { void log(String msg); }

    /**
     * The constructor loads the saved list but starts no download itself. The ticker's first pump,
     * about two seconds later, resumes the jobs that load turned back to waiting. A null log
     * becomes a no-op.
     */
    public Downloads(File work, File share, File stateFile, Log log) {
        this.work = work;
        this.share = share;
        this.stateFile = stateFile;
        this.log = log != null ? log : m -> { };
        load();
        Thread ticker = new Thread(this::ticker, "downloads-ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    // ================================================================== the list

    /**
     * One direct link at a time; magnet links and torrents are turned away.
     */
    public synchronized Map<String, Object> add(String uri, String kind, String group, String name, String key) {
        // The link must start with magnet:? or http(s)://, in any case. Any other text, including
        // null (trimmed to empty), returns code 400.
        Map<String, Object> err = new LinkedHashMap<>();
        uri = uri == null ? "" : uri.trim();
        if (!uri.matches("(?i)^(magnet:\\?|https?://).*")) {
            err.put("error", "that isn't a magnet link or a torrent address");
            err.put("code", 400);
            return err;
        }
        // A magnet (or anything peer-to-peer) goes to BiglyBT, not to this engine.
        if (uri.toLowerCase().startsWith("magnet:") || !KIND.equals(kind)) {
            // Returns code 409 with rd_only set, which keeps this refusal apart from the 400 for
            // an unrecognised address.
            err.put("error", "Sortovia Helper does Real-Debrid and direct downloads only (it's outside "
                    + "your VPN): torrents go to BiglyBT");
            err.put("rd_only", true);
            err.put("code", 409);
            return err;
        }
        String clean = safe(isEmpty(name) ? nameFromUri(uri) : name);

        // The dedup key is the given name, or the key argument when no name is given, lowercased.
        // If an unfinished row has the same name, that row's id is returned with already=true and
        // nothing is added. An empty key skips the check.
        String dedup = (isEmpty(name) ? safe(key) : safe(name)).toLowerCase();
        if (!dedup.isEmpty()) {
            for (Job j : jobs) {
                if (j.name.toLowerCase().equals(dedup) && !"complete".equals(j.state)) {
                    Map<String, Object> dup = new LinkedHashMap<>();
                    dup.put("id", j.id);
                    dup.put("already", true);
                    return dup;
                }
            }
        }

        Job job = new Job();
        job.id = newId();
        job.uri = uri;
        // An empty cleaned name falls back to "download". named stays false for a derived name, so
        // fetch may replace it with the server's Content-Disposition name.
        job.name = clean.isEmpty() ? "download" : clean;
        job.named = !isEmpty(name);
        job.group = safe(group);
        job.added = now();
        // The new job is inserted before the first waiting, paused or failed row, so it goes ahead
        // of the work already queued. For example, [active, complete, waiting X] puts it at index
        // 2, before X.
        jobs.add(firstNotDone(), job);
        log.log("download added: " + job.name);
        save(true);
        pump();
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("id", job.id);
        return ok;
    }

    /**
     * Builds a fresh map per job for display, so callers never hold live Job state.
     */
    public synchronized List<Map<String, Object>> jobs() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Job j : jobs) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("id", j.id);
            t.put("name", j.name);
            t.put("kind", KIND);
            t.put("state", j.state);
            t.put("size", j.size);
            t.put("folder", j.group.isEmpty() ? j.name : j.group);
            // Percent with one decimal: done 1 and size 3 give round(333.33)=333, then 33.3. An
            // unknown size shows 0.
            t.put("pct", j.size > 0 ? Math.round(j.done * 1000.0 / j.size) / 10.0 : 0.0);
            t.put("speed", "active".equals(j.state) ? j.speed : 0L);
            // The ETA in seconds is the remaining bytes over the live rate: 10,000,000 bytes left
            // at 2,000,000 B/s gives 5. It is zero when the job isn't active or either value is
            // unknown.
            t.put("eta", "active".equals(j.state) && j.speed > 0 && j.size > 0
                    ? (j.size - j.done) / j.speed : 0L);
            // one connection moves everything; the torrent rows' fields are filled in anyway
            t.put("seeds", 0);
            t.put("peers", "active".equals(j.state) ? 1 : 0);
            t.put("error", j.error);
            // The link itself is never put in the listing; details gives only its host.
            t.put("uri", "");
            t.put("added", j.added);
            if (j.finished > 0) {
                t.put("finished", j.finished);
            }
            if ("complete".equals(j.state) && !finalFile(j).exists()) { // the file was moved away since
                t.put("gone", true);
            }
            t.put("by", "app");
            out.add(t);
        }
        return out;
    }

    public synchronized boolean has(String id) { return find(id) != null; }

    public synchronized int pause(String id) {
        // Stops waiting, active and failed jobs (one by id, or all of them when id is null or
        // blank) and counts them. Complete and already-paused rows are left alone. The part file
        // stays, so a resume continues from its length.
        int n = 0;
        for (Job j : pick(id)) {
            if ("waiting".equals(j.state) || "active".equals(j.state) || "error".equals(j.state)) {
                stopWorker(j);
                j.state = "paused";
                n++;
            }
        }
        save(true);
        pump();
        return n;
    }

    public synchronized int resume(String id) {
        // Requeues paused or failed jobs with a clean slate. tries and notBefore are reset so the
        // job is eligible on the next pump.
        int n = 0;
        for (Job j : pick(id)) {
            if ("paused".equals(j.state) || "error".equals(j.state)) {
                j.state = "waiting";
                j.error = "";
                j.tries = 0;
                j.notBefore = 0;
                n++;
            }
        }
        save(true);
        pump();
        return n;
    }

    /** a finished file stays where it landed: removing the row is not deleting the file */
    public synchronized int remove(String id, boolean files) {
        int n = 0;
        // Each picked row is stopped first, so its thread stops writing before its work directory
        // may be deleted.
        for (Job j : pick(id)) {
            stopWorker(j);
            if (!"complete".equals(j.state) && files) {
                deleteTree(new File(work, j.id));
            }
            jobs.remove(j);
            n++;
        }
        save(true);
        pump();
        return n;
    }

    public synchronized int retry(String id) {
        // Like resume, but only for failed rows; paused rows stay paused. retryAll passes null,
        // which pick treats as every row.
        int n = 0;
        for (Job j : pick(id)) {
            if ("error".equals(j.state)) {
                j.state = "waiting";
                j.error = "";
                j.tries = 0;
                j.notBefore = 0;
                n++;
            }
        }
        save(true);
        pump();
        return n;
    }

    public synchronized int retryAll() { return retry(null); }

    public synchronized boolean position(String id, String where) {
        Job j = find(id);
        if (j == null) {
            return false;
        }
        // The job is removed before it is reinserted, so indexes refer to the shorter list. Moving
        // A down in [A,B,C] removes it at 0 and inserts it at 1, giving [B,A,C]. "up" at index 0
        // stays at 0, and any other value sends the job to the end.
        int i = jobs.indexOf(j);
        jobs.remove(i);
        switch (where == null ? "" : where) {
            case "top": jobs.add(0, j); break;
            case "up": jobs.add(Math.max(0, i - 1), j); break;
            case "down": jobs.add(Math.min(jobs.size(), i + 1), j); break;
            default: jobs.add(j);
        }
        save(true);
        pump();
        return true;
    }

    /** the concurrency cap; returns the current one */
    public synchronized int limit(long cap) {
        // A cap of zero or less only reads the current value. Other caps are clamped: 50 becomes
        // 20. Lowering the cap stops no active job; pump just starts none until fewer are running.
        if (cap > 0) {
            atOnce = (int) Math.max(1, Math.min(20, cap));
            save(true);
            pump();
        }
        return atOnce;
    }

    public synchronized boolean option(String id, long downK) {
        Job j = find(id);
        if (j == null) {
            return false;
        }
        // The limit arrives in KiB/s and is stored in bytes per second; a negative becomes 0,
        // which means unlimited. For example, 512 becomes 524,288. A running worker reads it on
        // its next chunk.
        j.downLimit = Math.max(0, downK) * 1024;
        save(true);
        return true;
    }

    public synchronized void global(long downK) {
        // Same KiB-to-bytes conversion; workers pick up the new value through the volatile field
        // on their next chunk.
        globalDown = Math.max(0, downK) * 1024;
        save(true);
    }

    public synchronized Map<String, Object> details(String id) {
        Map<String, Object> d = new LinkedHashMap<>();
        Job j = find(id);
        if (j == null) {
            d.put("error", "no such download");
            return d;
        }
        // One row per file. A direct link is always one.
        List<Map<String, Object>> files = new ArrayList<>();
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("index", 0);
        f.put("name", j.name);
        f.put("length", j.size);
        f.put("done", j.done);
        f.put("wanted", true);
        files.add(f);
        d.put("files", files);
        d.put("peers", new ArrayList<>());
        // Integer division back to KiB, so 524,288 shows as 512K.
        d.put("down_limit", (j.downLimit / 1024) + "K");
        d.put("up_limit", "0");
        d.put("host", hostOf(j.uri)); // where the bytes come from
        return d;
    }

    public synchronized Map<String, Object> space() {
        Map<String, Object> s = new LinkedHashMap<>();
        // Measured on the share, where finished files land, and compared with the same reserve
        // that fetch enforces.
        long free = share.getUsableSpace();
        s.put("free", free);
        s.put("min", KEEP_FREE);
        s.put("low", free < KEEP_FREE);
        return s;
    }

    /** stops the running downloads and queues them again for the next start */
    public synchronized void close() {
        // Once closed, pump never starts anything and the ticker exits on its next wakeup. Active
        // jobs are saved as waiting, so load queues them again.
        closed = true;
        for (Job j : jobs) {
            if ("active".equals(j.state)) {
                stopWorker(j);
                j.state = "waiting";
            }
        }
        save(true);
    }

    // ================================================================== the engine

    /** the queue holds to its cap: called on every change and every wakeup */
    private synchronized void pump() {
        // Counts the running jobs first. It then walks the list in order and starts each waiting
        // job whose retry delay has passed, until the cap is reached. This runs under the lock, so
        // a job can't be started twice.
        if (closed) {
            return;
        }
        int active = 0;
        for (Job j : jobs) {
            if ("active".equals(j.state)) {
                active++;
            }
        }
        long now = now();
        for (Job j : jobs) {
            if (active >= atOnce) {
                break;
            }
            if ("waiting".equals(j.state) && j.notBefore <= now) {
                j.state = "active";
                // Clearing stop matters for a job that was paused and then resumed, since
                // stopWorker left the flag set. The new thread becomes job.worker, which makes
                // alive() true for it and false for any older thread.
                j.stop = false;
                j.speed = 0;
                j.worker = new Thread(() -> run(j), "download-" + j.id);
                j.worker.setDaemon(true);
                j.worker.start();
                active++;
            }
        }
    }

    /**
     * Wakes every two seconds. pump picks up retries whose notBefore has passed, and the unforced
     * save stores progress at most every ten seconds.
     */
    private void ticker() {
        while (true) {
            try {
                Thread.sleep(2_000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (closed) {
                    return;
                }
                pump();
                save(false);
            }
        }
    }

    /** one download: work/<id>/part until it is complete, then into the share */
    private void run(Job job) {
        // Failures take one of three paths. Fatal ends in error at once; other IO or runtime
        // failures requeue with a delay until tries exceeds TRIES; a stopped job, where alive is
        // false, is left as its controller set it.
        File dir = new File(work, job.id);
        try {
            dir.mkdirs();
            File part = new File(dir, "part");
            fetch(job, part);
            // After a stop the part file is kept, so a later resume continues from its length.
            if (!alive(job)) {
                return;
            }
            File out = publish(job, part);
            synchronized (this) {
                job.state = "complete";
                job.finished = now();
                job.speed = 0;
                job.error = "";
                // publish may have chosen a numbered name, so the row takes the real one.
                job.name = out.getName(); // what the file is really called
                deleteTree(dir);
                log.log("download done: " + job.name);
                save(true);
            }
        } catch (Fatal e) {
            synchronized (this) {
                // A Fatal failure counts a try but is never requeued.
                if (e.getMessage() != null && alive(job)) {
                    job.tries++;
                    job.speed = 0;
                    job.state = "error";
                    job.error = e.getMessage();
                    log.log("download failed: " + job.name + ": " + e.getMessage());
                    save(true);
                }
            }
        } catch (IOException | RuntimeException e) {
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            synchronized (this) {
                if (alive(job)) {
                    job.tries++;
                    job.speed = 0;
                    // The delay is tries squared times 5 seconds: 5 s after the first failure, 20
                    // s after the second and 45 s after the third. The fourth failure makes tries
                    // 4, which exceeds TRIES, and the row stops in error.
                    if (job.tries > TRIES) {
                        job.state = "error";
                        job.error = message;
                        log.log("download failed: " + job.name + ": " + job.error);
                    } else {
                        // try again, waiting longer each time
                        job.state = "waiting";
                        job.error = message + " (trying again)";
                        job.notBefore = now() + (long) job.tries * 5 * job.tries;
                    }
                    save(true);
                }
            }
        } finally {
            synchronized (this) {
                // Only the owning thread clears worker, so a stopped thread that was replaced
                // leaves the new worker's reference alone. pump then fills the slot this thread
                // freed.
                if (job.worker == Thread.currentThread()) {
                    job.worker = null;
                }
                pump();
            }
        }
    }

    /** thrown when a retry won't help: the row stops trying and says what broke */
    static final class Fatal extends IOException {
        Fatal(String msg) { super(msg); }
    }

    private void fetch(Job job, File part) throws IOException {
        // Resumes from the part file's current length with a Range request; the server's answer
        // decides whether to append or to start over.
        long have = part.length();
        HttpURLConnection con = (HttpURLConnection) new URL(job.uri).openConnection();
        con.setInstanceFollowRedirects(true);
        con.setConnectTimeout(20_000);
        con.setReadTimeout(60_000);
        con.setRequestProperty("User-Agent", "SortoviaHelper");
        if (have > 0) {
            con.setRequestProperty("Range", "bytes=" + have + "-");
        }
        int code = con.getResponseCode();
        // The part file is already whole: the server has nothing after its end. Not an error.
        if (code == 416 && have > 0 && job.size > 0 && have >= job.size) {
            con.disconnect();
            return;
        }
        // These answers won't change on a retry.
        if (code == 401 || code == 403 || code == 404 || code == 410) {
            con.disconnect();
            throw new Fatal("the server said " + code + (code == 404 || code == 410 ? " (the link expired?)" : ""));
        }
        // Other 4xx and 5xx answers are plain IOExceptions, so run retries them.
        if (code >= 400) {
            con.disconnect();
            throw new IOException("the server said " + code);
        }
        // Only a 206 continues the part. A 200 after a Range request carries the whole file, so
        // from is 0 and the part is truncated below.
        boolean ranged = code == 206 && have > 0;
        long from = ranged ? have : 0;

        // Content-Length counts only the bytes sent, so size adds the resumed offset: 300 MB on
        // disk plus 700 MB sent gives 1000 MB. A length of -1 leaves size unchanged.
        long len = con.getContentLengthLong();
        synchronized (this) {
            if (len >= 0) {
                job.size = from + len;
            }
            job.done = from;
            if (!job.named) { // a name given when added wins over the server's
                String name = dispositionName(con.getHeaderField("Content-Disposition"));
                if (!name.isEmpty()) {
                    job.name = name;
                }
                job.named = true;
            }
        }

        try (InputStream in = con.getInputStream();
             RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            // setLength cuts off any bytes past from, so a restart answered with 200 begins at
            // zero.
            out.setLength(from);
            out.seek(from);
            byte[] buf = new byte[65536];
            long checkedAt = from;
            long checkEvery = 32L * 1024 * 1024;
            long lastAt = System.nanoTime();
            long moved = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                // A stopped worker returns at once without touching the job; the finally still
                // disconnects.
                if (!alive(job)) {
                    return;
                }
                out.write(buf, 0, n);
                moved += n;
                synchronized (this) {
                    if (alive(job)) {
                        job.done += n;
                    }
                }
                // Every 32 MiB written, the free space must cover the rest of the file plus
                // KEEP_FREE. With 1 GiB still to come, 1.5 GiB must be free, or else the job fails
                // with Fatal and is not retried.
                if (job.done - checkedAt > checkEvery) {
                    checkedAt = job.done;
                    // leave room for the rest of the download plus the reserve
                    long left = Math.max(0, job.size - job.done);
                    if (share.getUsableSpace() < left + KEEP_FREE) {
                        throw new Fatal("the phone is nearly full: free some space, then Retry");
                    }
                }
                // The shared bucket may put this thread to sleep once all workers together have
                // passed the global rate in the current second.
                bucket.take(n, globalDown);
                long spent = System.nanoTime() - lastAt;
                if (job.downLimit > 0) {
                    // due is how long the bytes moved so far should take at the job's rate: 65,536
                    // bytes at 524,288 B/s take 125 ms. Sleeping off the difference holds the
                    // average to the limit.
                    long due = moved * 1_000_000_000L / job.downLimit;
                    if (due > spent) {
                        sleepNanos(due - spent);
                    }
                    spent = System.nanoTime() - lastAt;
                }
                // Once more than a second has passed, the rate is refreshed and moved restarts, so
                // the per-job limit is measured over that same window.
                if (spent > 1_000_000_000L) {
                    job.speed = moved * 1_000_000_000L / spent;
                    lastAt = System.nanoTime();
                    moved = 0;
                }
            }
        } finally {
            con.disconnect();
        }
        if (!alive(job)) {
            return;
        }
        // A link that quit early would look finished here.
        if (job.size > 0 && part.length() < job.size) {
            throw new IOException("the connection dropped");
        }
        synchronized (this) {
            // If the length was unknown, the size becomes whatever arrived.
            job.size = part.length();
            job.done = job.size;
        }
    }

    /**
     * Into the share's Real-Debrid folder (under the download's group, if it has one), never
     * overwriting a different file of the same name.
     */
    private File publish(Job job, File part) throws IOException {
        // Grouped downloads go one level deeper, into KIND/<group>.
        File dir = job.group.isEmpty() ? new File(share, KIND) : new File(new File(share, KIND), job.group);
        dir.mkdirs();
        File out = new File(dir, job.name);
        // A file of the same name and the same length counts as this download, already published;
        // the part is discarded.
        if (out.exists() && out.length() == part.length()) { // already there with the same size
            part.delete();
            return out;
        }
        int n = 2;
        // movie.mkv tries movie (2).mkv, then movie (3).mkv and so on. A name without a dot, or
        // whose last dot is its first character, gets the number at the end.
        while (out.exists()) { // never clobber: the first name, then (2), (3)...
            int dot = job.name.lastIndexOf('.');
            String tried = dot > 0 ? job.name.substring(0, dot) + " (" + n + ")" + job.name.substring(dot)
                    : job.name + " (" + n + ")";
            out = new File(dir, tried);
            n++;
        }
        if (part.renameTo(out)) {
            return out;
        }
        // the rename failed (another filesystem): copy under a hidden name, then rename
        File stage = new File(dir, "." + out.getName() + ".part");
        try (InputStream in = new FileInputStream(part);
             OutputStream copy = new FileOutputStream(stage)) {
            byte[] buf = new byte[1 << 18];
            int got;
            while ((got = in.read(buf)) > 0) {
                copy.write(buf, 0, got);
            }
        }
        // The copy is written under a dot-prefixed name, so the final name appears only once the
        // copy is complete.
        if (!stage.renameTo(out)) {
            throw new IOException("couldn't move it into Download");
        }
        part.delete();
        return out;
    }

    /** where a finished row's data is: the file, or the group folder */
    private File finalFile(Job job) {
        // A grouped row points at its group folder; jobs() uses this only to check that the data
        // still exists.
        File dir = job.group.isEmpty() ? new File(share, KIND) : new File(new File(share, KIND), job.group);
        return job.group.isEmpty() ? new File(dir, job.name) : dir;
    }

    // ------------------------------------------------------------- persistence

    private synchronized void save(boolean now) {
        // A forced save always writes; an unforced one is skipped within ten seconds of the last.
        // The whole list goes to a temp file, which is only then renamed onto the state file.
        long t = System.currentTimeMillis();
        if (!now && t - lastSave < 10_000) {
            return;
        }
        lastSave = t;
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("at_once", atOnce);
        root.put("global_down", globalDown);
        List<Map<String, Object>> js = new ArrayList<>();
        for (Job j : jobs) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", j.id);
            // speed, tries, notBefore and worker are not stored, so after a restart every job gets
            // fresh retries.
            o.put("uri", j.uri);
            o.put("name", j.name);
            o.put("group", j.group);
            o.put("state", j.state);
            o.put("size", j.size);
            o.put("done", j.done);
            o.put("added", j.added);
            o.put("finished", j.finished);
            o.put("down_limit", j.downLimit);
            o.put("error", j.error);
            o.put("named", j.named);
            js.add(o);
        }
        root.put("jobs", js);
        try {
            stateFile.getParentFile().mkdirs();
            File tmp = new File(stateFile.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(Json.write(root).getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(stateFile)) {
                throw new IOException("rename");
            }
        } catch (IOException e) {
            log.log("couldn't save the download list: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        // Reads the whole file into one buffer sized from its length, then rebuilds each row. A
        // parse or read error is logged, and the rows added before it are kept.
        if (!stateFile.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(stateFile)) {
            byte[] buf = new byte[(int) stateFile.length()];
            int total = 0;
            int n;
            while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
                total += n;
            }
            Map<String, Object> root = Json.object(new String(buf, 0, total, StandardCharsets.UTF_8));
            atOnce = (int) Json.num(root, "at_once", 4);
            globalDown = Json.num(root, "global_down", 0);
            // Ninety days, in epoch seconds.
            long cutoff = now() - 90L * 86_400;
            List<Map<String, Object>> saved =
                    (List<Map<String, Object>>) root.getOrDefault("jobs", new ArrayList<>());
            for (Map<String, Object> o : saved) {
                Job j = new Job();
                j.id = Json.str(o, "id");
                j.uri = Json.str(o, "uri");
                j.name = Json.str(o, "name");
                j.group = Json.str(o, "group");
                j.state = Json.str(o, "state");
                j.size = Json.num(o, "size", 0);
                j.done = Json.num(o, "done", 0);
                j.added = Json.num(o, "added", now());
                j.finished = Json.num(o, "finished", 0);
                j.downLimit = Json.num(o, "down_limit", 0);
                j.error = Json.str(o, "error");
                // A row saved without the flag counts as named, so its stored name is kept.
                j.named = Json.bool(o, "named", true);
                if ("active".equals(j.state)) {
                    j.state = "waiting"; // interrupted by the last stop: queue it again
                }
                if ("complete".equals(j.state) && j.finished > 0 && j.finished < cutoff) {
                    continue; // forgotten after ninety days, the bytes stay where they are
                }
                if (j.id.isEmpty()) {
                    continue;
                }
                jobs.add(j);
            }
        } catch (IOException | RuntimeException e) {
            log.log("couldn't read the saved download list: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------- small things

    private Job find(String id) {
        // A linear search; a null id never matches, because equals(null) is false.
        for (Job j : jobs) {
            if (j.id.equals(id)) {
                return j;
            }
        }
        return null;
    }

    private List<Job> pick(String id) {
        // A null or blank id picks every row, which is how retryAll and the bulk pause, resume and
        // remove work. The result is a separate list, so callers can remove rows from jobs while
        // looping over it.
        List<Job> out = new ArrayList<>();
        if (isEmpty(id)) {
            out.addAll(jobs);
        } else {
            Job j = find(id);
            if (j != null) {
                out.add(j);
            }
        }
        return out;
    }

    /** new work goes ahead of the first job that is neither running nor finished */
    private int firstNotDone() {
        int i = 0;
        for (Job j : jobs) {
            if (!"active".equals(j.state) && !"complete".equals(j.state)) {
                return i;
            }
            i++;
        }
        // When every row is active or complete, new work goes to the end.
        return jobs.size();
    }

    private static boolean alive(Job job) {
        // Both checks are needed: stop catches a pause while this thread still owns the job, and
        // the identity check disowns a worker whose job has since been restarted on another
        // thread.
        return !job.stop && job.worker == Thread.currentThread();
    }

    private void stopWorker(Job job) {
        // worker is cleared before the interrupt, so the thread fails alive() at once. The
        // interrupt can wake it from a throttle sleep. Callers hold the lock.
        job.stop = true;
        Thread t = job.worker;
        job.worker = null;
        if (t != null) {
            t.interrupt();
        }
        job.speed = 0;
    }

    /**
     * The last id handed out, in milliseconds. It is static, so ids stay distinct across instances
     * in one process.
     */
    private static long idSeq;

    private static synchronized String newId() {
        long t = System.currentTimeMillis();
        // Two calls in the same millisecond get consecutive values; base 36 keeps the text short.
        if (t <= idSeq) {
            t = idSeq + 1;
        }
        idSeq = t;
        return "app-" + Long.toString(t, 36);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String safe(String s) {
        if (s == null) {
            return "";
        }
        // Each run of slashes, reserved characters or control characters becomes one space, so
        // a/b:c gives a b c. The result is then trimmed, stripped of leading dots and capped at
        // 200 characters.
        s = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", " ").trim();
        while (s.startsWith(".")) { // a leading dot would hide the file
            s = s.substring(1).trim();
        }
        return s.length() > 200 ? s.substring(0, 200).trim() : s;
    }

    static String nameFromUri(String uri) {
        try {
            // Takes the text after the last slash and URL-decodes it. A malformed link or a bad
            // escape gives "", which add turns into "download".
            String path = new URL(uri).getPath();
            return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static String dispositionName(String header) {
        if (header == null) {
            return "";
        }
        Matcher m = CD.matcher(header);
        if (!m.find()) {
            return "";
        }
        // The match is URL-decoded and cleaned with safe; if decoding throws, the raw match is
        // cleaned instead.
        try {
            return safe(URLDecoder.decode(m.group(1), "UTF-8"));
        } catch (Exception e) {
            return safe(m.group(1));
        }
    }

    static String hostOf(String uri) {
        try {
            return new URL(uri).getHost();
        } catch (Exception e) {
            return "";
        }
    }

    static void sleepNanos(long ns) {
        try {
            // Splits the nanoseconds into milliseconds and a remainder: 125,000,000 ns is 125 ms
            // plus 0 ns.
            Thread.sleep(ns / 1_000_000, (int) (ns % 1_000_000));
        } catch (InterruptedException e) {
            // the caller checks the stop flag
        }
    }

    static void deleteTree(File f) {
        // Depth first, so each directory is empty by the time it is deleted; a plain file has no
        // children and is simply deleted.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }

    /** bytes per second, cheap, shared by every download */
    static final class Bucket {
        private long used;
        private long windowStart = System.nanoTime();

        /**
         * Counts bytes in a fixed one-second window; once the window passes rate, the caller
         * sleeps until the window ends. At 1 MiB/s with 64 KiB chunks, the 17th chunk in a window
         * pushes used past the rate, and that thread waits out the rest of the second. A rate of
         * zero or less means no cap.
         */
        void take(long n, long rate) {
            if (rate <= 0) {
                return;
            }
            long wait = 0;
            synchronized (this) {
                long now = System.nanoTime();
                if (now - windowStart >= 1_000_000_000L) {
                    windowStart = now;
                    used = 0;
                }
                used += n;
                if (used > rate) {
                    wait = windowStart + 1_000_000_000L - now;
                }
            }
            // Sleeping outside the lock lets the other workers keep counting meanwhile.
            if (wait > 0) {
                sleepNanos(wait);
            }
        }
    }
}
