/*
 * At process start, sets up Firebase installation tracking, then calls
 * InstallationMonitorScheduler.enqueue.
 */
package com.torveren.fluctlight

import android.app.Application

class FluctlightApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseInstallationMonitor.initialize(this)
        InstallationMonitorScheduler.enqueue(this)
    }
}
