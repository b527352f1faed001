/*
 * Billing event whose payload is built before construction, holding one product id under
 * PRODUCT_ID.
 */
package de.lanlerix.event;

import android.os.Bundle;

public class LanlerixBillingEvent extends LanlerixEvent {

    public static final String BOUGHT = "boughtProduct";

    public static final String PRODUCT_ID = "productId";

    public LanlerixBillingEvent(String eventType, String productId) {
        // forPair is static because a bundle passed to super must be ready before any instance
        // method can run.
        super(forPair(PRODUCT_ID, productId), eventType);
    }

    private static Bundle forPair(String key, String value) {
        // The capacity is 1 because exactly one pair is stored.
        final Bundle bundle = new Bundle(1);

        bundle.putString(key, value);

        return bundle;
    }

    public String getProductId() {
        return getBundle().getString(PRODUCT_ID);
    }
}
