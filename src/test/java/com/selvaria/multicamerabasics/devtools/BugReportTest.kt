/*
 * Drives ScreenshotReporter end to end: a fake provider registered under the "media" authority
 * answers every query with one row for a screenshot file written to external storage, and a change
 * notification on the external images URI stands in for taking a screenshot. While an activity is
 * resumed, the reporter shows a dialog whose positive button starts a send-multiple intent, whose
 * attachments (a zip holding logcat.txt, then the screenshot) and text are checked. After a pause,
 * a further notification must show no dialog. The companion's screenshot must be set before the
 * provider is queried.
 */
package com.selvaria.multicamerabasics.devtools

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class BugReportTest {

    /** The media store, holding one image: the screenshot made in the test. */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI and selection and adds one row of id, name and path, so the caller's
         * projection must name exactly three columns in that order, or MatrixCursor.addRow throws
         * IllegalArgumentException.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf<Any>(1L, screenshot.name, screenshot.path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        /**
         * Static, so the provider, which the test builds from its class without arguments, can
         * reach the file; reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var screenshot: File
    }

    private fun takeScreenshot() {
        // A null observer means every registered observer on the images URI is told, and idling
        // the main looper runs their posted reactions before the next assertion.
        RuntimeEnvironment.getApplication().contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun screenshotWhileResumedOffersAReportThatMailsItsAttachments() {
        val application = RuntimeEnvironment.getApplication()
        screenshot = File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/Screenshot_1.png")
            .apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        // The "media" authority is the one MediaStore URIs use, so the reporter's queries reach
        // FakeMediaStore.
        Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media")
        // Must run before the first notification so the reporter is already listening.
        ScreenshotReporter(application).start()

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        takeScreenshot()
        // The cast fails if the latest dialog is not an androidx AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs whatever the click posted, so the send intent has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        val mail = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        val attachments = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // the logcat zip, holding what the app logged, then the screenshot
        assertEquals(2, attachments.size)
        // The first attachment is read back through the content resolver as a zip whose first
        // entry must be logcat.txt.
        val logcat = ZipInputStream(application.contentResolver.openInputStream(attachments.first())).use {
            assertEquals("logcat.txt", it.nextEntry!!.name)
            it.readBytes().decodeToString()
        }
        assertTrue(logcat.contains("Screenshot detected ${screenshot.path}"))
        assertTrue(attachments.last().toString().endsWith("Screenshot_1.png"))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("v0.12.05027\nBeta User: false"))

        // once no activity is resumed, a screenshot offers nothing
        controller.pause()
        // Clears the recorded dialog so the assertNull below sees only a dialog shown after the
        // pause.
        ShadowDialog.reset()
        takeScreenshot()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun propertiesReadEmptyWithoutGetprop() {
        // The assertion applies only where no getprop binary exists, as on a JVM host; elsewhere
        // the test checks nothing.
        if (!File("/system/bin/getprop").exists()) {
            assertEquals("", read("ro.build.description"))
        }
    }
}
