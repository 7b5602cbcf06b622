/*
 * Sends the installation report from background work and turns the outcome into a success, retry
 * or failure result.
 */
package com.torveren.fluctlight

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException

class InstallationReportWorker(
	context: Context,
	parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
	override suspend fun doWork(): Result {
		return try {
			FluctlightLicenseClient.reportInstallation(applicationContext)
			Result.success()
		} catch (_: IOException) {
			Result.retry()
		} catch (error: Exception) {
			// Takes the first three-digit status after "HTTP" in the message, so "HTTP 503" gives
			// 503 and a retry, while no match gives null.
			val code = Regex("HTTP (\\d{3})").find(error.message.orEmpty())
				?.groupValues
				?.get(1)
				?.toIntOrNull()

			// Rate limiting, server errors and temporary outages are retried; anything else fails
			if (code == 429 || (code != null && code >= 500) || error.message.orEmpty().contains("temporarily unavailable", ignoreCase = true)) {
				Result.retry()
			} else {
				Result.failure()
			}
		}
	}
}
