// Stand-in for the developers' portal that the debug screen logs in to (what it answers: the class comment).
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the developers' portal that the debug screen (DebugActivity) logs in to; the real
 * one can't be had. Listens on 127.0.0.1 only. The app names it http://user.devportal.example/,
 * so a run reaches it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=its port): it
 * answers the absolute-URI requests a proxy gets, whatever host they name.
 * <ul>
 * <li>POST /developer/login, form uuid, id, pswd: {"status":"success","sessid":S,"base_url":
 * "http://user.devportal.example/developer"} when id and pswd are one of the accounts given,
 * else {"status":"error","error_message":"..."}.</li>
 * <li>GET /developer/S/project_list?uuid=..: {"status":"success","projects":[...]} with the
 * projects given (JSON array text of {id,name,updated_at,icon}); a session it did not issue gets
 * {"status":"error","error_message":"..."}.</li>
 * </ul>
 */
public class PortalServer {
	private final HttpServer http;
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
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String answer;
		if (path.equals("/developer/login")) {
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
