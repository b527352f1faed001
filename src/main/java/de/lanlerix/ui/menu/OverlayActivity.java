/*
 * Lets the user pick one of four actions and returns the choice to the activity that started it.
 * Each public handler takes a View, the form Android accepts for android:onClick handlers. Each
 * one finishes with RESULT_OK and a "result" extra holding the action's name.
 */
package de.lanlerix.ui.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.lanlerix.R;

public class OverlayActivity extends SherlockFragmentActivity {

    public static final int RESULT_CODE = 4211;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.overlay);
    }

    /**
     * The caller reads the "result" extra from onActivityResult's data to learn which action was
     * chosen, for example "findCar".
     */
    private void exitWithResult(String result) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", result);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void findLot(View v) {
        exitWithResult("findLot");
    }

    public void offerLot(View v) {
        exitWithResult("offerLot");
    }

    public void findCar(View v) {
        exitWithResult("findCar");
    }

    public void storePosition(View v) {
        exitWithResult("storePosition");
    }
}
