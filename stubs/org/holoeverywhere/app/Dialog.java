// Stands in for HoloEverywhere's org.holoeverywhere.app.Dialog: the platform's own dialog.
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.app.Dialog {

    public Dialog(Context context) {
        super(context);
    }
}
