/*
 * A ConstraintLayout base for the camera screen that inflates the layout resource it is given into
 * itself and exposes that layout's views as lateinit fields, which subclasses assign. setMainModel
 * passes the view model on to the flash, timer, setting and focus views, and
 * showPortrait3dPreviewTooltip later reads the stored model. The flash icon is picked from the
 * stored photo or video flash mode, with a dark variant when the caller passes the expanded flash
 * button mode. Tooltip methods forward to the TooltipManager along with the orientation held in
 * currentOrientation.
 */
package com.selvaria.multicamerabasics.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvaria.android.lights.LeiaDisplayManager
import com.selvaria.depthview.LeiaTextView
import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel
import com.selvaria.multicamerabasics.util.EXPANDED_FLASH_BUTTON_PHOTO_MODE
import com.selvaria.multicamerabasics.util.EXPANDED_FLASH_BUTTON_VIDEO_MODE
import com.selvaria.multicamerabasics.util.OrientationManager
import com.selvaria.multicamerabasics.util.getPhotoFlashMode
import com.selvaria.multicamerabasics.util.getPreviewMode
import com.selvaria.multicamerabasics.util.getVideoFlashMode

open class BaseUILayout(context: Context, attr: AttributeSet, layoutUI: Int, orientation: OrientationManager.Rotation) :
  ConstraintLayout(context, attr) {

  var model: MainActivityViewModel? = null
  /**
   * Starts at the orientation given to the constructor and is read on every tooltip call, so
   * changing it affects only tooltips shown afterwards.
   */
  var currentOrientation: OrientationManager.Rotation = orientation

  // Views from the inflated layout, assigned by subclasses
  lateinit var disableOnTouchTopView: View
  lateinit var disableOnTouchView: View
  lateinit var disableOnTouchBottomView: View
  lateinit var previewImageViewContainer: FrameLayout
  lateinit var previewImageView: ImageView
  lateinit var thumbnailLoadingAnimation: View
  lateinit var switchCamera: ImageButton
  lateinit var switchCameraContainer: FrameLayout
  lateinit var countdownView: View
  lateinit var captureImageButton: ImageButton
  lateinit var capturePhoto: ImageButton
  lateinit var captureVideo: ImageButton
  lateinit var photoVideoSelector: View
  lateinit var flashButton: ImageView
  lateinit var flashView: FlashView
  lateinit var settingImage: ImageView
  lateinit var recordingTimeView: RecordingTimer
  lateinit var fpsCounter: TextView
  lateinit var focusView: FocusView
  lateinit var gridShapeView: GridShapeView
  lateinit var settingView: SettingView
  lateinit var countDownTimer: TextView
  lateinit var currentCaptureType: LeiaTextView
  lateinit var setting: TextView
  lateinit var tooltipManager: TooltipManager

  init {
    // Runs inside the base constructor, before any subclass initializer, so the inflated children
    // already exist when a subclass assigns the lateinit fields.
    inflate(context, layoutUI, this);
  }


  /**
   * The lateinit views used here must be assigned first, or access throws
   * UninitializedPropertyAccessException; the stored model is later dereferenced with !!.
   */
  fun setMainModel(model: MainActivityViewModel) {
    this.model = model
    flashView.setModel(model)
    recordingTimeView.setModel(model)
    settingView.setModel(model)
    focusView.setModel(model)
  }

  fun flashButtonClick() {
    flashView.flashButtonClick()
  }

  /**
   * The button and the flash view are shown and hidden together with the same visibility value.
   */
  fun setFlashButtonVisibility(visibility: Int) {
    flashButton.visibility = visibility
    flashView.visibility = visibility
  }

  /**
   * One flag drives both properties, so passing false both disables the button and stops it from
   * taking clicks.
   */
  fun setFlashButtonEnable(clickable: Boolean) {
    flashButton.isClickable = clickable
    flashButton.isEnabled = clickable
  }

  fun updateFlashButtonInVideoMode(mode: Int) {
    // A stored value of 0 selects the off icon and 2 the on icon, and any other value leaves the
    // background unchanged; for example, a stored 2 with mode equal to
    // EXPANDED_FLASH_BUTTON_VIDEO_MODE gives flash_on_dark.
    when (getVideoFlashMode(context)) {
      0 -> {
        if (mode == EXPANDED_FLASH_BUTTON_VIDEO_MODE) {
          flashButton.setBackgroundResource(R.drawable.flash_off_dark)
        } else {
          flashButton.setBackgroundResource(R.drawable.flash_off_default)
        }
      }

      2 -> {
        if (mode == EXPANDED_FLASH_BUTTON_VIDEO_MODE) {
          flashButton.setBackgroundResource(R.drawable.flash_on_dark)
        } else {
          flashButton.setBackgroundResource(R.drawable.flash_on_default)
        }
      }
    }
  }

  fun updateFlashButtonInPhotoMode(mode: Int) {
    // A stored value of 0, 1 or 2 maps to the off, on or auto icon, and other values leave the
    // background unchanged; for example, a stored 2 with any non-expanded mode gives
    // flash_auto_default.
    when (getPhotoFlashMode(context)) {
      0 -> {
        if (mode == EXPANDED_FLASH_BUTTON_PHOTO_MODE) {
          flashButton.setBackgroundResource(R.drawable.flash_off_dark)
        } else {
          flashButton.setBackgroundResource(R.drawable.flash_off_default)
        }
      }

      1 -> {
        if (mode == EXPANDED_FLASH_BUTTON_PHOTO_MODE) {
          flashButton.setBackgroundResource(R.drawable.flash_on_dark)
        } else {
          flashButton.setBackgroundResource(R.drawable.flash_on_default)
        }
      }

      2 -> {
        if (mode == EXPANDED_FLASH_BUTTON_PHOTO_MODE) {
          flashButton.setBackgroundResource(R.drawable.flash_auto_dark)
        } else {
          flashButton.setBackgroundResource(R.drawable.flash_auto_default)
        }
      }
    }
  }

  fun enableTooltipsIfNecessary() {
    tooltipManager.enableTooltipsIfNecessary()
  }

  fun show3DSnackbarTooltip() {
    // Each show method passes the orientation current at call time.
    tooltipManager.show3DSnackbarTooltip(currentOrientation)
  }

  fun show2DSnackbarTooltip() {
    tooltipManager.show2DSnackbarTooltip(currentOrientation)
  }

  fun show2DVideoTooltip() {
    tooltipManager.show2DVideoTooltip(currentOrientation)
  }

  fun show2DSelfieVideoTooltip() {
    tooltipManager.showSelfie2DVideoTooltip(currentOrientation)
  }

  fun show3DVideoTooltip() {
    tooltipManager.show3DVideoTooltip(currentOrientation)
  }

  fun show3DPhotoTooltip() {
    tooltipManager.show3DPhotoTooltip(currentOrientation)
  }

  fun show2DPhotoTooltip() {
    tooltipManager.show2DPhotoTooltip(currentOrientation)
  }

  fun show2DSelfiePhotoTooltip() {
    tooltipManager.show2DSelfiePhotoTooltip(currentOrientation)
  }

  fun hideSnackbarTooltip() {
    tooltipManager.hideSnackbarTooltip()
  }

  fun showThumbnailTooltip() {
    tooltipManager.showThumbnailTooltip(currentOrientation)
  }

  /**
   * The snackbar is hidden first, so a stale one goes away whenever camera, capture type or
   * preview mode no longer qualify.
   */
  fun showPortrait3dPreviewTooltip() {
    // The Portrait 3D snackbar is only shown for photos on the back-facing camera in 3D preview mode
    tooltipManager.hidePortrait3DPreviewSnackbar()
    // Throws a NullPointerException if setMainModel has not been called.
    if (model!!.usingRearCamera && model!!.isPhotoEnabled) {
      if (getPreviewMode(context) == LeiaDisplayManager.BacklightMode.MODE_3D) {
        tooltipManager.showPortrait3DPreviewSnackbar(currentOrientation)
      }
    }
  }

  fun displayFlashView(display: Boolean) {
    flashView.displayFlashView(display)
  }
}
