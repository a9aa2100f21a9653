/*
 * Stand-in for the analytics sessions server. A signed Authorization header
 * (auth_consumer_key, auth_nonce, auth_timestamp, auth_version, auth_signature) is checked with
 * HMAC-SHA1 keyed by key followed by secret, over the percent-encoded header without its
 * signature: a match gets 201 and a session with a new token and pipe, anything else 401. An
 * auth_token header gets 200 for a token issued here and 401 otherwise. It prints the events that
 * each body carries.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SessionsServer implements HttpHandler {

	private static final String SIGNATURE = "&auth_signature=";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, String> secrets;
	private final String base;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** Each request's status, Authorization header (decoded) and body, in order. */
	public final List<String[]> received = new CopyOnWriteArrayList<String[]>();

	public SessionsServer(Map<String, String> secrets, String base) {
		this.secrets = secrets;
		this.base = base;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String auth = header == null ? "" : URLDecoder.decode(header, "UTF-8");
		int status;
		String reply;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			reply = "POST only";
		} else if (auth.startsWith("auth_token=")) {
			status = tokens.contains(auth.substring("auth_token=".length())) ? 200 : 401;
			reply = status == 200 ? "token accepted" : "unknown token";
		} else if (signatureMatches(auth)) {
			String token = new BigInteger(130, RANDOM).toString(32);
			tokens.add(token);
			JsonObject v1 = new JsonObject();
			v1.addProperty("b", base);
			v1.addProperty("i", new BigInteger(64, RANDOM).toString(16));
			JsonObject pipe = new JsonObject();
			pipe.add("v1", v1);
			JsonObject session = new JsonObject();
			session.add("pipe", pipe);
			JsonObject tokenJson = new JsonObject();
			tokenJson.addProperty("token", token);
			session.add("auth", tokenJson);
			status = 201;
			reply = session.toString();
		} else {
			status = 401;
			reply = "bad signature or unknown key";
		}
		received.add(new String[] { String.valueOf(status), auth, body });
		System.out.println("sessions stand-in: " + status + " (" + (status == 201 ? "session created" : reply)
				+ "), events: " + events(body));
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private boolean signatureMatches(String auth) {
		int at = auth.indexOf(SIGNATURE);
		if (at < 0) {
			return false;
		}
		String signed = auth.substring(0, at);
		String key = null;
		for (String field : signed.split("&")) {
			if (field.startsWith("auth_consumer_key=")) {
				key = field.substring("auth_consumer_key=".length());
			}
		}
		String secret = key == null ? null : secrets.get(key);
		return secret != null && hmacSHA1(key + secret, encode(signed)).equals(auth.substring(at + SIGNATURE.length()));
	}

	private static String events(String body) {
		try {
			JsonObject session = JsonParser.parseString(body).getAsJsonObject();
			return String.valueOf(session.get("e"));
		} catch (RuntimeException e) {
			return "none (body is not a session)";
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hmacSHA1(String key, String value) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
			return String.format("%040x", new BigInteger(1, mac.doFinal(value.getBytes())));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
