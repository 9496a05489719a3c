package com.welterex.androidsdk.photoformat;

/** The multiview file formats that the decoders recognise. */
public enum MultiviewFileType {
    H4V_BINARY,
    H4V_XMP,
    MPO,
    TWO_BY_ONE,
    TWO_BY_TWO
}
