/*
 * Hosts the map screen: it sets up the navigation drawer, crosshair, horn view and points badge
 * around a NewLanlerixMapFragment, and hands the provider and consumer flows to that fragment. UI
 * commands arrive as LanlerixEvents on the EventBus, registered as sticky in onCreate and onResume
 * and unregistered in onStop. GCM payloads arrive through a LocalBroadcastManager receiver, which
 * is registered only between onResume and onPause. A launch that carries a "loc-key" extra skips
 * all view setup, so the view fields can stay null; that is why most UI helpers check for null.
 * Removing the "activity" preference when the window detaches makes GcmIntentService post
 * notifications instead of broadcasting.
 */
package de.lanlerix.legacy;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;
import de.lanlerix.R;
import de.lanlerix.audio.TTSFacade;
import de.lanlerix.backend.dto.user.User;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.gcm.GcmContext;
import de.lanlerix.gcm.GcmMessageType;
import de.lanlerix.gcm.MessageForLotData;
import de.lanlerix.gcm.PaymentData;
import de.lanlerix.ui.LanlerixFragmentActivity;
import de.lanlerix.ui.menu.NavigationDrawerMenu;
import de.lanlerix.ui.menu.OverlayActivity;
import de.lanlerix.utilities.AppRater;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.JsonMapperUtil;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Activity that shows the Lanlerix map; it also receives GCM broadcasts while it is in the
 * foreground.
 */
public class MapActivity extends LanlerixFragmentActivity {
    private static final String TAG = "MapActivity";

    /**
     * onActivityResult restarts the location scan when this request comes back with RESULT_OK; any
     * other result goes to the superclass.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * A RESULT_CANCELED answer to this request shows a toast and finishes the activity.
     */
    private static final int PLAY_SERVICE_REQUEST_CODE = 1100;

    private ImageView crosshairImage;
    private NavigationDrawerMenu navigationDrawerMenu;
    private TextView pointsText;
    private View hornView;
    private ProgressDialog progressDialog;
    private NewLanlerixMapFragment mapFragment;
    private DataUpdateReceiver dataUpdateReceiver;

    /**
     * Both flow getters go through mapFragment, which only createMapFragment sets. A "loc-key"
     * launch never calls it.
     */
    public ProviderFlow getProviderFlow() {
        return mapFragment.getProviderFlow();
    }

    public ConsumerFlow getConsumerFlow() {
        return mapFragment.getConsumerFlow();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate called " + this);
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView. The spinner starts hidden and
        // is toggled by the "progress" and "hideProgress" events.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);

        String locKey = getIntent().getStringExtra("loc-key");
        if (locKey != null) {
            Log.i(TAG, "loc-key " + locKey);
            // Returning here leaves no content view, no drawer and no map fragment, but onResume
            // still registers the event bus and the GCM receiver.
            return;
        }
        // Sticky registration also delivers the last sticky event of each type that was posted
        // before this activity subscribed.
        registerEventBusIfNeeded();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.navigation_drawer);
        navigationDrawerMenu = new NavigationDrawerMenu(this, this);
        crosshairImage = (ImageView) findViewById(R.id.cross_hair);
        hornView = findViewById(R.id.notify_provider_layout);
        pointsText = (TextView) findViewById(R.id.points_text);

        User user = preferences.readUser();
        pointsText.setText(String.valueOf(user.getPoints()));

        createMapFragment();

