/*
 * Keeps this install's GCM registration id in LanlerixPreferences together with the app version
 * code it was obtained under, and drops it when that version changes. The constructor loads the
 * stored id. register() starts a background registration only when no id is held; that task
 * unregisters, registers with the sender id from resources, hands the new id to the backend and
 * then persists it. unregister() unregisters in the background and clears both the stored id and
 * the cached field, so a later register() on the same instance registers again.
 */
package de.lanlerix.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.lanlerix.R;
import de.lanlerix.backend.Backend;
import de.lanlerix.utilities.CryptoUtil;
import de.lanlerix.utilities.Installation;
import de.lanlerix.utilities.LanlerixPreferences;

public class GcmContext {

    private static final String TAG = "GcmContext";

    /**
     * Public preference key for the stored id; storeRegistrationId writes it in the same commit as
     * PROPERTY_APP_VERSION.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private final String senderId;
    /**
     * May be null; each background task fetches GoogleCloudMessaging.getInstance lazily before
     * use.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Empty while no usable registration exists; register() tests it to decide whether to
     * register.
     */
    private String gcmRegId;
    private Backend backend;
    private Context context;

    public GcmContext(final GoogleCloudMessaging gcm, final Context context) {
        this.gcm = gcm;

        // The sender id comes from a string resource and is what gcm.register is called with.
        this.senderId = context.getString(R.string.lanlerix_gcm_senderid);

        // Yields an empty string when nothing is stored or when the app version changed since
        // storing.
        gcmRegId = getRegistrationId(context);
        backend = Backend.getInstance(context);
        this.context = context;
    }

    public void register() {
        // A whitespace-only id counts as missing, matching the check in getRegistrationId.
        if (gcmRegId.trim().length() == 0) {
            registerInBackground(context);
        } else {
            Log.i(TAG, "existing gcmRegId=" + gcmRegId);
        }
    }

    public void unregister() {
        unregisterInBackground(context);
    }

    /**
     * Removes only the id and leaves the stored version, but getRegistrationId consults the
     * version only when an id is present.
     */
    public static void removeStoredGcmContext(final LanlerixPreferences pref) {
        pref.remove(PROPERTY_REG_ID);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * <p>
     * If result is empty, the app needs to register.
     * 
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final LanlerixPreferences prefs = LanlerixPreferences.getInstance(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.trim().length() == 0) {
            Log.i(TAG, "gcm registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            // A missing stored version reads as Integer.MIN_VALUE, and any mismatch discards the
            // id: an id saved under version 7 and read under version 8 returns empty, so
            // register() will fetch a new one.
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * @return Application's {@code version code} from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Flags 0 requests no extra package details, since only versionCode is read.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     * 
     * @param context
     *            application's context.
     * @param regId
     *            registration ID
     */
    private static void storeRegistrationId(Context context, final String regId) {
        final LanlerixPreferences prefs = LanlerixPreferences.getInstance(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        // Both keys go through one editor and one commit, so the id and its version are saved
        // together.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        prefs.commit(editor);
    }

    private void unregisterInBackground(final Context context) {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // The lazy lookup covers a null instance passed to the constructor.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    gcm.unregister();
                    Log.i(TAG, "gcm context unregistered");
                    final LanlerixPreferences prefs = LanlerixPreferences.getInstance(context);
                    // Clearing both the preference and the field lets the next register() start a
                    // fresh registration.
                    removeStoredGcmContext(prefs);
                    gcmRegId = "";
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.w(TAG, ex);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the UI thread with the result of doInBackground; after a success the
                // message is empty.
                Log.i(TAG, msg);
            }
        }.execute(null, null, null);
    }

    private void registerInBackground(final Context context) {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // unregister first
                    gcm.unregister();

                    // register blocks on the network, which is why all of this runs in
                    // doInBackground.
                    gcmRegId = gcm.register(senderId);
                    msg = "Device registered, registration ID=" + gcmRegId;

                    // The backend receives the id keyed by "z" followed by the value
                    // CryptoUtil.md5WithSalt derives from the device id, not by the raw device id.
                    backend.registerForGCM("z" + CryptoUtil.md5WithSalt(Installation.getDeviceId(context)), gcmRegId);

                    // If registerForGCM throws, the catch skips storing, so a new GcmContext finds
                    // no stored id and registers again.
                    Log.i(TAG, "backend got gcm informations");
                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, gcmRegId);

                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.w(TAG, ex);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, msg);
            }
        }.execute(null, null, null);
    }

}
