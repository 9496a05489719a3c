package com.welterex.androidsdk.extended_xmp;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the XMP of a JPEG: the standard packet of the APP1 segment, and on request the Extended
 * XMP that the APP1 extension segments carry in chunks (GUID, full length, offset, data), merged
 * into the same properties. The stream is read up to the start of the picture data.
 */
public class ExtendedXmpDecoder {
    private static final byte[] STANDARD = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] EXTENSION = "http://ns.adobe.com/xmp/extension/\0".getBytes(StandardCharsets.US_ASCII);
    private static final String NOTE_NAMESPACE = "http://ns.adobe.com/xmp/note/";
    private static final int GUID_LENGTH = 32;

    /** The XMP, or null when the JPEG has no standard packet (or the stream is no JPEG). */
    public XMPMeta extractXMPMeta(InputStream in, boolean withExtended) throws IOException, XMPException {
        DataInputStream data = new DataInputStream(in);
        byte[] standard = null;
        Map<String, byte[]> extended = new HashMap<>();
        try {
            if (data.readUnsignedShort() != 0xFFD8) {
                return null;
            }
            while (true) {
                int marker = data.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                    break;
                }
                byte[] segment = new byte[data.readUnsignedShort() - 2];
                data.readFully(segment);
                if (marker != 0xFFE1) {
                    continue;
                }
                if (startsWith(segment, STANDARD)) {
                    standard = Arrays.copyOfRange(segment, STANDARD.length, segment.length);
                } else if (withExtended && startsWith(segment, EXTENSION)) {
                    int at = EXTENSION.length;
                    String guid = new String(segment, at, GUID_LENGTH, StandardCharsets.US_ASCII);
                    int fullLength = readInt(segment, at + GUID_LENGTH);
                    int offset = readInt(segment, at + GUID_LENGTH + 4);
                    int start = at + GUID_LENGTH + 8;
                    byte[] whole = extended.computeIfAbsent(guid, g -> new byte[fullLength]);
                    System.arraycopy(segment, start, whole, offset, segment.length - start);
                }
            }
        } catch (EOFException e) {
            // a JPEG cut short: what was read stands
        }
        if (standard == null) {
            return null;
        }
        XMPMeta meta = XMPMetaFactory.parseFromBuffer(standard);
        if (withExtended) {
            String guid = meta.getPropertyString(NOTE_NAMESPACE, "HasExtendedXMP");
            byte[] whole = guid == null ? null : extended.get(guid);
            if (whole != null) {
                XMPUtils.appendProperties(XMPMetaFactory.parseFromBuffer(whole), meta, true, true);
            }
        }
        return meta;
    }

    private static boolean startsWith(byte[] segment, byte[] prefix) {
        return segment.length >= prefix.length && Arrays.equals(Arrays.copyOf(segment, prefix.length), prefix);
    }

    private static int readInt(byte[] bytes, int at) {
        return ((bytes[at] & 0xff) << 24) | ((bytes[at + 1] & 0xff) << 16) | ((bytes[at + 2] & 0xff) << 8) | (bytes[at + 3] & 0xff);
    }
}
