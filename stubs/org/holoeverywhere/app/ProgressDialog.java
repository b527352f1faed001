// Stands in for HoloEverywhere's org.holoeverywhere.app.ProgressDialog: the platform's own progress dialog.
package org.holoeverywhere.app;

import android.content.Context;

/**
 * Draws as the platform progress dialog, not in HoloEverywhere's own Holo style.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false, false);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
