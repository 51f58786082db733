/*
 * The service Kodi on the Xbox talks to. onCreate builds the engines (Downloads into the public
 * Download folder, Files over that folder and the public Music one, and YouTube when this copy
 * of the app carries its kit), starts an HTTP server on PORT and looks for a self-update every
 * Updater.EVERY_MS. Each request is one public call of an engine: its parameters come from the
 * query and from a JSON object body, and the answer is Json.write of the call's result, with a
 * map's "code" as the HTTP status. onDestroy stops the server, closes Downloads and stops
 * YouTube.
 */
package com.ixrovel.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.ixrovel.companion.core.Downloads;
import com.ixrovel.companion.core.Files;
import com.ixrovel.companion.core.Json;
import com.ixrovel.companion.core.YouTube;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

/**
 * What Kodi asks the phone for, answered over HTTP.
 */
public class ShareService extends Service {

	/** Where Kodi finds us; the YouTube helper has YouTube.PORT. */
	static final int PORT = 8082;

	private Downloads downloads;
	private Files files;
	/** null when this copy of the app has no YouTube kit. */
	private YouTube youtube;
	private Server server;
	private ScheduledExecutorService updates;

	/** The shared Download folder: downloads land here, and Kodi reads them from here. */
	static File sharedFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		File share = sharedFolder();
		downloads = new Downloads(new File(getFilesDir(), "downloads"), share,
				new File(getFilesDir(), "downloads.json"), this::log);
		File nat = new File(getApplicationInfo().nativeLibraryDir);
		files = new Files(share, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				this::log).withUnrar(new File(nat, "libunrar.so"), nat);
		if (YouTubeKit.present(this)) {
			youtube = new YouTube(() -> YouTubeKit.prepare(this), new File(getFilesDir(), "conf"),
					YouTube.PORT, this::log);
			youtube.startIfPending();
		}
		server = new Server();
		try {
			server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			log("serving on port " + PORT);
		}
		catch (IOException e) {
			log("can't serve on port " + PORT + ": " + e.getMessage());
		}
		updates = Executors.newSingleThreadScheduledExecutor();
		updates.scheduleWithFixedDelay(this::checkUpdate, 0, Updater.EVERY_MS, TimeUnit.MILLISECONDS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		server.stop();
		updates.shutdownNow();
		downloads.close();
		if (youtube != null) youtube.stop();
		super.onDestroy();
	}

	void log(String msg) {
		Log.i("SortoviaHelper", msg);
	}

	/** A newer release that isn't downloaded yet is downloaded. */
	private void checkUpdate() {
		try {
			String latest = Updater.latest();
			if (Updater.newer(latest, Updater.current(this))
					&& !latest.equals(Updater.prefs(this).getString("download_version", "")))
				Updater.download(this, latest);
		}
		catch (Exception e) {
			log("update check failed: " + e.getMessage());
		}
	}

	//============================================================
	// THE REQUESTS
	//============================================================

