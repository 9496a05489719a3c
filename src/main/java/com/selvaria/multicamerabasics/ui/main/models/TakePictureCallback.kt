/*
 * Stores the Deferred it is given into the shared ref. The cast drops nullability so that readers
 * of the ref await a ByteArray.
 */
package com.selvaria.multicamerabasics.ui.main.models

import com.selvaria.multicamerabasics.ui.main.camera.LeiaCameraFragment
import kotlinx.coroutines.Deferred
import kotlin.jvm.internal.Ref

class TakePictureCallback(private val deferred : Ref.ObjectRef<Deferred<ByteArray>>) : LeiaCameraFragment.SavedImageCallback {
    override fun onDeferred(mvi: Deferred<ByteArray?>) {
        deferred.element = mvi as Deferred<ByteArray>
    }
}
