/*
 * Drives the map screen through its consumer and provider flows as a state machine over FlowState.
 * User actions, dialog buttons, bus events and backend responses each call a method here. That
 * method changes the state, updates the action bar, the map drawing and the dialogs, and calls the
 * backend. The current state is kept both in a field and in the preferences; changeFlowState keeps
 * them, the map drawer and the callback handler in step. restore rebuilds the screen from a stored
 * state, first waiting for a location fix when that state needs one. The community lot or parking
 * space stored in the preferences is the shared record of the current deal; most methods read it,
 * and it is cleared when the flow returns to a search.
 */
package de.lanlerix.legacy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.Response;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.lanlerix.R;
import de.lanlerix.audio.SmallSoundManager;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.VolleyErrorHelper;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.directions.DirectionsResponse;
import de.lanlerix.backend.dto.geocoder.GeocoderResponse;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.CommunityOffer;
import de.lanlerix.backend.dto.lot.DealCancellation;
import de.lanlerix.backend.dto.lot.DealSummary;
import de.lanlerix.backend.dto.lot.MyLots;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.backend.dto.maps.WeightedPoints;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.gcm.GcmMessageType;
import de.lanlerix.location.position.LocationScanner;
import de.lanlerix.location.position.ReportBoughtPartService;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixFragmentActivity;
import de.lanlerix.ui.car.StoredCar;
import de.lanlerix.ui.dialogs.consumer.CommunityLotDialog;
import de.lanlerix.ui.dialogs.consumer.ConsumerReportsProblemDialog;
import de.lanlerix.ui.dialogs.consumer.ConsumerSendMessageDialog;
import de.lanlerix.ui.dialogs.consumer.ParkingSpaceDialog;
import de.lanlerix.ui.dialogs.consumer.ParkingSpaceNavDetailsDialog;
import de.lanlerix.ui.dialogs.consumer.ProviderDetailsDialog;
import de.lanlerix.ui.dialogs.provider.ConsumerDetailsDialog;
import de.lanlerix.ui.dialogs.provider.OfferCommunitySpotDialog;
import de.lanlerix.ui.dialogs.provider.ProviderReportsProblemDialog;
import de.lanlerix.ui.filter.FilterHasBeenChangedListener;
import de.lanlerix.ui.map.SherlockMapFragment;
import de.lanlerix.ui.map.dataprovider.AbstractMapDataProvider;
import de.lanlerix.ui.map.dataprovider.MemoryMapDataProvider;
import de.lanlerix.ui.map.navigation.Navigator;
import de.lanlerix.utilities.EventTracker;
import de.lanlerix.utilities.LocationScannerProgressDialog;
import de.lanlerix.utilities.MapUtil;
import de.lanlerix.utilities.LanlerixPreferences;
import de.lanlerix.utilities.PostAction;
import de.lanlerix.utilities.TimeService;

import java.util.Date;
import java.util.Timer;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

/**
 * The goal of this class is to have a clear separation (as far as possible)
 * what is done in which {@link FlowState}.
 */
public class FlowController implements ConsumerFlow, ProviderFlow, FilterHasBeenChangedListener {

    private static final String TAG = "FlowController";

    /**
     * Lower end of the distance between current position and car for which showCarOnMap asks for a
     * route. Closer targets are only framed on the map, without a directions request.
     */
    private static final int THRESHOLD_SHOW_ROUTE_TO_CAR_MIN = 20;

    /**
     * Upper end of that range. Together with the lower end, a route is requested only for
     * distances from 20 to 2000 inclusive.
     */
    private static final int THRESHOLD_SHOW_ROUTE_TO_CAR_MAX = 2000;

    /**
     * In-memory copy of the current state. changeFlowState writes it together with the
     * preferences, and checkIfFlowStateHasChanged compares the two. It is null after construction
     * when the preferences hold no state, and init then restores SEARCH_FOR_LOTS.
     */
    private FlowState flowState;

    private GoogleMap map;

    private EventTracker eventTracker;

    private LanlerixFragmentActivity activity;

    /**
     * Created only in init. A null value marks "not yet initialised", which init and
     * onFilterConfigurationChanged check before doing anything.
     */
    private MapDrawer mapDrawer;

    private SmallSoundManager soundManager;

    private MapCallbackHandler mapCallbackHandler;

    private MemoryMapDataProvider mapDataProvider;

    /**
     * Assigned only in init, so every method that reads a position needs init to have run first.
     */
    private LocationScanner locationProvider;

    /**
     * The one AlertDialog shown through showDialog, kept so that the next one can dismiss it.
     * Dialogs added through the fragment manager are not tracked here.
     */
    private Dialog lastDialogShown;

    private final LanlerixPreferences pref;

    /**
     * Holds at most one action-bar countdown. Every path that installs a new one calls stopTimer
     * first, so the replaced timer stops ticking instead of running on unseen.
     */
    private CountDownTimer countDownTimer;

    private Backend backend;

    /**
     * Directions from the last route drawn by showCarOnMap. It is reused outside SEARCH_CAR and
     * cleared by changeFlowState whenever the new state does not show a route.
     */
    private DirectionsResponse lastDirectionResponse;

    private Timer progressTimer;

    /**
     * Reads the stored state first so the callback handler starts in it. The map drawer, data
     * provider and location scanner are not created yet; they come from init.
     */
    public FlowController(SherlockMapFragment fragment) {

        map = fragment.getMap();
        activity = (LanlerixFragmentActivity) fragment.getSherlockActivity();
        backend = Backend.getInstance(getContext());
        pref = LanlerixPreferences.getInstance(getContext());
        flowState = pref.getFlowState();
        mapCallbackHandler = new MapCallbackHandler(flowState, map, this, activity);
        soundManager = new SmallSoundManager(activity, (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    public void setEventTracker(EventTracker eventTracker) {
        this.eventTracker = eventTracker;
    }

    public void playHornSound() {
        if (soundManager != null) {
            soundManager.playHornSound();
        }
    }


    /**
     * The body runs only once, because mapDrawer is set on the first call; a scanner passed in a
     * later call is ignored. The data provider draws through the new map drawer. The first restore
     * uses the stored state, or SEARCH_FOR_LOTS when none is stored.
     */
    public void init(LocationScanner locationProvider) {

        if (mapDrawer == null) {

            this.locationProvider = locationProvider;

            mapDrawer = new MapDrawer(map, flowState, locationProvider, activity, mapCallbackHandler, mapCallbackHandler);
            mapDataProvider = new MemoryMapDataProvider(getContext(), mapDrawer);
            if (flowState == null) {
                restore(FlowState.SEARCH_FOR_LOTS);
            } else {
                restore(flowState);
            }
        }
    }

    /**
     * Progress is shown and hidden by posting events rather than by holding a dialog. Every
     * backend call here pairs it with hideProgressDialog in both its success and its error path.
     */
    private void showProgressDialog(int title, int msg) {

        Log.d(TAG, "showProgressDialog");
        LanlerixEventPoster.postShowProgressDialog(title, msg);
    }

    private void hideProgressDialog() {

        Log.d(TAG, "hideProgressDialog");
        LanlerixEventPoster.postHideProgressDialog();
    }

    /**
     * Entry point for rebuilding the screen in a given state. A state that needs a location at its
     * own accuracy waits behind the scanner progress dialog while the scanner is not connected at
     * that accuracy. Any other state is rebuilt at once through restoreLocationIsSave.
     */
    private void restore(final FlowState state) {

        Log.i(TAG, "restore flow state " + state);

        if (state.isLocationRequired() && !locationProvider.isConnected(state.getLocationAccuracy())) {
            LocationScannerProgressDialog.show(activity, new PostAction() {
                @Override
                public void afterAction() {

                    // The rebuild is posted to the main looper so the map and UI calls below run
                    // on the main thread, whatever thread calls afterAction.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            // the state could have be changed in the meantime. Get a new one.
                            FlowState storedState = pref.getFlowState();

                            if (storedState == state) {
                                restoreLocationIsSave(storedState);
                            } else {
                                // A different stored state goes through restore again, so it too
                                // waits for its own accuracy when it needs one.
                                restore(storedState);
                            }
                        }
                    });
                }
            });
        } else {
            restoreLocationIsSave(state);
        }
    }

