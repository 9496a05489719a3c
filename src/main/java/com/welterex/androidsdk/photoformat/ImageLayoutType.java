package com.welterex.androidsdk.photoformat;

/** A layout forced on an image whatever its name: side by side, side by side at half width, or a 2x2 grid. */
public enum ImageLayoutType {
    TWO_BY_ONE,
    TWO_BY_ONE_HALF,
    TWO_BY_TWO
}
