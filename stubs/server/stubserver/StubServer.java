/*
 * Stand-in for the remote services the code names (billing, ad service, update server, avatar
 * pictures): one HTTP server on 127.0.0.1 port 80 in the test JVM; stubs/hosts points their host
 * names here.
 *  - POST /api/GetOrderResult.ashx, the order in the body: <PayResult>1</PayResult> for an order
 *    that markPaid marked, else <PayResult>0</PayResult>.
 *  - GET /record.php?...: keeps the query (records()) and answers 1.
 *  - any other GET or HEAD: the file that put() wrote at that path (query left off), else 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StubServer implements HttpHandler {
	private static StubServer running;
	private final HttpServer server;
	private final File files;
	private final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> records = Collections.synchronizedList(new ArrayList<String>());

	private StubServer() throws IOException {
		files = Files.createTempDirectory("stub-server").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server, or gives the running one emptied of earlier records, orders and files. */
	public static synchronized StubServer start() throws IOException {
		if (running == null) {
			running = new StubServer();
		}
		running.records.clear();
		running.paidOrders.clear();
		for (File f : running.files.listFiles()) {
			delete(f);
		}
		return running;
	}

	/** Stops answering, as a service that is down. */
	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** Writes a file to serve at the given path. */
	public void put(String path, byte[] content) throws IOException {
		File f = new File(files, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
	}

	public void markPaid(String order) {
		paidOrders.add(order);
	}

	/** The queries record.php has received, oldest first. */
	public List<String> records() {
		synchronized (records) {
			return new ArrayList<String>(records);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if (path.equals("/api/GetOrderResult.ashx")) {
			String order = new String(readAll(exchange.getRequestBody()), "UTF-8").trim();
			body = ("<PayResult>" + (paidOrders.contains(order) ? 1 : 0) + "</PayResult>").getBytes("UTF-8");
		} else if (path.equals("/record.php")) {
			records.add(exchange.getRequestURI().getRawQuery());
			body = "1".getBytes("UTF-8");
		} else {
			File f = new File(files, path);
			if (f.isFile()) {
				body = Files.readAllBytes(f.toPath());
			} else {
				status = 404;
				body = "not found".getBytes("UTF-8");
			}
		}
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