    public void checkIfFlowStateHasChanged() {

        // The stored state wins over the field. A difference triggers a full restore of the stored
        // state. The field keeps the old state until restore changes it, so the drawer, the
        // callback handler, the horn view and the timer follow the change.
        FlowState currentState = pref.getFlowState();
        Log.i(TAG, "flow state " + flowState + " stored state " + currentState);
        if (currentState != flowState) {
            restore(currentState);
        }
    }

    @Override
    public void enableCrosshair() {

        changeFlowState(FlowState.NEW_POSITION_FOR_CAR);
        LanlerixEventPoster.postShowCrosshairEvent();
        ActionBarInitializer.enterChangeCarPositionViaCrosshairMode(activity, getSupportActionBar(), this, this);
    }


    public void endOfNavigationReached() {

        trackEvent("system", "navigation", "endReached");
        Toast.makeText(activity, getString(R.string.end_of_navigation_reached), Toast.LENGTH_LONG).show();
    }

    /**
     * Rebinds to the activity of the recreated fragment, then rebuilds only the action bar and the
     * dialogs from the stored state. There is no full restore, so the map drawing and the flow
     * state stay as they are.
     */
    public void restoreBecauseOfOrientationChange(SherlockMapFragment fragment) {

        activity = (LanlerixFragmentActivity) fragment.getSherlockActivity();
        FlowState currentState = pref.getFlowState();
        restoreActionBarOnOrientationChange(currentState, fragment);
        restoreDialogsOnOrientationChange(currentState);
    }

    private void restoreDialogsOnOrientationChange(FlowState currentState) {


        // Only CONSUMER_IS_NEARBY is rebuilt here. consumerIsNearby fetches the lot again and
        // redraws the car, the consumer and the action bar.
        switch (currentState) {

            case CONSUMER_IS_NEARBY:

                consumerIsNearby();
                // other states have no dialogs
                break;

        }

    }

    /**
     * Installs the action bar that matches the stored state. The lot-based cases call methods on
     * the stored lot, so they expect one to be present.
     */
    private void restoreActionBarOnOrientationChange(FlowState currentState, SherlockMapFragment fragment) {

        activity = (LanlerixFragmentActivity) fragment.getSherlockActivity();

        switch (currentState) {

            case CONSUMER_IS_NEARBY:

                CommunityLot lot = pref.readCommunityLot();
                initActionBarForConsumerIsNearBy(lot);

                break;


            case SEARCH_CAR:

                ActionBarInitializer.enterSearchCar(activity, getSupportActionBar(), this, this);
                break;

            case COMMUNITY_LOT_CHOSEN:

                // The old countdown is cancelled before the new one replaces the field. Without
                // this, both timers would keep running.
                stopTimer();
                lot = pref.readCommunityLot();
                countDownTimer = ActionBarInitializer.enterNavigateToCommunityLot(activity, lot.getExpires(), getSupportActionBar(), this);
                break;

            case CANCELED_BY_PROVIDER:

                ActionBarInitializer.enterNavigateToCanceledCommunityLot(activity, getSupportActionBar(), this);
                break;

            // CONSUMER_FOUND, CANCELED_BY_CONSUMER and OFFERED_LOT all get the lot-offered bar
            // with its countdown to the lot's expiry.
            case CONSUMER_FOUND:
                lot = pref.readCommunityLot();
                initActionBarForLotOffered(lot);
                break;

            case CANCELED_BY_CONSUMER:
                lot = pref.readCommunityLot();
                initActionBarForLotOffered(lot);
                break;

            case I_AM_NEARBY:
                stopTimer();
                lot = pref.readCommunityLot();
                countDownTimer = ActionBarInitializer.enterIAmNearby(activity, lot.getExpires(), getSupportActionBar(), this);
                LanlerixEventPoster.postShowHornViewEvent();
                break;

            case OFFERED_LOT:
                lot = pref.readCommunityLot();
                initActionBarForLotOffered(lot);
                break;

            case PARKING_SPACE_CHOSEN:
                ActionBarInitializer.enterNavigateToParkingSpace(activity, getSupportActionBar(), this);
                break;

            case SEARCH_FOR_LOTS:
                ActionBarInitializer.enterSearchForLots(activity, getSupportActionBar(), this, this);
                break;
            case NEW_POSITION_FOR_CAR:
                LanlerixEventPoster.postShowCrosshairEvent();
                ActionBarInitializer.enterChangeCarPositionViaCrosshairMode(activity, getSupportActionBar(), this, this);
                break;
            default:
                break;
        }


    }

    /**
     * Rebuilds each state with the same calls a user action would make, so the state change, map
     * drawing, action bar and backend refresh all follow from them. SEARCH_FOR_LOTS and any state
     * without a case fall to the default and reset to the lot search.
     */
    private void restoreLocationIsSave(final FlowState state) {

        switch (state) {

            case CONSUMER_IS_NEARBY:

                consumerIsNearby();
                break;

            case SEARCH_CAR:

                // When flowState already holds SEARCH_CAR (restore from init reads it from the
                // preferences), enterSearchMyCarMode's state change is a no-op and its routeToCar
                // post-action never runs. The explicit call draws the route instead.
                boolean alreadySearchCar = flowState == FlowState.SEARCH_CAR;
                enterSearchMyCarMode();
                if (alreadySearchCar) {
                    routeToCar();
                }

                break;

            case COMMUNITY_LOT_CHOSEN:

                // Without a stored lot there is nothing to navigate to, so the flow falls back to
                // the lot search.
                CommunityLot lot = pref.readCommunityLot();
                if (lot != null) {
                    startNavigationToCommunityLot(lot, state);
                } else {
                    showSpacesAndLots();
                }
                break;

            case CANCELED_BY_PROVIDER:

                // The provider-canceled message is shown first. Navigation in CANCELED_BY_PROVIDER
                // then continues to the lot as long as it is still stored.
                displayMessageToConsumerAfterProviderCanceledTheOffer();
                lot = pref.readCommunityLot();
                if (lot == null) {
                    showSpacesAndLots();
                } else {
                    startNavigationToCommunityLot(lot, state);
                }

                break;

            case CONSUMER_FOUND:

                consumerFound();
                break;

            case CANCELED_BY_CONSUMER:

                displayMessageToProviderThatConsumerHasCanceledTheOffer();
                break;

            case I_AM_NEARBY:

                // The horn view is posted directly because changeFlowState only posts it on a real
                // transition. On restore from init the field already equals I_AM_NEARBY.
                LanlerixEventPoster.postShowHornViewEvent();
                changeFlowState(FlowState.I_AM_NEARBY);
                lot = pref.readCommunityLot();
                startNavigationToCommunityLot(lot, FlowState.I_AM_NEARBY);
                break;

            case OFFERED_LOT:

                // The offered-lot state and its countdown are rebuilt from the stored lot, then
                // the provider's car is drawn with the camera following it.
                lot = pref.readCommunityLot();
                afterLotHasBeenOfferedByProvider(lot);
                showCarOnMap(true);
                break;

            case PARKING_SPACE_CHOSEN:

                ParkingSpace parkingSpace = pref.readParkingSpace();
                parkingSpaceSelected(parkingSpace);
                break;

            case NEW_POSITION_FOR_CAR:

                enableCrosshair();
                break;

            default:
                showSpacesAndLots();

        }

    }

