/*
 * Checks what fixes write into a driver's Firestore profile. A first fix sets currentPosition, and
 * a later fix far enough away moves the old one to lastLocation. Small moves, a profile bound to
 * another device and a missing profile write nothing.
 */
package com.example.wimax_driver

import android.Manifest
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationUploadTest {
    /**
     * The store lives for the whole process, so each test uses its own driver ids.
     */
    private val profiles = FirebaseFirestore.getInstance().collection("driverProfiles")

    /** Seeds the profile (unless profileDevice is null), then starts tracking as userId on phone-1. */
    private fun track(userId: String, profileDevice: String?): AppHost {
        profileDevice?.let { profiles.document(userId).set(mapOf("deviceIdInfo" to mapOf("deviceId" to it))) }
        val host = AppHost()
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.call("start_location_service", mapOf("userId" to userId, "deviceId" to "phone-1"))
        return host
    }

    private fun field(userId: String, path: String) = profiles.document(userId).get().result.get(path)

    @Test
    fun fixesOfTheProfilesDeviceAreUploaded() {
        val host = track("driver-a", "phone-1")
        host.fix(57.64911, 10.40744)
        assertEquals(GeoPoint(57.64911, 10.40744), field("driver-a", "currentPosition.geopoint"))
        assertEquals("u4pruydqq", field("driver-a", "currentPosition.geohash"))
        // updatedAt must be stored as a boxed Long, not another number type.
        assertEquals(Long::class.javaObjectType, field("driver-a", "updatedAt")!!.javaClass)
        assertNull(field("driver-a", "lastLocation"))

        // 0.0004 degrees north, about 44 m: this is written, and the previous fix becomes
        // lastLocation.
        host.fix(57.64951, 10.40744)
        assertEquals(GeoPoint(57.64951, 10.40744), field("driver-a", "currentPosition.geopoint"))
        assertEquals(GeoPoint(57.64911, 10.40744), field("driver-a", "lastLocation"))
    }

    @Test
    fun smallMovesOtherDevicesAndMissingProfilesWriteNothing() {
        val host = track("driver-b", "phone-1")
        host.fix(57.64911, 10.40744)
        // Only 0.0002 degrees, about 22 m, so currentPosition keeps the first fix.
        host.fix(57.64931, 10.40744)
        assertEquals(GeoPoint(57.64911, 10.40744), field("driver-b", "currentPosition.geopoint"))

        track("driver-c", "phone-2").fix(57.64911, 10.40744)
        assertNull(field("driver-c", "currentPosition"))

        // With no profile nothing is written and the document is not created.
        track("driver-d", null).fix(57.64911, 10.40744)
        assertNull(field("driver-d", "deviceIdInfo"))
    }
}
