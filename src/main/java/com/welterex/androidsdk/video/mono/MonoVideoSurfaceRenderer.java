/*
 * Runs a dedicated draw thread that turns frames fed into a SurfaceTexture into depth-based
 * renderings on an output Surface. The constructor sets a library path and starts the thread,
 * which builds every GL object on the InputSurface context, hands the SurfaceTexture to the
 * callback and then waits. Each frame-available event requests a render, and the loop runs
 * drawFrame. drawFrame renders the frame to a texture, copies it into a four-slot bitmap ring,
 * gets a disparity texture from the depth estimator and draws with one of three mapping renderers.
 * Setters only store values for the next frame; release ends the loop, which tears down on the
 * draw thread.
 */
package com.welterex.androidsdk.video.mono;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.welterex.androidsdk.video.CircularFrameBuffer;
import com.welterex.androidsdk.video.Frame;
import com.welterex.rectification.util.GlUtils;
import com.welterex.androidsdk.video.glutils.InputSurface;
import com.welterex.androidsdk.video.glutils.Texture;

import java.lang.ref.WeakReference;

public class MonoVideoSurfaceRenderer {

  public static final String TAG = "MonoVideoSurfaceRenderer";
  /**
   * initRendering builds nothing if this has been collected, and it casts the context to Activity,
   * so an Activity is required.
   */
  protected final WeakReference<Context> mContext;

  protected SurfaceTexture mSurfaceTexture;

  protected final InputSurface mInputSurface;

  protected CameraToFrameBufferRenderer mCameraToFrameBufferRenderer;

  protected TextureView mDepthDataRenderTarget;
  /**
   * Several requests made before the loop wakes collapse into one frame.
   */
  protected boolean mRenderRequested;

  protected boolean mReleased;

  /**
   * The loop holds this while drawing, so requestRender and release block until a running frame
   * finishes.
   */
  protected final Object mSyncObject = new Object();

  protected MonoVideoForwardMappingRenderer mMonoVideoForwardMappingRenderer;

  protected MonoVideoBackwardMappingRenderer mMonoVideoBackwardMappingRenderer;
  protected MonoVideoFragmentForwardMappingRenderer mMonoVideoFragmentForwardMappingRenderer;
  protected VideoDepthEstimator mVideoDepthEstimator;
  /**
   * Multiplied by mGainMultiplier for each frame; the defaults give 0.2 * 0.5 = 0.1.
   */
  protected float mGainEstimated = 0.2f;
  protected float mGainMultiplier = 0.5f;
  protected boolean mMirrorHorizontal = false;
  protected boolean mMirrorVertical = false;
  protected final SurfaceTextureCallback mSurfaceTextureCallback;
  /**
   * These three go to the depth estimator each frame, not to the mapping renderers.
   */
  protected float mGainConst = 2.0f;
  protected float mGainUpper = 1.0f;
  protected float mGainLower = 0.2f;
  protected float mConvergence = 0;
  protected MappingMode mMappingMode = MappingMode.BACKWARD;
  /**
   * Defaults to (0.0, 0.0); the single-ratio constructor puts its value in the second slot.
   */
  protected Pair<Double, Double> mContentRegionCropRatio;
  protected boolean flipY = true;
  protected boolean mUseRaycastingForwardMapping = true;


  public interface SurfaceTextureCallback {
    void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
  }

  public MonoVideoSurfaceRenderer(final Context context, Surface surface, SurfaceTextureCallback surfaceTextureCallback) {
    this(context, surface, Pair.create(0.0,0.0), null, surfaceTextureCallback);
  }

  public MonoVideoSurfaceRenderer(final Context context,
                                  Surface surface,
                                  TextureView depthDataRenderTarget,
                                  SurfaceTextureCallback surfaceTextureCallback) {
    this(context, surface, Pair.create(0.0, 0.0), depthDataRenderTarget, surfaceTextureCallback);
  }

  /**
   * Overwrites ADSP_LIBRARY_PATH for the process: the app's native library directory first, then
   * three fixed directories, separated by semicolons.
   */
  void setAdspLibraryPath(String nativeDir) throws ErrnoException {

    Os.setenv("ADSP_LIBRARY_PATH", nativeDir + ";" + "/system/lib/rfsa/adsp;" + "/system/vendor/lib/rfsa/adsp;" + "/dsp", true);

  }

  public MonoVideoSurfaceRenderer(final Context context,
                                  Surface surface,
                                  double cropRatio,
                                  TextureView depthDataRenderTarget,
                                  SurfaceTextureCallback surfaceTextureCallback) {
    this(context, surface, Pair.create(0.0, cropRatio), depthDataRenderTarget, surfaceTextureCallback);
  }

