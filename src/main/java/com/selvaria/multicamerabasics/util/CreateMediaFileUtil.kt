/*
 * Turns captured camera bitmaps into byte arrays on the IO dispatcher and delivers them through
 * shared deferreds. The front path rotates, optionally flips and crops one photo into a 2D JPEG
 * for deferred. The rear path crops a photo pair and, depending on the preview mode, builds a 2D
 * JPEG or an encoded two-view image for deferredMVI. Both paths complete a thumbnail deferred with
 * the rotated, uncropped first photo.
 */
package com.selvaria.multicamerabasics.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.JPEG
import android.graphics.Matrix
import com.selvaria.android.lights.LeiaDisplayManager.BacklightMode.MODE_2D
import com.selvaria.multicamerabasics.util.OrientationManager.Rotation.LANDSCAPE
import com.selvaria.multicamerabasics.util.OrientationManager.Rotation.PORTRAIT
import com.selvaria.multicamerabasics.util.OrientationManager.Rotation.REVERSE_LANDSCAPE
import com.selvaria.multicamerabasics.util.OrientationManager.Rotation.REVERSE_PORTRAIT
import com.welterex.androidsdk.photoformat.MultiviewImage
import com.welterex.androidsdk.photoformat.MultiviewImageEncoder
import com.welterex.androidsdk.photoformat.MultiviewImageRotator
import com.welterex.androidsdk.photoformat.ViewPoint
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Must hold a CompletableDeferred before createFrontMediaByteArray runs; it is cast and completed
 * with the front JPEG, and a null or other Deferred makes the cast throw.
 */
var deferred: Deferred<ByteArray>? = null
/**
 * Same contract as deferred, but completed by createRearMediaByteArray.
 */
var deferredMVI: Deferred<ByteArray>? = null
/**
 * Completed only by getThumbnailImage on the rear path; the front path completes its own parameter
 * of the same name instead.
 */
var thumbnailBitmap: CompletableDeferred<Bitmap?>? = null

// Whether front camera photos are flipped vertically during composite
private var flipVertical: Boolean = false
suspend fun createFrontMediaByteArray(
        orientation: OrientationManager.Rotation,
        photos: List<Bitmap>,
        thumbnailBitmap: CompletableDeferred<Bitmap?>?
) {
    // withContext waits for the launched child, so this function returns only after the deferred
    // is completed or the child has failed.
    withContext(Dispatchers.IO) {
        launch {
            val leftPhoto = photos[0]
            var scaleY = 1f
            if (flipVertical && orientation != REVERSE_PORTRAIT && orientation != PORTRAIT) {
                // Flip front camera photo vertically except in portrait orientations
                scaleY = -1f;
            }

            // Map the device orientation to the rotation applied to the front camera photo
            var rotationDegrees = 0
            // The four checks are exclusive, and an orientation matching none keeps rotation 0;
            // the LANDSCAPE case always yields 0 because it subtracts LANDSCAPE from itself.
            if (orientation.toDegrees() == REVERSE_PORTRAIT.toDegrees()) {
                rotationDegrees = LANDSCAPE.toDegrees()
            }
            if (orientation.toDegrees() == REVERSE_LANDSCAPE.toDegrees()) {
                rotationDegrees = REVERSE_PORTRAIT.toDegrees()
            }
            if (orientation.toDegrees() == LANDSCAPE.toDegrees()) {
                rotationDegrees = orientation.toDegrees() - LANDSCAPE.toDegrees()
            }
            if (orientation.toDegrees() == PORTRAIT.toDegrees()) {
                rotationDegrees = REVERSE_LANDSCAPE.toDegrees()
            }
            val orientedBitmap = RotateUtil.rotateAndScaleBitmap(leftPhoto, rotationDegrees, 1f, scaleY)
            // complete takes effect only on the first call, so a thumbnail already completed
            // elsewhere is kept.
            thumbnailBitmap?.complete(orientedBitmap)

            // crop concentric rectangle 16:10 from input photo to use both 2D and 3D modes
            val rectHeight = 10 * leftPhoto.width / 16
            // Example: a 4000x3000 photo gives rectHeight 2500 and offset 250, keeping rows 250 to
            // 2749; a photo shorter than 10/16 of its width gives a negative offset and
            // createBitmap throws.
            val rectOffsetY = (leftPhoto.height - rectHeight) / 2
            val cropped2DPhoto = Bitmap.createBitmap(leftPhoto, 0, rectOffsetY, leftPhoto.width, rectHeight)
            // Rotation and flip are applied after the crop, so the JPEG is the 16:10 band turned
            // to the device orientation.
            val photoBytes = get2DPhoto(cropped2DPhoto, rotationDegrees, scaleY)
            (deferred as CompletableDeferred<ByteArray>).complete(photoBytes);
        }
    }
}

