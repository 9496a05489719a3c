package com.selvaria.depthview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.selvaria.android.lights.BacklightDisableReason;
import com.selvaria.android.lights.BacklightEventListener;
import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;

import java.util.Set;

/**
 * View that draws the content of an input {@link SurfaceTexture} through a
 * {@link DepthViewRenderer}.
 * <p>
 * Use {@link #getInputSurfaceTexture} to retrieve the input SurfaceTexture.
 * The view redraws whenever a new frame arrives on that texture and whenever
 * the backlight mode changes.
 */
class UnalignedDepthView extends GLTextureView implements BacklightEventListener
{
    private DepthViewRenderer mDepthViewRenderer;
    private SurfaceTextureReadyCallback mSurfaceTextureCallback;
    private SurfaceTexture mSurfaceTexture;

    public UnalignedDepthView(Context context)
    {
        super(context, null);
        init(context);
    }

    public UnalignedDepthView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public UnalignedDepthView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public UnalignedDepthView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context)
    {
        // Layout editors skip GL setup here, so mDepthViewRenderer stays null in edit mode.
        if(isInEditMode()) return;

        // GL setup calls go to super because this class's setRenderer, setRenderMode and
        // requestRender overrides always throw.
        super.setEGLContextClientVersion(2);//OpenGL ES 2.0
        super.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
        super.setRenderer(mDepthViewRenderer = new DepthViewRenderer(context));
        super.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);


        SurfaceTextureReadyCallback stCallback = surfaceTexture -> {
            mSurfaceTexture = surfaceTexture;

            // input buffer is half the view size
            int width = getWidth() / 2;
            int height = getHeight() / 2;
            // A 2560x1600 view gives a 1280x800 buffer. If this runs before layout, both sizes are
            // 0.
            mSurfaceTexture.setDefaultBufferSize(width, height);

            // The pending callback runs once and is then cleared, so it only ever gets the first
            // ready texture.
            if(null != mSurfaceTextureCallback)
            {
                mSurfaceTextureCallback.onSurfaceTextureReady(surfaceTexture);
                mSurfaceTextureCallback = null;
            }

            // Each new input frame triggers one redraw, since the view draws only on request.
            mSurfaceTexture.setOnFrameAvailableListener(surfaceTexture1 -> {
                super.requestRender();
            });
        };
        mDepthViewRenderer.getInputSurfaceTexture(stCallback);
    }

    void setScaleType(ScaleType scaleType)
    {
        mDepthViewRenderer.setScaleType(scaleType);
        super.requestRender();
    }

    ScaleType getScaleType()
    {
        return mDepthViewRenderer.getScaleType();
    }

    /**
     * Retrieve the input SurfaceTexture for putting image data into.
     *
     * <p>
     * If the texture is already available the callback is invoked at once,
     * otherwise it is invoked as soon as the texture becomes ready.
     * </p>
     *
     * @param callback The callback to send the surface texture back in
     * @param viewLayout The layout you would like for this view
     */
    public void getInputSurfaceTexture(SurfaceTextureReadyCallback callback, DepthView.ViewLayout viewLayout)
    {
        // Only one pending callback is kept; a second call before the texture is ready replaces
        // the first. The layout is applied in both cases.
        if(null != mSurfaceTexture)
            callback.onSurfaceTextureReady(mSurfaceTexture);
        else
            mSurfaceTextureCallback = callback;
        mDepthViewRenderer.setViewLayout(viewLayout);
    }

    void setImageMatrix(Matrix matrix)
    {
        mDepthViewRenderer.setImageMatrix(matrix);
        super.requestRender();
    }

    Matrix getImageMatrix()
    {
        return mDepthViewRenderer.getImageMatrix();
    }

    /**
     * These overrides block outside callers; the view itself goes through super for these calls.
     */
    @Override
    public void setRenderer(Renderer renderer)
    {
        throw new UnsupportedOperationException("Custom Renderer implementations are not supported for DepthViews.");
    }

    @Override
    public void setRenderMode(int renderMode)
    {
        throw new UnsupportedOperationException("DepthView handles its own draw calls.");
    }

    @Override
    public void requestRender()
    {
        throw new UnsupportedOperationException("DepthView handles its own draw calls.");
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if(isInEditMode()) return;

        // With no display manager, no backlight listener is registered and backlight changes cause
        // no redraw.
        LeiaDisplayManager ldm = LeiaSDK.getDisplayManager(getContext());
        if(null != ldm)
        {
            ldm.registerBacklightEventListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if(isInEditMode()) return;

        // Undoes the registration made in onAttachedToWindow.
        LeiaDisplayManager ldm = LeiaSDK.getDisplayManager(getContext());
        if(null != ldm)
        {
            ldm.deregisterBacklightEventListener(this);
        }
    }

    @Override
    public void onBacklightModeChanged(LeiaDisplayManager.BacklightMode mode)
    {
        // The same input frame must be drawn again for the new backlight mode.
        super.requestRender();
    }

    /**
     * Disable reasons do not change what is drawn.
     */
    @Override
    public void onBacklightDisableReasonChanged(Set<BacklightDisableReason> reasons)
    {
    }
}
