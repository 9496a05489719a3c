/*
 * Reads a stereo MPO file, which stores two JPEG pictures back to back, by finding where each JPEG
 * starts in the raw bytes and decoding from those offsets. getFileType recognises the file only by
 * a lower-cased ".mpo" name, and the byte-array getFileType returns null. unsafeDecode scans the
 * bytes in 4096-byte blocks, needs exactly two start offsets, and turns them into the first and
 * second view points. The inherited Context and Uri decode reads the file into memory first and
 * passes the bytes here.
 */
package com.welterex.androidsdk.photoformat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.welterex.androidsdk.photoformat.utils.UriHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class MPODecoder extends MultiviewImageDecoder {

    public static Bitmap decodeAtOffset(byte[] src, long offset, int scale) {
        try (InputStream is = new BufferedInputStream(new ByteArrayInputStream(src))) {
            // A short skip means the offset lies beyond the data, so null is returned instead of
            // decoding from the wrong place.
            if (is.skip(offset) != offset)
                return null;

            return BitmapUtil.rescaleForResolution(
                    BitmapFactory.decodeStream(is)
                    , scale
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MultiviewFileType getFileType(Context context, Uri uri) {
        String name = UriHelper.getFileNameFromUri(context, uri);
        if(name == null)
            return null;
        name = name.toLowerCase(Locale.ROOT);

        if (!name.endsWith(".mpo"))
            return null;

        return MultiviewFileType.MPO;
    }

    @Override
    public MultiviewFileType getFileType(byte[] bytes) {
        return null;
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] src, int scale) {
        MultiviewImage image = new MultiviewImage();
        ArrayList<Long> positions = new ArrayList<>();
        try (InputStream is = new BufferedInputStream(new ByteArrayInputStream(src))) {
            long pos = 0;
            // JPEG start-of-image markers followed by APP0 / APP1
            byte[] soi1 = new byte[] { (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE0};
            byte[] soi2 = new byte[] { (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE1};
            // The last 3 bytes of each block are kept before the next one, so that a marker across
            // the boundary is found; they are too few to hold a whole marker twice.
            final int kept = soi1.length - 1;
            byte[] buf = new byte[4096 + kept];
            int read;
            int carried = 0;
            while ((read = is.read(buf, carried, 4096)) > 0) {
                // Only the bytes read this time are scanned, not what a short last block leaves
                // of the one before.
                int end = carried + read;
                int index = indexOfSequence(buf, soi1, 0, end);
                if(index == -1) {
                    index = indexOfSequence(buf, soi2, 0, end);
                }
                if (index >= 0) {
                    // buf begins with the carried bytes, so they are subtracted: in the second
                    // block pos is 4096 and carried 3, so a marker at index 1 lies at 4094, across
                    // the boundary.
                    positions.add(pos - carried + index);
                }
                pos += read;
                carried = Math.min(kept, end);
                System.arraycopy(buf, end - carried, buf, 0, carried);
            }
            // Any other count, such as a plain JPEG with one marker, gives null.
            if(positions.size() != 2)
                return null;

            Bitmap left = decodeAtOffset(src, positions.get(0), scale);
            Bitmap right = decodeAtOffset(src, positions.get(1), scale);

            image.getViewPoints().add(new ViewPoint(left, null, 0f, 0f));
            image.getViewPoints().add(new ViewPoint(right, null, 1f, 0f));
            return image;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int indexOfSequence(byte[] src, byte[] sequence,
                                      int from, int to) {
        int r;
        // This is the last start where the whole sequence fits before to. When the range is
        // shorter than the sequence, no start is tried and -1 is returned.
        final int max = to - sequence.length + 1;
        outer:
        for (r = from; r < max; r++) {
            for (int i = 0; i < sequence.length; i++) {
                if (src[r + i] != sequence[i])
                    continue outer;
            }
            return r;
        }
        return -1;
    }
}
