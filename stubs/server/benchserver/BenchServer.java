/*
 * Stand-in for the benchmark's results server (http://bench-server.example/submit.php), for this
 * machine only: it listens on 127.0.0.1 port 80 and keeps its results in a plain text file, one
 * "name:native:java:overall" line a result.
 *
 * Run alone: java stubs/server/benchserver/BenchServer.java RESULTS_FILE [TEST_VERSION]
 */
package benchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BenchServer {
	private final Path results;
	private final int testVersion;
	private final HttpServer server;

	/**
	 * Serves until stop; submissions with a test_version below testVersion are refused.
	 */
	public BenchServer(Path results, int testVersion) throws IOException {
		this.results = results;
		this.testVersion = testVersion;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/submit.php", this::submit);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Answers OLD_VERSION to an outdated submission and stores nothing; else answers the five
	 * best results held, highest overall first, then stores the submitted one.
	 */
	private synchronized void submit(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
		}
		StringBuilder reply = new StringBuilder();
		if (Integer.parseInt(form.getOrDefault("test_version", "0")) < testVersion) {
			reply.append("OLD_VERSION\n");
		} else {
			List<String> held = Files.readAllLines(results, StandardCharsets.UTF_8);
			held.removeIf(String::isBlank);
			held.sort(Comparator.comparingInt(BenchServer::overall).reversed());
			for (int i = 0; i < Math.min(5, held.size()); i++) {
				reply.append("device_").append(i + 1).append('=').append(held.get(i)).append('\n');
			}
			String result = form.get("product_model") + ":" + Integer.parseInt(form.get("index_native"))
					+ ":" + Integer.parseInt(form.get("index_java")) + ":" + Integer.parseInt(form.get("index_total"));
			Files.write(results, List.of(result), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static int overall(String result) {
		return Integer.parseInt(result.substring(result.lastIndexOf(':') + 1));
	}

	public static void main(String[] args) throws IOException {
		new BenchServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 3);
		System.out.println("Results server on 127.0.0.1:80, results in " + args[0]);
	}
}
