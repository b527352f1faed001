// Stand-in for the app's backend server and for Google's geocoding and directions web services: an in-memory HTTP server on localhost.
package de.lanlerix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Start: {@code java -cp <classes>:<jackson jars> de.lanlerix.standin.BackendStandIn [port] [seed.json]}
 * (port 8497, seed stubs/de/lanlerix/standin/seed.json from the working directory, else from the
 * class path). Everything lives in memory and is lost when the server stops.
 * <p>
 * Every answer carries the LanlerixTime header ("us" and the server time in microseconds, which
 * TimeService reads). Registration answers the Lanlerix-Token header; every other backend call needs
 * it in the request (401 otherwise). A refusal answers a 4xx status with the body
 * {"errorCode": "SERVER_ERROR", "message": "..."}. Answers are gzipped when the request accepts it.
 * <p>
 * Test hooks (no token): GET /standin/pushes[?device=..|?registration=..][&after=seq] lists the
 * pushes the real backend would have sent, oldest first, each {seq, device, registration, loc-key,
 * params (a JSON string), time}.
 */
public class BackendStandIn {

    static final ObjectMapper MAPPER = new ObjectMapper();
    /** The ErrorCode constant named in refusals. */
    static final String REFUSED = "SERVER_ERROR";
    static final String[] CONSUMER_MESSAGES = {"Here2Minutes", "Late5Minutes", "Late", "Arrived"};
    static final List<String> CONSUMER_SUMMARIES = Arrays.asList("Ok", "NoSpot", "SpotTooSmall", "UnexpectedTimeLimit");
    static final List<String> PROVIDER_SUMMARIES = Arrays.asList("Ok", "NoConsumer", "WrongConsumer");

