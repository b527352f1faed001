// Stand-in for the Play Store's billing service (not served): answers unpaid; only a test's own call makes it own a product.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Owns nothing and sells nothing: getPurchases lists no purchase and getBuyIntent answers
 * BILLING_UNAVAILABLE, as there is no store here to buy from.
 */
public class InAppBillingService extends Service {

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** purchase data (JSON) of the products owned: none unless a test sets them */
    private static final List<String> OWNED = new ArrayList<String>();

    /**
     * For tests only: from now on the given products count as bought and not yet consumed (no
     * argument: nothing is owned again). Each gets purchase data {"productId", "purchaseToken"}.
     */
    public static void setOwnedProductsForTest(String... productIds) {
        synchronized (OWNED) {
            OWNED.clear();
            for (String productId : productIds) {
                try {
                    OWNED.add(new JSONObject().put("productId", productId)
                            .put("purchaseToken", UUID.randomUUID().toString()).toString());
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (OWNED) {
                for (Iterator<String> i = OWNED.iterator(); i.hasNext(); ) {
                    try {
                        if (new JSONObject(i.next()).getString("purchaseToken").equals(purchaseToken)) {
                            i.remove();
                            return BILLING_RESPONSE_RESULT_OK;
                        }
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            final Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            final Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            synchronized (OWNED) {
                answer.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(OWNED));
            }
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
