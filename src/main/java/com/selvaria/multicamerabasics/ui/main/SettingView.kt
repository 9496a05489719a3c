/*
 * Shows the camera settings panel, a layout of toggle buttons for a grid overlay, HDR, noise
 * reduction and 3D preview, each with a caption that appears for two seconds after a tap. Button
 * selection mirrors settings kept by the util get/set helpers, which updateSettingUI reads back.
 * The optional MainActivityViewModel given through setModel receives grid changes, 3D requests and
 * the closing of the panel. UpdateSettingOnPhotoVideoSwitch picks which buttons show for photo or
 * video mode and the current camera, and switches the display backlight between 3D and 2D. Turning
 * HDR or noise reduction on switches the other off.
 */
package com.selvaria.multicamerabasics.ui.main

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.selvaria.android.lights.LeiaDisplayManager
import com.selvaria.android.lights.LeiaSDK
import com.selvaria.depthview.LeiaTextView
import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel
import com.selvaria.multicamerabasics.util.checkIfHdrSupportedForFrontCamera
import com.selvaria.multicamerabasics.util.checkIfHdrSupportedForRearCamera
import com.selvaria.multicamerabasics.util.checkIfMFNRSupportedForFrontCamera
import com.selvaria.multicamerabasics.util.checkIfMFNRSupportedForRearCamera
import com.selvaria.multicamerabasics.util.getGridViewMode
import com.selvaria.multicamerabasics.util.getPreviewMode
import com.selvaria.multicamerabasics.util.hasRearCamera
import com.selvaria.multicamerabasics.util.isHdrModeEnabled
import com.selvaria.multicamerabasics.util.isNoiseReductionEnabled
import com.selvaria.multicamerabasics.util.setGridViewMode
import com.selvaria.multicamerabasics.util.setHdrModeEnabled
import com.selvaria.multicamerabasics.util.setNoiseReductionEnabled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class SettingView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    /**
     * Prefix for every Timber message logged here.
     */
    val TAG = "LeiCam"

    /**
     * Caption views bound by id in init, so they are set before any method or listener can use
     * them.
     */
    lateinit var hdrText: LeiaTextView
    lateinit var gridText: LeiaTextView
    lateinit var noiseReductionText: LeiaTextView
    private lateinit var preview3DModeText: LeiaTextView
    private lateinit var preview2DModeText: LeiaTextView

    private lateinit var settingExit: ImageView
    private lateinit var gridButton: ImageButton
    private lateinit var hdrButton: ImageButton
    private lateinit var noiseReductionButton : ImageButton
    private lateinit var preview3DModeButton: ImageButton
    private lateinit var settingBackground: ImageView
    /**
     * Null until setModel is called. updateSettingUI, the grid button and exitSetting skip their
     * model work while it is null, but the 3D preview button and displayPreviewText use it with !!
     * and throw if it was never set.
     */
    private var model: MainActivityViewModel? = null

    fun setModel(model: MainActivityViewModel) {
        this.model = model
    }

    /**
     * Hides the HDR, grid and preview captions and sets each button's selected state from the
     * stored settings. The grid click handler relies on this, because it flips the button and the
     * stored value separately.
     */
    fun updateSettingUI() {
        hdrText.visibility = GONE
        gridText.visibility = GONE
        preview3DModeText.visibility = GONE
        preview2DModeText.visibility = GONE
        // Pushes the stored grid mode to the model so its grid control matches.
        if (model != null) model!!.updateGridButton(getGridViewMode(context))
        if (isHdrModeEnabled(context)) {
            hdrButton.isSelected = true
        } else hdrButton.isSelected = false
        if (isNoiseReductionEnabled(context)) {
            noiseReductionButton.isSelected = true
        } else noiseReductionButton.isSelected = false
        if (getGridViewMode(context)) {
            gridButton.isSelected = true
        } else gridButton.isSelected = false
        // Any stored preview mode other than MODE_3D leaves the 3D button unselected.
        if (getPreviewMode(context) == LeiaDisplayManager.BacklightMode.MODE_3D) {
            preview3DModeButton.isSelected = true
        } else preview3DModeButton.isSelected = false
    }

    /**
     * Hides whichever view the model's current layout names as settingView, marks the panel as not
     * shown and restores the default settings icon. With no model set, none of this happens.
     */
    fun exitSetting() {
        val settingViewS = model?.currentUILayout?.settingView
        settingViewS?.visibility = GONE

        model?.setSettingViewDisplayed(false)
        model?.currentUILayout?.settingImage?.setBackgroundResource(R.drawable.settings_default)
    }

    /**
     * Called after the HDR toggle. When HDR is now enabled, it turns noise reduction off in
     * storage and on its button, and sets that caption to the off text in white. When HDR is off,
     * it does nothing.
     */
    fun setNoiseReduction() {
        if (isHdrModeEnabled(context)) {
            setNoiseReductionEnabled(context, false)
            noiseReductionButton.isSelected = false
            noiseReductionText.setText(R.string.noise_reduction_off)
            noiseReductionText.setTextColor(ContextCompat.getColor(context, R.color.white))
        }
    }

    /**
     * Called after the noise-reduction toggle. When noise reduction is now enabled, it turns HDR
     * off in storage and on its button, and sets the HDR caption to the off text in white.
     */
    fun setHDR() {
        if (isNoiseReductionEnabled(context)) {
            setHdrModeEnabled(context, false)
            hdrButton.isSelected = false
            hdrText.setText(R.string.hdr_off)
            hdrText.setTextColor(ContextCompat.getColor(context, R.color.white))
        }
    }

    /**
     * In photo mode the HDR and noise-reduction buttons appear only if the current camera supports
     * them. In video mode both are hidden, while the grid button shows in both. Example: photo
     * mode on a front camera without HDR support shows the grid button but no HDR button.
     */
    fun UpdateSettingOnPhotoVideoSwitch(isPhotoEnabled : Boolean, isRearCamera: Boolean) {
        Timber.i(TAG + " - update setting on camera switch")
        if (isPhotoEnabled) {
            gridButton.visibility = VISIBLE
            displayHdrButton(isRearCamera)
            displayNoiseReductionButton(isRearCamera)
        } else {
            gridButton.visibility = VISIBLE
            hdrButton.visibility = GONE
            noiseReductionButton.visibility = GONE
        }
        // Clears any caption still showing from the previous mode.
        hideAllText()
        updatePreviewMode(isRearCamera)
    }

    /**
     * On the rear camera the 3D button is shown, selected from the stored preview mode, and the
     * backlight is requested to match. On the front camera the button is hidden and the backlight
     * is asked for 2D. If LeiaSDK returns no display manager, the safe call skips the request and
     * only the button changes.
     */
    private fun updatePreviewMode(isRearCamera: Boolean) {
        if (isRearCamera) {
            preview3DModeButton.visibility = VISIBLE
            preview3DModeButton.isSelected = (getPreviewMode(context) == LeiaDisplayManager.BacklightMode.MODE_3D)
            if (preview3DModeButton.isSelected) {
                Timber.i(TAG + " - backlight ON")
                LeiaSDK.getDisplayManager(context)?.requestBacklightMode(
                    LeiaDisplayManager.BacklightMode.MODE_3D
                )
            } else {
                Timber.i(TAG + " - backlight OFF")
                LeiaSDK.getDisplayManager(context)?.requestBacklightMode(
                    LeiaDisplayManager.BacklightMode.MODE_2D
                )
            }
        } else {
            Timber.i(TAG + " - Front camera backlight OFF")
            preview3DModeButton.visibility = GONE
            LeiaSDK.getDisplayManager(context)?.requestBacklightMode(
                LeiaDisplayManager.BacklightMode.MODE_2D
            )

        }
    }

    /**
     * Shows the button only when checkIfMFNRSupported for the current camera returns true; the
     * front-camera check is passed whether a rear camera exists.
     */
    private fun displayNoiseReductionButton(isRearCamera: Boolean) {
        if (isRearCamera) {
            if (checkIfMFNRSupportedForRearCamera()) {
                noiseReductionButton.visibility = VISIBLE
            } else {
                noiseReductionButton.visibility = GONE
            }
        } else {
            // front camera
            if (checkIfMFNRSupportedForFrontCamera(hasRearCamera())) {
                noiseReductionButton.visibility = VISIBLE
            } else {
                noiseReductionButton.visibility = GONE
            }
        }
    }

    /**
     * Same rule as displayNoiseReductionButton, using the HDR support checks.
     */
    private fun displayHdrButton(isRearCamera: Boolean) {
        if (isRearCamera) {
            if (checkIfHdrSupportedForRearCamera()) {
                hdrButton.visibility = VISIBLE
            } else {
                hdrButton.visibility = GONE
            }
        } else {
            // front camera
            if (checkIfHdrSupportedForFrontCamera(hasRearCamera())) {
                hdrButton.visibility = VISIBLE
            } else {
                hdrButton.visibility = GONE
            }
        }
    }

    /**
     * Picks the caption by mode and 3D state. For example, photo with 3D selected sets
     * preview3DModeText to _3d_capture_photo in the select colour, and video with 3D off sets
     * preview2DModeText to _2d_recording in white. Only the caption for the current state is
     * updated.
     */
    private fun displayPreviewText() {
        if (model!!.isPhotoEnabled()) {
            if (preview3DModeButton.isSelected) {
                preview3DModeText.setTextColor(ContextCompat.getColor(context, R.color.button_select_color))
                preview3DModeText.text = resources.getString(R.string._3d_capture_photo)

            } else {
                preview2DModeText.setTextColor(ContextCompat.getColor(context, R.color.white))
                preview2DModeText.text = resources.getString(R.string._2d_capture_photo)
            }
        } else {
            if (preview3DModeButton.isSelected) {
                preview3DModeText.setTextColor(ContextCompat.getColor(context, R.color.button_select_color))
                preview3DModeText.text = resources.getString(R.string._3d_recording)
            } else {
                preview2DModeText.setTextColor(ContextCompat.getColor(context, R.color.white))
                preview2DModeText.text = resources.getString(R.string._2d_recording)
            }
        }

        // Shows that caption, hides the other, and hides it again after 2000 ms on the main
        // thread. The coroutine runs in GlobalScope, so it is not tied to this view's lifecycle.
        if (preview3DModeButton.isSelected) {
            preview2DModeText.visibility = GONE
            preview3DModeText.visibility = VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                delay(2000)
                preview3DModeText.visibility = GONE
            }
        } else {
            preview3DModeText.visibility = GONE
            preview2DModeText.visibility = VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                delay(2000)
                preview2DModeText.visibility = GONE
            }
        }
    }

    /**
     * Hides the grid, HDR and both preview captions; the noise-reduction caption is left as it is.
     */
    private fun hideAllText(){
        hdrText.visibility = GONE
        gridText.visibility = GONE
        preview3DModeText.visibility = GONE
        preview2DModeText.visibility = GONE
    }

    /**
     * Inflates setting_view into this layout and binds each child by id before any listener is
     * attached, since the listeners and public methods all use these views.
     */
    init {
        inflate(context, R.layout.setting_view, this)
        settingExit = findViewById(R.id.exit_setting)
        gridButton = findViewById(R.id.grid_button)
        hdrButton = findViewById(R.id.hdr_button)
        noiseReductionButton = findViewById(R.id.noise_button)
        preview3DModeButton = findViewById(R.id.previewmode)
        settingBackground = findViewById(R.id.settings_background)
        gridText = findViewById(R.id.grid_text)
        hdrText = findViewById(R.id.hdr_text)
        noiseReductionText = findViewById(R.id.noise_reduction_text)
        preview3DModeText = findViewById(R.id.previewmode_3D_text)
        preview2DModeText = findViewById(R.id.previewmode_2D_text)

        // Only the captions and the grid and HDR buttons start unselected here; updateSettingUI
        // later sets the buttons from the stored settings.
        preview3DModeText.isSelected = false
        preview2DModeText.isSelected = false
        gridButton.isSelected = false
        hdrButton.isSelected = false


        settingExit.setOnClickListener {
            exitSetting()
        }

        // Returning true stops touches from reaching views behind the panel.
        settingBackground.setOnTouchListener { _, _ ->
            // consume every touch on the setting background
            true
        }

        // Flips the button and the stored grid mode independently, so they stay equal only if they
        // matched before the tap. The new stored value then goes to the model, and the button
        // state picks the on or off caption.
        gridButton.setOnClickListener{
            hideAllText()
            gridButton.isSelected = !gridButton.isSelected
            setGridViewMode(context, !getGridViewMode(context))
            if (model != null) model!!.updateGridButton(getGridViewMode(context))
            if (gridButton.isSelected) {
                gridText.setText(R.string.grid_on)
                gridText.setTextColor(ContextCompat.getColor(context, R.color.on_select))
            } else {
                gridText.setText(R.string.grid_off)
                gridText.setTextColor(ContextCompat.getColor(context, R.color.white))
            }
            gridText.visibility = VISIBLE
            // The caption hides after 2000 ms; each tap starts its own timer.
            GlobalScope.launch(Dispatchers.Main) {
                delay(2000)
                gridText.visibility = GONE
            }
        }

        preview3DModeButton.setOnClickListener {
            // Asks the model to apply the opposite of the current 3D state. The button flips and
            // shows its caption only when the model returns true, so a refused request leaves the
            // button unchanged.
            if (model!!.setRearCamera3DEnabled(!preview3DModeButton.isSelected)) {
                hideAllText()
                preview3DModeButton.isSelected = !preview3DModeButton.isSelected
                displayPreviewText()
            }
        }

        hdrButton.setOnClickListener {
            hideAllText()
            // The stored HDR flag is set from the button's new state, so the two agree after the
            // tap.
            hdrButton.isSelected = !hdrButton.isSelected
            setHdrModeEnabled(context, hdrButton.isSelected)
            if (hdrButton.isSelected) {
                hdrText.setText(R.string.hdr_on)
                hdrText.setTextColor(ContextCompat.getColor(context, R.color.on_select))
            } else {
                hdrText.setText(R.string.hdr_off)
                hdrText.setTextColor(ContextCompat.getColor(context, R.color.white))
            }
            // Turns noise reduction off if HDR just became enabled.
            setNoiseReduction()
            hdrText.visibility = VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                delay(2000)
                hdrText.visibility = GONE
            }
        }


        noiseReductionButton.setOnClickListener {
            hideAllText()
            noiseReductionButton.isSelected = !noiseReductionButton.isSelected
            // The stored flag follows the button's new state, as with HDR.
            setNoiseReductionEnabled(context, noiseReductionButton.isSelected)
            if (noiseReductionButton.isSelected) {
                noiseReductionText.setText(R.string.noise_reduction_on)
                noiseReductionText.setTextColor(ContextCompat.getColor(context, R.color.on_select))
            } else {
                noiseReductionText.setText(R.string.noise_reduction_off)
                noiseReductionText.setTextColor(ContextCompat.getColor(context, R.color.white))
            }
            // Turns HDR off if noise reduction just became enabled.
            setHDR()
            noiseReductionText.visibility = VISIBLE
            GlobalScope.launch(Dispatchers.Main) {
                delay(2000)
                noiseReductionText.visibility = GONE
            }
        }
    }
}
