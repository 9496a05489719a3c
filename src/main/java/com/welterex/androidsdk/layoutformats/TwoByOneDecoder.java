/*
 * Splits a side-by-side stereo picture into a left and a right view. getFileType accepts a name
 * only when, lower-cased, it ends in a supportedExtensions entry and either contains "_2x1" or
 * ends in ".jps". The byte-array overloads return null, so only the Context and Uri decode yields
 * an image. That decode optionally samples the bitmap down to a pixel budget, cuts it at the
 * middle column, widens both halves for the half-wide variant and stores them as two view points.
 */
package com.welterex.androidsdk.layoutformats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.welterex.androidsdk.photoformat.BitmapUtil;
import com.welterex.androidsdk.photoformat.ImageLayoutType;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.androidsdk.photoformat.utils.UriHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TwoByOneDecoder extends MultiviewImageDecoder {

    /**
     * Compared with endsWith against the lower-cased name, so each entry must stay lower-case to
     * match.
     */
    public static final List<String> supportedExtensions = Arrays.asList(".png", ".jpg", ".jpeg", ".webp", ".jps");

    @Override
    public MultiviewFileType getFileType(Context context, Uri uri) {
        String name = UriHelper.getFileNameFromUri(context, uri);
        if (name == null)
            return null;
        name = name.toLowerCase(Locale.ROOT);

        boolean supported = false;
        for (String extension : supportedExtensions) {
            if (name.endsWith(extension)) {
                supported = true;
                break;
            }
        }
        if (!supported)
            return null;

        // An extension alone is not enough: "photo.jpg" gives null, while "photo_2x1.jpg" and
        // "photo.jps" both pass.
        if (!name.contains("_2x1") && !name.toLowerCase().endsWith(".jps")) {
            return null;
        }

        return MultiviewFileType.TWO_BY_ONE;
    }

    @Override
    public MultiviewFileType getFileType(byte[] bytes) {
        return null;
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] bytes, int trimmedMaxDim) {
        // The layout is told by the file name alone, so bytes without a name decode to nothing.
        return null;
    }

    @Override
    public MultiviewImage unsafeDecode(Context context, Uri uri, int scale, ImageLayoutType layoutType) {
        // A non-null layoutType skips the name check; only with null does a name outside
        // getFileType's rules give null.
        if (layoutType == null && getFileType(context, uri) != MultiviewFileType.TWO_BY_ONE) {
            return null;
        }

        Bitmap bitmap;
        try (InputStream source_is = context.getContentResolver().openInputStream(uri)) {
            if (source_is == null)
                return null;
            InputStream is = new BufferedInputStream(source_is);
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (scale > 0) {
                options.inJustDecodeBounds = true;

                // The bounds pass consumes stream bytes, and the mark lets reset rewind for the
                // real decode; without it reset throws and the IOException branch returns null.
                is.mark(Integer.MAX_VALUE);
                BitmapFactory.decodeStream(is, null, options);
                // The budget is doubled because the bitmap holds two views; 4000x2000 pixels with
                // scale 1,000,000 gives sqrt(8,000,000 / 2,000,000) = 2, so every second pixel is
                // sampled.
                options.inSampleSize = getDecodeScalar(options.outWidth * options.outHeight,
                        scale * 2);

                options.inJustDecodeBounds = false;

                is.reset();
            }
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (bitmap == null)
            return null;
        if (scale > 0) {
            bitmap = BitmapUtil.rescaleForResolution(bitmap, scale * 2);
        }
        // On odd widths integer division drops a column: 1001 pixels wide gives two 500-wide
        // halves at columns 0 and 500, leaving column 1000 unused.
        Bitmap left = Bitmap.createBitmap(bitmap
                , 0, 0
                , bitmap.getWidth() / 2, bitmap.getHeight());
        Bitmap right = Bitmap.createBitmap(bitmap
                , bitmap.getWidth() / 2, 0
                , bitmap.getWidth() / 2, bitmap.getHeight());

        // If the half-wide format is selected,
        // then stretch each view back to full width; the name is matched lower-cased, like "_2x1"
        boolean isDecodingHalf = layoutType == ImageLayoutType.TWO_BY_ONE_HALF
                || String.valueOf(UriHelper.getFileNameFromUri(context, uri)).toLowerCase(Locale.ROOT).contains("_half");
        if (isDecodingHalf) {
            left = Bitmap.createScaledBitmap(left, left.getWidth() * 2, left.getHeight(), true);
            right = Bitmap.createScaledBitmap(right, right.getWidth() * 2, right.getHeight(), true);
        }
        MultiviewImage image = new MultiviewImage();
        List<ViewPoint> viewPoints = image.getViewPoints();
        viewPoints.add(new ViewPoint(left, null, 0f, 0f));
        viewPoints.add(new ViewPoint(right, null, 1f, 0f));
        image.validateFields();
        return image;
    }
}
