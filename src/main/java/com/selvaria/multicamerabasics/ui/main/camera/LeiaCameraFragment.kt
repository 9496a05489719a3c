/*
 * Runs a camera preview and capture screen that drives one of three camera managers: rear stereo
 * rendered through a depth view in 3D, rear shown on a plain texture view in 2D, and front shown
 * on a texture view. Each manager is built lazily the first time its surface becomes available and
 * is reused on later opens, with a single shared preview configuration re-tuned before every open.
 * Switching cameras or preview modes requests a frame bitmap for a transition overlay and pauses
 * the active camera, and the pause callback then reopens whichever camera the flags select. Photos
 * return through listener callbacks into shared deferred values, while video goes to a uri or to a
 * file that can roll over when the recorder nears its size limit.
 */
package com.selvaria.multicamerabasics.ui.main.camera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.selvaria.android.lights.LeiaDisplayManager
import com.selvaria.depthview.DepthView
import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.ui.main.TransitionSurfaceRenderer
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel
import com.selvaria.multicamerabasics.util.PhotoConfigurationUtil
import com.selvaria.multicamerabasics.util.OrientationManager
import com.selvaria.multicamerabasics.util.TransitionSurfaceView
import com.selvaria.multicamerabasics.util.createFrontMediaByteArray
import com.selvaria.multicamerabasics.util.createRearMediaByteArray
import com.selvaria.multicamerabasics.util.deferred
import com.selvaria.multicamerabasics.util.deferredMVI
import com.selvaria.multicamerabasics.util.getVideoFile
import com.selvaria.multicamerabasics.util.getPhotoFlashMode
import com.selvaria.multicamerabasics.util.getPreviewMode
import com.selvaria.multicamerabasics.util.getVideoFlashMode
import com.selvaria.multicamerabasics.util.thumbnailBitmap
import com.welterex.androidsdk.sbs.StereoDisparityEstimator
import com.welterex.androidsdk.video.sbs.DisparityAnalysisCallback
import com.welterex.androidsdk.video.sbs.SbsVideoSurfaceRenderer
import com.welterex.androidsdk.video.sbs.TextureShape
import com.welterex.camera.LeiaCameraManager
import com.welterex.camera.LeiaCameraManager.PreviewConfiguration
import com.welterex.rectification.PreviewRenderMode
import com.microsoft.appcenter.utils.HandlerUtils
import java.io.File
import java.io.FileDescriptor
import java.util.Timer
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Fragment that owns the camera managers and receives their state callbacks (open, pause, first
 * frame, photos) and MediaRecorder info events; the host must call setModel, setOrientationManager
 * and setTransitionSurfaceAndRenderer before the paths that dereference those values run.
 */
