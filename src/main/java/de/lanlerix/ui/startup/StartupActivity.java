/*
 * Shows a startup screen while a background task signs this device in with the backend, then opens
 * the tutorial after a fresh registration or the map otherwise. Each onResume starts a new
 * StartupTask and onPause cancels it. The task either registers, when no token is stored, or
 * refreshes the user from the backend, falling back to the stored user on errors. It then merges
 * active lots, records the ad-free purchase state and registers again when an old-format device id
 * is found. onPostExecute, on the main thread, counts the launch, reports to Mixpanel and starts
 * the next activity.
 */
package de.lanlerix.ui.startup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import de.lanlerix.R;
import de.lanlerix.backend.VolleyErrorHelper;
import de.lanlerix.backend.dto.lot.MyLots;
import de.lanlerix.backend.dto.user.Device;
import de.lanlerix.backend.dto.user.Purchase;
import de.lanlerix.backend.dto.user.User;
import de.lanlerix.gcm.GcmContext;
import de.lanlerix.ui.ErrorDialog;
import de.lanlerix.ui.LanlerixFragmentActivity;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.utilities.AppRater;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.CryptoUtil;
import de.lanlerix.utilities.Installation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class StartupActivity extends LanlerixFragmentActivity {

    private static final String TAG = "StartupActivity";

    /**
     * Task of the current resumed period; it is null between onPause and the next onResume.
     */
    private StartupTask task;

    @Override
    protected void onResume() {
        super.onResume();

        // An AsyncTask can be executed only once, so every resume creates a fresh one.
        task = new StartupTask();
        task.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(false) does not interrupt the blocking backend calls; the task runs on, but
        // isCancelled() makes onPostExecute return without starting another activity.
        task.cancel(false);
        task = null;
    }

    @Override
    protected String getScreenName() {
        return "Startup";
    }

    /**
     * Tracks the start and identifies the person by the plain installation device id; runtime
     * errors are only logged so that tracking cannot stop navigation.
     */
    private void updateMixpanel() {
        try {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
            String plainDeviceId = Installation.getDeviceId(getApplicationContext());

            mixpanel.track("startup");

            mixpanel.getPeople().identify(plainDeviceId);
            mixpanel.getPeople().initPushHandling(getString(R.string.lanlerix_gcm_senderid));
            mixpanel.getPeople().increment("application starts", 1.0);

            mixpanel.flush();
        } catch (RuntimeException re) {
            Log.w(TAG, "unable to update mixpanel", re);
        }
    }

    /**
     * Result pair: first is true when the registration path ran, which leads to the tutorial;
     * second is the user, and null stops navigation.
     */
    private class StartupTask extends AsyncTask<Void, Integer, Pair<Boolean, User>> {

        @Override
        protected Pair<Boolean, User> doInBackground(Void... params) {
            Pair<Boolean, User> result;
            // No stored token means the device was never registered or its token was removed after
            // a rejection.
            if (!preferences.contains(Constants.LANLERIX_TOKEN)) {
                result = doInitialCalls();
            } else {
                User user = null;
                try {
                    user = backend.getUserBlocking();
                    preferences.storeUser(user);
                } catch (InterruptedException | RuntimeException re) {
                    user = loadUserFromStorageAsFallback(re);
                } catch (ExecutionException ee) {
                    // The server rejected the stored token, so it is removed and the device
                    // registers anew, giving a first-start result.
                    if (isLanlerixTokenInvalid(ee)) {
                        preferences.remove(Constants.LANLERIX_TOKEN);
                        return doInitialCalls();
                    } else {
                        user = loadUserFromStorageAsFallback(ee);
                    }
                }
                mergeOpenLots();
                checkPurchases();
                // Registering again after a device id migration also marks the result as a first
                // start.
                result = migrateDeviceIds(user);
            }

            return result;
        }

        /**
         * Unregisters the first Android device whose id lacks the "z" prefix that
         * doRegistrationCalls adds. For example, devices [iOS "a1", Android "b2"] unregister "b2"
         * and re-register, while [Android "z9"] returns (false, user). A failed unregister is
         * logged and the loop tries the next device.
         */
        private Pair<Boolean, User> migrateDeviceIds(User user) {
            boolean needMigration = false;
            if (user.getDevices() != null) {
                for (Device d : user.getDevices()) {
                    if ("Android".equals(d.getOs()) && !d.getId().startsWith("z")) {
                        try {
                            Log.i(TAG, "unregister device " + d.getId());
                            backend.unregisterDevice(d.getId());
                            needMigration = true;
                            break;
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                }
            }

            if (needMigration) {
                // Drops the local GCM registration before doInitialCalls registers the device
                // again.
                GcmContext context = new GcmContext(GoogleCloudMessaging.getInstance(StartupActivity.this.getApplicationContext()), StartupActivity.this.getApplicationContext());
                context.unregister();

                return doInitialCalls();
            }

            return new Pair<>(false, user);
        }

        /**
         * Stores the ad-free state under a preference key: the current time in millis when any
         * purchase matches the no-ads product id, otherwise "no". A failed request leaves the
         * stored value unchanged.
         */
        private void checkPurchases() {
            try {
                Purchase[] purchases = backend.getPurchasesBlocking();
                boolean noAds = false;
                if (purchases != null) {
                    for (Purchase p : purchases) {
                        if (getString(R.string.lanlerix_no_ads).equals(p.getProductId())) {
                            noAds = true;
                            break;
                        }
                    }
                }

                if (noAds) {
                    preferences.storeString("yWSgo7ebekdb", String.valueOf(System.currentTimeMillis()));
                } else {
                    preferences.storeString("yWSgo7ebekdb", "no");
                }
            } catch (InterruptedException | ExecutionException e) {
                Log.w(TAG, "unable to read purchases", e);
            }
        }

        /**
         * Detection relies only on the exception message containing this phrase.
         */
        private boolean isLanlerixTokenInvalid(Exception e) {
            return e.getMessage() != null && e.getMessage().contains("No authentication challenges found");
        }

        /**
         * Returns null when the task is cancelled, without reading storage; otherwise returns the
         * cached user or throws IllegalStateException wrapping the original error when none is
         * stored.
         */
        private User loadUserFromStorageAsFallback(Exception e) {
            User user;
            if (isCancelled()) {
                user = null;
            } else {
                Log.w(TAG, "error while loading user", e);
                user = preferences.readUser();
                if (user == null) {
                    throw new IllegalStateException(e);
                }
            }
            return user;
        }

        /**
         * Skipped when cancelled. A failed request leaves local lot state as it is; on success the
         * local state is rebuilt from the active lots and the resulting flow state is pushed to
         * the application.
         */
        private void mergeOpenLots() {
            if (!isCancelled()) {
                MyLots myLots = null;

                try {
                    myLots = backend.getActiveLotsBlocking(false);
                } catch (InterruptedException | ExecutionException e) {
                    Log.w(TAG, "unable to merge active lots", e);
                    return;
                }
                preferences.restoreFromMyLots(myLots);
                getLanlerixApplication().changeFlowState(preferences.getFlowState());
            }
        }

        /**
         * Always reports a first start; the user is null when no Google account exists or the
         * request failed, and onPostExecute then stays on this screen.
         */
        private Pair<Boolean, User> doInitialCalls() {
            User user = doRegistrationCalls();
            if (user != null) {
                preferences.storeUser(user);
                mergeOpenLots();
            }
            checkPurchases();

            return new Pair<Boolean, User>(true, user);
        }

        private User doRegistrationCalls() {
            User user = null;

            String plainDeviceId = Installation.getDeviceId(getApplicationContext());
            AccountManager am = AccountManager.get(getApplicationContext());
            // Only salted MD5 hashes of the Google account names, each prefixed with "G_", are
            // sent to the backend.
            Account[] accounts = am.getAccountsByType("com.google");
            List<String> accountIds = new ArrayList<>();
            for (Account account : accounts) {
                accountIds.add("G_" + CryptoUtil.md5WithSalt(account.name));
            }

            // Without any Google account an error dialog is shown and null is returned.
            if (accountIds.isEmpty()) {
                ErrorDialog ed = ErrorDialog.newInstance(R.string.error_no_google_account, true);
                getSupportFragmentManager().beginTransaction()
                        .add(ed, "errorDialog").commit();
            } else {
                try {
                    // The device id is sent as "z" plus its salted hash; migrateDeviceIds checks
                    // for this prefix.
                    user = backend.sendRegistrationRequest("z" + CryptoUtil.md5WithSalt(plainDeviceId), accountIds);
                    Log.i(TAG, "sending of registration request was successful, user = " + user);
                } catch (InterruptedException ie) {
                    VolleyErrorHelper.showErrorDialog(VolleyErrorHelper.getErrorCode(ie), StartupActivity.this, true);
                } catch (ExecutionException ee) {
                    VolleyErrorHelper.showErrorDialog(VolleyErrorHelper.getErrorCode(ee), StartupActivity.this, true);
                }
            }
            return user;
        }

        @Override
        protected void onPostExecute(Pair<Boolean, User> result) {
            // A null user comes from a failed registration or a cancelled fallback; in either case
            // this screen stays.
            if (result.second == null || isCancelled()) {
                return;
            }

            AppRater.incrementLaunchCounter(StartupActivity.this);

            updateMixpanel();

            Boolean firstApplicationStart = result.first;
            Intent i;
            if (firstApplicationStart) {
                Log.i(TAG, "starting tutorial activity");

                i = new Intent(StartupActivity.this, TutorialActivity.class);
            } else {
                Log.i(TAG, "starting map activity " + result.second);

                i = new Intent(StartupActivity.this, MapActivity2.class);
            }
            startActivity(i);
            // Finishing removes the startup screen, so Back does not return to it.
            finish();
        }
    }
}
