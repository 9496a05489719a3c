package com.welterex.androidsdk.h4v_jpg;

/**
 * One view in the JSON meta: the record types of its picture (-1: the primary picture) and maps
 * (0: none), and its location.
 */
public class H4vJsonCameraView {
    public int albedoId;
    public int disparityId;
    public int monodisparityId;
    public float xLocation;
    public float yLocation;
}
