/*
 * Pairs frames from a front colour camera with infrared and depth frames from a time-of-flight
 * camera by timestamp, and hands each pair to a listener, optionally through a stereo rectifier.
 * The nested SingleRgbCameraManager decodes and mirrors JPEG frames on the RGB side; the TOF side
 * flips its frames, and both streams feed timestamped queues. syncSolution picks how pairs form:
 * in mode 0 both queues fill and a polling thread matches their heads, while in modes 1 and 2 one
 * stream is queued under lock and each frame of the other stream searches it for the nearest
 * frame. openCamera and closeCamera stagger the two cameras with fixed delays.
 */
package com.welterex.camera;

import static android.graphics.Bitmap.Config.RGB_565;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.welterex.rectification.BitmapRectifier;
import com.welterex.rectification.model.StereoCalibrationData;
import com.welterex.rectification.util.StereoCalibrationDataLoader;
import com.welterex.utils.CameraGeneralHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance owns both camera managers and the pairing state below, which callbacks from both
 * cameras and, in mode 0, the sync thread read and write.
 */
public class FrontBitmapStereoCameraManager implements LeiaCameraBase {

    private final TofCameraManager mTofCameraManager;
    private final SingleRgbCameraManager mRgbCameraManager;
    private final OnFrontStereoImageAvailableListener onFrontStereoImageAvailableListener;
    private final Context context;
    private final Size rgbSize;
    /**
     * Read on every delivery in each mode; when true the three images pass through BitmapRectifier
     * before they reach the listener.
     */
    private boolean shouldRectify;

    /**
     * Candidate images picked by the nearest-timestamp search: the RGB field is used in mode 1,
     * the IR and depth fields in mode 2.
     */
    private Bitmap mCurrentRGBBitmap;
    private Bitmap mCurrentIRBitmap;
    private Bitmap mCurrentDepthBitmap;

    /**
     * FIFO buffers of timestamped frames: new frames go to the tail and every reader peeks or
     * polls the head. Mode 0 uses both, mode 1 only rgbQueue, mode 2 only tofQueue.
     */
    private final Queue<TimedBitmap> tofQueue = new LinkedList<>();
    private final Queue<TimedBitmap> rgbQueue = new LinkedList<>();
    /**
     * Cap checked before each offer: a queue at 34 entries is over 33, so its head is dropped
     * before the new frame is added, which keeps the size at 34 at most.
     */
    private static final int QUEUE_SIZE = 33;

    /**
     * Timestamp of the current candidate in modes 1 and 2; it stays 0 until the first candidate is
     * taken, and the listeners deliver nothing while it is 0.
     */
    private long mCurrentBitmapToRenderTimestamp;
    /**
     * Runs the mode 0 polling consumer; only scheduleConsumer starts it, and closeCamera quits it.
     */
    private final HandlerThread mTofRgbSyncThread = new HandlerThread("LeiaTofRgbSyncThread");
    /**
     * Last pair matched by a mode 0 pairing pass and delivered by the consumer; closeCamera clears
     * them.
     */
    private Bitmap curSyncedRgbBitmap;
    private Bitmap curSyncedDepthBitmap;
    private Bitmap curSyncedIRBitmap;
    private static final String TAG = FrontBitmapStereoCameraManager.class.getSimpleName();
    /**
     * Wall-clock milliseconds of the previous printFPS call.
     */
    private long lastTime = 0;
    /**
     * Set by each mode 0 pairing pass and true only when that pass matched a pair; the consumer
     * uses it both to decide delivery and to choose its next delay.
     */
    private boolean hasNewFrame = false;
    /**
     * Taken from the TOF frame of the matched pair, not from the RGB frame.
     */
    private long curSyncedTimestamp = 0;

    /**
     * Guards the queues and the candidate fields in modes 1 and 2; each camera callback holds it
     * while it queues or searches.
     */
    private Object lock = new Object();

    /**
     * TOF buffers of the latest pair in mode 0 or of the latest candidate in mode 2; in mode 1 the
     * listener gets the incoming TOF frame's own buffers instead.
     */
    private ByteBuffer curDepthByteBuffer;
    private ByteBuffer curIrByteBuffer;

