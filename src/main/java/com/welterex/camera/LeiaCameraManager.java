/*
 * Runs one or two camera2 devices on a private HandlerThread and routes their frames through GL
 * renderers into a given output Surface, with optional still capture and video recording.
 * openCamera starts the thread and posts start. start builds a Stream per camera id (a
 * SurfaceTexture, its Surface and a JPEG ImageReader), can put the stabiliser between camera and
 * texture, creates the preview renderer and opens each device. Each device then gets a session and
 * a repeating preview request, and onCameraOpened fires once every session is configured. Each new
 * frame runs drawFrame, public methods hand camera work to the thread through postToCamera, and
 * stop releases everything there before ending the thread.
 */
package com.welterex.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import com.melnozo.vstab.NativeBridge;
import com.selvaria.leiacam.opengl.SingleViewRenderer;
import com.selvaria.leiacam.opengl.TwoViewRearStereoRenderer;
import com.welterex.rectification.PreviewRenderMode;
import com.welterex.rectification.RectifierFrameAccessBase;
import com.welterex.rectification.renders.LeiaCameraRender;
import com.welterex.utils.CameraGeneralHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The app's camera: the rear stereo pair (main camera on the right, aux on the left) or the
 * front colour camera, on camera2. Camera frames go through the rectifying renderers into the
 * output Surface, still photos through JPEG readers, and video through a MediaRecorder fed by a
 * renderer of its own (side by side when stereo). With EIS on (video) the stream passes through
 * the stabiliser first.
 */
public class LeiaCameraManager implements LeiaCameraBase {
    private static final String TAG = "LeiaCameraManager";
    /** The camera stream size: the size the calibration is made for. */
    private static final Size STREAM_SIZE = new Size(1920, 1440);
    /** Recordings roll over to the next file before the 4 GB limit of their file system. */
    static final long MAX_FILE_SIZE = 3_900_000_000L;

    /**
     * REAR_STEREO uses two streams and the stereo renderer; FRONT_RGB uses one stream and the
     * single-view renderer.
     */
    public enum CameraType { REAR_STEREO, FRONT_RGB }

    /**
     * Callbacks run on the camera thread, with one exception: onPhotoCaptureFailed runs on the
     * caller's thread when takePhoto finds the camera not open.
     */
    public interface LeiaCameraStateListener {
        void onCameraOpened(CameraType cameraType);

        void onCameraPaused(CameraType cameraType);

        /**
         * Called once per start, with the SurfaceTexture timestamp of the first stream's frame.
         */
        void onCameraFirstFrameRendered(long timestamp);

        /** Front: one photo; rear: [0] the right (main) view, [1] the left (aux) view. */
        void onPhotosAvailable(List<Bitmap> photos, long timestamp, List<byte[]> bytes);

        /**
         * failureCode is a CaptureFailure reason. REASON_ERROR also covers failures that are not
         * capture failures: camera not open, a photo already pending, or a JPEG that fails to
         * decode.
         */
        void onPhotoCaptureFailed(int failureCode);
    }

    /**
     * previewRequest and applyFlash read these settings each time they build a request. The
     * manager keeps its own copy, so a later change to the caller's object has no effect until
     * updatePreviewConfiguration is called again.
     */
    public static class PreviewConfiguration {
        /** Flash modes: off, torch, auto, on. */
        public static final int FLASH_OFF = 0;
        public static final int FLASH_TORCH = 1;
        public static final int FLASH_AUTO = 2;
        public static final int FLASH_ON = 3;

        /**
         * Values other than the four constants are handled by applyFlash as FLASH_OFF.
         */
        private int flashMode = FLASH_OFF;
        private PreviewRenderMode previewRenderMode = PreviewRenderMode.MAIN;
        private boolean faceDetection;
        /**
         * Also chooses the record template, continuous-video focus and the stabiliser path, so
         * changing it rebuilds the streams.
         */
        private boolean eisOn;

        public void setFlashMode(int flashMode) {
            this.flashMode = flashMode;
        }

