/*
 * Tests the Global Scorecard screen against local HTTP servers that the emulator reaches as its
 * proxy: a ScoreServer seeded with submissions, a closed port, or a fixed reply held back by a
 * latch. Each test opens the screen at state 13, presses '*' and waits for the fetch. The fetch
 * ends on the list at state 28 or back on the main menu at state 2. The midlet is shared by the
 * class's tests, so a field such as scoreCount is reset where an earlier fetch could leave it set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class GlobalScoreTest {

	private FormulaFirestorm midlet;

	/** Points the game's HTTP at 127.0.0.1:port, then Global Scorecard and Continue. */
	private void fetchThrough(int port) throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		midlet = Emulator.start();
		Emulator.mainMenu();
		// From the top item, three downs reach Global Scorecard.
		for (int i = 0; i < 3; i++) {
			Emulator.press(Canvas.DOWN);
		}
		Emulator.press(Canvas.FIRE);
		assertEquals(13, midlet.menu.screenState);
		Emulator.press('*');
	}

	/** Waits up to five seconds for the fetch, which runs in a thread of its own. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Makes 500 waits of 10 ms. On timeout it returns quietly and the next assertion reports
		// the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}

	/** A server that answers every request with the body, once the latch is released. */
	private static HttpServer replying(String reply, CountDownLatch release) throws Exception {
		// Port 0 takes a free port. A latch already at zero lets every request reply at once.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static void submit(ScoreServer server, String name, int score) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
				+ "/backend/scoresubmission.asp?game=FormulaFirestorm&name=" + name + "&score="
				+ score + "&series=N60&email=a@b.example&country=Peru").openConnection();
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void theListShowsTheSubmittedScoresHighestFirstAndScrolls() throws Exception {
		ScoreServer server = new ScoreServer(0);
		try {
			// These are submitted lowest first, so the order of the list shows that the server
			// sorted them.
			submit(server, "Di", 2500);
			submit(server, "Cy", 3100);
			fetchThrough(server.port());
			await(() -> midlet.menu.screenState != 13);
			assertEquals(28, midlet.menu.screenState);
			assertArrayEquals(new String[] { "Cy 3100", "Di 2500" }, midlet.menu.scoreLines);
			assertTrue(Emulator.words(midlet.menu).containsAll(java.util.Arrays.asList("Cy 3100", "Di 2500")));
			Emulator.press(Canvas.DOWN);
			assertEquals(1, midlet.menu.scrollIndex);
			Emulator.press(Canvas.UP);
			assertEquals(0, midlet.menu.scrollIndex);
			Emulator.press(Canvas.FIRE);
			assertEquals(2, midlet.menu.screenState);
		} finally {
			server.stop();
		}
	}

	@Test
	public void withTheServerDownContinueGoesBackToTheMainMenu() throws Exception {
		int closedPort;
		// Opening and closing a socket yields a port with nothing listening, so the fetch's
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		fetchThrough(closedPort);
		await(() -> midlet.menu.screenState != 13);
		assertEquals(2, midlet.menu.screenState);
	}

	@Test
	public void aReplyThatCountsMoreEntriesThanItHoldsLeavesTheScreen() throws Exception {
		HttpServer server = replying("Cy 3100~~{3", new CountDownLatch(0));
		try {
			midlet = Emulator.start();
			// Zeroed so that the wait below sees this reply's count of 3, not a count left by an
			// earlier test.
			midlet.menu.scoreCount = 0;
			fetchThrough(server.getAddress().getPort());
			await(() -> midlet.menu.scoreCount == 3);
			// Gives the fetch thread time to change the screen had it been going to; the menu must
			// still be on 13.
			Thread.sleep(100);
			assertEquals(13, midlet.menu.screenState);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theKeyReturnsBeforeTheReplyAndASingleEntryIsListed() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = replying("Cy 3100~~{1", release);
		try {
			midlet = Emulator.start();
			long start = System.currentTimeMillis();
			fetchThrough(server.getAddress().getPort());
			// The server is still held by the latch, so returning within two seconds shows that
			// the key does not wait for the reply.
			assertTrue(System.currentTimeMillis() - start < 2000);
			assertEquals(13, midlet.menu.screenState);
			release.countDown();
			await(() -> midlet.menu.screenState != 13);
			assertEquals(28, midlet.menu.screenState);
			assertArrayEquals(new String[] { "Cy 3100" }, midlet.menu.scoreLines);
		} finally {
			server.stop(0);
		}
	}
}
