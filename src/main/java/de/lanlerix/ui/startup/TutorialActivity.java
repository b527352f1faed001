package de.lanlerix.ui.startup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.lanlerix.R;
import de.lanlerix.ui.LanlerixFragmentActivity;
import de.lanlerix.ui.map.MapActivity2;

/**
 * The tutorial, shown on the first start and from the drawer. Leaving it goes on to the map.
 */
public class TutorialActivity extends LanlerixFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        findViewById(R.id.tutorial_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("ui_user", "tutorial", "done");
                goToMap();
            }
        });
    }

    @Override
    public void onBackPressed() {
        goToMap();
    }

    /**
     * A map already open below the tutorial is brought back; otherwise, as on the first start,
     * a new one is started.
     */
    private void goToMap() {
        Intent i = new Intent(this, MapActivity2.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected String getScreenName() {
        return "Tutorial";
    }
}
