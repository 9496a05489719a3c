package com.selvaria.depthview;

import android.graphics.Point;

/*
 * Class that creates a frame buffer and an associated render
 * buffer.  The frame buffer will be bound to a GL texture.
 *
 */
public class FrameBufferTexture {

  private final static String TAG = "FrameBufferTexture";
  /**
   * -1 marks an object that is absent; framebuffer and renderbuffer deletion skip ids of zero or
   * below.
   */
  private int mFrameBuffer = -1;
  private int mGLTexture = -1;
  private int mRenderBuffer = -1;
  private int mWidth;
  private int mHeight;
  private boolean mWithDepthBuffer;

  /**
   * An incomplete framebuffer makes this throw RuntimeException after freeing whatever was
   * created, so callers never hold a half-built object.
   */
  public FrameBufferTexture(final int width, final int height) {
    this(width, height, true);
  }

  /** Without a depth buffer only the colour texture is attached. */
  public FrameBufferTexture(final int width, final int height, final boolean withDepthBuffer) {
    mWithDepthBuffer = withDepthBuffer;
    int uStatus = makeFrameBuffers(width, height);	// creating the Frame Buffers, the render buffer, and linking the texture
    if (uStatus != android.opengl.GLES20.GL_FRAMEBUFFER_COMPLETE){
      freeBuffers();
      GLES20Helper.checkGlError();
      android.util.Log.e(TAG, "mFrameBuffer: giving up on complete framebuffer");
      throw new RuntimeException("mFrameBuffer: giving up on building a complete framebuffer");
    }
  }

  /**
   * Null, or an object whose framebuffer was freed or never created, binds 0, the default
   * framebuffer.
   */
  public static void useframebuffer(final FrameBufferTexture frameBuffer) {
    if ((null != frameBuffer) && (0 < frameBuffer.mFrameBuffer)) {
      android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, frameBuffer.mFrameBuffer);
    } else {
      android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, 0);
    }
  }

  /**
   * Returns a new Point on each call, holding the size passed at construction.
   */
  public Point getResolution() {
    return new Point(mWidth, mHeight);
  }

  /**
   * Can be called more than once, since each id becomes -1 after deletion. Like every GL call, it
   * needs the context current on this thread.
   */
  public void freeBuffers() {
    GLES20Helper.deleteATexture(mGLTexture);
    mGLTexture = -1;
    deleteARenderbuffer(mRenderBuffer);
    mRenderBuffer = -1;
    deleteAFramebuffer(mFrameBuffer);
    mFrameBuffer = -1;
    GLES20Helper.checkGlError();
  }


  /*
   * Sets up the framebuffers and renderbuffers and returns the status of the framebuffer creation
   * as an int
   */
  private int makeFrameBuffers(final int _width, final int _height) {
    mWidth = _width;
    mHeight = _height;

    /// create the GPU texture buffer
    mGLTexture = GLES20Helper.createNewGlTexture();

    //Binding the texture to the active texture in android
    android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, mGLTexture);

    //the filters define the way the image will appear
    //depending on the resolution of the texture

    android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_MAG_FILTER, android.opengl.GLES20.GL_LINEAR);
    android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_MIN_FILTER, android.opengl.GLES20.GL_LINEAR);
    android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_WRAP_S, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
    android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_WRAP_T, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
    GLES20Helper.checkGlError();

    // Allocates RGBA storage at full size with no initial data; the contents are undefined until
    // rendered into.
    android.opengl.GLES20.glTexImage2D(android.opengl.GLES20.GL_TEXTURE_2D, 0, android.opengl.GLES20.GL_RGBA, _width, _height, 0, android.opengl.GLES20.GL_RGBA, android.opengl.GLES20.GL_UNSIGNED_BYTE, null);
    GLES20Helper.checkGlError();
    //Binding 0, which means none
    android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, 0);
    GLES20Helper.checkGlError();

    // We need the width and height of the texture to render at this view size in order for it to work

    // FRAME BUFFER TASKS

    /// setup RENDER buffer
    if (mWithDepthBuffer) {
    mRenderBuffer = createARenderbuffer();
    // setup the rbo (render buffer)
    android.opengl.GLES20.glBindRenderbuffer(android.opengl.GLES20.GL_RENDERBUFFER, mRenderBuffer);
    // Allocate depth storage for the render buffer at the texture size
    android.opengl.GLES20.glRenderbufferStorage(android.opengl.GLES20.GL_RENDERBUFFER, android.opengl.GLES20.GL_DEPTH_COMPONENT16, _width, _height);

    // done with RENDER buffer
    android.opengl.GLES20.glBindRenderbuffer(android.opengl.GLES20.GL_RENDERBUFFER, 0);
    GLES20Helper.checkGlError();
    }
    /// setup FRAME buffer
    mFrameBuffer = createAFramebuffer();
    android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, mFrameBuffer);
    // The color texture and the 16-bit depth renderbuffer share one size, which a complete
    // framebuffer requires.
    android.opengl.GLES20.glFramebufferTexture2D(android.opengl.GLES20.GL_FRAMEBUFFER, android.opengl.GLES20.GL_COLOR_ATTACHMENT0, android.opengl.GLES20.GL_TEXTURE_2D, mGLTexture, 0);
    if (mWithDepthBuffer) android.opengl.GLES20.glFramebufferRenderbuffer(android.opengl.GLES20.GL_FRAMEBUFFER, android.opengl.GLES20.GL_DEPTH_ATTACHMENT, android.opengl.GLES20.GL_RENDERBUFFER, mRenderBuffer);
    // Checked while still bound. The status is returned rather than thrown, so the constructor
    // decides what to do.
    int status = android.opengl.GLES20.glCheckFramebufferStatus(android.opengl.GLES20.GL_FRAMEBUFFER);
    if(status != android.opengl.GLES20.GL_FRAMEBUFFER_COMPLETE){
      android.util.Log.e(TAG, "FrameBuffer Incomplete!!! " + status);
    }

    //Unbinding the frame buffer from the shader
    android.opengl.GLES20.glBindFramebuffer(android.opengl.GLES20.GL_FRAMEBUFFER, 0);

    return status;
  }

  private int createAFramebuffer(){
    int tmpID[] = new int[1];
    android.opengl.GLES20.glGenFramebuffers(1, tmpID, 0);
    return tmpID[0];
  }

  private int createARenderbuffer(){
    int tmpID[] = new int[1];
    android.opengl.GLES20.glGenRenderbuffers(1, tmpID, 0);
    return tmpID[0];
  }

  private void deleteAFramebuffer(final int frameBufferID){
    if (0 >= frameBufferID) {
      return;
    }
    int[] tmpID = new int[1];
    tmpID[0] = frameBufferID;
    android.opengl.GLES20.glDeleteFramebuffers(1, tmpID, 0);
  }

  private void deleteARenderbuffer(final int renderBufferID){
    if (0 >= renderBufferID) {
      return;
    }
    int[] tmpID = new int[1];
    tmpID[0] = renderBufferID;
    android.opengl.GLES20.glDeleteRenderbuffers(1, tmpID, 0);
  }

  public int getColorTexture() {
    return mGLTexture;
  }
}
