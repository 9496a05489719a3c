package com.selvaria.multicamerabasics.util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * Util to get all media file in local storage.
 * In this sample, we will return all media from "Camera" album.
 */
class MediaFetchUtil {

    companion object {

        /**
         * Raw column names used in both the projection and the selection.
         */
        private const val BUCKET_DISPLAY_NAME = "bucket_display_name"
        private const val MIME_TYPE = "mime_type"


        /**
         * Matched by exact string equality, so any other MIME type, including a case variant, is
         * skipped.
         */
        private val supportedImageType = arrayOf("image/jpeg",
                                                 "image/jpg",
                                                 "image/png",
                                                 "image/h4v")

        private val supportedVideoType = arrayOf("video/webm",
                                                 "video/webp",
                                                 "video/h4v",
                                                 "video/mp4")

        /**
         * Rows sort by DATE_ADDED descending, so the first row is the most recently added; the
         * resolver may return null.
         */
        fun getAllMediaCursor(context: Context): Cursor? {
            val projection =
                arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MIME_TYPE, BUCKET_DISPLAY_NAME)
            val selection = "$BUCKET_DISPLAY_NAME = ?" //Only the file in "Camera" album will be selected.
            val selectionArgs = arrayOf("Camera")
            val queryUri: Uri = MediaStore.Files.getContentUri("external")

            return context.contentResolver.query(
                queryUri,
                projection,
                selection,
                selectionArgs,
                "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
            )
        }

        fun getMediaPathList(context: Context): ArrayList<String> {
            val cursor = getAllMediaCursor(context)

            val mediaList = ArrayList<String>()
            // A null cursor makes the !! throw NullPointerException here, before any row is read.
            val column_index_data = cursor?.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)!!
            val column_index_type = cursor?.getColumnIndexOrThrow(MIME_TYPE)!!

            while (cursor.moveToNext()) {
                val itemPath = cursor.getString(column_index_data)
                val filetype = cursor.getString(column_index_type)
                if (checkIfSupportedType(filetype)) mediaList.add("file://$itemPath")
            }

            cursor?.close()
            return mediaList
        }

        private fun checkIfSupportedType(filetype: String?): Boolean{
            return filetype != null &&
                    (supportedImageType.contains(filetype) || supportedVideoType.contains(filetype))
        }

        fun getLatestMediaFile(context: Context): File? {

            val cursor = getAllMediaCursor(context)

            // The cursor is closed on either return.
            try {
                // Because rows come newest first, the first supported row is the latest file; null
                // means no row passed the MIME filter.
                while (cursor?.moveToNext()!!) {
                    cursor?.getColumnIndexOrThrow(MIME_TYPE)!!.also{
                        if (checkIfSupportedType(cursor?.getString(it))) {
                            return File(
                                cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
                            )
                        }
                    }
                }
                return null
            } finally {
                cursor?.close()
            }
        }
    }
}
