/*
 * Runs a one-product in-app purchase through the Play billing service (API version 3) and reports
 * it to the app's backend. onCreate binds the billing service, and the button starts
 * StartBillingAsyncTask off the UI thread to get a purchase PendingIntent, which is then launched
 * with startIntentSenderForResult. The result comes back in onActivityResult: verifyResult parses
 * the purchase, callLanlerixBackend sends its sku and token to the backend, and on success a
 * worker thread consumes the purchase and restarts the app via refresh. Failures at each stage are
 * logged and shown as an ErrorDialog whose message depends on the billing response code. The
 * ServiceConnection sets mService, which the click handler and consumePurchase both read.
 */
package de.lanlerix.ui.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Response;

import de.lanlerix.R;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.VolleyErrorHelper;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.ui.ErrorDialog;
import de.lanlerix.ui.LanlerixFragmentActivity;

import org.json.JSONException;

public class NoAdsActivity extends LanlerixFragmentActivity {

    private static final String TAG = "NoAdsActivity";

    //##### In-app billing (API version 3)

    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * RESPONSE_CODES and ERROR_MESSAGE_IDS are parallel arrays: entry i of one maps to entry i of
     * the other, so both must keep the same length and order. For example, code 4 (item
     * unavailable) sits at index 1 and maps to error_billing_item_unavailable.
     */
    private static final int[] RESPONSE_CODES = new int[] {
            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
            BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
            BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
            BILLING_RESPONSE_RESULT_ERROR,
            BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
            BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
    };
    private static final int[] ERROR_MESSAGE_IDS = new int[] {
            R.string.error_billing_billing_unavailable,
            R.string.error_billing_item_unavailable,
            R.string.error_billing_internal,
            R.string.error_billing_internal,
            R.string.error_billing_internal,
            R.string.error_billing_internal
    };
    /**
     * Passed to startIntentSenderForResult; onActivityResult treats a result as a purchase result
     * only when it carries this code.
     */
    private static final int INTENT_REQUEST_CODE = 777777;

