/*
 * Stand-in for the remote data host of the XQuery and XSLT demo (the hosts
 * named in the servlets' source URLs cannot be reached here): a small static
 * file server that answers a request with the file under stubs/data/ at the
 * request's path, whatever the host, and 404 otherwise. Point the servlet's
 * JVM at it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 *
 * Start from the project root: java stubs/DataServer.java [PORT]  (default 8081;
 * 0 takes a free port). It prints the port it listens on.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DataServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		Path root = Paths.get("stubs", "data").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, root));
		server.start();
		System.out.println("DataServer serving " + root + " on port " + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange, Path root) throws IOException {
		// a proxied request carries the full URL: only its path counts
		Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
		if (file.startsWith(root) && Files.isRegularFile(file)) {
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}
}
