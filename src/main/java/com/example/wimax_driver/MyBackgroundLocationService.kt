/*
 * Runs a foreground service that receives fused location updates and writes the driver's position
 * to the Firestore document driverProfiles/USER_ID. onCreate builds the client and callback.
 * onStartCommand then reads the extras, requests updates with that callback and promotes the
 * service to the foreground. Each fix passes a distance and time filter in onLocationChanged, and
 * a write happens only if the stored deviceIdInfo.deviceId equals DEVICE_ID. onDestroy removes the
 * updates.
 */
package com.example.wimax_driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.wamo.driver.R

import java.util.Calendar

class MyBackgroundLocationService : Service() {

    /**
     * The last fix that was written. Both it and time change only when a write is made.
     */
    private var mLastLocation: Location? = null
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null
    internal lateinit var mLocationRequest: LocationRequest

    private var USER_ID = ""
    private var DEVICE_ID = ""
    private var NOTIFICATION_TITLE = "";
    private var NOTIFICATION_SUBTEXT = "";
    private val CHANNEL_ID = "BackgroundLocationChannel"

    private var time : Long = Calendar.getInstance().timeInMillis;

    private val db = FirebaseFirestore.getInstance();

    override fun onCreate() {
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // Must exist before onStartCommand, because startLocationUpdates passes it to
        // requestLocationUpdates.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                onLocationChanged(locationResult.lastLocation)
            }
        }
        super.onCreate()
    }

    // The intent is null when the system restarts this sticky service after its process was killed.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If the intent or an extra is missing, toString stores the text "null", so USER_ID
        // becomes "null".
        USER_ID = intent?.getStringExtra("userId").toString()
        DEVICE_ID = intent?.getStringExtra("deviceId").toString()
        NOTIFICATION_SUBTEXT = intent?.getStringExtra("notificationSubText").toString()
        NOTIFICATION_TITLE = intent?.getStringExtra("notificationTitleText").toString()
        // Each start request registers again with the same callback, which replaces the earlier
        // request instead of adding a second one.
        startLocationUpdates()
        Log.e(ContentValues.TAG, "onStartCommand: Called")
        // 1001 is the id of the ongoing notification.
        startForeground(1001,getNotification())
        // Service's default return is START_STICKY, which is why the intent above can be null.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(ContentValues.TAG, "onDestroy: Called")
        stopForeground(true)
        mFusedLocationProviderClient!!.removeLocationUpdates(mLocationCallback)
    }

    /**
     * The first fix is always written. After that, a fix is written if it is at least 40 m from
     * the last written fix, or at least 20 m away once more than 20 s have passed. For example, 30
     * m after 10 s is skipped, but 30 m after 25 s is written. Distance is measured from the last
     * written fix, so small moves add up.
     */
    fun onLocationChanged(location: Location) {
        if(mLastLocation == null) {
            mLastLocation = location;
            time = Calendar.getInstance().timeInMillis;
            setLocationDataInFireBase(location);
        } else {
            if(mLastLocation!!.distanceTo(location) >= 40 ) {
                mLastLocation = location;
                time = Calendar.getInstance().timeInMillis;
                setLocationDataInFireBase(location);
            } else if(time+20000 < Calendar.getInstance().timeInMillis && mLastLocation!!.distanceTo(location) >= 20) {
                mLastLocation = location;
                time = Calendar.getInstance().timeInMillis;
                setLocationDataInFireBase(location);
            }
        }
    }
    private var mLocationCallback: LocationCallback? = null

    private fun setLocationDataInFireBase(location: Location) {
        // The profile is read before writing, so only the device whose id matches
        // deviceIdInfo.deviceId updates the position.
        val docRef = db.collection("driverProfiles").document(USER_ID)
        docRef.get()
            .addOnSuccessListener { document ->
                if (document != null) {
                    if(document.get("deviceIdInfo") != null) {
                        if(document.get("deviceIdInfo.deviceId").toString() ==  DEVICE_ID) {
                            val currentPosition: MutableMap<String, Any> = HashMap()
                            val userInfo: MutableMap<String, Any> = HashMap()
                            currentPosition["geopoint"] = GeoPoint(location.latitude, location.longitude)
                            // Stored as a string next to the GeoPoint, built with 9 as the third
                            // argument.
                            currentPosition["geohash"] = GeoHash(location.latitude,location.longitude, 9).toString()
                            userInfo["updatedAt"] = Calendar.getInstance().timeInMillis
                            userInfo["currentPosition"] = currentPosition


                            // The previous geopoint is copied to lastLocation, because this update
                            // replaces currentPosition.
                            if(document.get("currentPosition") != null && document.get("currentPosition.geopoint") !=null) {
                                userInfo["lastLocation"] = document.get("currentPosition.geopoint") as GeoPoint
                            }

                            db.collection("driverProfiles")
                                .document(USER_ID).update(userInfo)
                        }
                    }
                } else {
                    Log.d(ContentValues.TAG, "No such document")
                }
            }
            .addOnFailureListener { exception ->
                Log.d(ContentValues.TAG, "get failed with ", exception)
            }
    }
    private fun startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
        // Fixes are requested every 15 s and may be batched for up to 20 s. With a 25 m smallest
        // displacement, the 20 m branch in onLocationChanged only ever sees moves of at least 25
        // m.
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest.interval = 1000 * 15
        mLocationRequest.maxWaitTime = 1000 * 20
        mLocationRequest.smallestDisplacement = 25F

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine location permission the service stops itself and requests no updates.
            stopSelf()
            return
        }

        mFusedLocationProviderClient!!.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback,
            Looper.myLooper()
        )
    }


    private fun getNotification(): Notification {
        // This runs on every start command, and re-creating the same channel id leaves its
        // existing settings as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Background Location Service",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        // Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, 0)

        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_driver_name)
            .setColor(ContextCompat.getColor(this, R.color.notification_color))
            .setContentTitle(NOTIFICATION_TITLE)
            .setContentText(NOTIFICATION_SUBTEXT)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
    }
}