@Suppress("LocalVariableName")
class LeiaCameraFragment : Fragment(), LeiaCameraManager.LeiaCameraStateListener,
    MediaRecorder.OnInfoListener {
    /**
     * Fixed at true, so startVideoRecording always picks the 1920x1200 recording resolution.
     */
    val isStereoMode = true
    var is720P = true
    var rearCameraType = LeiaCameraManager.CameraType.REAR_STEREO
    var frontCameraType = LeiaCameraManager.CameraType.FRONT_RGB
    var usingRearCamera = true
    /**
     * Set to true by each surface-available callback; nothing in this class resets it.
     */
    private var hasSurface: Boolean = false
    var isCapturing = false
    var isManualFocusEnabled = false
    /**
     * Updated by setMode with the backlight mode that chose which preview view is visible.
     */
    private var currentMode: LeiaDisplayManager.BacklightMode =
        LeiaDisplayManager.BacklightMode.MODE_3D
    /**
     * Value of selectedType in startVideoRecording that asks for stereo recording on the rear
     * camera.
     */
    private var LIGHTFIELD_VIDEO: Int = 2
    /**
     * Last rear-camera tap position in view coordinates, set by the touch listener;
     * showManualFocusRectangle requires both to be non-null.
     */
    var currentManualFocusXCordinate: Float? = null
    var currentManualFocusYCordinate: Float? = null
    /**
     * One configuration object is shared by all three managers, so render mode and face detection
     * are set again before each open instead of being kept per camera.
     */
    private var mPreviewConfiguration = LeiaCameraManager.PreviewConfiguration()
    private var mRecordingConfiguration = LeiaCameraManager.RecordingConfiguration()
    private var onVideoOutputFileSizeReached: MaxVideoFileSizeReachedListener? = null
    private var fileDescriptor: FileDescriptor? = null
    /**
     * Either flag, or isCapturing, makes onCameraPaused reopen a camera; onCameraOpened clears
     * both.
     */
    var isPreviewSwitch = false
    var isCameraSwitch = false

    private var videoUri: Uri? = null

    private var fpsCounterEnabled: Boolean = false
    private var fpsCounterTextView: TextView? = null
    lateinit var transitionRenderer: TransitionSurfaceRenderer
    var transitionSurface: TransitionSurfaceView? = null
    var onCameraPauseSuccessFuture: CompletableFuture<Unit>? = null
    private var fpsCounterTimer: Timer? = null

    /**
     * Weight of each new disparity sample in the convergence low-pass filter; mLowPassConv holds
     * the filtered value between callbacks.
     */
    private val LOW_PASS_GAIN_FACTOR = .2f
    private var mLowPassConv = 0f

    val TAG = "LeiaCam"
    private var rear2DleiaCameraManager: LeiaCameraManager? = null
    private var rear3DleiaCameraManager: LeiaCameraManager? = null
    private var frontleiaCameraManager: LeiaCameraManager? = null
    /**
     * The manager that preview, flash, focus, capture and recording calls go to; reassigned by the
     * open helpers, the surface callbacks and setMode.
     */
    private var leiaCameraManager: LeiaCameraManager? = null
    private var videoFile: File? = null
    /**
     * Holds the file that was just filled when the recorder switches to its next output file, so
     * that file can still be media-scanned.
     */
    private var oldVideoFile: File? = null
    private var model: MainActivityViewModel? = null

    private lateinit var mSbsRenderer: SbsVideoSurfaceRenderer
    private lateinit var rearCamTextureView: TextureView
    private lateinit var frontCamTextureView: TextureView
    private lateinit var depthView: DepthView
    private lateinit var orientationManager: OrientationManager
    private lateinit var focus_rectangle: ImageView
    private var orientation: OrientationManager.Rotation? = null

    /**
     * Binds the preview views and the focus rectangle, which starts hidden, starts a disparity
     * estimator on a background thread, and installs the tap-to-focus touch handler.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_leia_camera, container, false)
        depthView = view.findViewById(R.id.depthView)
        rearCamTextureView = view.findViewById(R.id.rear_cam_textureview)
        frontCamTextureView = view.findViewById(R.id.front_cam_textureview)
        focus_rectangle = view.findViewById(R.id.focus_rect)
        focus_rectangle.visibility = View.GONE

        // Create the disparity estimator off the main thread
        CompletableFuture.runAsync {
            StereoDisparityEstimator(context)
        }

        // Consumes only ACTION_DOWN events while tap-to-focus is allowed; a rear-camera tap stores
        // its coordinates and asks the model to show the focus view, and every other event falls
        // through as unhandled.
        view.setOnTouchListener(View.OnTouchListener { v, motionEvent ->
            if (motionEvent != null && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN && istapToFocusEnable()) {
                if (model!!.usingRearCamera) {
                    currentManualFocusXCordinate = motionEvent.getX()
                    currentManualFocusYCordinate = motionEvent.getY()
                    model?.setFocusViewVisibility(View.VISIBLE)
                } else {
                    model?.setFocusViewVisibility(View.GONE)
                }
                return@OnTouchListener true
            }
            false
        })

        return view
    }

    /**
     * Starts manual focus at the stored tap position and draws the focus rectangle there; it
     * throws if no tap has been recorded yet.
     */
    fun showManualFocusRectangle() {
        // Flash is forced off before focusing unless photo mode is off and a video is recording,
        // so a running video keeps its torch.
        if (model!!.isPhotoEnabled || !model!!.isRecording) {
            mPreviewConfiguration.setFlashMode(PreviewConfiguration.FLASH_OFF)
            leiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
        }
        leiaCameraManager?.triggerManualFocus(
            Math.round(currentManualFocusXCordinate!!),
            Math.round(currentManualFocusYCordinate!!),
            view,
        )
        isManualFocusEnabled = true
        focus_rectangle.visibility = View.VISIBLE
        // The rectangle's top-left is offset from the tap point: a tap at (500, 800) places it at
        // (425, 700).
        focus_rectangle.x = currentManualFocusXCordinate!! - 75
        focus_rectangle.y = currentManualFocusYCordinate!! - 100
        focus_rectangle.bringToFront()
    }

    /**
     * Prepares the front preview: the listener waits for the TextureView surface, then swaps in
     * its own 2560x1600 SurfaceTexture and builds the front manager over it.
     */
    private fun createFrontCameraSurfaceView() {
        val frontSurfaceTexture = SurfaceTexture(false)
        frontSurfaceTexture.setDefaultBufferSize(2560, 1600)
        frontCamTextureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                hasSurface = true
                // The camera draws into frontSurfaceTexture, so it replaces the texture that the
                // TextureView created.
                frontCamTextureView.surfaceTexture = frontSurfaceTexture
                frontleiaCameraManager = LeiaCameraManager(
                    context,
                    frontCameraType,
                    Surface(frontSurfaceTexture),
                    this@LeiaCameraFragment
                )
                // A new front photo configuration is created with the manager; the capture methods
                // later fill it through PhotoConfigurationUtil.
                PhotoConfigurationUtil.mFrontPhotoTakingConfiguration = LeiaCameraManager.PhotoTakingConfiguration()
                mPreviewConfiguration.setPreviewRenderMode(PreviewRenderMode.MAIN)
                mPreviewConfiguration.setFaceDetection(true)
                frontleiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
                // The camera opens only once the surface exists, which is why opening happens
                // inside this callback.
                leiaCameraManager = frontleiaCameraManager
                leiaCameraManager?.openCamera()
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            // Returning true tells TextureView that nothing renders into the texture after this
            // call.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                frontCamTextureView.surfaceTexture!!.release()
                return true
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
        }
    }

    /**
     * Same flow as the front preview, but for the rear camera in 2D mode, storing the manager in
     * rear2DleiaCameraManager and a new rear photo configuration.
     */
    private fun create2DRearCameraSurfaceView() {
        val rearSurfaceTexture = SurfaceTexture(false)
        rearSurfaceTexture.setDefaultBufferSize(2560, 1600)
        rearCamTextureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                hasSurface = true
                rearCamTextureView.surfaceTexture = rearSurfaceTexture
                rear2DleiaCameraManager = LeiaCameraManager(
                    context,
                    rearCameraType,
                    Surface(rearSurfaceTexture),
                    this@LeiaCameraFragment
                )
                PhotoConfigurationUtil.mRearPhotoTakingConfiguration = LeiaCameraManager.PhotoTakingConfiguration()
                mPreviewConfiguration.setPreviewRenderMode(PreviewRenderMode.MAIN)
                mPreviewConfiguration.setFaceDetection(true)
                rear2DleiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
                leiaCameraManager = rear2DleiaCameraManager
                leiaCameraManager?.openCamera()
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                rearCamTextureView.surfaceTexture!!.release()
                return true
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
        }
    }

    /**
     * Builds the 3D rear preview in two asynchronous steps: depthView hands over its input
     * texture, the side-by-side renderer draws into it, and the renderer's own callback then
     * supplies the texture the stereo camera feeds.
     */
    private fun create3DRearCameraSurfaceView() {
        depthView.getInputSurfaceTexture { texture ->
            val callback = DisparityAnalysisCallback { min: Float, _: Float ->
                mSbsRenderer.setGain(1.0f)
                val currentConv = mSbsRenderer.convergence
                // First-order low-pass toward convergence minus the minimum disparity: with
                // mLowPassConv 0, convergence 0.5 and min 0.2 the result is 0 + 0.2 × (0.5 − 0.2 −
                // 0) = 0.06.
                val smoothedConv = mLowPassConv +
                        LOW_PASS_GAIN_FACTOR * (currentConv - min - mLowPassConv)
                mLowPassConv = smoothedConv
                // Only an upper bound of 0.1 is applied; negative values pass through unchanged.
                if (mLowPassConv > 0.1) {
                    mLowPassConv = 0.1f
                }
                mSbsRenderer.setConvergence(mLowPassConv)
            }
            texture.setDefaultBufferSize(2560, 1600)
            hasSurface = true
            // The lambda runs when the renderer's camera texture is ready and builds the rear
            // stereo manager over it; the disparity callback keeps adjusting convergence
            // afterwards.
            mSbsRenderer =
                SbsVideoSurfaceRenderer(
                    context,
                    Surface(texture),
                    TextureShape.LANDSCAPE,
                    { t: SurfaceTexture? ->
                        rear3DleiaCameraManager = LeiaCameraManager(
                            context,
                            rearCameraType,
                            Surface(t),
                            this@LeiaCameraFragment
                        )
                        PhotoConfigurationUtil.mRearPhotoTakingConfiguration = LeiaCameraManager.PhotoTakingConfiguration()
                        // DUAL render mode with face detection off is the stereo preview setup,
                        // and open3DRearCamera repeats it on reopen.
                        mPreviewConfiguration.setPreviewRenderMode(PreviewRenderMode.DUAL)
                        mPreviewConfiguration.setFaceDetection(false)
                        rear3DleiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
                        leiaCameraManager = rear3DleiaCameraManager
                        leiaCameraManager?.openCamera()
                    },
                    callback
                )
        }
    }


    /**
     * Photo mode turns stabilisation off. Video mode turns it on only if it is off, and then
     * disables the UI buttons for a second; video mode with stabilisation already on changes
     * nothing.
     */
    fun onCaptureModeChange(isPhotoEnabled: Boolean) {
        if (isPhotoEnabled) {
            mPreviewConfiguration.setEISOn(false)
            leiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)

        } else if (!mPreviewConfiguration.isEISOn()) {
            model?.enableUIButton(false)
            mPreviewConfiguration.setEISOn(true)
            leiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
            // The button lock is released on the main thread after 1000 ms whether or not the
            // configuration update has finished.
            GlobalScope.launch(Dispatchers.Main) {
                delay(1000)
                model?.enableUIButton(true)
            }
        }
    }

    /**
     * Tap-to-focus is only active on the rear camera while no capture is in progress.
     */
    private fun istapToFocusEnable(): Boolean {
        return !isCapturing && usingRearCamera
    }

    fun resumeCamera() {
        openSelectedCameraAfterOtherCameraIsClosed()
    }

    /**
     * Changes only the selection flag and starts the pause; the camera is reopened later from
     * onCameraPaused, which requires one of the switch or capture flags to be set.
     */
    fun switchToRearCamera(): Boolean {
        Timber.i("${TAG} -switch to rear camera. pause front camera before switching to front camera")
        usingRearCamera = true
        pauseWithBlurryAnimation(750)
        return true
    }


    fun switchToFrontCamera(): Boolean {
        Timber.i("${TAG} -switch to front camera. pause rear camera before switching to front camera")
        usingRearCamera = false
        pauseWithBlurryAnimation(500)
        return true
    }

    /**
     * Locks the UI buttons until onCameraFirstFrameRendered re-enables them, then opens the camera
     * that the flags select.
     */
    fun openSelectedCameraAfterOtherCameraIsClosed() {
        Timber.d("${TAG} - disable button")
        model!!.mFirstFrameAvailable = false
        model!!.enableUIButton(model!!.mFirstFrameAvailable)
        openCamera()
    }


    /**
     * The rear camera uses the 3D path only when the stored preview mode is MODE_3D; any other
     * mode opens 2D. setMode then shows the matching view.
     */
    private fun openCamera() {
        if (usingRearCamera) {
            if (getPreviewMode(requireContext()) == LeiaDisplayManager.BacklightMode.MODE_3D) {
                open3DRearCamera()
            } else {
                open2DRearCamera()
            }
        } else {
            open2DFrontCamera()
        }
        setMode(getPreviewMode(requireContext()))
    }

    /**
     * The first call only creates the surface chain, and the manager opens asynchronously; later
     * calls reuse the existing manager after restoring the stereo settings on the shared
     * configuration.
     */
    private fun open3DRearCamera() {
        Timber.i("${TAG} - open 3D preview")
        if (rear3DleiaCameraManager == null) {
            create3DRearCameraSurfaceView()
        } else {
            mPreviewConfiguration.setPreviewRenderMode(PreviewRenderMode.DUAL)
            mPreviewConfiguration.setFaceDetection(false)
            rear3DleiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
            leiaCameraManager = rear3DleiaCameraManager
            leiaCameraManager?.openCamera()
        }

    }

    private fun open2DRearCamera() {
        Timber.i("${TAG} - open 2D preview")
        if (rear2DleiaCameraManager == null) {
            create2DRearCameraSurfaceView()
        } else {
            Timber.i("${TAG} - open 2D preview")
            mPreviewConfiguration.setPreviewRenderMode(PreviewRenderMode.MAIN)
            mPreviewConfiguration.setFaceDetection(true)
            rear2DleiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
            leiaCameraManager = rear2DleiaCameraManager
            leiaCameraManager?.openCamera()
        }
    }

    private fun open2DFrontCamera() {
        Timber.i("${TAG} - open 2D front camera")
        if (frontleiaCameraManager == null) {
            createFrontCameraSurfaceView()
        } else {
            mPreviewConfiguration.setPreviewRenderMode(PreviewRenderMode.MAIN)
            mPreviewConfiguration.setFaceDetection(true)
            frontleiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
            leiaCameraManager = frontleiaCameraManager
            leiaCameraManager?.openCamera()
        }
    }

    /**
     * Maps the stored flash setting for the current capture mode onto the shared preview
     * configuration and pushes it to the active manager.
     */
    fun updatePreviewConfiguration() {
        if (model!!.isPhotoEnabled) {
            Timber.i("$TAG flash configuration = ${getPhotoFlashMode(context)}")
            // The photo flash setting is 0 for off, 1 for on and 2 for auto. Any other value keeps
            // the previous flash mode.
            when (getPhotoFlashMode(context)) {
                0 -> {
                    mPreviewConfiguration.setFlashMode(PreviewConfiguration.FLASH_OFF)
                }

                1 -> {
                    mPreviewConfiguration.setFlashMode(PreviewConfiguration.FLASH_ON)
                }

                2 -> {
                    mPreviewConfiguration.setFlashMode(PreviewConfiguration.FLASH_AUTO)
                }
            }
        } else {
            Timber.i("flash configuration = ${getVideoFlashMode(context)}")
            // The video flash setting is 0 for off and 2 for the torch. Any other value keeps the
            // previous flash mode.
            when (getVideoFlashMode(context)) {
                0 -> {
                    mPreviewConfiguration.setFlashMode(PreviewConfiguration.FLASH_OFF)
                }

                2 -> {
                    mPreviewConfiguration.setFlashMode(PreviewConfiguration.FLASH_TORCH)
                }

                else -> { //do nothing
                }
            }
        }
        // Pushed even when no case matched, which re-sends the unchanged configuration.
        leiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
    }

    fun turnFlashOffAfterCapture() {
        mPreviewConfiguration.setFlashMode(PreviewConfiguration.FLASH_OFF)
        leiaCameraManager?.updatePreviewConfiguration(mPreviewConfiguration)
    }

    /**
     * Records the mode and, on the UI thread, hides all three previews and then shows and selects
     * the one for the current camera and mode.
     */
    fun setMode(mode: LeiaDisplayManager.BacklightMode) {
        currentMode = mode
        // The assignments inside use whichever manager exists when this posted block runs; a
        // manager created later by a surface callback assigns leiaCameraManager itself.
        HandlerUtils.runOnUiThread {
            rearCamTextureView.visibility = View.INVISIBLE
            frontCamTextureView.visibility = View.INVISIBLE
            depthView.visibility = View.INVISIBLE
            // The front camera wins regardless of mode; for the rear camera a mode other than
            // MODE_2D or MODE_3D leaves every preview hidden and the manager unchanged.
            if (!usingRearCamera) {
                frontCamTextureView.visibility = View.VISIBLE
                leiaCameraManager = frontleiaCameraManager
                frontCamTextureView.bringToFront()
            } else if (mode === LeiaDisplayManager.BacklightMode.MODE_3D) {
                Timber.i("${TAG} - bring depthView in front")
                depthView.visibility = View.VISIBLE
                leiaCameraManager = rear3DleiaCameraManager
                depthView.bringToFront()
            } else if (mode === LeiaDisplayManager.BacklightMode.MODE_2D) {
                Timber.i("${TAG} - bring rearCamTextureView in front")
                rearCamTextureView.visibility = View.VISIBLE
                leiaCameraManager = rear2DleiaCameraManager
                rearCamTextureView.bringToFront()
            }
        }
    }

    /**
     * Both close and pause act on the active manager only and do nothing when none is set.
     */
    fun closeCamera() {
        Timber.i("${TAG} - close  Camera")
        leiaCameraManager?.closeCamera()
    }

    fun pauseCamera() {
        Timber.i("${TAG} - pause  Camera")
        leiaCameraManager?.pauseCamera()
    }

    fun showFPSCounter() {
        fpsCounterTextView?.visibility = View.VISIBLE
        updateFPSEvery16Millisecond()
        fpsCounterEnabled = true
    }

    fun hideFPSCounter() {
        fpsCounterTextView?.visibility = View.GONE
        fpsCounterTimer?.cancel()
        fpsCounterTimer = null
        fpsCounterEnabled = false
    }

    fun setOrientationManager(mOrientationManager: OrientationManager) {
        orientationManager = mOrientationManager
    }

    /**
     * Configures and starts recording on Dispatchers.Default and returns a deferred that is
     * already complete when this function returns, so awaiting it adds nothing beyond the call
     * itself.
     */
    suspend fun startVideoRecording(
        uri: Uri?,
        selectedType: Int
    ): Deferred<Unit> {
        val deferred = CompletableDeferred<Unit>()
        withContext(Dispatchers.Default) {
            Timber.i("${TAG} - startVideoRecording")
            if (isStereoMode) {
                mRecordingConfiguration.setResolution(Size(1920, 1200))
            } else {
                mRecordingConfiguration.setResolution(Size(2560, 1600))
            }

            updatePreviewConfiguration()

            // Stereo only for the rear camera with selectedType 2; for example the front camera
            // with selectedType 2 still records 2D.
            val needStereoRecording: Boolean =
                usingRearCamera && selectedType == LIGHTFIELD_VIDEO

            if (needStereoRecording && !usingRearCamera) {
                throw IllegalStateException("Front camera can only record 2D")
            }

            // update recording configuration
            setRecordingConfiguration()

            // start recording
            if (uri != null) {
                // Uri branch: the recording target is the given uri, kept in videoUri for
                // stopVideoRecording, and no info listener is registered by this branch.
                videoUri = uri
                if (usingRearCamera) {
                    mRecordingConfiguration.setStereoRecording(needStereoRecording)
                } else {
                    mRecordingConfiguration.setStereoRecording(false)
                }

                leiaCameraManager!!.startRecording(
                    mRecordingConfiguration.setRecordingFileURI(
                        videoUri
                    )
                )
            } else {
                // File branch: a new video file is chosen, and this fragment is registered as the
                // info listener so onInfo can roll over to a fresh file near the size limit.
                if (usingRearCamera) {
                    videoFile = getVideoFile(requireContext(), needStereoRecording)
                    mRecordingConfiguration.setStereoRecording(needStereoRecording);
                    mRecordingConfiguration.setOnInfoListener(this@LeiaCameraFragment)
                } else {
                    videoFile = getVideoFile(requireContext(), false)
                    mRecordingConfiguration.setStereoRecording(false)
                    mRecordingConfiguration.setOnInfoListener(this@LeiaCameraFragment)
                }
                leiaCameraManager!!.startRecording(
                    mRecordingConfiguration.setRecordingFilePath(
                        videoFile.toString()
                    )
                )
            }
            // If startRecording throws, this line is skipped and the exception leaves the suspend
            // function instead.
            deferred.complete(Unit)
        }
        return deferred
    }

    /**
     * Stops a file-based recording, has the media scanner index the file, and broadcasts NEW_VIDEO
     * with the scanned uri; it expects a prior file-based start.
     */
    fun stopVideoRecordingAndReturnFile(): File {
        try {
            leiaCameraManager!!.stopRecording()
            MediaScannerConnection.scanFile(
                context, arrayOf(
                    videoFile.toString()
                ), null
            ) { _: String, uri: Uri? ->
                Timber.i("${TAG} - add to captured video media store = ")
                if (uri != null) {
                    val mediaScanIntent =
                        Intent("android.hardware.action.NEW_VIDEO", uri)
                    context?.sendBroadcast(mediaScanIntent)
                }
            }
            // videoFile is cleared before returning so a later stop does not report the same file
            // again.
            val tempFile = videoFile
            videoFile = null
            return tempFile!!
        } catch (e: RuntimeException) {
            Timber.i("${TAG} - Run time exception while recording")
            throw e
        }
    }

    /**
     * Counterpart for uri-based recordings: returns the uri given at start and clears it.
     */
    fun stopVideoRecording(): Uri? {
        try {
            leiaCameraManager!!.stopRecording()
            val tempUri = videoUri
            videoUri = null
            return tempUri
        } catch (e: RuntimeException) {
            Timber.i("${TAG} - Run time exception while recording")
            throw e
        }
    }


    fun setMaxFileSizeReachedListener(onOutputFileSizeReached: MaxVideoFileSizeReachedListener) {
        onVideoOutputFileSizeReached = onOutputFileSizeReached
    }

    /**
     * Photo delivery callback from the manager; results are dropped when the fragment has no
     * context, and flash is turned off first in every other case.
     */
    override fun onPhotosAvailable(
        photos: List<Bitmap>?,
        timestamp: Long,
        bytes: List<ByteArray>?
    ) {
        Timber.i("${TAG} - Captured photo available")
        if(context != null) {
            turnFlashOffAfterCapture()
            // A list with exactly one bitmap is treated as a front capture; any other result,
            // including a null list, takes the rear path.
            if (photos != null && photos.size == 1) {
                Timber.i("${TAG} - captured from front camera ")
                MainScope().launch {
                    Timber.i("$TAG - front camera photo width = ${photos[0].width}")
                    Timber.i("$TAG  camera photo height = ${photos[0].height}")
                    createFrontMediaByteArray(orientation!!, photos, thumbnailBitmap)
                }
            } else {
                MainScope().launch {
                    // photos!! means a null list reaching this branch throws inside the coroutine.
                    Timber.i("$TAG - rear camera photo width = ${photos!![0].width}")
                    Timber.i("$TAG  - rear camera photo height = ${photos[0].height}")
                    Timber.i("${TAG} - captured from rear camera ")
                    createRearMediaByteArray(context, orientation!!, photos)
                }
            }
        }
    }

    override fun onPhotoCaptureFailed(failureCode: Int) {
        Timber.i("${TAG} - onPhotoCaptureFailed called ")
        model?.displayPhotoFailureDialog();
    }

    /**
     * Stores orientation and the thumbnail target in shared state, creates a new deferredMVI and
     * hands it to the caller before the capture starts, so the caller can wait for the encoded
     * bytes.
     */
    fun takePictureUsingRearCameraAsync(
        thumbnail: CompletableDeferred<Bitmap?>,
        savedImageCallback: SavedImageCallback
    ) {
        orientation = orientationManager.rotation
        thumbnailBitmap = thumbnail
        deferredMVI = CompletableDeferred()
        savedImageCallback.onDeferred(deferredMVI as CompletableDeferred<ByteArray>)
        PhotoConfigurationUtil.setRearConfiguration(requireContext(), model!!)
        Timber.i("${TAG} - capture photo from rear camera ")
        leiaCameraManager?.takePhoto(PhotoConfigurationUtil.mRearPhotoTakingConfiguration)
    }

    /**
     * Same setup for the front camera, but the shared deferred is returned directly instead of
     * through a callback.
     */
    fun takePictureUsingFrontCameraAsync(thumbnail: CompletableDeferred<Bitmap?>): Deferred<ByteArray> {
        deferred = CompletableDeferred()
        thumbnailBitmap = thumbnail
        orientation = orientationManager.rotation
        PhotoConfigurationUtil.setFrontConfiguration(requireContext(), model!!)
        Timber.e("${TAG} - capture photo from front camera ")
        leiaCameraManager?.takePhoto(PhotoConfigurationUtil.mFrontPhotoTakingConfiguration)
        return deferred!!
    }

    /**
     * Receives the deferred that the rear capture result will complete.
     */
    interface SavedImageCallback {
        fun onDeferred(mvi: Deferred<ByteArray?>)
    }

    override fun onCameraOpened(cameraType: LeiaCameraManager.CameraType) {
        Timber.d("LeiaCam - camera opened")
        isCameraSwitch = false
        isPreviewSwitch = false
    }

    /**
     * Pause callback that drives camera switching: unless the thumbnail was pressed, it reopens
     * the selected camera after a camera switch, a capture or a preview switch.
     */
    override fun onCameraPaused(cameraType: LeiaCameraManager.CameraType) {
        Timber.d("${TAG} - camera pause callback called ")
        // Don't reopen the camera after the thumbnail was pressed
        if(context != null) {
            if (model!!.isThumbnailPressed) return
            if (isCameraSwitch || isCapturing || isPreviewSwitch) {
                Timber.d("${TAG} - open camera ")
                openSelectedCameraAfterOtherCameraIsClosed()
            }
        }
    }

    /**
     * Re-enables the UI buttons 500 ms after the first frame, on the main thread.
     */
    override fun onCameraFirstFrameRendered(timestamp: Long) {
        GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            Timber.d("${TAG}  - first frame available = $timestamp")
            model?.mFirstFrameAvailable = true
            model?.enableUIButton(model?.mFirstFrameAvailable!!)
        }
    }

    /**
     * Handles file rollover: near the size limit it picks the next file and queues it on the
     * recorder, and once that file starts it notifies the listener, scans the finished file and
     * shows a toast.
     */
    override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING) {
            Timber.e("$TAG - MEDIA RECORDER INFO MAX FILESIZE APPROACHING")
            // The finished file is kept so the NEXT_OUTPUT_FILE_STARTED branch can scan it after
            // videoFile moves on.
            oldVideoFile = videoFile
            if (usingRearCamera) {
                // The next file is stereo only when the rear camera is in MODE_3D preview, so it
                // follows the preview mode rather than the type chosen when recording started.
                videoFile = if (getPreviewMode(requireContext()) === LeiaDisplayManager.BacklightMode.MODE_3D) {
                    getVideoFile(requireContext(), true)
                } else {
                    getVideoFile(requireContext(), false)
                }
            } else {
                videoFile = getVideoFile(requireContext(), false)
            }
            mr?.setNextOutputFile(videoFile)
        }
        // Fires once the recorder has switched to the queued file, so oldVideoFile is complete at
        // this point.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED) {
            Timber.e("$TAG - MEDIA RECORDER INFO NEXT OUTPUT FILE STARTED")
            onVideoOutputFileSizeReached?.onVideoFileReachedLimitSize()
            MediaScannerConnection.scanFile(
                context, arrayOf(
                    oldVideoFile.toString()
                ), null
            ) { _: String, uri: Uri? ->
                // A failed scan reports no uri, and there is then nothing to announce.
                if (uri != null) {
                    val mediaScanIntent =
                        Intent("android.hardware.action.NEW_VIDEO", uri)
                    context?.sendBroadcast(mediaScanIntent)
                }
            }
            Toast.makeText(context, context?.getString(R.string.file_size_limit_reached), Toast.LENGTH_SHORT)
                .show()
        }
    }


    private fun updateFPSEvery16Millisecond() {
    }

    private fun setRecordingConfiguration() {
    }

    fun setModel(model: MainActivityViewModel) {
        this.model = model
    }

    /**
     * Marks a preview switch so the pause callback reopens the camera in the new mode.
     */
    fun switchCameraMode(durationMs: Long) {
        isPreviewSwitch = true
        pauseWithBlurryAnimation(durationMs)
    }

    /**
     * Asks the active manager for a bitmap of the current frame; inside that callback it shows the
     * frame on the transition overlay, pauses the camera and hides the overlay after durationMs.
     * With no active manager nothing happens.
     */
    fun pauseWithBlurryAnimation(durationMs: Long) {
        leiaCameraManager?.requestFrameAsBitmap { bmp: Bitmap? ->
            transitionRenderer.updateBitmap(bmp)
            HandlerUtils.runOnUiThread { transitionSurface?.visibility = View.VISIBLE }
            pauseCamera()
            // A background thread sleeps for the duration so the UI thread is not blocked; the
            // overlay is hidden through the UI-thread handler.
            Thread {
                Thread.sleep(durationMs)
                HandlerUtils.runOnUiThread { transitionSurface?.visibility = View.INVISIBLE }
            }.start()
        }
    }

    fun hideFocusRectangle() {
        focus_rectangle.visibility = View.GONE
    }

    /**
     * The flag is cleared before cancelling, and the cancel is sent only when a manual focus was
     * started.
     */
    fun cancelManualFocus() {
        if (isManualFocusEnabled) {
            isManualFocusEnabled = false
            leiaCameraManager!!.cancelManualFocus()
        }
    }

    /**
     * Supplies the overlay that pauseWithBlurryAnimation needs; transitionRenderer is lateinit, so
     * this must be called before any pause with animation.
     */
    fun setTransitionSurfaceAndRenderer(
        surface: TransitionSurfaceView,
        renderer: TransitionSurfaceRenderer
    ) {
        transitionRenderer = renderer
        transitionSurface = surface
    }

}
