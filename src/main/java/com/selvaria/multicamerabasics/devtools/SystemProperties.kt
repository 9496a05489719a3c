/*
 * Reads an Android system property by running getprop as a child process and returning the first
 * line it prints; an IOException is logged and yields an empty string.
 */
package com.selvaria.multicamerabasics.devtools

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import timber.log.Timber

private const val GETPROP_EXECUTABLE_PATH = "/system/bin/getprop"

/**
 * Returns the value of the given System Property
 */
internal fun read(propName: String): String {
  var process: Process? = null
  return try {
    process = ProcessBuilder().command(GETPROP_EXECUTABLE_PATH, propName)
      .redirectErrorStream(true).start()
    BufferedReader(InputStreamReader(process.inputStream)).use(BufferedReader::readLine)
  } catch (e: IOException) {
    Timber.e(e, "Failed to read System Property %s", propName)
    ""
  } finally {
    // Runs after both the success and failure paths, so the child process is destroyed before the
    // call returns.
    process?.destroy()
  }
}
