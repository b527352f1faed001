package de.lanlerix.ui.billing;

import android.app.PendingIntent;
import android.util.Pair;

/**
 * Receives the result of StartBillingAsyncTask on the UI thread.
 */
public interface BillingCallback {

    /**
     * Exactly one side is set: the buy intent to start, or the exception that stopped the task.
     */
    void onPurchasesResult(Pair<PendingIntent, Exception> result);
}
