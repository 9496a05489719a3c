/*
 * Drives a photo countdown. Each run posts to the UI thread, shows the countdown views and
 * displays the current number. On the run that displays zero, it hides the views, triggers
 * capture, cancels itself and clears the model's timer.
 */
package com.selvaria.multicamerabasics.ui.main.models

import android.view.View
import com.microsoft.appcenter.utils.HandlerUtils
import java.util.TimerTask

class TakePhotoTimerTask(private val model: MainActivityViewModel) : TimerTask() {
    var countdown = 3

    override fun run() {
        HandlerUtils.runOnUiThread {
            model.currentUILayout.countdownView.visibility = View.VISIBLE
            model.currentUILayout.countDownTimer.visibility = View.VISIBLE

            model.currentUILayout.countDownTimer.text = countdown.toString()
            // The post-decrement tests the old value: starting at 3, the runs show 3, 2, 1 and 0,
            // and the run that shows 0 also captures.
            if (countdown-- == 0) {           //tricky code hides view is it reached 0 and then counts down
                model.currentUILayout.countdownView.visibility = View.GONE
                model.currentUILayout.countDownTimer.visibility = View.GONE
                model.captureMedia()
                cancel()
                model.timer = null
            }
        }
    }
}
