/*
 * Estimates a disparity map for side-by-side video frames with a network run off the GL thread,
 * smoothing results over time. processFrame, on the GL thread, decays the last result and uploads
 * it as the disparity texture the download shader reads. It then downloads the two frame halves at
 * model size and at 160x90, queues runModel, and returns the texture of the previous output.
 * runModel runs the network into outputBitmap, combines it into accumulatedBitmap, copies that
 * back into outputBitmap and reports reconvergence and confidence. Nothing is processed until the
 * background load sets model.
 */
package com.welterex.androidsdk.video.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import com.welterex.androidsdk.video.FpsMeter;
import com.welterex.androidsdk.video.JniUtils;
import com.welterex.rectification.util.GlUtils;
import com.welterex.androidsdk.video.glutils.Texture;
import com.qualcomm.qti.snpe.NeuralNetwork;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class DisparityEstimator {

    private final ByteBuffer pixelBuffer;
    private final DisparityBitmapDownloader disparityDownloader;
    /**
     * Smaller 160x90 halves, downloaded without a disparity texture, used only for the
     * reconvergence estimate.
     */
    private final DisparityBitmapDownloader reconvergenceDownloader;

    private final Bitmap accumulatedBitmap;
    private final Bitmap outputBitmap;

    private Texture disparityTexture;

    // Loaded on a pool thread and read on the GL thread.
    private volatile SbsSNPEModelTf8 model;
    private final ThreadPoolExecutor executor;

    // Shared between the GL thread and the executor's.
    private volatile long resultTimestamp;
    private volatile long inputTimestamp;

    private final FpsMeter fpsMeter = new FpsMeter("GlDisparityEstimator");


    DisparityEstimator(Context applicationContext, TextureShape shape)
    {

        disparityDownloader = new DisparityBitmapDownloader(applicationContext, new Size(shape.modelDef.mInputWidth, shape.modelDef.mInputHeight));
        reconvergenceDownloader = new DisparityBitmapDownloader(applicationContext, new Size(160, 90));

        // The network is loaded in the background
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> loadModel(applicationContext, shape));

        /* Create the resource handles/memory */
        outputBitmap = Bitmap.createBitmap(shape.modelDef.mInputWidth, shape.modelDef.mInputHeight, Bitmap.Config.ARGB_8888);
        // Output starts at mid grey (0x80 in each channel); this is the first map uploaded and
        // accumulated.
        new Canvas(outputBitmap).drawColor(Color.rgb(0x80, 0x80, 0x80));

        // Needs the GL context current in the constructor.
        disparityTexture = GlUtils.uploadTexture(outputBitmap, disparityTexture);
        GlUtils.checkGlError();

        accumulatedBitmap = outputBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // One ARGB_8888 frame at model size, e.g. 224*128*4 = 114,688 bytes for LANDSCAPE.
        pixelBuffer = ByteBuffer.allocateDirect(shape.modelDef.mInputWidth * shape.modelDef.mInputHeight * 4);

        // At most one worker thread, which ends after 100 ms idle.
        executor = new ThreadPoolExecutor(0, 1, 100,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

        resultTimestamp = 0;
        inputTimestamp = 0;
    }

    private void loadModel(Context applicationContext, TextureShape shape)
    {
        model = new SbsSNPEModelTf8(applicationContext, shape.modelDef, NeuralNetwork.Runtime.GPU);
    }

    void release() {
        disparityDownloader.release();
        reconvergenceDownloader.release();
        disparityTexture.release();
    }

    int processFrame(int textureTarget, int textureId, long currentPlayerTimeMils, DisparityAnalysisCallback disparityCallback) {

        if(model == null) {
            // Until the model has loaded, this returns the initial grey texture.
            return disparityTexture.getHandle();
        }

        // Don't process more than 1 item at a time, whether it runs or still waits for the thread
        if(executor.getActiveCount() != 0 || !executor.getQueue().isEmpty()) {
            // A busy worker means this frame is skipped.
            return disparityTexture.getHandle();
        }

        inputTimestamp = currentPlayerTimeMils;

        pixelBuffer.rewind();
        outputBitmap.copyPixelsToBuffer(pixelBuffer);
        pixelBuffer.rewind();
        // accumulatedBitmap becomes a copy of the last output before it is decayed.
        accumulatedBitmap.copyPixelsFromBuffer(pixelBuffer);
        // Effectively decay the delayed image we will use
        // as basis for the next frame by this much.
        JniUtils.decayDisparityMap(accumulatedBitmap, 0.4f);

        disparityTexture = GlUtils.uploadTexture(accumulatedBitmap, disparityTexture);
        // The downloader returns its own bitmaps as (right half, left half): first is read from x
        // = width, second from x = 0.
        var inputBitmaps = disparityDownloader.downloadPair(textureTarget, textureId, GLES20.GL_TEXTURE_2D, disparityTexture.getHandle());

        // A texture id of -1 binds no disparity texture and sets uDisparityTexIsBound to 0.
        var convergenceBitmaps = reconvergenceDownloader.downloadPair(textureTarget, textureId, -1, -1);

        // Callers get the undecayed last output, not the decayed map. It is uploaded before the
        // model runs, since the model then writes outputBitmap.
        disparityTexture = GlUtils.uploadTexture(outputBitmap, disparityTexture);

        // These bitmaps belong to the downloaders and are overwritten by the next download. That
        // only happens once this task has finished.
        executor.execute(() -> runModel(inputBitmaps, disparityCallback, convergenceBitmaps));

        return disparityTexture.getHandle();
    }

    private void runModel(Pair<Bitmap, Bitmap> inputBitmaps,
                          DisparityAnalysisCallback disparityCallback,
                          Pair<Bitmap, Bitmap> reconvergenceBitmaps)
    {
        long timer = SystemClock.uptimeMillis();
        // second is the left half (x = 0) and first is the right half, matching the model's "left"
        // and "right" inputs.
        model.execute(
                inputBitmaps.second,
                inputBitmaps.first,
                outputBitmap
        );

        long executionTime = SystemClock.uptimeMillis() - timer;
        Log.v("a", "SbsSNPEModel.execute(): " + executionTime);
        // The new output is combined into the decayed map, and the copy below makes outputBitmap
        // hold the smoothed result.
        JniUtils.addDisparityMaps(accumulatedBitmap, outputBitmap);
        // copy the accumulated map into the output
        pixelBuffer.rewind();
        accumulatedBitmap.copyPixelsToBuffer(pixelBuffer);
        pixelBuffer.rewind();
        outputBitmap.copyPixelsFromBuffer(pixelBuffer);

        // Published only after outputBitmap holds this frame's result.
        resultTimestamp = inputTimestamp;
        if (disparityCallback != null) {
            var reconvergenceAmount =
                    JniUtils.calculateReconvergence(reconvergenceBitmaps.second, reconvergenceBitmaps.first);
            var stdDev = JniUtils.calculateStdDeviation(outputBitmap);
            // Confidence is 2 / stdDev clamped to [0.2, 1]. A stdDev of 4 gives 0.5, 1 gives 2,
            // clamped to 1, and 20 gives 0.1, clamped to 0.2. A stdDev of 0 gives float infinity,
            // clamped to 1.
            var confidence = 2f / stdDev;
            if (confidence > 1) {
                confidence = 1f;
            }
            if (confidence < 0.2f) {
                confidence = 0.2f;
            }
            disparityCallback.onDisparityAnalysis(reconvergenceAmount, confidence);
        }

        fpsMeter.logFrame();
    }

    public long getResultTimestamp() {
        return resultTimestamp;
    }
}
