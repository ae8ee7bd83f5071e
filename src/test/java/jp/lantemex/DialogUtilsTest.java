/*
 * Tests DialogUtils' form POST and fire-time stepping, and ImageDownloader's byte download,
 * against a local HTTP server that answers /echo with the request method, a space and the request
 * body. A fresh server is started before each test and stopped after it.
 */
package jp.lantemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// runs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			byte[] answer = (exchange.getRequestMethod() + " " + body.toString("UTF-8")).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void postFormSendsEncodedFieldsAndReturnsTheBody() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "a b&c");
		// The field is form-encoded, a space as + and & as %26; a path with no handler gets a 404,
		// and postForm then answers null.
		assertEquals("POST id=a+b%26c", DialogUtils.postForm(base + "/echo", params, "UTF-8"));
		assertNull(DialogUtils.postForm(base + "/missing", params, "UTF-8"));
	}

	@Test
	public void downloadBytesReturnsTheBodyOrNull() throws Exception {
		// A GET sends no body, so the echo is just the method and a space.
		assertArrayEquals("GET ".getBytes("UTF-8"), ImageDownloader.downloadBytes(base + "/echo"));
		assertNull(ImageDownloader.downloadBytes(base + "/missing"));
		server.stop(0);
		// Once the server is stopped the connection fails, and that also gives null.
		assertNull(ImageDownloader.downloadBytes(base + "/echo"));
	}

	@Test
	public void nextFireTimeStepsPastNowByTheInterval() {
		int now = (int) (System.currentTimeMillis() / 1000);
		int fireDate = now - 90;
		// fireDate lies 90 seconds back: one minute step leaves it 30 seconds in the past and two
		// put it 30 seconds ahead, hence +120; one hour step is already ahead.
		assertEquals(fireDate + 120, DialogUtils.nextFireTime("minute", fireDate));
		assertEquals(fireDate + 3600, DialogUtils.nextFireTime("hour", fireDate));
		int[] fields = { Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };
		String[] names = { "day", "week", "month", "year" };
		for (int i = 0; i < fields.length; i++) {
			Calendar expected = Calendar.getInstance();
			expected.setTimeInMillis(fireDate * 1000L);
			expected.add(fields[i], 1);
			// Day, week, month and year steps follow the local calendar, so the expected value is
			// built with the same Calendar field added once.
			assertEquals(names[i], expected.getTimeInMillis() / 1000L, DialogUtils.nextFireTime(names[i], fireDate));
		}
		// An interval name that isn't recognised gives 0.
		assertEquals(0, DialogUtils.nextFireTime("fortnight", fireDate));
	}
}
