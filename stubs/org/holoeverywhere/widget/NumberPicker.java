// Stands in for HoloEverywhere's org.holoeverywhere.widget.NumberPicker: the platform's own number picker.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
