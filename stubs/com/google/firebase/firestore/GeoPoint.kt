// Stand-in for Cloud Firestore's GeoPoint.
package com.google.firebase.firestore

data class GeoPoint(val latitude: Double, val longitude: Double)
