/*
 * Tests the map's navigation drawer for a new user. The home button toggles the drawer and a menu
 * key press opens it, then each of the nine items is clicked in turn. An item either shows a
 * dialog fragment, found by tag and checked by title, or starts an intent, checked by class name
 * or by action and data. AppRun.slideDrawer is called after every toggle so the drawer finishes
 * sliding before its state is checked.
 */
package de.lanlerix.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.ui.billing.BillingActivity;
import de.lanlerix.ui.billing.NoAdsActivity;
import de.lanlerix.ui.car.CarActivity;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.ui.startup.TutorialActivity;

/** The map's drawer menu opens by the home button or the menu key, and each item does its job. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerMenuTest {

    @Rule
    public final TestRule process = AppRun.process();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeAndMenuKeyOpenTheDrawerAndEachItemDoesItsJob() throws Exception {
        MapActivity2 map = AppRun.mapAsNewUser(AppRun.LAT, AppRun.LON);
        DrawerLayout drawer = (DrawerLayout) map.findViewById(R.id.drawer_layout);
        ListView items = (ListView) map.findViewById(R.id.listview_drawer);

        // Home is pressed twice, first to open the drawer and then to close it.
        shadowOf(map).clickMenuItem(android.R.id.home);
        AppRun.slideDrawer(map);
        assertTrue("home opens", drawer.isDrawerOpen(items));
        shadowOf(map).clickMenuItem(android.R.id.home);
        AppRun.slideDrawer(map);
        assertFalse("home closes", drawer.isDrawerOpen(items));
        // Both the down and the up event are sent, so the menu key counts as a full press.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AppRun.slideDrawer(map);
        assertTrue("menu key opens", drawer.isDrawerOpen(items));

        // The adapter must hold exactly nine items, with the no-ads entry last at index 8.
        assertEquals(9, items.getAdapter().getCount());
        assertEquals(app.getString(R.string.menu_no_ads), items.getAdapter().getItem(8));
        // opens[i] is the expected result of item i: a fragment tag for a dialog, a component
        // class name, or the action and data joined by a space for an intent with no component.
        String[] opens = {CarActivity.class.getName(), BillingActivity.class.getName(), "filterDialog",
                LanlerixPreferenceActivity.class.getName(), TutorialActivity.class.getName(), "creditsDialog",
                "companyDetailsDialog", Intent.ACTION_VIEW + " market://details?id=de.lanlerix", NoAdsActivity.class.getName()};
        // A nonzero titles[i] marks a dialog item and gives its expected title; 0 marks an item
        // that starts an intent. For example, item 2 shows "filterDialog" titled actionbar_filter.
        int[] titles = {0, 0, R.string.actionbar_filter, 0, 0, R.string.menu_credits, R.string.menu_imprint, 0, 0};
        for (int i = 0; i < opens.length; i++) {
            shadowOf(items).performItemClick(i);
            AppRun.slideDrawer(map);
            // Every item must close the drawer whatever it opens.
            assertFalse(i + " closes the drawer", drawer.isDrawerOpen(items));
            if (titles[i] != 0) {
                DialogFragment dialog = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag(opens[i]);
                assertTrue(opens[i], dialog.getDialog().isShowing());
                // The title is read from the latest AlertDialog, so the dialog the fragment shows
                // must be that alert dialog.
                assertEquals(app.getString(titles[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
                // The dialog is dismissed so the next dialog item's check does not find this one.
                dialog.dismiss();
            } else {
                Intent started = shadowOf(map).getNextStartedActivity();
                // An intent without a component, such as the store link, is compared by action and
                // data.
                assertEquals(opens[i], started.getComponent() != null ? started.getComponent().getClassName()
                        : started.getAction() + " " + started.getDataString());
            }
            // The drawer is reopened so the next item can be clicked.
            shadowOf(map).clickMenuItem(android.R.id.home);
            AppRun.slideDrawer(map);
        }
    }
}
