package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

class MultiviewImageUtil {
    /** The grey of no disparity in a disparity map. */
    private static final int ZERO_DISPARITY = Color.rgb(128, 128, 128);

    private MultiviewImageUtil() {
    }

    static boolean checkHasMonoDepth(MultiviewImage image) {
        return image.getViewPoints().get(0).getMonoDisparity() != null;
    }

    static boolean checkHasSingleView(MultiviewImage image) {
        return image.getViewPoints().size() == 1;
    }

    static boolean requiresDisparityMapEstimate(MultiviewImage image) {
        for (ViewPoint viewPoint : image.getViewPoints()) {
            if (viewPoint.getDisparity() == null) {
                return true;
            }
        }
        return false;
    }

    static boolean requiresGainConvergenceEstimate(MultiviewImage image) {
        return image.getGain() == null || image.getConvergence() == null;
    }

    static boolean checkSizeMatch(MultiviewImage first, MultiviewImage second) {
        Bitmap a = first.getViewPoints().get(0).getAlbedo();
        Bitmap b = second.getViewPoints().get(0).getAlbedo();
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight();
    }

    static void convertToARGB_8888(MultiviewImage image) {
        for (ViewPoint viewPoint : image.getViewPoints()) {
            viewPoint.setAlbedo(argb(viewPoint.getAlbedo()));
            viewPoint.setDisparity(argb(viewPoint.getDisparity()));
        }
    }

    private static Bitmap argb(Bitmap bitmap) {
        return bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * A CAI image holds views with its convergence already applied (each shifted by its x location
     * times the convergence, in widths). This undoes the shift on a copy, so that the views and
     * their disparity are as captured; other images are returned as they are.
     */
    static MultiviewImage reconvergeCAIImageAndDisparity(MultiviewImage image) {
        if (!image.isCAI() || image.getConvergence() == null) {
            return image;
        }
        MultiviewImage result = new MultiviewImage(image);
        result.getViewPoints().clear();
        result.setIsCAI(false);
        for (ViewPoint viewPoint : image.getViewPoints()) {
            float shift = -viewPoint.getLocation().x * image.getConvergence();
            ViewPoint shifted = new ViewPoint(viewPoint);
            shifted.setAlbedo(shifted(viewPoint.getAlbedo(), shift, Color.TRANSPARENT));
            shifted.setDisparity(shifted(viewPoint.getDisparity(), shift, ZERO_DISPARITY));
            result.getViewPoints().add(shifted);
        }
        return result;
    }

    /** The strip that the shift vacates takes the background colour. */
    private static Bitmap shifted(Bitmap bitmap, float widths, int background) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        out.eraseColor(background);
        new Canvas(out).drawBitmap(bitmap, widths * bitmap.getWidth(), 0, null);
        return out;
    }
}
