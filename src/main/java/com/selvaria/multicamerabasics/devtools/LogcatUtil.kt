/*
 * Captures the current log buffer and packs it into a zip in the external cache so it can be
 * attached to a report. readLogcat runs "logcat -d", which dumps the buffer and exits, and
 * collects the lines into one string. getLogcatAsZipFile writes that string as the single entry
 * logcat.txt in a new temp file. Either step returns null on an IOException, and a null read means
 * no file is made.
 */
package com.selvaria.multicamerabasics.devtools

import android.content.Context

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun readLogcat(): String? {
  try {
    val builder = StringBuilder()
    val process = Runtime.getRuntime().exec("logcat -d")
    val bufferedReader = BufferedReader(
      InputStreamReader(process.inputStream)
    )
    // The reader and the process are let go of whether or not the read succeeds.
    try {
      bufferedReader.use { reader ->
        var line: String?
        while (reader.readLine().also { line = it } != null) {
          // readLine strips line terminators, so each line gets its newline back.
          builder.append(line).append("\n")
        }
      }
    } finally {
      process.destroy()
    }
    return builder.toString()
  } catch (e: IOException) {
    return null
  }
}

fun getLogcatAsZipFile(context: Context): File? {
  val contents = readLogcat() ?: return null

  // If this is null, createTempFile falls back to the default temp directory.
  val logFileDirectory = context.externalCacheDir
  val outputFile: File
  try {
    outputFile = File.createTempFile("logcat", ".zip", logFileDirectory)
    val zipOutputStream = ZipOutputStream(FileOutputStream(outputFile))
    // use closes the zip stream, which finishes the entry and writes the archive's directory, even
    // if a write throws.
    zipOutputStream.use { outputStream ->
      val zipEntry = ZipEntry("logcat.txt")
      outputStream.putNextEntry(zipEntry)
      val contentBytes = contents.toByteArray()
      outputStream.write(contentBytes, 0, contentBytes.size)
    }
  } catch (e: IOException) {
    e.printStackTrace()
    return null
  }
  return outputFile
}
