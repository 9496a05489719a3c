package com.welterex.androidsdk.photoformat;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for format decoders. Subclasses implement getFileType and unsafeDecode. The final
 * decode overloads assert a background thread, log any exception and return null.
 */
public abstract class MultiviewImageDecoder {
    /**
     * Returns the largest power of two not above sqrt(pixelCount / maxPixels), for use as
     * inSampleSize. For example, 8000000 and 1000000 give sqrt 2.83, so the result is 2. Images
     * within budget give 1.
     */
    public static int getDecodeScalar(int pixelCount, int maxPixels) {
        int scalar = 1;
        float scaleUp = (float)Math.sqrt(pixelCount / (float)maxPixels);
        while (scalar * 2 <= scaleUp) {
            scalar *= 2;
        }
        return scalar;
    }

    /**
     * Gets the default image decoder
     * @return the decoder
     */
    public static MultiviewImageDecoder getDefault() {
        return new DefaultMultiviewImageDecoder();
    }

    /**
     * Gets the best matching file type by reading the file's contents
     * @param context required to open the stream
     * @param uri required to open the stream
     * @return the image file type
     */
    public MultiviewFileType getFileType(Context context, Uri uri) {
        // Throws if called on the main thread, because the whole stream is read here.
        ThreadUtils.assertBackgroundThread();

        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null)
                return null;

            // Files over 32 MiB are not read. A null result gives a null file type.
            byte[] bytes = IOUtils.readBytes(is, 32 * 1024 * 1024);
            if (bytes == null)
                return null;
            return getFileType(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the best matching file type by reading the file's contents
     * @param bytes raw image file bytes
     * @return the image file type
     */
    public abstract MultiviewFileType getFileType(byte[] bytes);

    /**
     * Do not call this method from main thread or handle exception
     * @param context required to get InputStream
     * @param uri required to get InputStream
     * @return unsafe decoded image
     */
    public MultiviewImage unsafeDecode(Context context, Uri uri, int trimmedMaxDim,
                                       ImageLayoutType layoutType) throws Exception {
        // This byte-based path has no layout handling, so any non-null layoutType returns null.
        // Layout-aware decoders override this method.
        if(layoutType != null)
            return null;
        ThreadUtils.assertBackgroundThread();

        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                if (is == null)
                    return null;

                // The same 32 MiB limit is used as for file-type detection.
                byte[] bytes = IOUtils.readBytes(is, 32 * 1024 * 1024);
                if (bytes == null)
                    return null;
                return unsafeDecode(bytes, trimmedMaxDim);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Do not call this method from main thread or handle exception
     * @param bytes raw image file bytes
     * @param trimmedMaxDim the target resolution (-1 for no trim)
     * @return decoded image
     */
    public abstract MultiviewImage unsafeDecode(byte[] bytes, int trimmedMaxDim) throws Exception;

    /**
     * Decodes the image uri
     * @param context required to open the stream
     * @param uri the location of the image
     * @return decoded image
     */
    public final MultiviewImage decode(Context context, Uri uri) {
        ThreadUtils.assertBackgroundThread();

        try {
            // -1 means no trim, so the image is kept at full resolution.
            return unsafeDecode(context, uri, -1, null);
        } catch (Exception e) {
            // Every failure, including wrapped IOExceptions, is logged and turned into a null
            // result.
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes the image uri
     * @param context required to open the stream
     * @param uri the location of the image
     * @param layoutType The ImageLayoutType enum describing camera arrangement.
     * @return decoded image
     */
    public final MultiviewImage decode(Context context, Uri uri,
                               ImageLayoutType layoutType) {
        ThreadUtils.assertBackgroundThread();

        try {
            return unsafeDecode(context, uri, -1, layoutType);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes the image uri
     * @param context required to open the stream
     * @param uri the location of the image
     * @param trimmedMaxDim the target resolution (-1 for no trim)
     * @return decoded image
     */
    public final MultiviewImage decode(Context context, Uri uri,
                               int trimmedMaxDim) {
        ThreadUtils.assertBackgroundThread();

        try {
            return unsafeDecode(context, uri, trimmedMaxDim, null);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes the image uri
     * @param context required to open the stream
     * @param uri the location of the image
     * @param trimmedMaxDim the target resolution (-1 for no trim)
     * @param layoutType The ImageLayoutType enum describing camera arrangement.
     * @return decoded image
     */
    public final MultiviewImage decode(Context context, Uri uri,
                               int trimmedMaxDim, ImageLayoutType layoutType) {
        ThreadUtils.assertBackgroundThread();

        try {
            return unsafeDecode(context, uri, trimmedMaxDim, layoutType);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes the byte array
     * @param bytes raw image file bytes
     * @param trimmedMaxDim the target resolution (-1 for no trim)
     * @return decoded image
     */
    public final MultiviewImage decode(byte[] bytes, int trimmedMaxDim) {
        ThreadUtils.assertBackgroundThread();

        try {
            return unsafeDecode(bytes, trimmedMaxDim);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes the byte array
     * @param bytes raw image file bytes
     * @return decoded image at its original resolution
     */
    public final MultiviewImage decode(byte[] bytes) {
        ThreadUtils.assertBackgroundThread();

        try {
            return unsafeDecode(bytes, -1);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }
}