    private final HttpServer server;
    private final JsonNode seed;
    private final GoogleStandIn google;
    private final SecureRandom random = new SecureRandom();
    private final long started = System.currentTimeMillis();

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** token -> device id, device id -> token, device id -> user id */
    private final Map<String, String> tokenDevice = new HashMap<String, String>();
    private final Map<String, String> deviceToken = new HashMap<String, String>();
    private final Map<String, String> deviceUser = new HashMap<String, String>();
    private final Map<String, String> pushRegistration = new HashMap<String, String>();
    private final List<ObjectNode> pushes = new ArrayList<ObjectNode>();
    private final Map<String, Lot> lots = new LinkedHashMap<String, Lot>();
    private int counter;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8497;
        start(port, args.length > 1 ? args[1] : null);
        System.out.println("BackendStandIn listening on http://localhost:" + port);
    }

    /** Starts a server on localhost; seedFile may be null for the default seed. */
    public static BackendStandIn start(int port, String seedFile) throws IOException {
        return new BackendStandIn(port, readSeed(seedFile));
    }

    public void stop() {
        server.stop(0);
    }

    private BackendStandIn(int port, JsonNode seed) throws IOException {
        this.seed = seed;
        this.google = new GoogleStandIn(seed);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    private static JsonNode readSeed(String seedFile) throws IOException {
        Path path = Paths.get(seedFile != null ? seedFile : "stubs/de/lanlerix/standin/seed.json");
        if (seedFile != null || Files.exists(path)) {
            return MAPPER.readTree(path.toFile());
        }
        try (InputStream in = BackendStandIn.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("no seed.json: run from the project root or pass its path");
            }
            return MAPPER.readTree(in);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A refused call: HTTP status and a message for the error body. */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, decoded path segments, query parameters and body. */
    static class Call {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, List<String>> query = new HashMap<String, List<String>>();
        final byte[] body;
        User user;
        String device;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath();
            List<String> parts = new ArrayList<String>();
            for (String p : raw.split("/")) {
                if (!p.isEmpty()) {
                    parts.add(URLDecoder.decode(p.replace("+", "%2B"), "UTF-8"));
                }
            }
            this.seg = parts.toArray(new String[0]);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    query.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
                }
            }
            this.body = ex.getRequestBody().readAllBytes();
        }

        String param(String name) {
            List<String> v = query.get(name);
            return v == null ? null : v.get(0);
        }

        double number(String name) {
            try {
                return Double.parseDouble(param(name));
            } catch (RuntimeException e) {
                throw new Refusal(400, "query parameter " + name + " must be a number");
            }
        }

        JsonNode json() {
            try {
                JsonNode n = MAPPER.readTree(body);
                if (n == null || n.isMissingNode()) {
                    throw new Refusal(400, "a JSON body is needed");
                }
                return n;
            } catch (IOException e) {
                throw new Refusal(400, "the body is no JSON: " + e.getMessage());
            }
        }

        boolean is(String m, int length) {
            return method.equals(m) && seg.length == length;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            Call call = new Call(ex);
            if (call.seg.length >= 2 && call.seg[0].equals("maps") && call.seg[1].equals("api")) {
                answer = google.answer(call);
            } else if (call.seg.length >= 1 && call.seg[0].equals("standin")) {
                synchronized (this) {
                    answer = standin(call);
                }
            } else {
                synchronized (this) {
                    answer = backend(call);
                }
            }
        } catch (Refusal r) {
            status = r.status;
            answer = error(r.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error(String.valueOf(e));
        }
        send(ex, status, answer);
    }

    private static ObjectNode error(String message) {
        ObjectNode e = MAPPER.createObjectNode();
        e.put("errorCode", REFUSED);
        e.put("message", message);
        return e;
    }

    private void send(HttpExchange ex, int status, Object answer) throws IOException {
        byte[] data = answer == null ? "{}".getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The value is the millisecond clock times 1000, so its last three digits are always zero
        // and the time has millisecond, not microsecond, resolution.
        ex.getResponseHeaders().set("LanlerixTime", "us" + System.currentTimeMillis() * 1000L);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(data);
            }
            data = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- backend endpoints

    private Object backend(Call c) {
        String[] s = c.seg;
        // registration: PUT /user/device/{os}/{deviceId}?locale=
        if (c.is("PUT", 4) && s[0].equals("user") && s[1].equals("device")) {
            return register(c, s[2], s[3]);
        }
        authenticate(c);
        long now = System.currentTimeMillis();
        for (Lot lot : lots.values()) {
            lot.refresh(now);
        }
        switch (s.length == 0 ? "" : s[0]) {
            case "user":
                if (c.is("GET", 1)) {
                    return c.user.json();
                }
                if (c.is("DELETE", 4) && s[1].equals("device")) {
                    removeDevice(c.user, s[3]);
                    return null;
                }
                break;
            case "device":
                if (s.length == 3 && s[2].equals("push")) {
                    return push(c, s[1]);
                }
                break;
            case "map":
                if (c.is("GET", 1)) {
                    return map(c);
                }
                break;
            case "lot":
                return lot(c);
            case "purchase":
                if (c.is("GET", 1)) {
                    return c.user.purchases;
                }
                if (c.is("PUT", 2) && s[1].equals("play")) {
                    return purchase(c);
                }
                break;
            case "car":
                if (c.method.equals("GET") && s.length >= 2 && s.length <= 4 && s[1].equals("make")) {
                    return cars(s);
                }
                break;
            case "vehicle":
                return vehicle(c);
            default:
                break;
        }
        throw new Refusal(404, "no endpoint " + c.method + " " + c.ex.getRequestURI().getPath());
    }

    private void authenticate(Call c) {
        String token = c.ex.getRequestHeaders().getFirst("Lanlerix-Token");
        String device = token == null ? null : tokenDevice.get(token);
        if (device == null) {
            throw new Refusal(401, token == null ? "no Lanlerix-Token header" : "unknown Lanlerix-Token");
        }
        c.device = device;
        c.user = users.get(deviceUser.get(device));
    }

    private String newId(String prefix) {
        return prefix + (++counter);
    }

    private Object register(Call c, String os, String deviceId) {
        JsonNode body = c.json();
        Set<String> accounts = new LinkedHashSet<String>();
        for (JsonNode a : body) {
            if (a.isTextual() && !a.asText().isEmpty()) {
                accounts.add(a.asText());
            }
        }
        if (!body.isArray() || accounts.isEmpty()) {
            throw new Refusal(400, "the body must list the account ids");
        }
        User user = null;
        for (User u : users.values()) {
            if (!java.util.Collections.disjoint(u.accounts, accounts)) {
                user = u;
                break;
            }
        }
        if (user == null) {
            user = new User(newId("u"), seed.path("startPoints").asInt(100));
            users.put(user.id, user);
        }
        user.accounts.addAll(accounts);
        String previousOwner = deviceUser.get(deviceId);
        if (previousOwner != null && !previousOwner.equals(user.id)) {
            users.get(previousOwner).devices.remove(deviceId);
        }
        deviceUser.put(deviceId, user.id);
        user.devices.put(deviceId, os);
        String old = deviceToken.remove(deviceId);
        if (old != null) {
            tokenDevice.remove(old);
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokenDevice.put(token.toString(), deviceId);
        deviceToken.put(deviceId, token.toString());
        c.ex.getResponseHeaders().set("Lanlerix-Token", token.toString());
        return user.json();
    }

    private void removeDevice(User user, String deviceId) {
        if (!user.devices.containsKey(deviceId)) {
            throw new Refusal(404, "device " + deviceId + " is not yours");
        }
        user.devices.remove(deviceId);
        deviceUser.remove(deviceId);
        pushRegistration.remove(deviceId);
        String token = deviceToken.remove(deviceId);
        if (token != null) {
            tokenDevice.remove(token);
        }
    }

    private Object push(Call c, String deviceId) {
        if (!c.user.devices.containsKey(deviceId)) {
            throw new Refusal(404, "device " + deviceId + " is not yours");
        }
        if (c.method.equals("PUT")) {
            JsonNode id = c.json();
            if (!id.isTextual() || id.asText().isEmpty()) {
                throw new Refusal(400, "the body must be the registration id as a JSON string");
            }
            pushRegistration.put(deviceId, id.asText());
            return null;
        }
        if (c.method.equals("GET")) {
            String id = pushRegistration.get(deviceId);
            if (id == null) {
                throw new Refusal(404, "device " + deviceId + " has no push registration");
            }
            ObjectNode r = MAPPER.createObjectNode();
            r.put("deviceId", deviceId);
            r.put("os", c.user.devices.get(deviceId));
            r.put("registrationId", id);
            return r;
        }
        throw new Refusal(405, "PUT or GET only");
    }

    /** Records a push to every device of the user, as the real backend would send it. */
    private void sendPush(String userId, String locKey, ObjectNode params) {
        User user = users.get(userId);
        if (user == null) {
            return;
        }
        for (String device : user.devices.keySet()) {
            ObjectNode p = MAPPER.createObjectNode();
            p.put("seq", pushes.size() + 1);
            p.put("device", device);
            p.put("registration", pushRegistration.get(device));
            p.put("loc-key", locKey);
            p.put("params", params.toString());
            p.put("time", date(System.currentTimeMillis()));
            // Pushes are only appended to this in-memory list, which GET /standin/pushes reads,
            // and none reaches a device. A device with no push registration still gets an entry,
            // with a null registration.
            pushes.add(p);
        }
    }

    private void lotPush(String userId, String locKey, Lot lot) {
        ObjectNode params = MAPPER.createObjectNode();
        params.put("lotId", lot.id);
        params.put("messageId", locKey);
        sendPush(userId, locKey, params);
    }

    /** Moves points and tells the user the new balance. */
    private void pay(String userId, int amount, String note) {
        User user = users.get(userId);
        user.points += amount;
        ObjectNode params = MAPPER.createObjectNode();
        params.put("note", note);
        params.put("balance", user.points);
        sendPush(userId, "payment", params);
    }

    private Object map(Call c) {
        double south = c.number("south"), west = c.number("west"), north = c.number("north"), east = c.number("east");
        List<String> kinds = c.query.getOrDefault("kind", Arrays.asList("Space", "Ephemeral", "Community"));
        ObjectNode r = MAPPER.createObjectNode();
        ArrayNode spaces = r.putArray("spaces");
        ArrayNode ephemeral = r.putArray("ephemeral");
        ArrayNode community = r.putArray("community");
        if (kinds.contains("Space")) {
            for (JsonNode s : seed.path("spaces")) {
                if (inside(s.path("loc"), south, west, north, east)) {
                    spaces.add(s);
                }
            }
        }
        if (kinds.contains("Ephemeral")) {
            for (JsonNode e : seed.path("ephemeral")) {
                if (inside(e.path("loc"), south, west, north, east)) {
                    ObjectNode lot = e.deepCopy();
                    lot.remove("ageMinutes");
                    // Seeded ephemeral lots get a creation time counted back from server start, so
                    // a lot's age matches the seed's ageMinutes only at startup and keeps growing
                    // while the server runs.
                    lot.put("created", date(started - e.path("ageMinutes").asLong() * 60000L));
                    ephemeral.add(lot);
                }
            }
        }
        if (kinds.contains("Community")) {
            for (Lot lot : lots.values()) {
                if (lot.state.equals("Offered") && lot.expires > System.currentTimeMillis() && lot.lat >= south && lot.lat <= north && lot.lon >= west && lot.lon <= east) {
                    ObjectNode info = community.addObject();
                    info.put("id", lot.id);
                    info.set("loc", position(lot.lat, lot.lon));
                    info.put("expires", date(lot.expires));
                    info.put("fee", lot.fee);
                    info.put("price", lot.price);
                }
            }
        }
        return r;
    }

    private static boolean inside(JsonNode loc, double south, double west, double north, double east) {
        double lat = loc.path("lat").asDouble(), lon = loc.path("lon").asDouble();
        return lat >= south && lat <= north && lon >= west && lon <= east;
    }

    // ---------------------------------------------------------------- lots

    /** A community lot: offered by its provider, bought by its consumer. */
    class Lot {
        String id;
        String provider;
        String consumer;
        double lat;
        double lon;
        long expires;
        String state = "Offered";
        boolean nearby;
        boolean fee;
        boolean narrow;
        int radius;
        int price;
        String address;
        JsonNode vehicle;
        ObjectNode bought;
        /** user id -> DealSummary of who finalized */
        Map<String, JsonNode> summaries = new LinkedHashMap<String, JsonNode>();
        boolean closed;

        /** How long an offer nobody bought stays Offered past its expiry: the provider's app asks for it at expiry. */
        static final long UNBOUGHT_GRACE = 10 * 60000L;

        /** An offer nobody bought ends as NoBuyer UNBOUGHT_GRACE after its expiry; a bought one turns Expired at it. */
        void refresh(long now) {
            if (now >= expires) {
                if (state.equals("Offered") && now >= expires + UNBOUGHT_GRACE) {
                    state = "NoBuyer";
                    closed = true;
                } else if (state.equals("Bought")) {
                    state = "Expired";
                }
            }
        }

        boolean running() {
            return state.equals("Bought") || state.equals("Expired");
        }

        boolean active() {
            return state.equals("Offered") || running()
                    || (!closed && (state.equals("Successful") || state.equals("Failure")));
        }

        String role(String userId) {
            return userId.equals(provider) ? "provider" : userId.equals(consumer) ? "consumer" : null;
        }

        ObjectNode json() {
            ObjectNode l = MAPPER.createObjectNode();
            l.put("id", id);
            l.set("loc", position(lat, lon));
            l.put("expires", date(expires));
            l.put("state", state);
            l.put("nearby", nearby);
            l.set("bought", bought);
            l.set("vehicle", vehicle);
            l.put("address", address);
            l.put("fee", fee);
            l.put("narrow", narrow);
            l.put("radius", radius);
            l.put("price", price);
            return l;
        }
    }

    private Object lot(Call c) {
        String[] s = c.seg;
        if (c.is("POST", 1)) {
            return offer(c);
        }
        if (c.is("GET", 1)) {
            return myLots(c);
        }
        if (s.length < 2) {
            throw new Refusal(405, c.method + " /lot is no endpoint");
        }
        Lot lot = lots.get(s[1]);
        if (lot == null) {
            throw new Refusal(404, "no lot " + s[1]);
        }
        String me = c.user.id;
        String role = lot.role(me);
        if (c.is("POST", 3) && s[2].equals("buy")) {
            return buy(c, lot);
        }
        if (role == null) {
            throw new Refusal(403, "lot " + lot.id + " is neither provided nor bought by you");
        }
        if (c.is("GET", 2)) {
            return lot.json();
        }
        String action = s.length == 3 ? s[2] : "";
        String expected = action.equals("approach") || action.equals("finalize") ? "PUT" : "POST";
        if (s.length != 3 || !c.method.equals(expected)) {
            throw new Refusal(404, "no endpoint " + c.method + " " + c.ex.getRequestURI().getPath());
        }
        switch (action) {
            case "position":
                consumerInRunningDeal(lot, role, "report a position");
                lot.bought.set("pos", c.json());
                return lot.json();
            case "message":
                return message(c, lot, role);
            case "approach":
                consumerInRunningDeal(lot, role, "approach");
                if (!lot.nearby) {
                    lot.nearby = true;
                    lotPush(lot.provider, "nearby", lot);
                }
                return lot.json();
            case "finalize":
                return finalizeLot(c, lot, role);
            case "cancel":
                return cancel(c, lot, role);
            default:
                throw new Refusal(404, "no endpoint " + c.method + " " + c.ex.getRequestURI().getPath());
        }
    }

    private static void consumerInRunningDeal(Lot lot, String role, String what) {
        if (!role.equals("consumer")) {
            throw new Refusal(403, "only the consumer may " + what);
        }
        if (!lot.running()) {
            throw new Refusal(409, "lot " + lot.id + " is " + lot.state + ": cannot " + what);
        }
    }

    private Object offer(Call c) {
        JsonNode o = c.json();
        JsonNode loc = o.path("loc");
        if (!loc.path("lat").isNumber() || !loc.path("lon").isNumber()) {
            throw new Refusal(400, "the offer needs loc {lat, lon}");
        }
        long expires = parseDate(o.path("expires"));
        if (expires <= System.currentTimeMillis()) {
            throw new Refusal(400, "the offer must expire in the future");
        }
        Lot lot = new Lot();
        lot.id = newId("lot");
        lot.provider = c.user.id;
        lot.lat = loc.path("lat").asDouble();
        lot.lon = loc.path("lon").asDouble();
        lot.expires = expires;
        lot.fee = o.path("additionalFee").asBoolean();
        lot.narrow = o.path("narrow").asBoolean();
        lot.radius = o.path("radius").asInt();
        lot.price = seed.path("lotPrice").asInt(10);
        lot.address = o.path("address").isTextual() ? o.path("address").asText() : null;
        lot.vehicle = c.user.vehicle(o.path("vehicleId"));
        lots.put(lot.id, lot);
        return lot.json();
    }

    private Object myLots(Call c) {
        boolean onlyActive = "true".equals(c.param("active"));
        boolean withFinishedByMe = !"false".equals(c.param("finishedByMe"));
        String me = c.user.id;
        ObjectNode r = MAPPER.createObjectNode();
        ArrayNode provided = r.putArray("provided");
        ArrayNode bought = r.putArray("bought");
        List<Lot> newestFirst = new ArrayList<Lot>(lots.values());
        java.util.Collections.reverse(newestFirst);
        for (Lot lot : newestFirst) {
            String role = lot.role(me);
            if (role == null || (onlyActive && !lot.active())
                    || (!withFinishedByMe && (lot.summaries.containsKey(me) || lot.closed))) {
                continue;
            }
            (role.equals("provider") ? provided : bought).add(lot.json());
        }
        return r;
    }

    private Object buy(Call c, Lot lot) {
        JsonNode p = c.json();
        if (c.user.id.equals(lot.provider)) {
            throw new Refusal(409, "you cannot buy your own lot");
        }
        if (!lot.state.equals("Offered")) {
            throw new Refusal(409, "lot " + lot.id + " is " + lot.state + ": cannot buy");
        }
        if (lot.expires <= System.currentTimeMillis()) {
            throw new Refusal(409, "lot " + lot.id + " has expired: cannot buy");
        }
        if (c.user.points < lot.price) {
            throw new Refusal(409, "the lot costs " + lot.price + " points, you have " + c.user.points);
        }
        if (!p.path("pos").path("loc").isObject()) {
            throw new Refusal(400, "the purchase needs pos {loc, time, speed, bearing}");
        }
        lot.bought = MAPPER.createObjectNode();
        lot.bought.set("pos", p.path("pos"));
        lot.bought.set("vehicleId", p.get("vehicleId"));
        lot.bought.set("vehicle", c.user.vehicle(p.path("vehicleId")));
        lot.consumer = c.user.id;
        lot.state = "Bought";
        pay(lot.consumer, -lot.price, "LotPayment");
        lotPush(lot.provider, "lotbought", lot);
        return lot.json();
    }

    private Object message(Call c, Lot lot, String role) {
        JsonNode m = c.json();
        if (!m.isTextual() || !Arrays.asList(CONSUMER_MESSAGES).contains(m.asText())) {
            throw new Refusal(400, "the message must be one of " + Arrays.toString(CONSUMER_MESSAGES));
        }
        if (!lot.running()) {
            throw new Refusal(409, "lot " + lot.id + " is " + lot.state + ": cannot send a message");
        }
        lotPush(role.equals("provider") ? lot.consumer : lot.provider, m.asText(), lot);
        return lot.json();
    }

    private Object finalizeLot(Call c, Lot lot, String role) {
        JsonNode summary = c.json();
        String key = summary.path("messageKey").asText();
        List<String> allowed = role.equals("provider") ? PROVIDER_SUMMARIES : CONSUMER_SUMMARIES;
        if (!allowed.contains(key)) {
            throw new Refusal(400, "the " + role + " finalizes with one of " + allowed);
        }
        String me = c.user.id;
        boolean done = lot.state.equals("Successful") || lot.state.equals("Failure");
        if (lot.summaries.containsKey(me) || !(lot.running() || (done && !lot.closed))) {
            throw new Refusal(409, "lot " + lot.id + " is " + lot.state
                    + (lot.summaries.containsKey(me) ? " and finalized by you" : "") + ": cannot finalize");
        }
        lot.summaries.put(me, summary);
        if (lot.running()) {
            if (key.equals("Ok")) {
                lot.state = "Successful";
                pay(lot.provider, lot.price, "LotHarvest");
            } else {
                lot.state = "Failure";
                pay(lot.consumer, lot.price, "Compensation");
            }
        } else if (!key.equals("Ok")) {
            lot.state = "Failure";
        }
        lot.closed = lot.summaries.containsKey(lot.provider) && lot.summaries.containsKey(lot.consumer);
        return lot.json();
    }

    private Object cancel(Call c, Lot lot, String role) {
        JsonNode cancellation = c.json();
        if (role.equals("provider") && lot.state.equals("Offered")) {
            lot.state = cancellation.path("systemInitiated").asBoolean() ? "NoBuyer" : "Canceled";
        } else if (lot.running()) {
            lot.state = "Canceled";
            if (role.equals("provider")) {
                lotPush(lot.consumer, "canceled_by_provider", lot);
                pay(lot.consumer, lot.price, "Compensation");
            } else {
                lotPush(lot.provider, "canceled_by_consumer", lot);
            }
        } else {
            throw new Refusal(409, "lot " + lot.id + " is " + lot.state + ": the " + role + " cannot cancel");
        }
        lot.closed = true;
        return lot.json();
    }

    // ---------------------------------------------------------------- purchases, cars, vehicles

    private Object purchase(Call c) {
        String productId = c.param("productId");
        String token = c.param("token");
        if (productId == null || productId.isEmpty() || token == null || token.isEmpty()) {
            throw new Refusal(400, "productId and token are needed");
        }
        for (JsonNode p : c.user.purchases) {
            if (p.path("productId").asText().equals(productId)) {
                return null;
            }
        }
        ObjectNode p = c.user.purchases.addObject();
        p.put("productId", productId);
        p.put("store", "play");
        p.put("time", date(System.currentTimeMillis()));
        return null;
    }

    /** /car/make, /car/make/{make}, /car/make/{make}/{model} from the seed's catalogue. */
    private Object cars(String[] s) {
        TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        ArrayNode models = MAPPER.createArrayNode();
        for (JsonNode car : seed.path("cars")) {
            String make = car.path("make").asText(), model = car.path("model").asText();
            if (s.length == 2) {
                names.add(make);
            } else if (make.equals(s[2]) && s.length == 3) {
                names.add(model);
            } else if (make.equals(s[2]) && model.equals(s[3])) {
                for (int year = car.path("from").asInt(); year <= car.path("to").asInt(); year++) {
                    ObjectNode m = models.addObject();
                    m.put("make", make);
                    m.put("model", model);
                    m.put("trim", car.path("trim").asText());
                    m.put("year", year);
                    m.put("emobil", car.path("emobil").asBoolean());
                }
            }
        }
        if (s.length == 4) {
            if (models.size() == 0) {
                throw new Refusal(404, "no model " + s[3] + " of " + s[2]);
            }
            return models;
        }
        if (names.isEmpty()) {
            throw new Refusal(404, "no make " + s[2]);
        }
        return names;
    }

    private Object vehicle(Call c) {
        if (c.is("POST", 1)) {
            c.user.vehicles.insert(0, vehicleFields(newId("v"), c.json()));
            return c.user.json();
        }
        if (c.is("PUT", 2)) {
            for (int i = 0; i < c.user.vehicles.size(); i++) {
                if (c.user.vehicles.get(i).path("id").asText().equals(c.seg[1])) {
                    ObjectNode v = vehicleFields(c.seg[1], c.json());
                    c.user.vehicles.set(i, v);
                    return v;
                }
            }
            throw new Refusal(404, "vehicle " + c.seg[1] + " is not yours");
        }
        throw new Refusal(404, "no endpoint " + c.method + " " + c.ex.getRequestURI().getPath());
    }

    private static ObjectNode vehicleFields(String id, JsonNode in) {
        if (in.path("make").asText().isEmpty() || in.path("model").asText().isEmpty()) {
            throw new Refusal(400, "a vehicle needs make and model");
        }
        ObjectNode v = MAPPER.createObjectNode();
        v.put("id", id);
        for (String key : new String[]{"make", "model", "trim", "year", "color", "emobil"}) {
            v.set(key, in.get(key));
        }
        return v;
    }

    /** A registered user: accounts, devices (id -> os), vehicles (current first), points, purchases. */
    static class User {
        final String id;
        final Set<String> accounts = new LinkedHashSet<String>();
        final Map<String, String> devices = new LinkedHashMap<String, String>();
        final ArrayNode vehicles = MAPPER.createArrayNode();
        final ArrayNode purchases = MAPPER.createArrayNode();
        int points;

        User(String id, int points) {
            this.id = id;
            this.points = points;
        }

        /** The user's vehicle with that id; null for no id; refused for another's. */
        JsonNode vehicle(JsonNode vehicleId) {
            if (vehicleId == null || vehicleId.isNull() || vehicleId.isMissingNode()) {
                return null;
            }
            for (JsonNode v : vehicles) {
                if (v.path("id").asText().equals(vehicleId.asText())) {
                    return v.deepCopy();
                }
            }
            throw new Refusal(400, "vehicle " + vehicleId.asText() + " is not yours");
        }

        ObjectNode json() {
            ObjectNode u = MAPPER.createObjectNode();
            u.put("id", id);
            u.set("vehicles", vehicles.deepCopy());
            ArrayNode d = u.putArray("devices");
            for (Map.Entry<String, String> e : devices.entrySet()) {
                d.addObject().put("id", e.getKey()).put("os", e.getValue());
            }
            u.put("points", points);
            return u;
        }
    }

    // ---------------------------------------------------------------- test hooks

    private Object standin(Call c) {
        if (c.is("GET", 2) && c.seg[1].equals("pushes")) {
            String device = c.param("device"), registration = c.param("registration");
            long after = c.param("after") == null ? 0 : (long) c.number("after");
            ArrayNode r = MAPPER.createArrayNode();
            for (ObjectNode p : pushes) {
                if (p.path("seq").asLong() > after
                        && (device == null || device.equals(p.path("device").asText()))
                        && (registration == null || registration.equals(p.path("registration").asText()))) {
                    r.add(p);
                }
            }
            return r;
        }
        throw new Refusal(404, "no endpoint " + c.method + " " + c.ex.getRequestURI().getPath());
    }

    // ---------------------------------------------------------------- JSON helpers

    static ObjectNode position(double lat, double lon) {
        ObjectNode p = MAPPER.createObjectNode();
        p.put("lat", lat);
        p.put("lon", lon);
        return p;
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseDate(JsonNode d) {
        if (d.isNumber()) {
            return d.asLong();
        }
        try {
            return new StdDateFormat().parse(d.asText()).getTime();
        } catch (ParseException e) {
            throw new Refusal(400, "not an ISO-8601 date: " + d);
        }
    }
}
