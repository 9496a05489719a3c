// Stand-in for the display SDK's backlight listener (device service).
package com.selvaria.android.lights;

import java.util.Set;

public interface BacklightEventListener {
    void onBacklightModeChanged(LeiaDisplayManager.BacklightMode mode);

    void onBacklightDisableReasonChanged(Set<BacklightDisableReason> reasons);
}
