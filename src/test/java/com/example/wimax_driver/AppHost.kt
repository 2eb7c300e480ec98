package com.example.wimax_driver

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Launches MainActivity and plays Dart's part through its engine. It also does the part of Android
 * (and Google Play services) that Robolectric leaves out: it creates and destroys the services that
 * the app starts and stops, lists the running one, and hands on fixes and pushes.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
    var service: ServiceController<MyBackgroundLocationService>? = null

    /** What Dart's listener on notification_events received. */
    val events = ArrayList<Any?>()

    init {
        messenger.listen("notification_events") { events.add(it) }
    }

    /** Dart's invokeMethod on wimax_driver/Location: the reply, or "notImplemented". */
    fun call(method: String, arguments: Map<String, String>? = null): Any? {
        var reply: Any? = null
        messenger.invokeMethod("wimax_driver/Location", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "notImplemented" }
        })
        shadowApp.nextStartedService?.let {
            service = Robolectric.buildService(MyBackgroundLocationService::class.java, it).create().startCommand(0, 1)
            setRunning(true)
        }
        if (shadowApp.nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
            setRunning(false)
        }
        return reply
    }

    private fun setRunning(running: Boolean) {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(app, MyBackgroundLocationService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(if (running) listOf(info) else emptyList())
    }

    /** A fix, handed to the running service as its location callback would, then the Task listeners run. */
    fun fix(latitude: Double, longitude: Double) {
        val location = Location("fused")
        location.latitude = latitude
        location.longitude = longitude
        service!!.get().onLocationChanged(location)
        idle()
    }

    /** A push, handed to the messaging service as Google Play services would. */
    fun push(data: Map<String, String>) {
        val message = RemoteMessage.Builder("driver@fcm.googleapis.com").setData(data).build()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(message)
    }

    /** Sends a notification action's PendingIntent; an activity it starts gets it as a new intent. */
    fun press(notificationId: Int, action: String) {
        val notification = shadowOf(notificationManager()).getNotification(notificationId)
        notification.actions.first { it.title == action }.actionIntent.send()
        shadowApp.nextStartedActivity?.let { activity.newIntent(it) }
        idle()
    }

    fun notificationManager() = app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
