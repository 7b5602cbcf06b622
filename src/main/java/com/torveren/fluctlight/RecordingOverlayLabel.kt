/*
 * Resolves the overlay label from a stored preference or from device build info, capped at 48
 * characters.
 */
package com.torveren.fluctlight

import android.content.Context
import android.os.Build

object RecordingOverlayLabel {
	const val PREFERENCE_KEY = "recording_overlay_label"
	const val MAX_LENGTH = 48

	fun default(): String {
		val model = Build.MODEL.trim().ifBlank { "Android device" }
		val manufacturer = Build.MANUFACTURER.trim()

		// A model that already starts with the manufacturer is used alone, so the name is not
		// repeated.
		return if (manufacturer.isBlank() || model.startsWith(manufacturer, ignoreCase = true)) {
			model
		} else {
			"$manufacturer $model"
		}.take(MAX_LENGTH)
	}

	fun get(context: Context): String {
		val stored = context.getSharedPreferences("recorder_settings", Context.MODE_PRIVATE)
			.getString(PREFERENCE_KEY, null)
			?.trim()
			?.takeIf { it.isNotBlank() }
		val legacyStored = "${Build.MODEL.trim().ifBlank { "Android device" }.take(MAX_LENGTH - 3)} #1"

		// Blank values and the model-plus-" #1" form fall back to default().
		return if (stored == null || stored == legacyStored) {
			default()
		} else {
			stored.take(MAX_LENGTH)
		}
	}
}
