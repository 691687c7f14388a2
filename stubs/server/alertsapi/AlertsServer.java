/*
 * Stand-in for the app's alerts server, https://alerts-api.example/app/, which can't be had here.
 * It serves HTTPS on 127.0.0.1:443 with the build's key store (javax.net.ssl.trustStore); the JVM's
 * hosts file (jdk.net.hosts.file) points alerts-api.example at it. register.php keeps one
 * registration per device_id; getmessage.php answers the messages of the data file it was started
 * with, one "date<TAB>time<TAB>message" a line, in the file's order. Bodies go out in ISO-8859-1,
 * the charset that ServerConnection reads them in.
 */
package alertsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsServer {

	/** The registrations kept from register.php, by device_id. */
	public final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
	public final HttpsServer https;
	private final Path messages;

	public AlertsServer(Path messages) throws Exception {
		this.messages = messages;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/app/register.php", this::register);
		https.createContext("/app/getmessage.php", this::getMessage);
		https.start();
	}

	public void stop() {
		https.stop(0);
	}

	private void register(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : null);
		}
		registrations.put(form.get("device_id"), form);
		reply(exchange, "{\"success\":1}");
	}

	private void getMessage(HttpExchange exchange) throws IOException {
		JSONArray data = new JSONArray();
		try {
			for (String line : Files.readAllLines(messages, StandardCharsets.UTF_8)) {
				String[] field = line.split("\t", 3);
				if (field.length == 3) {
					data.put(new JSONObject().put("date", field[0]).put("time", field[1]).put("message", field[2]));
				}
			}
			reply(exchange, new JSONObject().put("data", data).toString());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
