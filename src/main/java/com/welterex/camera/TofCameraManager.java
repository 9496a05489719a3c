/*
 * Drives a time-of-flight camera through camera2 and a native depth engine (TSJniUtil), and
 * delivers IR and depth frames to a listener. The constructor starts the engine with a calibration
 * file, asking the eye-tracking service for that file if it is absent from the external cache.
 * openCamera loads the engine's register settings, opens the device on its own handler thread and
 * builds a session whose only output is an ImageReader. Each time the capture queue drains, one
 * more single capture is issued. The reader thread runs every frame through the engine, which
 * feeds exposure registers back through the register patcher. Volatile flags shared across the
 * caller, session and reader threads decide when the loop stops, restarts or closes.
 */
package com.welterex.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.selvaria.eyetrackingservice.EyeTrackingServiceManager;
import com.welterex.utils.CamRegisterPatcher;
import com.welterex.utils.CameraGeneralHelper;
import com.thundersoft.TSJniUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TofCameraManager implements LeiaCameraBase{
    private final static String TAG = TofCameraManager.class.getSimpleName();

    /**
     * Field of view passed to the engine both at construction and when openCamera restarts it
     * after a user close.
     */
    private final static int sTofHorizontalFov = 73;
    private final static int sTofVerticalFov = 53;
    private final static int sCamIntrinsicMatLen = 9;
    private final static int[] FRAME_RATES = {3, 5, 10, 15, 20, 25, 30};

    /**
     * Row stride handed to the engine and used to size the output buffers: 496 * 248 = 123,008
     * bytes each.
     */
    private final static int sTofRowStride = 496;
    /**
     * Frame size used by the engine, the ImageReader and both output bitmaps, so all four stay in
     * step.
     */
    private final static int sWidth = 328;
    private final static int sHeight = 248;
    private final static float sTofPixStride = 1.5f;

    /**
     * A capture result carrying this value leaves the last stored temperature unchanged.
     */
    private final static int sTemperatureInvalid = 179;

    /**
     * Held while a frame is processed and the shared bitmaps and buffers are refilled, so
     * processing steps of two frames never interleave.
     */
    private final Object mLockTofFrame = new Object();
    private final Context mContext;
    private final CameraManager mCameraManager;
    /**
     * Taken before the device is opened, with a 2 s timeout, and released in each device callback.
     */
    private final Semaphore mCameraLock = new Semaphore(1);

    /**
     * CAMERA HANDLER THREAD
     */
    private HandlerThread mCameraThread;
    private HandlerThread mImageReaderThread;

    /**
     * CAMERA & SESSION
     */
    private Handler mCameraHandler;
    private ImageReader mImageReader;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder requestBuilder;


    private final CamRegisterPatcher mRegisterPatcher = new CamRegisterPatcher();
    private TofCameraStateListener mListener;

    /**
     * Reused for every frame: the listener gets the same objects each time, refilled in place
     * under mLockTofFrame.
     */
    private final Bitmap mIrBitmap = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
    private final Bitmap mDepthBitmap = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
    private final ByteBuffer mDepthBuffer = ByteBuffer.allocateDirect(sTofRowStride * sHeight);
    private final ByteBuffer mIRBuffer = ByteBuffer.allocateDirect(sTofRowStride * sHeight);

    private int mTemperatureHigh;
    private int mTemperatureLow;

    /**
     * Vendor result key read in captureCallback; the packed value becomes the two temperature
     * bytes that processAndCheckStatus passes to the engine.
     */
    private final CaptureResult.Key<Integer> mTempResKey = new CaptureResult.Key<>("org.opnous.tof.compensation.TofTempCompensation", Integer.class);

    /**
     * Reused for each frame's exposure data and cleared before every fetch so the engine writes
     * from the start.
     */
    private final ByteBuffer aeByteBuffer = ByteBuffer.allocateDirect(400);

    /**
     * Index 6 is 30 fps, which matches the starting fpsTime of 33 ms (1000 / 30, truncated).
     */
    private int curFrameRateIdx = 6;

    /**
     * Stores the temperature reported by each capture. For example, 0x1A2B gives a high byte of
     * 0x1A (26) and a low byte of 0x2B (43).
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Integer val = result.get(mTempResKey);
            if (val != null && val != sTemperatureInvalid) {
                mTemperatureHigh = (val & 0xFFFF) >> 8;
                mTemperatureLow = val & 0xFF;
            }
        }
    };

    // Set and read on the caller's, the session executor's and the reader's threads.
    private volatile boolean isInternalRestarting = false;
    private volatile boolean isChangingFrameRate = false;
    private volatile boolean isCameraOpen = false;
    private volatile boolean isBeingClosedByUser = false;
    /**
     * Delay between captures for the ticker in startPreviewFPSControlledByWorkerThread, recomputed
     * by changeFrameRate.
     */
    private long fpsTime = 33;

    /**
     * Delegates the depth lookup at pixel (x, y) of the given buffer to the engine.
     */
    public static int getDepthInMm(ByteBuffer readOnlyBuffer, int x, int y) {
        return TSJniUtil.opnousTofGetCroodDepthValue(readOnlyBuffer, x, y);
    }

    /**
     * The engine fills a 50-byte buffer. Nine little-endian floats are read from byte offset 1
     * onward (offsets 1, 5, …, 33), which fits inside the 50 bytes. Absolute gets leave the buffer
     * position unchanged.
     */
    public static float[] getIntrinsicParams() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(50);
        TSJniUtil.opnousTofGetCamParams(buffer);
        float[] intrinsic = new float[sCamIntrinsicMatLen];
        for (int i = 0; i < sCamIntrinsicMatLen; ++i) {
            intrinsic[i] = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat(i * Float.BYTES + 1);
        }

        return intrinsic;
    }

    /**
     * Throws if the app has no external cache directory. The engine is started here once; after a
     * user close, openCamera starts it again.
     */
    public TofCameraManager(Context context, TofCameraStateListener listener) {
        mContext = context;
        mListener = listener;
        mCameraManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

        String absolutePath = Objects.requireNonNull(context.getApplicationContext().getExternalCacheDir()).getAbsolutePath();
        EyeTrackingServiceManager eyeTrackingServiceManager =
                EyeTrackingServiceManager.getManagerInstance(context);
        File calibrationFile = new File(absolutePath + "/opnous_tof_flash.bin");
        if (!calibrationFile.exists()) {
            eyeTrackingServiceManager.getCaliFile(absolutePath);
            Log.d(TAG, absolutePath);
        }
        TSJniUtil.opnousTofInit(sWidth, sHeight, sTofRowStride, sTofPixStride, absolutePath + "/opnous_tof_flash.bin");
        TSJniUtil.opnousTofSetHorizontalFov(sTofHorizontalFov);
        TSJniUtil.opnousTofSetVerticalFov(sTofVerticalFov);
    }

    /**
     * Steps cyclically through FRAME_RATES and only raises a flag. The registers change later, in
     * onCaptureQueueEmpty. For example, from index 6 (30 fps) the index wraps to 0, the method
     * returns 3, and fpsTime becomes 1000 / 3 = 333 ms.
     */
    public int changeFrameRate() {
        curFrameRateIdx++;
        curFrameRateIdx %= FRAME_RATES.length;

        fpsTime = 1000L / FRAME_RATES[curFrameRateIdx];

        isChangingFrameRate = true;
        return FRAME_RATES[curFrameRateIdx];
    }

    /**
     * Rejects null here, while the frame path still checks its own copy for null.
     */
    public void setCameraListener(TofCameraStateListener cameraListener) {
        mListener = Objects.requireNonNull(cameraListener);
    }

    /**
     * Builds a manual request aimed at the reader surface, applies the patcher's pending
     * registers, and submits one capture.
     */
    private void startPreview() {
        try {
            requestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL);
            requestBuilder.addTarget(mImageReader.getSurface());
            mRegisterPatcher.setFrameRegis(requestBuilder);
            mSession.capture(requestBuilder.build(), captureCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.e(TAG, "capture error" + e.toString());
        }
    }

    /**
     * Each call makes a new single-thread executor and a new ImageReader with its own thread, so a
     * restart through onClosed gets fresh ones.
     */
    private void setupCaptureSession() throws CameraAccessException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        List<OutputConfiguration> outputConfigurationList = new ArrayList<>(); // preview surface

        setupImageReader();
        outputConfigurationList.add(new OutputConfiguration(mImageReader.getSurface()));
        SessionConfiguration sessionConfig = new SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                outputConfigurationList,
                executor,
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // The session is stored before the first capture, because
                        // initiateNextCapture uses mSession.
                        mSession = session;
                        // The request is built only once per session; each later capture reuses it
                        // after the patcher updates its registers.
                        setupPreviewRequest();
                        initiateNextCapture();
                        mListener.onTofCameraOpened();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log.e(TAG, "Tof Camera session configuration failed");
                        session.getDevice().close();
                        mSession = null;
                    }

                    @Override
                    public void onClosed(CameraCaptureSession session) {
                        // Each session setup makes its own executor; it ends with the session.
                        executor.shutdown();
                    }

                    @Override
                    public void onCaptureQueueEmpty(CameraCaptureSession session) {
                        mSession = session;
                        if (isChangingFrameRate) {
                            // The engine writes the register block for the new rate into a fresh
                            // 400-byte buffer.
                            ByteBuffer regSetting = ByteBuffer.allocateDirect(400);
                            TSJniUtil.opnousTofSetFrameRate(FRAME_RATES[curFrameRateIdx], regSetting);

                            StringBuilder logBuilder = new StringBuilder();
                            logBuilder.append("FPS " + FRAME_RATES[curFrameRateIdx] + ": [");
                            // Logs the first 50 bytes in hex.
                            for (int index = 0; index < 50; index++) {
                                logBuilder.append(String.format("%02X ", regSetting.get(index))).append(" ");
                            }
                            logBuilder.append(']');
                            Log.d(TAG, "fps_reg: " + logBuilder);
                            // Queues the frame-rate registers with true as the second argument,
                            // unlike the exposure and open-time loads, which pass false. The flag
                            // is cleared only after the registers are queued.
                            mRegisterPatcher.loadSettings(regSetting, true);
                            isChangingFrameRate = false;
                        }
                        initiateNextCapture();
                    }
                }
        );
        mCamera.createCaptureSession(sessionConfig);
    }

    /**
     * Same request setup as startPreview but without submitting a capture; onConfigured submits
     * through initiateNextCapture.
     */
    private void setupPreviewRequest() {
        try {
            requestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL);
            requestBuilder.addTarget(mImageReader.getSurface());
            mRegisterPatcher.setFrameRegis(requestBuilder);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Log.e(TAG, "capture error" + e.toString());
        }
    }

    /**
     * Returns false once a user close or an internal restart is pending. In that case it closes
     * the session and the device, which leads to the device's onClosed. Otherwise it applies the
     * patcher's queued registers to the shared builder and submits one capture, returning true.
     */
    private boolean initiateNextCapture() {
        if (isBeingClosedByUser || isInternalRestarting) {
            try {
                mSession.close();
                mCamera.close();
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                e.printStackTrace();
            }
            return false;
        }

        mRegisterPatcher.setFrameRegis(requestBuilder);
        try {
            mSession.capture(requestBuilder.build(), captureCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Posts a ticker that captures and then re-posts itself every fpsTime ms, stopping the first
     * time initiateNextCapture returns false.
     */
    private void startPreviewFPSControlledByWorkerThread() {
        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (initiateNextCapture()) {
                    mCameraHandler.postDelayed(this::run, fpsTime);
                }
            }
        };

        mCameraHandler.post(ticker);
    }

    /**
     * Passes the latest stored temperature to the engine before processing. Only when processing
     * returns 0 does it fetch exposure data, and only when that fetch also returns 0 is the data
     * queued for the next capture. It returns the engine's start status, which the reader listener
     * treats as 0 = usable frame and 1 = restart needed.
     */
    private int processAndCheckStatus(ByteBuffer depthBuffer) {
        TSJniUtil.opnousTofSetTempOffset(mTemperatureHigh, mTemperatureLow);

        if (TSJniUtil.opnousTofProccess(depthBuffer) == 0) {
            aeByteBuffer.clear();
            if (TSJniUtil.opnousTofGetAeData(aeByteBuffer) == 0) {
                mRegisterPatcher.loadSettings(aeByteBuffer, false);
            }
        }

        return TSJniUtil.opnousTofGetTofStartStatus();
    }

    private void setupImageReader() {
        mImageReaderThread = new HandlerThread("LeiaImageReaderThread", Process.THREAD_PRIORITY_VIDEO);
        mImageReaderThread.start();
        Handler imageReaderHandler = new Handler(mImageReaderThread.getLooper());

        // RAW_PRIVATE output at the engine's frame size.
        mImageReader = ImageReader.newInstance(
                sWidth,
                sHeight,
                ImageFormat.RAW_PRIVATE,
                2 // up to 2 images can be held at the same time
        );

        mImageReader.setOnImageAvailableListener(reader -> {
            // Frames are ignored while a restart, a close or a not-yet-opened device is in
            // progress.
            if (isInternalRestarting || !isCameraOpen || isBeingClosedByUser) return;

            // Takes the newest frame, so older queued frames are dropped when processing falls
            // behind.
            Image img = reader.acquireLatestImage();
            if (img == null) {
                return;
            }
            long tm = img.getTimestamp();
            ByteBuffer originalDepthBuffer = img.getPlanes()[0].getBuffer();
            synchronized (mLockTofFrame) {
                if (originalDepthBuffer != null) {
                    int status = processAndCheckStatus(originalDepthBuffer);
                    // A non-zero status drops the frame. Status 1 outside a user close also starts
                    // an internal restart: the flag makes the next initiateNextCapture close the
                    // session and device, and onClosed then reopens the camera.
                    if (status != 0) {
                        img.close();
                        if (!isBeingClosedByUser && status == 1) {
                            isInternalRestarting = true;
                            // The reader is closed from inside its own listener; the restart
                            // creates a new one in setupCaptureSession.
                            reader.discardFreeBuffers();
                            reader.close();
                        }
                        return;
                    }

                    // Copies the processed results into the shared bitmaps and buffers; passing
                    // mDepthBuffer as the first argument of the bitmap call is required by the
                    // engine call.
                    TSJniUtil.opnousTofGetDepthBitmap(mDepthBuffer, mDepthBitmap, 1);
                    TSJniUtil.opnousTofGetDepthBuffer(mDepthBuffer);
                    TSJniUtil.opnousTofGetIRBitmap(mIrBitmap);
                    TSJniUtil.opnousTofGetIRBuffer(mIRBuffer);

                    // The listener is copied to a local first, so a concurrent setCameraListener
                    // cannot change it between the null check and the call.
                    TofCameraStateListener listener = mListener;
                    if (listener != null) {
                        listener.onTofImageAvailable(mIrBitmap, mDepthBitmap, mIRBuffer, mDepthBuffer, tm);
                    }

                    // Resets only the position and limit of the image's plane buffer before the
                    // image is closed.
                    originalDepthBuffer.clear();
                }
            }
            img.close();
        }, /*handler*/ imageReaderHandler);
    }

    /**
     * Returns early if the device is already open, no TOF camera id is found, or camera permission
     * is missing. The last two checks come after any engine restart and do not undo it.
     */
    @Override
    public void openCamera() {
        if (isCameraOpen) {
            Log.e(TAG, "Camera is already open");
            return;
        }
        if (isBeingClosedByUser) {
            // The user's last close ended the depth engine in onClosed; it starts again as in the
            // constructor.
            isBeingClosedByUser = false;
            TSJniUtil.opnousTofInit(sWidth, sHeight, sTofRowStride, sTofPixStride,
                    Objects.requireNonNull(mContext.getApplicationContext().getExternalCacheDir()).getAbsolutePath() + "/opnous_tof_flash.bin");
            TSJniUtil.opnousTofSetHorizontalFov(sTofHorizontalFov);
            TSJniUtil.opnousTofSetVerticalFov(sTofVerticalFov);
        }
        String id = CameraGeneralHelper.findTofCamera(mCameraManager);
        if (id == null) {
            Log.e(TAG, "Can't find tof id");
            return;
        }
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "No camera permission");
            return;
        }

        TSJniUtil.opnousTofSetDepthCorrectOn(1);

        // Queued register writes left over from an earlier session are dropped before the engine's
        // base settings are loaded.
        ByteBuffer regSettings = ByteBuffer.allocateDirect(400);
        TSJniUtil.opnousTofGetRegSettings(regSettings);
        mRegisterPatcher.mRegisterQueue.clear();
        mRegisterPatcher.loadSettings(regSettings, false);

        // A new camera thread is made on each open; the device's onClosed quits it.
        mCameraThread = new HandlerThread("LeiaTofCameraThread", Process.THREAD_PRIORITY_VIDEO);
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
        try {
            // A timeout throws out of openCamera. An interrupt is only logged, and the open goes
            // ahead without the permit.
            if (!mCameraLock.tryAcquire(2000, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Camera access time out");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            mCameraManager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // Clearing isInternalRestarting here lets the reader listener accept frames
                    // again after a restart.
                    isCameraOpen = true;
                    isInternalRestarting = false;
                    mCameraLock.release();
                    mCamera = camera;
                    try {
                        setupCaptureSession();
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "failed to setup capture session");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    Log.w(TAG, "Camera" + id + "has been disconnected");
                    // Closing the device hands it back and leads to onClosed, which quits the
                    // threads.
                    mCameraLock.release();
                    // Closed, so that the camera is let go of and onClosed ends the threads.
                    camera.close();
                    mCamera = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    // The error code is mapped only to a log message; each error is handled the
                    // same way, by closing the device.
                    mCameraLock.release();
                    String msg;
                    switch (error) {
                        case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                            msg = "Fatal (device)";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                            msg = "Device disabled";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                            msg = "Camera in use";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                            msg = "Fatal (service)";
                            break;
                        case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                            msg = "Maximum camera in use";
                            break;
                        default:
                            msg = "Unknown";
                    }
                    Log.e(TAG, "Camera " + id + msg);
                    camera.close();
                    mCamera = null;
                }

                @Override
                public void onClosed(@NonNull CameraDevice camera) {
                    Log.i(TAG, "Tof camera closed");
                    mCameraLock.release();
                    mCameraThread.quit();
                    mImageReaderThread.quit();
                    isCameraOpen = false;
                    mCamera = null;

                    if (isBeingClosedByUser) {
                        mImageReader.close();
                        TSJniUtil.opnousTofTerm();
                        mListener.onTofCameraClosed();
                    } else if (isInternalRestarting) {
                        openCamera();
                    }
                }
            }, /*handler*/ mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets the flag. The session and device close on the next initiateNextCapture call, and
     * onTofCameraClosed follows from the device's onClosed.
     */
    @Override
    public void closeCamera() {
        isBeingClosedByUser = true;
    }

    /**
     * Receives open, close and frame events. onTofImageAvailable runs on the image reader thread
     * with the shared bitmaps and buffers, which the next frame overwrites.
     */
    public interface TofCameraStateListener {
        void onTofCameraOpened();

        void onTofCameraClosed();

        void onTofImageAvailable(Bitmap irBitmap, Bitmap depthBitmap, ByteBuffer irBuffer, ByteBuffer depthBuffer, long timeStamp);
    }
}
