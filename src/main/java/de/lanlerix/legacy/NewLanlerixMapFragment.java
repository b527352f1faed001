/*
 * Hosts the map screen and connects it to a FlowController, which holds the provider and consumer
 * flow logic and is returned by both getProviderFlow and getConsumerFlow. The fragment retains its
 * instance, so the controller, scanner and scheduler survive activity recreation and are pointed
 * at each new activity in onAttach. The lifecycle drives the rest. onCreateView makes the
 * controller and onStart restores the camera. onResume checks GPS, then starts scanning and a
 * 20-second refresh loop, and onPause saves the camera and stops both. EventBus events and GCM
 * push messages arrive here and are passed on to the controller.
 */
package de.lanlerix.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;
import de.lanlerix.R;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.gcm.GcmMessageType;
import de.lanlerix.gcm.MessageForLotData;
import de.lanlerix.location.position.LocationAccuracy;
import de.lanlerix.location.position.LocationScanner;
import de.lanlerix.ui.LanlerixFragmentActivity;
import de.lanlerix.ui.map.SherlockMapFragment;
import de.lanlerix.utilities.EventTracker;
import de.lanlerix.utilities.LanlerixPreferences;
import de.lanlerix.utilities.PostAction;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.app.AlertDialog;

public class NewLanlerixMapFragment extends SherlockMapFragment {

    private static final String TAG = "LanlerixMapFragment";

    private static final String MAP_OPTIONS = "MapOptions";

    /**
     * Made lazily by setUpLocationScanIfNeeded and null until the first resume passes the GPS
     * check or startLocationScan is called; that is why the refresh loop and onPause test it for
     * null.
     */
    private LocationScanner locationScan;

    /**
     * Set in onCreateOptionsMenu; onSearchRequested() returns false while it is still null.
     */
    private Menu menu;

    /**
     * Used both as the first delay and as the gap between refresh runs, in seconds.
     */
    private final static int DELAY_FOR_REFRESH_IN_SEC = 20;
    private ScheduledExecutorService scheduler;
    /**
     * The scheduler thread posts each refresh through this handler, so the map and controller work
     * runs on the thread the fragment was built on.
     */
    private Handler mHandler = new Handler(); // use the Handler of MAIN-LOOP!!

    /**
     * Created once in onCreateView and kept across recreation; the same object serves as both
     * ProviderFlow and ConsumerFlow.
     */
    private FlowController flowController;

    public static NewLanlerixMapFragment newInstance() {
        return new NewLanlerixMapFragment();
    }

    /**
     * The options are stored in the arguments bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static NewLanlerixMapFragment newInstance(GoogleMapOptions options) {
        NewLanlerixMapFragment f = new NewLanlerixMapFragment();
        Bundle args = new Bundle();
        args.putParcelable(MAP_OPTIONS, options);
        f.setArguments(args);
        return f;
    }

    /**
     * Both getters return the same controller, and either may return null before the first
     * onCreateView.
     */
    public ProviderFlow getProviderFlow() {
        return flowController;
    }

