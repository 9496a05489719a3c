package com.selvaria.depthview;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/** The panel's view pattern: 8 views in a row on the tablets, 4 in a 4x4 pattern, or plain 2D. */
public enum DisplayConfig {
    DISPLAY_8x1_PORTRAIT,
    DISPLAY_8x1_LANDSCAPE,
    DISPLAY_4x4,
    DISPLAY_2D;

    /** The tablets (LPD-10W, LPD-11W) have the 8-view panel, held as the screen is now; other devices the 4x4 one. */
    public static DisplayConfig getDisplayType(Context context) {
        if (Build.MODEL.equals("LPD-10W") || Build.MODEL.equals("LPD-11W")) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels >= metrics.heightPixels ? DISPLAY_8x1_LANDSCAPE : DISPLAY_8x1_PORTRAIT;
        }
        return DISPLAY_4x4;
    }
}
