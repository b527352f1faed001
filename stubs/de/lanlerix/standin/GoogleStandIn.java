// Stand-in for Google's geocoding and directions web services (/maps/api/geocode/json, /maps/api/directions/json), served by BackendStandIn.
package de.lanlerix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static de.lanlerix.standin.BackendStandIn.MAPPER;

/**
 * Geocoding finds the seed's places and parking spaces by name or address, or takes a "lat,lng".
 * Directions go from origin ("lat,lng") to destination ("lat,lng") first along the meridian, then
 * along the parallel: one leg with its distance in metres and a duration from the mode's speed, of
 * up to two steps, each with its encoded polyline and html_instructions.
 */
class GoogleStandIn {

    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    private static final double EARTH_RADIUS = 6371008.8;
    /** Speeds in metres per second. */
    private static final double DRIVING = 30 / 3.6, WALKING = 5 / 3.6;

    /** Searchable places: name, address, lat, lng, size in metres. */
    private final List<JsonNode> places = new ArrayList<JsonNode>();

    GoogleStandIn(JsonNode seed) {
        for (JsonNode p : seed.path("places")) {
            places.add(p);
        }
        for (JsonNode s : seed.path("spaces")) {
            ObjectNode p = MAPPER.createObjectNode();
            JsonNode a = s.path("address");
            p.put("name", s.path("info").path("name").asText());
            p.put("address", (a.path("street").asText() + " " + a.path("nr").asText()).trim() + ", Berlin, Germany");
            p.put("lat", s.path("loc").path("lat").asDouble());
            p.put("lng", s.path("loc").path("lon").asDouble());
            p.put("size", 100);
            places.add(p);
        }
    }

    Object answer(BackendStandIn.Call c) {
        String[] s = c.seg;
        if (s.length == 4 && s[2].equals("geocode") && s[3].equals("json")) {
            return geocode(c.param("address"));
        }
        if (s.length == 4 && s[2].equals("directions") && s[3].equals("json")) {
            return directions(c.param("origin"), c.param("destination"), c.param("mode"));
        }
        throw new BackendStandIn.Refusal(404, "no endpoint " + c.ex.getRequestURI().getPath());
    }

    // ---------------------------------------------------------------- geocoding

    private ObjectNode geocode(String address) {
        ObjectNode r = MAPPER.createObjectNode();
        ArrayNode results = r.putArray("results");
        if (address == null || address.trim().isEmpty()) {
            r.put("status", "INVALID_REQUEST");
            return r;
        }
        Matcher m = LAT_LNG.matcher(address);
        if (m.matches()) {
            double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
            if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                ObjectNode p = MAPPER.createObjectNode();
                p.put("lat", lat);
                p.put("lng", lng);
                p.put("size", 200);
                results.add(result(p));
            }
        } else {
            List<String> query = tokens(address);
            String whole = String.join(" ", query);
            List<JsonNode> found = new ArrayList<JsonNode>();
            for (int score = 3; score >= 1; score--) {
                for (JsonNode p : places) {
                    if (score(p, query, whole) == score && found.size() < 5) {
                        found.add(p);
                    }
                }
            }
            for (JsonNode p : found) {
                results.add(result(p));
            }
        }
        r.put("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return r;
    }

    /** 3: the name is the query; 2: the name or address holds the query; 1: every word is found. */
    private static int score(JsonNode p, List<String> query, String whole) {
        String name = String.join(" ", tokens(p.path("name").asText()));
        String address = String.join(" ", tokens(p.path("address").asText()));
        if (name.equals(whole)) {
            return 3;
        }
        if ((" " + name + " ").contains(" " + whole + " ") || (" " + address + " ").contains(" " + whole + " ")) {
            return 2;
        }
        List<String> words = tokens(name + " " + address);
        for (String q : query) {
            boolean hit = false;
            for (String w : words) {
                hit |= w.equals(q) || (q.length() >= 3 && w.startsWith(q));
            }
            if (!hit) {
                return 0;
            }
        }
        return 1;
    }

