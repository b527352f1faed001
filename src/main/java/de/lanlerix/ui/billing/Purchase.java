package de.lanlerix.ui.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as in-app billing (API version 3) reports it: the JSON of INAPP_PURCHASE_DATA, with
 * the product id ("productId") and the purchase token ("purchaseToken").
 */
public class Purchase {

    private final String itemType;
    private final String sku;
    private final String token;

    /**
     * @param itemType "inapp"
     * @param jsonPurchaseInfo the purchase JSON
     * @param signature the signature of the JSON; it is not checked on the client and may be null
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }

    public String getSku() {
        return this.sku;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        return "Purchase{" + "itemType=" + itemType + ", sku=" + sku + '}';
    }
}
