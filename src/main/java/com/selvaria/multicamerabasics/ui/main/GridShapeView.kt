package com.selvaria.multicamerabasics.ui.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.selvaria.multicamerabasics.R

/**
 *  class to create the grid
 */
class GridShapeView(context: Context?, attrs: AttributeSet?): View(context, attrs) {

    /**
     *  number of horizontal grid lines
     *  have to be set prior to display
     */
    var horizontalGridCount = 2

    /**
     * Drawable element for horizontal line
     */
    private val horizontalDrawable = ColorDrawable(resources.getColor(R.color.grid_color))

    /**
     * Drawable element for vertical line
     */
    private val verticalDrawable = ColorDrawable(resources.getColor(R.color.grid_color))

    /**
     * Thickness of the line
     */
    private val thickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 4f, context?.resources?.displayMetrics)


    /**
     * Determine the size of the drawables depending on the size of the view
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Both lines are sized at the origin, and onDraw translates them into place.
        horizontalDrawable.setBounds( 0, 0, right - left, thickness.toInt())
        verticalDrawable.setBounds( 0, 0, thickness.toInt(), bottom - top)
    }

    /**
     *  return the position of the line in percentage
     *  @param lineNumber to get position here we count from 0
     *  @return relative position of the line
     */
    private fun getLinePosition(lineNumber:Int):Float
    {
        return (1f/(horizontalGridCount+1))*(lineNumber+1f)
    }

    /**
     * Draw the shapes
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // translate to the line position, draw, then translate back
        horizontalDrawable.alpha = 80
        // Alpha 80 of 255, about 31% opaque, for both lines.
        verticalDrawable.alpha = 80
        // A count of 0 or less draws nothing. The same count sets both horizontal and vertical
        // lines.
        if(horizontalGridCount > 0)
        {
            for (i in 0 until horizontalGridCount)
            {
                val position = getLinePosition(i)
                // Each translate is undone right after drawing, so every iteration starts from the
                // original origin. Height 900, count 2 gives y = 300 and 600.
                canvas.translate(0F,height*position)
                horizontalDrawable.draw(canvas)
                canvas.translate(0F,-height*position)
                canvas.translate(width*position,0f)
                verticalDrawable.draw(canvas)
                canvas.translate(-width*position,0f)
            }
        }
    }

}
