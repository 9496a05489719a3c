// Stand-in for the display's backlight manager (device service): keeps the requested backlight
// mode and tells the registered listeners when it changes.
package com.selvaria.android.lights;

import java.util.ArrayList;
import java.util.List;

public class LeiaDisplayManager {
    public enum BacklightMode { MODE_2D, MODE_3D }

    private final List<BacklightEventListener> listeners = new ArrayList<>();
    private BacklightMode mode = BacklightMode.MODE_2D;

    public synchronized BacklightMode getBacklightMode() {
        return mode;
    }

    public void requestBacklightMode(BacklightMode requested) {
        List<BacklightEventListener> toTell;
        synchronized (this) {
            if (requested == mode) return;
            mode = requested;
            toTell = new ArrayList<>(listeners);
        }
        for (BacklightEventListener listener : toTell) {
            listener.onBacklightModeChanged(requested);
        }
    }

    /** The panel needs nothing from its app's lifecycle here. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onWindowFocusedChanged(boolean hasFocus) {
    }

    public synchronized void registerBacklightEventListener(BacklightEventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void deregisterBacklightEventListener(BacklightEventListener listener) {
        listeners.remove(listener);
    }
}
