/*
 * Awaits the thumbnail first and shows it on the main thread. It then awaits the captured bytes
 * held in the ref and saves them on the main thread. The ref is read only after the thumbnail
 * arrives.
 */
package com.selvaria.multicamerabasics.ui.main.models

import android.graphics.Bitmap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**  Take Photo with thumbnail.
 *   input - the deferred thumbnail and the deferred captured image
 */
suspend fun takePictureWithThumbnail(model:MainActivityViewModel, encodingImages: CompletableDeferred<Bitmap?>, deferred : Ref.ObjectRef<Deferred<ByteArray>>)
{
    // The thumbnail may be null; it is passed on unchanged.
    val thumb = encodingImages.await()
    Timber.i("${model.TAG} - Thumbnail available")
    withContext(Dispatchers.Main) {
        model.updateThumbnailOnCapturedPhoto(thumb)
    }


    val bytearray = deferred.element?.await()
    Timber.i("${model.TAG} - Captured photo available")
    withContext(Dispatchers.Main) {
        Timber.i("${model.TAG} - store captured photo")
        model.normalSave(bytearray!!)

    }
}