  public MonoVideoSurfaceRenderer(final Context context,
                                  Surface surface,
                                  Pair<Double, Double> contentRegionCropRatio,
                                  TextureView depthDataRenderTarget,
                                  SurfaceTextureCallback surfaceTextureCallback) {
    // Set before the draw thread starts; a failure is only printed and construction continues.
    try {
      setAdspLibraryPath(context.getApplicationInfo().nativeLibraryDir);
    } catch (ErrnoException e) {
      e.printStackTrace();
    }

    mContext = new WeakReference<Context>(context);
    mInputSurface = new InputSurface(surface);
    mDepthDataRenderTarget = depthDataRenderTarget;
    mSurfaceTextureCallback = surfaceTextureCallback;

    mContentRegionCropRatio = contentRegionCropRatio;

    // The constructor returns at once, so the callback fires later on this thread.
    final Thread drawThread = new Thread() {
      @Override
      public void run() {
        initRendering();
        drawLoop();
      }
    };

    drawThread.setName(TAG);
    drawThread.start();
  }

  /**
   * Runs on the draw thread with the lock held. The SurfaceTexture is created detached, so it is
   * attached to the source texture before updateTexImage and detached at the end. Attaching one
   * that is already attached throws.
   */
  protected void drawFrame() {
    mInputSurface.makeCurrent();

    mSurfaceTexture.attachToGLContext(mCameraToFrameBufferRenderer.getSourceTextureId());
    mSurfaceTexture.updateTexImage( );

    mCameraToFrameBufferRenderer.drawFrame( mInputSurface.getWidth(), mInputSurface.getHeight() );

    // The current ring slot is stamped, filled from the rendered texture, and its timestamp goes
    // to the depth estimator.
    frameBuffer.get().setTimestamp(SystemClock.uptimeMillis());
    bitmapDownloader.downloadInto(
            GLES20.GL_TEXTURE_2D,
            mCameraToFrameBufferRenderer.getTextureId(),
            flipY,
            frameBuffer.get().getBitmap());

    int disparityTextureHandle = mVideoDepthEstimator
                    .getDepthTextureHandle(
                            GLES20.GL_TEXTURE_2D,
                            mCameraToFrameBufferRenderer.getTextureId(),
                            mGainConst, mGainUpper, mGainLower,
                            flipY,
                            frameBuffer.get().getTimestamp(), mDepthDataRenderTarget);

    // After the advance, get returns the slot whose bitmap the forward renderers draw; the log
    // shows its timestamp distance from the depth result.
    frameBuffer.advance();
    long depthTimestamp = mVideoDepthEstimator.getDepthTimestamp();

    Frame frame = frameBuffer.get();
    Log.v(TAG, "diff=" + (frame.getTimestamp() - depthTimestamp));

    texture = uploadBitmapToTexture(frame.getBitmap(), texture);

    // Forward modes sample the uploaded bitmap texture, while backward mode reads the camera
    // renderer's texture directly. The point renderer receives the gain product as its
    // longDimension.
    if (mMappingMode == MappingMode.FORWARD) {
      if (mUseRaycastingForwardMapping) {
        mMonoVideoFragmentForwardMappingRenderer.render(
          mInputSurface.getWidth(),
          mInputSurface.getHeight(),
          texture.getHandle(),
          disparityTextureHandle,
          mGainEstimated * mGainMultiplier,
          mConvergence,
          mMirrorVertical,
          mMirrorHorizontal);
      } else {
        mMonoVideoForwardMappingRenderer.render(
          texture.getHandle(),
          disparityTextureHandle,
          mGainEstimated * mGainMultiplier,
          mConvergence,
          mMirrorVertical,
          mMirrorHorizontal,
          mInputSurface.getWidth(),
          mInputSurface.getHeight());
      }
    } else {
      mMonoVideoBackwardMappingRenderer.render(
        mInputSurface.getWidth(),
        mInputSurface.getHeight(),
        mCameraToFrameBufferRenderer.getTextureId(),
        disparityTextureHandle,
        mGainEstimated * mGainMultiplier,
        mMirrorVertical,
        mMirrorHorizontal);
    }

    mSurfaceTexture.detachFromGLContext( );

    mInputSurface.swapBuffers();
    mInputSurface.makeUnCurrent();
  }

