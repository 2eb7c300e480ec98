/*
 * Bridges Flutter to native Android for a driver app over a method channel. It starts and stops
 * the foreground location service, passing it the user, device and notification text, and checks
 * whether that service is running. It also holds or releases a proximity screen-off wake lock
 * during calls. Intents carrying an accepted call notification are saved to SharedPreferences,
 * pushed to Flutter through the "notification_events" stream, and can be read back later with
 * "get_current_call_notification_data".
 */
package com.example.wimax_driver

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    /**
     * Set by onSetScreenInCallMode and kept between the call-mode and regular-mode method calls,
     * so the lock can be released later.
     */
    private var _powerManager: PowerManager? = null
    private var _screenOffWakeLock: PowerManager.WakeLock? = null

    /**
     * Kept as a field so the data onNewIntent adds reaches the same handler that
     * configureFlutterEngine registers on the EventChannel.
     */
    private val streamHandler = NotificationResultStreamHandler()

    /**
     * Filled by "start_location_service" and passed unchanged as service extras. Kotlin's toString
     * on a missing argument yields the text "null", not an empty string.
     */
    private var USER_ID = ""
    private var DEVICE_ID = ""
    private var NOTIFICATION_TITLE_TEXT = ""
    private var NOTIFICATION_SUB_TEXT = ""
    private val LOCATION_CHANNEL = "wimax_driver/Location"
    private val CHANNEL_ID = "Call_Service"
    /**
     * Each key names both a SharedPreferences file and the single entry stored in it.
     */
    private val notificationTime_key = "notificationTime"
    private val notificationCallID_key = "notificationCallID"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        setfirstTimeNotificationChannel()
        // Dispatches on the method name. Any name not listed below gets notImplemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, LOCATION_CHANNEL).setMethodCallHandler {
                call, result ->
            if (call.method == "start_location_service") {
                USER_ID = call.argument<Any>("userId").toString();
                DEVICE_ID = call.argument<Any>("deviceId").toString();
                NOTIFICATION_SUB_TEXT = call.argument<Any>("notificationSubText").toString();
                NOTIFICATION_TITLE_TEXT = call.argument<Any>("notificationTitleText").toString();
                startLocationUpdates();
                result.success(true);
            } else if(call.method == "stop_location_service") {
                stopLocationUpdates();
                result.success(true);
            }
            else if (call.method == "check_location_service") {
                // The answer comes from whether MyBackgroundLocationService is running, not from
                // the notification itself.
                result.success(isNotificationVisible());
            }
            else if(call.method == "make_call_screen_service") {
                onSetScreenInCallMode();
                result.success(true);
            } else if(call.method == "make_regular_screen_service") {
                onSetScreenInRegularMode();
                result.success(true);
            } else if(call.method == "get_current_call_notification_data") {
                getNotificationDataInSharedPreferences(result);
            } else {
                result.notImplemented()
            }
        }
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "notification_events")
            .setStreamHandler(streamHandler)
    }

    private fun startLocationUpdates() {
        val serviceIntent= Intent(this,MyBackgroundLocationService::class.java);
        serviceIntent.putExtra("deviceId", DEVICE_ID);
        serviceIntent.putExtra("userId", USER_ID)
        serviceIntent.putExtra("notificationTitleText", NOTIFICATION_TITLE_TEXT)
        serviceIntent.putExtra("notificationSubText", NOTIFICATION_SUB_TEXT)

        // Started as a foreground service because the service calls startForeground in its
        // onStartCommand.
        ContextCompat.startForegroundService(this, serviceIntent);
    }
    private fun stopLocationUpdates() {
        // Stopping the service runs its onDestroy, which removes the location updates.
        stopService(Intent(this, MyBackgroundLocationService::class.java));
    }
    private fun isNotificationVisible(): Boolean {
        return isMyServiceRunning(MyBackgroundLocationService::class.java);
    }

    @Suppress("DEPRECATION")
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager: ActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for the whole list. A match compares fully qualified class names.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName() == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Releases the lock taken by onSetScreenInCallMode. Does nothing if that lock is not held.
     */
    fun onSetScreenInRegularMode() {
        if (_screenOffWakeLock != null && _screenOffWakeLock!!.isHeld) {
            _screenOffWakeLock!!.release();
        }
    }

    fun onSetScreenInCallMode() {
        // turn the screen off while the proximity sensor is covered
        try {
            // Every call builds a new lock and overwrites _screenOffWakeLock, so the previous lock
            // is released first.
            onSetScreenInRegularMode()
            _powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // The lock is acquired without a timeout, so it stays held until
            // onSetScreenInRegularMode or the next call-mode request releases it.
            _screenOffWakeLock = _powerManager!!.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG)
            _screenOffWakeLock!!.acquire()
        } catch (_ex: Exception) {
            _ex.printStackTrace()
        }
    }

    /**
     * Also used as the wake-lock tag. It is initialised at construction, before any channel call
     * can use it.
     */
    private val TAG = "OnOffScreen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sends the launch intent through the same handling, so opening the app from a
        // notification is treated like a delivered intent.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        val extras = intent.extras
        if (extras != null) {
            // Both keys must be present, and only status "accept" acts. Other statuses are
            // ignored.
            if (extras.containsKey("notificationTime") && extras.containsKey("status")) {
                val notificationTime = intent.getStringExtra("notificationTime")
                val userId = intent.getStringExtra("userId")
                val status = intent.getStringExtra("status")
                if(status == "accept") {
                    val userInfo = HashMap<String, String?>()
                    userInfo["notificationTime"] = notificationTime
                    userInfo["userId"] = userId

                    // Saving needs both values, but the stream event is sent even when either is
                    // null.
                    if(notificationTime != null && userId != null) {
                        setNotificationDataInSharedPreferences(notificationTime, userId);
                    }

                    streamHandler.addNotificationData(userInfo)
                    // Removes the notification with id 1 once the call is accepted.
                    NotificationManagerCompat.from(this).cancel(1)
                }
            }
        }
    }
    private fun setfirstTimeNotificationChannel() {
        // Android reads this as an initial delay, then alternating on and off times in
        // milliseconds.
        var pattern = longArrayOf(0, 1000, 0, 1000, 0, 0, 1000, 0, 1000)
        val soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val attributes: AudioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val mNotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older devices get no "Call_Service"
        // channel. Creating a channel whose id already exists does not change its sound or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val CHANNEL_DESCRIPTION = "This is for calling service"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel =
                NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance)
            mChannel.setDescription(CHANNEL_DESCRIPTION)
            mChannel.setLightColor(Color.GREEN)
            mChannel.enableVibration(true)
            mChannel.setShowBadge(true)
            mChannel.setSound(soundUri, attributes)
            mChannel.setVibrationPattern(pattern)
            // The notification is hidden on the lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET)
            mNotificationManager.createNotificationChannel(mChannel)
        }
    }
    /**
     * The values are written to two separate preference files, one key each. apply writes
     * asynchronously.
     */
    private fun setNotificationDataInSharedPreferences(notificationTime: String, userId: String) {
        val sharedPref = getSharedPreferences(notificationTime_key, Context.MODE_PRIVATE) ?: return
        with (sharedPref.edit()) {
            putString(notificationTime_key, notificationTime)
            apply()
        }

        val sharedPref1 = getSharedPreferences(notificationCallID_key, Context.MODE_PRIVATE) ?: return
        with (sharedPref1.edit()) {
            putString(notificationCallID_key, userId)
            apply()
        }
    }
    /**
     * Missing entries come back as empty strings, so Dart receives "" rather than null until a
     * call has been accepted.
     */
    private fun getNotificationDataInSharedPreferences(result: MethodChannel.Result) {
        val sharedPref = getSharedPreferences(notificationTime_key, Context.MODE_PRIVATE)
        val time = sharedPref.getString(notificationTime_key, "")
        val sharedPref1 = getSharedPreferences(notificationCallID_key, Context.MODE_PRIVATE)
        val userId = sharedPref1.getString(notificationCallID_key, "")
        val userInfo = HashMap<String, String?>()
        userInfo["notificationTime"] = time
        userInfo["userId"] = userId
        result.success(userInfo)
    }
}
