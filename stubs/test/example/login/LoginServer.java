/*
 * Stand-in for the game's login server at https://login.example:8443, which can't be had here: HTTPS on
 * 127.0.0.1:8443 (stubs/hosts maps login.example there), users kept in memory.
 */
package example.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginServer {

	/** The bodies posted to /billing/track. */
	public static final List<String> tracks = new CopyOnWriteArrayList<>();

	private static final String CLIENT_AUTH = "Basic " + Base64.getEncoder().encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes());
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final Map<String, User> devices = new ConcurrentHashMap<>();
	private static HttpsServer server;

	private static class User {
		final String userId = String.valueOf(ThreadLocalRandom.current().nextInt(10000000, 100000000));
		final String migrateId = String.valueOf(ThreadLocalRandom.current().nextLong(100000000L, 1000000000L));
		String pass;
	}

	/** Starts the server once per JVM. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// the trust store the test JVM is given holds this server's key pair too
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", LoginServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String answer;
		try {
			if (path.equals("/oauth/token")) {
				if (!CLIENT_AUTH.equals(auth) || !"client_credentials".equals(form(body).get("grant_type"))) {
					reply(exchange, 401, "{}");
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				answer = json("access_token", token);
			} else if (path.equals("/billing/track")) {
				tracks.add(body);
				answer = json("status", 200);
			} else if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
				reply(exchange, 401, "{}");
				return;
			} else {
				answer = user(path, form(path.equals("/user/setMigratePass") ? body : exchange.getRequestURI().getRawQuery()), body);
			}
		} catch (JSONException e) {
			reply(exchange, 400, "{}");
			return;
		}
		reply(exchange, answer == null ? 404 : 200, answer == null ? "{}" : answer);
	}

	private static String user(String path, Map<String, String> fields, String body) throws JSONException {
		switch (path) {
			case "/user/guestLogin": {
				User user = devices.computeIfAbsent(fields.get("udid"), udid -> new User());
				return json("status", 200, "userId", user.userId, "isPassSet", user.pass == null ? 0 : 1);
			}
			case "/user/getMigrateid": {
				User user = find(u -> u.userId.equals(fields.get("userId")));
				return user == null ? json("status", 404) : json("status", 200, "migrateId", user.migrateId);
			}
			case "/user/setMigratePass": {
				User user = find(u -> u.migrateId.equals(fields.get("migrateId")));
				if (user == null) {
					return json("status", 404);
				}
				if (!fields.get("pass").equals(fields.get("pass2"))) {
					return json("status", 302);
				}
				user.pass = fields.get("pass");
				return json("status", 200);
			}
			case "/user/migratedevice": {
				JSONObject request = new JSONObject(body);
				User user = find(u -> u.migrateId.equals(request.optString("id")));
				if (user == null || user.pass == null || !user.pass.equals(request.optString("migratePass"))) {
					return json("status", 403);
				}
				devices.put(request.getString("deviceId"), user);
				return json("status", 200, "userId", user.userId, "migrateId", user.migrateId);
			}
			default:
				return null;
		}
	}

	private static User find(Predicate<User> match) {
		return devices.values().stream().filter(match).findFirst().orElse(null);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] field = pair.split("=", 2);
			fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static String json(Object... keysAndValues) throws JSONException {
		JSONObject json = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return json.toString();
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
