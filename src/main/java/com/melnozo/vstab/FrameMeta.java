/*
 * Holds the capture values for one frame: timestamp, exposure, frame id and zoom, the same four
 * values NativeBridge.VStabProcessFrameMeta takes. Exposure and zoom are fixed at construction,
 * while timestamp and frame id can be replaced later through setters.
 */
package com.melnozo.vstab;

public class FrameMeta {

    private long mTimestamp;
    private long mExposure;
    private long mFrameID;
    private float mZoom;

    public FrameMeta(long timeStamp, long exposure, long frameID, float zoom) {
        mTimestamp = timeStamp;
        mExposure = exposure;
        mFrameID = frameID;
        mZoom = zoom;
    }

    public long getExposure() {
        return mExposure;
    }

    public long getFrameId() {
        return mFrameID;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public float getZoom() {
        return mZoom;
    }

    public void setmTimestamp(long timeStamp) {
        mTimestamp = timeStamp;
    }

    public void setmFrameID(long frameID) {
        mFrameID = frameID;
    }

}
