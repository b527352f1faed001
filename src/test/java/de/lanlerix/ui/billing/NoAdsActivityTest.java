package de.lanlerix.ui.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.lanlerix.AppRun;
import de.lanlerix.PlatformServiceIntentRule;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.LanlerixPreferences;

/** Buying "no ads" against the billing stand-in, which answers unpaid unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformServiceIntentRule.class)
public class NoAdsActivityTest {

    private Application app;
    private LanlerixPreferences prefs;
    private String sku;
    /**
     * The binder the screen talks to. Tests also call getPurchases on it directly to see what the
     * store still holds.
     */
    private IInAppBillingService.Stub store;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        AppRun.account("noads");
        AppRun.startup();
        app = RuntimeEnvironment.getApplication();
        // Taken after startup, so the preferences already hold the account's token that the
        // backend calls use.
        prefs = LanlerixPreferences.getInstance(app);
        sku = app.getString(R.string.lanlerix_no_ads);
        // onBind(null) gives the stub's binder. The cast fixes the type that the shadow
        // registration and getPurchases calls need.
        store = (IInAppBillingService.Stub) new InAppBillingService().onBind(null);
        // Maps the BIND action to this binder, so bindService from the screen connects to store
        // rather than to no service at all.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND"),
                new ComponentName(app, InAppBillingService.class), store);
    }

    @After
    public void tearDown() {
        // Called with no products, so the next test starts with nothing owned unless it sets
        // products itself.
        InAppBillingService.setOwnedProductsForTest();
    }

    @Test
    public void unpaidStoreSellsNothingAndTheAppKeepsItsAds() throws Exception {
        NoAdsActivity screen = AppRun.open(NoAdsActivity.class, new Intent(app, NoAdsActivity.class));
        screen.findViewById(R.id.noAdsButton).performClick();

        assertEquals(app.getString(R.string.error_billing_billing_unavailable), errorShown(screen));
        assertFalse(prefs.hasAdFreeVersion());
        // The backend lists no purchase; its answer is trimmed before it is compared with "[]".
        assertEquals("[]", AppRun.call("GET", "/purchase", prefs.getString(Constants.LANLERIX_TOKEN, null), null).trim());
        // The button stays clickable after the failure, so the user can try again.
        assertTrue(screen.findViewById(R.id.noAdsButton).isClickable());
    }

    @Test
    public void anOwnedNoAdsProductIsConsumedAndSetsTheFlag() throws Exception {
        InAppBillingService.setOwnedProductsForTest(sku);
        NoAdsActivity screen = AppRun.open(NoAdsActivity.class, new Intent(app, NoAdsActivity.class));
        screen.findViewById(R.id.noAdsButton).performClick();

        // The result is not checked; the call only waits until a dialog tagged "errorDialog"
        // exists, which marks the end of the flow.
        errorShown(screen);
        assertTrue(prefs.hasAdFreeVersion());
        // The arguments are billing API version 3 and type "inapp". An empty purchase list means
        // the screen consumed the owned product.
        assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void storeAnswerIsReportedToTheBackendThenConsumedAndTheRestartSetsTheFlag() throws Exception {
        InAppBillingService.setOwnedProductsForTest(sku);
        // The purchase data the stub reports for the owned sku, returned below as if the store's
        // buy screen had answered.
        String bought = store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
        final String token = prefs.getString(Constants.LANLERIX_TOKEN, null);
        final NoAdsActivity screen = AppRun.open(NoAdsActivity.class, new Intent(app, NoAdsActivity.class));

        // A RESPONSE_CODE of 0 is billing's OK result; the request code is passed as it stands.
        screen.onActivityResult(777777, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", bought));
        // A recorded activity start marks the restart that follows the report and the consume.
        StandIn.waitFor("the restart", 10, () -> shadowOf(screen).peekNextStartedActivity() != null);

        assertTrue(AppRun.call("GET", "/purchase", token, null).contains("\"" + sku + "\""));
        assertEquals(Intent.ACTION_MAIN, shadowOf(screen).getNextStartedActivity().getAction());
        // The flag is still off before startup and on after it (325), so it is set at startup and
        // not by the purchase screen.
        assertFalse(prefs.hasAdFreeVersion());
        AppRun.startup();
        assertTrue(prefs.hasAdFreeVersion());
    }

    /**
     * Waits for the fragment tagged "errorDialog", then returns the message of the latest
     * AlertDialog as text.
     */
    private static String errorShown(final NoAdsActivity screen) throws Exception {
        StandIn.waitFor("an error dialog", 10, () -> screen.getSupportFragmentManager().findFragmentByTag("errorDialog") != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
