// Stand-in for Firebase Installations (not rebuilt here): one generated id for each app.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstallations private constructor() {
    private val fid = UUID.randomUUID().toString().replace("-", "").take(22)

    val id: Task<String> get() = Task(fid)

    companion object {
        private val instances = HashMap<FirebaseApp, FirebaseInstallations>()

        @JvmStatic
        fun getInstance(app: FirebaseApp) = synchronized(instances) { instances.getOrPut(app) { FirebaseInstallations() } }
    }
}
