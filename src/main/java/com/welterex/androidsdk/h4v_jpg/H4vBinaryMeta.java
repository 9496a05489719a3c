package com.welterex.androidsdk.h4v_jpg;

import java.util.ArrayList;
import java.util.List;

/** The records of an H4V binary file and the bytes of its primary picture. */
public class H4vBinaryMeta {
    public byte[] source;
    public final List<BinaryMetaField> fields = new ArrayList<>();

    /** A number record: 4 bytes, big-endian. */
    public static int parseInt(byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            return -1;
        }
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    public int getInt(BinaryMetaKey key) {
        return parseInt(getBytes(key.id));
    }

    /** The data of the first record of this type, or null. */
    public byte[] getBytes(int type) {
        for (BinaryMetaField field : fields) {
            if (field.type == type) {
                return field.data;
            }
        }
        return null;
    }
}
