// Stand-in for Cloud Firestore: one in-memory store per process, with only what this app calls.
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {
    /** Documents by path "collection/id", each a map of its fields. */
    internal val documents = HashMap<String, MutableMap<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}
