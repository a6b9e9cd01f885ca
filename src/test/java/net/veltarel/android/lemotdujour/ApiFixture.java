/*
 * Test helper around the JDK's embedded HttpServer, bound to the port of the API base: every
 * request is logged, then answered with the status and body last given to reply, 200 and empty by
 * default. Tests create one per test instance and close it in @After, since the port can be bound
 * only once at a time. The static helpers drive Robolectric's main looper until a condition holds,
 * run NotificationService to completion, compute the day the service asks about, and build
 * matching words, server JSON and stored rows.
 */
package net.veltarel.android.lemotdujour;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' HTTP server on the port that Utils names, keeping each request as "METHOD path body",
 * and their helpers.
 */
class ApiFixture implements AutoCloseable {

	/**
	 * Thread-safe list: server threads append while the test thread reads.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * volatile so a reply set on the test thread is seen by the server's handler thread.
	 */
	private volatile int status = 200;
	private volatile byte[] body = {};
	private final HttpServer server;

	ApiFixture() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A GET with no body logs as "GET /api/words " with a trailing space, which the
				// tests match exactly.
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// For an empty body the length is 0, which makes HttpServer use chunked encoding;
				// writing nothing and closing then sends an empty body.
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	void reply(int status, String body) {
		this.status = status;
		this.body = body.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		// A delay of 0 stops at once, freeing the port for the next test's fixture.
		server.stop(0);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			// Idling runs work posted to the main looper, such as callbacks from background
			// threads; the sleep gives those threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Runs NotificationService as Android does, until it has stopped and its callbacks have come. */
	static void runService(Intent intent) throws Exception {
		final NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
		waitUntil(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		// Parsed JSON comes after the service has stopped.
		final long end = System.currentTimeMillis() + 300;
		// Keeps idling the main looper for 300 ms so work posted after the stop gets run.
		waitUntil(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/** The day whose word isWordForTodayExists asks for (Friday's on weekends), plus days. */
	static String askedDay(int days) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// On a Sunday with days 0 the calendar goes back two days to Friday; with days 1 it lands
		// on Saturday.
		calendar.add(Calendar.DATE, days - (dayOfWeek == Calendar.SATURDAY ? 1 : dayOfWeek == Calendar.SUNDAY ? 2 : 0));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Formatting in the same zone keeps the string on the Paris calendar day rather than the
		// JVM default zone's.
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	static Word word(long id, String text, String publication) {
		return new Word(id, text, "nom", "sens de " + text, "", "", "", Timestamp.valueOf("2020-01-01 10:00:00"),
				Date.valueOf(publication), false);
	}

	/** The server's JSON for such a word. */
	static String json(long id, String text, String publication) {
		return "{\"id\":" + id + ",\"mot\":\"" + text + "\",\"categorie\":\"nom\",\"description\":\"sens de " + text
				+ "\",\"etymologie\":\"\",\"sources\":\"\",\"auteur\":\"\",\"creation\":\"2020-01-01 10:00:00\","
				+ "\"publication\":\"" + publication + "\"}";
	}

	/** Stores 1 "banane" (2024-01-02), 2 "avion" (2024-01-03) and 3 "cerise" (2024-01-01). */
	static void storeThree() {
		store(word(1, "banane", "2024-01-02"), word(2, "avion", "2024-01-03"), word(3, "cerise", "2024-01-01"));
	}

	static void store(Word... words) {
		SQLiteDataSource dataSource = new SQLiteDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		for (Word word : words) {
			dataSource.insertWord(word);
		}
		dataSource.close();
	}
}
