// Stand-in for Firebase (sign-in and analytics are not rebuilt here): a plain in-memory stand-in.
package com.google.firebase

import android.content.Context

class FirebaseOptions private constructor(val apiKey: String, val applicationId: String, val projectId: String, val gcmSenderId: String) {
    class Builder {
        private var apiKey = ""
        private var applicationId = ""
        private var projectId = ""
        private var gcmSenderId = ""
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setProjectId(value: String) = apply { projectId = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }
        /**
         * Accepts an empty application id; Firebase rejects it.
         */
        fun build() = FirebaseOptions(apiKey, applicationId, projectId, gcmSenderId)
    }
}

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    companion object {
        private val apps = ArrayList<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            // Repeat calls add more [DEFAULT] apps; Firebase throws IllegalStateException instead.
            FirebaseApp("[DEFAULT]", options).also(apps::add)
        }
    }
}
