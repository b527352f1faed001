/*
 * Builds and drives the host activity's navigation drawer. The constructor looks up the
 * DrawerLayout and ListView in the activity's layout, fills the list with titles and icons, and
 * wires up a click listener and an ActionBarDrawerToggle. The list has eight entries, plus a ninth
 * "no ads" entry when the app's preferences report no ad-free version. A tapped position logs an
 * event and starts an activity or shows a dialog, then the row is checked and the drawer closed.
 * The host has to forward configuration changes, the post-create sync, and home and menu presses
 * to the matching public methods.
 */
package de.lanlerix.ui.menu;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.lanlerix.R;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.billing.BillingActivity;
import de.lanlerix.ui.billing.NoAdsActivity;
import de.lanlerix.ui.car.CarActivity;
import de.lanlerix.ui.filter.FilterDialog;
import de.lanlerix.ui.startup.TutorialActivity;
import de.lanlerix.utilities.EventTracker;

/**
 * Handles the navigation drawer menu of the hosting activity.
 */
public class NavigationDrawerMenu {

	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private EventTracker tracker;
	private SherlockFragmentActivity activity;

	/**
	 * The activity's content view must already contain drawer_layout and listview_drawer.
	 * Otherwise findViewById returns null and setting the drawer shadow throws a
	 * NullPointerException.
	 */
	public NavigationDrawerMenu(EventTracker tracker,
			SherlockFragmentActivity activity) {
		this.tracker = tracker;
		this.activity = activity;
		initNavigationDrawer();
	}

	public String getString(int id) {
		return activity.getString(id);
	}

	/**
	 * Only the home item toggles the drawer, and every other id is ignored.
	 */
	public void onOptionsItemSelected(int itemId) {
		if (itemId == android.R.id.home) {
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		}
	}

	private boolean isAdFreeVersion() {
		return ((LanlerixApplication) activity.getApplication())
				.getPreferences().hasAdFreeVersion();
	}

	/**
	 * Entries must stay in the same order as getIcon and as the cases in selectItem. Index 8, "no
	 * ads", exists only when adFree is false.
	 */
	private String[] getTitle(boolean adFree) {
		return adFree ? new String[] { getString(R.string.menu_car),
				getString(R.string.menu_profile),
				getString(R.string.menu_filter),
				getString(R.string.menu_settings),
				getString(R.string.menu_tutorial),
				getString(R.string.menu_credits),
				getString(R.string.menu_imprint),
				getString(R.string.menu_rating), } : new String[] {
				getString(R.string.menu_car),
				getString(R.string.menu_profile),
				getString(R.string.menu_filter),
				getString(R.string.menu_settings),
				getString(R.string.menu_tutorial),
				getString(R.string.menu_credits),
				getString(R.string.menu_imprint),
				getString(R.string.menu_rating),
				getString(R.string.menu_no_ads), };
	}

	/**
	 * This array is parallel to getTitle, with the same length and order, so each row gets its
	 * matching icon.
	 */
	private int[] getIcon(boolean adFree) {
		return adFree ? new int[] { R.drawable.ic_menu_mycar,
				R.drawable.ic_menu_profile, R.drawable.ic_menu_filter,
				R.drawable.ic_menu_settings, R.drawable.ic_menu_tutorial,
				R.drawable.ic_menu_credits, R.drawable.ic_menu_imprint,
				R.drawable.ic_menu_rating, } : new int[] {
				R.drawable.ic_menu_mycar, R.drawable.ic_menu_profile,
				R.drawable.ic_menu_filter, R.drawable.ic_menu_settings,
				R.drawable.ic_menu_tutorial, R.drawable.ic_menu_credits,
				R.drawable.ic_menu_imprint, R.drawable.ic_menu_rating,
				R.drawable.ic_menu_adfree, };
	}

