/*
 * Suspends the calling coroutine for three seconds and does nothing else.
 */
package com.selvaria.multicamerabasics.ui.main.models

import kotlinx.coroutines.delay

suspend fun setThumbnailProcessingAnimationEnabledDelay()
{
    delay(3000)
}
