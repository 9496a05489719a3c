/*
 * Names the two mapping directions, BACKWARD and FORWARD.
 */
package com.welterex.androidsdk.video.mono;

public enum MappingMode {
    BACKWARD,
    FORWARD;
}
