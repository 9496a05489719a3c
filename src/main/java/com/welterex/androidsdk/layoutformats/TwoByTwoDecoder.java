/*
 * Splits an image laid out as a two-by-two grid of views into four separate bitmaps. getFileType
 * accepts only names that, lower-cased, end in a supportedExtensions entry and contain "_2x2". The
 * byte-array overloads return null. The Context and Uri decode checks that name unless a layout is
 * forced. When a budget is set, it reads the stream twice, once for bounds and once for pixels. It
 * then cuts four equal quadrants and stores them as view points in reading order.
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

public class TwoByTwoDecoder extends MultiviewImageDecoder {

    public static final List<String> supportedExtensions = Arrays.asList(".png", ".jpg", ".jpeg", ".webp");

    @Override
    public MultiviewFileType getFileType(Context context, Uri uri) {
        String name = UriHelper.getFileNameFromUri(context, uri);
        if(name == null)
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

        // For example "scene_2x2.png" passes, while "scene.png" or "scene_2x1.png" gives null.
        if (!name.contains("_2x2")) {
            return null;
        }

        return MultiviewFileType.TWO_BY_TWO;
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
        // A non-null layoutType means the caller chose the layout, so the name is not checked.
        if (layoutType == null && getFileType(context, uri) != MultiviewFileType.TWO_BY_TWO) {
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

                // Rewinding after the bounds-only pass needs this mark; reset without it throws
                // and the decode ends in the IOException branch.
                is.mark(Integer.MAX_VALUE);
                BitmapFactory.decodeStream(is, null, options);
                // Four views share the bitmap, so the per-view budget is multiplied by four:
                // 4000x4000 with scale 1,000,000 gives sqrt(16,000,000 / 4,000,000) = 2, a sample
                // size of 2.
                options.inSampleSize = getDecodeScalar(options.outWidth * options.outHeight,
                        scale * 4);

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
            bitmap = BitmapUtil.rescaleForResolution(bitmap, scale * 4);
        }
        // Every quadrant uses the floored half size, so a 1001x801 bitmap gives four 500x400 views
        // and drops the last column and row.
        Bitmap topLeft = Bitmap.createBitmap(bitmap
                , 0, 0
                , bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        Bitmap topRight = Bitmap.createBitmap(bitmap
                , bitmap.getWidth() / 2, 0
                , bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        Bitmap bottomLeft = Bitmap.createBitmap(bitmap
                , 0, bitmap.getHeight() / 2
                , bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        Bitmap bottomRight = Bitmap.createBitmap(bitmap
                , bitmap.getWidth() / 2, bitmap.getHeight() / 2
                , bitmap.getWidth() / 2, bitmap.getHeight() / 2);

        MultiviewImage image = new MultiviewImage();
        List<ViewPoint> viewPoints = image.getViewPoints();

        // Views take positions 0 to 3 in reading order with the second coordinate 0, so the grid
        // becomes one row.
        viewPoints.add(new ViewPoint(topLeft, null, 0f, 0f));
        viewPoints.add(new ViewPoint(topRight, null, 1f, 0f));
        viewPoints.add(new ViewPoint(bottomLeft, null, 2f, 0f));
        viewPoints.add(new ViewPoint(bottomRight, null, 3f, 0f));

        image.validateFields();
        return image;
    }
}
