/*
 * Builds URLs for the app's backend and for the Google geocoding and directions endpoints, then
 * sends them as Volley requests on one shared, cache-less queue that the singleton creates once.
 * Backend requests carry the api key and the stored token; external requests carry the api key and
 * an empty token. Asynchronous methods enqueue a request and return it so the caller can cancel
 * it, while the blocking variants reuse the same builders with a RequestFuture as both listeners
 * and wait on it. The token is read from preferences at construction and again after a successful
 * registration, and map and heat-map requests cancel their own earlier instances before queueing.
 */
package de.lanlerix.backend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueue.RequestFilter;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.lanlerix.R;
import de.lanlerix.backend.dto.directions.DirectionsResponse;
import de.lanlerix.backend.dto.geocoder.GeocoderHandler;
import de.lanlerix.backend.dto.geocoder.GeocoderHandler.GeocoderHandlerCallback;
import de.lanlerix.backend.dto.geocoder.GeocoderResponse;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.CommunityOffer;
import de.lanlerix.backend.dto.lot.CommunityPurchase;
import de.lanlerix.backend.dto.lot.DealCancellation;
import de.lanlerix.backend.dto.lot.DealSummary;
import de.lanlerix.backend.dto.lot.MyLots;
import de.lanlerix.backend.dto.lot.WayPoint;
import de.lanlerix.backend.dto.maps.MapResult;
import de.lanlerix.backend.dto.maps.WeightedPoints;
import de.lanlerix.backend.dto.system.PossibleCarsResponse;
import de.lanlerix.backend.dto.user.CarModel;
import de.lanlerix.backend.dto.user.Purchase;
import de.lanlerix.backend.dto.user.PushRegistration;
import de.lanlerix.backend.dto.user.User;
import de.lanlerix.backend.dto.user.Vehicle;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.LanlerixPreferences;
import de.lanlerix.utilities.TimeService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Process-wide client. Every public call goes through getInstance, and the shared queue and token
 * live as long as the process.
 */
public class Backend {
    private static final String TAG = "Backend";
	/**
	 * Volatile so the double-checked locking in getInstance never sees a half-built Backend from
	 * another thread.
	 */
	private static volatile Backend instance = null;
	
	/**
	 * The first caller's context builds the singleton; contexts passed on later calls are ignored.
	 */
	public static Backend getInstance(Context context) {
        if (instance == null) {
            synchronized (Backend.class) {
                if (instance == null) {
                    instance = new Backend(context);
                }
            }
        }
        return instance;
    } 

	private final Context context;
	/**
	 * Read once from resources; every backend URL is built by appending a path to it.
	 */
	private final String baseUrl;
	private final String apiKey;
	private final LanlerixPreferences sharedPreferences;
	/**
	 * Empty string when nothing is stored under "lanlerix_remember_me". Each request copies this
	 * value when it is built, so requests already queued keep the older token.
	 */
	private String token;
	private RequestQueue requestQueue;

	/**
	 * The queue is started before the token is loaded, so the instance is ready for requests as
	 * soon as getInstance returns.
	 */
	private Backend(Context context) {
        this.context = context;
        this.baseUrl = context.getString(R.string.lanlerix_backend);
        this.apiKey = context.getString(R.string.lanlerix_api_key);

        sharedPreferences = LanlerixPreferences.getInstance(context);
        initNoCacheQueue();

        loadToken();
    }

