package com.selvaria.depthview;

/** The tablet held sideways: its views run across the screen. */
class ACTSettingsLandscapeTablet extends ACTSettings {
    ACTSettingsLandscapeTablet() {
        super(new float[]{0.10f, 0.03f}, new float[]{0.02f, 0.0f}, 2.2f);
    }
}
