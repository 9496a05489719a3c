package com.welterex.androidsdk.h4v_jpg;

/** One record of the H4V binary metadata. */
public class BinaryMetaField {
    public int type;
    public byte[] data;
}