        public int getFlashMode() {
            return flashMode;
        }

        public void setPreviewRenderMode(PreviewRenderMode previewRenderMode) {
            this.previewRenderMode = previewRenderMode;
        }

        public PreviewRenderMode getPreviewRenderMode() {
            return previewRenderMode;
        }

        public void setFaceDetection(boolean faceDetection) {
            this.faceDetection = faceDetection;
        }

        public boolean isFaceDetection() {
            return faceDetection;
        }

        public void setEISOn(boolean eisOn) {
            this.eisOn = eisOn;
        }

        public boolean isEISOn() {
            return eisOn;
        }

        /**
         * Copies the four settings into a new object, so the manager's copy does not follow later
         * changes to the caller's object.
         */
        PreviewConfiguration copy() {
            PreviewConfiguration copy = new PreviewConfiguration();
            copy.flashMode = flashMode;
            copy.previewRenderMode = previewRenderMode;
            copy.faceDetection = faceDetection;
            copy.eisOn = eisOn;
            return copy;
        }
    }

    /**
     * The setters keep at most one of recordingFileUri and recordingFilePath set; startRecording
     * uses the Uri when it is set and the path otherwise.
     */
    public static class RecordingConfiguration {
        /**
         * Per view: a stereo recording encodes two views side by side, so 1920x1200 becomes
         * 3840x1200.
         */
        private Size resolution = new Size(1920, 1200);
        private boolean stereoRecording;
        private MediaRecorder.OnInfoListener onInfoListener;
        private Uri recordingFileUri;
        private String recordingFilePath;

        public void setResolution(Size resolution) {
            this.resolution = resolution;
        }

        public void setStereoRecording(boolean stereoRecording) {
            this.stereoRecording = stereoRecording;
        }

        public void setOnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
            this.onInfoListener = onInfoListener;
        }

        /** Records to this content Uri (and no longer to a path). */
        public RecordingConfiguration setRecordingFileURI(Uri uri) {
            recordingFileUri = uri;
            recordingFilePath = null;
            return this;
        }