    public static final String TYPE_INAPP = "inapp";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_ads);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Binding completes asynchronously, so mService stays null until onServiceConnected runs;
        // the task receives whatever mService holds at the moment of the click.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), mServiceConn, BIND_AUTO_CREATE);

        final View v = findViewById(R.id.noAdsButton);
        v.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {

                                     // onPurchasesResult is called from onPostExecute, so it runs
                                     // on the UI thread and may touch views and fragments
                                     // directly.
                                     final StartBillingAsyncTask task = new StartBillingAsyncTask(mService, getPackageName(), new BillingCallback() {

                                         @Override
                                         public void onPurchasesResult(Pair<PendingIntent, Exception> result) {

                                             // Re-enabled on every outcome; it was disabled right
                                             // after execute, so a second click cannot start
                                             // another task while one is pending.
                                             v.setClickable(true);
                                             // run on UI thread

                                             if (result.first != null) {
                                                 // offer to buy
                                                 try {
                                                     // Opens the Play purchase screen; its outcome
                                                     // arrives in onActivityResult under
                                                     // INTENT_REQUEST_CODE.
                                                     startIntentSenderForResult(result.first.getIntentSender(), INTENT_REQUEST_CODE, new Intent(), 0, 0, 0);
                                                 } catch (IntentSender.SendIntentException e) {
                                                     // intent cannot be sent
                                                     Log.e(TAG, "startIntentSenderForResult failed", e);
                                                     showErrorDialog(R.string.error_billing_internal);
                                                 }

                                             } else {
                                                 // exception occurred
                                                 try {
                                                     // Rethrowing the stored exception lets the catch
                                                     // clauses dispatch on its type: RemoteException and
                                                     // BillingException get specific messages, and
                                                     // anything else gets the generic internal error.
                                                     throw result.second;
                                                 } catch (RemoteException e) {
                                                     handleRemoteException(e);
                                                 } catch (BillingException be) {
                                                     handleBillingException(be);
                                                 } catch (Exception e) {
                                                     Log.e(TAG, "exception", e);
                                                     showErrorDialog(R.string.error_billing_internal);
                                                 }

                                             }

                                         }
                                     }, lanlerixApplication);

                                     // The same string resource is compared against the sku in
                                     // StartBillingAsyncTask.consumePurchase. The second execute
                                     // argument becomes the developer payload of getBuyIntent.
                                     final String productId = getString(R.string.lanlerix_no_ads);
                                     // execute in background thread
                                     task.execute(productId, "bBoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                     v.setClickable(false);

                                 }

                             }
        );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void handleRuntimeException(Exception e) {

        Log.e(TAG, "runtime exception", e);
        showErrorDialog(R.string.error_billing_internal);

    }

    private void handleBillingException(BillingException be) {

        Log.e(TAG, "billing exception, code = " + be.getResponseCode(), be);
        showErrorDialog(getMessageIdForResponseCode(be.getResponseCode()));

    }

    private void handleRemoteException(RemoteException e) {

        Log.e(TAG, "payment error", e);
        showErrorDialog(R.string.error_billing_billing_remote);

    }

    private void showErrorDialog(int messageId) {

        final ErrorDialog errorDialog = ErrorDialog.newInstance(messageId, false);
        getSupportFragmentManager().beginTransaction().add(errorDialog, "errorDialog").commit();

    }

    /**
     * Linear search over the parallel arrays. Codes not listed, such as 0 or 1 (user cancelled),
     * fall back to the internal error message; for example, 3 returns
     * error_billing_billing_unavailable.
     */
    private static int getMessageIdForResponseCode(int responseCode) {

        for (int i=0; i<RESPONSE_CODES.length; i++) {
            if (responseCode == RESPONSE_CODES[i]) {
                return ERROR_MESSAGE_IDS[i];
            }
        }

        return R.string.error_billing_internal;

    }

    /**
     * A missing RESPONSE_CODE counts as OK (0). A present value is read as any Number and narrowed
     * to int, so both Integer and Long work; a non-numeric value throws ClassCastException.
     */
    private static int getResponseCodeFromBundle(Bundle b) {

        final Object responseCode = b.get(RESPONSE_CODE);
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else {
            return ((Number) responseCode).intValue();
        }

    }

    /**
     * Called from the worker thread started in callLanlerixBackend, so the blocking service call
     * and the following refresh run off the UI thread. A non-OK code is thrown as a
     * BillingException, which that thread only logs.
     */
    private void consumePurchase(Purchase existingOffer) throws RemoteException, BillingException {

        // consume
        final int responseCode = mService.consumePurchase(StartBillingAsyncTask.BILLING_API_VERSION, getPackageName(), existingOffer.getToken());

        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(responseCode, "unable to consume token: " + existingOffer.getSku());
        } else {
            Log.i(TAG, "successfully consumed token: " + existingOffer.getSku());
            refresh();
        }

    }

    /**
     * Starts the app's launcher activity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities
     * stacked above it, and then finishes this activity.
     */
    private void refresh() {
        final Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Null until the service connects and again after a disconnect; onDestroy uses this to decide
     * whether to unbind.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };


    private int getResponseCodeFromIntent(Intent i) {

        final Bundle extras = i.getExtras();
        return getResponseCodeFromBundle(extras);

    }

    private void verifyResult(Intent data) {

        final int code = getResponseCodeFromIntent(data);
        Log.d(TAG, "code from intend = " + code);

        // A cancelled purchase returns silently with no dialog. Any other code proceeds to parse
        // the purchase data.
        if (code == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            return;
        }

        final String signedData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        final Purchase p;
        try {
            // the signature is not checked on the client
            p = new Purchase(TYPE_INAPP, signedData, null);
        } catch (JSONException e) {
            Log.e(TAG, "json exception", e);
            showErrorDialog(R.string.error_billing_internal);
            return;
        }

        // Reached only when the JSON parsed; a parse failure has already returned with an error
        // dialog.
        callLanlerixBackend(p);

    }

    /**
     * The purchase is consumed only after the backend accepts it. If the backend call or the
     * consumption fails, the purchase stays owned, and StartBillingAsyncTask consumes such
     * leftover copies before the next buy.
     */
    private void callLanlerixBackend(final Purchase p) {

        backend.purchase(p.getSku(), p.getToken(), new Response.Listener<Void>() {

            @Override
            public void onResponse(Void aVoid) {

                // now consume it in a background thread
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            consumePurchase(p);
                        } catch (Exception e) {
                            Log.w(TAG, "unable to consume", e);
                        }
                    }

                }.start();

            }

        }, new BackendErrorListener() {

            @Override
            public void onErrorCode(ErrorCode errorCode) {
                // A backend error only shows a dialog; the purchase is not consumed here.
                VolleyErrorHelper.showErrorDialog(errorCode, NoAdsActivity.this, false);
            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + (data != null ? data.getExtras() : "null"));
        // A purchase result with data is verified, and a RuntimeException there (for example, a
        // non-numeric response code) becomes the internal-error dialog. Any other request code, or
        // a null data intent, restarts the app through refresh.
        if (requestCode == INTENT_REQUEST_CODE && data != null) {
            try {
                verifyResult(data);
            } catch (RuntimeException e) {
                handleRuntimeException(e);
            }
        } else {
            refresh();
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Unbinds only while connected, because mService is null before onServiceConnected and
        // after onServiceDisconnected.
        if (mService != null) {
            unbindService(mServiceConn);
        }

    }

    @Override
    protected String getScreenName() {
        return "NoAds";
    }

}
