// Stand-in for the display's backlight SDK (a device service of the lightfield panel, not to be
// had here). It hands out one display manager that keeps the requested mode and tells listeners.
package com.selvaria.android.lights;

import android.content.Context;

public class LeiaSDK {
    private static LeiaDisplayManager displayManager;

    public static synchronized LeiaDisplayManager getDisplayManager(Context context) {
        if (displayManager == null) {
            displayManager = new LeiaDisplayManager();
        }
        return displayManager;
    }
}
