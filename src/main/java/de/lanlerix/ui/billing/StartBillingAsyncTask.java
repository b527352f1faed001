/*
 * Runs on an AsyncTask worker thread the blocking billing calls needed before a purchase: it lists
 * owned in-app items, consumes any copies of the requested product, then asks the billing service
 * for a buy intent. execute takes two strings, the product id and the developer payload.
 * doInBackground wraps either the resulting PendingIntent or any thrown exception in a Pair.
 * onPostExecute passes that Pair to the BillingCallback on the UI thread; the first field is set
 * on success and the second on failure.
 */
package de.lanlerix.ui.billing;

import android.app.PendingIntent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;

import de.lanlerix.R;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.ui.LanlerixApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class StartBillingAsyncTask extends AsyncTask<String, Void, Pair<PendingIntent, Exception>> {

    /**
     * Public so that NoAdsActivity.consumePurchase uses the same API version.
     */
    public static final int BILLING_API_VERSION = 3;

    private static final String TAG = "StartBillingAsyncTask";

    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final String TYPE_INAPP = "inapp";

    private IInAppBillingService mService;
    private String packageName;
    private BillingCallback callback;
    private LanlerixApplication application;

    public StartBillingAsyncTask(IInAppBillingService mService,
                                 String packageName,
                                 BillingCallback callback,
                                 LanlerixApplication application) {
        this.mService = mService;
        this.packageName = packageName;
        this.callback = callback;
        this.application = application;
    }

    @Override
    protected Pair<PendingIntent, Exception> doInBackground(String... params) {

        Pair<PendingIntent, Exception> pair;
        try {
            // params[0] is the product id and params[1] the developer payload; fewer than two
            // arguments throws ArrayIndexOutOfBoundsException, which the catch below delivers as
            // the Pair's exception.
            final PendingIntent p = getPendingIntent(params[0],params[1]);
            pair = new Pair<>(p, null);
        } catch (Exception e) {
            pair = new Pair<>(null, e);
        }

        return pair;

    }

    @Override
    protected void onPostExecute(Pair<PendingIntent, Exception> result) {
        callback.onPurchasesResult(result);
    }

    /**
     * A null list does nothing; the first failed consumption throws and skips the remaining
     * purchases.
     */
    private void consumePurchases(List<Purchase> purchases) throws RemoteException, BillingException {

        // consume
        if (purchases != null) {
            for (Purchase existingOffer: purchases) {
                consumePurchase(existingOffer);
            }
        }

    }

    private void consumePurchase(Purchase existingOffer) throws RemoteException, BillingException {

        // consume
        final int responseCode = mService.consumePurchase(BILLING_API_VERSION, packageName, existingOffer.getToken());

        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(responseCode, "unable to consume token: " + existingOffer.getSku());
        } else {
            final String productId = existingOffer.getSku();
            Log.i(TAG, "successfully consumed token: " + productId);
            // Only the product named by the lanlerix_no_ads resource stores the consumption time
            // in preferences and posts a billing event; other skus are consumed without these side
            // effects.
            if (application.getString(R.string.lanlerix_no_ads).equals(productId)) {
                application.getPreferences().storeString("yWSgo7ebekdb", String.valueOf(System.currentTimeMillis()));
                // Track consumption of the product
                LanlerixEventPoster2.postSimpleBillingEvent(productId);
                LanlerixEventPoster2.postSimpleBillingEvent(productId);
            }
        }

    }

    private PendingIntent getPendingIntent(String productId, String developerPayload) throws RemoteException, BillingException {

        // The owned list is queried and consumed twice, the second pass re-reading what is still
        // owned after the first. Any failure throws before getBuyIntent is called.
        final List<Purchase> p1 = getPurchases(productId);
        consumePurchases(p1);
        final List<Purchase> p2 = getPurchases(productId);
        consumePurchases(p2);

        // execute buy intent

        // type: The type of items to get information about. This must be "inapp" value.
        final Bundle buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION, packageName, productId, TYPE_INAPP, developerPayload);
        // A missing response code counts as OK.
        final int code = getResponseCodeFromBundle(buyIntentBundle);
        Log.i(TAG, "fireBuyIntent response code = " + code);
        if (code != BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(code, "startIntentSenderForResult failure, code = " + code);
        }

        // This PendingIntent is what NoAdsActivity launches with startIntentSenderForResult.
        return buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);

    }

    private int getResponseCodeFromBundle(Bundle b) {

        final Object responseCode = b.get(RESPONSE_CODE);
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else {
            return ((Number) responseCode).intValue();
        }

    }

    private List<Purchase> getPurchases(String productId) throws RemoteException, BillingException {

        // find purchases
        final Bundle ownedItems = mService.getPurchases(BILLING_API_VERSION, packageName, TYPE_INAPP, null /*continuation token*/);
        final int code1 = getResponseCodeFromBundle(ownedItems);
        if (code1 != BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(code1, "getPurchases failed");
        } else {
            final List<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            Log.i(TAG, "purchaseDataList = " + purchaseDataList);

            final List<Purchase> purchases = new ArrayList<Purchase>();
            if (purchaseDataList != null) {

                // Unparsable entries are logged and skipped, and only entries whose sku equals
                // productId are kept, so the returned list may be empty but is never null.
                for (String purchaseData: purchaseDataList) {
                    final Purchase p;
                    try {
                        p = new Purchase(TYPE_INAPP, purchaseData, null);
                    } catch (JSONException e) {
                        Log.e(TAG, "error while parsing purchases", e);
                        continue;
                    }
                    if (productId.equals(p.getSku())) {
                        purchases.add(p);
                    }
                }

            }

            return purchases;
        }

    }

}
