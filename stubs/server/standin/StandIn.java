/*
 * Stand-in servers for the hosts the app talks to, which cannot be had here. One HTTP listener
 * (port 80) and one HTTPS listener (port 443) on this machine answer every host named in
 * stubs/hosts; the JVM resolves those names here (-Djdk.net.hosts.file) and trusts the stand-in's
 * certificate (-Djavax.net.ssl.trustStore), so the app keeps its own URLs. Each site registers the
 * handler for its host.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandIn {

	private static final Map<String, HttpHandler> sites = new ConcurrentHashMap<String, HttpHandler>();
	private static boolean started;

	/** Starts both listeners once; the key store is the system property standin.keystore (password "standin"). */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		HttpHandler dispatch = exchange -> {
			try {
				String host = exchange.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
				HttpHandler site = sites.get(host);
				if (site == null)
					send(exchange, 404, "text/plain", "no such host");
				else
					site.handle(exchange);
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		};
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.getInteger("standin.http.port", 80)), 50);
		http.createContext("/", dispatch);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.getInteger("standin.https.port", 443)), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", dispatch);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		started = true;
	}

	public static void register(String host, HttpHandler site) {
		sites.put(host, site);
	}

	/** The query and, for a form POST, the body's fields, decoded. */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		decode(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod()))
			decode(new String(body(exchange), StandardCharsets.UTF_8), params);
		return params;
	}

	private static void decode(String form, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public static byte[] body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		return out.toByteArray();
	}

	/** The value of the request's cookie of that name, or null. */
	public static String cookie(HttpExchange exchange, String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null)
			for (String header : headers)
				for (String c : header.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name))
						return kv[1];
				}
		return null;
	}

	public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