    /**
     * Pairing strategy: 0 matches two queues on the consumer thread, 1 queues RGB frames and lets
     * each TOF frame search them, 2 queues TOF frames and lets each RGB frame search them. It is
     * checked on every frame and in openCamera.
     */
    private int syncSolution = 1;

    /**
     * Logs the millisecond gap since the previous call; lastTime starts at 0, so the first logged
     * gap is the whole wall-clock time.
     */
    private void printFPS() {
        final long currentTimestamp = System.currentTimeMillis();
        Log.d(TAG, "last time: " + (currentTimestamp - lastTime));
        lastTime = currentTimestamp;
    }

    /**
     * Polls the head of the queue the current mode buffers and makes it the candidate, along with
     * its timestamp; in mode 0 nothing happens. The caller must hold lock and have checked that
     * the queue is not empty, since poll would return null and the field reads would throw.
     */
    private void retrieveCurrentQueuePeekAsSyncedCandidate() {
        if (syncSolution == 2) {
            TimedBitmap timedBitmap = tofQueue.poll();
            mCurrentIRBitmap = timedBitmap.mainBitmap;
            mCurrentDepthBitmap = timedBitmap.secondBitmap;
            mCurrentBitmapToRenderTimestamp = timedBitmap.timestamp;
            curDepthByteBuffer = timedBitmap.depthBuffer;
            curIrByteBuffer = timedBitmap.irBuffer;
        } else if (syncSolution == 1) {
            TimedBitmap timedBitmap = rgbQueue.poll();
            mCurrentRGBBitmap = timedBitmap.mainBitmap;
            mCurrentBitmapToRenderTimestamp = timedBitmap.timestamp;
        }
    }


