package com.torveren.fluctlight

import android.content.Context

/**
 * Keeps device secrets in the app's private preferences, so they stay across restarts.
 */
class DeviceSecretStore(context: Context) {
	private val preferences = context.getSharedPreferences("fluctlight_device_secrets", Context.MODE_PRIVATE)

	fun get(name: String): String? = preferences.getString(name, null)

	fun put(name: String, value: String) {
		preferences.edit().putString(name, value).commit()
	}

	fun remove(name: String) {
		preferences.edit().remove(name).commit()
	}
}
