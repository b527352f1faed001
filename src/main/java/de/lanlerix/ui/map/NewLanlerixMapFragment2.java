/*
 * Hosts the main map as a retained fragment and drives its setup from resume to pause. Each resume
 * first animates the camera to the stored or fallback position. The animation callback then either
 * runs the one-time setup or, on later resumes of the retained instance, restarts the location
 * scan and the managers. Setup ends in resumeAfterLocationWasFound, which starts the lot and car
 * managers, registers on the EventBus with sticky delivery and registers the callback handler for
 * flow state changes. onPause undoes these steps. EventBus events are routed to the managers, to
 * commands from CommandFactory, or to the gcm and alarm handlers. Shown progress dialogs are
 * tracked so they reappear on a new activity.
 */
package de.lanlerix.ui.map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;
import de.lanlerix.R;
import de.lanlerix.alarm.AlarmFlowStateChangeListener;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.VolleyErrorHelper;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.geocoder.GeocoderResponse;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.event.LanlerixMapEvent;
import de.lanlerix.event.UIEvent;
import de.lanlerix.event.UIEventSource;
import de.lanlerix.gcm.GcmMessageType;
import de.lanlerix.gcm.InfoMessage;
import de.lanlerix.gcm.MessageForLotData;
import de.lanlerix.location.position.LocationScanner2;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.commands.CommandFactory;
import de.lanlerix.ui.commands.LanlerixCommand;
import de.lanlerix.ui.map.animation.MapAnimator;
import de.lanlerix.utilities.JsonMapperUtil;
import de.lanlerix.utilities.LanlerixPreferences;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NewLanlerixMapFragment2 extends SherlockMapFragment {

    /**
     * Argument key under which newInstance(GoogleMapOptions) stores the options.
     */
    private static final String MAP_OPTIONS = "MapOptions";
    private static final String TAG = "LanlerixMapFragment";

    private LotsOnMapManager lotsOnMapManager;
    private CarsOnMapManager carsOnMapManager;
    private MapCallbackHandler2 mapCallbackHandler;
    private LocationScanner2 locationScanner;
    private LanlerixApplication app;
    private Menu menu;

    /**
     * Title and message resource IDs of each progress dialog shown and not yet hidden, so onAttach
     * can show them again on a recreated activity. A pair added twice is held twice, and
     * hideProgressDialog removes one entry per call, because Pair equality compares both IDs.
     */
    private Queue<Pair<Integer, Integer>> dialogs = new ConcurrentLinkedQueue<Pair<Integer, Integer>>();

    public static NewLanlerixMapFragment2 newInstance() {
        return new NewLanlerixMapFragment2();
    }

    public static NewLanlerixMapFragment2 newInstance(GoogleMapOptions options) {
        NewLanlerixMapFragment2 f = new NewLanlerixMapFragment2();

        Bundle args = new Bundle();
        args.putParcelable(MAP_OPTIONS, options);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart called");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume called");
        super.onResume();
        // Setup is not done here; it continues in the camera animation's callback.
        this.restoreCamera();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause called");
        super.onPause();
        // resumeAfterLocationWasFound registers the fragment again on the next resume.
        EventBus.getDefault().unregister(this);
        if (this.lotsOnMapManager != null) {
            this.lotsOnMapManager.stop();
        }
        if (this.carsOnMapManager != null) {
            this.carsOnMapManager.stop();
        }
        if (this.locationScanner != null) {
            this.locationScanner.stopLocationScan();
        }
        if (this.mapCallbackHandler != null) {
            // Registered again in resumeAfterLocationWasFound, so the handler receives no flow
            // changes while the map is paused.
            this.app.unregisterFlowStateChangeListener(this.mapCallbackHandler);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach called");
    }

    private void restoreCamera() {
        // Finish and cancel both continue, so setup still runs if another camera move interrupts
        // this animation.
        final GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                resumeAfterCameraRestored();
            }

            @Override
            public void onCancel() {
                resumeAfterCameraRestored();
            }
        };

        LanlerixPreferences pref = LanlerixPreferences.getInstance(this.getSherlockActivity().getApplicationContext());
        Pair<LatLng, Float> pair = pref.getCameraPositionData();

        // With no stored camera, uses the fallback coordinates from string resources at zoom 13.
        // Otherwise it uses the target and zoom written by storeCamera.
        if (pair == null) {
            LatLng fallbackLatLng = new LatLng(Double.parseDouble(this.getString(R.string.map_fallback_lat)), Double.parseDouble(this.getString(R.string.map_fallback_lon)));
            MapAnimator.animateCamera(this.getMap(), CameraUpdateFactory.newLatLngZoom(fallbackLatLng, 13), callback);
        } else {
            MapAnimator.animateCamera(this.getMap(), CameraUpdateFactory.newLatLngZoom(pair.first, pair.second), callback);
        }
    }

    private void resumeAfterCameraRestored() {
        // A map paused or left before the camera was back sets up on its next resume.
        if (!isResumed()) {
            return;
        }
        // A non-null handler means initialSetup already ran on an earlier resume of this retained
        // instance. The location scan task then does not run again; the scan that onPause stopped
        // starts again.
        if (this.mapCallbackHandler != null) {
            this.locationScanner.startLocationScan();
            this.resumeAfterLocationWasFound();
        } else {
            this.initialSetup();
        }
    }

    /**
     * Order matters: the scanner needs the callback handler and the map. The task's onTaskStarted
     * uses the scanner to start scanning while a location progress dialog is shown.
     */
    private void initialSetup() {
        this.app = (LanlerixApplication) this.getSherlockActivity().getApplication();
        Log.d(TAG, "creating map callback handler");
        this.mapCallbackHandler = new MapCallbackHandler2(app, this.getMap(), this.getSherlockActivity());
        this.locationScanner = new LocationScanner2((GoogleApiAwareActivity) this.getSherlockActivity(), mapCallbackHandler, this.getMap());

        new AlarmFlowStateChangeListener(app);

        FlowStateInitAsyncTask task = new FlowStateInitAsyncTask(new FlowStateInitAsyncTask.FlowStateInitAsyncTaskListener() {
            @Override
            public void onTaskStarted() {
                showProgressDialog(R.string.progress_dialog_location_title, R.string.progress_dialog_location_text);
                locationScanner.startLocationScan();
            }

            @Override
            public void onTaskFinished(String result) {
                hideProgressDialog(R.string.progress_dialog_location_title, R.string.progress_dialog_location_text);
                // A map paused or left meanwhile sets up on its next resume.
                if (isResumed()) {
                    resumeAfterLocationWasFound();
                }
            }
        }, this.locationScanner);

        // The current flow state is the task's only parameter; onTaskFinished hides the dialog
        // again.
        task.execute(app.getFlowState());
    }

    /**
     * Managers are created once and kept by the retained instance, but start runs on every call
     * because onPause stopped them.
     */
    private void resumeAfterLocationWasFound() {
        Log.i(TAG, "current flow state " + app.getFlowState());
        if (this.lotsOnMapManager == null) {
            this.lotsOnMapManager = new LotsOnMapManager(this.getMap(), app, mapCallbackHandler, this.locationScanner);
            // The settings listener registers itself with the application in its constructor, so
            // no field holds it. Creating it inside the lotsOnMapManager null check keeps it to
            // one per fragment.
            new MapUISettingsFlowChangeListener(this.getMap(), app, this.locationScanner);
        }
        if (this.carsOnMapManager == null) {
            this.carsOnMapManager = new CarsOnMapManager(this.getMap(), app, this.locationScanner);
        }

        this.lotsOnMapManager.start(this.getSherlockActivity());
        this.carsOnMapManager.start(this.getSherlockActivity());

        // The isRegistered guard avoids registering twice. Sticky registration delivers the last
        // sticky events posted before registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }

        app.registerFlowStateChangeListener(this.mapCallbackHandler);
        // When the flow state uses the navigation view, it asks for navigation to the stored
        // community lot.
        if (this.app.getFlowState().isUseNavigationView()) {
            LanlerixEventPoster2.postNavigateToCommunityLot(
                    this.app.getPreferences().readCommunityLot());
        }
    }

    public void onEventMainThread(LanlerixMapEvent lanlerixEvent) {
        Log.i(TAG, "received event " + lanlerixEvent);
        String eventType = lanlerixEvent.getEventType();
        // Event types not matched here are ignored. The manager null checks make refresh and
        // filter events before setup a no-op.
        if ("refreshMapData".equals(eventType) && this.lotsOnMapManager != null) {
            this.lotsOnMapManager.refresh();
        } else if ("mapRendered".equals(eventType)) {
            // nothing to do once the map has been rendered
        } else if ("filterHasBeenChanged".equals(eventType) && this.lotsOnMapManager != null) {
            // The filter flags come from the boolean array stored under "items" in the event
            // bundle.
            this.lotsOnMapManager.onFilterConfigurationChanged(lanlerixEvent.getBundle().getBooleanArray("items"));
        }
    }

    public CarsOnMapManager getCarsOnMapManager() {
        return carsOnMapManager;
    }

    public LotsOnMapManager getLotsOnMapManager() {
        return lotsOnMapManager;
    }

    public LanlerixApplication getApp() {
        return app;
    }

    public LocationScanner2 getLocationScanner() {
        return this.locationScanner;
    }

    public MapCallbackHandler2 getMapCallbackHandler() {
        return this.mapCallbackHandler;
    }

    /**
     * The first matching event type is handled directly. Any other event goes to CommandFactory,
     * and "gcm" or "alarm" events are handled after any command, so one event can trigger both a
     * command and the gcm or alarm handling.
     */
    public void onEventMainThread(AbstractLanlerixEvent lanlerixEvent) {
        String eventType = lanlerixEvent.getEventType();
        Log.d(TAG, "received event " + lanlerixEvent);
        if ("on_new_position_for_stored_car".equals(eventType) && this.carsOnMapManager != null) {
            // The new car position arrives as a LatLng parcelable under "parcelable".
            this.carsOnMapManager.onNewPositionForStoredCar(lanlerixEvent.getParcelable("parcelable", LatLng.class));
            if(this.getMapActivity() != null) {
                this.getMapActivity().trackEvent("ui_user", "dragMarker", "newPositionForStoredCar");
            }
        } else if ("communityLotExpired".equals(eventType) && this.lotsOnMapManager != null) {
            this.lotsOnMapManager.refresh();
        } else if ("rec_community_marker_clicked".equals(eventType) && this.lotsOnMapManager != null) {
            this.lotsOnMapManager.onRecommendedCommunityMarkerClicked();
        } else if ("removeInfoMessage".equals(eventType)) {
            // The InfoMessage read from the bundle is removed from the stored preferences.
            InfoMessage message = lanlerixEvent.getBundle().getParcelable("message");
            this.app.getPreferences().removeMessage(message);
        } else {
            LanlerixCommand command = CommandFactory.getCommandForEvent(lanlerixEvent);
            if (command != null) {
                command.execute(this, lanlerixEvent);
            }
            if ("gcm".equals(eventType)) {
                this.onGcmEvent(JsonMapperUtil.fromBundle(lanlerixEvent.getBundle(), MessageForLotData.class));
            }
            if ("alarm".equals(eventType)) {
                this.onAlarmEvent();
            }
        }
    }

    /**
     * OFFERED_LOT, CONSUMER_FOUND and CONSUMER_IS_NEARBY post "cancel_lot_timeout" with the stored
     * community lot. COMMUNITY_LOT_CHOSEN and I_AM_NEARBY show the consumer-not-in-time message.
     * Any other state is only logged.
     */
    private void onAlarmEvent() {
        switch (app.getFlowState()) {
            case OFFERED_LOT:
            case CONSUMER_FOUND:
            case CONSUMER_IS_NEARBY:
                LanlerixEventPoster2.postParcelableEvent("cancel_lot_timeout", this.app.getPreferences().readCommunityLot());
                break;
            case COMMUNITY_LOT_CHOSEN:
            case I_AM_NEARBY:
                this.getMapActivity().displayMessage(R.string.consumer_not_in_given_time);
                break;
            default:
                Log.w(TAG, "unexpected flow state for an alarm " + this.app.getFlowState());
                break;
        }
    }

    private void onGcmEvent(MessageForLotData messageForLotData) {
        // fromKey gives null for a message id it does not know, which is logged and ignored.
        GcmMessageType type = GcmMessageType.fromKey(messageForLotData.getMessageId());

        if (type == null) {
            Log.w(TAG, "unknown gcm message type " + messageForLotData.getMessageId());
        } else {
            switch (type) {
                case CANCELED_BY_PROVIDER:
                    this.getMapActivity().displayMessageToConsumerAfterProviderCanceledTheOffer();
                    break;
                case APPROACH:
                    LanlerixEventPoster2.postSimpleEvent("consumerIsNearby");
                    break;
                case LOTBOUGHT:
                    // The dialog is shown before "consumerFound" is posted.
                    this.getMapActivity().showConsumerFoundMessageDialog();
                    LanlerixEventPoster2.postSimpleEvent("consumerFound");
                    break;
                case CANCELED_BY_CONSUMER:
                    this.getMapActivity().displayMessageToProviderThatConsumerHasCanceledTheOffer();
                    break;
                case HERE2MINUTES:
                    this.getMapActivity().displayMessage(R.string.message_text_here2minutes);
                    break;
                case LATE5MINUTES:
                    this.getMapActivity().displayMessage(R.string.message_text_late5minutes);
                    break;
                case LATE:
                    this.getMapActivity().displayMessage(R.string.message_text_late);
                    break;
                case ARRIVED:
                    this.getMapActivity().displayMessage(R.string.message_text_arrived);
                    break;
                default:
                    Log.w(TAG, "unexpected gcm message type " + messageForLotData.getMessageId());
            }
        }
    }

    /**
     * The returned listener hides the progress dialog for the same title and message pair, then
     * shows the error dialog for the code.
     */
    public BackendErrorListener getDefaultListener(final int titleId, final int messageId) {
        return new BackendErrorListener() {
            @Override
            public void onErrorCode(ErrorCode code) {
                hideProgressDialog(titleId, messageId);
                VolleyErrorHelper.showErrorDialog(code, getSherlockActivity());
            }
        };
    }

    public void onEventMainThread(UIEvent uiEvent) {
        Log.i(TAG, "received event " + uiEvent);
        UIEventSource source = uiEvent.getUIEventSource();
        // CHOOSE_POSITION has no break, so after storing the camera center as the car position it
        // also runs CAR_MODE: it clears the community lot and parking space and switches to
        // SEARCH_CAR. Sources without a case do nothing.
        switch (source) {
            case CHOOSE_POSITION:
                if(this.getMapActivity() != null) {
                    this.getMapActivity().trackEvent("ui_user", "tabevent", "newPositionForStoredCar");
                }
                // The new car position is the current camera target, the center of the visible
                // map.
                this.carsOnMapManager.onNewPositionForStoredCar(this.getMap().getCameraPosition().target);
            case CAR_MODE:
                this.app.getPreferences().removeCommunityLot();
                this.app.getPreferences().removeParkingSpace();
                this.app.changeFlowState(FlowState.SEARCH_CAR);
                break;
            case PARKING_SPACE_CANCEL:
            case SEARCH_MODE:
                this.app.getPreferences().removeCommunityLot();
                this.app.getPreferences().removeParkingSpace();
                this.app.changeFlowState(FlowState.SEARCH_FOR_LOTS);
                break;
            case NEW_POSITION:
                this.app.changeFlowState(FlowState.NEW_POSITION_FOR_CAR);
                break;
            case OFFER_LOT:
                this.getMapActivity().openOfferLotDialog(this.carsOnMapManager.getCarPosition());
                break;
            case PROVIDER_CANCELS_OFFER:
                this.getMapActivity().showConfirmationQuestionForProviderCancelation();
                break;
            case CONSUMER_CANCEL_OFFER:
                this.getMapActivity().showConfirmationQuestionForConsumerCancelation();
                break;
            case CONSUMER_MESSAGE:
                this.getMapActivity().showConsumerMessagesDialog(this.app.getPreferences().getLotId());
                break;
        }
    }

    public MapActivity2 getMapActivity() {
        return (MapActivity2) this.getSherlockActivity();
    }

    /**
     * Returns false until onCreateOptionsMenu has stored the menu; otherwise toggles the search
     * action view and returns true.
     */
    public boolean onSearchRequested() {
        return menu != null && onSearchRequested(menu);
    }

    /**
     * Persists target and zoom, which restoreCamera reads back on the next resume.
     */
    public void storeCamera() {
        LanlerixPreferences pref = LanlerixPreferences.getInstance(this.getSherlockActivity().getApplicationContext());
        CameraPosition pos = this.getMap().getCameraPosition();
        Log.i(TAG, "storeCamera called pos = " + pos);
        pref.storeCameraPositionData(pos.target, pos.zoom);
    }

    private boolean onSearchRequested(Menu menu) {
        MenuItem mi = menu.findItem(R.id.actionbar_search);
        if (mi.isActionViewExpanded()) {
            mi.collapseActionView();
        } else {
            mi.expandActionView();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.map, menu);

        // The search view uses the action bar's themed context, and its hint is grey through an
        // HTML font tag.
        final SearchView searchView = new SearchView(this.getSherlockActivity().getSupportActionBar().getThemedContext());
        String text = "<font color='#aaaaaa'>" + this.getString(R.string.address_search) + "</font>";
        searchView.setQueryHint(Html.fromHtml(text));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // The field is expanded while typing, so this toggle collapses it before the
                // search runs.
                onSearchRequested(menu);
                executeSearch(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });
        final MenuItem searchItem = menu.findItem(R.id.actionbar_search);
        searchItem.setActionView(searchView);
        // Losing focus collapses the search item and clears the query without submitting it.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                          @Override
                          public void onFocusChange(View v, boolean hasFocus) {
                              if (!hasFocus) {
                                  searchItem.collapseActionView();
                                  searchView.setQuery("", false);
                              }
                          }
                      });
    }

    /**
     * Without an activity nothing happens and no dialog is shown. Success and error both hide the
     * geocoding dialog with the same ID pair it was shown with.
     */
    private void executeSearch(String s) {
        MapActivity2 activity = (MapActivity2) this.getSherlockActivity();
        if (activity != null) {
            final Context applicationContext = activity.getApplicationContext();
            this.showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_geocoding);
            Backend backend = activity.getBackend();
            backend.getLatLngForAddress(s, new Response.Listener<GeocoderResponse>() {
                @Override
                public void onResponse(GeocoderResponse geocoderResponse) {
                    hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_geocoding);
                    Log.d(TAG, "geocoder response " + geocoderResponse);
                    // Fits the bounds of the first geocoder result with 10 px padding, when one was found.
                    if (geocoderResponse.getBoundsForFirstResult() != null) {
                        MapAnimator.animateCamera(NewLanlerixMapFragment2.this.getMap(), CameraUpdateFactory.newLatLngBounds(geocoderResponse.getBoundsForFirstResult(), 10));
                    }
                }
            }, new BackendErrorListener() {
                @Override
                public void onErrorCode(ErrorCode code) {
                    NewLanlerixMapFragment2.this.hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_geocoding);
                    // Uses the application context captured earlier rather than the fragment's
                    // activity, which is gone once the map was left.
                    Toast.makeText(applicationContext, applicationContext.getString(code.getMessageId()), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach called");
        // Shows every dialog still queued on the new activity; the cast requires the host to be a
        // MapActivity2.
        for (Pair<Integer, Integer> entry : this.dialogs) {
            MapActivity2 a = (MapActivity2) activity;
            a.showProgressDialog(entry.first, entry.second);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate called");
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        // The retained instance keeps its fields across activity recreation, so later resumes find
        // mapCallbackHandler set and skip initialSetup.
        this.setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
    }

    public void showProgressDialog(int titleId, int messageId) {
        MapActivity2 a = (MapActivity2) this.getSherlockActivity();
        if (a != null) {
            a.showProgressDialog(titleId, messageId);
        }
        // Queued even when no activity is attached, so onAttach can show it once one attaches.
        this.dialogs.add(new Pair<Integer, Integer>(titleId, messageId));
    }

    public void hideProgressDialog(int titleId, int messageId) {
        MapActivity2 a = (MapActivity2) this.getSherlockActivity();
        if (a != null) {
            a.hideProgressDialog(titleId, messageId);
        }
        // Removes one matching entry; a pair that is not queued leaves the queue unchanged.
        this.dialogs.remove(new Pair<Integer, Integer>(titleId, messageId));
    }

}
