/*
 * Shows a call notification when a push message's data has notificationType "call" and a userId,
 * and ignores other messages except for passing them to the superclass. Its Accept action opens
 * MainActivity with that userId, the posting time and status "accept". Its Dismiss action sends a
 * "Delete" broadcast with notification id 1 to ActionReceiver.
 */
package com.example.wimax_driver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.wamo.driver.R
import java.util.Calendar

class MyFirebaseMessagingService: FirebaseMessagingService() {
    private val CHANNEL_ID = "Call_Service"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data;
        val title = data["title"]
        val notificationType = data["notificationType"]
        val user_id = data["userId"]
        // Messages with another type, or with no userId, skip straight to the superclass call
        // below.
        if (notificationType != null && notificationType == "call" && user_id != null) {
            val contentIntent = Intent(applicationContext, MainActivity::class.java);
            // The posting time is stored in epoch milliseconds as a string.
            contentIntent.putExtra("notificationTime", Calendar.getInstance().timeInMillis.toString())
            contentIntent.putExtra("userId", user_id)
            contentIntent.putExtra("status", "accept")
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 1 with FLAG_UPDATE_CURRENT makes each new call overwrite the extras of
            // the same PendingIntent, so Accept always carries the latest userId.
            val contentPI = PendingIntent.getActivity(applicationContext, 1, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
            val deleteIntent = Intent(this, ActionReceiver::class.java)
            deleteIntent.action = "Delete"
            deleteIntent.putExtra("notificationId", 1)
            val deletePendingIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, 0)

            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setColor(ContextCompat.getColor(this, R.color.notification_color))
                    .setAutoCancel(true)
                    .setTimeoutAfter(16000) // Auto cancel after 16 seconds
                    .addAction(R.drawable.ic_stat_name, "Accept", contentPI)
                    .addAction(R.drawable.ic_stat_name, "Dismiss", deletePendingIntent)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Id 1 matches the notificationId extra in the delete intent, and a newer call
            // replaces any notification still shown.
            notificationManager.notify(1, builder.build())
        }
        super.onMessageReceived(remoteMessage)
    }
}
