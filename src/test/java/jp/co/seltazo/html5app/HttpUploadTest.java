package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.seltazo.html5app.config.WhitelistPolicy;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** http, file, utilities and webSocket through the bridge, against servers on 127.0.0.1 */
@RunWith(RobolectricTestRunner.class)
public class HttpUploadTest {

	/**
	 * All-zero payload of 100000 bytes served by /file and /nohead, and in part by /cut; download
	 * tests compare file lengths with DATA.length.
	 */
	private static final byte[] DATA = new byte[100000];
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every URL handed to the replacement WebView's loadUrl, in arrival order; a copy-on-write
	 * list lets await iterate it while adds may still happen.
	 */
	private final List<String> js = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private String base;
	/**
	 * Written by the server's pool threads and read by the test thread, hence volatile; holds only
	 * the last /echo body.
	 */
	private volatile String received = "";
	/**
	 * The activity's original WebView and its shadow client, kept so links still reach
	 * shouldOverrideUrlLoading after webView is replaced.
	 */
	private WebView page;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool serves each exchange on its own thread, so a sleeping /slow does not hold
		// up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", ex -> {
			// Decoded as UTF-8 so the Japanese-text test can compare raw characters.
			received = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			// Reply is method, X-T header (null when absent) and body: a GET with X-T h1 and no
			// body gives "GET h1 ".
			answer(ex, 200, ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-T") + " " + received);
		});
		server.createContext("/slow", ex -> {
			try {
				// Sleeps far longer than the 300 ms timeout the timeout test asks for.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			answer(ex, 200, "late");
		});
		// /file answers HEAD with 200 and /nohead with 405; both serve GET the same way through
		// ranged.
		server.createContext("/file", ex -> ranged(ex, 200));
		server.createContext("/nohead", ex -> ranged(ex, 405));
		server.createContext("/cut", ex -> {
			// Length 0 means a chunked body: only 5000 bytes go out before the throw leaves the
			// response unfinished.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(DATA, 0, 5000);
			ex.getResponseBody().flush();
			throw new IOException("cut midway");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		WebActivity tab = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class))
				.setup().get();
		page = tab.webView;
		client = shadowOf(page).getWebViewClient();
		// From here replies go to this WebView, whose loadUrl only records the script; incoming
		// links still go through the kept page and client.
		tab.webView = new WebView(tab) {
			@Override
			public void loadUrl(String url) {
				js.add(url);
			}
		};
	}

	@After
	public void tearDown() {
		// Zero delay stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	private static void answer(HttpExchange ex, int code, String text) throws IOException {
		// Content-Length must be the UTF-8 byte count, not the character count, for non-ASCII text
		// to arrive whole.
		byte[] body = text.getBytes("UTF-8");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** HEAD answers headStatus; GET honours "Range: bytes=0-N" with 206 */
	private static void ranged(HttpExchange ex, int headStatus) throws IOException {
		if (ex.getRequestMethod().equals("HEAD")) {
			// Set by hand because length -1 sends no body; HEAD always reports the full size, only
			// the status differs per context.
			ex.getResponseHeaders().set("Content-Length", "" + DATA.length);
			ex.sendResponseHeaders(headStatus, -1);
			ex.close();
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		// Takes the number after the last '-' as the end offset, so "bytes=0-99" serves 100 bytes,
		// capped at DATA.length; the start is ignored, so "bytes=50-99" also serves the first 100.
		int length = range == null ? DATA.length
				: Math.min(DATA.length, Integer.parseInt(range.replaceAll(".*-", "")) + 1);
		// 206 only when a Range header came, 200 otherwise.
		ex.sendResponseHeaders(range == null ? 200 : 206, length);
		ex.getResponseBody().write(DATA, 0, length);
		ex.close();
	}

	private void call(String typeAndAction, String json, int id) throws Exception {
		// URLEncoder turns spaces into '+', which is swapped for %20 so they decode back as
		// spaces; the assert requires the client to claim the link.
		String link = "applican-api://" + typeAndAction + "/"
				+ URLEncoder.encode(json, "UTF-8").replace("+", "%20") + "#callbackId_" + id;
		assertTrue(client.shouldOverrideUrlLoading(page, link));
	}

	/** the first script the page received that starts with prefix, waiting up to 10 s */
	private String await(String prefix) throws Exception {
		// Polls every 10 ms for up to 10 s; each pass idles the main looper so posted replies run,
		// then returns the first matching script in arrival order.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String s : js) {
				if (s.startsWith(prefix)) {
					return s;
				}
			}
		}
		// The failure message lists every script seen so far.
		throw new AssertionError("no " + prefix + " in " + js);
	}

	private static String ok(int id, String text) {
		// Uses the app's own escapeJavascript, so expected and actual strings are escaped alike.
		return "javascript:applican._successCallback(" + id + ", '" + WebActivity.escapeJavascript(text) + "');";
	}

	@Test
	public void httpGetAndPostReturnTheBody() throws Exception {
		call("http/get", "{\"url\":\"" + base + "/echo\",\"headers\":{\"X-T\":\"h1\"}}", 1);
		assertEquals(ok(1, "GET h1 "), await("javascript:applican._successCallback(1,"));
		call("http/post", "{\"url\":\"" + base + "/echo\",\"post\":{\"a\":\"1\"}}", 2);
		// The POST carries no X-T header, hence "null", and the post map arrives form-encoded as
		// a=1.
		assertEquals(ok(2, "POST null a=1"), await("javascript:applican._successCallback(2,"));
	}

	@Test
	public void httpErrorStatusFails() throws Exception {
		call("http/get", "{\"url\":\"" + base + "/missing\"}", 6);
		// Awaiting the common prefix catches a wrong success as well; a 404 fails with its status
		// line as the text.
		assertEquals("javascript:applican._failCallback(6, '" + WebActivity.escapeJavascript("HTTP/1.1 404 Not Found") + "');",
				await("javascript:applican._"));
	}

	@Test
	public void httpPostSendsJapaneseAsUtf8() throws Exception {
		call("http/post", "{\"url\":\"" + base + "/echo\",\"post\":{\"a\":\"日本\"}}", 7);
		await("javascript:applican._successCallback(7,");
		// Without postFile the field is URL-encoded from its UTF-8 bytes, one percent escape per
		// byte.
		assertEquals("a=%E6%97%A5%E6%9C%AC", received);
		// An empty postFile list still changes the body, and the text then shows up as raw
		// characters.
		call("http/post", "{\"url\":\"" + base + "/echo\",\"post\":{\"a\":\"日本\"},\"postFile\":[]}", 8);
		await("javascript:applican._successCallback(8,");
		assertTrue(received, received.contains("日本"));
	}

	@Test
	public void httpPostFileWithoutHeadersSendsFieldsAndFilePart() throws Exception {
		// File data travels as Base64 without line breaks; the server must see the decoded
		// "file-body".
		String data = Base64.encodeToString("file-body".getBytes("UTF-8"), Base64.NO_WRAP);
		call("http/post", "{\"url\":\"" + base + "/echo\",\"post\":{\"f\":\"v1\"},\"postFile\":[{\"name\":\"up\","
				+ "\"fileName\":\"a.txt\",\"contentType\":\"text/plain\",\"data\":\"" + data + "\"}]}", 3);
		await("javascript:applican._successCallback(3,");
		assertTrue(received, received.contains("name=\"f\"") && received.contains("v1")
				&& received.contains("name=\"up\"; filename=\"a.txt\"") && received.contains("file-body"));
	}

	@Test
	public void httpTimeoutAndRefusedConnectionFail() throws Exception {
		call("http/get", "{\"url\":\"" + base + "/slow\",\"timeout\":300}", 4);
		// The fixed message "timeout." is expected, not the exception text.
		assertEquals("javascript:applican._failCallback(4, 'timeout.');", await("javascript:applican._failCallback(4,"));
		// Binding port 0 and closing it at once gives a port with no listener, so the connect is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		call("http/get", "{\"url\":\"http://127.0.0.1:" + closed.getLocalPort() + "/\"}", 5);
		assertTrue(await("javascript:applican._failCallback(5,").contains("Connection refused"));
	}

	@Test
	public void writeThenReadReturnsTheText() throws Exception {
		String path = "file://" + new File(app.getFilesDir(), "note.txt").getAbsolutePath();
		// é and single quotes exercise both UTF-8 and escaping on the way back.
		call("file/write", "{\"filePath\":\"" + path + "\",\"data\":\"h\u00e9 'x'\"}", 6);
		// Waiting for writeend makes sure the file is complete before it is read.
		await("javascript:applican._successCallback(6, {status:'writeend'}");
		call("file/read", "{\"filePath\":\"" + path + "\"}", 7);
		await("javascript:applican._successCallback(7, {status:'loadend'");
		String text = WebActivity.escapeJavascript("h\u00e9 'x'");
		// Checks the whole sequence: intermediate events end with ", true" to keep the callback,
		// and the final one does not.
		assertEquals(Arrays.asList("javascript:applican._successCallback(6, {status:'writestart'}, true);",
				"javascript:applican._successCallback(6, {status:'write'}, true);",
				"javascript:applican._successCallback(6, {status:'writeend'});",
				"javascript:applican._successCallback(7, {status:'loadstart'}, true);",
				"javascript:applican._successCallback(7, {status:'load', result:'" + text + "'}, true);",
				"javascript:applican._successCallback(7, {status:'loadend', result:'" + text + "'});"), js);
		// A missing file reports status 'error' through the success callback with true, not
		// through the fail callback.
		call("file/read", "{\"filePath\":\"/no/such/file\"}", 8);
		await("javascript:applican._successCallback(8, {status:'error'}, true);");
	}

	@Test
	public void downloadWritesTheFileAndReportsProgress() throws Exception {
		File target = new File(app.getFilesDir(), "d.bin");
		call("file/download", "{\"source\":\"" + base + "/file\",\"target\":\"file://" + target + "\"}", 9);
		// The regex keeps everything from the first '{' to the last '}' of the script, so the JSON
		// can be parsed.
		JSONObject done = new JSONObject(await("javascript:applican._successCallback(9, {\"status\":\"success\"")
				.replaceAll(".*?(\\{.*\\}).*", "$1"));
		assertEquals("file://" + target.getAbsolutePath(), done.getString("fullPath"));
		assertEquals(DATA.length, target.length());
		// Progress for the whole body must report loaded equal to total.
		assertTrue(js.contains("javascript:applican._successCallback(9, {\"status\":\"progress\",\"loaded\":"
				+ DATA.length + ",\"total\":" + DATA.length + "}, true);"));
		// a HEAD not answered 200 asks for no range: the whole file, not one byte
		target.delete();
		call("file/download", "{\"source\":\"" + base + "/nohead\",\"target\":\"" + target + "\"}", 10);
		await("javascript:applican._successCallback(10, {\"status\":\"success\"");
		assertEquals(DATA.length, target.length());
	}

	@Test
	public void downloadOf404FailsWithItsStatus() throws Exception {
		// A 404 download fails with code 1 and the server's status in http_status.
		call("file/download", "{\"source\":\"" + base + "/missing\",\"target\":\"/tmp/x\"}", 11);
		JSONObject fail = new JSONObject(await("javascript:applican._failCallback(11,")
				.replaceAll(".*?(\\{.*\\}).*", "$1"));
		assertEquals(1, fail.getInt("code"));
		assertEquals(404, fail.getInt("http_status"));
	}

	@Test
	public void uploadSendsTheFileAndParams() throws Exception {
		File file = new File(app.getFilesDir(), "up.txt");
		Files.write(file.toPath(), "upload-body".getBytes("UTF-8"));
		// fileKey names the file part in the multipart body; params add plain form fields beside
		// it.
		call("file/upload", "{\"filePath\":\"file://" + file + "\",\"server\":\"" + base + "/echo\","
				+ "\"fileKey\":\"doc\",\"params\":{\"k\":\"v9\"}}", 12);
		JSONObject done = new JSONObject(await("javascript:applican._successCallback(12, {\"status\":\"success\"")
				.replaceAll(".*?(\\{.*\\}).*", "$1"));
		assertEquals(200, done.getInt("responseCode"));
		assertTrue(received, received.contains("name=\"doc\"; filename=\"up.txt\"")
				&& received.contains("upload-body") && received.contains("name=\"k\"") && received.contains("v9"));
		// A progress event must also have been sent, even though it is checked after success.
		await("javascript:applican._successCallback(12, {\"status\":\"progress\"");
	}

	@Test
	public void utilitiesDownloadReportsPercentAndPath() throws Exception {
		File target = new File(app.getFilesDir(), "u.bin");
		// The utilities variant ignores the callback id and answers through applican.utilities
		// functions instead.
		call("utilities/download", "{\"source\":\"" + base + "/file\",\"target\":\"" + target + "\"}", 0);
		await("javascript:applican.utilities._downloadSuccess('" + WebActivity.escapeJavascript(target.getPath()) + "');");
		assertEquals(DATA.length, target.length());
		// Progress arrives as a quoted percent string and must reach '100'.
		assertTrue(js.contains("javascript:applican.utilities._downloadProgress('100');"));
		call("utilities/download", "{\"source\":\"" + base + "/missing\",\"target\":\"" + target + "\"}", 0);
		await("javascript:applican.utilities._downloadError();");
	}

	@Test
	public void downloadTaskTakesUrlAndPathAndFailsWhenCutMidway() throws Exception {
		File target = new File(app.getFilesDir(), "t.bin");
		// Run directly, the task hands back the target path on success and an empty string when
		// the stream is cut.
		assertEquals(target.getPath(), download(base + "/file", target));
		assertEquals("", download(base + "/cut", target));
		call("utilities/download", "{\"source\":\"" + base + "/cut\",\"target\":\"" + target + "\"}", 0);
		await("javascript:applican.utilities._downloadError();");
	}

	/** the path that a FileDownloadTask run as execute(url, path) hands back */
	private static String download(String url, File target) throws Exception {
		// A one-element array lets the anonymous task set the result; null means onFileDownloaded
		// has not run yet.
		String[] result = {null};
		new FileDownloadTask() {
			@Override
			protected void onFileDownloaded(String path) {
				result[0] = path;
			}
		}.execute(url, target.getPath());
		// Idles the main looper until the result arrives or 10 s pass; on timeout the method
		// returns null.
		for (long end = System.currentTimeMillis() + 10000; result[0] == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}

	private static File zip(File file, String entry) throws IOException {
		// Writes an archive with one entry of the given name holding "zz".
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write("zz".getBytes("UTF-8"));
		}
		return file;
	}

	@Test
	public void unzipExtractsAndRefusesAnEntryClimbingOut() throws Exception {
		File dir = app.getFilesDir();
		File out = new File(dir, "out");
		// An entry name with a directory part makes that directory below target.
		call("utilities/unzip", "{\"source\":\"" + zip(new File(dir, "good.zip"), "a/b.txt") + "\",\"target\":\"" + out + "\"}", 0);
		await("javascript:applican.utilities._unzipSuccess();");
		assertEquals("zz", new String(Files.readAllBytes(new File(out, "a/b.txt").toPath()), "UTF-8"));
		// "../evil.txt" would land in dir, beside out; it must fail with code 2 and write nothing
		// there.
		call("utilities/unzip", "{\"source\":\"" + zip(new File(dir, "bad.zip"), "../evil.txt") + "\",\"target\":\"" + out + "\"}", 0);
		await("javascript:applican.utilities._unzipError({code:2});");
		assertFalse(new File(dir, "evil.txt").exists());
		// A missing archive fails with code 1.
		call("utilities/unzip", "{\"source\":\"" + dir + "/none.zip\",\"target\":\"" + out + "\"}", 0);
		await("javascript:applican.utilities._unzipError({code:1});");
	}

	/** echoes "echo:" + each text; closes with 1000 "done" on "bye" */
	private static WebSocketServer echoServer() throws Exception {
		// Waiting for onStart makes sure the server is listening before the test connects.
		CountDownLatch started = new CountDownLatch(1);
		WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			public void onMessage(WebSocket conn, String message) {
				if (message.equals("bye")) {
					// A close started by the server, which the bridge reports with remote:true.
					conn.close(1000, "done");
				} else {
					conn.send("echo:" + message);
				}
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
				started.countDown();
			}
		};
		ws.start();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		return ws;
	}

	@Test
	public void socketOpensEchoesAndReportsTheServersClose() throws Exception {
		WebSocketServer ws = echoServer();
		try {
			call("webSocket/open", "{\"url\":\"ws://127.0.0.1:" + ws.getPort() + "/\"}", 13);
			await("javascript:applican.webSocket._onOpen();");
			call("webSocket/send", "{\"data\":\"hi\"}", 14);
			await("javascript:applican.webSocket._onMessage('echo:hi');");
			call("webSocket/send", "{\"data\":\"bye\"}", 15);
			await("javascript:applican.webSocket._onClose({code:1000, reason:'done', remote:true});");
		} finally {
			ws.stop();
		}
	}

	@Test
	public void socketRefusedByWhitelistOpensNothing() throws Exception {
		File list = new File(app.getFilesDir(), "contents/web/whitelist.xml");
		list.getParentFile().mkdirs();
		Files.write(list.toPath(), ("<applican-whitelist><rules scope=\"api\" api=\"applican.websocket.open\">"
				+ "<allowed>ws://allowed.example/*</allowed></rules></applican-whitelist>").getBytes("UTF-8"));
		// The policy is a shared instance and reads the file only on loadWhitelist.
		WhitelistPolicy.getInstance().loadWhitelist(app.getFilesDir());
		WebSocketServer ws = echoServer();
		try {
			call("webSocket/open", "{\"url\":\"ws://127.0.0.1:" + ws.getPort() + "/\"}", 16);
			// No reply is awaited because none should come: a fixed pause plus an idle gives any
			// connection or callback time to show up.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ws.getConnections().isEmpty());
			// A refused open sends nothing to the page, not even a fail callback.
			assertEquals(0, js.size());
		} finally {
			ws.stop();
			list.delete();
			// Reloading after the delete returns the shared policy to whatever applies without the
			// file, for later tests.
			WhitelistPolicy.getInstance().loadWhitelist(app.getFilesDir());
		}
	}
}