  /**
   * Each wake draws at most one frame and checks release only afterwards, so a pending request is
   * still drawn before exit. It waits only while nothing is requested, so a request made during
   * initRendering is not lost. Teardown stays on this thread because the GL objects belong to its
   * context, which is current for it and destroyed last.
   */
  protected void drawLoop() {
    try {
      synchronized( mSyncObject ) {
        while( true ) {
          while( !mRenderRequested && !mReleased ) {
            mSyncObject.wait( );
          }

          // Clearing the flag before drawing means a request that arrives during drawFrame sets it
          // again and gets its own frame without a wait.
          if( mRenderRequested ) {
            mRenderRequested = false;
            drawFrame( );
          }

          if( mReleased ) {
            break;
          }
        }

        // GL deletions need this context current; the InputSurface is released last.
        mInputSurface.makeCurrent();
        // Null only when initRendering returned early for a collected context, in which case none
        // of these objects exist.
        if( mCameraToFrameBufferRenderer != null ) {
          mCameraToFrameBufferRenderer.release( );
          // Created together in initRendering.
          mMonoVideoForwardMappingRenderer.release();
          mMonoVideoBackwardMappingRenderer.release();
          mMonoVideoFragmentForwardMappingRenderer.release();
          mVideoDepthEstimator.release();
          bitmapDownloader.release();
          mSurfaceTexture.release();
        }

        if(texture!= null)
        {
          texture.release();
        }
        GlUtils.checkGlError();
        mInputSurface.makeUnCurrent();
        mInputSurface.release( );
      }
    } catch( InterruptedException e ) {
      // An interruption ends the thread with an unchecked exception, and the teardown above does
      // not run.
      throw new IllegalStateException( e );
    }
  }

  /**
   * Read on the next frame by both the bitmap download and the depth estimator.
   */
  public void flipYOnOriginalImages(boolean flipY) {
    this.flipY = flipY;
  }

  /**
   * Creates the texture on first use, then binds it on the active unit and reallocates level 0
   * from the bitmap, so a bitmap of a new size resizes it. The context must be current.
   */
  static Texture uploadBitmapToTexture(Bitmap image, Texture texture) {
    if (texture == null) {
      texture = new Texture();
    }
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    return texture;
  }

  protected void initRendering() {
    Context context = mContext.get();
    if( context == null ) {
      return;
    }

    mInputSurface.makeCurrent();

    // Created without a GL context, which is why drawFrame attaches and detaches it every frame.
    mSurfaceTexture = new SurfaceTexture( false );

    mCameraToFrameBufferRenderer = new CameraToFrameBufferRenderer( context, mInputSurface.getWidth(), mInputSurface.getHeight() );
    mVideoDepthEstimator = new VideoDepthEstimator(
            (Activity)context, mContentRegionCropRatio);
    mMonoVideoForwardMappingRenderer = new MonoVideoForwardMappingRenderer(
            context);
    mMonoVideoBackwardMappingRenderer = new MonoVideoBackwardMappingRenderer(context);
    mMonoVideoFragmentForwardMappingRenderer = new MonoVideoFragmentForwardMappingRenderer(context);

    // The SurfaceTexture buffers, the four ring bitmaps and the downloader all use this one
    // 1000x1000 size, whatever the output surface size.
    int imageSize = 1000;

    mSurfaceTexture.setDefaultBufferSize(
            imageSize, imageSize);

    frameBuffer = new CircularFrameBuffer(4, new Size(imageSize, imageSize));
    // Uploading the first slot now makes the texture exist before any frame is drawn.
    texture = uploadBitmapToTexture(frameBuffer.get().getBitmap(), texture);

    bitmapDownloader = new MonoDepthDownloader(
            context, new Size(imageSize, imageSize));

    // Runs on the draw thread with its context current, before the frame listener is set.
    mSurfaceTextureCallback.onSurfaceTextureReady(mSurfaceTexture);

    mSurfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
      onFrameAvailable(surfaceTexture);
    });

    GlUtils.checkGlError();

    mInputSurface.makeUnCurrent();
  }

  private void onFrameAvailable(SurfaceTexture surfaceTexture) {
    requestRender();
  }

  /**
   * Any pending frame is drawn first; then the loop tears down and the thread ends.
   */
  public void release() {
    mReleased = true;
    synchronized( mSyncObject ) {
      mSyncObject.notifyAll( );
    }
  }

  public void requestRender() {
    mRenderRequested = true;
    synchronized( mSyncObject ) {
      mSyncObject.notifyAll( );
    }
  }

  private CircularFrameBuffer frameBuffer;
  private MonoDepthDownloader bitmapDownloader;
  private Texture texture;

  /**
   * These setters write without locking, and drawFrame reads the value when it next runs.
   */
  public void setGainConst(float gainConst) {
    mGainConst = gainConst;
  }

  public void setGainUpper(float gainUpper) {
    mGainUpper = gainUpper;
  }

  public void setGainLower(float gainLower) {
    mGainLower = gainLower;
  }

  public void setConvergence(float convergence) {
    mConvergence = convergence;
  }

  public void setGainMultiplier(float gainMultiplier) {
    mGainMultiplier = gainMultiplier;
  }

  public void setMappingMode(MappingMode mode) {
    mMappingMode = mode;
  }

  public void setMirrorHorizontal(boolean mirror) {
    mMirrorHorizontal = mirror;
  }

  public void setMirrorVertical(boolean mirror) {
    mMirrorVertical = mirror;
  }

  public void setRaycastingForwardMappingEnabled(boolean enabled) {
    mUseRaycastingForwardMapping = enabled;
  }
}
