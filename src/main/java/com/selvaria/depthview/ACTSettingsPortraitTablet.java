package com.selvaria.depthview;

/** The tablet held upright: its views run down the screen. */
class ACTSettingsPortraitTablet extends ACTSettings {
    ACTSettingsPortraitTablet() {
        super(new float[]{0.02f, 0.0f}, new float[]{0.10f, 0.03f}, 2.2f);
    }
}
