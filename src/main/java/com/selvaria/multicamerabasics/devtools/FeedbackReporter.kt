/*
 * Builds and launches a send intent for a bug report, with a template body listing app versions
 * and build values, plus optional attachments. The logcat is zipped by getLogcatAsZipFile, and it
 * and any screenshot file are turned into FileProvider content URIs under the package name plus
 * ".provider" authority. Attachments and the read grant are added only when at least one URI
 * exists, so a report with neither file goes out as text only.
 */
package com.selvaria.multicamerabasics.devtools

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.content.FileProvider

import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.util.getBetaOptIn

import java.io.File

fun reportFeedback(context: Context, screenshotFile: File?) {
  val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
  emailIntent.type = "message/rfc822"
  emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
  emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug Report")
  emailIntent.putExtra(Intent.EXTRA_TEXT, getFeedbackMessage(context))

  val attachmentUris: ArrayList<Uri> = arrayListOf()

  val logcatFile = getLogcatAsZipFile(context)
  logcatFile?.let {
    // getUriForFile resolves the file against the provider registered under this authority and
    // throws if the file lies outside that provider's configured paths.
    val logFileProviderUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", it)
    attachmentUris.add(logFileProviderUri)
  }

  screenshotFile?.let {
    val screenshotFileProviderUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", it)
    attachmentUris.add(screenshotFileProviderUri)
  }

  if (attachmentUris.isNotEmpty()) {
    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris)
    // The read grant lets the receiving app open the content URIs.
    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  context.startActivity(emailIntent)
}

/**
 * Returns the report template: empty headings for the user to fill in, then the app name and
 * version, the beta opt-in state, the version of each listed package, and the values that read
 * returns for two property keys.
 */
fun getFeedbackMessage(context: Context): String {
  return "*Steps to Reproduce:* \n\n*Expected Behavior:* \n\n*Observed Behavior:* \n\n" +
      "\n\n=========== \n \n" +
      "${context.getString(R.string.app_name)} v0.12.05027\n" +
      "Beta User: ${getBetaOptIn(context)}\n\n" +
      "Other installed apps:\n" +
      "RED Camera ${getAppVersion(context, "com.cloudminds.camera")}\n" +
      "Holocam ${getAppVersion(context, "com.cloudminds.stereocamera")}\n" +
      "Leia Camera ${getAppVersion(context, "com.selvaria.leiacam")}\n" +
      "Holopix ${getAppVersion(context, "com.selvaria.holopix")}\n" +
      "Holopix Nightly ${getAppVersion(context, "com.selvaria.holopix.nightly")}\n" +
      "LeiaLoft ${getAppVersion(context, "com.selvaria.leialoft")}\n\n" +
      "OS version: ${read("ro.build.description")}\n" +
      "HW version: ${read("ro.product.internaledition")}\n"
}


/**
 * Returns "v" plus versionName, or "Not installed" when the package manager throws
 * NameNotFoundException; flag 0 requests no extra package details.
 */
private fun getAppVersion(context: Context, packageName: String): String {

  val packageManager = context.packageManager
  var versionName = "Not installed"
  try {
    val packageInfo = packageManager.getPackageInfo(packageName, 0)
    versionName = "v${packageInfo.versionName}"
  } catch (exception: PackageManager.NameNotFoundException) {
  }
  return versionName
}
