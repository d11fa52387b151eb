/*
 * Stand-in for the flight-search, currency, flight-check and booking servers the app calls, which
 * can't be had here. A small working replacement: every answer is computed from the request and
 * the small data set below (airports, airlines, a daily schedule, rates, bag prices). Start it
 * with start(0) for a free local port and point the app at it with
 * -Dalrara.server=http://127.0.0.1:PORT (NetworkManager.SERVER_PROPERTY).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightServer {

    /** code, name, city, UTC offset in hours */
    static final String[][] AIRPORTS = {
        {"PRG", "Prague Vaclav Havel", "Prague", "1"},
        {"LHR", "London Heathrow", "London", "0"},
        {"LGW", "London Gatwick", "London", "0"},
        {"STN", "London Stansted", "London", "0"},
        {"CDG", "Paris Charles de Gaulle", "Paris", "1"},
        {"ORY", "Paris Orly", "Paris", "1"},
        {"FRA", "Frankfurt", "Frankfurt", "1"},
        {"BCN", "Barcelona El Prat", "Barcelona", "1"},
        {"FCO", "Rome Fiumicino", "Rome", "1"},
        {"JFK", "New York John F. Kennedy", "New York", "-5"},
        {"EWR", "New York Newark", "New York", "-5"},
        {"VIE", "Vienna", "Vienna", "1"},
    };

    /** code, name, colour, baggage */
    static final String[][] AIRLINES = {
        {"BW", "Bluewing", "#1E6FC8", "1x 23 kg"},
        {"RJ", "Redjet", "#C62828", "1x 20 kg"},
        {"GL", "Greenline", "#2E7D32", "1x 23 kg"},
        {"SA", "Sunair", "#F9A825", "hand baggage only"},
    };

    /** from, to, airline, flight number, duration in minutes; flown both ways every day */
    static final String[][] ROUTES = {
        {"PRG", "LHR", "BW", "100", "125"}, {"PRG", "LGW", "RJ", "200", "120"},
        {"PRG", "STN", "SA", "300", "115"}, {"PRG", "CDG", "GL", "400", "110"},
        {"PRG", "FRA", "BW", "500", "70"}, {"FRA", "LHR", "GL", "600", "95"},
        {"FRA", "CDG", "RJ", "700", "80"}, {"FRA", "JFK", "BW", "800", "520"},
        {"PRG", "BCN", "SA", "900", "150"}, {"FRA", "BCN", "GL", "110", "125"},
        {"PRG", "FCO", "RJ", "120", "115"}, {"FRA", "ORY", "SA", "130", "80"},
        {"LHR", "JFK", "GL", "140", "480"}, {"VIE", "FRA", "RJ", "150", "85"},
    };

    /** departures in the origin's local time, minutes after midnight */
    static final int[] DEPARTURES = {6 * 60 + 10, 12 * 60 + 40, 18 * 60 + 5};

    static final Map<String, Double> RATES = new LinkedHashMap<>();
    static {
        RATES.put("EUR", 1.0);
        RATES.put("USD", 0.92);
        RATES.put("GBP", 1.17);
        RATES.put("CZK", 0.04);
        RATES.put("PLN", 0.23);
    }

    static final double BAG_1 = 25.0;
    static final double BAG_2 = 45.0;
    static final String SELLER = "AlraRa";
    static final String[] OTHER_SELLERS = {"FlyShop", "TicketHub"};
    static final int MIN_CONNECTION_MIN = 45;

    private final HttpServer http;
    private final Map<String, JSONObject> requests = new HashMap<>();
    private final Map<String, Integer> polls = new HashMap<>();
    private int bookings = 0;

    private FlightServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 at the port, 0 for a free one. */
    public static FlightServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        FlightServer server = new FlightServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FlightServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Flight server stand-in at " + server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/autocompleteV2.php")) {
                send(ex, 200, autocomplete(query.get("term")).toString());
            } else if (path.equals("/api/search-locations/")) {
                send(ex, 200, searchLocations(body(ex)).toString());
            } else if (path.equals("/ajax-infos/get/")) {
                send(ex, 200, infos(body(ex)).toString());
            } else if (path.equals("/api/create_request")) {
                send(ex, 200, createRequest(body(ex)).toString());
            } else if (path.equals("/api/get_results")) {
                JSONObject results = getResults(body(ex).getString("requestId"));
                send(ex, results == null ? 404 : 200, String.valueOf(results));
            } else if (path.startsWith("/rates/") && RATES.containsKey(path.substring(7))) {
                send(ex, 200, new JSONObject().put("value", RATES.get(path.substring(7))).toString());
            } else if (path.equals("/api/v0.1/check_flights")) {
                send(ex, 200, checkFlights(query).toString());
            } else if (path.equals("/api/v0.1/save_booking")) {
                send(ex, 200, saveBooking(body(ex)).toString());
            } else if (path.startsWith("/images/airlines/") && airline(path.substring(17).replace(".png", "")) != null) {
                ex.getResponseHeaders().add("Content-Type", "image/png");
                byte[] png = png(64, 32, Integer.parseInt(airline(path.substring(17).replace(".png", ""))[2].substring(1), 16));
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException | ParseException | RuntimeException e) {
            send(ex, 400, "{\"error\":" + JSONObject.quote("bad request: " + e) + "}");
        }
    }

    // ---------------------------------------------------------------- places

    static String[] airport(String code) {
        for (String[] a : AIRPORTS) if (a[0].equalsIgnoreCase(code)) return a;
        return null;
    }

    static String[] airline(String code) {
        for (String[] a : AIRLINES) if (a[0].equals(code)) return a;
        return null;
    }

    static List<String> cityAirports(String city) {
        List<String> codes = new ArrayList<>();
        for (String[] a : AIRPORTS) if (a[2].equalsIgnoreCase(city)) codes.add(a[0]);
        return codes;
    }

    /** Cities whose name, and airports whose code or name, start with the term. */
    static JSONArray autocomplete(String term) throws JSONException {
        JSONArray out = new JSONArray();
        String t = term == null ? "" : term.trim().toLowerCase(Locale.US);
        if (t.isEmpty()) return out;
        List<String> cities = new ArrayList<>();
        for (String[] a : AIRPORTS) {
            if (a[2].toLowerCase(Locale.US).startsWith(t) && !cities.contains(a[2])) {
                cities.add(a[2]);
                List<String> codes = cityAirports(a[2]);
                out.put(new JSONObject().put("name", a[2] + " (all airports)").put("type", "city")
                        .put("airports", String.join(";", codes)).put("airportsCount", codes.size()));
            }
        }
        for (String[] a : AIRPORTS) {
            if (a[0].toLowerCase(Locale.US).startsWith(t) || a[1].toLowerCase(Locale.US).startsWith(t)) {
                out.put(new JSONObject().put("name", a[1] + " (" + a[0] + ")").put("type", "airport")
                        .put("airports", a[0]).put("airportsCount", 1));
            }
        }
        return out;
    }

    /** A query is found when it is an airport code, a city name, or the start of one. */
    static JSONObject searchLocations(JSONObject body) throws JSONException {
        JSONArray queries = body.getJSONArray("queries");
        JSONArray locations = new JSONArray();
        for (int i = 0; i < queries.length(); i++) {
            String q = queries.getString(i);
            JSONObject loc = new JSONObject().put("query", q);
            String[] byCode = airport(q);
            String start = q.trim().toLowerCase(Locale.US);
            String city = null;
            for (String[] a : AIRPORTS) {
                if (city == null && !start.isEmpty() && a[2].toLowerCase(Locale.US).startsWith(start)) city = a[2];
            }
            if (byCode != null) {
                loc.put("status", "found").put("type", "airport").put("label", byCode[1] + " (" + byCode[0] + ")")
                        .put("airports", new JSONArray().put(byCode[0]));
            } else if (city != null) {
                loc.put("status", "found").put("type", "city").put("label", city)
                        .put("airports", new JSONArray(cityAirports(city)));
            } else {
                loc.put("status", "not_found");
            }
            locations.put(loc);
        }
        return new JSONObject().put("locations", locations);
    }

    static JSONObject infos(JSONObject body) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray airports = body.optJSONArray("airport");
        if (airports != null) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < airports.length(); i++) {
                String[] a = airport(airports.getString(i));
                if (a != null) list.put(new JSONObject().put("code", a[0]).put("biggestCityName", a[2]));
            }
            out.put("airport", list);
        }
        JSONArray airlines = body.optJSONArray("airline");
        if (airlines != null) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < airlines.length(); i++) {
                String[] a = airline(airlines.getString(i));
                if (a != null) {
                    list.put(new JSONObject().put("code", a[0]).put("name", a[1])
                            .put("logoUrl", "http://www.flightsearch.example/images/airlines/" + a[0] + ".png")
                            .put("baggage", a[3]).put("logoCardBackgroundColor", a[2]));
                }
            }
            out.put("airline", list);
        }
        return out;
    }

    // ---------------------------------------------------------------- schedule

    /** One flown leg on one day; times in seconds. */
    static class Leg {
        String from, to, airline, number, day;
        long depUtc, depLocal, arrUtc, arrLocal;
        double fare;

        String id() {
            return airline + number + "-" + depUtc;
        }

        /** What the booking servers call the leg: flight and local departure, "BW100@2027-01-20T06:10". */
        String bookingId() {
            return airline + number + "@" + formatLocal(depLocal);
        }
    }

    static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String formatLocal(long localSec) {
        return utcFormat("yyyy-MM-dd'T'HH:mm").format(localSec * 1000);
    }

    static int offset(String code) {
        return Integer.parseInt(airport(code)[3]) * 3600;
    }

    /** The legs from an airport that leave on a local day (yyyy-MM-dd). */
    static List<Leg> legsFrom(String from, String day) throws ParseException {
        long midnightLocal = utcFormat("yyyy-MM-dd").parse(day).getTime() / 1000;
        List<Leg> legs = new ArrayList<>();
        for (String[] r : ROUTES) {
            for (int dir = 0; dir < 2; dir++) {
                String a = dir == 0 ? r[0] : r[1];
                String b = dir == 0 ? r[1] : r[0];
                if (!a.equals(from)) continue;
                for (int k = 0; k < DEPARTURES.length; k++) {
                    Leg leg = new Leg();
                    leg.from = a;
                    leg.to = b;
                    leg.airline = r[2];
                    leg.number = String.valueOf(Integer.parseInt(r[3]) + dir * 50 + k * 2);
                    leg.day = day;
                    leg.depLocal = midnightLocal + DEPARTURES[k] * 60L + dir * 1800;
                    leg.depUtc = leg.depLocal - offset(a);
                    leg.arrUtc = leg.depUtc + Long.parseLong(r[4]) * 60;
                    leg.arrLocal = leg.arrUtc + offset(b);
                    leg.fare = Math.round(Long.parseLong(r[4]) * 0.6 + 20 + k * 7 + dir * 3);
                    legs.add(leg);
                }
            }
        }
        return legs;
    }

    /** Finds a leg by its booking id, or null. */
    static Leg legByBookingId(String bookingId) {
        try {
            String day = bookingId.substring(bookingId.indexOf('@') + 1, bookingId.indexOf('T'));
            for (String[] a : AIRPORTS) {
                for (Leg leg : legsFrom(a[0], day)) if (leg.bookingId().equals(bookingId)) return leg;
            }
        } catch (ParseException | RuntimeException e) {
            // not a booking id of this schedule
        }
        return null;
    }

    /** Direct and one-stop itineraries between the airport lists on the day. */
    static List<List<Leg>> itineraries(String origins, String destinations, String day) throws ParseException {
        List<List<Leg>> out = new ArrayList<>();
        List<String> to = List.of(destinations.split(","));
        for (String from : origins.split(",")) {
            if (airport(from) == null) continue;
            for (Leg first : legsFrom(from, day)) {
                if (to.contains(first.to)) {
                    out.add(List.of(first));
                } else if (!List.of(origins.split(",")).contains(first.to)) {
                    String arrDay = utcFormat("yyyy-MM-dd").format(first.arrLocal * 1000);
                    for (Leg second : legsFrom(first.to, arrDay)) {
                        if (to.contains(second.to) && second.depUtc - first.arrUtc >= MIN_CONNECTION_MIN * 60) {
                            out.add(List.of(first, second));
                        }
                    }
                }
            }
        }
        return out;
    }

    static double fare(List<Leg> legs) {
        double sum = 0;
        for (Leg leg : legs) sum += leg.fare;
        return sum;
    }

    // ---------------------------------------------------------------- search

    JSONObject createRequest(JSONObject body) throws JSONException {
        synchronized (requests) {
            String id = "R" + (requests.size() + 1);
            requests.put(id, body);
            polls.put(id, 0);
            return new JSONObject().put("requestId", id);
        }
    }

    /** The query's days, widened by 3 on each side when flexDate is set. */
    static List<String> queryDays(JSONObject query, String fromKey, String toKey) throws JSONException, ParseException {
        SimpleDateFormat f = utcFormat("yyyy-MM-dd");
        long widen = query.optBoolean("flexDate") ? 3 * 86400000L : 0;
        long last = f.parse(query.getString(toKey)).getTime() + widen;
        List<String> days = new ArrayList<>();
        for (long t = f.parse(query.getString(fromKey)).getTime() - widen; t <= last; t += 86400000L) days.add(f.format(t));
        return days;
    }

    /**
     * The first poll sends every segment and the even combinations with only the bookable offer,
     * done false; the second sends all combinations with all offers, done true.
     */
    JSONObject getResults(String requestId) throws JSONException, ParseException {
        JSONObject query;
        int poll;
        synchronized (requests) {
            query = requests.get(requestId);
            if (query == null) return null;
            poll = polls.get(requestId) + 1;
            polls.put(requestId, poll);
        }
        boolean last = poll >= 2;
        boolean oneWay = !query.has("inboundDateFrom");
        Map<String, Leg> segments = new LinkedHashMap<>();
        List<List<Leg>> outbound = new ArrayList<>();
        for (String day : queryDays(query, "outboundDateFrom", "outboundDateTo")) {
            outbound.addAll(itineraries(query.getString("origins"), query.getString("destinations"), day));
        }
        List<List<Leg>> inbound = new ArrayList<>();
        if (!oneWay) {
            for (String day : queryDays(query, "inboundDateFrom", "inboundDateTo")) {
                inbound.addAll(itineraries(query.getString("destinations"), query.getString("origins"), day));
            }
        }
        JSONArray combinations = new JSONArray();
        for (int i = 0; i < outbound.size(); i++) {
            if (!last && i % 2 == 1) continue;
            List<Leg> out = outbound.get(i);
            if (oneWay) {
                addOffers(combinations, out, null, fare(out), last);
            } else {
                JSONObject combination = new JSONObject().put("id", segmentIds(out));
                JSONArray inbounds = new JSONArray();
                for (List<Leg> back : inbound) {
                    if (back.get(0).depUtc <= out.get(out.size() - 1).arrUtc) continue;
                    for (Leg leg : back) segments.put(leg.id(), leg);
                    addOffers(inbounds, back, out, fare(out) + fare(back), last);
                }
                if (inbounds.length() == 0) continue; // no way back after it: no round trip
                combinations.put(combination.put("inbound", inbounds));
            }
            for (Leg leg : out) segments.put(leg.id(), leg);
        }
        JSONArray segmentArray = new JSONArray();
        for (Leg leg : segments.values()) {
            segmentArray.put(new JSONObject().put("id", leg.id()).put("origin", leg.from).put("destination", leg.to)
                    .put("airlineCode", leg.airline).put("flight_id", leg.airline + leg.number)
                    .put("departureDateTime", leg.depLocal).put("departureDateTimeUTC", leg.depUtc)
                    .put("arrivalDateTime", leg.arrLocal).put("arrivalDateTimeUTC", leg.arrUtc));
        }
        JSONObject results = new JSONObject().put("segments", segmentArray).put("combinations", combinations);
        return new JSONObject().put("done", last).put("results", results);
    }

    static JSONArray segmentIds(List<Leg> legs) {
        JSONArray ids = new JSONArray();
        for (Leg leg : legs) ids.put(leg.id());
        return ids;
    }

    /**
     * One entry per offer of an itinerary: the bookable one at the fare, with the legs' booking
     * ids (the outbound legs first on a return), and the other sellers with a URL: the first a
     * little cheaper, the second a little dearer.
     */
    static void addOffers(JSONArray into, List<Leg> legs, List<Leg> outboundLegs, double price, boolean allSellers) throws JSONException {
        JSONArray bookingIds = new JSONArray();
        if (outboundLegs != null) for (Leg leg : outboundLegs) bookingIds.put(leg.bookingId());
        for (Leg leg : legs) bookingIds.put(leg.bookingId());
        double hours = (legs.get(legs.size() - 1).arrUtc - legs.get(0).depUtc) / 3600.0;
        double score = Math.round(10000.0 / (price + 10 * hours)) / 10.0;
        into.put(new JSONObject().put("id", segmentIds(legs)).put("price", price).put("display_score", score)
                .put("name", SELLER).put("url", JSONObject.NULL).put("bookable", true).put("booking_id", bookingIds));
        if (!allSellers) return;
        for (int s = 0; s < OTHER_SELLERS.length; s++) {
            into.put(new JSONObject().put("id", segmentIds(legs)).put("price", s == 0 ? price - 2 : price + 5).put("display_score", score - 1 - s)
                    .put("name", OTHER_SELLERS[s]).put("url", "http://www.flightsearch.example/go/" + OTHER_SELLERS[s] + "?legs=" + legs.get(0).id())
                    .put("bookable", false).put("booking_id", new JSONArray()));
        }
    }

    // ---------------------------------------------------------------- booking

    /** The legs of comma-separated booking ids; null when one is unknown or already departed. */
    static List<Leg> bookableLegs(List<String> bookingIds) {
        List<Leg> legs = new ArrayList<>();
        for (String id : bookingIds) {
            Leg leg = legByBookingId(id.trim());
            if (leg == null || leg.depUtc * 1000 < System.currentTimeMillis()) return null;
            legs.add(leg);
        }
        return legs.isEmpty() ? null : legs;
    }

    static double bagPrice(int bags) {
        return bags <= 0 ? 0 : bags == 1 ? BAG_1 : BAG_1 + (bags - 1) * (BAG_2 - BAG_1);
    }

    static JSONObject checkFlights(Map<String, String> query) throws JSONException {
        int persons = Integer.parseInt(query.getOrDefault("pnum", "1"));
        int bags = Math.max(0, Integer.parseInt(query.getOrDefault("bnum", "0")));
        List<Leg> legs = bookableLegs(List.of(query.getOrDefault("flights", "").split(",")));
        JSONObject out = new JSONObject().put("flights_invalid", legs == null).put("flights_checked", legs != null);
        double one = legs == null ? 0 : fare(legs);
        return out.put("one_passenger", one).put("total", one * Math.max(persons, 1) + bagPrice(bags))
                .put("luggage", legs == null ? "" : "[55,40,20,10,23]") // no baggage rules for unknown flights
                .put("bags_price", new JSONObject().put("1", BAG_1).put("2", BAG_2));
    }

    JSONObject saveBooking(JSONObject body) throws JSONException {
        JSONArray flights = body.getJSONArray("flights");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < flights.length(); i++) ids.add(flights.getString(i));
        List<Leg> legs = bookableLegs(ids);
        if (legs == null) return new JSONObject().put("status", "error").put("msg", "The flights can no longer be booked.");
        JSONArray passengers = body.getJSONArray("passengers");
        if (passengers.length() == 0) return new JSONObject().put("status", "error").put("msg", "No passengers.");
        for (int i = 0; i < passengers.length(); i++) {
            JSONObject p = passengers.getJSONObject(i);
            if (p.optString("name").isEmpty() || p.optString("surname").isEmpty() || p.optString("cardno").isEmpty()) {
                return new JSONObject().put("status", "error").put("msg", "Passenger " + (i + 1) + " is incomplete.");
            }
            if (p.getLong("expiration") * 1000 < System.currentTimeMillis()) {
                return new JSONObject().put("status", "error").put("msg", "The document of passenger " + (i + 1) + " has expired.");
            }
        }
        if (passengers.getJSONObject(0).optString("email").isEmpty()) {
            return new JSONObject().put("status", "error").put("msg", "The first passenger needs an e-mail.");
        }
        double total = fare(legs) * passengers.length() + bagPrice(body.optInt("bags"));
        if (Math.abs(body.getDouble("price") - total) > 0.01 * total) {
            return new JSONObject().put("status", "error").put("msg", "The price is now " + total + " EUR.");
        }
        synchronized (this) {
            bookings++;
            return new JSONObject().put("status", "ok").put("booking_id", "BK" + (1000 + bookings));
        }
    }

    // ---------------------------------------------------------------- http

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A w x h PNG of one solid colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) raw.write(row);
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[65536];
        int n = deflater.deflate(buf);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
