/*
 * Binds the portrait camera controls to fields inherited from BaseUILayout and forwards their
 * clicks to the shared model, using the portrait layout resource and the PORTRAIT rotation. The
 * wiring matches the landscape frame, except that choosing photo mode also calls
 * showPortrait3dPreviewTooltip. Handlers call through model?., so clicks are ignored while no
 * model is attached. The overlay views consume all touches.
 */
package com.selvaria.multicamerabasics.ui.main

import android.content.Context
import android.util.AttributeSet

import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.util.OrientationManager

class PortraitFrameView(context: Context, attrs: AttributeSet) : BaseUILayout(context, attrs, R.layout.cameraui_portrait_frame,
    OrientationManager.Rotation.PORTRAIT) {
    init {
        // Each id is looked up in this view's hierarchy. These assignments have to come before the
        // setOnClickListener calls, which dereference the fields.
        captureImageButton = findViewById(R.id.captureImageButton)
        switchCamera = findViewById(R.id.switchCameraImageButton)
        previewImageView = findViewById(R.id.previewImageView)
        thumbnailLoadingAnimation = findViewById(R.id.thumbnailLoadingAnimation)
        capturePhoto = findViewById(R.id.CapturePhoto)
        captureVideo = findViewById(R.id.CaptureVideo)
        setting = findViewById(R.id.setting)
        settingView = findViewById(R.id.setting_view)
        settingImage = findViewById(R.id.setting_image)
        recordingTimeView = findViewById(R.id.recording_view)
        countDownTimer = findViewById(R.id.countdown_text)
        countdownView = findViewById(R.id.countdown_view)
        flashView = findViewById(R.id.flash_view)
        flashButton = findViewById(R.id.flash_button)
        switchCameraContainer = findViewById(R.id.switchCameraContainer)
        // This id is resolved from com.selvaria.leiacam.R, not from this package's R.
        previewImageViewContainer = findViewById(com.selvaria.leiacam.R.id.previewImageViewContainer)
        photoVideoSelector = findViewById(R.id.photo_video_selector)
        gridShapeView = findViewById(R.id.gridshapeview)
        fpsCounter = findViewById(R.id.fps_counter)
        currentCaptureType = findViewById(R.id.currentcapturetype)
        disableOnTouchView = findViewById(R.id.disable_onTouch_view)
        disableOnTouchBottomView = findViewById(R.id.disable_onTouch_bottom_view)
        disableOnTouchTopView = findViewById(R.id.disable_onTouch_top_view)
        focusView = findViewById(R.id.focusView)
        // Taps on capture, camera switch and the thumbnail each pass straight to one model call.
        captureImageButton.setOnClickListener {
            model?.captureMedia()
        }
        switchCamera.setOnClickListener {
            model?.switchCamera()
        }
        previewImageView.setOnClickListener {
            model?.previewInLeiaPlayer()
        }
        capturePhoto.setOnClickListener {
            // The mode is changed before updatePreview and showCaptureType, so the preview and the
            // capture-type display both reflect the new selection.
            model?.setEnablePhoto(true,true)
            model?.updatePreview()
            model?.showCaptureType()
            // This call is not guarded by model?., so the tooltip is shown even when no model is
            // set. Only the photo handler calls it, not the video handler.
            showPortrait3dPreviewTooltip()
        }
        captureVideo.setOnClickListener {
            model?.setEnablePhoto(false,true)
            model?.updatePreview()
            model?.showCaptureType()
        }
        settingImage.setOnClickListener {
            model?.toggleDisplaySetting()
        }
        flashButton.setOnClickListener{
            model?.flashButtonClick()
        }
        // Swallow touches so they don't reach the views underneath
        disableOnTouchView.setOnTouchListener{_, _ ->
            true
        }
        // The flash overlay also returns true, so it consumes every touch like the blocker views.
        flashView.setOnTouchListener { _, _ ->
            true
        }
        disableOnTouchBottomView.setOnTouchListener{_, _ ->
            true
        }
        disableOnTouchTopView.setOnTouchListener{_, _ ->
            true
        }
    }

}
