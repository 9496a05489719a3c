/*
 * Decodes multiview images stored as a JPEG followed by a binary metadata block and a trailer.
 * getFileType and unsafeDecode both read the trailer from the end of the bytes: a two-byte end
 * marker, preceded by a four-byte offset counted back from the end of the file to where the
 * metadata starts. The metadata is a field count followed by triples of type, size and payload.
 * One JSON field describes the views, and other fields hold extra encoded images that decodeBitmap
 * turns into bitmaps for each ViewPoint. getFileType only inspects the version fields, while
 * unsafeDecode builds the full MultiviewImage.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.google.gson.Gson;
import com.welterex.androidsdk.photoformat.BitmapUtil;
import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public class H4vBinaryJpegDecoder extends MultiviewImageDecoder
{
    /**
     * Decodes in two passes. The first reads only the dimensions, which feed the optional
     * aspect-ratio check and the sample size; the second decodes the pixels before rescaling
     * toward targetResolution. With safetyCheck on, width/height must equal aspectRatio exactly as
     * a float: 1920×1080 and 960×540 both pass against 1.7777778, but 1920×1088 throws.
     */
    public final Bitmap decodeBitmap(byte[] bytes, int targetResolution, boolean safetyCheck, float aspectRatio)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        if (safetyCheck && (float) options.outWidth / (float) options.outHeight != aspectRatio)
        {
            throw new IllegalStateException("All aspect ratios must match");
        }

        // A targetResolution of zero or less leaves inSampleSize unset.
        if (targetResolution > 0)
        {
            options.inSampleSize =
                    getDecodeScalar(options.outWidth * options.outHeight, targetResolution);
        }

        options.inJustDecodeBounds = false;
        return BitmapUtil.rescaleForResolution(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options), targetResolution);
    }

    @Override
    public MultiviewFileType getFileType(byte[] bytes)
    {
        // Stays null unless both version fields are found, and a null pair makes the method return
        // null.
        Pair<Integer, Integer> versionPair = null;
        try
        {
            try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes)))
            {
                final int imageLength = bytes.length;

                // check the last 2 bytes for the end marker
                dis.skip(imageLength - 2);
                // Both reset() calls rewind to the start of the byte array because the stream is
                // never marked, so each skipBytes counts from offset 0.
                if (dis.readUnsignedShort() == 0x1E1A)
                {
                    // Skip to just 4 bytes earlier
                    // This is the negative offset to the start of the metadata
                    dis.reset();
                    dis.skipBytes(imageLength - 6);
                    int negativeOffsetToMetadata = dis.readInt();

                    // This should be converted to the size, use it to jump back
                    dis.reset();
                    // Example: in a 10,000-byte file whose stored offset is 200, the metadata
                    // starts at byte 9,800.
                    dis.skipBytes(imageLength - negativeOffsetToMetadata);

                    int majorVersionValue = -1;
                    int minorVersionValue = -1;
                    int numFields = dis.readInt();
                    for (int fieldIndex = 0; fieldIndex < numFields; ++fieldIndex)
                    {
                        int type = dis.readInt();
                        int size = dis.readInt();
                        // A negative size, or one larger than what remains, means the block is
                        // malformed and the file is not recognized.
                        if (size < 0 || size > dis.available())
                        {
                            return null;
                        }

                        // Only the two version fields are read. Every other payload is skipped so
                        // the loop stays aligned on the next type and size.
                        if (type == BinaryMetaKey.MAJOR_VERSION.id)
                        {
                            byte[] fieldBytes = new byte[size];
                            if (dis.read(fieldBytes) != size)
                            {
                                return null;
                            }
                            majorVersionValue = H4vBinaryMeta.parseInt(fieldBytes);
                        }
                        else if (type == BinaryMetaKey.MINOR_VERSION.id)
                        {
                            byte[] fieldBytes = new byte[size];
                            if (dis.read(fieldBytes) != size)
                            {
                                return null;
                            }
                            minorVersionValue = H4vBinaryMeta.parseInt(fieldBytes);
                        }
                        else
                        {
                            dis.skipBytes(size);
                        }
                    }

                    if (minorVersionValue >= 0 && majorVersionValue >= 0)
                    {
                        versionPair = new Pair<>(majorVersionValue, minorVersionValue);
                    }

                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Major versions up to 4 count as this binary format; a higher major, or missing versions,
        // yields null.
        return versionPair == null ? null : (versionPair.first <=4 ? MultiviewFileType.H4V_BINARY : null);
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] fileBytes, int targetResolution)
    {
        H4vBinaryMeta binaryMeta = null;
        try
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(fileBytes));
            int fileSize = fileBytes.length;

            // check the last 2 bytes for the end marker
            stream.skip(fileSize - 2);
            if (stream.readUnsignedShort() == 0x1E1A)
            {
                // Skip to just 4 bytes earlier
                // This is the negative offset to the start of the metadata
                stream.reset();
                stream.skipBytes(fileSize - 6);
                int negativeOffsetToMetadata = stream.readInt();

                // This should be converted to the size, use it to jump back
                stream.reset();
                int offsetToMetadata = fileSize - negativeOffsetToMetadata;
                // Rejects a stored offset that is negative or larger than the file, since the
                // metadata start would then fall outside the byte array.
                if (negativeOffsetToMetadata < 0 || offsetToMetadata < 0 || offsetToMetadata > fileSize)
                {
                    return null;
                }
                stream.skipBytes(offsetToMetadata);

                // image data preceding the metadata section
                binaryMeta = new H4vBinaryMeta();
                // Everything before the metadata is kept as the base JPEG; in the 10,000/200
                // example that is bytes 0 to 9,799.
                binaryMeta.source = Arrays.copyOf(fileBytes, offsetToMetadata);

                int numFields = stream.readInt();

                for (int i = 0; i < numFields; ++i)
                {
                    BinaryMetaField field = new BinaryMetaField();
                    // The field is added before its size is checked, but any failure below clears
                    // binaryMeta, so a partly read list is never used.
                    binaryMeta.fields.add(field);
                    field.type = stream.readInt();
                    int size = stream.readInt();
                    if (size < 0 || size > stream.available())
                    {
                        binaryMeta = null;
                        break;
                    }
                    field.data = new byte[size];
                    if (stream.read(field.data) != size)
                    {
                        binaryMeta = null;
                        break;
                    }
                }
            }
            else
            {
                binaryMeta = null;
            }
        }
        catch (IOException e)
        {
            binaryMeta = null;
        }

        if (binaryMeta == null)
        {
            return null;
        }

        MultiviewImage multiviewImage = new MultiviewImage();

        // The base image is decoded with the check off, so the -1 ratio is never compared.
        Bitmap baseBitmap = decodeBitmap(binaryMeta.source, targetResolution, false, -1);

        boolean foundMetaKey = false;
        // A JSON field is required; without one no views can be described and null is returned.
        for (int i = 0; i < binaryMeta.fields.size(); ++i)
        {
            if (binaryMeta.fields.get(i).type == BinaryMetaKey.JSON_META.id)
            {
                foundMetaKey = true;
                break;
            }
        }

        if (!foundMetaKey)
        {
            return null;
        }

        int majorVersion = binaryMeta.getInt(BinaryMetaKey.MAJOR_VERSION);
        int minorVersion = binaryMeta.getInt(BinaryMetaKey.MINOR_VERSION);
        // Majors below 3 throw and majors above 4 return null, so only 3 and 4 go on.
        if (majorVersion < 3)
        {
            throw new IllegalStateException("Unexpected major version: " + majorVersion);
        }
        if (majorVersion > 4)
        {
            return null;
        }

        // Folds the version into a decimal. Majors 4 and minor 1 give 4.1 and set useNewFlipCode;
        // 4 and 0 give 4.0, and 3 and 9 give 3.9, both leaving it off. The flag is passed as
        // decodeBitmap's safetyCheck, so it also decides whether extra views must match the base
        // aspect ratio.
        float majorMinorVersionFloat = majorVersion + minorVersion * 0.1f;
        boolean useNewFlipCode = majorMinorVersionFloat >= 4.1f;

        // The JSON payload becomes a String using the platform default charset.
        String rawMetaJson = new String(binaryMeta.getBytes(BinaryMetaKey.JSON_META.id));

        Gson gson = new Gson();
        H4vJsonTopLevelContainer container = gson.fromJson(rawMetaJson, H4vJsonTopLevelContainer.class);
        multiviewImage.setConvergence(container.convergence);
        multiviewImage.setGain(container.gain);
        multiviewImage.setDepthOfFieldMultiplier(container.depthOfField);
        multiviewImage.setPreConvergence(container.preConvergence);
        multiviewImage.setIsCAI(container.isCAI);

        // An absent disparity source in the JSON is recorded as UNKNOWN rather than left null.
        if (container.disparitySource == null) {
            multiviewImage.setDisparitySource(DisparitySource.UNKNOWN);
        } else {
            multiviewImage.setDisparitySource(container.disparitySource);
        }


        // Just to get the size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads the dimensions of the JPEG at the start of the file; -1 in either dimension means
        // it could not be decoded, and that throws.
        BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, options);
        if (options.outWidth == -1 || options.outHeight == -1)
        {
            throw new IllegalStateException();
        }

        float expectedAspectRatio = (float) options.outWidth / (float) options.outHeight;

        for (int i = 0; i < container.views.length; ++i)
        {
            H4vJsonCameraView view = container.views[i];

            Bitmap albedoBitmap = null;
            // albedoId -1 reuses the base image and any other non-zero id decodes that field. An
            // id of 0 leaves the bitmap null, so requireNonNull throws.
            if (view.albedoId == -1)
            {
                albedoBitmap = baseBitmap;
            }
            else if (view.albedoId != 0)
            {
                byte[] bytes = binaryMeta.getBytes(view.albedoId);
                albedoBitmap = decodeBitmap(bytes, targetResolution, useNewFlipCode, expectedAspectRatio);
            }
            Objects.requireNonNull(albedoBitmap);


            Bitmap disparityBitmap = null;
            // An id of 0 means the view has no disparity map and the ViewPoint gets null; the mono
            // disparity below follows the same rule.
            if (view.disparityId != 0)
            {
                byte[] bytes = binaryMeta.getBytes(view.disparityId);
                disparityBitmap = decodeBitmap(bytes, targetResolution, useNewFlipCode, expectedAspectRatio);
            }


            Bitmap monoDisparityBitmap = null;
            if (view.monodisparityId != 0)
            {
                byte[] bytes = binaryMeta.getBytes(view.monodisparityId);
                monoDisparityBitmap = decodeBitmap(bytes, targetResolution, useNewFlipCode, expectedAspectRatio);
            }

            ViewPoint viewPoint = new ViewPoint(albedoBitmap, disparityBitmap, monoDisparityBitmap, view.xLocation, view.yLocation);
            multiviewImage.getViewPoints().add(viewPoint);
        }

        // The aspect ratio is applied and the fields validated only after every view has been
        // added.
        AspectRatioUtil.applyAspectRatio(multiviewImage);
        multiviewImage.validateFields();

        return multiviewImage;
    }
}
