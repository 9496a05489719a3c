/*
 * Builds timestamped paths for new photos and videos in a folder under the public DCIM directory.
 * Each getter formats the current time with a format string from resources and may derive suffixed
 * sibling names. Every name goes to storeMediaFile, which creates the folder if needed but not the
 * file.
 */
package com.selvaria.multicamerabasics.util

import android.content.Context
import android.icu.text.SimpleDateFormat
import android.os.Environment
import com.selvaria.multicamerabasics.R
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Same name as the album that MediaFetchUtil queries, so files saved here show up in its lists.
 */
val mediaFolder = "Camera"

fun getImageFile(context: Context): File {
    val date = Date(System.currentTimeMillis())
    val format = SimpleDateFormat(context.getString(R.string.image_filename_format), Locale.US)
    return storeMediaFile(format.format(date), mediaFolder)
}

fun getImageFileSeparate(context: Context): List<File> {
    val date = Date(System.currentTimeMillis())
    val format = SimpleDateFormat(context.getString(R.string.image_filename_format), Locale.US)
    val formatted = format.format(date)
    // Cuts the last four characters and appends a suffix, so IMG_1.jpg becomes IMG_1_aux.jpg; a
    // formatted name under four characters makes subSequence throw.
    val filename_aux = formatted.subSequence(0, formatted.length - 4).toString() + "_aux.jpg"
    val filename_depth = formatted.subSequence(0, formatted.length - 4).toString() + "_main.jpg"
    return listOf(storeMediaFile(filename_aux, mediaFolder), storeMediaFile(filename_depth, mediaFolder))
}

fun getImageFileTriple(context: Context): List<File> {
    val date = Date(System.currentTimeMillis())
    val format = SimpleDateFormat(context.getString(R.string.image_filename_format), Locale.US)
    val formatted = format.format(date)
    val filename_aux = formatted.subSequence(0, formatted.length - 4).toString() + "_aux.jpg"
    val filename_depth = formatted.subSequence(0, formatted.length - 4).toString() + "_main.jpg"
    // All three files share one timestamp and come back in order: aux, main, then the plain
    // formatted name.
    return listOf(storeMediaFile(filename_aux, mediaFolder), storeMediaFile(filename_depth, mediaFolder), storeMediaFile(formatted, mediaFolder))
}

fun getVideoFile(context: Context, isStereo: Boolean): File {
    val date = Date(System.currentTimeMillis())
    val format = SimpleDateFormat(if (isStereo) {
        context.getString(R.string.video_filename_format_stereo)
    } else {
        context.getString(R.string.video_filename_format_2d)
    }, Locale.US)
    return storeMediaFile(format.format(date), mediaFolder)
}

fun storeMediaFile(filename: String, mediaFolderString: String): File {
    val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            mediaFolderString)
    if (!file.exists()) {
        // Only the last folder level is created, and the result is not checked.
        file.mkdir()
    }

    return File(file, filename)
}