	private void initNavigationDrawer() {
		mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) activity.findViewById(R.id.listview_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		initMenuWithTitleAndIcons();
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerToggle = new ActionBarDrawerToggle(activity, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open, /* "open drawer" description for accessibility */
				R.string.drawer_close /*
									 * "close drawer" description for
									 * accessibility
									 */
		) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Invalidating on close and on open makes the activity rebuild its action bar
				// options for the new drawer state.
				activity.invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				activity.invalidateOptionsMenu();
			}
		};
		// The toggle becomes the drawer's listener, so the two overridden callbacks above run on
		// every open and close.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * The ad-free flag is read fresh on each call, so calling this again rebuilds the list with or
	 * without the ninth entry.
	 */
	public void initMenuWithTitleAndIcons() {
		boolean adFree = isAdFreeVersion();
		String[] title = getTitle(adFree);
		int[] icon = getIcon(adFree);

		MenuListAdapter menuAdapter = new MenuListAdapter(activity, title,
				icon);
		mDrawerList.setAdapter(menuAdapter);
	}

	/**
	 * This logs the profile event and opens BillingActivity, and it is also what list position 1
	 * runs.
	 */
	public void openPointsDialog() {
		tracker.trackEvent("ui_user", "menu", "profile");

		Intent billingIntent = new Intent(activity, BillingActivity.class);
		activity.startActivity(billingIntent);
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Positions follow getTitle's order. Case 8 can only be reached from the nine-entry list,
	 * because when adFree is true the list holds positions 0 to 7 only. A position that matches no
	 * case still gets checked and closes the drawer.
	 */
	private void selectItem(int position) {
		switch (position) {
		case 0:
			tracker.trackEvent("ui_user", "menu", "vehicle");
			handleChangeCarDialog();
			break;
		case 1:
			openPointsDialog();
			break;
		case 2:
			tracker.trackEvent("ui_user", "menu", "filter");
			FilterDialog filterFragment = FilterDialog.newInstance();
			filterFragment.show(activity.getSupportFragmentManager(),
					"filterDialog");
			break;
		case 3:
			tracker.trackEvent("ui_user", "menu", "settings");
			Intent intent = new Intent(activity,
					LanlerixPreferenceActivity.class);
			activity.startActivity(intent);
			break;
		case 4:
			tracker.trackEvent("ui_user", "menu", "tutorial");
			Intent tutorialIntent = new Intent(activity, TutorialActivity.class);
			activity.startActivity(tutorialIntent);
			break;
		case 5:
			tracker.trackEvent("ui_user", "menu", "credits");
			CreditsDialog creditsDialogFragment = CreditsDialog.newInstance();
			creditsDialogFragment.show(activity.getSupportFragmentManager(),
					"creditsDialog");
			break;
		case 6:
			tracker.trackEvent("ui_user", "menu", "companyDetails");
			CompanyDetailsDialog companyDetailsFragment = CompanyDetailsDialog
					.newInstance();
			companyDetailsFragment.show(activity.getSupportFragmentManager(),
					"companyDetailsDialog");
			break;
		case 7:
			tracker.trackEvent("ui_user", "menu", "rating");
			// The market URI with this app's package id is handed to whichever activity handles
			// ACTION_VIEW for it.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=de.lanlerix")));
			break;
		case 8:
			tracker.trackEvent("ui_user", "menu", "noAds");
			Intent noAdsIntent = new Intent(activity, NoAdsActivity.class);
			activity.startActivity(noAdsIntent);
			break;
		}

		// This marks the tapped row as selected, then closes the drawer for every position.
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	public void onMenuButtonPressed() {
		if (mDrawerLayout != null) {
			// This toggles by left gravity, while onOptionsItemSelected toggles by the list view.
			// The null check skips the toggle if the layout was never found.
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		}
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call this in
	 * {@link Activity#onConfigurationChanged(android.content.res.Configuration)
	 * }
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call this during
	 * {@link Activity#onPostCreate(android.os.Bundle)}.
	 */
	public void syncState() {
		mDrawerToggle.syncState();
	}

	/**
	 * List position 0 also runs this after logging its vehicle event.
	 */
	public void handleChangeCarDialog() {
		Intent intent = new Intent(activity, CarActivity.class);
		activity.startActivity(intent);
	}
}
