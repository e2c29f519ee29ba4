/*
 * Checks Downloader and the bundle reader of UTILS against a local HTTP server. A file, a 404 and
 * a property text are each served by path.
 */
package codelab.server.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;

class DownloaderTest {

	@Test
	void downloads() throws Exception
	{
		byte[] data = new byte[10000];
		new Random().nextBytes(data);
		// Port 0 lets the system pick a free port, read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path but /file, /missing included, gets the "key=value" body.
			byte[] body = path.equals("/file") ? data : "key=value".getBytes();
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort();
		try {
			Path dir = Files.createTempDirectory("codelab");
			Downloader.downloadFile(url + "/file", dir.resolve("file").toString());
			assertArrayEquals(data, Files.readAllBytes(dir.resolve("file")));
			// A 404 must throw with "ERROR: 404" and leave no file behind.
			Exception e = assertThrows(Exception.class, () -> Downloader.downloadFile(url + "/missing", dir.resolve("missing").toString()));
			assertEquals("ERROR: 404", e.getMessage());
			assertFalse(Files.exists(dir.resolve("missing")));
			// The served "key=value" body must read as a bundle holding key.
			assertEquals("value", UTILS.readPropertyResourceBundleOverInternet(url + "/codelab.properties", 1000).getString("key"));
		} finally {
			// Inside finally, so the server stops even when an assertion fails.
			server.stop(0);
		}
	}
}
