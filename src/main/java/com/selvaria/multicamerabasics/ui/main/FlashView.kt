/*
 * Shows a submenu of flash icons and stores the chosen flash mode in separate photo and video
 * settings through the util setters. A tap saves the new mode, reads it back to highlight the
 * matching icon, and then asks the camera fragment to update its preview configuration. The model
 * supplies the photo-or-video state, the current UI layout and whether the submenu is open.
 * displayFlashView and flashButtonClick open and close the submenu and switch the main flash
 * button between its default and expanded forms.
 */
package com.selvaria.multicamerabasics.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel
import com.selvaria.multicamerabasics.util.DEFAULT_FLASH_BUTTON_PHOTO_MODE
import com.selvaria.multicamerabasics.util.DEFAULT_FLASH_BUTTON_VIDEO_MODE
import com.selvaria.multicamerabasics.util.EXPANDED_FLASH_BUTTON_PHOTO_MODE
import com.selvaria.multicamerabasics.util.EXPANDED_FLASH_BUTTON_VIDEO_MODE
import com.selvaria.multicamerabasics.util.getPhotoFlashMode
import com.selvaria.multicamerabasics.util.getVideoFlashMode
import com.selvaria.multicamerabasics.util.setPhotoFlashMode
import com.selvaria.multicamerabasics.util.setVideoFlashMode

class FlashView(context: Context, attrs:AttributeSet): ConstraintLayout(context,attrs) {
    /**
     * Stays null until setModel runs. The click listeners, updateSelectedFlashIconColor and
     * displayFlashView dereference it with !!, so it must be set before the user taps or the
     * submenu opens.
     */
    private var model: MainActivityViewModel? = null
    private lateinit var flash_on: ImageView
    private lateinit var flash_off: ImageView
    private lateinit var flash_auto: ImageView
    lateinit var flash_layout: LinearLayout

    init
    {
        // Must run before the findViewById calls, because they look up children of the flash_view
        // layout that this call adds to this view.
        inflate(context, R.layout.flash_view, this)
        flash_on = findViewById(R.id.flash_on)
        flash_off = findViewById(R.id.flash_off)
        flash_auto = findViewById(R.id.flash_auto)
        flash_layout = findViewById(R.id.flash_layout)

        // Photo flash modes: 0 = off, 1 = on, 2 = auto; video flash modes: 0 = off, 2 = on
        flash_on.setOnClickListener {
            // In photo mode "on" writes 1, but in video mode it writes 2, following the two code
            // sets above.
            if (model!!.isPhotoEnabled()){
                setPhotoFlashMode(context, 1)
            }
            else{
                setVideoFlashMode(context, 2)
            }
            // The icon refresh reads the mode back through the getters, so the setter has to run
            // first.
            updateSelectedFlashIconColor()
            model!!.getLeiaCameraFragment().updatePreviewConfiguration()
        }


        flash_off.setOnClickListener {
            if (model!!.isPhotoEnabled()){
                setPhotoFlashMode(context, 0)
            }
            else{
                setVideoFlashMode(context, 0)
            }
            updateSelectedFlashIconColor()
            model!!.getLeiaCameraFragment().updatePreviewConfiguration()

        }

        // Writes only the photo mode and has no video branch. displayFlashView disables this icon
        // in video mode.
        flash_auto.setOnClickListener {
            setPhotoFlashMode(context, 2)
            updateSelectedFlashIconColor()
            model!!.getLeiaCameraFragment().updatePreviewConfiguration()
        }
    }

     /**
      * Resets each icon to its default background and then highlights the one whose code matches
      * the stored mode. For example, photo mode 2 gives flash_auto the clicked drawable. A value
      * that matches no branch leaves every icon at its default.
      */
     fun updateSelectedFlashIconColor(){
        if (model!!.isPhotoEnabled()) {
            flash_off.setBackgroundResource(R.drawable.flash_submenu_off_default)
            flash_auto.setBackgroundResource(R.drawable.flash_submenu_auto_default)
            flash_on.setBackgroundResource(R.drawable.flash_submenu_on_default)

            when (getPhotoFlashMode(context)) {
                2 -> flash_auto.setBackgroundResource(R.drawable.flash_auto_clicked)
                1 -> flash_on.setBackgroundResource(R.drawable.flash_on_clicked)
                0 -> flash_off.setBackgroundResource(R.drawable.flash_off_clicked)
            }

             model?.getCurrentUILayout()?.updateFlashButtonInPhotoMode(EXPANDED_FLASH_BUTTON_PHOTO_MODE)
        }
        else{
            // flash_auto is not touched here. In video mode, a stored 1 matches no branch, so both
            // icons stay at their defaults.
            flash_off.setBackgroundResource(R.drawable.flash_submenu_off_default)
            flash_on.setBackgroundResource(R.drawable.flash_submenu_on_default)

            when(getVideoFlashMode(context)){
                2 -> flash_on.setBackgroundResource(R.drawable.flash_on_clicked)
                0 -> flash_off.setBackgroundResource(R.drawable.flash_off_clicked)
            }

            model?.getCurrentUILayout()?.updateFlashButtonInVideoMode(EXPANDED_FLASH_BUTTON_VIDEO_MODE)
        }

    }



   fun setModel(model: MainActivityViewModel)
    {
        this.model = model
    }

    /**
     * Changes all three icons and the layout's flash button together. If the model is null, only
     * the layout call is skipped.
     */
    fun setFlashButtonClick(isClickable: Boolean)
    {
        model?.getCurrentUILayout()?.setFlashButtonEnable(isClickable)
        flash_on.isClickable = isClickable
        flash_on.isEnabled = isClickable
        flash_off.isClickable = isClickable
        flash_off.isEnabled = isClickable
        flash_auto.isClickable = isClickable
        flash_auto.isEnabled = isClickable
    }

    /**
     * Decides by the model's displayed flag, not by flash_layout's visibility. The two stay in
     * step only because displayFlashView sets both.
     */
    fun flashButtonClick()
    {
        if(!model?.isFlashViewDisplayed()!!){
            displayFlashView(true)
        }
        else{
            displayFlashView(false)
        }
    }

    fun displayFlashView(display: Boolean)
    {
        if(display){
            flash_layout.visibility = View.VISIBLE
            model?.setFlashViewDisplayed(true)
            // Runs before the auto icon is handled, so in video mode the flash_auto_disabled
            // drawable set below is not overwritten.
            updateSelectedFlashIconColor()
            // Auto is re-enabled in photo mode, since an earlier opening in video mode may have
            // disabled it.
            if (model!!.isPhotoEnabled()){
                flash_auto.isClickable = true
                flash_auto.isEnabled = true
                model?.getCurrentUILayout()?.updateFlashButtonInPhotoMode(EXPANDED_FLASH_BUTTON_PHOTO_MODE)
            }
            else{
                flash_auto.isClickable = false
                flash_auto.isEnabled = false
                flash_auto.setBackgroundResource(R.drawable.flash_auto_disabled)
                model?.getCurrentUILayout()?.updateFlashButtonInVideoMode(EXPANDED_FLASH_BUTTON_VIDEO_MODE)
            }
        }
        else{
            flash_layout.visibility = View.GONE
            model?.setFlashViewDisplayed(false)
            if (model!!.isPhotoEnabled()){
                model?.getCurrentUILayout()?.updateFlashButtonInPhotoMode(DEFAULT_FLASH_BUTTON_PHOTO_MODE)
            }
            else{
                model?.getCurrentUILayout()?.updateFlashButtonInVideoMode(DEFAULT_FLASH_BUTTON_VIDEO_MODE)
            }
        }
    }


}
