package server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class ContentsServerTest {
	@Test
	public void servesTheFolderOnlyWithinASession() throws Exception {
		ContentsServer server = new ContentsServer(0, new File("src/test/contents"));
		String base = "http://127.0.0.1:" + server.getPort() + "/contents?uuid=U&";
		try {
			assertEquals(403, open(base + "Mode=Info&sesid=S1").getResponseCode());
			String sesid = new String(open(base + "Mode=Auth&ut=1&hash=h").getInputStream().readAllBytes());
			assertEquals("{\"Version\":\"1\",\"ZIPFile\":\"web.zip\"}", new String(open(base + "Mode=Info&sesid=" + sesid).getInputStream().readAllBytes()));
			try (InputStream in = open(base + "Mode=Download&sesid=" + sesid).getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
				String names = "";
				for (var e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) names += e.getName() + " ";
				assertTrue(names, names.contains("web/index.html "));
			}
		} finally {
			server.stop();
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}
}