    /**
     * NoCache means every request goes to the network and no response is stored. The user agent
     * becomes, for example, "de.lanlerix/42" from the package name and versionCode. If the
     * package lookup fails, it stays as the http.agent system property, or "lanlerix", plus "
     * (gzip)".
     */
    private void initNoCacheQueue() {
        String userAgent = System.getProperty("http.agent", "lanlerix") + " (gzip)";
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    0);
            // Replaces the default only when the package lookup succeeds.
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default user agent
        }

        HttpStack stack;
        // HurlStack on API 9 and newer, otherwise HttpClientStack built with the user agent above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            stack = new HurlStack();
        } else {
            stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
        }

        // Four dispatcher threads, or two on a single-core device, limit how many requests run at
        // once.
        int maxNetworkThreads = 4;
        if (Runtime.getRuntime().availableProcessors() == 1)
            maxNetworkThreads = 2;
        Network network = new BasicNetwork(stack);
        this.requestQueue = new RequestQueue(new NoCache(), network, maxNetworkThreads);
        // Without start() the queue would accept requests but never dispatch them.
        requestQueue.start();
    }

    private ErrorListener createErrorListener(final BackendErrorListener el) {
        return new LanlerixErrorListener(el);
    }

    /**
     * Queries points inside the visible bounds, for example
     * "/heat?south=52.3&west=13.1&north=52.6&east=13.7". The returned request lets the caller
     * cancel it.
     */
    public LanlerixHeatMapRequest requestHeatMapData(LatLngBounds bounds,
            Listener<WeightedPoints[]> listener, BackendErrorListener el) {
        String url = baseUrl
                + "/heat?south=" 
                + bounds.southwest.latitude
                + "&west="
                + bounds.southwest.longitude
                + "&north="
                + bounds.northeast.latitude
                + "&east="
                + bounds.northeast.longitude;
        Log.d(TAG, "requestHeatMapData " + url);
        LanlerixHeatMapRequest request = new LanlerixHeatMapRequest(url, listener, createErrorListener(el),
                apiKey, token);

        // Runs before add, so it drops every older heat-map request still queued but never the new
        // one; only the latest bounds get an answer. The log line runs for every request the
        // filter checks, not only those it cancels.
        requestQueue.cancelAll(new RequestFilter() {
            public boolean apply(Request<?> request) {
                Log.d(TAG, "request canceled " + request);
                return request instanceof LanlerixHeatMapRequest;
            }
        }); 

        requestQueue.add(request);
        return request;
    }

    /**
     * Same cancel-then-add pattern as the heat map, but it also posts a "progress" event first and
     * a "hide_progress" event from whichever callback fires. A cancelled earlier request posts no
     * "hide_progress"; the new request's response or error does it.
     */
    public LanlerixMapRequest requestMapData(LatLngBounds bounds, boolean muliplePoints, final Listener<MapResult> listener, BackendErrorListener el) {
        String url = baseUrl
                + "/map?south=" + bounds.southwest.latitude
                + "&west=" + bounds.southwest.longitude
                + "&north=" + bounds.northeast.latitude
                + "&east=" + bounds.northeast.longitude;
        // With muliplePoints true the query gains two kind values, for example
        // "...&east=13.7&kind=Ephemeral&kind=Community".
        if(muliplePoints)
            url += "&kind=Ephemeral&kind=Community";
        Log.d(TAG, "requestMapData " + url);
        LanlerixEventPoster2.postSimpleEvent("progress");
        LanlerixMapRequest request = new LanlerixMapRequest(url, 
                new Listener<MapResult>() {
                    public void onResponse(MapResult mapResult) {
                        LanlerixEventPoster2.postSimpleEvent("hide_progress");
                        listener.onResponse(mapResult);
                    }
                }, 
                new LanlerixErrorListener(el) {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LanlerixEventPoster2.postSimpleEvent("hide_progress");
                        super.onErrorResponse(volleyError);
                    }
                }, 
                apiKey, token);

        requestQueue.cancelAll(new RequestFilter() {
            public boolean apply(Request<?> request) {
                Log.d(TAG, "request canceled " + request);
                return request instanceof LanlerixMapRequest;
            }
        });

        requestQueue.add(request);
        return request;
    }

    /**
     * Reverse geocoding runs through GeocoderHandler, not the Volley queue; the result reaches the
     * caller only through the callback.
     */
    public void getAddressForLatLng(LatLng loc, GeocoderHandlerCallback callback) {
        GeocoderHandler g = new GeocoderHandler(callback);
        GeocoderHandler.getAddressFromLocation(loc.latitude, loc.longitude, context, g);
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch only turns the checked
     * exception into an unchecked one. Spaces become "+", for example "Main St 1" becomes
     * "Main+St+1".
     */
    private String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

	/**
	 * Forward geocoding through the public Google endpoint. The region comes from a resource and
	 * the language from the default locale, for example "de". When the first result has no bounds,
	 * a toast shows the status; the caller's listener is called either way.
	 */
	public JsonRequest<GeocoderResponse> getLatLngForAddress(
	        String address,
	        final Listener<GeocoderResponse> listener,
	        BackendErrorListener errorListener) {

        String encAdd = urlEncode(address);
        String ccTld = context.getString(R.string.cc_tld_for_geocoding);
        String url = context.getString(R.string.google_apis_host) + "/maps/api/geocode/json?address=" + encAdd + "&sensor=false" + "&region=" + ccTld + "&language=" + Locale.getDefault().getLanguage();

        // doExternalGet sends an empty token, so the user's token does not go to the external
        // host.
        return doExternalGet(new Listener<GeocoderResponse>() {
                    public void onResponse(GeocoderResponse response) {
                        LatLngBounds bounds = response.getBoundsForFirstResult();
                        if (bounds == null) {
                            Toast.makeText(context, context.getString(R.string.error_msg_geocoder_error) + response.getStatus(),
                                    Toast.LENGTH_LONG).show();
                        }
                        listener.onResponse(response);
                    }
        }
                , errorListener, url, GeocoderResponse.class);
    }

	/**
	 * On any status other than "OK" only a toast is shown; neither the listener nor the error
	 * listener is called, so callers hear nothing in that case.
	 */
	public JsonRequest<DirectionsResponse> getDirections(LatLng fromPosition, LatLng toPosition,
            final Listener<DirectionsResponse> listener, 
            BackendErrorListener errorListener, boolean walking) {
        Log.i(TAG, fromPosition + " " + toPosition);

        final String LANGUAGE = Locale.getDefault().getLanguage();
        String mode = walking ? "walking" : "driving";
        // Coordinates go in unencoded as "lat,lng", for example
        // "origin=52.5,13.4&destination=48.1,11.6&sensor=true&mode=walking&language=de".
        String url = context.getString(R.string.google_apis_host) + "/maps/api/directions/json?origin=" + fromPosition.latitude + "," + fromPosition.longitude + "&destination="
                + toPosition.latitude + "," + toPosition.longitude
                + "&sensor=true&mode=" + mode
                + "&language=" + LANGUAGE;

        return doExternalGet(new Listener<DirectionsResponse>() {
            public void onResponse(DirectionsResponse response) {
                if (!"OK".equals(response.getStatus())) {
                    Toast.makeText(context, context.getString(R.string.error_msg_directions_error) + response.getStatus(),
                            Toast.LENGTH_LONG).show();
                } else {
                    listener.onResponse(response);
                }
            }
        }, errorListener, url, DirectionsResponse.class);
    }

	/**
	 * Wraps the BackendErrorListener in LanlerixErrorListener and delegates to the overload
	 * below.
	 */
	public LanlerixTokenRequest<User> getUser(
            final Listener<User> listener,
            BackendErrorListener el) {

        return getUser(listener, new LanlerixErrorListener(el));
    }

	/**
	 * Takes a plain ErrorListener so a RequestFuture can serve as both listeners, as
	 * getUserBlocking needs.
	 */
	public LanlerixTokenRequest<User> getUser(
            final Listener<User> listener,
            ErrorListener el) {
	    String url = baseUrl + "/user?version=0";

        LanlerixTokenRequest<User> usr = new LanlerixTokenRequest<User>(
                Method.GET, url, listener, el, null, User.class, apiKey, token);

        requestQueue.add(usr);

        return usr;
    }

    /**
     * Blocks until the response arrives. A VolleyError comes back wrapped in ExecutionException.
     * Volley delivers results on the main thread by default, so calling this from the main thread
     * would wait forever.
     */
    public User getUserBlocking() throws InterruptedException,
            ExecutionException {
        RequestFuture<User> future = RequestFuture.newFuture();
        getUser(future, future);
        return future.get();
    }

	/**
	 * PUT with the registration id as the body; the method returns only after the server answers,
	 * and it throws on error.
	 */
	public void registerForGCM(String deviceId, String gcmRegId) 
            throws InterruptedException, ExecutionException {
	    String url = baseUrl + "/device/" + deviceId + "/push";

        RequestFuture<Void> future = RequestFuture.newFuture();
	    LanlerixTokenRequest<Void> voidRequest = new LanlerixTokenRequest<Void>(
                Method.PUT, url, future, future, gcmRegId, Void.class, apiKey,
                token);
        requestQueue.add(voidRequest);
        future.get(); // wait for void
	}

	/**
	 * DELETE without a body. It blocks like registerForGCM and uses the token current at call
	 * time.
	 */
	public void unregisterDevice(String deviceId) throws InterruptedException, ExecutionException {
	    String url = baseUrl + "/user/device/Android/" + deviceId;

        RequestFuture<Void> future = RequestFuture.newFuture();
        LanlerixTokenRequest<Void> voidRequest = new LanlerixTokenRequest<Void>(
                Method.DELETE, url, future, future, null, Void.class, apiKey,
                token);
        requestQueue.add(voidRequest);
        future.get(); // wait for void
    }

    /**
     * Blocking GET of the push registration stored for this device id.
     */
    public PushRegistration getUserPushRegistration(String deviceId) throws InterruptedException, ExecutionException {
        String url = baseUrl + "/device/" + deviceId + "/push";

        RequestFuture<PushRegistration> future = RequestFuture.newFuture();
        LanlerixTokenRequest<PushRegistration> request = new LanlerixTokenRequest<PushRegistration>(
                Method.GET, url, future, future, null, PushRegistration.class, apiKey,
                token);

        requestQueue.add(request);

        return future.get(); // wait for the registration
    }

	/**
	 * RegistrationRequest gets no token, only the api key, the account emails and the context. The
	 * locale is sent in its full form, for example "de_DE".
	 */
	public User sendRegistrationRequest(String registrationId, List<String> acc_emails) 
            throws InterruptedException, ExecutionException {
        String locale = Locale.getDefault().toString();
	    String url = baseUrl + "/user/device/Android/" + registrationId + "?locale=" + locale;

        RequestFuture<User> future = RequestFuture.newFuture();
	    RegistrationRequest usr = new RegistrationRequest(url, future, future,
                acc_emails, context, apiKey);
	    requestQueue.add(usr);

        // If the request fails, get throws here, loadToken is skipped and the old token stays in
        // use.
        User user = future.get(); // wait for user or error
        // Later requests copy the token at build time, so they pick up whatever the preferences
        // hold after registration.
        loadToken(); // reload token 
        return user;
    }

    /**
     * An empty string when nothing is stored; requests then go out with an empty token.
     */
    private void loadToken() {
        token = sharedPreferences.getString(
                Constants.LANLERIX_TOKEN, "");
    }

	public LanlerixTokenRequest<PossibleCarsResponse> getPossibleCars(Listener<PossibleCarsResponse> listener, BackendErrorListener el) {
        String url = baseUrl + "/system/cars";
        return doGet(listener, el, url, PossibleCarsResponse.class);
    }

    public LanlerixTokenRequest<CommunityLot> getLot(String id, Listener<CommunityLot> listener, BackendErrorListener errorListener) {
        return doGet(listener, errorListener, baseUrl + "/lot/" + id, CommunityLot.class);
    }

    public LanlerixTokenRequest<MyLots> getActiveLots(Listener<MyLots> listener, BackendErrorListener errorListener, boolean finishedByMe) {
        return getActiveLots(listener, createErrorListener(errorListener), finishedByMe);
    }

	private LanlerixTokenRequest<MyLots> getActiveLots(Listener<MyLots> listener, ErrorListener errorListener, boolean finishedByMe) {
	    // finishedByMe true gives "?active=true", while false gives
	    // "?active=true&finishedByMe=false".
	    String query = "?active=true" + (finishedByMe?"":"&finishedByMe=false");
        LanlerixTokenRequest<MyLots> r = new LanlerixTokenRequest<MyLots>(Request.Method.GET, baseUrl + "/lot" + query,
				listener, errorListener, null, MyLots.class, apiKey, token);

		requestQueue.add(r);
		return r;
	}

	/**
	 * Blocks the caller; the same main-thread rule as getUserBlocking applies.
	 */
	public MyLots getActiveLotsBlocking(boolean finishedByMe) throws InterruptedException,
			ExecutionException {
		RequestFuture<MyLots> future = RequestFuture.newFuture();
		getActiveLots(future, future, finishedByMe);
		return future.get();
	}

    public LanlerixTokenRequest<MyLots> getLots(Listener<MyLots> listener, BackendErrorListener errorListener) {
        return doGet(listener, errorListener, baseUrl + "/lot", MyLots.class);
    }

    /**
     * Two steps: reverse geocode the offer's location, store the address on the offer, then POST
     * it. Nothing is returned because the request only exists once the callback fires; if the
     * callback never comes, nothing is posted.
     */
    public void offerLot(final CommunityOffer offer, final Listener<CommunityLot> listener, final BackendErrorListener errorListener) {
        getAddressForLatLng(offer.getLoc(), new GeocoderHandlerCallback() {
            
            @Override
            public void onAddress(String address) {
                Log.d(TAG, "reverse geocoder result " + address);
                offer.setAddress(address);
                doPost(offer, listener, errorListener, baseUrl + "/lot", CommunityLot.class);
            }
        });
    }

    /**
     * The waypoint time comes from TimeService at call time, not from the Location's own
     * timestamp. Speed and bearing are copied from the Location.
     */
    public LanlerixTokenRequest<CommunityLot> buyLot(String id, String vehicle,
            Location lastPosition, Listener<CommunityLot> listener, BackendErrorListener errorListener) {

        CommunityPurchase purchase = new CommunityPurchase();
        WayPoint wayPoint = new WayPoint();
        wayPoint.setLoc(new LatLng(lastPosition.getLatitude(), lastPosition.getLongitude()));
        wayPoint.setTime(new Date(TimeService.getInstance().currentTimeMillis()));
        wayPoint.setSpeed(lastPosition.getSpeed());
        wayPoint.setBearing(lastPosition.getBearing());

        purchase.setPos(wayPoint);
        purchase.setVehicleId(vehicle);

        return doPost(purchase, listener, errorListener, baseUrl + "/lot/" + id + "/buy", CommunityLot.class); 
    }

    public LanlerixTokenRequest<CommunityLot> positionUpdate(String id,
            WayPoint wayPoint, Listener<CommunityLot> listener, BackendErrorListener errorListener) {
        return doPost(wayPoint, listener, errorListener, baseUrl + "/lot/" + id + "/position", CommunityLot.class); 
    }

    /**
     * The raw message string is the request body.
     */
    public LanlerixTokenRequest<CommunityLot> sendMessage(final String id, String message,
            Listener<CommunityLot> listener, BackendErrorListener errorListener) {
        return doPost(message, listener, errorListener, baseUrl + "/lot/" + id + "/message", CommunityLot.class); 
    }
    
    /**
     * PUT with no body; the lot id in the path is the only input.
     */
    public LanlerixTokenRequest<CommunityLot> approachLot(final String id,
            Listener<CommunityLot> listener, BackendErrorListener errorListener) {
        return doPut(null, listener, errorListener, baseUrl + "/lot/" + id + "/approach", CommunityLot.class); 
    }

    public LanlerixTokenRequest<CommunityLot> finalizeLot(final String id,
            DealSummary summary, Listener<CommunityLot> listener, BackendErrorListener errorListener) {
        return doPut(summary, listener, errorListener, baseUrl + "/lot/" + id + "/finalize", CommunityLot.class); 
    }
    
    /**
     * Cancellation uses POST, unlike approach and finalize, which use PUT.
     */
    public LanlerixTokenRequest<CommunityLot> cancelLot(String id,
            DealCancellation cancelation, Listener<CommunityLot> listener, BackendErrorListener errorListener) {
        return doPost(cancelation, listener, errorListener, baseUrl + "/lot/" + id + "/cancel", CommunityLot.class); 
    }
    
    /**
     * Only the purchase token is URL-encoded; the sku is put into the query as it is.
     */
    public LanlerixTokenRequest<Void> purchase(String sku, String purchaseToken, Listener<Void> listener, BackendErrorListener errorListener) {
        return doPut(null, listener, errorListener, baseUrl + "/purchase/play?productId=" + sku
                + "&token=" + urlEncode(purchaseToken), Void.class); 
    }
    /**
     * Takes a plain ErrorListener so getPurchasesBlocking can pass one RequestFuture for both
     * callbacks.
     */
    public LanlerixTokenRequest<Purchase[]> getPurchases(Listener<Purchase[]> listener, ErrorListener el) {
        return doGet(listener, el, baseUrl + "/purchase", Purchase[].class);
     }

     public Purchase[] getPurchasesBlocking() throws InterruptedException, ExecutionException {
        RequestFuture<Purchase[]> future = RequestFuture.newFuture();
        getPurchases(future, future);
        return future.get();
    }


    public LanlerixTokenRequest<String[]> getCarMakes(Listener<String[]> listener, BackendErrorListener errorListener) {
        String path = baseUrl + "/car/make";
        return doGet(listener, errorListener, path, String[].class);
    }

    public LanlerixTokenRequest<String[]> getModelsForMake(String make, Listener<String[]> listener, BackendErrorListener errorListener) {
        // appendPath encodes the make as one path segment, so a space becomes "%20" and a slash
        // does not split the path.
        String path = Uri.parse(baseUrl + "/car/make/").buildUpon().appendPath(make).build().toString();
        return doGet(listener, errorListener, path, String[].class);
    }

    public LanlerixTokenRequest<CarModel[]> getTrimForModelAndMake(String make, String model, Listener<CarModel[]> listener, BackendErrorListener errorListener) {
        String path = Uri.parse(baseUrl + "/car/make/").buildUpon().appendPath(make).appendPath(model).build().toString();
        return doGet(listener, errorListener, path, CarModel[].class);
    }

    /**
     * The server answers with the whole User rather than the new Vehicle.
     */
    public LanlerixTokenRequest<User> addVehicle(Vehicle car, Listener<User> listener, BackendErrorListener errorListener) {
        return doPost(car, listener, errorListener, baseUrl + "/vehicle", User.class);
    }

    public LanlerixTokenRequest<Vehicle> changeVehicle(Vehicle car, Listener<Vehicle> listener, BackendErrorListener errorListener) {
        // The vehicle's own id picks the path, so car.getId() must be set before calling.
        return doPut(car, listener, errorListener, baseUrl + "/vehicle/" + car.getId(), Vehicle.class);
    }

    public LanlerixTokenRequest<Vehicle> getVehicle(String id, Listener<Vehicle> listener, BackendErrorListener errorListener) {
        return doGet(listener, errorListener, baseUrl + "/vehicle/" + id, Vehicle.class);
    }

    public LanlerixTokenRequest<Vehicle[]> getVehicles(Listener<Vehicle[]> listener,
            BackendErrorListener errorListener) {
        return doGet(listener, errorListener, baseUrl + "/vehicle", Vehicle[].class);
    }

    public LanlerixTokenRequest<Vehicle> deleteVehicle(String id, Listener<Vehicle> listener,
            BackendErrorListener errorListener) {
        return doDelete(null, listener, errorListener, baseUrl + "/vehicle/" + id, Vehicle.class);
    }

    //// helper methods ////
    private <T> LanlerixTokenRequest<T> doDelete(Object request, Response.Listener<T> listener,
            BackendErrorListener errorListener, String url, Class<T> clazz) {
        // This helper and doPost and doPut share one pattern: build a token request with the
        // field's current token, wrap the BackendErrorListener, enqueue the request and return it
        // so the caller can cancel it. request is the body object and may be null.
        LanlerixTokenRequest<T> r = new LanlerixTokenRequest<T>(Request.Method.DELETE, url,
                listener, createErrorListener(errorListener), request, clazz, apiKey, token);

        requestQueue.add(r);

        return r;
    }

    private <T> LanlerixTokenRequest<T> doPost(Object request,
            Response.Listener<T> listener, BackendErrorListener errorListener, String url, Class<T> clazz) {
        LanlerixTokenRequest<T> r = new LanlerixTokenRequest<T>(Request.Method.POST, url,
                listener, createErrorListener(errorListener), request, clazz, apiKey, token);

        requestQueue.add(r);

        return r;
    }

    private <T> LanlerixTokenRequest<T> doPut(Object request,
            Response.Listener<T> listener, BackendErrorListener errorListener, String url, Class<T> clazz) {
        LanlerixTokenRequest<T> r = new LanlerixTokenRequest<T>(Request.Method.PUT, url,
                listener, createErrorListener(errorListener), request, clazz, apiKey, token);

        requestQueue.add(r);

        return r;
    }

    /**
     * Wraps the BackendErrorListener and hands off to the ErrorListener overload, which does the
     * work.
     */
    private <T> LanlerixTokenRequest<T> doGet(Response.Listener<T> listener, BackendErrorListener errorListener,
            String url, Class<T> clazz) {
        return doGet(listener, createErrorListener(errorListener), url, clazz);
    }

    /**
     * Same as doGet but with an empty token, for hosts other than the backend.
     */
    private <T> LanlerixTokenRequest<T> doExternalGet(Response.Listener<T> listener, BackendErrorListener errorListener,
            String url, Class<T> clazz) {
        LanlerixTokenRequest<T> r = new LanlerixTokenRequest<T>(
                Method.GET, url,
                listener,
                createErrorListener(errorListener), null, clazz, apiKey, "");

        requestQueue.add(r);
        return r;
    }

    /**
     * Core GET. Callers that need futures pass a raw ErrorListener here directly.
     */
    private <T> LanlerixTokenRequest<T> doGet(Response.Listener<T> listener, ErrorListener errorListener,
            String url, Class<T> clazz) {
        LanlerixTokenRequest<T> r = new LanlerixTokenRequest<T>(
                Method.GET, url,
                listener,
                errorListener, null, clazz, apiKey, token);

        requestQueue.add(r);
        return r;
    }
}
