package com.peldaro.stub.spaxtel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.peldaro.android.social.fenvato.page.call.BBCallConst;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Replacement for the Spaxtel API server (not available here), on 127.0.0.1. It keeps DP accounts
 * (web email and password, SIP device credentials, balance) and a rate table, and answers the four
 * calls of webapi/spaxtel: GET user/credentials (email, password), GET balance (nsn), GET rate
 * (email, number) and POST call/trigger (did, password, callback_number, destination_number,
 * origin, service_level, version). Every request needs the app's Basic Authorization header.
 * Answers are {"status":"ok","data":{...}} or, with an HTTP error code,
 * {"status":"error","message":"..."}. A triggered callback is only recorded (getTriggeredCalls):
 * the phone network is not rebuilt.
 */
public class SpaxtelServer {

	/**
	 * One callback request that the server accepted.
	 */
	public static class TriggeredCall {
		public final String did;
		public final String callbackNumber;
		public final String destinationNumber;
		public final String origin;
		public final int serviceLevel;
		public final int version;

		TriggeredCall(String did, String callbackNumber, String destinationNumber, String origin,
				int serviceLevel, int version) {
			this.did = did;
			this.callbackNumber = callbackNumber;
			this.destinationNumber = destinationNumber;
			this.origin = origin;
			this.serviceLevel = serviceLevel;
			this.version = version;
		}
	}

	private static class Account {
		String email;
		String password;
		String userId;
		String did;
		String devicePassword;
		String deviceId;
		int serviceLevel;
		double balance;
	}

	private static final Pattern E164 = Pattern.compile("\\+[1-9][0-9]{6,14}");

	private final int mRequestedPort;
	private HttpServer mServer;

	// Accounts by email; rates by destination prefix (digits, no "+")
	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, Double> mRates = new HashMap<String, Double>();
	private final List<TriggeredCall> mTriggeredCalls = new ArrayList<TriggeredCall>();
	private int mNextUserId = 1001;

	/**
	 * @param port port to listen on, 0 = any free one
	 */
	public SpaxtelServer(int port) {
		mRequestedPort = port;
	}

	// ==================================================================
	// Control
	// ==================================================================

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mRequestedPort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * Adds the DP account with web login email/password (e.g. "AC1@hptodp.com" for DP 1) and its SIP
	 * device credentials. A DID belongs to one account only.
	 */
	public synchronized void addAccount(String email, String password, String did, String devicePassword,
			int serviceLevel, double balance) {
		for (Account other : mAccounts.values()) {
			if (other.did.equals(did) && !other.email.equals(email)) {
				throw new IllegalArgumentException("DID " + did + " belongs to " + other.email);
			}
		}

		Account account = new Account();
		account.email = email;
		account.password = password;
		account.userId = String.valueOf(mNextUserId++);
		account.did = did;
		account.devicePassword = devicePassword;
		account.deviceId = "dev-" + account.userId;
		account.serviceLevel = serviceLevel;
		account.balance = balance;
		mAccounts.put(email, account);
	}

	/**
	 * Sets the per-minute rate for numbers starting with prefix (digits, e.g. "44" or "4420").
	 * The longest matching prefix wins.
	 */
	public synchronized void setRate(String prefix, double rate) {
		mRates.put(prefix, rate);
	}

	public synchronized List<TriggeredCall> getTriggeredCalls() {
		return new ArrayList<TriggeredCall>(mTriggeredCalls);
	}

	// ==================================================================
	// Requests
	// ==================================================================

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (!("Basic " + BBCallConst.BASIC_AUTH_ENCODED_STRING).equals(auth)) {
				sendError(exchange, 401, "Unauthorized");
				return;
			}

			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			Map<String, String> params = readParams(exchange);

