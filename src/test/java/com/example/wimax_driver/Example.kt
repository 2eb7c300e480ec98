/*
 * Runs one scripted session as Dart would, in call order. It checks, starts and stops location
 * tracking, feeds two fixes and prints what the profile then holds. It then toggles the screen
 * modes and plays one accepted and one dismissed call push. Each step prints its reply, so the
 * output shows the app's answers one by one.
 */
package com.example.wimax_driver

import android.Manifest
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Android launches MainActivity, and this plays the Dart app, printing each reply and
 * each event. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = AppHost()
        // Without this grant the service stops itself at start and check_location_service stays
        // false.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The backend's part: the driver's profile, held by this device.
        val profile = FirebaseFirestore.getInstance().collection("driverProfiles").document("driver-7")
        // The deviceId here matches the one passed to start_location_service, which lets the fixes
        // be written.
        profile.set(mapOf("name" to "Sam", "deviceIdInfo" to mapOf("deviceId" to "phone-1")))

        println("check_location_service -> " + host.call("check_location_service"))
        val started = host.call("start_location_service", mapOf("userId" to "driver-7", "deviceId" to "phone-1",
            "notificationTitleText" to "Wimax Driver", "notificationSubText" to "You are online"))
        val tracking = shadowOf(host.service!!.get()).lastForegroundNotification
        println("start_location_service -> $started, notification: " +
            tracking.extras.getString("android.title") + " / " + tracking.extras.getString("android.text"))
        println("check_location_service -> " + host.call("check_location_service"))
        host.fix(30.0444, 31.2357)
        // This fix lies 0.001 degrees of latitude, about 111 m, north of the first;
        // LocationUploadTest sees a move of about 44 m written.
        host.fix(30.0454, 31.2357)
        // The in-memory store returns already finished tasks, so result can be read at once.
        val stored = profile.get().result
        for (field in listOf("currentPosition", "lastLocation", "updatedAt")) {
            println("driverProfiles/driver-7 $field -> " + stored.get(field))
        }
        println("stop_location_service -> " + host.call("stop_location_service"))
        println("check_location_service -> " + host.call("check_location_service"))

        println("make_call_screen_service -> " + host.call("make_call_screen_service"))
        println("make_regular_screen_service -> " + host.call("make_regular_screen_service"))

        // Before any accepted call both fields come back as empty strings.
        println("get_current_call_notification_data -> " + host.call("get_current_call_notification_data"))
        host.push(mapOf("notificationType" to "call", "userId" to "rider-42", "title" to "Incoming call"))
        println("push -> notification 1: " + shadowOf(host.notificationManager()).getNotification(1).extras.getString("android.title"))
        host.press(1, "Accept")
        println("Accept -> notification_events: " + host.events)
        println("get_current_call_notification_data -> " + host.call("get_current_call_notification_data"))
        host.push(mapOf("notificationType" to "call", "userId" to "rider-43", "title" to "Incoming call"))
        host.press(1, "Dismiss")
        // The Dismiss action cancels notification 1, so this prints null.
        println("Dismiss -> notification 1: " + shadowOf(host.notificationManager()).getNotification(1))
        println("unknown_method -> " + host.call("unknown_method"))
    }
}