    @Override
    public void displayMessageToProviderThatConsumerHasCanceledTheOffer() {

        // Provider side: the canceled state keeps the lot-offered action bar. The OK button moves
        // to search-car mode only while a lot is still stored.
        changeFlowState(FlowState.CANCELED_BY_CONSUMER);
        showCarOnMap(true);

        CommunityLot lot = pref.readCommunityLot();
        initActionBarForLotOffered(lot);

        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.provider_consumer_canceled_offer).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                CommunityLot lot = pref.readCommunityLot();
                if (lot != null) {
                    enterSearchMyCarMode();
                }
            }
        }).create();
        showDialog(dialog);
    }


    /**
     * Geocodes free text through the backend and moves the map to the bounds of the first result.
     * An error shows the error code's message as a toast; both paths hide the progress indicator.
     */
    public void onQueryTextSubmit(String query) {

        showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_geocoding);
        backend.getLatLngForAddress(query, new Response.Listener<GeocoderResponse>() {
            @Override
            public void onResponse(GeocoderResponse response) {

                hideProgressDialog();
                Log.d(TAG, "geocoder response " + response);
                mapDrawer.changeView(response.getBoundsForFirstResult());

            }
        }, new BackendErrorListener() {
            @Override
            public void onErrorCode(ErrorCode errorCode) {

                hideProgressDialog();
                Toast.makeText(activity, getString(errorCode.getMessageId()), Toast.LENGTH_LONG).show();

            }
        });

    }

    /**
     * Only a provider in CONSUMER_FOUND with a stored lot fetches it again. The consumer marker is
     * redrawn only when storeCommunityLot returns false for the fresh copy, the same check that
     * follows most lot fetches in this class.
     */
    public void refreshLotDataForProvider() {

        if (flowState == FlowState.CONSUMER_FOUND) {
            CommunityLot communityLot = pref.readCommunityLot();
            if (communityLot != null) {
                backend.getLot(communityLot.getId(), new Response.Listener<CommunityLot>() {
                    @Override
                    public void onResponse(CommunityLot communityLot) {
                        if (!pref.storeCommunityLot(communityLot)) {
                            mapDrawer.showConsumer(communityLot);
                        }
                    }
                }, new BackendErrorListener() {
                    @Override
                    public void onErrorCode(ErrorCode errorCode) {
                        Log.w(TAG, "error while refreshing lot data for provider, code = " + errorCode);
                    }
                });
            }
        }
    }

    /**
     * setEventTracker may never be called, so every tracking call goes through this null check.
     */
    private void trackEvent(String category, String action, String label) {

        if (eventTracker != null) {
            eventTracker.trackEvent(category, action, label);
        }
    }

    private void changeFlowState(FlowState newState) {
        changeFlowState(newState, null);
    }

    /**
     * The single place where the state changes. A call with the current state only clears the
     * cached directions. A real transition tracks the change, toggles the horn view when
     * I_AM_NEARBY is entered or left, and passes the state and postAction to the map drawer and
     * the callback handler. It then stores the state and stops the countdown for states without a
     * timer.
     */
    private void changeFlowState(FlowState newState, PostAction postAction) {

        // Runs even without a transition, so re-entering the same non-route state still drops the
        // cached route.
        if (!newState.isShowRoute()) {
            lastDirectionResponse = null;
        }
        // postAction reaches the drawer only inside this branch. A call with an unchanged state
        // therefore never runs it, which is why some callers draw the route themselves.
        if (newState != flowState) {

            trackEvent("flow", "newState", String.valueOf(newState));

            if (newState == FlowState.I_AM_NEARBY) {
                LanlerixEventPoster.postShowHornViewEvent();
            }
            if (flowState == FlowState.I_AM_NEARBY) {
                LanlerixEventPoster.postHideHornViewEvent();
            }

            // The field changes before the drawer and the handler are told, so anything they call
            // back into during this call sees the new state. Storing it lets restore and
            // checkIfFlowStateHasChanged find it later.
            flowState = newState;
            mapDrawer.changeFlowState(flowState, postAction);
            mapCallbackHandler.setFlowState(flowState);
            pref.storeFlowState(flowState);

            if (!flowState.isWithTimer()) {
                stopTimer();
            }
            // Entering COMMUNITY_LOT_CHOSEN starts ReportBoughtPartService with the time delta and
            // the lot id. The lot must therefore be stored already; communityLotSelected stores it
            // just before this transition.
            if (flowState == FlowState.COMMUNITY_LOT_CHOSEN) {
                // bought lot
                Intent intent = new Intent(activity.getApplicationContext(), ReportBoughtPartService.class);
                intent.putExtra("delta", TimeService.getInstance().getDelta());
                intent.putExtra("lotId", pref.readCommunityLot().getId());
                activity.startService(intent);
            }
        }
    }

    @Override
    public void showSpacesAndLots() {

        // Clearing the stored lot and parking space ends any deal record kept on the device before
        // the lot search starts.
        pref.removeCommunityLot();
        pref.removeParkingSpace();

        changeFlowState(FlowState.SEARCH_FOR_LOTS);
        ActionBarInitializer.enterSearchForLots(activity, getSupportActionBar(), this, this);
    }

    @Override
    public void openParkingSpaceDialog(ParkingSpace parkingSpace) {

        trackEvent("ui_user", "marker", "parkingspace");
        ParkingSpaceDialog dialog = ParkingSpaceDialog.newInstance(parkingSpace);
        dialog.show(getSupportFragmentManager(), "parkingSpaceDialog");
    }

    public void showNavDetailsForCommunityLot() {

        trackEvent("ui_user", "markerInfoWindow", "showNavDetailsForCommunityLot");
        CommunityLot communityLot = pref.readCommunityLot();
        // The dialog gets the stored lot together with the last known position.
        ProviderDetailsDialog dialog = ProviderDetailsDialog.newInstance(communityLot, locationProvider.getLastLatLng());
        dialog.show(getSupportFragmentManager(), "consumerDetailsDialog");
    }

    public void showNavDetailsForParkingSpace() {

        trackEvent("ui_user", "markerInfoWindow", "showNavDetailsForParkingSpace");
        ParkingSpace parkingSpace = pref.readParkingSpace();
        ParkingSpaceNavDetailsDialog dialog = ParkingSpaceNavDetailsDialog.newInstance(parkingSpace);
        dialog.show(getSupportFragmentManager(), "parkingSpaceNavDetailsDialog");
    }

    @Override
    public void openCommunityLotDialog(CommunityLotInfo communityLotInfo) {

        trackEvent("ui_user", "marker", "communitylot");
        CommunityLotDialog dialog = CommunityLotDialog.newInstance(communityLotInfo);
        dialog.show(getSupportFragmentManager(), "communityLotDialog");
    }

    @Override
    public void consumerCanceledOffer() {

        // Asks for confirmation first. Only Yes cancels the deal and returns to the lot search
        // through consumerCancelAction; No leaves everything as it is.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.cancel_confirmation_dialog_title)
                .setMessage(R.string.consumer_cancel_confirmation_dialog_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        consumerCancelAction();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                })
                .create();

        showDialog(dialog);
    }

    /**
     * Sends a user-initiated cancellation. showSpacesAndLots runs after the backend answers or
     * fails, or at once when no lot is stored.
     */
    private void consumerCancelAction() {

        trackEvent("ui_user", "tabEvent", "consumerCanceledOffer");
        cancelOffer(false, new PostAction() {
            @Override
            public void afterAction() {
                showSpacesAndLots();
            }
        });
    }


    @Override
    public void openConsumerSendMessageDialog() {

        CommunityLot lot = pref.readCommunityLot();
        // The stored lot's id goes to the message dialog. That dialog is added through the
        // fragment manager, so showDialog's one-dialog rule does not apply to it.
        ConsumerSendMessageDialog sendMessageDialog = ConsumerSendMessageDialog.newInstance(lot.getId());
        getSupportFragmentManager().beginTransaction().add(sendMessageDialog, "consumerMessageDialog").commit();
    }

    /**
     * The consumer announces arrival. The state moves to I_AM_NEARBY before the request, and on
     * success navigation restarts from the backend's copy of the lot. On failure the default
     * listener shows an error while the state stays I_AM_NEARBY.
     */
    @Override
    public void iAmNearBy() {

        showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
        changeFlowState(FlowState.I_AM_NEARBY);

        CommunityLot lot = pref.readCommunityLot();

        backend.approachLot(lot.getId(), new Response.Listener<CommunityLot>() {
            @Override
            public void onResponse(CommunityLot communityLot) {

                hideProgressDialog();
                startNavigationToCommunityLot(communityLot, FlowState.I_AM_NEARBY);

            }
        }, getDefaultListener());
    }

    @Override
    public void displayMessageToConsumerAfterProviderCanceledTheOffer() {

        // OK keeps navigating to the stored lot in CANCELED_BY_PROVIDER, which gives the
        // canceled-lot action bar. Without a stored lot the dialog just closes.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.consumer_provider_canceled_offer)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CommunityLot lot = pref.readCommunityLot();
                        if (lot != null) {
                            startNavigationToCommunityLot(lot, FlowState.CANCELED_BY_PROVIDER);
                        }
                    }
                }).create();

        showDialog(dialog);
    }

    @Override
    public void displayMessage(int messageId) {

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                }).create();

        showDialog(dialog);
    }

    /**
     * Keeps at most one tracked dialog on screen by dismissing a previous one that is still
     * showing. Nothing is shown while the activity is finishing. Exceptions from dismiss or show
     * are logged instead of thrown, so a failed dialog does not stop the caller's flow.
     */
    private void showDialog(Dialog dialog) {

        if (!activity.isFinishing()) {
            if (lastDialogShown != null && lastDialogShown.isShowing()) {
                try {
                    lastDialogShown.dismiss();
                } catch (RuntimeException ex) {
                    Log.w(TAG, ex);
                }
            }
            lastDialogShown = dialog;

            try {
                dialog.show();
            } catch (RuntimeException ex) {
                Log.w(TAG, ex);
            }
        }
    }

    /**
     * Dispatches bus events by their type string. Events that carry a lot id go to
     * handleEventsWithLotId; the rest are matched here, and unknown types are ignored.
     */
    public void onEvent(LanlerixEvent event) {

        if (event.hasLotId()) {
            handleEventsWithLotId(event);
        } else {

            String eventType = event.getEventType();
            if ("parkingSpaceSelected".equals(eventType)) {
                ParkingSpace space = event.getParcelable("space", ParkingSpace.class);
                parkingSpaceSelected(space);
            } else if ("providerOffersLot".equals(eventType)) {
                // expires arrives as a long and is turned back into a Date here.
                providerOffersLot(event.getString("vehicleId"), event.getBoolean("addFee"), event.getBoolean("narrow"), event.getParcelable("latLng", LatLng.class), new Date(event.getLong("expires")));
            } else if ("filterHasBeenChanged".equals(eventType)) {
                onFilterConfigurationChanged(event.getBundle().getBooleanArray("items"));
            } else if ("stateMissmatch".equals(eventType)) {

                Toast.makeText(activity, R.string.lot_state_missmatch, Toast.LENGTH_LONG).show();

                // update the local state from the active lots of the back end

                backend.getActiveLots(new Response.Listener<MyLots>() {
                    @Override
                    public void onResponse(MyLots myLots) {

                        pref.restoreFromMyLots(myLots);
                        restore(pref.getFlowState());

                    }
                }, new BackendErrorListener() {
                    @Override
                    public void onErrorCode(ErrorCode errorCode) {

                        VolleyErrorHelper.showErrorDialog(errorCode, activity);
                    }
                }, false);
            }
        }
    }

    /**
     * The lot id is read for every type. providerFinalizes and communityLotExpired do not use it:
     * one reads the stored lot id, the other only refreshes the map.
     */
    private void handleEventsWithLotId(LanlerixEvent event) {

        String eventType = event.getEventType();
        String lotId = event.getString("lotId");
        if ("communityLotSelected".equals(eventType)) {
            communityLotSelected(lotId);
        } else if ("sendMessageForConsumer".equals(eventType)) {

            String messageKey = event.getString("messageKey");
            boolean withToast = event.getBoolean("withToast");
            sendMessageForConsumer(messageKey, lotId, withToast);

        } else if ("communityLotExpired".equals(eventType)) {

            communityLotExpired(lotId);

        } else if ("consumerReportsProblem".equals(eventType)) {
            String messageKey = event.getString("messageKey");
            consumerReportsProblem(messageKey, lotId);
        } else if ("providerFinalizes".equals(eventType)) {

            providerFinalizes();
        } else if ("providerReportsProblem".equals(eventType)) {

            String messageKey = event.getString("messageKey");
            providerReportsProblem(messageKey, lotId);
        }
    }

    @Override
    public void displayMessageToProviderThatConsumerDidNotReachLotInGivenTime() {

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.provider_consumer_not_in_given_time)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                }).create();

        showDialog(dialog);

    }


    /**
     * Swaps in a new activity. lastDialogShown is dropped so showDialog never tries to dismiss a
     * dialog created for the previous activity.
     */
    public void setActivity(LanlerixFragmentActivity activity) {

        this.activity = activity;
        lastDialogShown = null;
    }

    @Override
    public void sendArrivedMessageForConsumer() {

        // Sends ARRIVED for the stored lot id without a confirmation toast. sendMessageForConsumer
        // also plays the horn for this key.
        sendMessageForConsumer(GcmMessageType.ARRIVED.getKey(), pref.getLotId(), false);
    }

    @Override
    public void sendMessageForConsumer(String messageKey, String lotId, final boolean withToast) {

        // The horn plays as soon as an ARRIVED message is sent, before the backend answers. The
        // confirmation toast depends on withToast, but the error toast is always shown.
        trackEvent("ui_user", "sendMessageForConsumer", messageKey);

        GcmMessageType messageType = GcmMessageType.fromKey(messageKey);
        if (GcmMessageType.ARRIVED == messageType) {
            playHornSound();
        }
        backend.sendMessage(lotId, messageKey, new Response.Listener<CommunityLot>() {
            @Override
            public void onResponse(CommunityLot communityLot) {
                if (withToast) {
                    Toast.makeText(activity, R.string.consumer_message_toast_confirmation, Toast.LENGTH_LONG).show();
                }
            }
        }, new BackendErrorListener() {
            @Override
            public void onErrorCode(ErrorCode errorCode) {
                Toast.makeText(activity, R.string.consumer_message_toast_confirmation_error, Toast.LENGTH_LONG).show();
            }
        });

    }


    @Override
    public void consumerFinalizes() {

        // Finishes the deal with the key Ok, which finalizeLotForConsumer turns into storing the
        // lot as the car position.
        finalizeLotForConsumer("Ok", pref.getLotId());
    }

    @Override
    public void openConsumerReportsProblemDialog() {

        ConsumerReportsProblemDialog problemDialog = ConsumerReportsProblemDialog.newInstance(pref.readCommunityLot());
        getSupportFragmentManager().beginTransaction().add(problemDialog, "consumerReportsProblemDialog").commit();
    }

    @Override
    public void consumerReportsProblem(String messageKey, String lotId) {

        finalizeLotForConsumer(messageKey, lotId);
    }

    /**
     * The normal finish and problem reports both end the deal on the backend. With Ok, the lot's
     * location becomes the stored car position and search-car mode starts. Any other key returns
     * to the lot search.
     */
    private void finalizeLotForConsumer(final String messageKey, String lotId) {

        trackEvent("ui_user", "finalizeLotForConsumer", messageKey);

        showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
        DealSummary dealSummary = new DealSummary();
        dealSummary.setMessageKey(messageKey);

        backend.finalizeLot(lotId, dealSummary, new Response.Listener<CommunityLot>() {

            @Override
            public void onResponse(CommunityLot response) {

                hideProgressDialog();
                if ("Ok".equals(messageKey)) {
                    // The lot is read here, before enterSearchMyCarMode removes it from the
                    // preferences.
                    CommunityLot lot = pref.readCommunityLot();
                    StoredCar storedCar = new StoredCar(getContext());
                    storedCar.storeMarkerPosition(lot.getLoc().toLatLng());

                    enterSearchMyCarMode();
                } else {
                    showSpacesAndLots();
                }
            }

        }, getDefaultListener());

    }

    /**
     * Loads heat-map data for the visible region, only in states that do map requests; the results
     * go to the map drawer.
     */
    public void refreshHeatMap() {

        if (flowState.isDoMapRequests()) {
            backend.requestHeatMapData(map.getProjection().getVisibleRegion().latLngBounds, new Response.Listener<WeightedPoints[]>() {
                @Override
                public void onResponse(WeightedPoints[] weightedPoints) {
                    mapDrawer.onHeatMapData(weightedPoints);
                }
            }, new BackendErrorListener() {
                @Override
                public void onErrorCode(ErrorCode errorCode) {
                    Toast.makeText(activity, getString(errorCode.getMessageId()), Toast.LENGTH_LONG).show();

                }
            });
        }

    }

    /**
     * Loads spaces for the visible region widened by MapUtil's delta, then redraws. This is
     * skipped in states that make no map requests.
     */
    public void refreshMapData() {

        if (flowState.isDoMapRequests()) {
            LatLngBounds latLngBounds = MapUtil.createBoundsForVisibleRegionWithDelta(map);
            mapDataProvider.loadSpaces(latLngBounds);
            mapDrawer.drawMap();
        }
    }

    @Override
    public void onFilterConfigurationChanged(boolean[] items) {

        // Before init there is no map drawer, so filter changes are dropped until then.
        if (mapDrawer != null) {
            mapDrawer.onFilterConfigurationChanged(items);
            refreshMapData();
        }
    }

    @Override
    public void communityLotExpired(String lotId) {

        // The expired lot disappears by reloading the map data, so the lot id is not needed.
        refreshMapData();
    }


    /**
     * Hands the destination to the Google Maps app. The address carries the encoded destination
     * name and the coordinates, asks for driving directions and starts navigation. The intent
     * names the Maps navigation activity explicitly and starts it in a new task kept out of recent
     * apps.
     */
    private void launchExternalNavigation(LatLng latLng, String destinationName) {

        String url = "http://maps.google.com/maps?daddr=" + Uri.encode(destinationName) + "@" + latLng.latitude + "," + latLng.longitude + "&dirflg=d&nav=1";

        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Make the Intent explicit by setting the Google Maps navigation activity
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);

    }


    /**
     * Navigates to a parking space while the flow stays in the lot search. With Google Maps
     * installed, navigation leaves the app. Otherwise an in-app Navigator draws the route and
     * installs the parking-space action bar when it is done.
     */
    @Override
    public void parkingSpaceSelected(final ParkingSpace parkingSpace) {

        changeFlowState(FlowState.SEARCH_FOR_LOTS);
        LatLng latLng = parkingSpace.getLoc().toLatLng();

        if (isPackageInstalled("com.google.android.apps.maps")) {
            launchExternalNavigation(latLng, parkingSpace.getMarkerTitle(activity));

        } else {

            // The Navigator starts from the last known position. Its final flag is false here,
            // whereas startNavigationToCommunityLot passes true only for COMMUNITY_LOT_CHOSEN. A
            // calculation error returns to the lot search.
            mapCallbackHandler.setNavigator(new Navigator(parkingSpace, map, locationProvider.getLastLatLng(), getContext(), new Navigator.NavigatorCallback() {
                @Override
                public void calculationStart() {
                    showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_directions);
                }

                @Override
                public void calculationFinished() {
                    hideProgressDialog();
                    ActionBarInitializer.enterNavigateToParkingSpace(getContext(), getSupportActionBar(), FlowController.this);
                }

                @Override
                public void calculationError(ErrorCode errorCode) {

                    hideProgressDialog();
                    Toast.makeText(activity, getString(errorCode.getMessageId()), Toast.LENGTH_LONG).show();
                    showSpacesAndLots();
                }

                @Override
                public void targetIsNearBy() {

                }
            }, false));
        }
    }

    /**
     * Asks the package manager for the package; a NameNotFoundException means it is not installed.
     */
    private boolean isPackageInstalled(String packagename) {

        try {
            activity.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * A consumer buys a lot. Without a registered car id, the car dialog opens instead. Otherwise
     * the lot is bought with the last location and stored through the two-argument overload, which
     * the COMMUNITY_LOT_CHOSEN transition then reads. Navigation starts only when the second store
     * call returns false.
     */
    @Override
    public void communityLotSelected(String communityLotId) {

        String carId = pref.getString("carId", null);

        if (carId == null) {
            LanlerixEventPoster.postOpenCarDialogEvent();
        } else {

            showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);

            backend.buyLot(communityLotId, carId, locationProvider.getLastLocation(), new Response.Listener<CommunityLot>() {
                @Override
                public void onResponse(CommunityLot communityLot) {

                    hideProgressDialog();
                    pref.storeCommunityLot(false, communityLot);
                    changeFlowState(FlowState.COMMUNITY_LOT_CHOSEN);

                    if (!pref.storeCommunityLot(communityLot)) {
                        startNavigationToCommunityLot(communityLot, FlowState.COMMUNITY_LOT_CHOSEN);
                    }
                }
            }, getDefaultListener());
        }
    }


    /**
     * The state changes first, so the navigation callbacks and the timer run in it. The Navigator
     * starts from the last position, or from the map's fallback when there is none.
     */
    private void startNavigationToCommunityLot(final CommunityLot communityLot, final FlowState state) {

        changeFlowState(state);
        Context context = getContext();
        mapCallbackHandler.setNavigator(new Navigator(communityLot, map, locationProvider.getLastLatLngWithMapFallback(), context, new Navigator.NavigatorCallback() {

            @Override
            public void calculationStart() {
                showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_directions);
            }

            // Only a consumer heading to a bought lot reports arrival automatically. Navigation
            // started in I_AM_NEARBY ignores it, so iAmNearBy does not fire again from its own
            // navigation.
            @Override
            public void targetIsNearBy() {

                if (state == FlowState.COMMUNITY_LOT_CHOSEN) {
                    // "I am nearby"
                    iAmNearBy();
                }
            }


            // Each state gets its action bar once the route is known. The two states with a
            // countdown stop the previous timer before storing the new one.
            @Override
            public void calculationFinished() {

                hideProgressDialog();
                if (state == FlowState.COMMUNITY_LOT_CHOSEN) {
                    stopTimer();
                    countDownTimer = ActionBarInitializer.enterNavigateToCommunityLot(getContext(), communityLot.getExpires(), getSupportActionBar(), FlowController.this);
                }

                if (state == FlowState.I_AM_NEARBY) {
                    stopTimer();
                    countDownTimer = ActionBarInitializer.enterIAmNearby(getContext(), communityLot.getExpires(), getSupportActionBar(), FlowController.this);
                }

                if (state == FlowState.CANCELED_BY_PROVIDER) {
                    ActionBarInitializer.enterNavigateToCanceledCommunityLot(getContext(), getSupportActionBar(), FlowController.this);
                }
            }

            // A failed route calculation drops the deal display and returns to the lot search.
            @Override
            public void calculationError(ErrorCode errorCode) {

                hideProgressDialog();
                Toast.makeText(activity, getString(errorCode.getMessageId()), Toast.LENGTH_LONG).show();

                showSpacesAndLots();
            }

        }, state == FlowState.COMMUNITY_LOT_CHOSEN));

    }

    /**
     * Clears the stored lot and parking space and moves to SEARCH_CAR. routeToCar is passed as the
     * post-action, which reaches the drawer only on a real transition.
     */
    @Override
    public void enterSearchMyCarMode() {

        pref.removeCommunityLot();
        pref.removeParkingSpace();

        changeFlowState(FlowState.SEARCH_CAR, new PostAction() {
            @Override
            public void afterAction() {
                routeToCar();
            }
        });
        ActionBarInitializer.enterSearchCar(activity, getSupportActionBar(), this, this);
    }

    /**
     * Routes to the stored car position. When none is stored, the target is the current position;
     * the distance is then 0, and showCarOnMap draws the car without a route.
     */
    private void routeToCar() {

        StoredCar storedCar = new StoredCar(getContext());
        LatLng latLng = storedCar.getStoredPosition();
        if (latLng == null) {
            latLng = locationProvider.getLastLatLngWithMapFallback();
        }
        showCarOnMap(true, latLng);
    }


    @Override
    public void onNewPositionForStoredCar(LatLng latLng) {

        // Handles a drag of the car marker: stores the new position and redraws the car without
        // the camera following it.
        trackEvent("ui_user", "dragMarker", "newPositionForStoredCar");
        StoredCar car = new StoredCar(getContext());
        car.storeMarkerPosition(latLng);
        showCarOnMap(false, car.getStoredPosition());
    }

    @Override
    public void setNewPositionForStoredCar() {

        // The camera target becomes the new car position. The crosshair is then hidden, and
        // search-car mode draws the route to it.
        trackEvent("ui_user", "tabevent", "newPositionForStoredCar");
        StoredCar car = new StoredCar(getContext());

        car.storeMarkerPosition(map.getCameraPosition().target);
        LanlerixEventPoster.postHideCrosshairEvent();
        enterSearchMyCarMode();
    }

    /**
     * Draws the car at its stored position and returns the StoredCar, so callers can place the
     * consumer marker using the same car.
     */
    private StoredCar showCarOnMap(boolean follow) {

        StoredCar car = new StoredCar(getContext());
        showCarOnMap(follow, car.getStoredPosition());

        return car;
    }

    private void showCarOnMap(boolean follow, LatLng carPosition) {

        showCarOnMap(follow, carPosition, locationProvider.getLastLatLngWithMapFallback());
    }

    /**
     * Draws the car, plus a driving route when the distance lies in the range. Without a car
     * position the current position is the destination, which gives distance 0 and no route. For
     * example, 10 is below 20 and 5000 is above 2000, so both only frame the two points, while 500
     * leads to a route.
     */
    private void showCarOnMap(final boolean follow, LatLng carPosition, final LatLng currentPosition) {

        Context context = getContext();
        LatLng destination = carPosition == null ? currentPosition : carPosition;

        float distance = MapUtil.distance(destination, currentPosition);

        if (distance < THRESHOLD_SHOW_ROUTE_TO_CAR_MIN || distance > THRESHOLD_SHOW_ROUTE_TO_CAR_MAX) {
            displayCarWithoutRoute(currentPosition, destination, follow);
        } else {

            showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_directions);

            final LatLng pos = destination;

            final MapDrawer drawer = mapDrawer;
            // Old polylines are removed before the new route is set, so a previous route does not
            // stay next to it.
            drawer.clearPolylines();

            Response.Listener<DirectionsResponse> onSuccess = new Response.Listener<DirectionsResponse>() {

                @Override
                public void onResponse(DirectionsResponse response) {

                    // Cached so that later calls outside SEARCH_CAR can replay it.
                    lastDirectionResponse = response;
                    hideProgressDialog();
                    drawer.setDirectionsResponse(currentPosition, pos, response, follow);

                }
            };

            // Outside SEARCH_CAR a cached route is replayed at once, without a request; SEARCH_CAR
            // always asks the backend. The cache only survives while the states keep showing a
            // route, since changeFlowState clears it otherwise.
            if (lastDirectionResponse != null && flowState != FlowState.SEARCH_CAR) {
                onSuccess.onResponse(lastDirectionResponse);
            } else {

                Backend.getInstance(context).getDirections(currentPosition, destination, onSuccess, new BackendErrorListener() {
                    @Override
                    public void onErrorCode(ErrorCode errorCode) {

                        // On error the car is still shown, framed together with the current
                        // position, just without a route.
                        hideProgressDialog();
                        Toast.makeText(context, context.getString(errorCode.getMessageId()), Toast.LENGTH_LONG).show();
                        displayCarWithoutRoute(currentPosition, pos, follow);
                    }
                }, true);
            }
        }
    }

    /**
     * Builds camera bounds that include both positions and shows the car at the destination within
     * them.
     */
    private void displayCarWithoutRoute(LatLng currentPosition, LatLng destination, boolean follow) {

        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(currentPosition).include(destination);

        mapDrawer.showCar(builder.build(), destination, follow, true);
    }

    private void addConsumerToMap(CommunityLot communityLot, StoredCar car) {
        mapDrawer.showConsumer(communityLot, car.getStoredPosition());
    }

    /**
     * A provider offers a spot. Without a car id, the car dialog opens. Without a stored car
     * position, the last location is used and stored, so the offer dialog and later car drawing
     * start from the same point.
     */
    @Override
    public void openOfferLotDialog() {

        String carId = pref.getString("carId", null);
        if (carId == null) {
            trackEvent("ui_user", "tabevent", "openOfferLotDialogNoVehicle");
            LanlerixEventPoster.postOpenCarDialogEvent();
        } else {
            StoredCar storedCar = new StoredCar(getContext());
            LatLng storedPosition = storedCar.getStoredPosition();
            if (storedPosition == null) {
                storedPosition = locationProvider.getLastLatLng();
                storedCar.storeMarkerPosition(storedPosition);
            }
            OfferCommunitySpotDialog spotDialog = OfferCommunitySpotDialog.newInstance(storedPosition, carId);
            getSupportFragmentManager().beginTransaction().add(spotDialog, "offerSpotDialog").commit();
        }
    }

    /**
     * Sends the offer built from the dialog's values. On success the flow moves to OFFERED_LOT; on
     * failure the default listener shows an error.
     */
    @Override
    public void providerOffersLot(String vehicleId, boolean additionalFee, boolean narrow, LatLng latLng, Date expires) {

        showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
        CommunityOffer communityOffer = new CommunityOffer(latLng, vehicleId, additionalFee, 20, narrow, expires);

        backend.offerLot(communityOffer, new Response.Listener<CommunityLot>() {
            @Override
            public void onResponse(CommunityLot communityLot) {

                hideProgressDialog();
                Log.i("OfferCommunitySpotDialog", "success: " + communityLot);
                afterLotHasBeenOfferedByProvider(communityLot);
            }
        }, getDefaultListener());

    }

    /**
     * OFFERED_LOT is entered before the lot is stored. The lot-offered countdown starts only when
     * storeCommunityLot returns false.
     */
    private void afterLotHasBeenOfferedByProvider(CommunityLot communityLot) {

        changeFlowState(FlowState.OFFERED_LOT);

        if (!pref.storeCommunityLot(communityLot)) {
            initActionBarForLotOffered(communityLot);
        }
    }

    /**
     * The provider's countdown to the lot's expiry. When it runs out, the consumer-not-in-time
     * message is shown.
     */
    private void initActionBarForConsumerIsNearBy(final CommunityLot communityLot) {

        stopTimer();
        countDownTimer = ActionBarInitializer.enterConsumerIsNearby(activity, communityLot.getExpires(), getSupportActionBar(), this, new ActionBarInitializer.OnTimerFinished() {
            @Override
            public void timerFinished() {
                displayMessageToProviderThatConsumerDidNotReachLotInGivenTime();
            }
        });
    }

    /**
     * Countdown to the expiry of an offered lot. At zero the lot is fetched again to learn whether
     * it was bought. On a fetch error the stored copy decides instead, so the provider still gets
     * an answer.
     */
    private void initActionBarForLotOffered(final CommunityLot communityLot) {

        stopTimer();
        countDownTimer = ActionBarInitializer.enterLotOffered(activity, communityLot.getExpires(), getSupportActionBar(), this, new ActionBarInitializer.OnTimerFinished() {
            @Override
            public void timerFinished() {
                backend.getLot(communityLot.getId(), new Response.Listener<CommunityLot>() {
                    @Override
                    public void onResponse(CommunityLot communityLot) {

                        if (!pref.storeCommunityLot(communityLot)) {
                            handleCountDownFinished(communityLot);
                        }
                    }
                }, new BackendErrorListener() {
                    @Override
                    public void onErrorCode(ErrorCode errorCode) {

                        CommunityLot communityLot = pref.readCommunityLot();
                        handleCountDownFinished(communityLot);
                    }
                });
            }
        });


    }

    /**
     * A lot with a buyer means the consumer did not arrive in time. A lot without one means nobody
     * took it and leads to noConsumerFound. A null lot does nothing.
     */
    private void handleCountDownFinished(CommunityLot communityLot) {

        if (communityLot != null) {

            if (communityLot.getBought() != null) {
                displayMessageToProviderThatConsumerDidNotReachLotInGivenTime();
            } else {
                noConsumerFound();
            }
        }
    }

    public void showConsumerFoundMessageDialog() {

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.consumer_found_dialog_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                }).create();

        showDialog(dialog);
    }

    /**
     * Provider side when a buyer appears. The state changes first, then the lot is fetched again
     * to show the car, the countdown and the consumer marker. Without a stored lot the flow
     * returns to search-car mode.
     */
    @Override
    public void consumerFound() {

        changeFlowState(FlowState.CONSUMER_FOUND);

        CommunityLot storedLot = pref.readCommunityLot();
        if (storedLot == null) {
            enterSearchMyCarMode();
        } else {
            showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
            backend.getLot(storedLot.getId(), new Response.Listener<CommunityLot>() {
                @Override
                public void onResponse(CommunityLot communityLot) {
                    hideProgressDialog();
                    if (!pref.storeCommunityLot(communityLot)) {
                        StoredCar storedCar = showCarOnMap(true);
                        initActionBarForLotOffered(communityLot);
                        addConsumerToMap(communityLot, storedCar);
                    }
                }
            }, getDefaultListener());
        }

    }


    /**
     * Shared failure handler. It always hides the progress indicator so it cannot stay up, then
     * shows the error dialog. The flow state is not rolled back.
     */
    private BackendErrorListener getDefaultListener() {

        return new BackendErrorListener() {
            @Override
            public void onErrorCode(ErrorCode errorCode) {
                hideProgressDialog();
                VolleyErrorHelper.showErrorDialog(errorCode, activity);
            }
        };
    }

    @Override
    public void providerCancelsOffer() {


        // Asks for confirmation. Yes cancels the lot as a user action and then moves to search-car
        // mode, whatever the backend answered.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.cancel_confirmation_dialog_title)
                .setMessage(R.string.provider_cancel_confirmation_dialog_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        trackEvent("ui_user", "buttonPressed", "providerCancelsOffer");
                        cancelOffer(false, new PostAction() {
                            @Override
                            public void afterAction() {
                                enterSearchMyCarMode();
                            }
                        });

                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                })
                .create();

        showDialog(dialog);
    }

    @Override
    public void providerInformsViaSocialNetwork() {

    }

    @Override
    public void noConsumerFound() {

        // Shown when an offered lot expired without a buyer. OK starts the system-initiated
        // cancel.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.provider_no_consumer_found)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        changeFlowState(FlowState.SEARCH_CAR);
                        // This is the only system-initiated cancel. Whatever the result, the flow
                        // ends in search-car mode. The state is SEARCH_CAR already, so
                        // enterSearchMyCarMode drops its routeToCar post-action and the route is
                        // drawn here.
                        cancelOffer(true, new PostAction() {
                            @Override
                            public void afterAction() {
                                enterSearchMyCarMode();
                                routeToCar();
                            }
                        });

                    }
                }).create();

        showDialog(dialog);

    }

    /**
     * Works like consumerFound, but uses the countdown whose end reports that the consumer did not
     * arrive in time.
     */
    @Override
    public void consumerIsNearby() {

        changeFlowState(FlowState.CONSUMER_IS_NEARBY);

        CommunityLot storedLot = pref.readCommunityLot();
        if (storedLot == null) {
            enterSearchMyCarMode();
        } else {
            showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
            backend.getLot(storedLot.getId(), new Response.Listener<CommunityLot>() {
                @Override
                public void onResponse(CommunityLot communityLot) {
                    hideProgressDialog();
                    if (!pref.storeCommunityLot(communityLot)) {
                        StoredCar storedCar = showCarOnMap(true);
                        initActionBarForConsumerIsNearBy(communityLot);
                        addConsumerToMap(communityLot, storedCar);
                    }
                }
            }, getDefaultListener());
        }
    }

    @Override
    public void providerFinalizes() {

        // Finishes the deal with Ok for the lot id stored in the preferences.
        finalizeLotForProvider(pref.getLotId(), "Ok");
    }


    /**
     * Opens the consumer details only when the tapped marker is the consumer marker drawn by the
     * map drawer; other markers are ignored.
     */
    public void openConsumerDetailsDialog(Marker marker) {


        if (mapDrawer.isConsumerMarker(marker)) {

            CommunityLot communityLot = pref.readCommunityLot();
            ConsumerDetailsDialog dialog = ConsumerDetailsDialog.newInstance(communityLot);
            getSupportFragmentManager().beginTransaction().add(dialog, "providerReportsProblemDialog").commit();
        }
    }

    @Override
    public void openProviderReportsProblemDialog() {

        CommunityLot storedLot = pref.readCommunityLot();
        ProviderReportsProblemDialog providerReportsProblemDialog = ProviderReportsProblemDialog.newInstance(storedLot);
        getSupportFragmentManager().beginTransaction().add(providerReportsProblemDialog, "providerReportsProblemDialog").commit();
    }

    @Override
    public void providerReportsProblem(String messageKey, String lotId) {

        finalizeLotForProvider(lotId, messageKey);
    }

    /**
     * The provider finishes the deal. Ok returns to the lot search, and a problem key moves to
     * search-car mode. This method takes the lot id before the key, the reverse of
     * finalizeLotForConsumer.
     */
    private void finalizeLotForProvider(String lotId, final String messageKey) {

        showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);

        trackEvent("ui_user", "finalizeLotForProvider", messageKey);
        DealSummary dealSummary = new DealSummary();
        dealSummary.setMessageKey(messageKey);

        backend.finalizeLot(lotId, dealSummary, new Response.Listener<CommunityLot>() {

            @Override
            public void onResponse(CommunityLot response) {

                hideProgressDialog();
                if ("Ok".equals(messageKey)) {
                    showSpacesAndLots();
                } else {
                    enterSearchMyCarMode();
                }
            }

        }, getDefaultListener());
    }

    /**
     * Cancels the stored lot, sending the last location and the systemInitiated flag. Success and
     * failure both remove the stored lot and run postAction, so callers always continue.
     */
    private void cancelOffer(boolean systemInitiated, final PostAction postAction) {

        CommunityLot communityLot = pref.readCommunityLot();
        if (communityLot != null) {

            Log.i(TAG, "lot canceled " + systemInitiated + " " + communityLot.getId());

            showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
            DealCancellation dealCancellation = new DealCancellation();
            dealCancellation.setSystemInitiated(systemInitiated);
            dealCancellation.setLoc(locationProvider.getLastLatLng());
            backend.cancelLot(communityLot.getId(), dealCancellation, new Response.Listener<CommunityLot>() {

                @Override
                public void onResponse(CommunityLot response) {

                    hideProgressDialog();
                    pref.removeCommunityLot();
                    AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.cancelation_feedback).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // do nothing
                        }
                    }).create();
                    // The feedback dialog is shown before postAction runs. A dialog that
                    // postAction shows through showDialog would replace it.
                    showDialog(dialog);

                    postAction.afterAction();
                }
            }, new BackendErrorListener() {
                @Override
                public void onErrorCode(ErrorCode errorCode) {
                    hideProgressDialog();
                    pref.removeCommunityLot();
                    Toast.makeText(activity, getString(R.string.error_unable_to_cancel) + "\n" + getString(errorCode.getMessageId()), Toast.LENGTH_LONG).show();

                    postAction.afterAction();
                }
            });


        } else {
            // With no lot there is nothing to cancel, so postAction runs at once.
            postAction.afterAction();
        }
    }

    /**
     * Cancels and clears the countdown. Once the field is null, further calls do nothing.
     */
    private void stopTimer() {

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public MapCallbackHandler getMapCallbackHandler() {

        return mapCallbackHandler;
    }

    public AbstractMapDataProvider getMapDataProvider() {

        return mapDataProvider;
    }

    /**
     * These helpers read activity at call time, so after setActivity or an orientation change they
     * use the new activity.
     */
    private FragmentManager getSupportFragmentManager() {
        return activity.getSupportFragmentManager();
    }

    private String getString(int resId) {
        return activity.getString(resId);
    }

    private ActionBar getSupportActionBar() {
        return activity.getSupportActionBar();
    }

    /**
     * Application context, used for StoredCar, the Navigator, the backend and preferences; dialogs
     * are built on the activity instead.
     */
    private Context getContext() {
        return activity.getApplicationContext();
    }
}
