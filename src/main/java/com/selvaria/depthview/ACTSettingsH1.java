package com.selvaria.depthview;

import android.content.Context;

/** The 4x4 phone panel, whose crosstalk reaches further the denser its pixels. */
class ACTSettingsH1 extends ACTSettings {
    ACTSettingsH1(Context context) {
        this(context.getResources().getDisplayMetrics().densityDpi / 560f);
    }

    private ACTSettingsH1(float density) {
        super(new float[]{0.06f, 0.02f * density}, new float[]{0.06f, 0.02f * density}, 2.2f);
    }
}