    /** Lower case, umlauts spelled out, accents and punctuation dropped. */
    private static List<String> tokens(String text) {
        String t = text.toLowerCase(Locale.ROOT).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        t = Normalizer.normalize(t, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        List<String> words = new ArrayList<String>();
        for (String w : t.split("[^a-z0-9]+")) {
            if (!w.isEmpty()) {
                words.add(w.equals("strasse") || w.equals("str") ? "str" : w.endsWith("strasse") ? w.substring(0, w.length() - 7) + "str" : w);
            }
        }
        return words;
    }

    private static ObjectNode result(JsonNode p) {
        double lat = p.path("lat").asDouble(), lng = p.path("lng").asDouble();
        double half = p.path("size").asDouble(200) / 2;
        double dLat = Math.toDegrees(half / EARTH_RADIUS);
        double dLng = dLat / Math.cos(Math.toRadians(lat));
        ObjectNode r = MAPPER.createObjectNode();
        // Each result holds only geometry.bounds, a box sized from the place's size; Google
        // results also give formatted_address, geometry.location, place_id and types.
        r.putObject("geometry").set("bounds", box(lat - dLat, lng - dLng, lat + dLat, lng + dLng));
        return r;
    }

    // ---------------------------------------------------------------- directions

    private ObjectNode directions(String origin, String destination, String mode) {
        ObjectNode r = MAPPER.createObjectNode();
        ArrayNode routes = r.putArray("routes");
        String travelMode = mode == null ? "driving" : mode.toLowerCase(Locale.ROOT);
        // Only driving and walking are accepted, at fixed speeds of 30 and 5 km/h; Google also
        // serves bicycling and transit, which here give INVALID_REQUEST.
        double speed = travelMode.equals("driving") ? DRIVING : travelMode.equals("walking") ? WALKING : -1;
        // Origin and destination must both be "lat,lng" here, while Google also takes addresses
        // and place IDs; anything else gives INVALID_REQUEST.
        double[] from = point(origin), to = point(destination);
        if (from == null || to == null || speed < 0) {
            r.put("status", "INVALID_REQUEST");
            return r;
        }

        // first along the meridian to the destination's latitude, then along its parallel
        double[] corner = {to[0], from[1]};
        // The route is an L: along the meridian to the destination's latitude, then along that
        // parallel, not along roads as Google plans it, so it is never shorter than the
        // great-circle distance between the two points.
        List<double[][]> legs = new ArrayList<double[][]>();
        if (distance(from[0], from[1], corner[0], corner[1]) >= 1) {
            legs.add(new double[][]{from, corner});
        }
        if (distance(corner[0], corner[1], to[0], to[1]) >= 1) {
            legs.add(new double[][]{corner, to});
        }
        if (legs.isEmpty()) {
            legs.add(new double[][]{from, to});
        }

        // Exactly one route with one leg is returned, without the overview_polyline, bounds, start
        // and end addresses or locations that Google's routes and legs carry.
        ObjectNode route = routes.addObject();
        ObjectNode leg = route.putArray("legs").addObject();
        ArrayNode steps = leg.putArray("steps");
        long metres = 0, seconds = 0;
        String previousHeading = null;
        for (double[][] part : legs) {
            double[] a = part[0], b = part[1];
            long d = Math.round(distance(a[0], a[1], b[0], b[1]));
            long t = Math.round(d / speed);
            String heading = a[0] != b[0] ? (b[0] > a[0] ? "north" : "south") : (b[1] >= a[1] ? "east" : "west");
            List<double[]> points = new ArrayList<double[]>();
            int n = (int) Math.max(1, Math.ceil(d / 50.0));
            for (int i = 0; i <= n; i++) {
                points.add(new double[]{a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n});
            }
            // Each step holds only html_instructions and a polyline, while a Google step also
            // gives its own distance, duration, start_location, end_location and travel_mode.
            ObjectNode step = steps.addObject();
            if (previousHeading == null) {
                step.put("html_instructions", "Head <b>" + heading + "</b>");
            } else {
                step.put("html_instructions", "Turn <b>" + (isRightTurn(previousHeading, heading) ? "right" : "left") + "</b>");
            }
            step.putObject("polyline").put("points", encode(points));
            metres += d;
            seconds += t;
            previousHeading = heading;
        }
        leg.set("distance", textValue(distanceText(metres), metres));
        leg.set("duration", textValue(durationText(seconds), seconds));
        r.put("status", "OK");
        return r;
    }

    /** "lat,lng"; null for anything else. */
    private static double[] point(String text) {
        Matcher m = text == null ? null : LAT_LNG.matcher(text);
        if (m == null || !m.matches()) {
            return null;
        }
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    }

    private static boolean isRightTurn(String from, String to) {
        List<String> clockwise = java.util.Arrays.asList("north", "east", "south", "west");
        return (clockwise.indexOf(to) - clockwise.indexOf(from) + 4) % 4 == 1;
    }

    private static ObjectNode textValue(String text, long value) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("text", text);
        n.put("value", value);
        return n;
    }

    private static String distanceText(long metres) {
        return metres < 1000 ? metres + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000.0);
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins") : (minutes / 60) + " h " + (minutes % 60) + " mins";
    }

    private static ObjectNode location(double lat, double lng) {
        ObjectNode l = MAPPER.createObjectNode();
        l.put("lat", lat);
        l.put("lng", lng);
        return l;
    }

    private static ObjectNode box(double south, double west, double north, double east) {
        ObjectNode b = MAPPER.createObjectNode();
        b.set("northeast", location(north, east));
        b.set("southwest", location(south, west));
        return b;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Google's encoded polyline: deltas of the coordinates times 1e5, in 5-bit chunks plus 63. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
