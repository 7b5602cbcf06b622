// Stand-in for Firebase Authentication (sign-in is not rebuilt here): anonymous sign-in gives a user with a generated uid.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""))
        currentUser = user
        return Task(AuthResult(user))
    }

    companion object {
        private val instances = HashMap<FirebaseApp, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp) = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }
    }
}
