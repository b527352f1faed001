/*
 * Connects the platform options-menu callbacks of the Google Maps SupportMapFragment to
 * ActionBarSherlock's menu types, so a map fragment can add and handle action bar items. Each
 * final platform callback wraps the menu or item and calls the overload taking the Sherlock type,
 * which subclasses override. The attached activity is held from onAttach to onDetach to supply the
 * Sherlock menu inflater.
 */
package de.lanlerix.ui.map;

import android.app.Activity;
import android.support.v4.app.Watson;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment with the options menu of ActionBarSherlock, as SherlockFragment gives it to a
 * plain fragment. It must be attached to a SherlockFragmentActivity.
 */
public class SherlockMapFragment extends SupportMapFragment implements Watson.OnCreateOptionsMenuListener,
        Watson.OnPrepareOptionsMenuListener, Watson.OnOptionsItemSelectedListener {

    private SherlockFragmentActivity sherlockActivity;

    /**
     * The attached activity, or null while detached.
     */
    public SherlockFragmentActivity getSherlockActivity() {
        return sherlockActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        // The check runs before super.onAttach, so a wrong host fails at once with a clear message
        // rather than later when the menu is built.
        if (!(activity instanceof SherlockFragmentActivity)) {
            throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a SherlockFragmentActivity.");
        }
        sherlockActivity = (SherlockFragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        sherlockActivity = null;
        super.onDetach();
    }

    @Override
    public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        // Needs the attached activity for its Sherlock inflater; sherlockActivity is null after
        // onDetach.
        onCreateOptionsMenu(new MenuWrapper(menu), sherlockActivity.getSupportMenuInflater());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // nothing by default
    }

    @Override
    public final void onPrepareOptionsMenu(android.view.Menu menu) {
        onPrepareOptionsMenu(new MenuWrapper(menu));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // nothing by default
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The Sherlock overload decides; its default of false leaves the item unhandled so that
        // other handlers receive it.
        return onOptionsItemSelected(new MenuItemWrapper(item));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
