/*
 * Stores camera app settings in the app's default shared preferences, with one setter/getter pair
 * per key, plus a device-model check. Each setter opens an editor, writes a single key and calls
 * apply(), which updates the in-memory preferences at once and writes to disk in the background,
 * so a getter called right after sees the new value. Each getter supplies its own default, which
 * is what callers get until the matching setter has run. The last-captured path is checked on read
 * and cleared when the file is gone.
 */
package com.selvaria.multicamerabasics.util

import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import com.selvaria.android.lights.LeiaDisplayManager
import java.io.File

/**
 * Preference keys: each string is the key saved on disk, so changing a value means settings
 * already saved under the old string are no longer read.
 */
val BUILD_VERSION_NAME = "BUILD_VERSION_NAME"
val LAST_CAPTURED_FILE_KEY = "LAST_CAPTURED_FILE"
val VIDEO_2D_TOOLTIP = "VIDEO_2D_TOOLTIP"
val VIDEO_3D_TOOLTIP = "VIDEO_3D_TOOLTIP"
val SELFIE_VIDEO_2D_TOOLTIP = "SELFIE_VIDEO_2D_TOOLTIP"
val PHOTO_2D_TOOLTIP = "PHOTO_2D_TOOLTIP"
val SELFIE_PHOTO_2D_TOOLTIP = "SELFIE_PHOTO_2D_TOOLTIP"
val PHOTO_3D_TOOLTIP = "PHOTO_3D_TOOLTIP"
val THUMBNAIL_TOOLTIP = "THUMBNAIL_TOOLTIP"
val HAS_COMPLETED_HW_CHECK = "HAS_COMPLETED_HW_CHECK"
val PREVIEW_MODE_TYPE = "PREVIEW_MODE_TYPE"
val BETA_OPT_IN = "BETA_OPT_IN"
val PHOTO_FLASH_MODE = "PHOTO_FLASH_MODE"
val VIDEO_FLASH_MODE = "VIDEO_FLASH_MODE"
val IS_HDR_MODE = "IS_HDR_MODE"
val IS_NOISE_REDUCTION_ENABLED = "IS_NOISE_REDUCTION_ENABLED"
val GRID_VIEW_MODE = "GRID_VIEW_MODE"
/**
 * Values for the grid-view flag; GRID_OFF is what getGridViewMode returns until a value is stored.
 */
val GRID_ON = true
val GRID_OFF = false
/**
 * Four distinct Int codes, 0 to 3; nothing in this file checks that a stored flash mode is one of
 * them.
 */
val DEFAULT_FLASH_BUTTON_PHOTO_MODE: Int = 0
val EXPANDED_FLASH_BUTTON_PHOTO_MODE: Int = 1
val DEFAULT_FLASH_BUTTON_VIDEO_MODE: Int = 2
val EXPANDED_FLASH_BUTTON_VIDEO_MODE: Int = 3

fun setBetaOptIn(context: Context?, optIn: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(BETA_OPT_IN, optIn)
        .apply()
}

/**
 * Returns false until setBetaOptIn has stored a value.
 */
fun getBetaOptIn(context: Context?): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(BETA_OPT_IN, false)

/**
 * Returns the file at the stored path, or null when no path is stored or the file no longer
 * exists. In the second case the key is cleared first, so later calls return null from the missing
 * key without touching the file system.
 */
fun getLastCapturedFile(context: Context): File? {
    val lastCapturedFilePath = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(LAST_CAPTURED_FILE_KEY, null) ?: return null
    val lastCapturedFile = File(lastCapturedFilePath)
    if (!lastCapturedFile.exists()) {
        // Storing null removes the key, so a deleted capture is not looked up again.
        setLastCapturedFile(context, null)
        return null
    }
    return lastCapturedFile
}

/**
 * Passing null removes the stored path; otherwise the absolute path is saved, so it does not
 * depend on the process working directory when read back.
 */
fun setLastCapturedFile(context: Context, lastCapturedFile: File?) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString(LAST_CAPTURED_FILE_KEY, lastCapturedFile?.absolutePath)
        .apply()
}

fun setBuildVersionName(context: Context?, versionname: String) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString(BUILD_VERSION_NAME, versionname)
        .apply()
}

/**
 * Returns "0.0" until setBuildVersionName has run.
 */
fun getBuildVersionName(context: Context?): String? =
    PreferenceManager.getDefaultSharedPreferences(context).getString(BUILD_VERSION_NAME, "0.0")

fun set2DVideoTooltipEnabled(context: Context, enabled: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(VIDEO_2D_TOOLTIP, enabled)
        .apply()
}

/**
 * All tooltip flags default to true, so each tooltip reads as enabled until its setter stores
 * false.
 */
fun is2DVideoTooltipEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VIDEO_2D_TOOLTIP, true)

fun set3DVideoTooltipEnabled(context: Context, enabled: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(VIDEO_3D_TOOLTIP, enabled)
        .apply()
}

fun is3DVideoTooltipEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VIDEO_3D_TOOLTIP, true)