	@SuppressWarnings("unchecked")
	private NanoHTTPD.Response answer(NanoHTTPD.IHTTPSession s) throws IOException {
		String path = s.getUri();
		if (path.startsWith("/youtube") && youtube == null)
			return json(error(404, "this copy of the app has no YouTube"));
		// The music file itself is the body, streamed through to Files.
		if (path.equals("/save_music")) {
			Map<String, Object> q = query(s);
			return json(files.saveToMusic(Json.str(q, "to"), Json.num(q, "size", length(s)),
					s.getInputStream()));
		}
		byte[] body = body(s);
		if (path.startsWith("/youtube/")) {
			String query = s.getQueryParameterString();
			Object[] r = youtube.proxy(s.getMethod().name(), path.substring("/youtube".length())
					+ (query == null ? "" : "?" + query), body);
			return bytes((Integer) r[0], (byte[]) r[1]);
		}
		Map<String, Object> q = query(s);
		if (body.length > 0)
			q.putAll(Json.object(new String(body, StandardCharsets.UTF_8)));
		String id = Json.str(q, "id");
		switch (path) {
			case "/downloads":
				return json(downloads.jobs());
			case "/downloads/add":
				return json(downloads.add(Json.str(q, "uri"), Json.str(q, "kind"), Json.str(q, "group"),
						Json.str(q, "name"), Json.str(q, "key")));
			case "/downloads/details":
				return json(downloads.details(id));
			case "/downloads/space":
				return json(downloads.space());
			case "/downloads/pause":
				return json(one("count", downloads.pause(id)));
			case "/downloads/resume":
				return json(one("count", downloads.resume(id)));
			case "/downloads/remove":
				return json(one("count", downloads.remove(id, Json.bool(q, "files", false))));
			case "/downloads/retry":
				return json(one("count", downloads.retry(id)));
			case "/downloads/retry_all":
				return json(one("count", downloads.retryAll()));
			case "/downloads/position":
				return json(found(downloads.position(id, Json.str(q, "where"))));
			case "/downloads/limit":
				return json(one("at_once", downloads.limit(Json.num(q, "cap", 0))));
			case "/downloads/option":
				return json(found(downloads.option(id, Json.num(q, "down", 0))));
			case "/downloads/global":
				downloads.global(Json.num(q, "down", 0));
				return json(one("ok", true));
			case "/move":
				return json(files.move(Json.str(q, "from"), Json.str(q, "to")));
			case "/delete":
				return json(files.delete(Json.str(q, "path")));
			case "/unpack":
				return json(files.unpack(Json.str(q, "path")));
			case "/copy_to_music":
				Object items = q.get("items");
				return json(files.copyToMusic(items instanceof List ? (List<Object>) items : new ArrayList<>()));
			case "/youtube_state":
				return json(one("state", youtube.state()));
			case "/youtube_tail":
				return json(one("tail", youtube.tail()));
			default:
				return json(error(404, "no such request: " + path));
		}
	}

	/** The query's parameters, each the first of its values. */
	private static Map<String, Object> query(NanoHTTPD.IHTTPSession s) {
		Map<String, Object> q = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> e : s.getParameters().entrySet())
			q.put(e.getKey(), e.getValue().get(0));
		return q;
	}

	private static long length(NanoHTTPD.IHTTPSession s) {
		String n = s.getHeaders().get("content-length");
		return n == null ? 0 : Long.parseLong(n.trim());
	}

	private static byte[] body(NanoHTTPD.IHTTPSession s) throws IOException {
		byte[] b = new byte[(int) length(s)];
		new DataInputStream(s.getInputStream()).readFully(b);
		return b;
	}

	private static Map<String, Object> one(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(key, value);
		return m;
	}

	private static Map<String, Object> error(int code, String message) {
		Map<String, Object> m = one("error", message);
		m.put("code", code);
		return m;
	}

	/** position and option answer false for an unknown download. */
	private static Map<String, Object> found(boolean ok) {
		return ok ? one("ok", true) : error(404, "no such download");
	}

	private static NanoHTTPD.Response json(Object result) {
		int code = result instanceof Map && ((Map<?, ?>) result).get("code") instanceof Number
				? ((Number) ((Map<?, ?>) result).get("code")).intValue() : 200;
		return bytes(code, Json.write(result).getBytes(StandardCharsets.UTF_8));
	}

	private static NanoHTTPD.Response bytes(int code, byte[] b) {
		NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.lookup(code);
		if (status == null) status = new NanoHTTPD.Response.IStatus() {
			@Override public String getDescription() { return code + " "; }
			@Override public int getRequestStatus() { return code; }
		};
		return NanoHTTPD.newFixedLengthResponse(status, "application/json",
				new ByteArrayInputStream(b), b.length);
	}

	private final class Server extends NanoHTTPD {

		Server() {
			super(PORT);
		}

		@Override
		public Response serve(IHTTPSession s) {
			try {
				return answer(s);
			}
			catch (Exception e) {
				return json(error(500, String.valueOf(e.getMessage())));
			}
		}
	}
}
