/*
 * Runs the main map screen, showing or hiding its overlays (horn button, crosshair, ad banner,
 * community lot recommendation) according to the application's current flow state. onCreate builds
 * the views only when the launch intent has no "loc-key" extra. onResume then registers the
 * activity with the default EventBus and as a flow state listener and applies the current state at
 * once; onPause stores the map camera and undoes both registrations. Events from the bus are
 * dispatched by their type string to progress display, marker dialogs, GCM message handling and
 * analytics tracking. Points, stored info messages and the recommendation are read from
 * preferences each time they are shown.
 */
package de.lanlerix.ui.map;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import de.greenrobot.event.EventBus;
import de.lanlerix.R;
import de.lanlerix.audio.SmallSoundManager;
import de.lanlerix.audio.TTSFacade;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.backend.dto.user.User;
import de.lanlerix.event.LanlerixBillingEvent;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.event.UIEvent;
import de.lanlerix.gcm.GcmContext;
import de.lanlerix.gcm.GcmMessageType;
import de.lanlerix.gcm.InfoMessage;
import de.lanlerix.gcm.ListOfMessages;
import de.lanlerix.gcm.PaymentData;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.dialogs.ShowInfoMessageDialog;
import de.lanlerix.ui.dialogs.consumer.CommunityLotDialog;
import de.lanlerix.ui.dialogs.consumer.EphemeralLotDialog;
import de.lanlerix.ui.dialogs.consumer.ParkingSpaceDialog;
import de.lanlerix.ui.menu.OverlayActivity;
import de.lanlerix.ui.menu.NavigationDrawerMenu;
import de.lanlerix.utilities.AppRater;
import de.lanlerix.utilities.Installation;
import de.lanlerix.utilities.JsonMapperUtil;

import org.holoeverywhere.app.AlertDialog;

/**
 * Receives flow state changes from the application while resumed and reports a fixed listener
 * priority of 1000 to it.
 */
public class MapActivity2 extends LanlerixMapAdActivity implements FlowStateChangeListener {

