// Stand-in for the store's servers, which can't be had here: an HTTP server on 127.0.0.1 that
// answers the news list of a catalog (?newsCatalog=...) with one item per image file in
// <folder>/<catalog>/, sorted by name, and serves <folder>'s files under /frontWeb/frontWebImages/.
// It points this JVM's https URLs, the app's https://www.store.example among them, at itself.
package store;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StoreServer {

	private static final String IMAGES = "/frontWeb/frontWebImages/";
	private final HttpServer server;

	public StoreServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/frontWeb/api/news_doQueryNewsList.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String catalog = exchange.getRequestURI().getQuery().replaceAll(".*newsCatalog=([^&]*).*", "$1");
				File[] files = new File(folder, catalog).listFiles();
				files = files == null ? new File[0] : files;
				Arrays.sort(files);
				StringBuilder json = new StringBuilder("[");
				for (File file : files) {
					json.append(json.length() > 1 ? "," : "").append("{\"newsImage\":\"").append(catalog)
							.append('/').append(file.getName()).append("\"}");
				}
				answer(exchange, 200, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext(IMAGES, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath().substring(IMAGES.length()));
				if (file.isFile()) {
					answer(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					answer(exchange, 404, new byte[0]);
				}
			}
		});
		server.start();
		// The factory can be set once per JVM, so it reads the current stand-in's port from here.
		System.setProperty("store.port", String.valueOf(server.getAddress().getPort()));
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return !"https".equals(protocol) ? null : new URLStreamHandler() {
						protected URLConnection openConnection(URL url) throws IOException {
							return new URL("http", "127.0.0.1", Integer.getInteger("store.port"), url.getFile())
									.openConnection();
						}
					};
				}
			});
		} catch (Error alreadySet) {
			// An earlier stand-in in this JVM set it.
		}
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}
}
