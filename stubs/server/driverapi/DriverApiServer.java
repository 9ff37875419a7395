// Stand-in for the school's driver API server (stubs/server), written from the app's calls in
// RetrofitAPI. It runs on 127.0.0.1 for tests and runs, from the seed in seed.json beside it.
package driverapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form-encoded POSTs to {@code <base>/<call>}, JSON answers. Calls that answer a plain string say
 * "success" or, refused, the reason; userLogin and startBus say {"status": ..., "message": ...};
 * a refused list call gets that object too, which the app can't read as a list.
 */
public class DriverApiServer {
    private static final List<String> STRING_CALLS =
            Arrays.asList("updateBusLocation", "stopBus", "updateMobileInfo", "addBusStops");

    /** A trip from startBus to stopBus, with each position the bus reported. */
    public static class Trip {
        public final String busId, routeId, driverId, isArriving;
        public final List<double[]> positions = new ArrayList<>();
        public boolean open = true;

        Trip(String busId, String routeId, String driverId, String isArriving) {
            this.busId = busId;
            this.routeId = routeId;
            this.driverId = driverId;
            this.isArriving = isArriving;
        }
    }

    private static class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }

    private final HttpServer server;
    private final int refreshTime;
    private final JsonArray drivers, buses, stops;
    private final Map<String, Trip> trips = new HashMap<>();
    private final Map<String, String> mobileInfo = new HashMap<>();
    private int nextTrackerId = 101, nextStopId = 1001;

    public DriverApiServer() throws IOException {
        try (InputStream in = DriverApiServer.class.getResourceAsStream("seed.json")) {
            JsonObject seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            refreshTime = seed.get("refreshTime").getAsInt();
            drivers = seed.getAsJsonArray("drivers");
            buses = seed.getAsJsonArray("buses");
            stops = seed.getAsJsonArray("stops");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** What Class_Global.BASE_URL is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/busapp/index.php/Mobile_app_driver/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Trip trip(String busTrackerId) {
        return trips.get(busTrackerId);
    }

    public synchronized String mobileInfo(String driverId) {
        return mobileInfo.get(driverId);
    }

    /** The stops of a route, as getBusStops answers them. */
    public synchronized JsonArray stops(String routeId) {
        JsonArray list = new JsonArray();
        for (JsonElement stop : stops) {
            if (str(stop, "fld_route_id").equals(routeId)) {
                list.add(stop.deepCopy());
            }
        }
        return list;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        JsonElement answer;
        try {
            answer = answer(call, form(exchange.getRequestBody()));
        } catch (Refused e) {
            if (STRING_CALLS.contains(call)) {
                answer = new JsonPrimitive(e.getMessage());
            } else {
                JsonObject failure = new JsonObject();
                failure.addProperty("status", "failure");
                failure.addProperty("message", e.getMessage());
                answer = failure;
            }
        }
        int code = answer == null ? 404 : 200;
        if (answer == null) {
            answer = new JsonPrimitive("No such call: " + call);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to a call, or null for a call this server doesn't serve. */
    private JsonElement answer(String call, Map<String, String> p) throws Refused {
        switch (call) {
            case "userLogin": {
                JsonObject driver = login(p).deepCopy();
                driver.remove("password");
                driver.addProperty("status", "success");
                mobileInfo.put(str(driver, "fld_driver_id"), p.get("mobile_info"));
                return driver;
            }
            case "getBusRouteDetails": {
                JsonObject driver = driver(p, "userId");
                check(str(driver, "fld_org_id").equals(p.get("orgId"))
                        && str(driver, "fld_branch_id").equals(p.get("branchId")), "Unknown organisation or branch");
                return busesOf(p.get("orgId"), p.get("branchId"));
            }
            case "startBus": {
                JsonObject driver = driver(p, "driverId");
                JsonObject bus = bus(p.get("busId"), str(driver, "fld_org_id"), str(driver, "fld_branch_id"));
                route(bus, p.get("routeId"));
                Trip trip = new Trip(p.get("busId"), p.get("routeId"), p.get("driverId"), p.get("isArriving"));
                trip.positions.add(position(p));
                String busTrackerId = String.valueOf(nextTrackerId++);
                trips.put(busTrackerId, trip);
                JsonObject started = new JsonObject();
                started.addProperty("status", "success");
                started.addProperty("busTrackerId", busTrackerId);
                started.addProperty("refreshTime", refreshTime);
                return started;
            }
            case "updateBusLocation": {
                Trip trip = openTrip(p);
                check(trip.busId.equals(p.get("busId")) && trip.routeId.equals(p.get("routeId")), "Not this trip's bus or route");
                trip.positions.add(position(p));
                return new JsonPrimitive("success");
            }
            case "stopBus": {
                Trip trip = openTrip(p);
                trip.positions.add(position(p));
                trip.open = false;
                return new JsonPrimitive("success");
            }
            case "updateMobileInfo": {
                driver(p, "userId");
                mobileInfo.put(p.get("userId"), p.get("mobile_info"));
                return new JsonPrimitive("success");
            }
            case "getBusStops": {
                route(bus(p.get("busId"), p.get("orgId"), p.get("branchId")), p.get("routeId"));
                return stops(p.get("routeId"));
            }
            case "addBusStops":
                return addBusStops(p);
            default:
                return null;
        }
    }

    /** Stops with an id are updated, stops with an empty id are added; all or none. */
    private JsonElement addBusStops(Map<String, String> p) throws Refused {
        boolean driverThere = false;
        for (JsonElement driver : drivers) {
            driverThere |= str(driver, "fld_driver_id").equals(p.get("userId"))
                    && str(driver, "fld_org_id").equals(p.get("orgId")) && str(driver, "fld_branch_id").equals(p.get("branchId"));
        }
        check(driverThere, "Unknown user");
        boolean routeThere = false;
        for (JsonElement bus : busesOf(p.get("orgId"), p.get("branchId"))) {
            routeThere |= hasRoute(bus, p.get("routeId"));
        }
        check(routeThere, "Unknown route");
        JsonArray sent;
        try {
            sent = new JsonParser().parse(String.valueOf(p.get("busStopsJson"))).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Refused("busStopsJson is not a list of stops");
        }
        for (JsonElement stop : sent) {
            try {
                stop.getAsJsonObject().get("fld_latitude").getAsDouble();
                stop.getAsJsonObject().get("fld_longitude").getAsDouble();
            } catch (RuntimeException e) {
                throw new Refused("A stop lacks its position");
            }
            check(!str(stop, "fld_bus_stop_name").isEmpty(), "A stop lacks its name");
            String id = str(stop, "fld_bus_stop_Id");
            check(id.isEmpty() || stopOnRoute(id, p.get("routeId")) != null, "Unknown stop " + id);
        }
        for (JsonElement stop : sent) {
            String id = str(stop, "fld_bus_stop_Id");
            JsonObject saved = id.isEmpty() ? new JsonObject() : stopOnRoute(id, p.get("routeId"));
            if (id.isEmpty()) {
                saved.addProperty("fld_bus_stop_Id", String.valueOf(nextStopId++));
                saved.addProperty("fld_route_id", p.get("routeId"));
                stops.add(saved);
            }
            saved.addProperty("fld_bus_stop_name", str(stop, "fld_bus_stop_name"));
            saved.addProperty("fld_latitude", stop.getAsJsonObject().get("fld_latitude").getAsDouble());
            saved.addProperty("fld_longitude", stop.getAsJsonObject().get("fld_longitude").getAsDouble());
        }
        return new JsonPrimitive("success");
    }

    private JsonObject stopOnRoute(String id, String routeId) {
        for (JsonElement stop : stops) {
            if (str(stop, "fld_bus_stop_Id").equals(id) && str(stop, "fld_route_id").equals(routeId)) {
                return stop.getAsJsonObject();
            }
        }
        return null;
    }

    /** The driver whose user name and Base64 password these are. */
    private JsonObject login(Map<String, String> p) throws Refused {
        for (JsonElement driver : drivers) {
            String password = Base64.getEncoder().encodeToString(str(driver, "password").getBytes(StandardCharsets.UTF_8));
            if (str(driver, "fld_username").equals(p.get("userName")) && password.equals(p.get("password"))) {
                return driver.getAsJsonObject();
            }
        }
        throw new Refused("Invalid username or password");
    }

    /** The logged-in driver, who must be the one that idField names. */
    private JsonObject driver(Map<String, String> p, String idField) throws Refused {
        JsonObject driver = login(p);
        check(str(driver, "fld_driver_id").equals(p.get(idField)), "Not this driver's account");
        return driver;
    }

    private JsonObject bus(String busId, String orgId, String branchId) throws Refused {
        for (JsonElement bus : buses) {
            if (str(bus, "fld_bus_id").equals(busId) && str(bus, "fld_org_id").equals(orgId) && str(bus, "fld_branch_id").equals(branchId)) {
                return bus.getAsJsonObject();
            }
        }
        throw new Refused("Unknown bus");
    }

    private JsonArray busesOf(String orgId, String branchId) {
        JsonArray list = new JsonArray();
        for (JsonElement bus : buses) {
            if (str(bus, "fld_org_id").equals(orgId) && str(bus, "fld_branch_id").equals(branchId)) {
                list.add(bus);
            }
        }
        return list;
    }

    private static boolean hasRoute(JsonElement bus, String routeId) {
        for (JsonElement route : bus.getAsJsonObject().getAsJsonArray("routeDetails")) {
            if (str(route, "fld_route_id").equals(routeId)) {
                return true;
            }
        }
        return false;
    }

    private void route(JsonObject bus, String routeId) throws Refused {
        check(hasRoute(bus, routeId), "Unknown route for this bus");
    }

    private Trip openTrip(Map<String, String> p) throws Refused {
        driver(p, "driverId");
        Trip trip = trips.get(p.get("busTrackerId"));
        check(trip != null && trip.open && trip.driverId.equals(p.get("driverId")), "No open trip");
        return trip;
    }

    private static double[] position(Map<String, String> p) throws Refused {
        try {
            return new double[]{Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude"))};
        } catch (RuntimeException e) {
            throw new Refused("Bad position");
        }
    }

    private static void check(boolean ok, String reason) throws Refused {
        if (!ok) {
            throw new Refused(reason);
        }
    }

    private static String str(JsonElement object, String field) {
        JsonElement value = object.getAsJsonObject().get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
