/*
 * Runs a foreground service that sends GPS fixes to the server as pings for one work session.
 * onStartCommand takes the session id and token from its intent, posts the required notification
 * and registers the service as its own location listener. Each fix then becomes a GpsPingRequest
 * with the battery percent, sent asynchronously with the service as callback, and replies and
 * failures are dropped. onDestroy unregisters the listener, which ends the pings.
 */
package com.jalnezo.sales

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GpsTrackingService : Service(), LocationListener, Callback<GpsPingResponse> {

    private var sessionId = -1
    private var token = ""
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sessionId = intent?.getIntExtra("session_id", -1) ?: -1
        token = intent?.getStringExtra("token") ?: ""
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("gps", "GPS tracking", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(1, Notification.Builder(this, "gps").setSmallIcon(android.R.drawable.ic_menu_mylocation).build())
        // With a minimum distance of 0 m, only the 10 000 ms minimum time limits how often fixes
        // arrive.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 0f, this)
        // If the process is killed, the system restarts the service with the same intent, so the
        // id and token come back.
        return START_REDELIVER_INTENT
    }

    override fun onLocationChanged(location: Location) {
        val battery = (getSystemService(BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        ApiClient.api.sendPing(
            "Bearer $token",
            GpsPingRequest(sessionId, location.latitude, location.longitude, location.accuracy, location.speed, battery)
        ).enqueue(this)
    }

    override fun onResponse(call: Call<GpsPingResponse>, response: Response<GpsPingResponse>) {}

    override fun onFailure(call: Call<GpsPingResponse>, t: Throwable) {}

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null
}
