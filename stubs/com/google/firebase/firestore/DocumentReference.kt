// Stand-in for Cloud Firestore's DocumentReference, on the in-memory store of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference(private val firestore: FirebaseFirestore, val path: String) {
    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(firestore.documents[path]?.let { HashMap(it) }))

    /** Creates or replaces the document: the backend's part, which the app itself never does. */
    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.documents[path] = HashMap(data)
        return Tasks.forResult(null)
    }

    /** Replaces the listed fields and keeps the others; fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val document = firestore.documents[path]
            ?: return Tasks.forException(IllegalStateException("No document to update: $path"))
        document.putAll(data)
        return Tasks.forResult(null)
    }
}
