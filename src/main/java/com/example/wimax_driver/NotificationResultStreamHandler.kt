package com.example.wimax_driver

import io.flutter.plugin.common.EventChannel

/**
 * Sends the results from the Android side of the app to the receiver in Flutter.
 */
class NotificationResultStreamHandler : EventChannel.StreamHandler {
    /**
     * Null until Flutter starts listening, and null again after it cancels.
     */
    var _eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        _eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        _eventSink = null
    }

    /**
     * Add the notification to the event stream sent to Flutter.
     */
    fun addNotificationData(data: HashMap<String, String?>) {
        // Data sent while no listener is attached is dropped, not queued.
        _eventSink?.success(data)
    }
}
