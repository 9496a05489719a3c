/*
 * A plain TextView subclass that keeps the two standard constructors and adds no behaviour.
 */
package com.selvaria.depthview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The text label of the camera screen. */
public class LeiaTextView extends TextView {
    public LeiaTextView(Context context) {
        super(context);
    }

    public LeiaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