    /**
     * Falls back to 2304×1728 when no resolution is given, loads front stereo calibration for that
     * size and builds one rectifier that both frame listeners below share. The managers are
     * created last, and SingleRgbCameraManager starts its two threads as soon as it is
     * constructed.
     */
    @SuppressLint("Range")
    public FrontBitmapStereoCameraManager(Context context, @Nullable Size rgbResolution, OnFrontStereoImageAvailableListener onFrontStereoImageAvailableListener) {

        if (rgbResolution == null) {
            rgbResolution = new Size(2304, 1728);
        }

        this.context = context;
        this.onFrontStereoImageAvailableListener = onFrontStereoImageAvailableListener;
        this.rgbSize = rgbResolution;

        // The calibration and the rectifier are both sized to the colour resolution, not to the
        // TOF frame size.
        StereoCalibrationData tempCalibrationData = new StereoCalibrationDataLoader(context)
                .setFrontM1BackTrue().loadCalibrationData(false, rgbSize.getWidth(), rgbSize.getHeight());
        BitmapRectifier tempStereoRectifier = new BitmapRectifier(tempCalibrationData, new org.opencv.core.Size(rgbSize.getWidth(), rgbSize.getHeight()));

        // Receives each decoded, mirrored RGB frame on the image reader thread. Modes 0 and 1 only
        // queue it; in mode 2 it drives the search for the nearest TOF frame and, once a candidate
        // exists, the delivery.
        final OnBitmapAvailableInRealTime rgbCameraListener = (bitmap, timestamp) -> {
            if (syncSolution == 0) {
                updateQueues(null, null, null, null, bitmap, timestamp);
            } else if (syncSolution == 1) {
                synchronized (lock) {
                    updateQueues(null, null, null, null, bitmap, timestamp);
                }
            } else {
                synchronized (lock) {
                    // Each TOF frame older than this RGB frame becomes the candidate in turn, so
                    // the loop settles on the newest older one. The first frame that is not older
                    // is taken only if it is nearer: candidate 100, RGB 110 and head 115 give 5 <
                    // 10, so 115 is taken; a head at 125 gives 15, so 100 stays.
                    while (tofQueue.size() > 0) {
                        if (tofQueue.peek().timestamp < timestamp) {
                            retrieveCurrentQueuePeekAsSyncedCandidate();
                            continue;
                        } else {
                            long timeStampDiffFromPeekToCurrentRGBInQueue = Math.abs(tofQueue.peek().timestamp - timestamp);
                            long timeStampDiffFromCurrentTimestampToCurrentRendered = Math.abs(mCurrentBitmapToRenderTimestamp - timestamp);

                            if (timeStampDiffFromPeekToCurrentRGBInQueue < timeStampDiffFromCurrentTimestampToCurrentRendered) {
                                retrieveCurrentQueuePeekAsSyncedCandidate();
                            }
                            break;
                        }

                    }
                }

                // Once any candidate exists, every RGB frame is delivered, even when it reuses the
                // same TOF candidate; the timestamp passed on is the RGB frame's.
                if (mCurrentBitmapToRenderTimestamp > 0) {
                    if (shouldRectify) {
                        // The rectifier takes IR, RGB and depth, and its result list is passed on
                        // with element 2 as colour, 0 as IR and 1 as depth.
                        List<Bitmap> bitmaps = tempStereoRectifier.rectify(mCurrentIRBitmap, bitmap, mCurrentDepthBitmap);
                        onFrontStereoImageAvailableListener.onFrontStereoBitmapAvailable(bitmaps.get(2), bitmaps.get(0), bitmaps.get(1), curIrByteBuffer, curDepthByteBuffer, timestamp);
                    } else {
                        onFrontStereoImageAvailableListener.onFrontStereoBitmapAvailable(bitmap, mCurrentIRBitmap, mCurrentDepthBitmap, curIrByteBuffer, curDepthByteBuffer, timestamp);

                    }
                }
            }
        };

        // Open and close events need no action here.
        TofCameraManager.TofCameraStateListener tofCameraStateListener = new TofCameraManager.TofCameraStateListener() {
            @Override
            public void onTofCameraOpened() {

            }

            @Override
            public void onTofCameraClosed() {

            }

            @SuppressLint("Range")
            @Override
            public void onTofImageAvailable(Bitmap irBitmap, Bitmap depthBitmap, ByteBuffer irByteBuffer, ByteBuffer depthByteBuffer, long timestamp) {
                Matrix flipVerticalMatrix = new Matrix();
                flipVerticalMatrix.preScale(1, -1);
                Bitmap verticallyFlippedIrBitmap = irBitmap.copy(RGB_565, false);
                verticallyFlippedIrBitmap = Bitmap.createBitmap(verticallyFlippedIrBitmap, 0, 0, irBitmap.getWidth(), irBitmap.getHeight(), flipVerticalMatrix, true);

                Bitmap verticallyFlippedDepthBitmap = depthBitmap.copy(RGB_565, false);
                verticallyFlippedDepthBitmap = Bitmap.createBitmap(verticallyFlippedDepthBitmap, 0, 0, depthBitmap.getWidth() - 8, depthBitmap.getHeight() - 8, flipVerticalMatrix, true);

                // Mode 0 only queues the frame; mode 2 queues it under lock for RGB frames to
                // search; mode 1 searches rgbQueue with the same nearest-timestamp rule the RGB
                // listener uses, with the roles swapped.
                if (syncSolution == 0) {
                    updateQueues(irByteBuffer, depthByteBuffer, verticallyFlippedDepthBitmap, verticallyFlippedIrBitmap, null, timestamp);
                } else if (syncSolution == 2) {
                    synchronized (lock) {
                        updateQueues(irByteBuffer, depthByteBuffer, verticallyFlippedDepthBitmap, verticallyFlippedIrBitmap, null, timestamp);
                    }

                } else if (syncSolution == 1) {
                    synchronized (lock) {
                        while (rgbQueue.size() > 0) {
                            if (rgbQueue.peek().timestamp < timestamp) {
                                retrieveCurrentQueuePeekAsSyncedCandidate();
                                continue;
                            } else {
                                long timeStampDiffFromPeekToCurrentRGBInQueue = Math.abs(rgbQueue.peek().timestamp - timestamp);
                                long timeStampDiffFromCurrentTimestampToCurrentRendered = Math.abs(mCurrentBitmapToRenderTimestamp - timestamp);

                                if (timeStampDiffFromPeekToCurrentRGBInQueue < timeStampDiffFromCurrentTimestampToCurrentRendered) {
                                    retrieveCurrentQueuePeekAsSyncedCandidate();
                                }
                                break;
                            }

                        }
                    }

                    // Delivers this TOF frame's own images, buffers and timestamp alongside the
                    // RGB candidate, once a candidate exists.
                    if (mCurrentBitmapToRenderTimestamp > 0) {
                        if (shouldRectify) {
                            List<Bitmap> bitmaps = tempStereoRectifier.rectify(verticallyFlippedIrBitmap, mCurrentRGBBitmap, verticallyFlippedDepthBitmap);
                            onFrontStereoImageAvailableListener.onFrontStereoBitmapAvailable(bitmaps.get(2), bitmaps.get(0), bitmaps.get(1), irByteBuffer, depthByteBuffer, timestamp);
                        } else {
                            onFrontStereoImageAvailableListener.onFrontStereoBitmapAvailable(mCurrentRGBBitmap, verticallyFlippedIrBitmap, verticallyFlippedDepthBitmap, irByteBuffer, depthByteBuffer, timestamp);

                        }
                    }
                }
            }
        };

        // Created after both listeners exist; the RGB manager also gets the outer listener so it
        // can report a failed preview.
        mTofCameraManager = new TofCameraManager(context, tofCameraStateListener);
        mRgbCameraManager = new SingleRgbCameraManager(context, rgbCameraListener, rgbSize, onFrontStereoImageAvailableListener);
    }

