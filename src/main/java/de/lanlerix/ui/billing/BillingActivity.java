package de.lanlerix.ui.billing;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import de.lanlerix.R;
import de.lanlerix.backend.dto.user.User;
import de.lanlerix.ui.LanlerixFragmentActivity;

/**
 * The profile screen opened from the drawer and the points badge: shows the user's points.
 */
public class BillingActivity extends LanlerixFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored user carries the balance that payment pushes update.
        final User user = preferences.readUser();
        TextView pointsText = (TextView) findViewById(R.id.billing_points);
        pointsText.setText(String.valueOf(user.getPoints()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getScreenName() {
        return "Billing";
    }
}
