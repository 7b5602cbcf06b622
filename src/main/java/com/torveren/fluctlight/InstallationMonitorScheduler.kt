package com.torveren.fluctlight

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object InstallationMonitorScheduler {
	// Kept when already scheduled, so each process start leaves the running schedule alone.
	fun enqueue(context: Context) {
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(
			"fluctlight-installation-report",
			ExistingPeriodicWorkPolicy.KEEP,
			PeriodicWorkRequest.Builder(InstallationReportWorker::class.java, 1, TimeUnit.DAYS).build()
		)
	}
}
