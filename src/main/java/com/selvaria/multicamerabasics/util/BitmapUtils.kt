package com.selvaria.multicamerabasics.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes the bytes scaled down by a power of two, so the result is never smaller than reqwidth x
 * reqheight unless the source already was.
 */
fun decodeWithSize(
        byteArray: ByteArray,
        reqwidth: Int,
        reqheight: Int
): Bitmap {
    // First decode with inJustDecodeBounds=true to check dimensions
    return BitmapFactory.Options().run {
        inJustDecodeBounds = true
        // With inJustDecodeBounds set, this only fills outWidth and outHeight for
        // calculateInSampleSize; no pixels are allocated.
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, this)

        // Calculate inSampleSize
        inSampleSize = calculateInSampleSize(this, reqwidth, reqheight)

        // Decode bitmap with inSampleSize set
        inJustDecodeBounds = false

        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, this)
    }
}

fun calculateInSampleSize(
        bmOptions: BitmapFactory.Options,
        reqwidth: Int,
        reqheight: Int
): Int {
    // Raw height and width of image
    val (height: Int, width: Int) = bmOptions.outHeight to bmOptions.outWidth
    // Stays 1 when the image already fits within the requested size.
    var inSampleSize = 1

    if (height > reqheight || width > reqwidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // half height and half width at least the requested height and width.
        while (halfHeight / inSampleSize >= reqheight && halfWidth / inSampleSize >= reqwidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}
