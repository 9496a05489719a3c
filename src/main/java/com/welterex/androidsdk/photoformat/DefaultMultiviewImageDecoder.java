/*
 * Dispatches decoding to one of five format decoders, each held for this object's lifetime and
 * reused on every call. For a Uri, detection asks the name-based decoders and then the base class,
 * and decoding goes by the detected type. For raw bytes, only the two H4V decoders are asked.
 */
package com.welterex.androidsdk.photoformat;

import android.content.Context;
import android.net.Uri;

import com.welterex.androidsdk.h4v_jpg.H4vBinaryJpegDecoder;
import com.welterex.androidsdk.h4v_jpg.H4vXmpJpegDecoder;
import com.welterex.androidsdk.layoutformats.TwoByOneDecoder;
import com.welterex.androidsdk.layoutformats.TwoByTwoDecoder;

/**
 * Dispatches among the format decoders: the name-based ones (MPO, 2x1, 2x2) first, then the
 * content-based H4V ones. A forced layout goes to the layout decoder of that layout.
 */
class DefaultMultiviewImageDecoder extends MultiviewImageDecoder {
    private final H4vBinaryJpegDecoder binaryDecoder = new H4vBinaryJpegDecoder();
    private final H4vXmpJpegDecoder xmpDecoder = new H4vXmpJpegDecoder();
    private final MPODecoder mpoDecoder = new MPODecoder();
    private final TwoByOneDecoder twoByOneDecoder = new TwoByOneDecoder();
    private final TwoByTwoDecoder twoByTwoDecoder = new TwoByTwoDecoder();

    @Override
    public MultiviewFileType getFileType(Context context, Uri uri) {
        // The first decoder that returns a type wins, so this order decides ambiguous names: MPO,
        // then side by side, then 2x2.
        for (MultiviewImageDecoder byName : new MultiviewImageDecoder[]{mpoDecoder, twoByOneDecoder, twoByTwoDecoder}) {
            MultiviewFileType type = byName.getFileType(context, uri);
            if (type != null) {
                return type;
            }
        }
        // Only when no name-based decoder claims the Uri does the base class's own detection run.
        return super.getFileType(context, uri);
    }

    @Override
    public MultiviewFileType getFileType(byte[] bytes) {
        MultiviewFileType type = binaryDecoder.getFileType(bytes);
        // Binary is tried before XMP, so bytes that both would accept are treated as H4V binary.
        return type != null ? type : xmpDecoder.getFileType(bytes);
    }

    @Override
    public MultiviewImage unsafeDecode(Context context, Uri uri, int trimmedMaxDim, ImageLayoutType layoutType) throws Exception {
        if (layoutType != null) {
            // Any forced layout other than TWO_BY_TWO, TWO_BY_ONE_HALF included, goes to the
            // side-by-side decoder. The layout is passed on so that decoder can tell the
            // half-width case apart.
            MultiviewImageDecoder layoutDecoder = layoutType == ImageLayoutType.TWO_BY_TWO ? twoByTwoDecoder : twoByOneDecoder;
            return layoutDecoder.unsafeDecode(context, uri, trimmedMaxDim, layoutType);
        }
        MultiviewFileType type = getFileType(context, uri);
        if (type == null) {
            return null;
        }
        // No layout was forced on this path, so each decoder gets null.
        switch (type) {
            case MPO:
                return mpoDecoder.unsafeDecode(context, uri, trimmedMaxDim, null);
            case TWO_BY_ONE:
                return twoByOneDecoder.unsafeDecode(context, uri, trimmedMaxDim, null);
            case TWO_BY_TWO:
                return twoByTwoDecoder.unsafeDecode(context, uri, trimmedMaxDim, null);
            default:
                // The H4V types fall through to the base class's Uri decoding.
                return super.unsafeDecode(context, uri, trimmedMaxDim, null);
        }
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] bytes, int trimmedMaxDim) throws Exception {
        MultiviewFileType type = getFileType(bytes);
        if (type == MultiviewFileType.H4V_BINARY) {
            return binaryDecoder.unsafeDecode(bytes, trimmedMaxDim);
        }
        if (type == MultiviewFileType.H4V_XMP) {
            return xmpDecoder.unsafeDecode(bytes, trimmedMaxDim);
        }
        // Bytes that neither H4V decoder recognises give null rather than an exception.
        return null;
    }
}