			synchronized (this) {
				if (path.equals("/user/credentials") && method.equals("GET")) {
					getCredentials(exchange, params);
				} else if (path.equals("/balance") && method.equals("GET")) {
					getBalance(exchange, params);
				} else if (path.equals("/rate") && method.equals("GET")) {
					getRate(exchange, params);
				} else if (path.equals("/call/trigger") && method.equals("POST")) {
					triggerCall(exchange, params);
				} else {
					sendError(exchange, 404, "Unknown request: " + method + " " + path);
				}
			}
		} catch (RuntimeException e) {
			sendError(exchange, 500, String.valueOf(e));
		}
	}

	private void getCredentials(HttpExchange exchange, Map<String, String> params) throws IOException {
		Account account = mAccounts.get(params.get("email"));
		if (account == null) {
			sendError(exchange, 404, "No account for this email");
			return;
		}
		if (!account.password.equals(params.get("password"))) {
			sendError(exchange, 401, "Wrong password");
			return;
		}

		JsonObject data = new JsonObject();
		data.addProperty("userId", account.userId);
		data.addProperty("timezone", "UTC");
		data.addProperty("deviceUserName", account.did);
		data.addProperty("deviceExtension", "");
		data.addProperty("serviceLevel", account.serviceLevel);
		data.addProperty("serviceLevelName", "Level " + account.serviceLevel);
		data.addProperty("blocked", false);
		data.addProperty("devicePassword", account.devicePassword);
		data.addProperty("deviceId", account.deviceId);
		sendOk(exchange, data);
	}

	private void getBalance(HttpExchange exchange, Map<String, String> params) throws IOException {
		Account account = findByDid(params.get("nsn"));
		if (account == null) {
			sendError(exchange, 404, "No account for this number");
			return;
		}

		JsonObject data = new JsonObject();
		data.addProperty("balance", account.balance);
		sendOk(exchange, data);
	}

	private void getRate(HttpExchange exchange, Map<String, String> params) throws IOException {
		if (!mAccounts.containsKey(params.get("email"))) {
			sendError(exchange, 404, "No account for this email");
			return;
		}

		String number = params.get("number");
		if (number == null || !E164.matcher(number).matches()) {
			sendError(exchange, 400, "Number must be in E.164 format");
			return;
		}

		Double rate = findRate(number);
		if (rate == null) {
			sendError(exchange, 404, "No rate for this destination");
			return;
		}

		JsonObject data = new JsonObject();
		data.addProperty("rate", rate);
		sendOk(exchange, data);
	}

	private void triggerCall(HttpExchange exchange, Map<String, String> params) throws IOException {
		Account account = findByDid(params.get("did"));
		if (account == null) {
			sendError(exchange, 404, "No account for this DID");
			return;
		}
		if (!account.password.equals(params.get("password"))) {
			sendError(exchange, 401, "Wrong password");
			return;
		}

		String callbackNumber = params.get("callback_number");
		String destinationNumber = params.get("destination_number");
		if (callbackNumber == null || !E164.matcher(callbackNumber).matches()
				|| destinationNumber == null || !E164.matcher(destinationNumber).matches()) {
			sendError(exchange, 400, "Numbers must be in E.164 format");
			return;
		}

		int serviceLevel;
		int version;
		try {
			serviceLevel = Integer.parseInt(params.get("service_level"));
			version = Integer.parseInt(params.get("version"));
		} catch (NumberFormatException e) {
			sendError(exchange, 400, "Bad service_level or version");
			return;
		}
		if (serviceLevel != account.serviceLevel) {
			sendError(exchange, 400, "Service level does not match the account");
			return;
		}

		if (findRate(callbackNumber) == null || findRate(destinationNumber) == null) {
			sendError(exchange, 404, "No rate for this destination");
			return;
		}
		if (account.balance <= 0) {
			sendError(exchange, 402, "Insufficient balance");
			return;
		}

		mTriggeredCalls.add(new TriggeredCall(account.did, callbackNumber, destinationNumber,
				params.get("origin"), serviceLevel, version));

		JsonObject data = new JsonObject();
		data.addProperty("balance", account.balance);
		sendOk(exchange, data);
	}

	// ==================================================================
	// Helpers
	// ==================================================================

	private Account findByDid(String did) {
		for (Account account : mAccounts.values()) {
			if (account.did.equals(did)) {
				return account;
			}
		}
		return null;
	}

	private Double findRate(String e164Number) {
		String digits = e164Number.substring(1);
		for (int len = digits.length(); len > 0; len--) {
			Double rate = mRates.get(digits.substring(0, len));
			if (rate != null) {
				return rate;
			}
		}
		return null;
	}

	/**
	 * Query parameters, plus the form-encoded body of a POST.
	 */
	private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);

		if (exchange.getRequestMethod().equals("POST")) {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void sendOk(HttpExchange exchange, JsonObject data) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("status", "ok");
		body.add("data", data);
		send(exchange, 200, body);
	}

	private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("status", "error");
		body.addProperty("message", message);
		send(exchange, code, body);
	}

	private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
		byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
