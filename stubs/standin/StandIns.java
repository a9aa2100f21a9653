/*
 * Stand-ins for the servers that the library talks to and that can't be had here: the analytics
 * sessions server (SessionsServer, on /sessions) and the ad server (AdServer, on /ads), served
 * together on this machine by the JDK's HTTP server.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandIns {

	public final HttpServer server;
	public final SessionsServer sessions;
	public final AdServer ads;

	/**
	 * Serves both stand-ins on the port (0 picks a free one): sessions signed with the secret
	 * given for their key, and one creative per zone from creativesDir (zone.html).
	 */
	public StandIns(int port, Map<String, String> secrets, File creativesDir) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		sessions = new SessionsServer(secrets, url(""));
		ads = new AdServer(creativesDir);
		server.createContext("/sessions", sessions);
		server.createContext("/ads", ads);
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** Arguments: port, app key, app secret, creatives folder. */
	public static void main(String[] args) throws IOException {
		Map<String, String> secrets = new ConcurrentHashMap<String, String>();
		secrets.put(args[1], args[2]);
		StandIns standIns = new StandIns(Integer.parseInt(args[0]), secrets, new File(args[3]));
		System.out.println("stand-ins: sessions at " + standIns.url("/sessions") + ", ads at " + standIns.url("/ads"));
	}
}
