/*
 * Plants a Timber debug tree at startup so that Timber calls log, then logs the app version and
 * device fingerprint.
 */
package com.selvaria.multicamerabasics

import android.app.Application
import android.os.Build

import timber.log.Timber

class MultiCameraBasicsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())

        Timber.i("LeiaCam v0.12.05027")
        Timber.i("Device fingerprint v${Build.FINGERPRINT}")
    }
}
