/*
 * Displays an elapsed recording time label and a red dot, inflated from a layout resource into
 * this custom layout. startTimer stores the uptime base in startTime, shows both views and posts
 * the runnable. The runnable formats the time since that base through getFormattedTime every
 * second and reposts itself. stopTimer hides both views and removes the pending runnable.
 */
package com.selvaria.multicamerabasics.ui.main

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RecordingTimer(context: Context, attrs : AttributeSet) : ConstraintLayout(context, attrs)  {
    var recordingTimer: TextView

    var startTime: Long = 0
    private var redDot: ImageView
    private var delay : Long = 1000
    private var model:MainActivityViewModel? = null

    init {
        inflate(context, R.layout.recordertimer_view, this)

        recordingTimer = findViewById(R.id.recording_timer)
        redDot = findViewById(R.id.reddot)
    }

    // Updates the elapsed time label and reschedules itself while attached
    private val recorderTimerRunnable = object : Runnable {
        override fun run() {
            // startTimer stores its base from the same uptime clock, so this difference is the
            // time since the last start.
            val elapsedTime = SystemClock.uptimeMillis() - startTime
            val formattedTime = getFormattedTime(elapsedTime)

            recordingTimer.text = formattedTime
            // View's handler is null when the view is not attached, and then no further tick is
            // posted, so the updates stop.
            handler?.postDelayed(this, delay)
        }
    }

    fun startTimer() {
        startTime = SystemClock.uptimeMillis()
        recordingTimer.visibility = View.VISIBLE
        redDot.visibility = View.VISIBLE
        handler?.postDelayed(recorderTimerRunnable, delay)
    }

    fun stopTimer() {
        recordingTimer.visibility = View.GONE
        redDot.visibility = View.GONE
        handler?.removeCallbacks(recorderTimerRunnable)
    }


    fun setModel(model: MainActivityViewModel) {
        this.model = model
    }

    companion object {
        @JvmStatic
        fun getFormattedTime(milliSecondTime: Long) :String {
            // This is of the form " 05 : 06 : 34 "
            val date = Date(milliSecondTime)
            val formatter = SimpleDateFormat(" HH : mm : ss ", Locale.US) // HH for 0-23
            // UTC keeps any zone offset out of the result, so an elapsed time of 3,723,000 ms
            // formats as " 01 : 02 : 03 ". Only the hour of the day is shown, so 24 hours or more
            // wraps back to 00.
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(date)
        }
    }
}
