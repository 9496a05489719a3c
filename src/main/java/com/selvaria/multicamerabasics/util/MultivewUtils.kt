package com.selvaria.multicamerabasics.util

import android.content.Context
import android.graphics.Bitmap
import com.welterex.androidsdk.photoformat.MultiviewImage
import com.welterex.androidsdk.sbs.MultiviewSynthesizer2
import kotlin.math.abs

/**
 * Requires exactly two viewpoints and otherwise throws IllegalArgumentException. Disparity is
 * computed once to get the convergence. Both views are cropped by that shift, and then disparity
 * is computed again on the cropped pair.
 */
fun preconvergeAndPopulateDisparity(context: Context, mvi: MultiviewImage): MultiviewImage {
    // check that mvi has two viewpoints
    if (mvi.viewPoints.size != 2) throw IllegalArgumentException()

    // get initial disparity map to find the convergence
    val multiviewSynthesizer = MultiviewSynthesizer2.createMultiviewSynthesizer(context)
    val initialConvergence = multiviewSynthesizer.populateDisparityMaps(mvi).convergence!!

    // do the crop, using the initial convergence
    // reset convergence, gain, and disparity maps
    mvi.convergence = null
    mvi.gain = null
    mvi.viewPoints.forEach { viewPoint ->
        viewPoint.disparity = null
    }
    // get left and right images
    val left = mvi.viewPoints[0].albedo
    val right = mvi.viewPoints[1].albedo
    // get sizes of left and right images
    val width = left.width
    val height = left.height
    // calculate pixel shift
    val shift = (width * initialConvergence).toInt()
    // calculate new width and height
    val newWidth = width - abs(shift)
    val newHeight = (height.toFloat() * newWidth / width).toInt()
    // crop left and right images
    if (shift > 0) {
        mvi.viewPoints[0].albedo = Bitmap.createBitmap(left,  0, 0, newWidth, newHeight)
        mvi.viewPoints[1].albedo = Bitmap.createBitmap(right, shift, 0, newWidth, newHeight)
    } else {
        // calculate pixel shift with positive value
        mvi.viewPoints[0].albedo = Bitmap.createBitmap(left,  -shift, 0, newWidth, newHeight)
        mvi.viewPoints[1].albedo = Bitmap.createBitmap(right, 0, 0, newWidth, newHeight)
    }
    // get final disparity map
    val image = multiviewSynthesizer.populateDisparityMaps(mvi)

    // A gain below 1 is raised to 1. A null gain is left null.
    if (image.gain != null && image.gain!! < 1.0f) {
        image.gain = 1.0f
    }

    // rescale disparity maps
    rescaleDisparityMaps(image)

    return image
}

// rescale disparity maps to same dimensions as images
fun rescaleDisparityMaps(mvi: MultiviewImage){
    mvi.viewPoints.forEach { viewPoint ->
        viewPoint.disparity = viewPoint.run {
            // Disparity must be non-null here. It is scaled with filtering to match the albedo's
            // width and height.
            Bitmap.createScaledBitmap(disparity!!, albedo.width, albedo.height, true)
        }
    }
}
