// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of the fields, null for a missing document.
package com.google.firebase.firestore

class DocumentSnapshot(private val data: Map<String, Any?>?) {
    /** Follows a dotted path into nested maps; null for a missing field or document. */
    fun get(field: String): Any? =
        field.split('.').fold(data as Any?) { value, key -> (value as? Map<*, *>)?.get(key) }
}
