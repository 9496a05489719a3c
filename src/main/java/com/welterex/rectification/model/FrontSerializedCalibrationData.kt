/*
 * Holds named float arrays with IR_, RGB_, R, RMS and T prefixes, plus an integer height and
 * width, and has no logic of its own.
 */
package com.welterex.rectification.model

/**
 * The generated equals and hashCode compare the FloatArray fields by reference, not contents, and
 * copy shares those same arrays.
 */
data class FrontSerializedCalibrationData(
    val IR_cx: FloatArray,
    val IR_cy: FloatArray,
    val IR_fx: FloatArray,
    val IR_fy: FloatArray,
    val IR_k1: FloatArray,
    val IR_k2: FloatArray,
    val IR_k3: FloatArray,
    val IR_p1: FloatArray,
    val IR_p2: FloatArray,
    val R0: FloatArray,
    val R1: FloatArray,
    val R2: FloatArray,
    val RGB_cx: FloatArray,
    val RGB_cy: FloatArray,
    val RGB_fx: FloatArray,
    val RGB_fy: FloatArray,
    val RGB_k1: FloatArray,
    val RGB_k2: FloatArray,
    val RGB_k3: FloatArray,
    val RGB_p1: FloatArray,
    val RGB_p2: FloatArray,
    val RMS0: FloatArray,
    val RMS1: FloatArray,
    val RMS2: FloatArray,
    val T0: FloatArray,
    val T1: FloatArray,
    val T2: FloatArray,
    val height: Int,
    val width: Int
)
