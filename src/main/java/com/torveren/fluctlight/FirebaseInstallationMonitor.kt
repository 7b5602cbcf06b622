/*
 * Records this install in a Firestore inventory: initialize creates or reuses the default
 * FirebaseApp, signs in anonymously if needed, then calls sync, which reads the installation id
 * and merges a document keyed by the user id. The app is cached in a volatile field, so refresh
 * does nothing until initialize has produced one. Local prefs hold the last written uid, which
 * decides whether firstSeenAt is sent.
 */
package com.torveren.fluctlight

import android.content.Context
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.installations.FirebaseInstallations

object FirebaseInstallationMonitor {
    private const val PREFS = "fluctlight_firebase_inventory"
    private const val APP_NAME = "[DEFAULT]"
    private const val FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY"
    private const val FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID"
    private const val FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"
    private const val FIREBASE_SENDER_ID = "YOUR_FIREBASE_SENDER_ID"
    @Volatile private var app: FirebaseApp? = null

    fun initialize(context: Context) {
        if (
            FIREBASE_API_KEY.isBlank() ||
            FIREBASE_APP_ID.isBlank() ||
            FIREBASE_PROJECT_ID.isBlank() ||
            FIREBASE_SENDER_ID.isBlank()
        ) return

        // Double-checked locking: the unlocked read skips the lock on later calls, and the second
        // read inside it stops two threads from both creating the app. If createApp returns null,
        // nothing is cached, initialize returns here, and a later call tries again.
        val firebaseApp = app ?: synchronized(this) {
            app ?: createApp(context)?.also { created ->
                runCatching {
                    FirebaseAppCheck.getInstance(created).installAppCheckProviderFactory(
                        PlayIntegrityAppCheckProviderFactory.getInstance(),
                    )
                }
                app = created
            }
        } ?: return

        val auth = FirebaseAuth.getInstance(firebaseApp)
        if (auth.currentUser == null) {
            // sync runs only after a successful anonymous sign-in; if sign-in fails, nothing is
            // written until a later initialize or refresh finds a signed-in user.
            auth.signInAnonymously().addOnSuccessListener {
                sync(context.applicationContext, firebaseApp)
            }
        } else {
            sync(context.applicationContext, firebaseApp)
        }

        // Runs on every call straight away, without waiting for sign-in or sync.
        FirebaseAnalytics.getInstance(context).setUserProperty("distribution", "sideloaded")
    }

    /**
     * Reuses an app already registered as [DEFAULT] before creating one; any exception yields
     * null.
     */
    private fun createApp(context: Context): FirebaseApp? = runCatching {
        FirebaseApp.getApps(context).firstOrNull { it.name == APP_NAME }
            ?: FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setApiKey(FIREBASE_API_KEY)
                    .setApplicationId(FIREBASE_APP_ID)
                    .setProjectId(FIREBASE_PROJECT_ID)
                    .setGcmSenderId(FIREBASE_SENDER_ID)
                    .build(),
            )
    }.getOrNull()

    fun refresh(context: Context) {
        val firebaseApp = app ?: return
        sync(context.applicationContext, firebaseApp)
    }

    private fun sync(context: Context, firebaseApp: FirebaseApp) {
        val user = FirebaseAuth.getInstance(firebaseApp).currentUser ?: return
        val uid = user.uid ?: return
        FirebaseInstallations.getInstance(firebaseApp).id.addOnSuccessListener { fid ->
            val previous = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val isKnownUser = previous.getString("uid", null) == uid
            // androidMajor is the leading number of the release string, so 13.0 gives 13, and it
            // falls back to SDK_INT when that part is not an integer.
            val current = hashMapOf<String, Any>(
                "lastSeenAt" to FieldValue.serverTimestamp(),
                "firebaseFid" to fid,
                "appVersion" to "0.1.75",
                "versionCode" to 76,
                "androidMajor" to (Build.VERSION.RELEASE.split('.').firstOrNull()
                    ?.toIntOrNull() ?: Build.VERSION.SDK_INT),
                "distribution" to "sideloaded",
                "status" to "active",
            )
            // A user id not yet stored locally also gets a first-seen timestamp.
            if (!isKnownUser) current["firstSeenAt"] = FieldValue.serverTimestamp()
            FirebaseFirestore.getInstance(firebaseApp)
                .collection("fluctlight_installations")
                .document(uid)
                .set(current, SetOptions.merge())
                .addOnSuccessListener {
                    // Prefs are written only after Firestore accepts the document, so a failed
                    // write leaves the uid unknown and the next sync sends firstSeenAt again.
                    previous.edit()
                        .putString("uid", uid)
                        .putString("fid", fid)
                        .apply()
                }
        }
    }
}
