// Stand-in for Cloud Firestore (not rebuilt here): documents kept in memory; set with merge() merges the fields.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.Date

class FieldValue private constructor() {
    companion object {
        @JvmStatic fun serverTimestamp() = FieldValue()
    }
}

class SetOptions private constructor(val merge: Boolean) {
    companion object {
        @JvmStatic fun merge() = SetOptions(true)
    }
}

class DocumentReference internal constructor(private val store: MutableMap<String, MutableMap<String, Any>>, val path: String) {
    fun set(data: Map<String, Any>, options: SetOptions): Task<Unit> {
        synchronized(store) {
            val document = if (options.merge) store.getOrPut(path) { HashMap() } else HashMap<String, Any>().also { store[path] = it }
            // Puts the local Date for a server timestamp and replaces nested maps whole; Firestore
            // uses server time and merges nested maps.
            data.forEach { (field, value) -> document[field] = if (value is FieldValue) Date() else value }
        }
        return Task(Unit)
    }
}

class CollectionReference internal constructor(private val store: MutableMap<String, MutableMap<String, Any>>, val path: String) {
    fun document(id: String) = DocumentReference(store, "$path/$id")
}

class FirebaseFirestore private constructor() {
    val documents = HashMap<String, MutableMap<String, Any>>()

    fun collection(path: String) = CollectionReference(documents, path)

    companion object {
        private val instances = HashMap<FirebaseApp, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(app: FirebaseApp) = synchronized(instances) { instances.getOrPut(app) { FirebaseFirestore() } }
    }
}
