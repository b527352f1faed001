package de.lanlerix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.ui.map.NewLanlerixMapFragment2;
import de.lanlerix.ui.map.animation.MapAnimator;
import de.lanlerix.ui.startup.StartupActivity;
import de.lanlerix.ui.startup.TutorialActivity;
import de.lanlerix.utilities.TimeService;

/**
 * Test steps shared by the tests: the host's part of starting the app under Robolectric against
 * the backend stand-in, and calls to the stand-in as another client.
 */
public final class AppRun {

    /** Where the map tests stand: Berlin, near the stand-in's seed data. */
    public static final double LAT = 52.5200, LON = 13.4050;

    private static long fixNanos;
    private static final List<ActivityController<?>> OPENED = new ArrayList<ActivityController<?>>();

    private AppRun() {
    }

    /**
     * A rule (@Rule) giving each test a fresh app process: before, the stand-in runs and the app's
     * singletons from an earlier test are dropped; after, the activities opened here are paused and
     * destroyed, so their timers stop.
     */
    public static TestRule process() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                freshProcess();
            }

            @Override
            protected void after() {
                // an answer still under way would reach the next test's main looper and map animator
                try {
                    long end = System.currentTimeMillis() + 15000;
                    while (System.currentTimeMillis() < end && !answered()) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                for (ActivityController<?> c : OPENED) {
                    if (!c.get().isDestroyed()) {
                        c.pause().stop().destroy();
                    }
                }
                OPENED.clear();
            }
        };
    }

    /** The backend's Volley queue, or null before the app has made its backend; stopping it holds answers back. */
    public static RequestQueue requests() throws Exception {
        Object backend = ReflectionHelpers.getStaticField(Class.forName("de.lanlerix.backend.Backend"), "instance");
        return backend == null ? null : ReflectionHelpers.<RequestQueue>getField(backend, "requestQueue");
    }

    /** The backend's requests under way. */
    public static java.util.Set<Request<?>> underWay() throws Exception {
        return ReflectionHelpers.getField(requests(), "mCurrentRequests");
    }

    /** Whether no backend request is under way. */
    public static boolean answered() throws Exception {
        return requests() == null || underWay().isEmpty();
    }

    /** The rule's "before": a fresh app process (for tests that take no rule; their activities stay open). */
    public static void freshProcess() throws Exception {
        StandIn.start();
        // a task left by the last test's screens (the location wait polls up to 10 s) holds the AsyncTask queue
        CountDownLatch queueFree = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queueFree::countDown);
        queueFree.await(15, TimeUnit.SECONDS);
        RequestQueue requests = requests();
        if (requests != null) {
            requests.stop();
        }
        for (String[] f : new String[][] {{"de.lanlerix.backend.Backend", "instance"},
                {"de.lanlerix.utilities.LanlerixPreferences", "instance"}, {"de.lanlerix.utilities.Installation", "id"},
                {"de.lanlerix.audio.TTSFacade", "INSTANCE"}, {"de.lanlerix.cache.LanlerixDiskCache", "instance"},
                {"com.google.android.gms.gcm.GoogleCloudMessaging", "instance"},
                {"com.google.analytics.tracking.android.EasyTracker", "instance"},
                {"de.greenrobot.event.EventBus", "defaultInstance"}}) {
            ReflectionHelpers.setStaticField(Class.forName(f[0]), f[1], null);
        }
        ReflectionHelpers.<Queue<?>>getStaticField(MapAnimator.class, "queue").clear();
        TimeService.getInstance().setDelta(0);
        fixNanos = 0; // the clock starts anew with each test
    }

    /** Adds a Google account named prefix plus a suffix unique in this JVM; returns the name. */
    public static String account(String prefix) {
        String name = prefix + "-" + System.nanoTime() + "@example.org";
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
        return name;
    }

    /** Launches StartupActivity and runs it until it starts the next screen; returns that intent. */
    public static Intent startup() throws Exception {
        final StartupActivity startup = open(StartupActivity.class, null);
        StandIn.waitFor("startup to move on", 20, () -> shadowOf(startup).peekNextStartedActivity() != null);
        return shadowOf(startup).getNextStartedActivity();
    }

    /** Launches the activity with the intent (may be null), started, resumed and visible. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(c);
        return c.get();
    }

    /** The controller of an activity opened here, to pause, resume or destroy it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> c : OPENED) {
            if (c.get() == activity) {
                return (ActivityController<T>) c;
            }
        }
        throw new AssertionError(activity + " was not opened by AppRun.open");
    }

    /** A new user: account, startup, tutorial, map at (lat, lon); returns the map once its managers are up. */
    public static MapActivity2 mapAsNewUser(double lat, double lon) throws Exception {
        account("user");
        Activity tutorial = open(TutorialActivity.class, startup());
        tutorial.findViewById(R.id.tutorial_done).performClick();
        MapActivity2 map = open(MapActivity2.class, shadowOf(tutorial).getNextStartedActivity());
        final NewLanlerixMapFragment2 fragment = fragment(map);
        moveTo(lat, lon);
        StandIn.waitFor("map managers", 20, () -> fragment.getLotsOnMapManager() != null);
        return map;
    }

    /** Starts the app again and opens the map at (LAT, LON) once its managers are up; with inFront it has the window's focus. */
    public static MapActivity2 mapAgain(boolean inFront) throws Exception {
        MapActivity2 map = open(MapActivity2.class, startup());
        final NewLanlerixMapFragment2 fragment = fragment(map);
        moveTo(LAT, LON);
        moveTo(LAT, LON);
        StandIn.waitFor("map managers", 20, () -> fragment.getCarsOnMapManager() != null);
        if (inFront) {
            controller(map).windowFocusChanged(true);
        }
        return map;
    }

    /** The map fragment of the map screen. */
    public static NewLanlerixMapFragment2 fragment(MapActivity2 map) {
        NewLanlerixMapFragment2 f = (NewLanlerixMapFragment2) map.getSupportFragmentManager().findFragmentById(R.id.map);
        assertNotNull("map fragment", f);
        return f;
    }

    /** The device reports a GPS fix at (lat, lon), 10 m accurate; the main looper runs before and after. */
    public static void moveTo(double lat, double lon) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        // each fix counts as 2 s after the one before, past the location requests' minimum interval
        fixNanos = Math.max(fixNanos + 2000000000L, SystemClock.elapsedRealtimeNanos());
        l.setElapsedRealtimeNanos(fixNanos);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under the view (itself included), depth first; null if none. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews (buttons too) under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * One HTTP call to the stand-in as another client makes it (token may be null; body is JSON or
     * null); returns the answer's body, or throws with it on a status other than 2xx.
     */
    public static String call(String method, String path, String token, String body) throws Exception {
        return read(http(method, path, token, body).getInputStream());
    }

    /** Registers another user's device on the stand-in (another phone); returns its token. */
    public static String otherUser(String prefix) throws Exception {
        String id = prefix + "-" + System.nanoTime();
        return http("PUT", "/user/device/Android/z" + id, null, "[\"G_" + id + "\"]").getHeaderField("Lanlerix-Token");
    }

    /** The user with this token offers a lot at (lat, lon) for 15 minutes; returns the lot's JSON. */
    public static String offer(String token, double lat, double lon) throws Exception {
        return call("POST", "/lot", token, "{\"loc\":{\"lat\":" + lat + ",\"lon\":" + lon + "},\"radius\":20,\"expires\":"
                + (System.currentTimeMillis() + 15 * 60000L) + "}");
    }

    private static HttpURLConnection http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + StandIn.PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Lanlerix-Token", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() / 100 != 2) {
            throw new AssertionError(method + " " + path + " answered " + c.getResponseCode() + ": " + read(c.getErrorStream()));
        }
        return c;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(out);
            }
        }
        return out.toString("UTF-8");
    }

    /** Delivers the newest push of this type the stand-in sent to the app's device as the platform does (broadcast, receiver, service). */
    public static void deliverPush(String locKey) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String device = "z" + de.lanlerix.utilities.CryptoUtil.md5WithSalt(de.lanlerix.utilities.Installation.getDeviceId(app));
        com.fasterxml.jackson.databind.JsonNode push = null;
        for (com.fasterxml.jackson.databind.JsonNode p : new com.fasterxml.jackson.databind.ObjectMapper()
                .readTree(call("GET", "/standin/pushes?device=" + device, null, null))) {
            push = locKey.equals(p.path("loc-key").asText()) ? p : push;
        }
        assertNotNull("a " + locKey + " push to the app", push);
        deliverPush(locKey, push.path("params").asText());
    }

    /** Fires the app's next scheduled alarm as AlarmManager does; the service its receiver starts handles it. */
    public static void fireAlarm() {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertNotNull("a scheduled alarm", alarms.peekNextScheduledAlarm());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runStartedService(de.lanlerix.alarm.AlarmSchedulingService.class);
    }

    /** Runs the intent service the app started last, of this type, on the main thread as its worker thread would. */
    private static void runStartedService(Class<? extends android.app.IntentService> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(type.getSimpleName() + " started", started);
        org.junit.Assert.assertEquals(type.getName(), started.getComponent().getClassName());
        ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(type, started).create().get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, started));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app user's token, as registration stored it. */
    public static String token() {
        return de.lanlerix.utilities.LanlerixPreferences.getInstance(RuntimeEnvironment.getApplication())
                .getString(de.lanlerix.utilities.Constants.LANLERIX_TOKEN, null);
    }

    /** The app's user adds a car as the car wizard's last step does (POST /vehicle, the answered user stored); returns its id. */
    public static String myCar() throws Exception {
        de.lanlerix.utilities.LanlerixPreferences prefs = de.lanlerix.utilities.LanlerixPreferences.getInstance(RuntimeEnvironment.getApplication());
        String user = call("POST", "/vehicle", token(), "{\"make\":\"BMW\",\"model\":\"i3\",\"color\":\"#3366cc\"}");
        prefs.storeUser(de.lanlerix.utilities.JsonMapperUtil.getObjectMapper().readValue(user, de.lanlerix.backend.dto.user.User.class));
        return prefs.getString("carId", null);
    }

    /** Another user with a car (Smart fortwo) offers a lot at (lat, lon) expiring in the given seconds; returns {lot id, that user's token}. */
    public static String[] offerWithCar(double lat, double lon, int seconds) throws Exception {
        com.fasterxml.jackson.databind.ObjectMapper json = new com.fasterxml.jackson.databind.ObjectMapper();
        String token = otherUser("provider");
        String car = json.readTree(call("POST", "/vehicle", token, "{\"make\":\"Smart\",\"model\":\"fortwo\",\"color\":\"#cc0000\"}"))
                .path("vehicles").path(0).path("id").asText();
        String lot = call("POST", "/lot", token, "{\"loc\":{\"lat\":" + lat + ",\"lon\":" + lon + "},\"radius\":20,\"vehicleId\":\"" + car
                + "\",\"address\":\"Rosenthaler Straße 40\",\"expires\":" + (System.currentTimeMillis() + seconds * 1000L) + "}");
        return new String[] {json.readTree(lot).path("id").asText(), token};
    }

    /** Another user with this car (JSON) buys the lot, driving at (lat, lon); returns that user's token. */
    public static String buyWithCar(String lotId, String car, double lat, double lon) throws Exception {
        String consumer = otherUser("consumer");
        String vehicle = new com.fasterxml.jackson.databind.ObjectMapper().readTree(call("POST", "/vehicle", consumer, car))
                .path("vehicles").path(0).path("id").asText();
        call("POST", "/lot/" + lotId + "/buy", consumer, "{\"pos\":{\"loc\":{\"lat\":" + lat + ",\"lon\":" + lon + "},\"time\":"
                + System.currentTimeMillis() + ",\"speed\":8,\"bearing\":180},\"vehicleId\":\"" + vehicle + "\"}");
        return consumer;
    }

    /**
     * A new user with a car who bought the lot from (LAT, LON), as the app's buy does, then opens the map there:
     * the app restores the deal (COMMUNITY_LOT_CHOSEN) and draws the route to the lot.
     */
    public static MapActivity2 mapInDeal(String lotId) throws Exception {
        account("consumer");
        startup();
        call("POST", "/lot/" + lotId + "/buy", token(), "{\"vehicleId\":\"" + myCar() + "\",\"pos\":{\"loc\":{\"lat\":" + LAT + ",\"lon\":" + LON + "}}}");
        MapActivity2 map = open(MapActivity2.class, startup());
        final com.google.android.gms.maps.GoogleMap googleMap = fragment(map).getMap();
        // positions come until the map has one (a fix before its location request is lost), then the route follows
        StandIn.waitFor("the map set up", 20, () -> {
            moveTo(LAT, LON);
            return fragment(map).getLotsOnMapManager() != null;
        });
        StandIn.waitFor("route to the lot", 10, () -> !routes(googleMap).isEmpty());
        return map;
    }

    /** The polylines on the map (the map stand-in keeps them among its shapes). */
    public static List<com.google.android.gms.maps.model.Polyline> routes(com.google.android.gms.maps.GoogleMap map) {
        List<com.google.android.gms.maps.model.Polyline> lines = new ArrayList<com.google.android.gms.maps.model.Polyline>();
        for (Object shape : ReflectionHelpers.<List<Object>>getField(map, "shapes")) {
            if (shape instanceof com.google.android.gms.maps.model.Polyline) {
                lines.add((com.google.android.gms.maps.model.Polyline) shape);
            }
        }
        return lines;
    }

    /** The loc-keys of the pushes the stand-in sent about the lot, to either side, oldest first. */
    public static List<String> pushesAbout(String lotId) throws Exception {
        List<String> keys = new ArrayList<String>();
        for (com.fasterxml.jackson.databind.JsonNode p : new com.fasterxml.jackson.databind.ObjectMapper().readTree(call("GET", "/standin/pushes", null, null))) {
            if (p.path("params").asText().contains("\"lotId\":\"" + lotId + "\"")) {
                keys.add(p.path("loc-key").asText());
            }
        }
        return keys;
    }

    /** The map's marker at (lat, lon), or null. */
    public static com.google.android.gms.maps.model.Marker markerAt(com.google.android.gms.maps.GoogleMap map, double lat, double lon) {
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lon) < 1e-6) {
                return m;
            }
        }
        return null;
    }

    /** The user taps the marker at (lat, lon) once the map shows it; returns the dialog that opens. */
    public static android.app.AlertDialog tapMarker(MapActivity2 map, final double lat, final double lon) throws Exception {
        final com.google.android.gms.maps.GoogleMap googleMap = fragment(map).getMap();
        StandIn.waitFor("a marker at " + lat + "," + lon, 10, () -> markerAt(googleMap, lat, lon) != null);
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        googleMap.clickMarker(markerAt(googleMap, lat, lon));
        StandIn.waitFor("the marker's dialog", 5, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != before);
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The user taps the community lot's marker at (lat, lon) and Reserve in its dialog. */
    public static void reserve(MapActivity2 map, double lat, double lon) throws Exception {
        tapMarker(map, lat, lon).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a push of this type with these params (JSON) as the platform does, for pushes the stand-in does not send. */
    public static void deliverPush(String locKey, String params) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("loc-key", locKey).putExtra("params", params), null);
        runStartedService(de.lanlerix.gcm.GcmIntentService2.class);
    }

    /**
     * Lets the map's drawer slide to its end: the main looper runs for a second, and the drawer takes
     * the steps a drawn frame gives it (Robolectric draws no frames).
     */
    public static void slideDrawer(MapActivity2 map) {
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            map.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    /** The showing alert dialog whose title or message is the text; fails if there is none. */
    public static android.app.AlertDialog dialog(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof android.app.AlertDialog && (text.equals(String.valueOf(shadowOf(d).getTitle()))
                    || text.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())))) {
                return (android.app.AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog showing " + text);
    }
}
