/*
 * Stand-in for the word-of-the-day server, which can't be had here: plain JDK, on port 8080 where
 * Utils points the app, started from the project's root with `java stubs/server/ApiServer.java`.
 * The words come from words.tsv beside it (one a line, tab-separated fields in the order of KEYS),
 * read again at each request; suggestions are kept as lines of propositions.tsv.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

	private static final Path DIRECTORY = Path.of("stubs", "server");
	private static final String[] KEYS =
		{ "id", "mot", "categorie", "description", "etymologie", "sources", "auteur", "creation", "publication" };

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/api/words", ApiServer::words);
		server.createContext("/api/propositions", ApiServer::propositions);
		server.start();
		System.out.println("ApiServer: http://localhost:8080/api/");
	}

	private static void words(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String wanted = path.startsWith("/api/words/") ? path.substring("/api/words/".length()) : null;
		StringBuilder json = new StringBuilder("[");

		for (String line : Files.readAllLines(DIRECTORY.resolve("words.tsv"), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			boolean published = !LocalDate.parse(fields[8]).isAfter(LocalDate.now());

			if (published && (wanted == null || wanted.equals(fields[0]))) {
				json.append(json.length() > 1 ? ",{" : "{");
				for (int i = 0; i < KEYS.length; i++) {
					json.append(i > 0 ? "," : "").append(quote(KEYS[i])).append(':');
					json.append(i == 0 ? fields[0] : quote(fields[i]));
				}
				json.append('}');
			}
		}
		answer(exchange, 200, json.append(']').toString());
	}

	private static void propositions(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}

		if (form.getOrDefault("word", "").isEmpty() || form.getOrDefault("description", "").isEmpty()) {
			answer(exchange, 400, "Missing word or description");
			return;
		}
		String line = String.join("\t", form.getOrDefault("uid", ""), form.getOrDefault("pseudo", ""),
				form.get("word"), form.get("description")).replace('\n', ' ') + "\n";
		Files.writeString(DIRECTORY.resolve("propositions.tsv"), line, StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		answer(exchange, 200, "OK");
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
