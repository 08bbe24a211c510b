/*
 * Stand-in for the game's push backend, a server that can't be had here. It takes the form POST
 * of TrHeroMain.sendRegistrationIdToBackend() on /register, records each game user id with its
 * push registration id and prints it.
 * Start it on the port of the push_backend_url setting:
 *   java -cp target/classes com.melrilio.backend.PushBackend 18642
 */
package com.melrilio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushBackend {
	private final HttpServer mServer;
	private final Map<String, String> mRegistrations = new ConcurrentHashMap<String, String>();

	public PushBackend(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/register", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				Map<String, String> fields = new HashMap<String, String>();
				for (String pair : new String(in.readAllBytes(), "UTF-8").split("&")) {
					String[] keyValue = pair.split("=", 2);
					if (keyValue.length == 2) {
						fields.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
					}
				}
				String userId = fields.get("game_user_id");
				String registrationId = fields.get("registration_id");
				boolean ok = "POST".equals(exchange.getRequestMethod()) && userId != null && registrationId != null;
				if (ok) {
					mRegistrations.put(userId, registrationId);
					System.out.println("[push backend] registered " + userId + " -> " + registrationId);
				}
				byte[] answer = (ok ? "OK" : "missing game_user_id or registration_id").getBytes("UTF-8");
				exchange.sendResponseHeaders(ok ? 200 : 400, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		mServer.start();
	}

	/** The registration id recorded for each game user id. */
	public Map<String, String> getRegistrations() {
		return mRegistrations;
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new PushBackend(Integer.parseInt(args[0]));
		System.out.println("[push backend] listening on port " + args[0]);
	}
}
