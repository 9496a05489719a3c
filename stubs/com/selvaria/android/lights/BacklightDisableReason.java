// Stand-in for the display SDK's reasons for the 3D backlight being off (device service).
package com.selvaria.android.lights;

public enum BacklightDisableReason { APP_REQUEST, LOW_BATTERY, OVERHEAT }
