package com.selvaria.multicamerabasics.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.selvaria.android.lights.LeiaDisplayManager
import com.selvaria.android.lights.LeiaSDK
import com.selvaria.multicamerabasics.BuildConfig
import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.databinding.ActivityMainBinding
import com.selvaria.multicamerabasics.devtools.ScreenshotReporter
import com.selvaria.multicamerabasics.ui.main.camera.LeiaCameraFragment
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel
import com.selvaria.multicamerabasics.util.MediaFetchUtil
import com.selvaria.multicamerabasics.util.OrientationManager
import com.selvaria.multicamerabasics.util.DEFAULT_FLASH_BUTTON_VIDEO_MODE
import com.selvaria.multicamerabasics.util.getGridViewMode
import com.selvaria.multicamerabasics.util.hasCompletedHardwareCheck
import com.selvaria.multicamerabasics.util.hasRearCamera
import com.selvaria.multicamerabasics.util.setHasCompletedHardwareCheck
import com.selvaria.multicamerabasics.util.TransitionSurfaceView
import com.welterex.rectification.util.StereoCalibrationDataLoader
import com.welterex.utils.CameraGeneralHelper
import com.welterex.utils.generateAndValidateAllCalibration
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

/*
Main Activity of the LeiaCam application. It is a subclass of AppCompatActivity.

Summary of the Activity:
1. Permissions: Requests the required permissions and asks again until they are granted.
2. Hardware and calibration checks: Verifies the camera count and generates stereo calibration if missing.
3. UI Initialization: Sets up the data-bound layout, the camera fragment, the frame views and tooltips.
4. Intent handling: Adapts capture buttons and behaviour to the action of the launching intent.
5. Media Capture: Captures media on hardware key presses.
6. Activity Lifecycle Methods: Resumes, pauses and closes the camera with the activity.
*/

private const val LEIALOFT_LEIACAM_DEEPLINK_URI = "leialoft://app/LEIALOFT_APP_ID"

class MainActivity : AppCompatActivity() {
    private lateinit var cameraFragment: LeiaCameraFragment
    private var isPressed = false
    private var isUIInitialized = false

    // model for data binding
    private lateinit var model: MainActivityViewModel

    private var orientationManager: OrientationManager? = null

    private var USE_FRONT_CAMERA = "android.intent.extra.USE_FRONT_CAMERA"
    private var ASSISTANT_USE_FRONT_CAMERA = "com.google.assistant.extra.USE_FRONT_CAMERA"

    private var intentSource = IntentSource.HOME_SOURCE

    // all of these must complete before the UI is set up and the camera resumed
    private var permissionGrantedFuture: CompletableFuture<Unit> = CompletableFuture()
    var readPhoneStatePermissionGrantedFuture: CompletableFuture<Unit> = CompletableFuture()
    var calibrationSuccessFuture: CompletableFuture<Unit> = CompletableFuture()

