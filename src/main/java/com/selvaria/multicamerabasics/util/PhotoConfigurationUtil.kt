/*
 * Keeps the front and rear photo-taking configurations in shared static fields and refreshes them
 * from current settings. Each setter writes the HDR and noise-reduction flags read through the
 * context, and uses the view model's media player as the shutter sound.
 */
package com.selvaria.multicamerabasics.util

import android.content.Context
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel
import com.welterex.camera.LeiaCameraManager
import timber.log.Timber

class PhotoConfigurationUtil {
    companion object {
        /**
         * Both must be assigned before any setter runs, or the access throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mFrontPhotoTakingConfiguration: LeiaCameraManager.PhotoTakingConfiguration
        lateinit var mRearPhotoTakingConfiguration: LeiaCameraManager.PhotoTakingConfiguration
        val TAG = "LeiaCam"

        /**
         * Changes the shared object in place, so every holder of that configuration reference sees
         * the new values.
         */
        fun setRearConfiguration(context: Context, model: MainActivityViewModel) {
            Timber.i("$TAG - update rear photo configuration")
            mRearPhotoTakingConfiguration.setIsHDR(isHdrModeEnabled(context))
            mRearPhotoTakingConfiguration.setIsMFNR(isNoiseReductionEnabled(context))
            mRearPhotoTakingConfiguration.setShutterSoundPlayer(model.getMediaPlayer())
        }

        fun setFrontConfiguration(context: Context, model: MainActivityViewModel) {
            Timber.i("$TAG - update front photo configuration")
            mFrontPhotoTakingConfiguration.setIsHDR(isHdrModeEnabled(context))
            mFrontPhotoTakingConfiguration.setIsMFNR(isNoiseReductionEnabled(context))
            mFrontPhotoTakingConfiguration.setShutterSoundPlayer(model.getMediaPlayer())
        }
    }
}
