/*
 * Holds one view's bitmaps and location as mutable fields; the bitmaps are kept by reference, and
 * the location lives in one PointF that the getter and every location setter share.
 */
package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * One view of a multiview image: its picture (albedo), optional stereo and mono disparity maps,
 * and its location in baselines (the primary view at (0, 0), a right view at (1, 0)).
 */
public class ViewPoint {
    private Bitmap albedo;
    private Bitmap disparity;
    private Bitmap monoDisparity;
    /**
     * Final, so the object never changes: getLocation hands out this same PointF, and changing it
     * moves the view.
     */
    private final PointF location;

    /**
     * No mono disparity map.
     */
    public ViewPoint(Bitmap albedo, Bitmap disparity, float x, float y) {
        this(albedo, disparity, null, x, y);
    }

    public ViewPoint(Bitmap albedo, Bitmap disparity, Bitmap monoDisparity, float x, float y) {
        this.albedo = albedo;
        this.disparity = disparity;
        this.monoDisparity = monoDisparity;
        this.location = new PointF(x, y);
    }

    /**
     * Makes a new PointF but keeps the same bitmaps, so a copy can move or take other maps without
     * touching its source, yet pixel edits reach both.
     */
    public ViewPoint(ViewPoint source) {
        this(source.albedo, source.disparity, source.monoDisparity, source.location.x, source.location.y);
    }

    public PointF getLocation() {
        return location;
    }

    public void setLocation(float x, float y) {
        location.set(x, y);
    }

    public void setXLocation(float x) {
        location.x = x;
    }

    public void setYLocation(float y) {
        location.y = y;
    }

    public Bitmap getAlbedo() {
        return albedo;
    }

    public void setAlbedo(Bitmap albedo) {
        this.albedo = albedo;
    }

    public Bitmap getDisparity() {
        return disparity;
    }

    public void setDisparity(Bitmap disparity) {
        this.disparity = disparity;
    }

    public Bitmap getMonoDisparity() {
        return monoDisparity;
    }

    public void setMonoDisparity(Bitmap monoDisparity) {
        this.monoDisparity = monoDisparity;
    }
}
