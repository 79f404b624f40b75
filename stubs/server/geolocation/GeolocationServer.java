/*
 * Stands for the geolocation gateway that GeofencingService reports to (<serverUrl>/gw/api/geolocation/...),
 * which can't be had. Only tests start it (stubs/server is a test source root, added by build-helper's
 * add-test-source), on 127.0.0.1 at a free port. It keeps the events registered with it, answers the
 * list by the caller's position and radius, and records the push requests (the real gateway would
 * then send the push), in the JSON that app.geolocation.LocationClient and
 * kr.co.zenmedor.lib.geofencing.network.LocationsResponse read:
 *   POST /gw/api/geolocation/lists  {cuid,lat,lng,radius} -> {"HEAD":{"CODE":"200"},"BODY":{"MESSAGE":..,"LOCATIONS":[..]}}
 *   POST /gw/api/geolocation/pushes {cuid,eventId}        -> {"HEAD":{"CODE":"200"},"BODY":{"MESSAGE":..}}
 * While set unavailable it answers 503, as a gateway under maintenance does.
 */
package geolocation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeolocationServer {

	public static final String LISTS = "/gw/api/geolocation/lists";
	public static final String PUSHES = "/gw/api/geolocation/pushes";

	private static final double EARTH_RADIUS_M = 6371008.8;

	/** One location-based event: where, when it runs ("yyyy-MM-dd HH:mm"), when pushes may go ("HH:mm"), how often. */
	public static final class Event {
		final String id;
		final double lat, lng;
		final String eventStart, eventEnd, pushStart, pushEnd;
		final int pushPeriod;

		public Event(String id, double lat, double lng, String eventStart, String eventEnd, String pushStart, String pushEnd, int pushPeriod) {
			this.id = id;
			this.lat = lat;
			this.lng = lng;
			this.eventStart = eventStart;
			this.eventEnd = eventEnd;
			this.pushStart = pushStart;
			this.pushEnd = pushEnd;
			this.pushPeriod = pushPeriod;
		}

		JSONObject toJson() throws JSONException {
			return new JSONObject().put("LAT", lat).put("LNG", lng).put("EVENT_ID", id)
					.put("EVENT_START_DATE", eventStart).put("EVENT_END_DATE", eventEnd)
					.put("PUSH_START_TIME", pushStart).put("PUSH_END_TIME", pushEnd).put("PUSH_PERIOD", pushPeriod);
		}
	}

	private final HttpServer server;
	private final List<Event> events = new CopyOnWriteArrayList<>();
	private final List<JSONObject> listRequests = new CopyOnWriteArrayList<>();
	private final List<JSONObject> pushRequests = new CopyOnWriteArrayList<>();
	private volatile boolean available = true;

	public GeolocationServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(LISTS, exchange -> handle(exchange, true));
		server.createContext(PUSHES, exchange -> handle(exchange, false));
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void addEvent(Event event) {
		events.add(event);
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/** The list requests received, in order (bodies as sent). */
	public List<JSONObject> listRequests() {
		return new ArrayList<>(listRequests);
	}

	/** The push requests received, in order (bodies as sent). */
	public List<JSONObject> pushRequests() {
		return new ArrayList<>(pushRequests);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange, boolean list) throws IOException {
		int status;
		JSONObject reply;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
				reply = reply(status, "METHOD_NOT_ALLOWED");
			} else if (!available) {
				status = 503;
				reply = reply(status, "SERVICE_UNAVAILABLE");
			} else {
				JSONObject request = new JSONObject(read(exchange.getRequestBody()));
				(list ? listRequests : pushRequests).add(request);
				reply = list ? answerList(request) : answerPush(request);
				status = reply.getJSONObject("HEAD").getInt("CODE");
			}
		} catch (JSONException e) {
			status = 400;
			reply = reply(status, "BAD_REQUEST " + e.getMessage());
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answerList(JSONObject request) throws JSONException {
		request.getString("cuid");
		double lat = request.getDouble("lat");
		double lng = request.getDouble("lng");
		int radius = request.getInt("radius");
		JSONArray locations = new JSONArray();
		for (Event event : events) {
			if (distance(lat, lng, event.lat, event.lng) <= radius) {
				locations.put(event.toJson());
			}
		}
		JSONObject reply = reply(200, "SUCCESS");
		reply.getJSONObject("BODY").put("LOCATIONS", locations);
		return reply;
	}

	private JSONObject answerPush(JSONObject request) throws JSONException {
		request.getString("cuid");
		String eventId = request.getString("eventId");
		for (Event event : events) {
			if (event.id.equals(eventId)) {
				return reply(200, "SUCCESS");
			}
		}
		return reply(404, "NO_SUCH_EVENT");
	}

	private static JSONObject reply(int code, String message) {
		try {
			return new JSONObject().put("HEAD", new JSONObject().put("CODE", String.valueOf(code)))
					.put("BODY", new JSONObject().put("MESSAGE", message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
