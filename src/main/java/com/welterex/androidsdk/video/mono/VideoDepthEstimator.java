/*
 * Runs monocular depth estimation on video frames without blocking the GL thread. Each call to
 * getDepthTextureHandle downloads the current frame as a 256x256 bitmap and crops it to the
 * content region when one is present. It then queues that bitmap for a single worker thread and
 * returns a texture holding the latest finished depth map. The worker runs the model into
 * displayBitmap, pads the result back, copies it into frameBitmap and publishes its timestamp. It
 * can also draw the result to a TextureView on the UI thread.
 */
package com.welterex.androidsdk.video.mono;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.TextureView;

import com.welterex.androidsdk.video.ContentRegion;
import com.welterex.androidsdk.video.FpsMeter;
import com.welterex.rectification.util.GlUtils;
import com.welterex.androidsdk.video.glutils.Texture;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoDepthEstimator {

    public static final String TAG = "VideoEstimator";

    private final FpsMeter fpsMeter = new FpsMeter("Depth_data");
    private final Bitmap frameBitmap;
    private final ByteBuffer pixelBuffer;
    // Used for displaying only.
    private final WeakReference<Activity> activityRef;
    private final ThreadPoolExecutor executor;
    /**
     * Sized to the 256x256 model input; it crops before inference and pads after, and only when
     * isRoiPresent.
     */
    private final ContentRegion contentRegion;
    private MonoSNPEModelTf8 model;
    private final MonoDepthDownloader downloader;
    private Bitmap displayBitmap;
    private Texture depthTexture;
    /**
     * Timestamp of the frame being processed; it becomes depthTimestamp only once that result is
     * copied into frameBitmap.
     */
    // Shared between the GL thread and the worker.
    private volatile long pendingTimestamp;
    /**
     * Timestamp of the frame whose depth frameBitmap holds; it is 0 until the first result.
     */
    private volatile long depthTimestamp;


    public VideoDepthEstimator(Activity activity, Pair<Double, Double> aspectRatio) {


        activityRef = new WeakReference<>(activity);

        loadModel(activity);

        // The 256x256 size matches MODEL_256_256 and the bitmaps and buffer below.
        downloader = new MonoDepthDownloader(activity, new Size(256, 256));


        frameBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        contentRegion = new ContentRegion(256, 256, aspectRatio);
        // depthTexture is still null here, so a new Texture is created, which requires the GL
        // context to be current in the constructor.
        depthTexture = bindBitmapToTexture(frameBitmap, depthTexture);
        GlUtils.checkGlError();
        // A mutable copy, because the model writes its result into displayBitmap.
        displayBitmap = frameBitmap.copy(Bitmap.Config.ARGB_8888, true);


        // 4 bytes per ARGB_8888 pixel, one full frame.
        pixelBuffer = ByteBuffer.allocateDirect(256 * 256 * 4);
        depthTimestamp = 0;
        pendingTimestamp = 0;
        // No core threads and at most one, so tasks run one at a time and the thread ends after
        // 100 ms idle.
        executor = new ThreadPoolExecutor(0, 1, 100,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    }


    /**
     * Returns the handle of the texture holding the latest finished depth map. It only starts new
     * work when the worker is idle.
     */
    public int getDepthTextureHandle(int textureTarget,
                              int textureId,
                              float gainConst,
                              float gainUpper,
                              float gainLower,
                              boolean warp,
                              long imageTimeStamp,
                              TextureView displayTextureView) {

        // Don't process more than 1 item at a time, whether it runs or still waits for the thread
        if (executor.getActiveCount() != 0 || !executor.getQueue().isEmpty()) {
            // A busy worker means this frame is dropped and the previous depth is returned.
            return depthTexture.getHandle();
        }
        // Set before the task is queued so the worker reads this frame's timestamp when it
        // publishes.
        pendingTimestamp = imageTimeStamp;

        // Copies frameBitmap into displayBitmap.
        copyPixels(displayBitmap, frameBitmap);
        // Both uploads reuse the same Texture, so the returned handle stays the same across calls.
        depthTexture = bindBitmapToTexture(displayBitmap, depthTexture);

        // The downloader's single bitmap is returned. The next download overwrites it, which only
        // happens once the worker is idle again.
        var videoBitmap = downloader.download(textureTarget, textureId, warp);
        if (contentRegion.isRoiPresent()) {
            videoBitmap = contentRegion.getContentImage(videoBitmap);
        }
        // An effectively final copy that the lambda can capture.
        var finalVideoBitmap = videoBitmap;

        executor.execute(() -> estimateDepth(finalVideoBitmap, displayTextureView));

        depthTexture = bindBitmapToTexture(frameBitmap, depthTexture);

        fpsMeter.logFrame();
        return depthTexture.getHandle();
    }

    public long getDepthTimestamp() {
        return depthTimestamp;
    }

    /** Needs the GL context current, as the texture and the downloader belong to it. */
    public void release() {
        downloader.release();
        depthTexture.release();
    }

    /**
     * Runs on the worker thread.
     */
    private void estimateDepth(Bitmap inputFrame,
                               TextureView displayTextureView) {
        if (model == null) {
            return;
        }
        long timer = SystemClock.uptimeMillis();
        // The model writes its result into displayBitmap.
        model.execute(inputFrame, displayBitmap);
        long executionTime = SystemClock.uptimeMillis() - timer;

        if (contentRegion.isRoiPresent()) {
            // This replaces the displayBitmap field itself, so later calls copy into and upload
            // the padded bitmap.
            displayBitmap = contentRegion.getPaddedImage(displayBitmap);
        }
        copyPixels(frameBitmap, displayBitmap);
        // Published after the copy, so depthTimestamp names the frame whose depth frameBitmap now
        // holds.
        depthTimestamp = pendingTimestamp;

        Log.v(TAG, "MonoSNPEModel.execute(): " + executionTime);


        if (displayTextureView != null) {
            // The activity is weakly held; if it has been collected, nothing is drawn.
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The UI thread draws a copy of this result, since the next frame writes displayBitmap
            // again.
            final Bitmap bitmap = displayBitmap.copy(Bitmap.Config.ARGB_8888, false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips drawing while the view has no surface.
                    if (displayTextureView.isAvailable()) {
                        Canvas canvas = displayTextureView.lockCanvas();

                        canvas.drawBitmap(bitmap, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                        displayTextureView.unlockCanvasAndPost(canvas);
                    }
                }
            });
        }
    }

    /**
     * Creates a Texture only when none is given, uploads the bitmap to it, and leaves it bound to
     * GL_TEXTURE_2D with linear filtering. Needs a current GL context.
     */
    static Texture bindBitmapToTexture(Bitmap bitmap, Texture textureToReuse) {
        Texture colorTexture = textureToReuse;
        if (colorTexture == null) {
            colorTexture = new Texture();
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTexture.getHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return colorTexture;
    }

    private void loadModel(Context context) {
        // A shared static model instance, not one owned by this estimator.
        model = MonoSNPEModelTf8.MODEL_256_256;
        model.loadNetwork(context);
    }

    /**
     * Copies source into destination through pixelBuffer. Both must fit in 262,144 bytes. A size
     * mismatch is only logged, and the destination is not updated.
     */
    private void copyPixels(Bitmap destination, Bitmap source) {
        // Each copy moves the buffer position, so it is rewound before writing and again before
        // reading.
        try {
            pixelBuffer.rewind();
            source.copyPixelsToBuffer(pixelBuffer);
            pixelBuffer.rewind();
            destination.copyPixelsFromBuffer(pixelBuffer);
        } catch (IllegalArgumentException e) {
            Log.d("mono_video", "copyBitmapPixels catches an IllegalArgumentException");
        }
    }
}