    public ConsumerFlow getConsumerFlow() {
        return flowController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView called");
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The map exists from here on. The controller is made once and kept, like the instance.
        if (flowController == null) {
            flowController = new FlowController(this);
            // The cast requires the host activity to implement EventTracker; otherwise it throws
            // ClassCastException.
            flowController.setEventTracker((EventTracker) getSherlockActivity());
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart called");
        // load values for map position from preferences
        LanlerixPreferences pref = LanlerixPreferences.getInstance(getSherlockActivity().getApplicationContext());
        // Null when nothing has been stored yet; onPause stores the camera on every pause, so from
        // then on the last position and zoom come back.
        Pair<LatLng, Float> pair = pref.getCameraPositionData();
        if (pair == null) {
            // The fallback point comes from two string resources parsed as doubles, so a
            // non-numeric resource throws NumberFormatException here; zoom 13 applies only in this
            // case.
            LatLng fallbackLatLng = new LatLng(Double.parseDouble(getString(R.string.map_fallback_lat)), Double.parseDouble(getString(R.string.map_fallback_lon)));
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(fallbackLatLng, 13f));
        }
        else {
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(pair.first, pair.second));
        }
    }

    public void onGcmData(MessageForLotData messageForLotData) {
        Log.i(TAG, "retreived gcm data " + messageForLotData);
        // A null type is logged and dropped before any sound or dialog.
        GcmMessageType type = GcmMessageType.fromKey(messageForLotData.getMessageId());
        if (type == null) {
            Log.w(TAG, "unknown gcm message type " + messageForLotData.getMessageId());
            return;
        }

        // Every non-null type plays the horn first, whichever branch follows, including the
        // default.
        flowController.playHornSound();
        switch (type) {
            case CANCELED_BY_PROVIDER:
                flowController.displayMessageToConsumerAfterProviderCanceledTheOffer();
                break;
            case APPROACH:
                flowController.consumerIsNearby();
                break;
            case LOTBOUGHT:
                // The dialog is shown before the controller moves the flow on to the
                // consumer-found step.
                flowController.showConsumerFoundMessageDialog();
                flowController.consumerFound();
                break;
            case CANCELED_BY_CONSUMER:
                flowController.displayMessageToProviderThatConsumerHasCanceledTheOffer();
                break;
            case HERE2MINUTES:
                flowController.displayMessage(R.string.message_text_here2minutes);
                break;
            case LATE5MINUTES:
                flowController.displayMessage(R.string.message_text_late5minutes);
                break;
            case LATE:
                flowController.displayMessage(R.string.message_text_late);
                break;
            case ARRIVED:
                flowController.displayMessage(R.string.message_text_arrived);
                break;
            // Reached by any type without a case above, after the horn has already played.
            default:
                Log.w(TAG, "unexpected gcm message type " + messageForLotData.getMessageId());
        }
    }

    /**
     * Runs postAction at once when the GPS provider is on. When it is off, a dialog offers the
     * location settings: yes opens them without running postAction, and no runs it. If the
     * fragment is not added, no dialog shows and postAction does not run, so nothing is started.
     */
    private void warnIfGpsIsOff(final PostAction postAction) {
        LocationManager service = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            if (isAdded()) {
                new AlertDialog.Builder(getSherlockActivity()).setMessage(R.string.warning_no_gps)
                        .setPositiveButton(android.R.string.yes, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).setNegativeButton(android.R.string.no, new OnClickListener() {
                            @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    postAction.afterAction();
                                }
                        }).show();
            }
        } else {
            postAction.afterAction();
        }
    }

    /**
     * Skips the GPS check that onResume does; the scanner is created on first use and reused
     * afterwards.
     */
    public void startLocationScan() {
        setUpLocationScanIfNeeded();
        locationScan.startLocationScan();
    }

    /**
     * Toggles the search view; false means the menu has not been built yet and nothing happened.
     */
    public boolean onSearchRequested() {
        return menu != null && onSearchRequested(menu);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume called");
        super.onResume();
        // Scanning, the refresh loop and the state check all wait for the GPS answer. Choosing to
        // open settings leaves them stopped; returning from settings resumes the fragment and runs
        // this check again.
        warnIfGpsIsOff(new PostAction() {
            @Override
            public void afterAction() {
                // The scanner must exist before it starts and before the state check, since
                // creating it also initialises the controller with it.
                setUpLocationScanIfNeeded();
                locationScan.startLocationScan();
                startExecuter();
                flowController.checkIfFlowStateHasChanged();
            }
        });
    }


    private void startExecuter() {
        // A new scheduler is made on each resume and onPause shuts it down. One left running by an
        // earlier resume (two GPS prompts both declined) is shut down here, so only one refresh
        // loop runs at a time.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run comes 20 seconds after start, and each later run comes 20 seconds after
        // the previous one ends; a run only posts to mHandler, so it finishes quickly.
        scheduler.scheduleWithFixedDelay(new Runnable() {
          @Override
          public void run() {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked on every tick because the posted task may run before the scanner
                    // exists or just after onPause; it refreshes only while
                    // locationScan.isConnected(LocationAccuracy.NO_LOCATION) holds.
                    if (flowController != null && locationScan != null && locationScan.isConnected(LocationAccuracy.NO_LOCATION)) {
                        // Map data first, then the provider's lot data, both on the handler's
                        // thread.
                        flowController.refreshMapData();
                        flowController.refreshLotDataForProvider();
                    }                    
                }
            });
          }
        }, DELAY_FOR_REFRESH_IN_SEC, DELAY_FOR_REFRESH_IN_SEC, TimeUnit.SECONDS);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause called");
        super.onPause();

        LanlerixPreferences pref = LanlerixPreferences.getInstance(getSherlockActivity().getApplicationContext());
        // The target and zoom stored from this position are what onStart restores on the next
        // start.
        CameraPosition pos = getMap().getCameraPosition();

        Log.i(TAG, "onPause called pos = " + pos);
        pref.storeCameraPositionData(pos.target, pos.zoom);

        if (locationScan != null) {
            locationScan.stopLocationScan();
        }

        // shutdown the scheduler when the user left the app
        if (scheduler != null) {
            // shutdownNow stops later ticks, but a refresh already posted to mHandler can still
            // run once; the null and connection checks inside it allow for that.
            scheduler.shutdownNow();
        }
    }

    /**
     * Flips the search action view between expanded and collapsed and always reports it as
     * handled; it relies on the map menu having been inflated.
     */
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
        // Kept so onSearchRequested() can toggle the search item later.
        this.menu = menu;
        inflater.inflate(R.menu.map, menu);
        // Built with the action bar's themed context so the view matches the bar; the query hint
        // is grey HTML text.
        final SearchView searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
        String text = "<font color='#aaaaaa'>" + getString(R.string.address_search) + "</font>";
        searchView.setQueryHint(Html.fromHtml(text));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A submitted query goes to the controller first, then the search item is toggled,
                // which collapses a view that was open for the submit.
                flowController.onQueryTextSubmit(s);
                onSearchRequested(menu);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing does nothing; returning true marks each change as handled.
                return true;
            }
        });
        final MenuItem searchItem = menu.findItem(R.id.actionbar_search);
        searchItem.setActionView(searchView);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Losing focus collapses the item and clears the text; false means the cleared
                // query is not submitted.
                if (!focused) {
                    searchItem.collapseActionView();
                    if (searchView != null) searchView.setQuery("",false);
                }
            }
        });

    }

    /*
     * To call whenever the fragment becomes part of an activity
     */
    @Override
    public void onAttach(Activity activity) {
        // setRetainInstance keeps this object across activity recreation, so each new activity is
        // handed to the existing controller here. The casts require the host to be a
        // LanlerixFragmentActivity that is also an EventTracker.
        super.onAttach(activity);

        // On the first attach the controller does not exist yet, so onCreateView sets its tracker
        // instead.
        if (flowController != null) {
            flowController.setActivity((LanlerixFragmentActivity)activity);
            flowController.setEventTracker((EventTracker) getSherlockActivity());
        }
        // The isRegistered check prevents a second registration when a retained instance is
        // attached again.
        registerEventBusIfNeeded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate called");
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps flowController, locationScan and scheduler across
        // recreation, which onAttach and onCreateView depend on.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    // event distributor
    public void onEventMainThread(LanlerixEvent lanlerixEvent) {
        // A sticky event handed over at the first onAttach comes before the controller exists.
        if (flowController != null) {
            // Every LanlerixEvent is passed on unfiltered, whatever its name.
            flowController.onEvent(lanlerixEvent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the tracker drops the reference to the leaving activity. While detached, only
        // the last sticky event of each class is kept, and it is delivered at the next attach.
        flowController.setEventTracker(null);
        EventBus.getDefault().unregister(this);
    }

    private void registerEventBusIfNeeded() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    private void setUpLocationScanIfNeeded() {
        // initialize the LocationScanner
        if (locationScan == null) {
            // Created once; later calls reuse the same scanner. The controller draws and restores
            // its state once it has the scanner.
            locationScan = new LocationScanner(getSherlockActivity(), flowController.getMapCallbackHandler(), getMap());
            flowController.init(locationScan);
        }
    }
}
