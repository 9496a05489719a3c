/*
 * Converts a non-null Throwable into an IllegalStateException thrown on the main looper, while
 * every method returns null.
 */
package com.selvaria.multicamerabasics.util

import android.os.Handler
import android.os.Looper
import java.util.function.Function

// Rethrows the given error on the main thread
class ExceptionRaiser<T> : Function<Throwable?, T?> {

    override fun apply(throwable: Throwable?) : T?{
        throwable?.let {
            // The throw runs later inside the posted Runnable, so apply returns null immediately.
            Handler(Looper.getMainLooper()).post {
                throw IllegalStateException(throwable)
            }
        }
        return null
    }

    override fun <V> andThen(after: Function<in T?, out V>): Function<Throwable?, V>? {
        return null
    }

    override fun <V> compose(before: Function<in V, out Throwable?>): Function<V, T?>? {
        return null
    }
}
