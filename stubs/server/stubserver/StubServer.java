/*
 * Stand-in for the remote services the code names (billing, ad service, update server, avatar
 * pictures): one server on 127.0.0.1 in the test JVM, HTTP on port 80 and HTTPS on port 443;
 * stubs/hosts points their host names here. The HTTPS certificate is made at start with the JDK's
 * keytool for billing.example and api.adrecord.example, and the JVM takes it as its trust store.
 *  - POST /api/GetOrderResult.ashx over HTTPS, the order in the body: <PayResult>1</PayResult> for
 *    an order that markPaid marked, else <PayResult>0</PayResult>.
 *  - GET /record.php?... over HTTPS: keeps the query (records()) and answers 1.
 *  - any other GET or HEAD: the file that put() wrote at that path (query left off), else 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
	private static StubServer running;
	/** One certificate for the JVM: its TLS clients keep the trust store they first read. */
	private static SSLContext tls;
	private final HttpServer server;
	private final HttpsServer secure;
	private final File files;
	private final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> records = Collections.synchronizedList(new ArrayList<String>());

	private StubServer() throws Exception {
		files = Files.createTempDirectory("stub-server").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this);
		server.start();
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		if (tls == null) {
			tls = tls();
		}
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", this);
		secure.start();
	}

	private static SSLContext tls() throws Exception {
		File store = new File(Files.createTempDirectory("stub-tls").toFile(), "stub.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stubpass", "-alias", "stub",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=billing.example",
				"-ext", "SAN=dns:billing.example,dns:api.adrecord.example").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store.toPath())) {
			keys.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, "stubpass".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		return context;
	}

	/** Starts the server, or gives the running one emptied of earlier records, orders and files. */
	public static synchronized StubServer start() throws Exception {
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
			running.secure.stop(0);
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
		boolean overTls = exchange instanceof HttpsExchange;
		if (overTls && path.equals("/api/GetOrderResult.ashx")) {
			String order = new String(readAll(exchange.getRequestBody()), "UTF-8").trim();
			body = ("<PayResult>" + (paidOrders.contains(order) ? 1 : 0) + "</PayResult>").getBytes("UTF-8");
		} else if (overTls && path.equals("/record.php")) {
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
