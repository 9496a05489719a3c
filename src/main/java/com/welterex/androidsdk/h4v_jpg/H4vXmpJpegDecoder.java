/*
 * Decodes two-view images whose metadata is stored as XMP inside a JPEG. getFileType and
 * unsafeDecode both extract the XMP with ExtendedXmpDecoder and read version numbers from a fixed
 * namespace, accepting only majors of 2 and below. unsafeDecode takes the left view from the
 * JPEG's own pixels and the right view from a Base64 XMP property, then scales both toward a
 * target pixel count. It also copies optional gain, convergence and depth-of-field values, and
 * rotates the view locations when a rotation is stored.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.welterex.androidsdk.extended_xmp.ExtendedXmpDecoder;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class H4vXmpJpegDecoder extends MultiviewImageDecoder
{
    private static final String LEIA_NAMESPACE = "http://ns.welterex.com/photos/1.0/image/";

    /**
     * Scales by the square root of the pixel ratio so the area lands near resolution while the
     * shape is kept: 4000×3000 with resolution 3,000,000 gives a ratio of 0.5 and a 2000×1500
     * bitmap. A smaller bitmap is scaled up the same way, and resolution 0 or less returns the
     * bitmap unchanged.
     */
    public final Bitmap scaleToResolution(Bitmap bitmap, int resolution)
    {
        if (resolution <= 0)
        {
            return bitmap;
        }
        float ratio = (float) Math.sqrt((float) resolution / (bitmap.getWidth() * bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }

    @Override
    public MultiviewFileType getFileType(byte[] bytes)
    {
        try
        {
            try (InputStream stream = new ByteArrayInputStream(bytes))
            {
                XMPMeta meta = new ExtendedXmpDecoder().extractXMPMeta(stream, false);
                if (meta == null)
                {
                    return null;
                }

                Integer major = meta.getPropertyInteger(LEIA_NAMESPACE, BinaryMetaKey.MAJOR_VERSION.xmpName);
                Integer minor = meta.getPropertyInteger(LEIA_NAMESPACE, BinaryMetaKey.MINOR_VERSION.xmpName);
                // Both version properties must be present for the file to be recognized.
                if (major == null || minor == null)
                {
                    return null;
                }

                if (major <= 2)
                {
                    return MultiviewFileType.H4V_XMP;
                }
                else
                {
                    return null;
                }
            }
            catch (XMPException e)
            {
                return null;
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] data, int targetResolution)
    {
        MultiviewImage multiviewImage = new MultiviewImage();

        try
        {
            try (InputStream stream = new ByteArrayInputStream(data))
            {
                XMPMeta meta = new ExtendedXmpDecoder().extractXMPMeta(stream, true);

                if (meta == null)
                {
                    return null;
                }

                // If it is a H4V file, handle it
                int major = meta.getPropertyInteger(LEIA_NAMESPACE, BinaryMetaKey.MAJOR_VERSION.xmpName);
                // Majors above 2 are logged and rejected, matching getFileType.
                if (major > 2)
                {
                    Log.i("H4vXmpJpegDecoder", "Unable to decode incompatible H4V file.");
                    return null;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                if (targetResolution > 0)
                {
                    options.inJustDecodeBounds = true;
                    // The XMP extraction consumed the stream, so reset() rewinds the byte array to
                    // its start before each decode. This first pass only reads the bounds for the
                    // sample size.
                    stream.reset();
                    BitmapFactory.decodeStream(stream, null, options);
                    options.inSampleSize =
                            getDecodeScalar(options.outWidth * options.outHeight, targetResolution);
                    options.inJustDecodeBounds = false;

                }

                stream.reset();
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                bitmap = scaleToResolution(bitmap, targetResolution);

                // The JPEG's own image becomes the view at x 0, and the right view below sits at x
                // 1.
                ViewPoint viewPoint = new ViewPoint(bitmap, null, 0.0f, 0.0f);
                multiviewImage.getViewPoints().add(viewPoint);

                byte[] rightView = meta.getPropertyBase64(LEIA_NAMESPACE, BinaryMetaKey.RIGHT_ALBEDO.xmpName);
                // A missing right view makes the whole decode return null, even though the left
                // view is already built.
                if (rightView == null)
                {
                    return null;
                }
                options = new BitmapFactory.Options();
                if (targetResolution > 0)
                {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(rightView, 0, rightView.length, options);
                    options.inSampleSize =
                            getDecodeScalar(options.outWidth * options.outHeight, targetResolution);
                    options.inJustDecodeBounds = false;
                }
                bitmap = BitmapFactory.decodeByteArray(rightView, 0, rightView.length, options);
                bitmap = scaleToResolution(bitmap, targetResolution);
                viewPoint = new ViewPoint(bitmap, null, 1.0f,0.0f);
                multiviewImage.getViewPoints().add(viewPoint);

                // Gain, convergence and depth of field are each optional; an absent one leaves the
                // MultiviewImage's own value in place.
                Double gain = meta.getPropertyDouble(LEIA_NAMESPACE, BinaryMetaKey.GAIN.xmpName);
                if (gain != null)
                {
                    multiviewImage.setGain(gain.floatValue());
                }

                Double convergence = meta.getPropertyDouble(LEIA_NAMESPACE, BinaryMetaKey.CONVERGENCE.xmpName);
                if (convergence != null)
                {
                    multiviewImage.setConvergence(convergence.floatValue());
                }

                Double depthOfField = meta.getPropertyDouble(LEIA_NAMESPACE, BinaryMetaKey.DEPTH_OF_FIELD.xmpName);
                if (depthOfField != null)
                {
                    multiviewImage.setDepthOfFieldMultiplier(depthOfField.floatValue());
                }

                // Get rotation
                Integer rotation = meta.getPropertyInteger(LEIA_NAMESPACE, BinaryMetaKey.ROTATION.xmpName);
                if (rotation != null)
                {
                    Matrix matrix = new Matrix();
                    // Rotates each view location around the origin by the stored degrees. With 90,
                    // the right view at (1, 0) moves to about (0, 1), and the left view stays at
                    // (0, 0).
                    matrix.setRotate(rotation);

                    for (ViewPoint point : multiviewImage.getViewPoints())
                    {
                        float[] values = new float[]{point.getLocation().x, point.getLocation().y};
                        matrix.mapPoints(values);

                        point.setXLocation(values[0]);
                        point.setYLocation(values[1]);
                    }
                }

                // Applied after rotation, once both views and all optional values are set.
                AspectRatioUtil.applyAspectRatio(multiviewImage);
                multiviewImage.validateFields();
            }
        }
        catch (IOException | XMPException e)
        {
            throw new RuntimeException(e);
        }

        return multiviewImage;
    }

}
