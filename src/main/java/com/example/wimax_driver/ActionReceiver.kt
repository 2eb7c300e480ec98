package com.example.wimax_driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * Handles the Dismiss action of the call notification: "Delete" cancels the notification whose id
 * notificationId carries.
 */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "Delete") {
            NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notificationId", 0))
        }
    }
}
