/*
 * Reports free space on the data partition in whole megabytes and checks it against fixed minimums
 * before a photo or video capture.
 */
package com.selvaria.multicamerabasics.util

import android.os.Environment
import android.os.StatFs
import timber.log.Timber
import java.io.File

class StorageUtil {
    companion object {
        private const val MIN_PHOTO_STORAGE = 200 //MB
        private const val MIN_VIDEO_STORAGE = 500 //MB
        private const val CONVERSION_VALUE = 1024


        //returns free storage in MBytes
        fun getFreeStorageSize(): Long {
            val internalStorage: File = Environment.getDataDirectory()
            val stat = StatFs(internalStorage.getPath())
            // Bytes free = available blocks times block size; dividing by 1024*1024 truncates,
            // e.g. 524,288,000 bytes gives exactly 500.
            val freeMemory =
                stat.getAvailableBlocksLong() * stat.getBlockSizeLong()
            Timber.i("free memory = %s", freeMemory / (CONVERSION_VALUE * CONVERSION_VALUE))
            return freeMemory / (CONVERSION_VALUE * CONVERSION_VALUE)
        }

        fun isStorageSufficientToTakePicture(): Boolean {
            // Thresholds are inclusive: 200 MB free is enough for a photo, and 500 is enough for a
            // video.
            return getFreeStorageSize() >= MIN_PHOTO_STORAGE
        }

        fun isStorageSufficientToTakeVideo(): Boolean {
            return getFreeStorageSize() >= MIN_VIDEO_STORAGE
        }
    }
}