        /** Records to this file (and no longer to a Uri). */
        public RecordingConfiguration setRecordingFilePath(String path) {
            recordingFilePath = path;
            recordingFileUri = null;
            return this;
        }
    }

    /**
     * hdr selects the HDR scene mode and mfnr high-quality noise reduction. shutterSoundPlayer,
     * when set, is started once for each takePhoto that passes the pending check on the camera
     * thread.
     */
    public static class PhotoTakingConfiguration {
        private boolean hdr;
        private boolean mfnr;
        private MediaPlayer shutterSoundPlayer;

        public void setIsHDR(boolean hdr) {
            this.hdr = hdr;
        }

        public void setIsMFNR(boolean mfnr) {
            this.mfnr = mfnr;
        }

        public void setShutterSoundPlayer(MediaPlayer shutterSoundPlayer) {
            this.shutterSoundPlayer = shutterSoundPlayer;
        }
    }

    /** One camera of the manager, streaming into a texture of its own. */
    private class Stream {
        final String id;
        /**
         * Sensor active array, read in openDevice; tap-to-focus regions are mapped into its
         * coordinates.
         */
        Rect activeArray;
        /**
         * Set in onOpened; null until the device has opened.
         */
        CameraDevice device;
        CameraCaptureSession session;
        SurfaceTexture texture;
        /**
         * The camera's target: the texture's Surface, or with EIS the stabiliser's input, whose
         * output is the texture's Surface.
         */
        Surface cameraSurface;
        ImageReader jpegReader;
        /**
         * JPEG bytes of the pending photo. It stays null until this stream's image arrives, which
         * lets onPhoto wait for all streams.
         */
        byte[] photo;
        /**
         * Image timestamp of this stream's photo; only the first stream's value is reported.
         */
        long photoTimestamp;

        Stream(String id) {
            this.id = id;
        }
    }

    private final Context context;
    private final CameraType cameraType;
    private final Surface outputSurface;
    private final LeiaCameraStateListener listener;
    private final CameraManager cameraManager;
    /**
     * Guards only thread and handler, which openCamera and stop swap from any thread.
     */
    private final Object lock = new Object();
    private PreviewConfiguration previewConfiguration = new PreviewConfiguration();
    private HandlerThread thread;
    /**
     * Volatile so other threads see stop clear it; null means the camera is not open.
     */
    private volatile Handler handler;
    /**
     * Index 0 is the first camera id, the one that focus, photo timestamps and the first-frame
     * timestamp use. Replaced, never cleared, so a late callback holding an old Stream fails
     * streams.contains.
     */
    private List<Stream> streams = new ArrayList<>();
    private LeiaCameraRender renderer;
    /**
     * Non-null only while recording; drawn after the preview renderer on every frame.
     */
    private LeiaCameraRender recordingRenderer;
    private MediaRecorder recorder;
    private ParcelFileDescriptor recordingFile;
    /**
     * Counts sessions configured since the last start; onCameraOpened fires when it reaches the
     * stream count.
     */
    private int configuredSessions;
    /**
     * False from releaseCameras or stop until the next start; camera callbacks check it to drop
     * work for streams being torn down.
     */
    private volatile boolean running;
    /** Whether the open streams pass through the stabiliser. */
    private boolean stabilised;
    private boolean firstFrameRendered;
    /**
     * True from takePhoto until every stream's photo arrives, failPhoto runs or the cameras are
     * released.
     */
    private boolean photoPending;
    /**
     * Manual focus rectangle in active-array coordinates. While set, preview requests use AUTO
     * focus on it instead of continuous focus.
     */
    private Rect focusRegion;

    public LeiaCameraManager(Context context, CameraType cameraType, Surface surface, LeiaCameraStateListener listener) {
        // Only the application context is kept, so a passed Activity is not held; no camera is
        // touched until openCamera.
        this.context = context.getApplicationContext();
        this.cameraType = cameraType;
        this.outputSurface = surface;
        this.listener = listener;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** Opens the camera(s) and starts the preview; again after pauseCamera as well. */
    @Override
    public void openCamera() {
        synchronized (lock) {
            // A second call while open returns here, so at most one thread and one start exist at
            // a time.
            if (thread != null) {
                return;
            }
            thread = new HandlerThread("LeiaCameraManager");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        // start runs on the new thread, so camera callbacks, frame listeners and renderers all
        // share that looper.
        handler.post(this::start);
    }

    /** Releases the camera(s) so that another manager can open, then tells onCameraPaused. */
    public void pauseCamera() {
        // The callback runs as the last task on the camera thread, after releaseCameras.
        stop(() -> listener.onCameraPaused(cameraType));
    }

    @Override
    public void closeCamera() {
        // Same teardown as pauseCamera, with no callback.
        stop(null);
    }

    public void updatePreviewConfiguration(PreviewConfiguration configuration) {
        PreviewConfiguration previous = previewConfiguration;
        // Anything built after this line uses the new settings, even before the posted task runs;
        // previous is kept to tell whether EIS changed.
        previewConfiguration = configuration.copy();
        postToCamera(() -> {
            // Closed or paused: the copy is kept and the next start uses it.
            if (!running) {
                return;
            }
            if (previous.isEISOn() != previewConfiguration.isEISOn()) {
                // the stabiliser sits between camera and renderer: the stream is built anew
                releaseCameras();
                start();
                return;
            }
            // Otherwise the sessions stay, and a new render mode and repeating request carry the
            // flash, face detection and focus settings.
            applyRenderMode();
            for (Stream stream : streams) {
                repeatPreview(stream);
            }
        });
    }

    public void takePhoto(PhotoTakingConfiguration configuration) {
        boolean posted = postToCamera(() -> {
            // One photo at a time: a call made while another photo is still pending fails at once
            // with REASON_ERROR.
            if (!running || photoPending) {
                listener.onPhotoCaptureFailed(CaptureFailure.REASON_ERROR);
                return;
            }
            photoPending = true;
            if (configuration.shutterSoundPlayer != null) {
                configuration.shutterSoundPlayer.start();
            }
            for (Stream stream : streams) {
                // Clearing every photo first lets onPhoto wait until each stream has delivered for
                // this capture.
                stream.photo = null;
                try {
                    CaptureRequest.Builder builder = stream.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    builder.addTarget(stream.jpegReader.getSurface());
                    applyFlash(builder);
                    builder.set(CaptureRequest.NOISE_REDUCTION_MODE, configuration.mfnr
                            ? CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY : CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                    if (configuration.hdr) {
                        // CONTROL_SCENE_MODE takes effect only when CONTROL_MODE is
                        // USE_SCENE_MODE.
                        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);
                    }
                    stream.session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                            failPhoto(failure.getReason());
                        }
                    }, handler);
                } catch (CameraAccessException | IllegalStateException e) {
                    // failPhoto reports once and clears photoPending; return skips the remaining
                    // streams.
                    failPhoto(CaptureFailure.REASON_ERROR);
                    return;
                }
            }
        });
        // Camera not open: no task will run, so the failure is reported here on the caller's
        // thread.
        if (!posted) {
            listener.onPhotoCaptureFailed(CaptureFailure.REASON_ERROR);
        }
    }

    /** Records what the preview shows, into config's file or Uri, rolling over near the size limit. */
    public void startRecording(RecordingConfiguration configuration) {
        MediaRecorder mediaRecorder = new MediaRecorder(context);
        // Stereo needs two streams, so the front camera records one view even when stereo is
        // requested.
        boolean stereo = configuration.stereoRecording && cameraType == CameraType.REAR_STEREO;
        Size size = configuration.resolution;
        try {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (configuration.recordingFileUri != null) {
                // The descriptor stays open in recordingFile until stopRecording or stop closes
                // it.
                recordingFile = context.getContentResolver().openFileDescriptor(configuration.recordingFileUri, "rw");
                mediaRecorder.setOutputFile(recordingFile.getFileDescriptor());
            } else {
                mediaRecorder.setOutputFile(configuration.recordingFilePath);
            }
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Stereo doubles the width, so 1920x1200 gives 3840x1200, and the bit rate doubles
            // with it.
            mediaRecorder.setVideoSize(stereo ? size.getWidth() * 2 : size.getWidth(), size.getHeight());
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(stereo ? 40_000_000 : 20_000_000);
            // MediaRecorder reports approaching and reaching this size through the info listener
            // set below; moving to the next file is left to that listener.
            mediaRecorder.setMaxFileSize(MAX_FILE_SIZE);
            if (configuration.onInfoListener != null) {
                mediaRecorder.setOnInfoListener(configuration.onInfoListener);
            }
            mediaRecorder.prepare();
        } catch (IOException e) {
            mediaRecorder.release();
            throw new IllegalStateException("Cannot record", e);
        }
        // Checked after prepare. With the camera closed nothing could feed the recorder, so it is
        // released and the call fails.
        Handler running = handler;
        if (running == null) {
            mediaRecorder.release();
            throw new IllegalStateException("The camera is not open");
        }
        recorder = mediaRecorder;
        // The recorder starts before its renderer exists; frames reach the encoder only once the
        // posted task has built the recording renderer.
        recorder.start();
        running.post(() -> {
            // Skips when the cameras were released meanwhile, or when stopRecording or a newer
            // startRecording has replaced this recorder.
            if (streams.isEmpty() || recorder != mediaRecorder) {
                return;
            }
            // Built on the camera thread, where drawFrame draws from the streams' textures; the
            // encoder's input Surface is this renderer's output.
            recordingRenderer = stereo
                    ? new TwoViewRearStereoRenderer(context, mediaRecorder.getSurface(), streams.get(0).texture, streams.get(1).texture, previewConfiguration.isEISOn())
                    : new SingleViewRenderer(context, mediaRecorder.getSurface(), streams.get(0).texture, true,
                            cameraType == CameraType.FRONT_RGB, previewConfiguration.isEISOn());
            // DUAL is set whatever the preview mode, so the file holds both views.
            if (stereo) {
                ((TwoViewRearStereoRenderer) recordingRenderer).setRenderMode(PreviewRenderMode.DUAL);
            }
        });
    }

    /** Stops the recording; throws when nothing was recorded, as MediaRecorder does. */
    public void stopRecording() {
        MediaRecorder stopping = recorder;
        if (stopping == null) {
            throw new IllegalStateException("Not recording");
        }
        // Cleared first, so a startRecording task still queued sees another recorder and builds no
        // renderer.
        recorder = null;
        // drawFrame reads the renderer on the camera thread, so it is dropped there; with the
        // camera closed it is cleared directly.
        if (!postToCamera(() -> recordingRenderer = null)) {
            recordingRenderer = null;
        }
        try {
            // Release and closing the file run even when stop throws.
            stopping.stop();
        } finally {
            stopping.release();
            closeRecordingFile();
        }
    }

    /** Focuses on a small region around (x, y) of view, until cancelManualFocus. */
    public void triggerManualFocus(int x, int y, View view) {
        // Only a quick exit, since streams is read off the camera thread here; the task checks
        // again.
        if (streams.isEmpty()) {
            return;
        }
        postToCamera(() -> {
            Stream main = streams.isEmpty() ? null : streams.get(0);
            if (main == null || main.session == null || main.activeArray == null) {
                return;
            }
            // When the view is missing or not laid out, the active array's size is used, so (x, y)
            // become offsets from the array's origin.
            int viewWidth = view != null && view.getWidth() > 0 ? view.getWidth() : main.activeArray.width();
            int viewHeight = view != null && view.getHeight() > 0 ? view.getHeight() : main.activeArray.height();
            // Scales view coordinates to the active array, with a long product so the
            // multiplication cannot overflow int. Example: x=540 in a 1080-wide view over a
            // 4000-wide array at left 0 gives centerX 2000.
            int centerX = main.activeArray.left + (int) ((long) x * main.activeArray.width() / viewWidth);
            int centerY = main.activeArray.top + (int) ((long) y * main.activeArray.height() / viewHeight);
            // The region is a square with a side of one tenth of the array width, clipped to the
            // array. Example: a width of 4000 gives half 200, so 1800 to 2200 around centerX 2000;
            // it is at least 1 pixel.
            int half = Math.max(1, main.activeArray.width() / 20);
            focusRegion = new Rect(Math.max(main.activeArray.left, centerX - half), Math.max(main.activeArray.top, centerY - half),
                    Math.min(main.activeArray.right, centerX + half), Math.min(main.activeArray.bottom, centerY + half));
            // The AF start goes out as one capture, then the repeating request is rebuilt with
            // AUTO mode on the region so focus holds there.
            triggerFocus(main, CaptureRequest.CONTROL_AF_TRIGGER_START);
            repeatPreview(main);
        });
    }

    public void cancelManualFocus() {
        postToCamera(() -> {
            // Nothing to cancel without a region or an open session.
            if (focusRegion == null || streams.isEmpty() || streams.get(0).session == null) {
                return;
            }
            // The cancel is sent while focusRegion is still set, so it carries the same region and
            // mode; the repeating request after it returns to continuous focus.
            triggerFocus(streams.get(0), CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            focusRegion = null;
            repeatPreview(streams.get(0));
        });
    }

    /** The next rendered frame, once. */
    public void requestFrameAsBitmap(RectifierFrameAccessBase.BitmapFrameCallback callback) {
        postToCamera(() -> {
            // The callback is never called when the camera is not open or has no renderer.
            if (renderer != null) {
                renderer.getBitmap(callback);
            }
        });
    }

    /** Runs task on the camera thread; false, and nothing runs, when the camera is not open. */
    private boolean postToCamera(Runnable task) {
        // The volatile handler is read once, so a concurrent stop cannot clear it between the
        // check and the post.
        Handler running = handler;
        if (running == null) {
            return false;
        }
        running.post(task);
        return true;
    }

    private void start() {
        String[] ids = cameraIds();
        // No suitable camera: nothing opens, running stays false, no callback reports it, and the
        // thread stays up until stop.
        if (ids.length == 0) {
            Log.e(TAG, "No camera for " + cameraType);
            return;
        }
        // A fresh list, so callbacks from an earlier start fail streams.contains.
        streams = new ArrayList<>();
        for (String id : ids) {
            Stream stream = new Stream(id);
            // Not in single-buffer mode; the default buffer size is the size the camera fills.
            stream.texture = new SurfaceTexture(false);
            stream.texture.setDefaultBufferSize(STREAM_SIZE.getWidth(), STREAM_SIZE.getHeight());
            // drawFrame runs on the camera thread for each frame of any stream, so in stereo it
            // runs for both cameras' frames.
            stream.texture.setOnFrameAvailableListener(texture -> drawFrame(), handler);
            stream.cameraSurface = new Surface(stream.texture);
            // Two images let one be read while the next is written; onPhoto takes the latest.
            stream.jpegReader = ImageReader.newInstance(STREAM_SIZE.getWidth(), STREAM_SIZE.getHeight(), ImageFormat.JPEG, 2);
            stream.jpegReader.setOnImageAvailableListener(reader -> onPhoto(stream, reader), handler);
            streams.add(stream);
        }
        boolean eis = previewConfiguration.isEISOn();
        // Kept apart from the configuration so releaseCameras deinitialises the stabiliser even
        // after updatePreviewConfiguration has changed the EIS setting.
        stabilised = eis;
        if (eis) {
            CameraGeneralHelper.checkEISConfigFiles(context);
            for (int i = 0; i < streams.size(); i++) {
                Stream stream = streams.get(i);
                // Stabiliser instance i belongs to stream i. Its output is the texture's Surface
                // and its input Surface replaces cameraSurface, so camera frames pass through it
                // to the texture.
                NativeBridge.VStabInitialize(i, CameraGeneralHelper.getEISConfigFile(context).getPath(), true, 30f, false);
                NativeBridge.VStabSetOutput(i, stream.cameraSurface);
                stream.cameraSurface = NativeBridge.VStabSetInput(i, STREAM_SIZE.getWidth(), STREAM_SIZE.getHeight(), ImageFormat.PRIVATE, 0);
            }
        }
        // The stereo renderer reads two streams, and cameraIds returns either two rear ids or
        // none.
        renderer = cameraType == CameraType.REAR_STEREO
                ? new TwoViewRearStereoRenderer(context, outputSurface, streams.get(0).texture, streams.get(1).texture, eis)
                : new SingleViewRenderer(context, outputSurface, streams.get(0).texture, false, true, eis);
        applyRenderMode();
        // Reset before any device opens, because the opens finish asynchronously.
        configuredSessions = 0;
        firstFrameRendered = false;
        // Set before the opens so that onOpened and onConfigured accept this start's devices.
        running = true;
        for (Stream stream : streams) {
            openDevice(stream);
        }
    }

    /** Rear: the first two back cameras (main, aux); front: the front colour camera. */
    private String[] cameraIds() {
        try {
            if (cameraType == CameraType.FRONT_RGB) {
                String id = CameraGeneralHelper.findFrontRgbCamera(cameraManager);
                return id == null ? new String[0] : new String[]{id};
            }
            List<String> back = new ArrayList<>();
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    back.add(id);
                }
            }
            // With fewer than two back cameras none is returned, so the rear type never runs with
            // one stream; the order is that of getCameraIdList.
            return back.size() >= 2 ? back.subList(0, 2).toArray(new String[0]) : new String[0];
        } catch (CameraAccessException e) {
            // An access failure is treated as having no camera.
            return new String[0];
        }
    }

    private void openDevice(Stream stream) {
        try {
            // Read before opening, for mapping manual focus taps.
            stream.activeArray = cameraManager.getCameraCharacteristics(stream.id).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            cameraManager.openCamera(stream.id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // A device that opens after stop, or after a restart replaced the streams, is
                    // closed at once.
                    if (!running || !streams.contains(stream)) {
                        camera.close();
                        return;
                    }
                    stream.device = camera;
                    createSession(stream);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "Camera " + stream.id + " error " + error);
                    camera.close();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            // A missing camera permission arrives as SecurityException and is only logged.
            Log.e(TAG, "Cannot open camera " + stream.id, e);
        }
    }

    private void createSession(Stream stream) {
        // Runs session callbacks on the camera thread.
        Executor executor = handler::post;
        List<OutputConfiguration> outputs = Arrays.asList(
                new OutputConfiguration(stream.cameraSurface), new OutputConfiguration(stream.jpegReader.getSurface()));
        try {
            stream.device.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs, executor,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // A session configured after stop is closed, not kept.
                            if (!running || stream.device == null) {
                                session.close();
                                return;
                            }
                            stream.session = session;
                            repeatPreview(stream);
                            // onCameraOpened fires only when the last session is ready, e.g. the
                            // second of two.
                            if (++configuredSessions == streams.size()) {
                                listener.onCameraOpened(cameraType);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "Session of camera " + stream.id + " not configured");
                        }
                    }));
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot configure camera " + stream.id, e);
        }
    }

    private CaptureRequest.Builder previewRequest(Stream stream) throws CameraAccessException {
        // EIS switches to the record template, and to continuous-video focus when no manual region
        // is set.
        CaptureRequest.Builder builder = stream.device.createCaptureRequest(previewConfiguration.isEISOn()
                ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(stream.cameraSurface);
        applyFlash(builder);
        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, previewConfiguration.isFaceDetection()
                ? CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE : CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
        // The camera's own stabilisation follows the same EIS flag as the stabiliser.
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, previewConfiguration.isEISOn()
                ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        if (focusRegion != null) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{
                    new MeteringRectangle(focusRegion, MeteringRectangle.METERING_WEIGHT_MAX)});
        } else {
            builder.set(CaptureRequest.CONTROL_AF_MODE, previewConfiguration.isEISOn()
                    ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
        return builder;
    }

    private void repeatPreview(Stream stream) {
        // No session yet: onConfigured builds the request later from the settings in force then.
        if (stream.session == null) {
            return;
        }
        try {
            stream.session.setRepeatingRequest(previewRequest(stream).build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot update the preview of camera " + stream.id, e);
        }
    }

    private void triggerFocus(Stream stream, int trigger) {
        try {
            // Built from the preview request, so flash, focus mode and region match the repeating
            // request and only the trigger is added.
            CaptureRequest.Builder builder = previewRequest(stream);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, trigger);
            // Sent as a single capture, so the trigger fires once instead of on every repeated
            // frame.
            stream.session.capture(builder.build(), null, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot focus camera " + stream.id, e);
        }
    }

    private void applyFlash(CaptureRequest.Builder builder) {
        // Torch is a flash mode with AE on; auto and always-flash are AE modes, where the AE mode
        // controls the flash and FLASH_MODE stays off.
        switch (previewConfiguration.getFlashMode()) {
            case PreviewConfiguration.FLASH_TORCH:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            case PreviewConfiguration.FLASH_AUTO:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case PreviewConfiguration.FLASH_ON:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            default:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    private void applyRenderMode() {
        // Only the stereo renderer has render modes; single-view previews ignore the setting.
        if (renderer instanceof TwoViewRearStereoRenderer) {
            ((TwoViewRearStereoRenderer) renderer).setRenderMode(previewConfiguration.getPreviewRenderMode());
        }
    }

    /** On the camera thread, for each new camera frame. */
    private void drawFrame() {
        // Frames that arrive after release, or before a renderer exists, are dropped.
        if (!running || renderer == null) {
            return;
        }
        renderer.drawFrame();
        // Checked again because a stop called during the draw clears running at once while its
        // release is still queued.
        if (!running) {
            return;
        }
        if (recordingRenderer != null) {
            recordingRenderer.drawFrame();
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            // The first stream's texture timestamp, in SurfaceTexture's nanosecond units.
            listener.onCameraFirstFrameRendered(streams.get(0).texture.getTimestamp());
        }
    }

    private void onPhoto(Stream stream, ImageReader reader) {
        // try-with-resources closes the image even on an early return, freeing the reader's slot.
        try (Image image = reader.acquireLatestImage()) {
            // Images that arrive with no photo pending are discarded.
            if (image == null || !photoPending) {
                return;
            }
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            stream.photo = new byte[buffer.remaining()];
            buffer.get(stream.photo);
            stream.photoTimestamp = image.getTimestamp();
        }
        List<Bitmap> photos = new ArrayList<>();
        List<byte[]> bytes = new ArrayList<>();
        // Each stream's arrival runs this loop, and only the last arrival gets past the null
        // check. In stereo the first image returns here and the second reports both.
        for (Stream each : streams) {
            if (each.photo == null) {
                return;
            }
            Bitmap photo = BitmapFactory.decodeByteArray(each.photo, 0, each.photo.length);
            if (photo == null) {
                // One JPEG that fails to decode fails the whole photo.
                failPhoto(CaptureFailure.REASON_ERROR);
                return;
            }
            photos.add(photo);
            bytes.add(each.photo);
        }
        photoPending = false;
        // The timestamp comes from the first stream; bytes hold the JPEGs in the same order as
        // photos.
        listener.onPhotosAvailable(photos, streams.get(0).photoTimestamp, bytes);
    }

    private void failPhoto(int reason) {
        // Reports at most once per pending photo, even when several streams fail.
        if (photoPending) {
            photoPending = false;
            listener.onPhotoCaptureFailed(reason);
        }
    }

    private void releaseCameras() {
        // Cleared first, so callbacks queued behind this task drop their work.
        running = false;
        for (int i = 0; i < streams.size(); i++) {
            Stream stream = streams.get(i);
            if (stream.session != null) {
                stream.session.close();
            }
            if (stream.device != null) {
                stream.device.close();
            }
            // The session and device are closed before the reader and texture they write to.
            stream.jpegReader.close();
            stream.texture.release();
            // Uses the stabilised flag from start, so instance i is the one created for stream i
            // then.
            if (stabilised) {
                NativeBridge.VStabDeinitialize(i);
            }
        }
        streams = new ArrayList<>();
        renderer = null;
        recordingRenderer = null;
        // A pending photo is dropped without calling onPhotoCaptureFailed.
        photoPending = false;
    }

    /**
     * Releases everything on the camera thread, then ends it and runs then there. From another
     * thread this waits for the end; on the camera thread itself (a frame callback) the release
     * follows the frame being drawn.
     */
    private void stop(Runnable then) {
        HandlerThread ending;
        Handler ended;
        // Taken and cleared under lock, so of two concurrent stops only one gets them, and
        // openCamera can start a new thread at once.
        synchronized (lock) {
            ending = thread;
            ended = handler;
            thread = null;
            handler = null;
        }
        if (ending == null) {
            return;
        }
        // Cleared now rather than in the task, so frame callbacks queued ahead of the release skip
        // drawing.
        running = false;
        ended.post(() -> {
            releaseCameras();
            // An active recording is released without stop, and its file closed.
            if (recorder != null) {
                recorder.release();
                recorder = null;
                closeRecordingFile();
            }
            // quitSafely lets the rest of this task finish, so then still runs on the camera
            // thread.
            ending.quitSafely();
            if (then != null) {
                then.run();
            }
        });
        // Joining from the camera thread would never return, so a stop from a frame callback
        // returns at once and the release follows the current message.
        if (Thread.currentThread() != ending) {
            try {
                ending.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void closeRecordingFile() {
        // Only a Uri recording opens a descriptor; path recordings leave recordingFile null.
        if (recordingFile != null) {
            try {
                recordingFile.close();
            } catch (IOException e) {
                Log.w(TAG, "Cannot close the recording", e);
            }
            recordingFile = null;
        }
    }
}
