// Stand-in for the developers' portal that the debug screen logs in to (what it answers: the class comment).
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the developers' portal that the debug screen (DebugActivity) logs in to; the real
 * one can't be had. Listens on 127.0.0.1 only. The app names it user.devportal.example, so a run
 * reaches it as a proxy: as the HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=getPort()) it
 * answers the absolute-URI requests a proxy gets, whatever host they name; as the HTTPS proxy
 * (https.proxyHost=127.0.0.1, https.proxyPort=getTunnelPort()) it answers a CONNECT by tunnelling
 * into its HTTPS side, whose certificate for user.devportal.example, self-signed, is made at start
 * (keytool, in a temporary folder); a run trusts it through trustingSockets().
 * <ul>
 * <li>POST /developer/login, over https only, form uuid, id, pswd: {"status":"success","sessid":S,
 * "base_url":"http://user.devportal.example/developer"} when id and pswd are one of the accounts
 * given, else (or over plain http) {"status":"error","error_message":"..."}.</li>
 * <li>GET /developer/S/project_list?uuid=..: {"status":"success","projects":[...]} with the
 * projects given (JSON array text of {id,name,updated_at,icon}); a session it did not issue gets
 * {"status":"error","error_message":"..."}.</li>
 * </ul>
 */
public class PortalServer {
	private final HttpServer http;
	private final HttpsServer https;
	private final ServerSocket tunnel;
	private final KeyStore keys;
	private final Map<String, String> accounts;
	private final String projects;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	/** accounts: login id to password. */
	public PortalServer(int port, Map<String, String> accounts, String projects) throws IOException {
		this.accounts = accounts;
		this.projects = projects;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/developer/", this::serve);
		http.start();
		try {
			File dir = Files.createTempDirectory("portal").toFile(), store = new File(dir, "portal.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", "portal", "-dname", "CN=user.devportal.example", "-ext", "SAN=dns:user.devportal.example", "-validity", "2",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "portal1").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) throw new IOException("keytool failed");
			keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, "portal1".toCharArray());
			}
			store.delete();
			dir.delete();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "portal1".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (Exception e) {
			throw new IOException(e);
		}
		https.createContext("/developer/", this::serve);
		https.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::tunnel);
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The HTTPS proxy's port: a CONNECT to it (whatever host it names) is tunnelled into the HTTPS side. */
	public int getTunnelPort() {
		return tunnel.getLocalPort();
	}

	/** Sockets that trust this stand-in's certificate (HttpsURLConnection.setDefaultSSLSocketFactory). */
	public SSLSocketFactory trustingSockets() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return ssl.getSocketFactory();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
		}
	}

	/** Each CONNECT: "200", then the bytes both ways between the client and the HTTPS side. */
	private void tunnel() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				for (String head = ""; !head.endsWith("\r\n\r\n"); ) {
					int c = in.read();
					if (c < 0) throw new IOException("closed before the CONNECT");
					head += (char) c;
				}
				Socket server = new Socket("127.0.0.1", https.getAddress().getPort());
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				pump(in, server.getOutputStream(), server);
				pump(server.getInputStream(), client.getOutputStream(), client);
			} catch (IOException e) {
			}
		}
	}

	private static void pump(InputStream from, OutputStream to, Socket close) {
		Thread t = new Thread(() -> {
			try (Socket s = close) {
				from.transferTo(to);
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String answer;
		if (path.equals("/developer/login") && !(ex instanceof HttpsExchange)) {
			answer = "{\"status\":\"error\",\"error_message\":\"Log in over https.\"}";
		} else if (path.equals("/developer/login")) {
			Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String id = form.get("id");
			if (id != null && form.get("pswd") != null && form.get("pswd").equals(accounts.get(id))) {
				String sessid = UUID.randomUUID().toString().replace("-", "");
				sessions.add(sessid);
				answer = "{\"status\":\"success\",\"sessid\":\"" + sessid + "\",\"base_url\":\"http://user.devportal.example/developer\"}";
			} else {
				answer = "{\"status\":\"error\",\"error_message\":\"The ID or password is wrong.\"}";
			}
		} else if (path.endsWith("/project_list") && sessions.contains(path.split("/")[2])) {
			answer = "{\"status\":\"success\",\"projects\":" + projects + "}";
		} else {
			answer = "{\"status\":\"error\",\"error_message\":\"Please log in again.\"}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
