/*
 * Stand-in for the transit server that the app calls at http://203.0.113.10, which can't be had
 * here. It serves the app's API (/api/v1/...) on 127.0.0.1 from a data file of its own
 * (stubs/transit/data.json, or another one): stations; routes with their direction points and the
 * stations each passes; buses with route, plate number, name, speed (whole km/h; a bus without one
 * stands still and is sent without it), status and "start", the km along the route where the bus
 * is when the server starts. Answers are computed: each bus runs round its route's points (from
 * the last back to the first) at its speed as the clock goes on, and a station's
 * vehicles are the buses on the routes that pass it, each with eta, the whole minutes it needs at
 * its speed to reach the station along the route (-1 for a bus standing still). An unknown code
 * answers 404. The app reaches it through the JVM's HTTP proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort), which sends "GET http://203.0.113.10/api/v1/... HTTP/1.1" here; requests are
 * answered by their path.
 */
package transit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransitServer {

    private static final double EARTH_RADIUS_KM = 6371;

    private final JSONObject data;
    private final LongSupplier clock;
    private final long startMillis;
    private HttpServer server;

    /** Serves the data given as JSON, moving the buses by the clock's milliseconds. */
    public TransitServer(String json, LongSupplier clock) throws JSONException {
        data = new JSONObject(json);
        this.clock = clock;
        startMillis = clock.getAsLong();
    }

    /** Starts on the given port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        try {
            answer = answer(exchange.getRequestURI().getPath());
        } catch (JSONException e) {
            answer = null;
        }
        byte[] body = String.valueOf(answer == null ? "{\"message\":\"not found\"}" : answer)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to a path, or null where there is none. */
    private Object answer(String path) throws JSONException {
        String[] part = path.split("/");
        if (part.length < 5 || !part[1].equals("api") || !part[2].equals("v1")) {
            return null;
        }
        String code = part[part.length - 1];
        String what = part.length == 5 ? part[3] : part[3] + "/" + part[4];
        switch (what) {
            case "bus-station":
                return code.equals("all") ? data.getJSONArray("stations") : find("stations", code);
            case "route":
                if (code.equals("all")) {
                    JSONArray routes = new JSONArray();
                    for (int i = 0; i < data.getJSONArray("routes").length(); i++) {
                        JSONObject route = data.getJSONArray("routes").getJSONObject(i);
                        routes.put(new JSONObject().put("code", route.get("code")).put("name", route.get("name")));
                    }
                    return routes;
                }
                JSONObject route = find("routes", code);
                return route == null ? null : new JSONObject().put("code", route.get("code"))
                        .put("name", route.get("name")).put("direction", route.get("direction"));
            case "vehicle":
                return code.equals("all") ? vehicles(null) : null;
            case "vehicle/bus-station":
                JSONObject station = find("stations", code);
                return station == null ? null : new JSONObject().put("vehicles", vehicles(station));
            default:
                return null;
        }
    }

    private JSONObject find(String list, String code) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("code").equals(code)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** Every bus where it is now; for a station, only the buses whose route passes it, with eta. */
    private JSONArray vehicles(JSONObject station) throws JSONException {
        JSONArray vehicles = new JSONArray();
        JSONArray buses = data.getJSONArray("buses");
        double hours = (clock.getAsLong() - startMillis) / 3600000.0;
        for (int i = 0; i < buses.length(); i++) {
            JSONObject bus = buses.getJSONObject(i);
            JSONObject route = find("routes", bus.getString("route"));
            JSONArray points = route.getJSONArray("direction");
            double[] km = kilometres(points);
            double length = km[km.length - 1];
            String speedText = bus.optString("speed", null);
            int speed = speedText == null ? 0 : Integer.parseInt(speedText);
            double at = (bus.optDouble("start", 0) + speed * hours) % length;
            int segment = 1;
            while (segment < km.length - 1 && km[segment] < at) {
                segment++;
            }
            double fraction = (at - km[segment - 1]) / (km[segment] - km[segment - 1]);
            JSONObject from = points.getJSONObject(segment - 1);
            JSONObject to = points.getJSONObject(segment);
            JSONObject vehicle = new JSONObject().put("code", bus.get("code")).put("name", bus.get("name"))
                    .put("latitude", from.getDouble("latitude") * (1 - fraction) + to.getDouble("latitude") * fraction)
                    .put("longitude", from.getDouble("longitude") * (1 - fraction) + to.getDouble("longitude") * fraction)
                    .put("speed", speedText).put("status", bus.get("status"));
            if (station == null) {
                vehicles.put(vehicle);
            } else if (passes(route, station.getString("code"))) {
                double ahead = ((stationKm(station, points, km) - at) % length + length) % length;
                vehicles.put(vehicle.put("plateNumber", bus.get("plateNumber"))
                        .put("eta", speed == 0 ? -1 : Math.round(ahead / speed * 60)));
            }
        }
        return vehicles;
    }

    private static boolean passes(JSONObject route, String stationCode) throws JSONException {
        JSONArray stations = route.getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getString(i).equals(stationCode)) {
                return true;
            }
        }
        return false;
    }

    /** The distance along the route, from its first point, to the route point nearest the station. */
    private static double stationKm(JSONObject station, JSONArray points, double[] km) throws JSONException {
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < points.length(); i++) {
            double d = distance(station, points.getJSONObject(i));
            if (d < best) {
                best = d;
                nearest = i;
            }
        }
        return km[nearest];
    }

    /** The distance from the first point to each point, in km. */
    private static double[] kilometres(JSONArray points) throws JSONException {
        double[] km = new double[points.length()];
        for (int i = 1; i < km.length; i++) {
            km[i] = km[i - 1] + distance(points.getJSONObject(i - 1), points.getJSONObject(i));
        }
        return km;
    }

    /** Great-circle distance in km between two objects with latitude and longitude. */
    private static double distance(JSONObject a, JSONObject b) throws JSONException {
        double lat1 = Math.toRadians(a.getDouble("latitude"));
        double lat2 = Math.toRadians(b.getDouble("latitude"));
        double dLon = Math.toRadians(b.getDouble("longitude") - a.getDouble("longitude"));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }
}