    private var permissionList = mutableListOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)

    val TAG = "LeiaCam"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCenter.setLogLevel(Log.VERBOSE)

        AppCenter.start(application, "APP_CENTER_APP_SECRET", Analytics::class.java, Crashes::class.java)
        // Set up screenshot reporter for GMS devices
        // Note: This will only start on nightly builds.
        if (BuildConfig.APPLICATION_ID.contains("nightly") && Build.DISPLAY.contains("GMS")) {
            ScreenshotReporter(application).start()
        }
        // Each create starts with an uncompleted calibration future, so resuming waits until this
        // instance has checked or generated calibration.
        calibrationSuccessFuture = CompletableFuture()
        if(permissionCheck()){
            permissionGrantedFuture.complete(Unit)
            // When the hardware check fails, the calibration futures are never completed, so
            // onPostResume never sets up the UI. The posted dialog is then the only way out.
            if (!isHardwareOK()) return
            if(calibrationFileGenerated()){
                calibrationSuccessFuture.complete(Unit)
                // This future is completed together with calibrationSuccessFuture, both here and
                // in generateCalibration.
                readPhoneStatePermissionGrantedFuture.complete(Unit)
            } else {
                generateCalibration()
            }
            CameraGeneralHelper.checkEISConfigFiles(this)
        }else{
            // request permission for first time
            requestPermissions(permissionList.toTypedArray(), 0)
        }
    }

    /**
     * Handles key down events, such as volume up, volume down, or camera key press.
     *
     * This function responds to specific key presses for capturing images and focuses on handling
     * volume and camera keys. The function returns true if the event is handled, and false otherwise,
     * to allow the default behavior for other keys.
     *
     * @param keyCode The code of the pressed key.
     * @param event The key event object containing information about the key event.
     * @return True if the event is handled here; otherwise, calls the default implementation.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // only capture when not already capturing and the capture button is enabled
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_CAMERA -> {
                // isPressed blocks auto-repeat. Holding a key sends repeated onKeyDown events, and
                // only the first one captures until onKeyUp clears the flag. The event is consumed
                // even when no capture starts, so these keys never change the volume here.
                if (!isPressed && !model.leiaCameraFragment.isCapturing && model.currentUILayout.captureImageButton.isEnabled) {
                    model.captureMedia()
                    isPressed = true
                }
                // consume the event and do nothing
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Handles key up events, such as volume up, volume down, or camera key release.
     *
     * This function is called when a key is released. It primarily handles volume and
     * camera keys by resetting a flag related to key press. The return value indicates
     * whether the event was handled.
     *
     * @param keyCode The code of the pressed key.
     * @param event The key event object containing information about the key event.
     * @return True if the event is handled here; otherwise, calls the default implementation.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // capture event handled by onKeyDown
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_CAMERA -> {
                // Releasing any of these keys re-arms capture, even if a different key was
                // pressed.
                isPressed = false
                // consume the event and do nothing
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray){
        // if all the permissions are granted, continue the startup checks
        if(requestCode == 0 && permissionCheck()){
            permissionGrantedFuture.complete(Unit)
            if (!isHardwareOK()) return
            if (calibrationFileGenerated()){
                calibrationSuccessFuture.complete(Unit)
                readPhoneStatePermissionGrantedFuture.complete(Unit)
            } else {
                generateCalibration()
            }  
            CameraGeneralHelper.checkEISConfigFiles(this)
        } else if (permissionList.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED && shouldShowRequestPermissionRationale(it) }) {
            // if permission is not granted, request permission again
            requestPermissions(permissionList.toTypedArray(), 0)
        } else {
            // A permission denied for good is refused at once, so asking again would loop; the
            // app can't run without it.
            finish()
        }
    }

    private fun setupUI(){
        // This runs on every resume once the futures are complete. Only the first call builds the
        // UI; later calls just reset it.
        if(isUIInitialized){
            // onResume called after permission screen disappears need to reset some UI elements
            model.resetUI()
            return
        }
        isUIInitialized = true
        //used setContentView: starts to draw UI
        val binding: ActivityMainBinding = DataBindingUtil.setContentView(this, R.layout.activity_main)

        orientationManager = OrientationManager(this)

        cameraFragment = supportFragmentManager.findFragmentById(R.id.leia_camera_fragment) as LeiaCameraFragment
        // The orientation manager is created just above, so the non-null assertion cannot fail
        // here. It must be assigned before the model that shares it is built.
        cameraFragment.setOrientationManager(this.orientationManager!!)

        val portraitView = findViewById<PortraitFrameView>(R.id.portraitview)
        val landscapeView = findViewById<LandscapeFrameView>(R.id.landscapeview)

        val transitionSurfaceView: TransitionSurfaceView = findViewById(R.id.transitionSurfaceView)
        // The renderer gets a fixed 2560 by 1600 size, whatever the size of the view.
        val transitionSurfaceRenderer =
            TransitionSurfaceRenderer(
                this@MainActivity,
                2560,
                1600
            )
        transitionSurfaceView.setRenderer(transitionSurfaceRenderer)
        transitionSurfaceView.visibility = View.INVISIBLE
        cameraFragment.setTransitionSurfaceAndRenderer(transitionSurfaceView, transitionSurfaceRenderer)

        // Each frame view gets its own TooltipManager, anchored to the content root.
        portraitView.tooltipManager = TooltipManager(this, findViewById(android.R.id.content))
        landscapeView.tooltipManager = TooltipManager(this, findViewById(android.R.id.content))

        // determine the intent source and disable the capture buttons it does not allow
        intentSource = getIntentType(intent, landscapeView.captureVideo, landscapeView.capturePhoto)

        // This holds whatever EXTRA_OUTPUT carries, or null when the extra is absent, and it is
        // passed on unchanged.
        val extraOutput = intent.extras?.get(MediaStore.EXTRA_OUTPUT)

        this.model = MainActivityViewModel(
            this, cameraFragment, orientationManager!!,
            extraOutput, intentSource, portraitView, landscapeView
        )

        binding.model = model
        binding.lifecycleOwner = this
        landscapeView.setMainModel(model)
        portraitView.setMainModel(model)

        cameraFragment.setModel(this.model)
        cameraFragment.setMaxFileSizeReachedListener(model)

        if (!this.model.isPhotoEnabled()) {
            // When photo mode is off at startup, the flash button starts in its default video-mode
            // state.
            landscapeView.updateFlashButtonInVideoMode(DEFAULT_FLASH_BUTTON_VIDEO_MODE)
        }
        // initialize grid button based on previous state
        this.model.updateGridButton(getGridViewMode(this))

        // remember the current music stream volume
        this.model.setDefaultVolume(this.model.mAudioManager.getStreamVolume(
            AudioManager.STREAM_MUSIC
        ))
        this.model.setDefaultAudioValue()


        this.model.enableTooltipsIfNecessary()
    }

    /*  Resolve the intent source from the intent action:
    *   action "android.media.action.IMAGE_CAPTURE"                     PHOTO_SOURCE, video capture disabled
    *   action "android.media.action.IMAGE_CAPTURE_SECURE"              PHOTO_SOURCE, video capture disabled,
    *                                                                   preview hidden, shown when locked
    *   action "android.media.action.STILL_IMAGE_CAMERA"                HOME_SOURCE
    *   action "android.media.action.STILL_IMAGE_CAMERA" voice          PHOTO_VOICE_SOURCE
    *   action "android.media.action.STILL_IMAGE_CAMERA_SECURE"         SECURE_SOURCE, preview hidden, shown when locked
    *   action "android.media.action.VIDEO_CAPTURE"                     VIDEO_SOURCE, photo capture disabled
    *   action "android.media.action.VIDEO_CAMERA"                      VIDEO_VOICE_SOURCE for voice interaction,
    *                                                                   otherwise HOME_SOURCE with photo capture disabled
    *   anything else                                                   HOME_SOURCE
    */
    private fun getIntentType(intent: Intent?, captureVideo: ImageButton, capturePhoto: ImageButton) : IntentSource {
        // Besides returning the source, this changes state. It can allow showing over the lock
        // screen, disable a capture button and hide the preview container. Nothing here enables
        // those again.
        return when (intent?.action) {
            MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE -> {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
                findViewById<FrameLayout>(R.id.previewImageViewContainer).visibility = View.GONE
                IntentSource.SECURE_SOURCE
            }
            MediaStore.ACTION_IMAGE_CAPTURE_SECURE -> {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
                captureVideo.isEnabled = false
                captureVideo.isClickable = false
                findViewById<FrameLayout>(R.id.previewImageViewContainer).visibility = View.GONE
                IntentSource.PHOTO_SOURCE
            }
            MediaStore.ACTION_IMAGE_CAPTURE -> {
                captureVideo.isEnabled = false
                captureVideo.isClickable = false
                IntentSource.PHOTO_SOURCE
            }
            MediaStore.ACTION_VIDEO_CAPTURE -> {
                capturePhoto.isEnabled = false
                capturePhoto.isClickable = false
                IntentSource.VIDEO_SOURCE
            }
            MediaStore.INTENT_ACTION_VIDEO_CAMERA -> {
                if (isVoiceInteraction) {
                    IntentSource.VIDEO_VOICE_SOURCE
                } else {
                    capturePhoto.isEnabled = false
                    capturePhoto.isClickable = false
                    IntentSource.HOME_SOURCE
                }
            }
            MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA -> {
                val categories = intent?.categories
                // Only the first category is compared, so the voice category has to come first.
                if (categories != null
                    && Intent.CATEGORY_VOICE == categories.elementAt(0)
                ) {
                    IntentSource.PHOTO_VOICE_SOURCE
                } else {
                    IntentSource.HOME_SOURCE
                }
            }
            else -> IntentSource.HOME_SOURCE
        }
    }

    private fun permissionCheck(): Boolean{
        for (permission in permissionList)
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
                // a required permission is not granted
                return false

        return true
    }


    private fun isHardwareOK(): Boolean{
        // A passed check is persisted, so the camera enumeration runs only until it succeeds once.
        // A failure is not stored, so it is checked again on every launch.
        if(hasCompletedHardwareCheck(this)){
            return true
        }
        Timber.i("Performing hardware check")
        // get camera manager and log available camera list
        val cameraManager: CameraManager = getSystemService(CameraManager::class.java)!!
        val cameraIdList = cameraManager.cameraIdList
        Timber.i("Enumerated cameras: ${cameraIdList.contentToString()}")

        // For example, a device with a rear camera that lists 4 camera ids fails, while a device
        // with only a front camera passes with 2.
        val requiredCameraCount = if(hasRearCamera()) 6 else 2

        if(cameraIdList.size < requiredCameraCount){
            // The dialog is posted to the main looper and cannot be cancelled, so Exit is the only
            // action.
            Handler(Looper.getMainLooper()).post {
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.dialog_title))
                    .setMessage(getString(R.string.hardware_error_dialog_msg))
                    .setNegativeButton("Exit") { _, _ ->
                        finish()
                    }
                    .setCancelable(false)
                    .show()
            }
            return false
        }
        setHasCompletedHardwareCheck(this, true)
        return true
    }

    // true if the stereo calibration data can be loaded
    internal fun calibrationFileGenerated(): Boolean {
        val dataLoader = StereoCalibrationDataLoader(this)
        return dataLoader.loadCalibrationJSON() != null
    }

    override fun onPostResume() {
        super.onPostResume()
        // The screen is kept on for as long as the window shows this activity.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val displayManager: LeiaDisplayManager? = LeiaSDK.getDisplayManager(this)
        displayManager?.onResume()

        // The UI is set up and the camera resumed only after all three futures complete. If they
        // are already complete, the callback runs at once. Otherwise it runs where the last one
        // completes, which is the main thread too: generateAndValidateAllCalibration posts its
        // callback there. Each resume registers another callback, so setupUI relies on
        // isUIInitialized to avoid inflating the layout twice. A failure in either call is thrown
        // again on the main thread, not kept in the future.
        CompletableFuture.allOf(
            permissionGrantedFuture,
            calibrationSuccessFuture,
            readPhoneStatePermissionGrantedFuture)
            .thenApply {
                setupUI()
                resumeCamera()
            }
            .exceptionally { e -> Handler(Looper.getMainLooper()).post { throw e }; Unit }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The extra checks read getIntent, so it becomes the new intent.
        setIntent(intent)
        // in case user open LeiaCam from a new entry point by pressing camera button
        // need to retrieve correct capture button list from the intent; before the layout is
        // inflated, setupUI reads the stored intent itself
        val landscapeView = findViewById<LandscapeFrameView>(R.id.landscapeview) ?: return
        intentSource = getIntentType(intent, landscapeView.captureVideo, landscapeView.capturePhoto)
    }

    private fun resumeCamera() {
        // When a restart is required, the dialog is shown instead, and the camera is not resumed.
        if (model.isRestartRequired()) {
            model.displayPhotoFailureDialog()
        }else {
            model.setFocusViewVisibility(View.GONE)
            Timber.d(TAG + " - resume camera")
            orientationManager?.resume()

            // switch to the front camera if the intent asks for it or there is no rear camera
            if (toUseFrontCamera() || !hasRearCamera()) {
                cameraFragment.usingRearCamera = false
                model.setUsingRearCamera(false)
                model.changeFlashButtonVisibility()
                model.currentUILayout.settingView.updateSettingUI()
                model.currentUILayout.settingView.UpdateSettingOnPhotoVideoSwitch(model.isPhotoEnabled(),model.getUsingRearCamera())
            }

            cameraFragment.resumeCamera()
            // check that there is enough space on device
            model.isStorageSufficient()
            //get the last photo on device, use to display thumbnail
            if (intentSource != IntentSource.SECURE_SOURCE) {
                model.updateThumbnail(MediaFetchUtil.getLatestMediaFile(this), this)
            }
            // populate model
            when (intentSource) {
                IntentSource.PHOTO_SOURCE -> {
                }
                IntentSource.VIDEO_SOURCE -> {
                    //User of other apps open LeiaCam for capturing videos, disable LeiaPhoto mode
                    model.setEnablePhoto(false)
                }
                IntentSource.SECURE_SOURCE -> {
                }
                IntentSource.PHOTO_VOICE_SOURCE -> {
                    //start timer if there are no extra parameter
                    if(!checkIntentHasOpenCameraOnlyFlag()) {
                        model.startVoiceTimer()
                    }
                }
                IntentSource.VIDEO_VOICE_SOURCE -> {
                    //disable LeiaPhoto mode
                    model.setEnablePhoto(false)
                    //start timer if there are no extra parameter
                    if (!checkIntentHasOpenCameraOnlyFlag()) {
                        model.startVoiceTimer()
                    }
                }
                else -> {
                    //normal workflow
                }
            }
        }
    }

    private fun checkIntentHasOpenCameraOnlyFlag(): Boolean {
        intent.extras?.let {
            // getBoolean returns false for an absent key, so a missing extra counts as not set.
            if(it.getBoolean("com.google.assistant.extra.CAMERA_OPEN_ONLY")) return true
            if(it.getBoolean("android.intent.extra.CAMERA_OPEN_ONLY")) return true
        }
        return false
    }

    // true if the intent carries either USE_FRONT_CAMERA extra set to true
    private fun toUseFrontCamera(): Boolean {
        // Either the platform key or the assistant key enables the front camera.
        intent.extras?.let {
            if(it.getBoolean(USE_FRONT_CAMERA)) return true
        }
        intent.extras?.let {
            if(it.getBoolean(ASSISTANT_USE_FRONT_CAMERA)) return true
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        // The model and the camera fragment are lateinit and exist only after setupUI, which
        // requires permissions first.
        if (permissionCheck() && isUIInitialized) {
            // A non-null pause future means a pause is already in progress, so the whole pause
            // sequence is skipped.
            if (cameraFragment.onCameraPauseSuccessFuture == null) {
                orientationManager?.pause()
                // Cancel timer for delayed photo capture to ensure gracious camera close if
                // activity is destroyed during the timer.
                model.cancelDelayedPhotoCapture()

                // Recording is stopped before the camera is paused.
                if (model.checkIfRecording())
                    model.stopRecording()
                cameraFragment.pauseCamera()

                model.setDefaultAudioValue()
                val displayManager : LeiaDisplayManager? = LeiaSDK.getDisplayManager(this)
                displayManager?.onPause()
            }
            else Timber.i("onCameraPauseSuccessFuture is not null dont do anything")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // the model and camera fragment exist only after the UI was set up
        if (isUIInitialized) {
            model.setDefaultAudioValue()
            cameraFragment.closeCamera()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finish is called explicitly after the default back handling.
        this.finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // The immersive flags are applied again whenever focus returns.
            enableFullScreen()
        }
        val displayManager: LeiaDisplayManager? = LeiaSDK.getDisplayManager(this)
        displayManager?.onWindowFocusedChanged(hasFocus)
    }

    private fun enableFullScreen() {
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) // enable fullscreen immersive mod
    }
    
    // ------------------ VIEW --------------------

    // this function is event call back
    fun returnResult(intent: Intent?){
        //reset the result of this activity
        if (intent == null) {
            // RESULT_OK is returned even without a data intent.
            setResult(RESULT_OK)
        } else {
            setResult(RESULT_OK, intent)
        }
        // The camera is closed before finishing, so the caller gets its result with the camera
        // already released.
        cameraFragment.closeCamera()
        this.finish()
    }

    /**
     * GlobalScope ties this job to no lifecycle, so it keeps running after the activity is
     * finished. The callback argument is ignored: both futures are completed whatever the outcome,
     * and success is judged afterwards by loading the file again.
     */
    private fun generateCalibration(): Job = GlobalScope.launch {
        generateAndValidateAllCalibration(this@MainActivity.applicationContext) { _ ->
            calibrationSuccessFuture.complete(Unit)
            readPhoneStatePermissionGrantedFuture.complete(Unit)
                // calibration is still missing on a device with rear cameras:
                // offer an update or exit
                if (!calibrationFileGenerated() && hasRearCamera()) {
                    Handler(Looper.getMainLooper()).post {
                        MaterialAlertDialogBuilder(this@MainActivity)
                            .setTitle(R.string.dialog_title)
                            .setMessage(R.string.dialog_msg)
                            .setPositiveButton("Update") { _, _ ->
                                launchLeiaLoft()
                                // The activity finishes right after the deep link is launched.
                                finish()
                            }
                            .setNegativeButton("Exit") { _, _ ->
                                this@MainActivity.finish()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
        }
    }

    internal fun launchLeiaLoft() {
        var intent = Intent(Intent.ACTION_VIEW)
        val uri = Uri.parse(LEIALOFT_LEIACAM_DEEPLINK_URI)
        intent.data = uri
        // CLEAR_TASK together with NEW_TASK starts the target in a fresh task, clearing any
        // existing task for it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        this.startActivity(intent)
    }

}
