/*
 * Rotates views and bitmaps. One helper builds an instant view rotation; the other two copy a
 * bitmap through a rotation matrix, optionally followed by scaling.
 */
package com.selvaria.multicamerabasics.util

import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

class RotateUtil {

    companion object {

        /**
         * Pivots at the view's center; zero duration makes the turn instant, and fillAfter keeps
         * the final angle after the animation ends.
         */
        fun getRotateAnimation(fromDegree: Float, toDegree: Float): Animation {
            val rotate = RotateAnimation(
                fromDegree,
                toDegree,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            rotate.apply {
                duration = 0
                interpolator = LinearInterpolator()
                fillAfter = true
            }
            return rotate
        }

        fun rotateBitmap(leftBitmap: Bitmap, rotation: Int): Bitmap {
            val mat = Matrix().apply {
                setRotate(rotation.toFloat())
            }
            // The output size follows the rotated bounds, so 640x480 at 90 degrees gives 480x640;
            // true enables filtering.
            return Bitmap.createBitmap(
                leftBitmap,
                0,
                0,
                leftBitmap.width,
                leftBitmap.height,
                mat,
                true
            )
        }

        fun rotateAndScaleBitmap(leftBitmap: Bitmap, rotation: Int, scaleX: Float, scaleY: Float): Bitmap {
            val mat = Matrix().apply {
                // Scaling comes after rotation, so scaleX acts on the rotated width: 640x480 at 90
                // degrees with scaleX 2 becomes 960x640.
                postRotate(rotation.toFloat())
                postScale(scaleX, scaleY)
            }

            return Bitmap.createBitmap(
                leftBitmap,
                0,
                0,
                leftBitmap.width,
                leftBitmap.height,
                mat,
                true
            )
        }
    }
}
