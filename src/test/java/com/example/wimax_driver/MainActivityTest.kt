/*
 * Checks MainActivity's side of the wimax_driver/Location channel and the intents it gets. It
 * covers the call channel made at start, the tracking service's lifecycle and notification, and
 * the call-screen wake lock. It also covers how accepted calls are handled and the reply to an
 * unknown method. Each test builds its own AppHost, which plays Dart and Android's starting and
 * stopping of services.
 */
package com.example.wimax_driver

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import com.wamo.driver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val tracking = mapOf("userId" to "driver-1", "deviceId" to "phone-1",
        "notificationTitleText" to "On duty", "notificationSubText" to "Sharing your location")

    /**
     * Builds the intent a call action brings; status defaults to accept and userId is always
     * rider-1.
     */
    private fun accept(time: String, status: String = "accept") = Intent()
        .putExtra("notificationTime", time).putExtra("userId", "rider-1").putExtra("status", status)

    @Test
    fun startCreatesTheCallChannel() {
        val host = AppHost()
        val channel = host.notificationManager().getNotificationChannel("Call_Service")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.shouldVibrate())
        assertEquals(9, channel.vibrationPattern.size)
    }

    @Test
    fun trackingStartsRunsAndStops() {
        val host = AppHost()
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(false, host.call("check_location_service"))
        host.call("start_location_service", tracking)
        val notification = shadowOf(host.notificationManager()).getNotification(1001)
        assertEquals("BackgroundLocationChannel", notification.channelId)
        assertEquals("On duty", notification.extras.getString("android.title"))
        assertEquals("Sharing your location", notification.extras.getString("android.text"))
        assertEquals(R.drawable.ic_driver_name, notification.smallIcon.resId)
        // 0xFF1565C0 exceeds Int.MAX_VALUE, so Kotlin types it as Long and toInt gives the ARGB
        // colour int.
        assertEquals(0xFF1565C0.toInt(), notification.color)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(true, host.call("check_location_service"))

        assertEquals(true, host.call("stop_location_service"))
        // AppHost destroys and drops the service once it sees the stop.
        assertNull(host.service)
        assertNull(shadowOf(host.notificationManager()).getNotification(1001))
        assertEquals(false, host.call("check_location_service"))

        // The system restarts the killed sticky service with no intent.
        val restarted: Service = Robolectric.buildService(MyBackgroundLocationService::class.java).create().get()
        // A null intent, as a sticky restart delivers, still returns START_STICKY and puts the
        // service back in the foreground.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1))
        assertNotNull(shadowOf(restarted).lastForegroundNotification)
    }

    @Test
    fun trackingWithoutPermissionStopsItself() {
        val host = AppHost()
        host.call("start_location_service", tracking)
        // Without the location permission the service stops itself, which AppHost turns into its
        // destruction.
        assertNull(host.service)
        assertEquals(false, host.call("check_location_service"))
    }

    @Test
    fun callScreenModeHoldsAndReleasesTheProximityLock() {
        val host = AppHost()
        assertEquals(true, host.call("make_call_screen_service"))
        // The most recent wake lock, the one make_call_screen_service leaves held.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals(true, host.call("make_regular_screen_service"))
        assertFalse(lock.isHeld)
    }

    @Test
    fun acceptedCallIsStoredSentAndItsNotificationCancelled() {
        val host = AppHost()
        assertEquals(mapOf("notificationTime" to "", "userId" to ""), host.call("get_current_call_notification_data"))
        host.push(mapOf("notificationType" to "call", "userId" to "rider-1", "title" to "Call"))
        // A dismiss status and an accept without notificationTime and userId are both ignored: no
        // event, and notification 1 stays.
        host.activity.newIntent(accept("222", status = "dismiss"))
        host.activity.newIntent(Intent().putExtra("status", "accept"))
        assertTrue(host.events.isEmpty())
        assertNotNull(shadowOf(host.notificationManager()).getNotification(1))

        // A complete accept sends one event, stores the call for
        // get_current_call_notification_data and cancels notification 1.
        host.activity.newIntent(accept("333"))
        val call = mapOf("notificationTime" to "333", "userId" to "rider-1")
        assertEquals(listOf(call), host.events)
        assertEquals(call, host.call("get_current_call_notification_data"))
        assertNull(shadowOf(host.notificationManager()).getNotification(1))

        // A second activity started by the accept intent updates the stored call that the first
        // one reports, so the store outlives one activity instance.
        Robolectric.buildActivity(MainActivity::class.java, accept("444")).setup()
        assertEquals(call + ("notificationTime" to "444"), host.call("get_current_call_notification_data"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // AppHost turns notImplemented into this string.
        assertEquals("notImplemented", AppHost().call("start_the_car"))
    }
}