fun set2DSelfieVideoTooltipEnabled(context: Context, enabled: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(SELFIE_VIDEO_2D_TOOLTIP, enabled)
        .apply()
}

fun is2DSelfieVideoTooltipEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
        SELFIE_VIDEO_2D_TOOLTIP,
        true
    )

fun set2DPhotoTooltipEnabled(context: Context, enabled: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(PHOTO_2D_TOOLTIP, enabled)
        .apply()
}

fun is2DPhotoTooltipEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PHOTO_2D_TOOLTIP, true)

fun set2DSelfiePhotoTooltipEnabled(context: Context, enabled: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(SELFIE_PHOTO_2D_TOOLTIP, enabled)
        .apply()
}

fun is2DSelfiePhotoTooltipEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
        SELFIE_PHOTO_2D_TOOLTIP,
        true
    )

fun set3DPhotoTooltipEnabled(context: Context, enabled: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(PHOTO_3D_TOOLTIP, enabled)
        .apply()
}

fun is3DPhotoTooltipEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PHOTO_3D_TOOLTIP, true)

fun setThumbnailTooltipEnabled(context: Context, enabled: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(THUMBNAIL_TOOLTIP, enabled)
        .apply()
}

fun isThumbnailTooltipEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(THUMBNAIL_TOOLTIP, true)

fun setHasCompletedHardwareCheck(context: Context, completed: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(HAS_COMPLETED_HW_CHECK, completed)
        .apply()
}

/**
 * Returns false until setHasCompletedHardwareCheck(context, true) has been stored.
 */
fun hasCompletedHardwareCheck(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(HAS_COMPLETED_HW_CHECK, false)

/**
 * Decides from Build.MODEL alone: one of the two listed model strings maps to true, the other to
 * false, and every other model throws IllegalStateException, so callers on any other device must
 * catch it or avoid the call.
 */
fun hasRearCamera(): Boolean {
    return when (Build.MODEL) {
        "LPD-10W" -> true
        "LPD-11W" -> false
        else -> throw IllegalStateException("Unexpected model: ${Build.MODEL}")
    }
}

/**
 * Stores the enum constant's name. This and the following preview, flash and grid functions use
 * the framework android.preference.PreferenceManager rather than the androidx one imported above,
 * so a key written here is best read back through the matching function here.
 */
fun setPreviewMode(context: Context, mode: LeiaDisplayManager.BacklightMode) {
    android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString(PREVIEW_MODE_TYPE, mode.name)
        .apply()
}

/**
 * Maps the stored name back to a mode with a case-sensitive match against MODE_3D's name: nothing
 * stored gives the default MODE_3D, "MODE_3D" gives MODE_3D, and any other string, such as
 * "MODE_2D" or "mode_3d", gives MODE_2D. Only these two modes can be returned, whatever other
 * constants the enum has.
 */
fun getPreviewMode(context: Context): LeiaDisplayManager.BacklightMode {

    return if (android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(
            PREVIEW_MODE_TYPE,
            LeiaDisplayManager.BacklightMode.MODE_3D.name
        ).equals(LeiaDisplayManager.BacklightMode.MODE_3D.name, false)
    ) {
        LeiaDisplayManager.BacklightMode.MODE_3D
    } else {
        LeiaDisplayManager.BacklightMode.MODE_2D
    }

}

fun setPhotoFlashMode(context: Context?, flashMode: Int) {
    android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putInt(PHOTO_FLASH_MODE, flashMode)
        .apply()
}

/**
 * Returns 0 when no photo flash mode has been stored.
 */
fun getPhotoFlashMode(context: Context?): Int {
    return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt(
        PHOTO_FLASH_MODE,
        0
    )
}

/**
 * Returns GRID_OFF (false) until setGridViewMode stores a value.
 */
fun getGridViewMode(context: Context?): Boolean {
    return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
        GRID_VIEW_MODE,
        GRID_OFF
    )
}

fun setGridViewMode(context: Context?, gridViewMode: Boolean) {
    android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
        GRID_VIEW_MODE,
        gridViewMode
    ).apply()
}

fun setVideoFlashMode(context: Context?, flashMode: Int) {
    android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putInt(VIDEO_FLASH_MODE, flashMode)
        .apply()
}

/**
 * Defaults to 0, like the photo flash mode.
 */
fun getVideoFlashMode(context: Context?): Int {
    return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt(
        VIDEO_FLASH_MODE,
        0
    )
}

fun setNoiseReductionEnabled(context: Context, isNoiseReductionEnabled: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(IS_NOISE_REDUCTION_ENABLED, isNoiseReductionEnabled)
        .apply()
}

/**
 * Noise reduction and HDR both read as false until their setters store true.
 */
fun isNoiseReductionEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
        IS_NOISE_REDUCTION_ENABLED,
        false
    )

fun setHdrModeEnabled(context: Context, ishdrmode: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(IS_HDR_MODE, ishdrmode)
        .apply()
}

fun isHdrModeEnabled(context: Context): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_HDR_MODE, false)
