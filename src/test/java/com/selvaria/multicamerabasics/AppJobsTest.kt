/*
 * Drives MainActivity end to end under Robolectric through its main jobs: photos, videos, capture
 * requests from other apps, low storage, settings, switching cameras, voice requests, pause and
 * resume, the start-up gates, calibration, rotation and tooltips. Most tests start the camera
 * screen through CameraScreen, then click views and feed the simulated cameras through Device
 * calls. They idle the main looper or poll with CameraScreen.waitFor until the app's work lands.
 * Private state with no accessor, such as the camera manager's running flag, the view model and
 * the preview configuration, is read by reflection. After each test, CameraScreen.leave pauses a
 * resumed activity.
 */
package com.selvaria.multicamerabasics

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.selvaria.multicamerabasics.ui.main.MainActivity
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel
import com.selvaria.multicamerabasics.util.getGridViewMode
import com.selvaria.multicamerabasics.util.getPhotoFlashMode
import com.selvaria.multicamerabasics.util.isHdrModeEnabled
import com.welterex.androidsdk.photoformat.MultiviewFileType
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder
import com.welterex.camera.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Reads LeiaCameraManager's private running flag by reflection; getDeclaredField throws if that
 * field is renamed.
 */
private object LeiaCameraManagerState {
    fun isOpen(camera: com.welterex.camera.LeiaCameraManager) =
        com.welterex.camera.LeiaCameraManager::class.java.getDeclaredField("running").apply { isAccessible = true }.getBoolean(camera)
}

