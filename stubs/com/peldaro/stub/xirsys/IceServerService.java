/*
 * Replacement for the Xirsys ICE server service (not available here), which the video call screen
 * asks for its STUN/TURN servers: a small HTTP server on 127.0.0.1 answering POST /getIceServers.
 */
package com.peldaro.stub.xirsys;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the form the app posts (ident, secret, domain, application, room, secure) and answers
 * {"s":200,"d":{"iceServers":[STUN, TURN]}}, the TURN entry with a user name for the room and a
 * credential made for this request; a request without ident or secret gets {"s":401,"e":...}.
 * The servers it hands out are this machine's. Start: start(port).
 */
public class IceServerService {

	private HttpServer mServer;
	private int mIssued = 0;

	public synchronized void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/getIceServers", this::handle);
		mServer.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		try (InputStream in = exchange.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		JSONObject answer = new JSONObject();
		try {
			if (!"POST".equals(exchange.getRequestMethod()) || isEmpty(form.get("ident")) || isEmpty(form.get("secret"))) {
				answer.put("s", 401).put("e", "unauthorized");
			} else {
				String host = InetAddress.getLoopbackAddress().getHostAddress();
				JSONArray servers = new JSONArray();
				servers.put(new JSONObject().put("url", "stun:" + host + ":3478"));
				servers.put(new JSONObject().put("url", "turn:" + host + ":3478?transport=udp")
						.put("username", form.get("room") + "-" + nextIssue())
						.put("credential", UUID.randomUUID().toString()));
				answer.put("s", 200).put("d", new JSONObject().put("iceServers", servers));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized int nextIssue() {
		return ++mIssued;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
