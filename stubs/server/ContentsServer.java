package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the contents server and the device-token registration server that ZIP_URL and
 * REG_URL name; the real ones can't be had. Listens on 127.0.0.1 only.
 * <ul>
 * <li>/contents?Mode=Auth: a new session id (the whole body).</li>
 * <li>/contents?Mode=Info&amp;sesid=..: {"Version":"&lt;folder/version&gt;","ZIPFile":"web.zip"}.</li>
 * <li>/contents?Mode=Download&amp;sesid=.. (HEAD or GET): folder/web zipped under the top folder web/.</li>
 * <li>/register?user_id=..&amp;device_token=..&amp;target=..&amp;uuid=..: kept in {@link #registrations}, answers OK.</li>
 * </ul>
 * Info and Download without a session it issued get 403. The folder is read on every request, so
 * editing folder/version serves a new version; {@link #version}, when set, is served instead.
 */
public class ContentsServer {
	private HttpServer http;
	private final int port;
	private final File folder;
	/** the version that Info answers; null: the one in folder/version */
	public volatile String version;
	/**
	 * null: Download sends the whole zip; "length" / "chunked": its GET drops after half the zip, sent with the
	 * whole zip's Content-Length / chunked; "half": its GET sends half the zip, whole, as if that were the file
	 */
	public volatile String cut;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();

	public ContentsServer(int port, File folder) throws IOException {
		this.folder = folder;
		this.port = port;
		start();
	}

	/** Listens, again after {@link #stop()}, on the port it was given. */
	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/contents", this::contents);
		http.createContext("/register", this::register);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void contents(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String mode = String.valueOf(q.get("Mode"));
		if (mode.equals("Auth")) {
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.add(id);
			send(ex, 200, id.getBytes(StandardCharsets.US_ASCII));
		} else if (!sessions.contains(q.getOrDefault("sesid", ""))) {
			send(ex, 403, "no session".getBytes(StandardCharsets.US_ASCII));
		} else if (mode.equals("Info")) {
			String version = this.version != null ? this.version : new String(Files.readAllBytes(new File(folder, "version").toPath()), StandardCharsets.UTF_8).trim();
			send(ex, 200, ("{\"Version\":\"" + version + "\",\"ZIPFile\":\"web.zip\"}").getBytes(StandardCharsets.UTF_8));
		} else if (mode.equals("Download")) {
			byte[] zip = zip(new File(folder, "web").toPath());
			if (cut != null && !ex.getRequestMethod().equals("HEAD")) {
				ex.sendResponseHeaders(200, cut.equals("chunked") ? 0 : cut.equals("length") ? zip.length : zip.length / 2);
				ex.getResponseBody().write(zip, 0, zip.length / 2);
				ex.getResponseBody().flush();
				if (!cut.equals("half")) throw new IOException("cut midway");
				ex.close();
			} else {
				send(ex, 200, zip);
			}
		} else {
			send(ex, 400, "unknown Mode".getBytes(StandardCharsets.US_ASCII));
		}
	}

	private void register(HttpExchange ex) throws IOException {
		registrations.add(query(ex));
		send(ex, 200, "OK".getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] zip(Path web) throws IOException {
		List<Path> files = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(web)) {
			walk.filter(Files::isRegularFile).sorted().forEach(files::add);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path f : files) {
				zip.putNextEntry(new ZipEntry("web/" + web.relativize(f).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(f));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** The app joins parameters without URL-encoding them, so the raw query is split as it is. */
	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** java server.ContentsServer PORT FOLDER: serves FOLDER (FOLDER/version, FOLDER/web/) until stopped. */
	public static void main(String[] args) throws IOException {
		new ContentsServer(Integer.parseInt(args[0]), new File(args[1]));
	}
}
