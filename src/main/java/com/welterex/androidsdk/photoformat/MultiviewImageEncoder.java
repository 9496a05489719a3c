/*
 * Serialises a MultiviewImage into one byte array. The first albedo is compressed straight into
 * the output, the records are built in a second buffer, and that buffer is appended after a record
 * count once the count is known. Record types are derived from each view's index, and the JSON
 * meta names them, so a reader can find each view's pictures from the JSON alone.
 */
package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.welterex.androidsdk.h4v_jpg.BinaryMetaKey;
import com.welterex.androidsdk.h4v_jpg.H4vJsonCameraView;
import com.welterex.androidsdk.h4v_jpg.H4vJsonTopLevelContainer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the H4V binary layout (version 4.0) that H4vBinaryJpegDecoder reads: the first view's
 * picture as a plain JPEG, then records (type, size, data) for the versions, each other picture
 * (JPEG), each disparity map (PNG) and the JSON meta, then the distance from the record count to
 * the end of the file and the end marker 0x1E1A.
 */
public class MultiviewImageEncoder {
    /**
     * Passed to the PNG compressions as well, where Android's Bitmap.compress ignores it.
     */
    private static final int JPEG_QUALITY = 95;
    /** Record types of the pictures: three per view, above those of BinaryMetaKey. */
    private static final int FIRST_IMAGE_RECORD = 100;

    public static MultiviewImageEncoder getDefault() {
        return new MultiviewImageEncoder();
    }

    public byte[] encode(MultiviewImage image) {
        try {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // Needs at least one view with a non-null albedo; otherwise this line throws.
            image.getViewPoints().get(0).getAlbedo().compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, file);
            // The offset where the record count will start, which the trailing length is measured
            // from.
            int primaryLength = file.size();

            // Records go to a separate buffer because the count has to be written before them but
            // is known only after all are written.
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(records);
            int count = 0;
            writeRecord(out, BinaryMetaKey.MAJOR_VERSION.id, intBytes(4));
            writeRecord(out, BinaryMetaKey.MINOR_VERSION.id, intBytes(0));
            count += 2;

            H4vJsonTopLevelContainer meta = new H4vJsonTopLevelContainer();
            meta.gain = image.getGain();
            meta.convergence = image.getConvergence();
            meta.depthOfField = image.getDepthOfFieldMultiplier();
            meta.preConvergence = image.getPreConvergence();
            meta.isCAI = image.isCAI();
            meta.disparitySource = image.getDisparitySource();
            meta.views = new H4vJsonCameraView[image.getViewPoints().size()];
            for (int i = 0; i < meta.views.length; i++) {
                ViewPoint viewPoint = image.getViewPoints().get(i);
                H4vJsonCameraView view = new H4vJsonCameraView();
                // Three consecutive types per view: view 0 uses 100 to 102 (its albedo is the
                // primary picture, so it is marked -1), and view 2 uses 106 to 108. A map that is
                // absent leaves its id at 0 and writes no record.
                int base = FIRST_IMAGE_RECORD + 3 * i;
                view.albedoId = i == 0 ? -1 : base;
                if (i > 0) {
                    writeRecord(out, base, compress(viewPoint.getAlbedo(), Bitmap.CompressFormat.JPEG));
                    count++;
                }
                if (viewPoint.getDisparity() != null) {
                    view.disparityId = base + 1;
                    writeRecord(out, base + 1, compress(viewPoint.getDisparity(), Bitmap.CompressFormat.PNG));
                    count++;
                }
                if (viewPoint.getMonoDisparity() != null) {
                    view.monodisparityId = base + 2;
                    writeRecord(out, base + 2, compress(viewPoint.getMonoDisparity(), Bitmap.CompressFormat.PNG));
                    count++;
                }
                // Every view must have a location, or this throws.
                view.xLocation = viewPoint.getLocation().x;
                view.yLocation = viewPoint.getLocation().y;
                meta.views[i] = view;
            }
            writeRecord(out, BinaryMetaKey.JSON_META.id, new Gson().toJson(meta).getBytes(StandardCharsets.UTF_8));
            count++;

            DataOutputStream fileOut = new DataOutputStream(file);
            fileOut.writeInt(count);
            records.writeTo(fileOut);
            // At this point the size is primaryLength + 4 + the records' length. Adding 6 covers
            // this int and the 2-byte marker. With a 50000-byte primary and 1000 bytes of records,
            // the size is 51004, and 51004 + 6 − 50000 = 1010 = 4 + 1000 + 4 + 2.
            fileOut.writeInt(file.size() + 6 - primaryLength);
            fileOut.writeShort(0x1E1A);
            return file.toByteArray();
        } catch (IOException e) {
            // Rethrown unchecked so that encode declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each record is a 4-byte type, a 4-byte length and then the data, both numbers big-endian as
     * DataOutputStream writes them.
     */
    private static void writeRecord(DataOutputStream out, int type, byte[] data) throws IOException {
        out.writeInt(type);
        out.writeInt(data.length);
        out.write(data);
    }

    /**
     * Big-endian, the order that H4vBinaryMeta.parseInt reads back.
     */
    private static byte[] intBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Returns the complete encoded bitmap as a standalone byte array for one record.
     */
    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, JPEG_QUALITY, out);
        return out.toByteArray();
    }
}
