/*
 * Drives call pushes through AppHost and checks the notification they post with id 1 and what each
 * of its two actions does.
 */
package com.example.wimax_driver

import com.wamo.driver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallNotificationTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own host and activity.
     */
    private val host = AppHost()
    private val call = mapOf("notificationType" to "call", "userId" to "rider-9", "title" to "Incoming call")

    private fun notification() = shadowOf(host.notificationManager()).getNotification(1)

    @Test
    fun callPushPostsTheCallNotification() {
        host.push(call)
        val notification = notification()
        assertEquals("Call_Service", notification.channelId)
        assertEquals("Incoming call", notification.extras.getString("android.title"))
        assertEquals(R.drawable.ic_stat_name, notification.smallIcon.resId)
        // The notification times out after 16000 ms, that is 16 seconds.
        assertEquals(16000L, notification.timeoutAfter)
        assertEquals(listOf("Accept", "Dismiss"), notification.actions.map { it.title })
    }

    @Test
    fun otherPushesPostNothing() {
        host.push(call + ("notificationType" to "chat"))
        // One push has the wrong type and one lacks userId; neither posts anything.
        host.push(call - "userId")
        assertNull(notification())
    }

    @Test
    fun acceptReachesDartAndCancelsTheNotification() {
        host.push(call)
        host.press(1, "Accept")
        // Accept's intent reaches the host's activity, whose event carries the push's userId.
        assertEquals(listOf("rider-9"), host.events.map { (it as Map<*, *>)["userId"] })
        assertNull(notification())
    }

    @Test
    fun dismissCancelsTheNotification() {
        host.push(call)
        host.press(1, "Dismiss")
        assertNull(notification())
    }
}
