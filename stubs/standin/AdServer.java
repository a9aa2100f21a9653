/*
 * Stand-in for the ad server. A GET's zone is looked up in a folder of creatives, one zone.html
 * each; the reply has the shape the library parses (status, type echoing the adtype, ad), with no
 * ad for an unknown zone.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AdServer implements HttpHandler {

	private final File creativesDir;
	/** Each request's decoded query, in order. */
	public final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();

	public AdServer(File creativesDir) {
		this.creativesDir = creativesDir;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
			query.put(pair.getName(), pair.getValue());
		}
		received.add(query);
		File creative = new File(creativesDir, query.get("zone") + ".html");
		JsonObject reply = new JsonObject();
		reply.addProperty("type", query.get("adtype"));
		if (query.get("zone") != null && creative.isFile()) {
			reply.addProperty("status", "ok");
			reply.addProperty("ad", new String(Files.readAllBytes(creative.toPath()), StandardCharsets.UTF_8));
		} else {
			reply.addProperty("status", "no ad");
		}
		System.out.println("ad server stand-in: zone " + query.get("zone") + ": " + reply.get("status"));
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
