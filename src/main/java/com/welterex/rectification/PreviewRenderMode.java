/*
 * Lists the three preview render modes: DUAL, MAIN and AUX.
 */
package com.welterex.rectification;

public enum PreviewRenderMode {
    DUAL, MAIN, AUX
}