        hornView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapFragment.getConsumerFlow().sendArrivedMessageForConsumer();
            }
        });

        pointsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationDrawerMenu.openPointsDialog();
            }
        });

        TTSFacade ttsFacade = TTSFacade.getInstance(getApplicationContext());
        if (ttsFacade.isSpeechEnabledInPreferences()) {
            // Request code 100 is handled by the matching case in onActivityResult, which may
            // start an extra install step.
            startActivityForResult(ttsFacade.getIntentToCheckIfSpeechIsPossible(), 100);
        }
        new GcmContext(GoogleCloudMessaging.getInstance(this), getApplicationContext());

        AppRater.checkForRating(this);
    }

    /**
     * After recreation the FragmentManager has already restored the map fragment into
     * content_frame, so it is reused. A new one is committed only when none is found, which
     * prevents stacked duplicate maps.
     */
    private void createMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.content_frame);
        if (f != null && f instanceof NewLanlerixMapFragment) {
            mapFragment = (NewLanlerixMapFragment) f;
        }

        if (mapFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            mapFragment = NewLanlerixMapFragment.newInstance();
            ft.replace(R.id.content_frame, mapFragment);
            ft.commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (navigationDrawerMenu != null) {
            navigationDrawerMenu.onOptionsItemSelected(item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (navigationDrawerMenu != null) {
            navigationDrawerMenu.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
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
        // Unregistering here pairs with registerEventBusIfNeeded in onResume, so events only reach
        // a started activity.
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(LanlerixEvent lanlerixEvent) {
        String eventType = lanlerixEvent.getEventType();
        if ("showProgressDialog".equals(eventType)) {
            // Any dialog already shown is closed first, so only one progress dialog exists at a
            // time.
            closeProgressDialog();
            // The event carries string resource ids under "titleId" and "messageId", not the text
            // itself.
            String title = getString(lanlerixEvent.getInt("titleId"));
            String message = getString(lanlerixEvent.getInt("messageId"));
            progressDialog = ProgressDialog.show(this, title, message, false, false);

        } else if ("hideProgressDialog".equals(eventType)) {
            closeProgressDialog();
        } else if ("openCarDialog".equals(eventType)) {
            if (navigationDrawerMenu != null) {
                navigationDrawerMenu.handleChangeCarDialog();
            }
        } else if ("showCrosshair".equals(eventType)) {
            showCrosshair();
        } else if ("hideCrosshair".equals(eventType)) {
            hideCrosshair();
        } else if ("showHornView".equals(eventType)) {
            showHornView();
        } else if ("hideHornView".equals(eventType)) {
            hideHornView();
        } else if ("progress".equals(eventType)) {
            setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
        } else if ("hideProgress".equals(eventType)) {
            setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
        }
    }

    private void closeProgressDialog() {
        // Dismissal is skipped while the activity is finishing. Any RuntimeException from dismiss
        // is logged instead of thrown.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException re) {
                Log.w(TAG, re);
            }
        }
    }


    public void hideHornView() {
        if (hornView != null) {
            hornView.setVisibility(View.GONE);
            // The horn view is also made unclickable while hidden, so its arrived-message click
            // cannot fire.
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
            // INVISIBLE keeps the crosshair's layout space, unlike the horn view, which uses GONE.
            crosshairImage.setVisibility(View.INVISIBLE);
        }
    }

    public void showCrosshair() {
        if (crosshairImage != null) {
            crosshairImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The Menu key is always consumed (returns true), even when there is no drawer. Only other
        // keys reach the superclass.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (navigationDrawerMenu != null) {
                    navigationDrawerMenu.onMenuButtonPressed();
                }
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onSearchRequested() {
        return mapFragment.onSearchRequested();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike closeProgressDialog, this does not check isFinishing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once the key is gone, GcmIntentService's foreground check fails and new messages become
        // notifications.
        preferences.remove("activity");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult intend = " + data);
        switch (requestCode) {
            case OverlayActivity.RESULT_CODE:
                String result = data.getStringExtra("result");
                // "offerLot" and "findCar" both enter search-my-car mode; an unknown result does
                // nothing.
                if ("findLot".equals(result)) {
                    getConsumerFlow().showSpacesAndLots();
                } else if ("offerLot".equals(result)) {
                    getProviderFlow().enterSearchMyCarMode();
                } else if ("findCar".equals(result)) {
                    getProviderFlow().enterSearchMyCarMode();
                } else if ("storePosition".equals(result)) {
                    getProviderFlow().enableCrosshair();
                }
                break;
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                /*
                 * If the result code is Activity.RESULT_OK, try to connect again,
                 * otherwise let the superclass handle the result
                 */
                if (resultCode == Activity.RESULT_OK) {
                    mapFragment.startLocationScan();
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 100:
                // handleResultCode returns an intent only when more installation is needed, and
                // null otherwise.
                Intent additionalInstallationRequiredIntent = TTSFacade.getInstance
                        (getApplicationContext()).handleResultCode(resultCode);
                if (additionalInstallationRequiredIntent != null) {
                    startActivity(additionalInstallationRequiredIntent);
                }
                break;
            case PLAY_SERVICE_REQUEST_CODE:
                // Only an explicit cancel ends the activity; any other result code is ignored.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, R.string.error_no_google_play_services, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume called " + this);
        super.onResume();
        registerEventBusIfNeeded();
        // The receiver is created once and re-registered on every resume.
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }
        IntentFilter intentfilter = new IntentFilter(Constants.NOTIFICATION_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(dataUpdateReceiver, intentfilter);

        NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Every notification from this app is cleared, including those GcmIntentService posted
        // while the map was not shown.
        mNotifyManager.cancelAll();

        // A "loc-key" launch finds no views in onCreate, so there is no points badge to refresh.
        if (pointsText != null) {
            User user = preferences.readUser();
            pointsText.setText(String.valueOf(user.getPoints()));
        }
    }

    /**
     * The registration check keeps the EventBus from being asked to register this activity twice
     * across onCreate and onResume.
     */
    private void registerEventBusIfNeeded() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    /*
     * Called before the activity is no longer visible.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause called " + this);
        super.onPause();
        if (dataUpdateReceiver != null) {
            // A failed unregister is logged rather than allowed to crash onPause.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(dataUpdateReceiver);
            } catch (RuntimeException re) {
                Log.w(TAG, "unregisterReceiver", re);
            }
        }
    }

    /**
     * Handles GCM extras re-sent by GcmIntentService. A PAYMENT message copies its balance to the
     * badge and to the stored user; for example, a balance of 42 shows "42" and saves 42 points.
     * Every other known type is parsed as MessageForLotData and passed to the map fragment. An
     * unknown "loc-key" is only logged.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Constants.NOTIFICATION_ACTION)) {
                    String locKey = intent.getStringExtra("loc-key");
                    GcmMessageType gcmMessageType = GcmMessageType.fromKey(locKey);
                    if (gcmMessageType == null) {
                        Log.w(TAG, "unexpected loc-key " + intent);
                    } else if (gcmMessageType == GcmMessageType.PAYMENT) {
                        PaymentData paymentData = JsonMapperUtil.fromBundle(intent.getExtras(), PaymentData.class);
                        if (paymentData != null) {
                            User user = preferences.readUser();
                            pointsText.setText(String.valueOf(paymentData.getBalance()));
                            user.setPoints(paymentData.getBalance());
                            preferences.storeUser(user);
                        }
                    } else {
                        MessageForLotData messageForLotData = JsonMapperUtil.fromBundle(intent.getExtras(), MessageForLotData.class);
                        mapFragment.onGcmData(messageForLotData);
                    }
                }
            }
        }
    }
}
