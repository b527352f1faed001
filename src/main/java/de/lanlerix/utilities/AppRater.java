/*
 * Decides when to ask the user for a store rating, keeping a start counter, the time of the first
 * counted start and a never-again flag in the private preference file "apprater".
 * incrementLaunchCounter advances the counter on each call, and checkForRating shows the dialog
 * once both thresholds are met. The dialog's buttons either set the flag for good or clear the
 * counter and the first-start time so counting begins again.
 */
package de.lanlerix.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import de.lanlerix.R;

/**
 * Counts the successful starts and, once there were enough of them over enough days, asks the user
 * to rate the app. Its values are kept in a preference store of its own.
 */
public final class AppRater {

    private static final String STORE_NAME = "apprater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";

    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final long DAYS_UNTIL_PROMPT = 3;

    private AppRater() {
    }

    public static void incrementLaunchCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A missing count reads as 0, so the first call stores 1.
        editor.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        // Written only once, so the day threshold is measured from the first counted start;
        // choosing later removes the key, and the next call sets it again.
        if (!prefs.contains(KEY_FIRST_LAUNCH)) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.commit();
    }

    /**
     * Shows the rating prompt when it is due and the user has not declined it for good.
     */
    public static void checkForRating(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        // Defaulting to the current time makes the day condition fail while no first start is
        // stored, for example right after later was chosen.
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        // Example: 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, computed in long arithmetic because
        // DAYS_UNTIL_PROMPT is a long. A seventh counted start five days after the first shows the
        // prompt; a seventh start on day two does not.
        if (prefs.getInt(KEY_LAUNCH_COUNT, 0) >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
            showRateDialog(activity, prefs);
        }
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        new AlertDialog.Builder(activity).setTitle(R.string.app_rater_title).setMessage(R.string.app_rater_message)
                .setPositiveButton(R.string.app_rater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store page opens, so after rating the
                        // prompt is not shown again.
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
                        // The market URI asks an installed store app to open this app's page.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=de.lanlerix")));
                    }
                }).setNeutralButton(R.string.app_rater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // counting starts again, so the prompt comes back after as many starts
                        prefs.edit().remove(KEY_LAUNCH_COUNT).remove(KEY_FIRST_LAUNCH).commit();
                    }
                }).setNegativeButton(R.string.app_rater_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Never sets the same flag as rate, so checkForRating returns early from
                        // then on.
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
                    }
                }).show();
    }
}
