/*
 * Suspends until encoding has started, then, on the main thread, waits one second before
 * re-enabling the UI button and starting a repeating storage check. The check runs on the timer's
 * own thread every second. When space runs short, it stops recording and shows a snackbar from the
 * UI thread.
 */
package com.selvaria.multicamerabasics.ui.main.models

import com.selvaria.multicamerabasics.util.StorageUtil
import com.microsoft.appcenter.utils.HandlerUtils
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import timber.log.Timber

suspend fun awaitRecordingStart(model:MainActivityViewModel,encodingStarted: Ref.ObjectRef<Deferred<Unit>>)
{
    Timber.i("${model.TAG} - waiting for recording to start")
    // Awaits whichever Deferred the ref holds at this moment.
    encodingStarted.element.await()
    withContext(Dispatchers.Main)
    {
        delay(1000)                         //enforces a minimum time on a recording
        Timber.i("${model.TAG} - 1 second completed now able to stop recording")
        model.enableUIButton(true)


        model.storageCheckTimer = Timer()    //todo refactor in this out of here
        // Delay 0 and period 1000 ms: the first check runs at once, then one runs each second
        // until the timer is cancelled.
        model.storageCheckTimer?.scheduleAtFixedRate(object : TimerTask()
        {
            override fun run()
            {
                if (!StorageUtil.isStorageSufficientToTakeVideo())
                {
                    // TimerTask.run is not on the UI thread, so view and model work is posted
                    // there.
                    HandlerUtils.runOnUiThread {
                        model.stopRecording()
                        model.currentUILayout.tooltipManager.showUnSuffucientStorageSnackbar(model.currentUILayout.currentOrientation)
                    }
                    Timber.i("unsufficient Storage for video")
                }
            }
        }, 0, 1000)
    }
}
