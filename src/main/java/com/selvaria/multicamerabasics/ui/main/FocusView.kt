/*
 * Offers auto and manual focus as two icons, with the choice held in their isSelected flags so
 * that only one is selected. A tap forwards the new choice to the model. enableManualFocus and
 * enableAutoFocus change only the icons and never call the model, so state the model already holds
 * can be shown without calling it back.
 */
package com.selvaria.multicamerabasics.ui.main

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel

class FocusView(context: Context, attributeSet: AttributeSet): ConstraintLayout(context, attributeSet){
    private var model: MainActivityViewModel? = null
    private lateinit var manual_focus: ImageView
    private lateinit var auto_focus: ImageView

    init{
        inflate(context, R.layout.focus_view, this)
        manual_focus = findViewById(R.id.manualfocus)
        auto_focus = findViewById(R.id.autofocus)
        auto_focus.setOnClickListener {
            // Tapping the icon that is already selected does nothing, so the model is not called
            // again. Only the auto path asks the model to hide the view after 5 seconds.
            if(!auto_focus.isSelected) {
                auto_focus.isSelected = true
                manual_focus.isSelected = false
                model!!.enableAutoFocus()
                model!!.hideFocusViewAfter5Seconds()
            }
        }
        manual_focus.setOnClickListener {
            if(!manual_focus.isSelected) {
                manual_focus.isSelected = true
                auto_focus.isSelected = false
                model!!.enableManualFocus()
            }
        }

    }

    fun setModel(model: MainActivityViewModel)
    {
        this.model = model
    }

    fun enableManualFocus(){
        manual_focus.isSelected = true
        auto_focus.isSelected = false
    }

    fun enableAutoFocus(){
        manual_focus.isSelected = false
        auto_focus.isSelected = true
    }
}
