/*
 * Stand-in for the restaurant's waitlist web service, which can't be had here. A small HTTP server
 * on 127.0.0.1 (a free port), started in-process by the tests, serving only what the app calls:
 * the customers POST, the wait party GET and DELETE, and the Table Talk message POST. The
 * restaurant's side (adding and seating parties, reading what arrived) is plain Java methods.
 */
package waitlist;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitlistServer {

	/** A wait party of the restaurant's queue. */
	public static class Party {
		public final String name;
		public final int quotedMinutes;
		final long joinedAt = System.currentTimeMillis();
		public String reservationStatus = "NOT SEATED";

		Party(String name, int quotedMinutes) {
			this.name = name;
			this.quotedMinutes = quotedMinutes;
		}
	}

	private final HttpServer server;
	private int nextKey = 1;
	/** Customers by email, each with the key it was given. */
	private final Map<String, JSONObject> customers = new LinkedHashMap<>();
	/** Parties by key, in the order they joined. */
	private final Map<String, Party> parties = new LinkedHashMap<>();
	private final List<Map<String, String>> messages = new ArrayList<>();

	public WaitlistServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/v1/restaurants/", this::restaurants);
		server.createContext("/sendMessageToRestaurantFromCustomer.php", this::message);
		server.start();
	}

	/** http://127.0.0.1:PORT, for the app's "servicesUrl" and "apiUrl" settings. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String addWaitParty(String name, int quotedMinutes) {
		String key = newKey();
		parties.put(key, new Party(name, quotedMinutes));
		return key;
	}

	public synchronized void seat(String key) {
		parties.get(key).reservationStatus = "SEATED";
	}

	public synchronized Party party(String key) {
		return parties.get(key);
	}

	public synchronized List<JSONObject> customers() {
		return new ArrayList<>(customers.values());
	}

	public synchronized List<Map<String, String>> messages() {
		return new ArrayList<>(messages);
	}

	private String newKey() {
		return "K" + nextKey++;
	}

	private synchronized void restaurants(HttpExchange exchange) throws IOException {
		// /api/v1/restaurants/{restaurantID}/customers or /api/v1/restaurants/{restaurantID}/waitparties/{key}
		String[] path = exchange.getRequestURI().getPath().split("/");
		String method = exchange.getRequestMethod();
		if (path.length == 6 && path[5].equals("customers") && method.equals("POST")) {
			addCustomer(exchange, path[4]);
		} else if (path.length == 7 && path[5].equals("waitparties") && parties.containsKey(path[6])) {
			if (method.equals("GET")) {
				getWaitParty(exchange, path[6]);
			} else if (method.equals("DELETE")) {
				deleteWaitParty(exchange, path[6]);
			} else {
				answer(exchange, 405, "");
			}
		} else {
			answer(exchange, 404, "");
		}
	}

	private void addCustomer(HttpExchange exchange, String restaurantID) throws IOException {
		try {
			JSONObject customer = new JSONObject(body(exchange));
			boolean complete = restaurantID.equals(customer.optString("restaurantID"));
			for (String field : new String[] {"apiKey", "firstName", "lastName", "email", "phone"}) {
				complete &= !customer.optString(field).trim().isEmpty();
			}
			if (!complete) {
				answer(exchange, 200, new JSONObject().put("success", false)
						.put("message", "restaurantID, apiKey, firstName, lastName, email and phone are required.").toString());
				return;
			}
			JSONObject known = customers.get(customer.getString("email"));
			customer.put("key", known != null ? known.getString("key") : newKey());
			customers.put(customer.getString("email"), customer);
			answer(exchange, 201, new JSONObject().put("success", true)
					.put("result", new JSONObject().put("key", customer.getString("key"))).toString());
		} catch (JSONException e) {
			answer(exchange, 400, "");
		}
	}

	private void getWaitParty(HttpExchange exchange, String key) throws IOException {
		Party party = parties.get(key);
		int position = 1;
		for (Map.Entry<String, Party> entry : parties.entrySet()) {
			if (entry.getKey().equals(key)) {
				break;
			}
			if (entry.getValue().reservationStatus.equals("NOT SEATED")) {
				position++;
			}
		}
		long waited = (System.currentTimeMillis() - party.joinedAt) / 60000;
		try {
			answer(exchange, 200, new JSONArray().put(new JSONObject()
					.put("status", "OK")
					.put("reservationStatus", party.reservationStatus)
					.put("positionInQueue", position)
					.put("maxQuotedWaitTime", party.quotedMinutes)
					.put("remainingWaitTime", Math.max(0, party.quotedMinutes - waited))).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void deleteWaitParty(HttpExchange exchange, String key) throws IOException {
		String status = "OK";
		if (parties.get(key).reservationStatus.equals("NOT SEATED")) {
			parties.remove(key);
		} else {
			status = "Reservation status is no longer NOT SEATED - Cannot cancel reservation.";
		}
		answer(exchange, 200, "[{\"status\":" + JSONObject.quote(status) + "}]");
	}

	private synchronized void message(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body(exchange).split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], "UTF-8"),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String status = "OK";
		if (form.getOrDefault("message", "").isEmpty()) {
			status = "Message is required.";
		} else {
			messages.add(form);
		}
		answer(exchange, 200, "[{\"status\":" + JSONObject.quote(status) + "}]");
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// Like most web servers, compresses the body for a client that accepts gzip.
		String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (bytes.length > 0 && accepted != null && accepted.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(bytes);
			}
			bytes = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
