/*
 * Watches for new screenshots while any activity of the app is resumed and offers to turn each one
 * into a bug report. start registers lifecycle callbacks that keep a set of resumed activities:
 * the first one to enter registers the ShotWatch listener, and the last one to leave unregisters
 * it. When a screenshot arrives, the handler picks an activity from that set and shows a dialog
 * whose OK button calls reportFeedback with the screenshot file. Each call to start adds another
 * set of callbacks.
 */
package com.selvaria.multicamerabasics.devtools

import android.app.Activity
import android.app.Application
import androidx.appcompat.app.AlertDialog

import com.abangfadli.shotwatch.ScreenshotData
import com.abangfadli.shotwatch.ShotWatch
import com.selvaria.multicamerabasics.R
import com.selvaria.multicamerabasics.util.SimpleActivityLifecycleCallback

import java.io.File
import java.util.Collections
import java.util.WeakHashMap

import timber.log.Timber

class ScreenshotReporter(private val mApplication: Application): ShotWatch.Listener {
    /**
     * Weak keys let a collected activity drop out of the set even if it was never removed on
     * pause.
     */
    private val mActiveActivities = Collections.newSetFromMap(
        WeakHashMap<Activity, Boolean>()
    )

    private val mShotWatch = ShotWatch(mApplication.contentResolver, this)

    fun start() {
        mApplication.registerActivityLifecycleCallbacks(object : SimpleActivityLifecycleCallback() {
            override fun onActivityResumed(activity: Activity) {
                super.onActivityResumed(activity)

                mActiveActivities.add(activity)

                // Only the activity that takes the set from empty to one entry turns the watcher
                // on.
                if (mActiveActivities.size == 1) {
                    Timber.i("Starting screenshot detector.")
                    mShotWatch.register()
                }
            }

            override fun onActivityPaused(activity: Activity) {
                super.onActivityPaused(activity)

                mActiveActivities.remove(activity)

                // The watcher is turned off once no resumed activity remains.
                if (mActiveActivities.size == 0) {
                    Timber.i("Stopping screenshot detector.")
                    mShotWatch.unregister()
                }
            }
        })
    }

    override fun onScreenShotTaken(data: ScreenshotData?) {
        Timber.i("Screenshot detected %s", data?.path)

        // Skip screenshots whose path contains "2x2".
        if (data?.path?.contains("2x2")!!) return

        // With no resumed activity there is no window to host the dialog.
        if (mActiveActivities.size == 0) return

        // The set has no defined order, so when several activities are resumed, any one of them
        // may host the dialog.
        val activeActivity = mActiveActivities.iterator().next()

        val screenshotFile = File(data?.path)

        AlertDialog.Builder(activeActivity, R.style.FilebrowserAlertDialogTheme)
            .setTitle("Screenshot captured!")
            .setMessage("Would you like to report a bug?")
            .setPositiveButton("Ok") { _, _ ->
                reportFeedback(activeActivity, screenshotFile)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