    /**
     * Opens the RGB camera first and the TOF camera 200 ms later. new Handler() binds to the
     * calling thread's Looper, so this must be called on a thread that has one, such as the main
     * thread. In mode 0 the consumer starts right after the TOF open call.
     */
    @Override
    public void openCamera() {
        mRgbCameraManager.openCamera();
        Handler cameraInitHandler = new Handler();
        cameraInitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTofCameraManager.openCamera();
                if (syncSolution == 0) {
                    scheduleConsumer();
                }
            }
        }, 200);

    }

    /**
     * Drops the mode 0 pair, closes the TOF camera at once and the RGB camera 500 ms later through
     * a Handler on the calling thread, which therefore needs a Looper too. The sync thread is
     * asked to quit before the delayed RGB close runs.
     */
    @Override
    public void closeCamera() {
        curSyncedDepthBitmap = null;
        curSyncedRgbBitmap = null;
        curSyncedIRBitmap = null;
        mTofCameraManager.closeCamera();
        Handler closeHandler = new Handler();
        closeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRgbCameraManager.closeCamera();
            }
        }, 500);

        mTofRgbSyncThread.quitSafely();
    }

    /**
     * One queued frame: for TOF, mainBitmap is IR, secondBitmap is depth and both buffers are set;
     * for RGB, only mainBitmap and timestamp are set.
     */
    private class TimedBitmap {
        protected Bitmap mainBitmap;
        protected Bitmap secondBitmap;
        protected long timestamp;
        protected ByteBuffer irBuffer;
        protected ByteBuffer depthBuffer;

        protected TimedBitmap(Bitmap bitmap, long timestamp) {
            this.mainBitmap = bitmap;
            this.timestamp = timestamp;
        }
    }

    /**
     * Receives matched or rectified frames, and errors from the colour camera's session setup.
     */
    public interface OnFrontStereoImageAvailableListener {
        /**
         * Called on the thread that completed the pair: the image reader thread in mode 2, the
         * thread delivering the TOF frame in mode 1 and the sync thread in mode 0.
         */
        void onFrontStereoBitmapAvailable(Bitmap rgbBitmap, Bitmap irBitmap, Bitmap depthBitmap,
                                          ByteBuffer irByteBuffer, ByteBuffer depthByteBuffer, long timestamp);

        /** The colour camera's preview could not start, and that camera has been closed. */
        void onFrontStereoCameraError(Exception e);
    }

    /**
     * Link from SingleRgbCameraManager to the pairing logic, called once per decoded frame with
     * the camera timestamp.
     */
    protected interface OnBitmapAvailableInRealTime {
        void onBitmapAvailableInRealTime(Bitmap bitmap, long timestamp);
    }

    /**
     * Opens the front colour camera, streams JPEG frames into an ImageReader, decodes each frame,
     * mirrors it left to right and passes it on. Device callbacks run on one thread and image
     * decoding on another; both threads start in the constructor and are quit and joined in
     * closeCamera.
     */
    private static class SingleRgbCameraManager {
        private static final String TAG = SingleRgbCameraManager.class.getSimpleName();
        private final Context mContext;
        private final OnBitmapAvailableInRealTime mListener;
        private final OnFrontStereoImageAvailableListener mErrorListener;
        private final CameraManager mCameraManager;
        private CameraDevice mCamera;
        private final Handler mCameraHandler;
        /**
         * Both threads run at video priority because they carry the camera callbacks and the
         * per-frame decoding.
         */
        private HandlerThread mCameraThread = new HandlerThread("LeiaRgbCameraThread", Process.THREAD_PRIORITY_VIDEO);
        private HandlerThread mImageReaderThread = new HandlerThread("LeiaRgbImageReaderThread", Process.THREAD_PRIORITY_VIDEO);
        private CaptureRequest mPreviewRequest;
        private CaptureRequest.Builder mPreviewRequestBuilder;
        private CameraCaptureSession mSession;

        /**
         * Holds at most two JPEG images; each image is closed right after its frame is passed on.
         */
        private final ImageReader mImageReader;
        Matrix matrix = new Matrix();

        @SuppressLint("Range")
        public SingleRgbCameraManager(@NonNull Context context, @NonNull OnBitmapAvailableInRealTime listener, Size rgbSize,
                                      @NonNull OnFrontStereoImageAvailableListener errorListener) {
            mContext = context;
            mErrorListener = errorListener;
            mCameraThread.start();
            mCameraHandler = new Handler(mCameraThread.getLooper());
            mImageReaderThread.start();
            Handler imageReaderHandler = new Handler(mImageReaderThread.getLooper());
            mListener = listener;
            mCameraManager = (CameraManager) mContext.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

            mImageReader = ImageReader.newInstance(rgbSize.getWidth(), rgbSize.getHeight(), ImageFormat.JPEG, 2);

            // Mirrors horizontally about the image centre: x maps to width − x and y is unchanged.
            // At the default width of 2304, a pixel at x=100 lands at x=2204.
            matrix.postScale(-1, 1, rgbSize.getWidth() / 2f, rgbSize.getHeight() / 2f);

            // acquireLatestImage takes the newest image and closes older ones, so a slow listener
            // skips frames rather than falling behind; it returns null when none is ready. The
            // JPEG plane is copied to an array, decoded, mirrored and handed on synchronously, so
            // matching and rectification in mode 2 run on this thread.
            mImageReader.setOnImageAvailableListener(reader -> {
                final Image image = reader.acquireLatestImage();
                if (null != mListener && image != null) {
                    final long currentTimeStamp = image.getTimestamp();

                    final ByteBuffer buffer = image.getPlanes()[0].getBuffer();

                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);

                    Bitmap mirroredRgbBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    mListener.onBitmapAvailableInRealTime(mirroredRgbBitmap, currentTimeStamp);
                    // Because the image is closed only after the listener returns, one of the two
                    // reader slots stays busy during that work.
                    image.close();
                }
            }, imageReaderHandler);
        }

        @SuppressLint("Range")
        public void openCamera() {
            // Returns without opening when no front colour camera is found or the camera
            // permission is missing; the caller gets no report in either case.
            String id = CameraGeneralHelper.findFrontRgbCamera(mCameraManager);

            if (id == null) {
                Log.e(TAG, "can't find tof id");
                return;
            }
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            try {
                // Device state callbacks run on mCameraHandler.
                mCameraManager.openCamera(id, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {

                        // Stored before the session setup, which reads mCamera.
                        SingleRgbCameraManager.this.mCamera = camera;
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
                        // Closed before it is dropped, as after an error.
                        camera.close();
                        SingleRgbCameraManager.this.mCamera = null;
                    }

                    @SuppressLint("SwitchIntDef")
                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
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
                                break;
                        }
                        Log.e(TAG, "Camera " + id + msg);
                        camera.close();
                        SingleRgbCameraManager.this.mCamera = null;
                    }
                }, mCameraHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @SuppressLint("Range")
        private void setupCaptureSession() throws CameraAccessException {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            List<OutputConfiguration> outConfigurations = new ArrayList<>();

            final OutputConfiguration imageReaderOutputConfig = new OutputConfiguration(mImageReader.getSurface());
            outConfigurations.add(imageReaderOutputConfig);

            SessionConfiguration sessionConfiguration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outConfigurations, executor, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // Stores the session, then starts a repeating preview request that targets
                    // only the ImageReader, with continuous autofocus, auto exposure and auto
                    // white balance.
                    mSession = session;

                    try {

                        mPreviewRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                        mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                        // A 30–30 range asks for a fixed 30 fps, about 33 ms between frames.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(30, 30));
                        mPreviewRequest = mPreviewRequestBuilder.build();

                        // No capture callback is given, so frames arrive only through the
                        // ImageReader listener.
                        mSession.setRepeatingRequest(mPreviewRequest, null, mCameraHandler);
                    } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                        e.printStackTrace();
                        // A session without frames is of no use: the camera closes, as when the
                        // session can't be configured, and the caller is told.
                        session.getDevice().close();
                        mErrorListener.onFrontStereoCameraError(e);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // Closes the device without telling the listener, unlike a failure in
                    // onConfigured.
                    Log.e(TAG, "Tof Camera session configuration failed");
                    session.getDevice().close();
                }

                @Override
                public void onClosed(@NonNull CameraCaptureSession session) {
                    // Each session setup makes its own executor; it ends with the session.
                    executor.shutdown();
                }
            });
            // Only starts configuration; the session callbacks follow asynchronously on the
            // executor.
            mCamera.createCaptureSession(sessionConfiguration);
        }


        /**
         * Tears down in dependency order: the reader, then the session (repeating request,
         * in-flight captures, close), then the device, then both threads. Joining the threads
         * waits for callbacks already running on them to finish.
         */
        public void closeCamera() {
            mImageReader.close();
            if (null != mSession) {
                try {
                    mSession.stopRepeating();
                    mSession.abortCaptures();
                    mSession.close();
                    mSession = null;
                } catch (Exception e) {
                    Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                    e.printStackTrace();
                }
            }

            try {
                if (null != mCamera) {
                    mCamera.close();
                    mCamera = null;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error closing camera", t);
            }
            mCameraThread.quitSafely();
            mImageReaderThread.quitSafely();
            try {
                mCameraThread.join();
                mImageReaderThread.join();
                mCameraThread = null;
                mImageReaderThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mode 0 consumer: builds its own calibration and rectifier, starts the sync thread and posts
     * a runnable that reposts itself. Each run makes one pairing pass, delivers the pair if the
     * pass found one, then runs again after 30 ms following a delivery or 5 ms otherwise.
     */
    private void scheduleConsumer() {
        StereoCalibrationData tempCalibrationData = new StereoCalibrationDataLoader(context).setFrontM1BackTrue().loadCalibrationData(false, rgbSize.getWidth(), rgbSize.getHeight());
        BitmapRectifier tempStereoRectifier = new BitmapRectifier(tempCalibrationData, new org.opencv.core.Size(rgbSize.getWidth(), rgbSize.getHeight()));
        mTofRgbSyncThread.start();
        Handler tofRGBThreadHandler = new Handler(mTofRgbSyncThread.getLooper());
        Runnable runnable = new Runnable() {
            @SuppressLint("Range")
            @Override
            public void run() {

                // All-null arguments select the pairing branch of updateQueues.
                updateQueues(null, null, null, null, null, 0);

                // Depth is not checked; a pair goes out with whatever depth bitmap its TOF frame
                // carried.
                if (curSyncedRgbBitmap != null && curSyncedIRBitmap != null && hasNewFrame) {
                    if (shouldRectify) {
                        List<Bitmap> bitmaps = tempStereoRectifier.rectify(curSyncedIRBitmap, curSyncedRgbBitmap, curSyncedDepthBitmap);
                        onFrontStereoImageAvailableListener.onFrontStereoBitmapAvailable(bitmaps.get(2), bitmaps.get(0),
                                bitmaps.get(1), curIrByteBuffer, curDepthByteBuffer, curSyncedTimestamp);
                    } else {
                        printFPS();
                        onFrontStereoImageAvailableListener.onFrontStereoBitmapAvailable(curSyncedRgbBitmap,
                                curSyncedIRBitmap, curSyncedDepthBitmap, curIrByteBuffer, curDepthByteBuffer, curSyncedTimestamp);
                    }
                }
                // Reposts on the same handler, so the loop continues until the sync thread's
                // looper quits.
                tofRGBThreadHandler.postDelayed(this::run, hasNewFrame ? 30 : 5);
            }
        };
        tofRGBThreadHandler.post(runnable);
    }

    /**
     * Has three roles chosen by its arguments: a non-null IR bitmap queues a TOF frame, otherwise
     * a non-null RGB bitmap queues a colour frame, otherwise it runs one pairing pass. Depth and
     * buffers are stored only with an IR bitmap.
     */
    private void updateQueues(ByteBuffer irByteBuffer, ByteBuffer depthByteBuffer, Bitmap verticallyFlippedDepthBitmap, Bitmap verticallyFlippedIrBitmap, Bitmap rgbBitmap, long timestamp) {

        if (verticallyFlippedIrBitmap != null) {
            // Drops the oldest TOF frame when the queue is over the cap, before adding the new
            // one.
            if (tofQueue.size() > QUEUE_SIZE) {
                tofQueue.poll();
            }

            final TimedBitmap timedBitmap = new TimedBitmap(verticallyFlippedIrBitmap, timestamp);
            timedBitmap.secondBitmap = verticallyFlippedDepthBitmap;
            timedBitmap.depthBuffer = depthByteBuffer;
            timedBitmap.irBuffer = irByteBuffer;
            tofQueue.offer(timedBitmap);

        } else if (rgbBitmap != null) {
            if (rgbQueue.size() > QUEUE_SIZE) {
                rgbQueue.poll();
            }

            final TimedBitmap timedBitmap = new TimedBitmap(rgbBitmap, timestamp);
            rgbQueue.offer(timedBitmap);
        } else {
            // Reset first, so a pass that finds no pair reports none.
            hasNewFrame = false;
            // Compares the heads: when they are more than 33,000,000 apart (33 ms in
            // Image.getTimestamp's nanoseconds), the older head is dropped and the heads are
            // compared again. Example: RGB at 1,000,000,000 and TOF at 1,040,000,000 differ by
            // 40,000,000, so the RGB head is dropped; a next RGB head at 1,033,000,000 differs by
            // 7,000,000 and is paired. Each pass takes at most one pair.
            while (rgbQueue.size() > 0 && tofQueue.size() > 0) {
                TimedBitmap currentRgbBitmap = rgbQueue.peek();
                TimedBitmap currentTofBitmap = tofQueue.peek();

                long timeInterval = Math.abs(currentRgbBitmap.timestamp - currentTofBitmap.timestamp);
                if (timeInterval > 33000000) {
                    if (currentRgbBitmap.timestamp < currentTofBitmap.timestamp) {
                        rgbQueue.poll();
                    } else {
                        tofQueue.poll();
                    }
                    continue;
                }
                // Both heads are consumed, and the pair's timestamp and buffers come from the TOF
                // frame.
                curSyncedRgbBitmap = rgbQueue.poll().mainBitmap;
                currentTofBitmap = tofQueue.poll();
                curSyncedIRBitmap = currentTofBitmap.mainBitmap;
                curSyncedDepthBitmap = currentTofBitmap.secondBitmap;
                curSyncedTimestamp = currentTofBitmap.timestamp;
                curDepthByteBuffer = currentTofBitmap.depthBuffer;
                curIrByteBuffer = currentTofBitmap.irBuffer;
                hasNewFrame = true;
                break;
            }
        }
    }

    /**
     * Read at each delivery, so the change applies from the next pair.
     */
    public void setShouldRectify(boolean shouldRectify) {
        this.shouldRectify = shouldRectify;
    }
}