/**
 * Every test runs on a 1280x800 dp landscape mdpi screen, so the landscape controls are the ones
 * shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppJobsTest {
    /**
     * DCIM/Camera in shared storage. Tests empty it before a capture, so the first non-empty file
     * found afterwards is the new photo.
     */
    private val cameraFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")

    /**
     * Clicks a view inside the landscape controls and then runs all work due on the main looper,
     * so the click's posted work has run when this returns.
     */
    private fun click(activity: MainActivity, id: Int) {
        CameraScreen.controls(activity).findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs after every test and pauses the activity if it is still resumed.
     */
    @org.junit.After
    fun leave() = CameraScreen.leave()

    /**
     * Starts a recording by the video tab and the shutter; a second after the recording started, the shutter
     * comes back and the storage watchdog runs.
     */
    private fun record(activity: MainActivity): MainActivityViewModel {
        // After the tab change, showFirstFrame waits for the camera, delivers a frame and waits
        // for an enabled shutter before the shutter is pressed.
        click(activity, R.id.CaptureVideo)
        CameraScreen.showFirstFrame(activity)
        CameraScreen.shutter(activity).performClick()
        // The view model is private to the activity; it is read by reflection to watch
        // storageCheckTimer.
        val model = activity.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(activity) as MainActivityViewModel
        // Advances the looper in 200 ms steps until the timer exists and the shutter is enabled
        // again; waitFor gives up after 30 s of wall-clock time.
        CameraScreen.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (model.storageCheckTimer != null && CameraScreen.shutter(activity).isEnabled) true else null
        }
        return model
    }

    @Test
    fun shutterTakesA3DPhotoThatIsSavedAndShown() {
        val activity = CameraScreen.start().get()
        // The folder is emptied so that the file found below can only be this photo.
        cameraFolder.listFiles()?.forEach { it.delete() }
        CameraScreen.shutter(activity).performClick()
        // The shutter turns itself off as soon as it is pressed and stays off until the photo is
        // saved.
        assertFalse(CameraScreen.shutter(activity).isEnabled)
        // The simulated rear pair delivers one red and one blue picture.
        Device.photo(CameraScreen.cameraOf(activity)!!, Color.RED, Color.BLUE)
        // The wait needs both a non-empty file and an enabled shutter, so the save has finished
        // before the file is read.
        val saved = CameraScreen.waitFor { cameraFolder.listFiles()?.firstOrNull { it.length() > 0 && CameraScreen.shutter(activity).isEnabled } }
        // a 3D photo: the pair with its disparity, in the H4V layout
        assertEquals(MultiviewFileType.H4V_BINARY, MultiviewImageDecoder.getDefault().getFileType(saved.readBytes()))
        // After the save, the preview image view holds a drawable.
        assertNotNull(CameraScreen.controls(activity).findViewById<android.widget.ImageView>(R.id.previewImageView)!!.drawable)
    }

    @Test
    fun imageCaptureCallerGetsThePhotoInItsFile() {
        // An empty file in the cache directory, handed over as EXTRA_OUTPUT; it must be non-empty
        // after the capture.
        val output = File(RuntimeEnvironment.getApplication().cacheDir, "caller.jpg").apply { createNewFile() }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output))
        val controller = CameraScreen.start(intent)
        val activity = controller.get()
        // the caller wants a photo: the video tab is off
        assertFalse(CameraScreen.controls(activity).findViewById<View>(R.id.CaptureVideo)!!.isEnabled)
        // the camera key works as a shutter
        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        Device.photo(CameraScreen.cameraOf(activity)!!, Color.RED, Color.BLUE)
        // For a caller, the activity finishes itself once the photo is written.
        CameraScreen.waitFor { if (activity.isFinishing) true else null }
        // The caller's result is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(output.length() > 0)
    }

    /**
     * Under ShadowFailedScan the media scan reports no uri, and the video caller's result uri must
     * still end in .mp4.
     */
    @Test
    @Config(shadows = [ShadowFailedScan::class])
    fun videoRecordsBetweenTwoShuttersShowsItAsTheThumbnailAndAVideoCallerGetsIt() {
        // A video capture request, as sent by another app.
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Registers the simulated camera roll under the "media" authority, which MediaStore uris
        // use.
        Robolectric.buildContentProvider(Device.CameraRoll::class.java).create("media")
        val activity = CameraScreen.start(intent).get()
        // record returns once the recording runs and the shutter is enabled again.
        record(activity)
        // The recording timer sits in the landscape controls.
        assertTrue(activity.findViewById<View>(R.id.landscapeview)!!.findViewById<View>(R.id.recording_timer)!!.visibility == View.VISIBLE)
        // a side-by-side video, left eye red and right eye blue
        Device.recorded(CameraScreen.cameraOf(activity)!!, android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.BLUE); android.graphics.Canvas(this).drawRect(0f, 0f, 32f, 32f, android.graphics.Paint().apply { color = Color.RED }) })
        // near the size limit the recording goes on in a new file
        for (what in listOf(android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING, android.media.MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED))
            // The recorder's listener gets both info codes in turn: first the approaching limit,
            // then the start of the next file.
            Device.recorderInfo(CameraScreen.cameraOf(activity)!!, what)
        // Only the latest toast is checked.
        assertEquals(activity.getString(R.string.file_size_limit_reached), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The second shutter press stops the recording.
        CameraScreen.shutter(activity).performClick()
        // the thumbnail shows the left eye, with rounded corners
        val thumbnail = CameraScreen.waitFor { CameraScreen.controls(activity).findViewById<android.widget.ImageView>(R.id.previewImageView)!!.drawable
            .let { it as? android.graphics.drawable.TransitionDrawable }?.getDrawable(1) as android.graphics.drawable.BitmapDrawable? }.bitmap
        // This pixel sits on the right edge at mid height, away from the rounded corners, so it is
        // red only if the thumbnail was cut from the left half.
        assertEquals(Color.RED, thumbnail.getPixel(thumbnail.width - 1, thumbnail.height / 2))
        // The top-left corner pixel is transparent where the rounding cut it away.
        assertEquals(Color.TRANSPARENT, thumbnail.getPixel(0, 0))
        // Once the recording stops, the activity finishes for its caller.
        CameraScreen.waitFor { if (activity.isFinishing) true else null }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.data.toString().endsWith(".mp4"))
    }

    @Test
    fun runningOutOfStorageStopsTheRecordingAndRefusesAPhoto() {
        val activity = CameraScreen.start().get()
        val model = record(activity)
        // 100 MB left: the watchdog stops the recording and says why
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 25_000, 25_000)
        // The watchdog sets storageCheckTimer to null when it stops the recording, and the wait
        // ends then.
        CameraScreen.waitFor { if (model.storageCheckTimer == null) true else null }
        // The snackbar is found in the activity by its layout id.
        val snackbar = activity.findViewById<android.widget.TextView>(R.id.landscape_unsuffucient_storage_snackbar)!!
        assertEquals(View.VISIBLE, snackbar.visibility)
        assertEquals(activity.getString(R.string.storage_insufficient_recording_stopped), snackbar.text.toString())
        // The folder is emptied so that any file written after the refused photo would show up.
        cameraFolder.listFiles()?.forEach { it.delete() }
        // The test goes back to the photo tab while storage is still low.
        click(activity, R.id.CapturePhoto)
        CameraScreen.shutter(activity).performClick()
        // The tooltip states why the photo is refused.
        assertEquals(activity.getString(R.string.storage_insufficient_photo),
            activity.findViewById<android.widget.TextView>(R.id.landscape_storage_unsufficient_tooltip_text)!!.text.toString())
        // A refused photo leaves the shutter enabled.
        assertTrue(CameraScreen.shutter(activity).isEnabled)
        // No file was written.
        assertTrue(cameraFolder.listFiles().isNullOrEmpty())
    }

    @Test
    fun settingsFlashAndGridArePersisted() {
        val activity = CameraScreen.start().get()
        // These two clicks open the settings view that holds the grid and HDR buttons.
        click(activity, R.id.setting_image)
        click(activity, R.id.setting)
        val settings = CameraScreen.controls(activity).findViewById<View>(R.id.setting_view)!!
        // One click on each button turns grid and HDR on, as the preference readers show, and the
        // grid overlay appears.
        settings.findViewById<View>(R.id.grid_button)!!.performClick()
        settings.findViewById<View>(R.id.hdr_button)!!.performClick()
        assertTrue(getGridViewMode(activity))
        assertTrue(isHdrModeEnabled(activity))
        assertEquals(View.VISIBLE, CameraScreen.controls(activity).findViewById<View>(R.id.gridshapeview)!!.visibility)

        // The flash button opens the flash menu.
        click(activity, R.id.flash_button)
        val flashMenu = CameraScreen.controls(activity).findViewById<View>(R.id.flash_layout)!!
        assertEquals(View.VISIBLE, flashMenu.visibility)
        flashMenu.findViewById<View>(R.id.flash_auto)!!.performClick()
        // Auto is stored as 2 in the preferences.
        assertEquals(2, getPhotoFlashMode(activity))
        // "on" reaches the camera at once: 3 for a photo, the torch (1) for a video
        flashMenu.findViewById<View>(R.id.flash_on)!!.performClick()
        // cameraFlashMode reads the value the camera manager holds, not the stored preference.
        assertEquals(3, cameraFlashMode(activity))
        // Switching to video reopens the camera, so a first frame is needed before the flash menu
        // is used again.
        click(activity, R.id.CaptureVideo)
        CameraScreen.showFirstFrame(activity)
        // The menu is opened again, and the flashMenu view found before is reused.
        click(activity, R.id.flash_button)
        flashMenu.findViewById<View>(R.id.flash_on)!!.performClick()
        assertEquals(1, cameraFlashMode(activity))
    }

    /**
     * Reads flashMode from the camera manager's private previewConfiguration by reflection; a null
     * camera makes get throw.
     */
    private fun cameraFlashMode(activity: MainActivity) = (com.welterex.camera.LeiaCameraManager::class.java.getDeclaredField("previewConfiguration")
        .apply { isAccessible = true }.get(CameraScreen.cameraOf(activity)) as com.welterex.camera.LeiaCameraManager.PreviewConfiguration).flashMode

    @Test
    fun switchingCameraOpensTheFrontOne() {
        val activity = CameraScreen.start().get()
        // the threads on which the shutter changes
        val threads = java.util.Collections.synchronizedSet(mutableSetOf<Thread>())
        // A stateful background gets onStateChange on every drawable state change, such as enabled
        // turning off and on, and records the calling thread there. It returns false, so no redraw
        // is asked for.
        CameraScreen.shutter(activity).background = object : android.graphics.drawable.ColorDrawable(Color.DKGRAY) {
            override fun isStateful() = true
            override fun onStateChange(state: IntArray): Boolean = threads.add(Thread.currentThread()).let { false }
        }
        // This button starts the change from the rear camera to the front one.
        click(activity, R.id.switchCameraImageButton)
        // the blur of the last frame, then the rear pair closes and the front camera's view opens
        val rear = CameraScreen.reopenIn(activity, R.id.front_cam_textureview)
        // After reopenIn, the fragment holds a different camera manager; they are compared by
        // identity.
        val front = CameraScreen.cameraOf(activity)!!
        assertTrue(front !== rear)
        // the reopen turned the controls off and on, on the main thread only
        assertEquals(setOf(Looper.getMainLooper().thread), threads.toSet())

        // a selfie: one picture, saved as a plain JPEG
        cameraFolder.listFiles()?.forEach { it.delete() }
        CameraScreen.shutter(activity).performClick()
        // The front camera delivers a single green picture.
        Device.photo(front, Color.GREEN)
        val saved = CameraScreen.waitFor { cameraFolder.listFiles()?.firstOrNull { it.length() > 0 && CameraScreen.shutter(activity).isEnabled } }
        assertEquals(null, MultiviewImageDecoder.getDefault().getFileType(saved.readBytes()))
        // Green above 200 at pixel (10, 10) of the decoded file shows that the front picture is
        // the one saved.
        assertTrue(Color.green(android.graphics.BitmapFactory.decodeFile(saved.path).getPixel(10, 10)) > 200)
    }

    @Test
    fun voiceRequestCountsDownThenTakesThePhoto() {
        // A still-image camera request with the voice category starts the countdown by itself,
        // without a shutter press.
        val intent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).addCategory(Intent.CATEGORY_VOICE)
        val activity = CameraScreen.start(intent).get()
        cameraFolder.listFiles()?.forEach { it.delete() }
        val countdown = CameraScreen.controls(activity).findViewById<android.widget.TextView>(R.id.countdown_text)!!
        // This wait passes only while the countdown is shown and reads "1", its last step.
        CameraScreen.waitFor { if (countdown.visibility == View.VISIBLE && countdown.text == "1") true else null }
        // at 0 the countdown hides and the shutter goes
        CameraScreen.waitFor { if (countdown.visibility == View.GONE && !CameraScreen.shutter(activity).isEnabled) true else null }
        // The photo is delivered only after the shutter has fired on its own.
        Device.photo(CameraScreen.cameraOf(activity)!!, Color.RED, Color.BLUE)
        // Any non-empty file will do here; the shutter state is not checked.
        CameraScreen.waitFor { cameraFolder.listFiles()?.firstOrNull { it.length() > 0 } }
    }

    @Test
    fun pauseReleasesTheCameraAndResumeOpensItAgain() {
        // The controller is kept so the test can drive the lifecycle.
        val controller = CameraScreen.start()
        val activity = controller.get()
        val camera = CameraScreen.cameraOf(activity)!!
        // After the pause, the camera manager's running flag is false.
        controller.pause()
        assertFalse(LeiaCameraManagerState.isOpen(camera))
        // the assistant brings the app back to open the camera only: no countdown
        controller.newIntent(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).addCategory(Intent.CATEGORY_VOICE)
            .putExtra("android.intent.extra.CAMERA_OPEN_ONLY", true))
        // After resume, the camera opens again and a first frame must enable the shutter.
        controller.resume().postResume()
        CameraScreen.showFirstFrame(activity)
        assertTrue(CameraScreen.shutter(activity).isEnabled)
        // The looper runs 1.5 s ahead, and the countdown must still not be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(CameraScreen.controls(activity).findViewById<View>(R.id.countdown_text)!!.visibility != View.VISIBLE)
    }

    @Test
    fun startGatesAskForPermissionsAndRefuseTooFewCameras() {
        // The activity is built without CameraScreen, so there is no device setup and no
        // permission has been granted; it asks for them at start.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val asking = controller.get()
        // The permissions the activity last asked for; the camera permission must be among them.
        val requested = shadowOf(asking).lastRequestedPermission.requestedPermissions
        assertTrue(requested.contains(android.Manifest.permission.CAMERA))
        // a refusal is asked again; a refusal for good, which would be refused at once, ends the app
        fun refuse(forGood: Boolean) {
            // The rationale flag is true after a plain refusal and false after a refusal for good.
            shadowOf(asking.packageManager).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, !forGood)
            // the answer ends the request, as the system's dispatch does
            org.robolectric.util.ReflectionHelpers.setField(asking, "mHasCurrentPermissionsRequest", false)
            // Every requested permission is reported as denied, with request code 0.
            asking.onRequestPermissionsResult(0, requested, IntArray(requested.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        }
        refuse(forGood = false)
        // A plain refusal keeps the activity running.
        assertFalse(asking.isFinishing)
        refuse(forGood = true)
        // A refusal for good finishes it.
        assertTrue(asking.isFinishing)

        // The second part: the device is set up without Device.calibrate, and the preferences are
        // cleared.
        Device.setUp()
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit()
        // Cameras with ids 3, 4 and 5 are removed from the camera service, leaving too few cameras
        // for the app.
        for (id in listOf("3", "4", "5")) shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager::class.java)).removeCamera(id)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Running the looper lets the start-up check post its dialog.
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog must be an AlertDialog that shows the hardware error message.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hardware_error_dialog_msg),
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    @Config(shadows = [com.welterex.camera.ShadowCapturingSession::class])
    fun withoutCalibrationTheCamerasAreReadThenAnUpdateIsOffered() {
        // pending is reached through the class, not an instance, so it is emptied before the test.
        com.welterex.camera.ShadowCapturingSession.pending.clear()
        // The device is set up without Device.calibrate, so no calibration is in place.
        Device.setUp()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Device.failOnThreadErrors {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // the front colour camera and a rear camera are each asked once: one result carries no calibration, the other capture fails
            val captures = CameraScreen.waitFor { com.welterex.camera.ShadowCapturingSession.pending.takeIf { it.size == 2 } }
            // A bare mock result with no keys stands for the capture that carries no calibration.
            captures[0].accept(org.mockito.Mockito.mock(android.hardware.camera2.TotalCaptureResult::class.java))
            // A null result stands for the failed capture.
            captures[1].accept(null)
            // The wait ends as soon as any dialog exists.
            val dialog = CameraScreen.waitFor { ShadowDialog.getLatestDialog() as AlertDialog? }
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_msg),
                dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
            // Update opens the store on the app's page and leaves
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("leialoft", shadowOf(activity).nextStartedActivity.data!!.scheme)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    @Config(shadows = [com.welterex.camera.ShadowCapturingSession::class])
    fun withoutCalibrationTheCamerasCalibrationIsWrittenAndReadThenTheCameraScreenShows() {
        com.welterex.camera.ShadowCapturingSession.pending.clear()
        // Tag name prefixes: one for the rear pair and one for the front camera.
        val rear = "org.ofilm.backcam.calibration."
        val front = "org.opnous.frontcam.calibration."
        // A 3x3 camera matrix, used for both M1 and M2.
        val camera = doubleArrayOf(3100.0, 0.0, 2320.0, 0.0, 3100.0, 1744.0, 0.0, 0.0, 1.0)
        // Each tag name maps to the doubles it carries. Rear R is the identity, and front RT
        // carries the -25 that the last assertion reads back.
        val tags = mapOf(rear + "M1" to camera, rear + "M2" to camera, rear + "D1" to DoubleArray(5), rear + "D2" to DoubleArray(5),
            rear + "R" to doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0), rear + "T" to doubleArrayOf(-20.0, 0.0, 0.0),
            front + "RGB" to doubleArrayOf(2600.0, 2600.0, 1614.0, 1223.0, 0.0, 0.0, 0.0, 0.0, 0.0),
            front + "IR" to doubleArrayOf(260.0, 260.0, 164.0, 124.0, 0.0, 0.0, 0.0, 0.0, 0.0),
            front + "RT" to doubleArrayOf(0.0, 0.0, 0.0, -25.0, 0.0, 0.0, 0.1, 0.1, 0.1))
        // each tag holds its values in order, each a little-endian double
        val result = org.mockito.Mockito.mock(android.hardware.camera2.TotalCaptureResult::class.java)
        // For each tag, a byte-array CaptureResult.Key is made, and the mock returns that tag's
        // packed bytes for it.
        val keys = tags.map { (name, values) -> android.hardware.camera2.CaptureResult.Key(name, ByteArray::class.java).also { key ->
            val bytes = java.nio.ByteBuffer.allocate(8 * values.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            values.forEach { bytes.putDouble(it) }
            org.mockito.Mockito.`when`(result.get(key)).thenReturn(bytes.array())
        } }
        // The mock lists every key, so the app can find each tag by name.
        org.mockito.Mockito.`when`(result.keys).thenReturn(keys)
        // calibrate runs after the activity is set up: it waits for both captures and answers them
        // with the same result. Since it is given, start skips Device.calibrate.
        val activity = CameraScreen.start(calibrate = {
            CameraScreen.waitFor { com.welterex.camera.ShadowCapturingSession.pending.takeIf { it.size == 2 } }.forEach { it.accept(result) }
        }).get()
        assertTrue(CameraScreen.shutter(activity).isEnabled)
        // A loader reads back the calibration the app stored.
        val loader = com.welterex.rectification.util.StereoCalibrationDataLoader(activity)
        // Loaded with true at 1920x1440, the first element of m1 must be 3100.0 / 4640, the M1
        // value 3100 over 4640.
        assertEquals(3100.0 / 4640, loader.loadCalibrationData(true, 1920.0, 1440.0).m1[0, 0][0], 1e-9)
        // Loaded with false at 640x480, the first element of t must be -25, the fourth value of
        // the front RT tag.
        assertEquals(-25f, loader.loadCalibrationData(false, 640.0, 480.0).t[0], 1e-6f)
    }

    @Test
    fun controlsFollowTheRotationAndTooltipsShowOncePerVersion() {
        val activity = CameraScreen.start().get()
        // Device.hold turns the device, and the looper is idled so the controls can follow.
        Device.hold(portrait = true)
        shadowOf(Looper.getMainLooper()).idle()
        // In portrait, the portrait controls show and the landscape ones are hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.portraitview)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.landscapeview)!!.visibility)
        Device.hold(portrait = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.landscapeview)!!.visibility)

        // The 3D photo tooltip in the landscape controls.
        val tooltip = activity.findViewById<View>(R.id.landscape_photo_tooltip)!!
        // a 2D photo tooltip shows in the same views 3 s before the 3D one; its end leaves the 3D one shown
        (CameraScreen.controls(activity) as com.selvaria.multicamerabasics.ui.main.BaseUILayout).show2DPhotoTooltip()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Each tap checks the tooltip after 2.5 s, then lets 6 s pass so the tooltip is gone
        // before the next tap.
        fun tapPhotoTab(): Boolean {
            click(activity, R.id.CapturePhoto)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            val shown = tooltip.visibility == View.VISIBLE
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            return shown
        }
        // The first tap shows the tooltip and the second does not.
        assertTrue(tapPhotoTab())
        assertFalse(tapPhotoTab())
    }

    @Test
    fun previewSwitchesTo2DForA2DPhotoAndTapToFocus() {
        val activity = CameraScreen.start().get()
        // Here, a single click opens the settings view.
        click(activity, R.id.setting_image)
        val settings = CameraScreen.controls(activity).findViewById<View>(R.id.setting_view)!!
        // The previewmode button switches the preview to 2D.
        settings.findViewById<View>(R.id.previewmode)!!.performClick()
        // the blur takes the last 3D frame, then the 2D preview opens in the rear camera's view
        CameraScreen.reopenIn(activity, R.id.rear_cam_textureview)
        // The stored preview mode is MODE_2D.
        assertEquals(com.selvaria.android.lights.LeiaDisplayManager.BacklightMode.MODE_2D,
            com.selvaria.multicamerabasics.util.getPreviewMode(activity))

        cameraFolder.listFiles()?.forEach { it.delete() }
        CameraScreen.shutter(activity).performClick()
        Device.photo(CameraScreen.cameraOf(activity)!!, Color.RED, Color.BLUE)
        val saved = CameraScreen.waitFor { cameraFolder.listFiles()?.firstOrNull { it.length() > 0 && CameraScreen.shutter(activity).isEnabled } }
        // a 2D photo is the left (aux) view as a JPEG
        assertEquals(null, MultiviewImageDecoder.getDefault().getFileType(saved.readBytes()))
        // The pixel must be mostly blue, the second colour passed to Device.photo.
        assertTrue(Color.blue(android.graphics.BitmapFactory.decodeFile(saved.path).getPixel(10, 10)) > 200)

        // a tap on the preview offers the focus modes; manual focus shows the focus frame there
        val preview = activity.supportFragmentManager.findFragmentById(R.id.leia_camera_fragment)!!.requireView()
        // A down event at (400, 300), with both its times at 0.
        preview.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 400f, 300f, 0))
        val focusView = CameraScreen.controls(activity).findViewById<View>(R.id.focusView)!!
        // The focus mode view appears where the preview was tapped.
        assertEquals(View.VISIBLE, focusView.visibility)
        // Choosing manual focus shows the focus rectangle.
        focusView.findViewById<View>(R.id.manualfocus)!!.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.focus_rect)!!.visibility)
    }

    @Test
    fun imageCaptureWithoutAFileGetsAThumbnailAndSettingsFollowTheFirmware() {
        // An image capture request with no EXTRA_OUTPUT.
        val activity = CameraScreen.start(Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get()
        val hdr = CameraScreen.controls(activity).findViewById<View>(R.id.hdr_button)!!
        // For each Build.DISPLAY string, entering the photo tab shows or hides HDR: shown for
        // 1.2.8, hidden for 1.2.7.
        for ((firmware, shown) in listOf("LPD_1.2.8_ROW" to View.VISIBLE, "LPD_1.2.7_ROW" to View.GONE)) {
            // Build.DISPLAY is a static final field, so it is set by reflection.
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build::class.java, "DISPLAY", firmware)
            click(activity, R.id.CapturePhoto)
            // The firmware string serves as the assertion message.
            assertEquals(firmware, shown, hdr.visibility)
        }

        CameraScreen.shutter(activity).performClick()
        Device.photo(CameraScreen.cameraOf(activity)!!, Color.RED, Color.BLUE)
        CameraScreen.waitFor { if (activity.isFinishing) true else null }
        // With no output file, the result carries the picture as a Bitmap in the "data" extra.
        val thumbnail = shadowOf(activity).resultIntent.getParcelableExtra<android.graphics.Bitmap>("data")!!
        // The returned picture is between 1 and 640 pixels wide.
        assertTrue(thumbnail.width in 1..640)
    }
}

/** The media scanner fails on every file: it reports no uri. */
@org.robolectric.annotation.Implements(android.media.MediaScannerConnection::class)
class ShadowFailedScan {
    /**
     * Robolectric calls this static method in place of MediaScannerConnection.scanFile in tests
     * that list this shadow.
     */
    companion object {
        @JvmStatic
        @org.robolectric.annotation.Implementation
        fun scanFile(context: android.content.Context?, paths: Array<String>?, mimeTypes: Array<String>?,
                     callback: android.media.MediaScannerConnection.OnScanCompletedListener?) {
            // Reports each path with a null uri, at once and on the caller's thread; a null paths
            // array or null callback means nothing is reported.
            paths?.forEach { callback?.onScanCompleted(it, null) }
        }
    }
}
