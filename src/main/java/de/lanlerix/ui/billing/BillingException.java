package de.lanlerix.ui.billing;

/**
 * An in-app billing call that answered with a response code other than OK.
 */
public class BillingException extends Exception {

    private final int responseCode;

    public BillingException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    /**
     * The BILLING_RESPONSE_RESULT_* code of the failed call.
     */
    public int getResponseCode() {
        return this.responseCode;
    }
}
