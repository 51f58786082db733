/*
 * A small HTTP server on this machine for the tests: it serves byte arrays by path, answers a
 * Range request with 206, can send slowly, and remembers the paths asked for and the Range headers
 * it was sent.
 */
package com.ixrovel.companion;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Served implements AutoCloseable {

	public final HttpServer server;
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final Map<String, String> types = new ConcurrentHashMap<>();
	public final List<String> ranges = new CopyOnWriteArrayList<>();
	public final List<String> asked = new CopyOnWriteArrayList<>();
	/** Milliseconds slept after every 16 KiB sent. */
	public volatile int slow;

	public Served(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", x -> {
			asked.add(x.getRequestURI().getPath());
			byte[] b = files.get(x.getRequestURI().getPath());
			if (b == null) {
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
			String range = x.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (range != null) {
				ranges.add(range);
				from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
				x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
			}
			x.getResponseHeaders().add("Content-Type", types.getOrDefault(x.getRequestURI().getPath(),
					"application/octet-stream"));
			x.sendResponseHeaders(range != null ? 206 : 200, b.length - from);
			try (OutputStream out = x.getResponseBody()) {
				for (int at = from; at < b.length; at += 16384) {
					out.write(b, at, Math.min(16384, b.length - at));
					if (slow > 0) Thread.sleep(slow);
				}
			}
			catch (Exception gone) {
				// the client went away
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
