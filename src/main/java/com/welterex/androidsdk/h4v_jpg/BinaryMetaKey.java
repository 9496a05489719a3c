package com.welterex.androidsdk.h4v_jpg;

/**
 * Keys of the H4V metadata: the record type in the binary layout and the property name in the
 * XMP layout. Picture records take types from 100 up, so they never meet these.
 */
public enum BinaryMetaKey {
    MAJOR_VERSION(1, "MajorVersion"),
    MINOR_VERSION(2, "MinorVersion"),
    JSON_META(3, "JsonMeta"),
    RIGHT_ALBEDO(4, "RightAlbedo"),
    GAIN(5, "Gain"),
    CONVERGENCE(6, "Convergence"),
    DEPTH_OF_FIELD(7, "DepthOfField"),
    ROTATION(8, "Rotation");

    public final int id;
    public final String xmpName;

    BinaryMetaKey(int id, String xmpName) {
        this.id = id;
        this.xmpName = xmpName;
    }
}