    /**
     * Request code handled in onActivityResult, where only a result other than RESULT_OK is passed
     * on to the superclass.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private static final String TAG = "MapActivity";
    /**
     * Set only when the layout was inflated in onCreate, so onResume and onPause use its nullness
     * to tell whether views exist.
     */
    private ActionBarFlowStateListener actionBarFlowStateListener;
    private NavigationDrawerMenu navigationDrawerMenu;
    private View hornView;
    private ImageView crosshairImage;
    private TextView pointsText;
    /**
     * Stays null when no layout was set, which is why playHornSound checks it.
     */
    private SmallSoundManager soundManager;
    /**
     * Assigned only when Google Play services are available; onDestroy checks for null before
     * flushing.
     */
    private MixpanelAPI mixpanel;
    /**
     * Used as the Mixpanel people identity each time a flow state change is counted.
     */
    private String plainDeviceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate called " + this);
        super.onCreate(savedInstanceState);
        // Without Play services none of the setup below runs, so every view and helper field stays
        // null.
        if (!checkIfGooglePlayServiceIsAvailable()) {
            Log.i(TAG, "google play service is not available");
        } else {
            mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
            plainDeviceId = Installation.getDeviceId(getApplicationContext());

            // A null bundle means a fresh start rather than a recreation, so the speech check is
            // not repeated after a rotation.
            if (savedInstanceState == null) {
                final TTSFacade ttsFacade = TTSFacade.getInstance(getApplicationContext());
                if(ttsFacade.isSpeechEnabledInPreferences()) {
                    final Intent checkIntent = ttsFacade.getIntentToCheckIfSpeechIsPossible();
                    // The check result returns to onActivityResult under TTS_RESULT, where
                    // TTSFacade decides whether another activity must be started.
                    startActivityForResult(checkIntent, TTSFacade.TTS_RESULT);
                }
            }
            // We use ActionBar ShowProgress
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setSupportProgressBarIndeterminateVisibility(false);
            final String locKey = getIntent().getStringExtra("loc-key");
            // When started with a "loc-key" extra no layout is set, so the view fields and the
            // flow state listener stay null; the show/hide helpers, onResume and onPause check for
            // that.
            if (locKey != null) {
                Log.i(TAG, "loc-key " + locKey);
            } else {
                // keep the screen on while the map is shown
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setContentView(R.layout.navigation_drawer);
                navigationDrawerMenu = new NavigationDrawerMenu(this, this);
                crosshairImage = (ImageView) findViewById(R.id.cross_hair);
                hornView = findViewById(R.id.notify_provider_layout);
                pointsText = (TextView) findViewById(R.id.points_text);

                actionBarFlowStateListener = new ActionBarFlowStateListener(getLanlerixApplication());

                // Display the current status
                final User user = preferences.readUser();

                // The stored point balance is shown here and again in onResume, and replaced when
                // a PAYMENT message arrives.
                pointsText.setText(String.valueOf(user.getPoints()));
                hornView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts an ARRIVED message for the lot id stored in preferences; the horn
                        // view only takes clicks while the I_AM_NEARBY state has made it
                        // clickable.
                        LanlerixEventPoster2.postSendMessageForConsumerEvent(GcmMessageType.ARRIVED.getKey(),
                                getPreferences().getLotId(), false);
                    }
                });

                soundManager = new SmallSoundManager(this,
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE));

                pointsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationDrawerMenu.openPointsDialog();
                    }
                });
                View recommendationText = findViewById(R.id.community_lot_recommendation_text);
                recommendationText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The recommendation is read at click time, so the latest stored
                        // recommendation is used rather than one from onCreate.
                        final CommunityLotInfo info = lanlerixApplication.getPreferences()
                                .readCommunityLotInfoRecommendation();
                        LanlerixEventPoster2.postCommunityLotSelectedEvent(info.getId());

                    }
                });

                if (savedInstanceState == null) {
                    // do this only when started the first time
                    final GcmContext gcmContext = new GcmContext(GoogleCloudMessaging.getInstance(this),
                            getApplicationContext());
                    gcmContext.register();
                    AppRater.checkForRating(this);
                    checkIfGPSIsActivated();
                }
            }
        }
    }

    @Override
    protected void showAdReturns(int id) {
        // Forwards the menu id to the drawer menu's item handler.
        navigationDrawerMenu.onOptionsItemSelected(id);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume called " + this);
        super.onResume();
        if (checkIfGooglePlayServiceIsAvailable()) {

            final NotificationManager mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the app's notifications whenever the map becomes visible.
            mNotifyManager.cancelAll();
            // Started with a "loc-key" extra there are no views or flow state listener to bring
            // up to date (see onCreate); onPause checks the same.
            if (actionBarFlowStateListener == null) {
                return;
            }

            // Display the current status
            final User user = preferences.readUser();
            Log.d(TAG, "user " + user);

            pointsText.setText(String.valueOf(user.getPoints()));

            // Order matters: the listener gets the activity, the bus is registered so sticky
            // events arrive, the flow listener is added, and finally the current state is applied
            // so the UI matches any change made while paused.
            actionBarFlowStateListener.setActivity(this);
            registerEventBusIfNeeded();

            getLanlerixApplication().registerFlowStateChangeListener(this);

            onFlowStateChange(lanlerixApplication.getFlowState());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after the fragments are resumed, so the info dialog fragment can be shown here.
        showInfoMessageDialog();

    }

    private void showInfoMessageDialog() {
        // Messages persist in preferences, so a non-empty list is shown again on each resume until
        // it is emptied elsewhere.
        final ListOfMessages messages = preferences.getMessages();
        if (!messages.isEmpty()) {
            final ShowInfoMessageDialog showInfoMessageDialog = ShowInfoMessageDialog.newInstance(messages);
            showInfoMessageDialog.show(getSupportFragmentManager(), "infoMessageDialog");
        }
    }

    private void enableAd() {
        // Each call builds and loads a new ad request, so every flow state change into a search
        // state reloads the banner.
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        // add adView
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void disableAd() {
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause called " + this);
        super.onPause();
        if (actionBarFlowStateListener != null) {

            // The camera is stored here and also whenever the window loses focus.
            storeCameraPosition();
            actionBarFlowStateListener.setActivity(null);

            // Removes all sticky events on the default bus, not only those for this activity, so
            // nothing posted before the pause is replayed by registerSticky on the next resume.
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);

            getLanlerixApplication().unregisterFlowStateChangeListener(this);
        }
    }

    @Override
    public void onFlowStateChange(final FlowState newState) {

        // Each overlay is toggled from the one state value; for example I_AM_NEARBY shows the
        // horn, hides the crosshair, removes the ad and hides the recommendation.
        if (newState == FlowState.I_AM_NEARBY) {
            showHornView();
        } else {
            hideHornView();
        }

        if (newState == FlowState.NEW_POSITION_FOR_CAR) {
            showCrosshair();
        } else {
            hideCrosshair();
        }

        // The banner appears only in SEARCH_FOR_LOTS or SEARCH_CAR and only when the ads-free flag
        // is off; every other state hides it.
        if(!isAdsFreeVersion() && (newState == FlowState.SEARCH_FOR_LOTS || newState == FlowState.SEARCH_CAR)) {
            enableAd();
        } else {
            disableAd();
        }

        // Looked up on each call instead of being cached in a field.
        View recommendationLayout = findViewById(R.id.community_lot_recommendation_layout);
        if(newState == FlowState.COMMUNITY_LOT_RECOMMENDED) {
            recommendationLayout.setVisibility(View.VISIBLE);
        } else {
            recommendationLayout.setVisibility(View.GONE);
        }

        trackEvent("flow", "newState", String.valueOf(newState));
        mixpanel.getPeople().identify(plainDeviceId);
        // Each state change adds 1 to a counter named after the state, e.g. "FlowStateSEARCH_CAR".
        mixpanel.getPeople().increment("FlowState" + newState.name(), 1);

    }

    public void playHornSound() {
        if (soundManager != null) {
            soundManager.playHornSound();
        }
    }

    @Override
    public int getPriorityOfFlowChangeListener() {
        return 1000;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items for which showsAd returns true are not passed to the drawer here; showAdReturns
        // forwards an id to the same drawer handler.
        if (navigationDrawerMenu != null && !showsAd(item.getItemId())) {
            navigationDrawerMenu.onOptionsItemSelected(item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mixpanel != null) {
            // Sends queued Mixpanel data before the activity goes away.
            mixpanel.flush();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.

        if (navigationDrawerMenu != null) {
            // Must run after onRestoreInstanceState so the drawer toggle reflects the restored
            // open or closed state.
            navigationDrawerMenu.syncState();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (navigationDrawerMenu != null) {
            navigationDrawerMenu.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected String getScreenName() {
        return "Map";
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop called " + this);
    }

    public void onEventMainThread(final UIEvent uiEvent) {
        trackEvent("ui_user", "event", uiEvent.getEventType());
    }

    public void onEventMainThread(final LanlerixBillingEvent billingEvent) {
        Log.i(TAG, "received billing event " + billingEvent);
        // Only a purchase whose product id equals the no-ads string resource changes anything;
        // other billing events are just logged.
        if(getString(R.string.lanlerix_no_ads).equals(billingEvent.getProductId())) {
            // variant no ads was bought
            setAdsFreeVersion(true);
            // rebuild the menu to get rid of the ad
            navigationDrawerMenu.initMenuWithTitleAndIcons();
        }
    }

    public void onEventMainThread(final LanlerixEvent event) {
        Log.i(TAG, "received event " + event);
        final String eventtype = event.getEventType();
        // Event types are matched as exact strings; a type not listed here is only logged.
        if ("progress".equals(eventtype)) {
            setSupportProgressBarIndeterminateVisibility(true);
        } else if ("hide_progress".equals(eventtype)) {
            setSupportProgressBarIndeterminateVisibility(false);
        } else if ("open_parking_space_dialog".equals(eventtype)) {
            // Each marker event carries its object under the key "parcelable".
            final ParkingSpace lotInfo = event.getParcelable("parcelable", ParkingSpace.class);
            trackEvent("ui_user", "marker", "parkingspace");
            final ParkingSpaceDialog parkingSpaceDialog = ParkingSpaceDialog.newInstance(lotInfo);
            parkingSpaceDialog.show(getSupportFragmentManager(), "parkingSpaceDialog");

        } else if ("open_community_lot_dialog".equals(eventtype)) {
            final CommunityLotInfo lotInfo = event.getParcelable("parcelable", CommunityLotInfo.class);
            trackEvent("ui_user", "marker", "communitylot");
            final CommunityLotDialog communityLotDialog = CommunityLotDialog.newInstance(lotInfo);
            communityLotDialog.show(getSupportFragmentManager(), "communityLotDialog");
        } else if ("community_lot_recommendation".equals(eventtype)) {
            // A recommendation event is only tracked; the recommendation layout itself is driven
            // by COMMUNITY_LOT_RECOMMENDED in onFlowStateChange.
            trackEvent("system", "recommendation", "communitylot");
        }
        else if ("open_ephemeral_lot_dialog".equals(eventtype)) {
            final EphemeralLot ephemeralLot = event.getParcelable("parcelable", EphemeralLot.class);
            trackEvent("ui_user", "marker", "ephemerallot");
            final EphemeralLotDialog ephemeralLotDialog = EphemeralLotDialog.newInstance(ephemeralLot);
            ephemeralLotDialog.show(getSupportFragmentManager(), "ephemeralLotDialog");
        } else if ("show_nav_details_for_community_lot".equals(eventtype)) {
            showNavDetailsForCommunityLot();
        } else if ("show_nav_details_for_parking_space".equals(eventtype)) {
            showNavDetailsForParkingSpace();
        } else if ("gcm".equals(eventtype)) {
            onGcmEvent(event);
        } else if ("open_consumer_details_dialog".equals(eventtype)) {
            openConsumerDetailsDialog();
        } else if ("openCarDialog".equals(eventtype)) {
            if (navigationDrawerMenu != null) {
                navigationDrawerMenu.handleChangeCarDialog();
            }
        } else if("rec_community_timer".equals(eventtype)) {
            long timeLeft = event.getBundle().getLong("millis");
            TextView tv = (TextView) findViewById(R.id.community_lot_recommendation_text);
            // Integer division truncates to whole seconds, e.g. 61500 millis is shown as 61.
            tv.setText(getString(R.string.community_lot_recommendation_message, timeLeft / 1000));
        }

    }

    private void onGcmEvent(final LanlerixEvent event) {
        // The bundle's "loc-key" selects the message type; an unknown key only logs a warning.
        final String locKey = event.getBundle().getString("loc-key");
        final GcmMessageType gcmMessageType = GcmMessageType.fromKey(locKey);
        if (gcmMessageType == null) {
            Log.w(TAG, "unexpected loc-key " + event);
        } else {

            // INFO messages are stored before the dialog is shown, so they also appear again on
            // later resumes.
            if (gcmMessageType == GcmMessageType.INFO) {
                final InfoMessage infoMessage = JsonMapperUtil
                        .fromBundle(event.getBundle(), InfoMessage.class);
                preferences.addMessage(infoMessage);
                showInfoMessageDialog();
            }
            // Any type other than PAYMENT, INFO included, falls into the else branch and plays the
            // horn sound.
            if (gcmMessageType == GcmMessageType.PAYMENT) {
                final PaymentData paymentData = JsonMapperUtil
                        .fromBundle(event.getBundle(), PaymentData.class);
                if (paymentData != null) {
                    final User user = preferences.readUser();
                    // The server balance replaces the stored points in both the view and the saved
                    // user, so onResume shows the same value.
                    pointsText.setText(String.valueOf(paymentData.getBalance()));
                    user.setPoints(paymentData.getBalance());
                    preferences.storeUser(user);
                }
            } else {
                playHornSound();
            }
        }
    }

    public void hideHornView() {
        if (hornView != null) {
            hornView.setVisibility(View.GONE);
            // Made unclickable as well, so the hidden view cannot trigger the ARRIVED click.
            hornView.setClickable(false);
        }
    }

    public void showHornView() {
        if (hornView != null) {
            hornView.setVisibility(View.VISIBLE);
            hornView.setClickable(true);
        }
    }

    public void hideCrosshair() {
        if (crosshairImage != null) {
            // INVISIBLE keeps the crosshair's layout space, unlike the horn view, which is set to
            // GONE.
            crosshairImage.setVisibility(View.INVISIBLE);

        }
    }

    public void showCrosshair() {
        if (crosshairImage != null) {
            crosshairImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, @NonNull final KeyEvent event) {
        // The menu key is always consumed with true, even when there is no drawer to open; other
        // keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP && navigationDrawerMenu != null) {
                navigationDrawerMenu.onMenuButtonPressed();
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        final NewLanlerixMapFragment2 fragmentById =
                (NewLanlerixMapFragment2) getSupportFragmentManager().findFragmentById(R.id.map);
        // Returns false when no map fragment is attached; otherwise the fragment decides.
        return fragmentById != null && fragmentById.onSearchRequested();

    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged hasFocus = " + hasFocus);
        if (!hasFocus) {
            // Losing focus, for example under a dialog, stores the camera even though onPause may
            // not run.
            storeCameraPosition();
        }

    }

    private void storeCameraPosition() {
        final NewLanlerixMapFragment2 fragmentById =
                (NewLanlerixMapFragment2) getSupportFragmentManager().findFragmentById(R.id.map);
        if (fragmentById != null) {
            fragmentById.storeCamera();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult intend = " + (data != null ? data.getExtras() : null));
        switch (requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                if (resultCode != RESULT_OK) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case OverlayActivity.RESULT_CODE:
                break;
            // check text to speech engine
            case TTSFacade.TTS_RESULT:
                // we have to check if speech is possible or not
                // directly after installing have to restart this activity
                final TTSFacade ttsFacade = TTSFacade.getInstance(getApplicationContext());
                // A non-null intent from the facade is started; null means speech needs no further
                // step.
                final Intent intentResponse = ttsFacade.handleResultCode(resultCode);

                if (intentResponse != null) {
                    startActivity(intentResponse);
                }
                break;
            case PLAY_SERVICE_REQUEST_CODE:
                // A cancelled Play services resolution ends the activity after a toast.
                if (resultCode == RESULT_CANCELED) {
                    // google play services are required to run the app
                    Toast.makeText(this, R.string.error_no_google_play_services, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void checkIfGPSIsActivated() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The dialog appears only when the GPS provider is off; the positive button opens the
        // system location settings by action string.
        if (!gpsProviderEnabled) {

            new AlertDialog.Builder(this)
                    .setMessage(R.string.warning_no_gps)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));

                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();
        }
    }

    private void registerEventBusIfNeeded() {
        // onResume runs on every return to the activity, so it registers only when not already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }
}
