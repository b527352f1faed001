/*
 * These Robolectric tests check the map screen's ads. They count how many home taps show an
 * interstitial, read the banner's visibility in three flow states, and check that storing
 * KEY_ADS_BOUGHT removes the ads and the "no ads" drawer entry. The private fields "interstitial",
 * "loaded" and "adListener" are read and set by reflection, so renaming them breaks these tests.
 */
package de.lanlerix.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.ui.FlowState;
import de.lanlerix.utilities.LanlerixPreferences;

/** The interstitial on options taps and the banner while searching, only without "no ads"; and the drawer's entry. */
@RunWith(RobolectricTestRunner.class)
public class LanlerixMapAdActivityTest {

    @Rule
    public final TestRule process = AppRun.process();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the home button the given times; returns the taps on which an interstitial was shown. */
    private static List<Integer> adTaps(MapActivity2 map, int taps) {
        // The field is null when ads are off, and then no tap is ever counted.
        InterstitialAd ad = ReflectionHelpers.getField(map, "interstitial");
        DrawerLayout drawer = (DrawerLayout) map.findViewById(R.id.drawer_layout);
        List<Integer> shown = new ArrayList<Integer>();
        for (int tap = 1; tap <= taps; tap++) {
            shadowOf(map).clickMenuItem(android.R.id.home);
            // A tap counts as showing the interstitial when the ad is no longer loaded right after
            // that tap.
            if (ad != null && !ad.isLoaded()) {
                shown.add(tap);
            }
            // Sliding the drawer lets its open or close finish before the drawer is checked.
            AppRun.slideDrawer(map);
            // The home tap toggles the drawer, so it is open after odd taps and closed after even
            // taps; for example, tap 1 opens it and tap 2 closes it.
            assertEquals("the tap's own action, after the ad too", tap % 2 == 1, drawer.isDrawerOpen(map.findViewById(R.id.listview_drawer)));
        }
        return shown;
    }

    /** The banner's visibility in each state: SEARCH_FOR_LOTS, SEARCH_CAR, NEW_POSITION_FOR_CAR. */
    private static List<Integer> banner(MapActivity2 map) {
        List<Integer> seen = new ArrayList<Integer>();
        // The flow state is changed first and the banner is read afterwards, so the list order
        // matches the array order.
        for (FlowState state : new FlowState[] {FlowState.SEARCH_FOR_LOTS, FlowState.SEARCH_CAR, FlowState.NEW_POSITION_FOR_CAR}) {
            map.getLanlerixApplication().changeFlowState(state);
            seen.add(map.findViewById(R.id.adView).getVisibility());
        }
        return seen;
    }

    @Test
    public void interstitialOnEveryFifthOptionsTapFromTheThirdAndBannerWhileSearching() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);

        // The first interstitial comes on tap 3 and then every fifth tap after it, giving 3, 8 and
        // 13.
        assertEquals(Arrays.asList(3, 8, 13), adTaps(map, 13));
        // The banner is visible while searching for lots and searching for the car, and gone while
        // choosing a new position for the car.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE), banner(map));
    }

    @Test
    public void failedInterstitialLoadRunsNoActionAndLoadsAgainOnlyOnTheNextAdTurn() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        InterstitialAd ad = ReflectionHelpers.getField(map, "interstitial");
        DrawerLayout drawer = (DrawerLayout) map.findViewById(R.id.drawer_layout);
        // Tap 1 opens the drawer and starts the first load.
        adTaps(map, 1);

        // the ad service reports a failed load, as it does offline
        ReflectionHelpers.setField(ad, "loaded", false);
        ReflectionHelpers.<AdListener>getField(ad, "adListener").onAdFailedToLoad(2);
        AppRun.slideDrawer(map);
        // After the failure, the tap's own action has still run, and no new load starts right
        // away.
        assertTrue("the tap's action ran once", drawer.isDrawerOpen(map.findViewById(R.id.listview_drawer)));
        assertFalse("no load again at once", ad.isLoaded());

        shadowOf(map).clickMenuItem(android.R.id.home);
        assertFalse(ad.isLoaded());
        // Tap 3 is this map's ad turn, as in the test above. With no ad loaded, the turn loads one
        // instead of showing one.
        shadowOf(map).clickMenuItem(android.R.id.home);
        assertTrue("the ad turn finds none and loads one", ad.isLoaded());
    }

    @Test
    public void adFreeShowsNoInterstitialNoBannerAndNoNoAdsEntry() throws Exception {
        AppRun.account("adfree");
        AppRun.startup();
        // The purchase time, stored as a string before the map opens, makes the screen start
        // without ads.
        LanlerixPreferences.getInstance(app).storeString(LanlerixPreferences.KEY_ADS_BOUGHT, String.valueOf(System.currentTimeMillis()));
        MapActivity2 map = AppRun.open(MapActivity2.class, new Intent(app, MapActivity2.class));

        // No interstitial is created at all, so adTaps counts nothing.
        assertNull(ReflectionHelpers.getField(map, "interstitial"));
        assertEquals(Arrays.asList(), adTaps(map, 5));
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE), banner(map));
        ListView items = (ListView) map.findViewById(R.id.listview_drawer);
        // Eight entries remain, and the loop checks that none of them is the "no ads" text.
        assertEquals(8, items.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            assertFalse(app.getString(R.string.menu_no_ads).equals(items.getAdapter().getItem(i)));
        }
    }

    @Test
    public void noAdsBoughtMeanwhileEndsAdsAndTheEntryOnReturn() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        ListView items = (ListView) map.findViewById(R.id.listview_drawer);

        // The purchase is stored and announced while the activity is paused, so it is picked up
        // only when the activity resumes.
        AppRun.controller(map).pause();
        // what the store's consumed "no ads" purchase stores and posts (NoAdsActivityTest buys it)
        LanlerixPreferences.getInstance(app).storeString(LanlerixPreferences.KEY_ADS_BOUGHT, String.valueOf(System.currentTimeMillis()));
        LanlerixEventPoster2.postSimpleBillingEvent(app.getString(R.string.lanlerix_no_ads));
        AppRun.controller(map).resume();

        // After returning, the drawer has the same eight entries as an ad-free start.
        assertEquals(8, items.getAdapter().getCount());
        assertEquals(View.GONE, map.findViewById(R.id.adView).getVisibility());
        assertEquals(Arrays.asList(), adTaps(map, 5));
    }
}