suspend fun createRearMediaByteArray(
        context: Context?,
        orientation: OrientationManager.Rotation,
        photos: List<Bitmap>
) {
    withContext(Dispatchers.IO) {
        launch {
            // photos[1] is the left view and photos[0] the right; only the left one feeds the
            // thumbnail and the 2D output.
            val leftPhoto = photos[1]
            val rightPhoto = photos[0]
            var rotationDegrees = 0
            // Unlike the front path, PORTRAIT and REVERSE_PORTRAIT map to different rotations
            // here.
            if (orientation.toDegrees() == REVERSE_PORTRAIT.toDegrees()) {
                rotationDegrees = REVERSE_LANDSCAPE.toDegrees()
            }
            if (orientation.toDegrees() == REVERSE_LANDSCAPE.toDegrees()) {
                rotationDegrees = REVERSE_PORTRAIT.toDegrees()
            }
            if (orientation.toDegrees() == LANDSCAPE.toDegrees()) {
                rotationDegrees = -(orientation.toDegrees() - LANDSCAPE.toDegrees())
            }
            if (orientation.toDegrees() == PORTRAIT.toDegrees()) {
                rotationDegrees = -(orientation.toDegrees() - LANDSCAPE.toDegrees())
            }
            getThumbnailImage(leftPhoto, rotationDegrees);

            // crop concentric rectangle 16:10 from input photo1 & photo2 to use both 2D and 3D modes
            val rectHeight = 10 * leftPhoto.width / 16;
            val rectOffsetY = (leftPhoto.height - rectHeight) / 2;
            val cropped2DPhoto = Bitmap.createBitmap(leftPhoto, 0, rectOffsetY, leftPhoto.width, rectHeight)
            val baos = ByteArrayOutputStream()
            cropped2DPhoto.compress(JPEG, 100, baos)
            // A null context makes !! throw before deferredMVI is completed.
            val previewMode = getPreviewMode(context!!)
            if (previewMode == MODE_2D) {
                val photoBytes = get2DPhoto(cropped2DPhoto, rotationDegrees, 1f)
                (deferredMVI as CompletableDeferred<ByteArray>).complete(photoBytes)
                return@launch
            } else {
                // The right crop reuses the left photo's offset and width, so rightPhoto must be
                // at least as large as that window.
                val cropped3dPhoto = Bitmap.createBitmap(rightPhoto, 0, rectOffsetY, cropped2DPhoto.width, rectHeight)
                val photoBytes = get3DPhoto(context, cropped2DPhoto, cropped3dPhoto, orientation)
                (deferredMVI as CompletableDeferred<ByteArray>).complete(photoBytes)
                return@launch
            }

        }
    }
}

fun getThumbnailImage(
        leftBitmap: Bitmap,
        rotation: Int
) {
    val orientedBitmap = RotateUtil.rotateBitmap(leftBitmap, rotation)
    thumbnailBitmap?.complete(orientedBitmap)
}

fun get2DPhoto(
        leftBitmap: Bitmap,
        rotation: Int,
        scaleY: Float
): ByteArray {
    val matrix = Matrix()
    // Post-concatenation rotates first and then scales, so a scaleY of -1 mirrors the already
    // rotated image vertically.
    matrix.postRotate(rotation.toFloat())
    matrix.postScale(1f, scaleY)
    val rotated2dPhoto = Bitmap.createBitmap(leftBitmap, 0, 0, leftBitmap.width, leftBitmap.height, matrix, true)
    var baos = ByteArrayOutputStream()
    rotated2dPhoto.compress(JPEG, 100, baos)
    return baos.toByteArray()
}

fun get3DPhoto(
        context: Context,
        leftBitmap: Bitmap,
        rightBitmap: Bitmap,
        orientation: OrientationManager.Rotation
): ByteArray {
    val baos = ByteArrayOutputStream()
    rightBitmap.compress(JPEG, 100, baos)
    val mviImage = MultiviewImage()
    mviImage.viewPoints.add(ViewPoint(leftBitmap, null, 0f, 0f))
    mviImage.viewPoints.add(ViewPoint(rightBitmap, null, 1f, 0f))
    val mviImageWithDisparity = preconvergeAndPopulateDisparity(context, mviImage)
    // Uses the same formula as the rear path's LANDSCAPE and PORTRAIT cases, but applies it to the
    // multiview image after disparity is added, not to the bitmaps.
    val rotationDegrees = -(orientation.toDegrees() - LANDSCAPE.toDegrees())
    val rotatedMviImage: MultiviewImage = MultiviewImageRotator().rotate(mviImageWithDisparity, rotationDegrees)
    val encodedData: ByteArray = MultiviewImageEncoder.getDefault().encode(rotatedMviImage)
    return encodedData
}
