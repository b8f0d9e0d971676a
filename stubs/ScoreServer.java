import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server. An HTTP server on 127.0.0.1 that keeps, per game, what
 * /backend/scoresubmission.asp sends, and answers /backend/globalhighscore1.asp with that game's
 * entries, highest score first, at most ten, each ended by "~~", then "{" and their count. The
 * emulator reaches it as its HTTP proxy, so the game's URLs stay as written.
 * Run: java ScoreServer PORT
 */
public class ScoreServer {

	/** One submission, as the game sent it. */
	static class Entry {
		String name;
		int score;
		String series;
		String email;
		String country;
	}

	private final Map<String, List<Entry>> games = new HashMap<>();
	private final HttpServer server;

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/backend/scoresubmission.asp", this::submit);
		server.createContext("/backend/globalhighscore1.asp", this::list);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<Entry> entries(String game) {
		return new ArrayList<>(games.getOrDefault(game, new ArrayList<>()));
	}

	private void submit(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		Entry entry = new Entry();
		entry.name = query.getOrDefault("name", "");
		entry.series = query.getOrDefault("series", "");
		entry.email = query.getOrDefault("email", "");
		entry.country = query.getOrDefault("country", "");
		try {
			entry.score = Integer.parseInt(query.getOrDefault("score", ""));
		} catch (NumberFormatException e) {
			reply(exchange, 400, "bad score");
			return;
		}
		synchronized (this) {
			games.computeIfAbsent(query.getOrDefault("game", ""), g -> new ArrayList<>()).add(entry);
		}
		reply(exchange, 200, "OK");
	}

	private void list(HttpExchange exchange) throws IOException {
		List<Entry> entries = entries(query(exchange).getOrDefault("game", ""));
		entries.sort((a, b) -> b.score - a.score);
		StringBuilder body = new StringBuilder();
		int count = Math.min(10, entries.size());
		for (int i = 0; i < count; i++) {
			body.append(entries.get(i).name).append(' ').append(entries.get(i).score).append("~~");
		}
		reply(exchange, 200, body.append('{').append(count).toString());
	}

	/** The query's values, percent-decoded as the game encodes them. */
	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> values = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
		System.out.println("score server on 127.0.0.1:" + server.port());
	}
}
