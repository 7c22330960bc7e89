/*
 * Runs a salesperson's work session from one screen. It asks for location permissions and, on
 * Android 13 and later, notification permission. It then opens a session on the server and starts
 * GpsTrackingService with the session id and token. The session id lives in a field and in
 * SharedPreferences under active_session_id, where -1 means none, so reopening the screen restores
 * the working state. Stopping asks the server to close the session, and only a successful reply
 * stops the service and clears the stored id. Server calls are asynchronous Retrofit callbacks
 * that update the buttons and status text.
 */
package com.jalnezo.sales

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalnezo.sales.databinding.ActivityDashboardBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDashboardBinding
    private lateinit var prefs: SharedPreferences

    /**
     * Loaded in onCreate and sent as "Bearer $token" on each session call. It is also passed to
     * the tracking service.
     */
    private var token: String = ""
    private var salespersonName: String = ""
    /**
     * -1 means no open session; any other value is the server's session_id, mirrored in prefs.
     */
    private var currentSessionId: Int = -1

    /**
     * Request code for the first permission prompt; the separate background-location prompt uses
     * this plus one (1002).
     */
    private val locationPermissionRequestCode = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = getSharedPreferences("jalnezo_prefs", MODE_PRIVATE)
        token = prefs.getString("token", "") ?: ""
        salespersonName = prefs.getString("salesperson_name", "") ?: ""
        currentSessionId = prefs.getInt("active_session_id", -1)

        binding.tvWelcome.text = "Welcome, $salespersonName"

        // A stored id means a session was left open, so the buttons resume in the working state
        // without a new server call.
        if (currentSessionId != -1) {
            setWorkingState(true)
        }

        binding.btnStartWork.setOnClickListener {
            // Starts at once only if fine location and, on Android 10 and later, background
            // location are held; otherwise the permission flow below leads to startWork.
            if (hasLocationPermissions()) {
                startWork()
            } else {
                requestLocationPermissions()
            }
        }

        binding.btnStopWork.setOnClickListener {
            stopWork()
        }
    }

    private fun hasLocationPermissions(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Background location is a separate permission only from Android 10 (Q) on; on older
        // versions fine access is enough.
        val background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else true

        return fine && background
    }

    private fun requestLocationPermissions() {
        // Coarse is requested alongside fine. Notification permission is added from Android 13,
        // where posting notifications needs a runtime grant.
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        ActivityCompat.requestPermissions(
            this, permissions.toTypedArray(), locationPermissionRequestCode
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == locationPermissionRequestCode) {
            // Only fine location decides the outcome here; a denial of notifications alone does
            // not stop the session from starting.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Background location has to be requested separately, after foreground access
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Code 1002 routes this result to the else-if branch below; the return
                        // keeps startWork from running before that answer arrives.
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            locationPermissionRequestCode + 1
                        )
                        return
                    }
                }
                startWork()
            } else {
                binding.tvSessionStatus.text = "Location permission is required to start work"
            }
        } else if (requestCode == locationPermissionRequestCode + 1) {
            // The result of the background-location prompt leads straight to startWork.
            startWork()
        }
    }

    private fun startWork() {
        // Stays disabled while the call is in flight so repeated taps cannot open several
        // sessions; both failure paths re-enable it.
        binding.btnStartWork.isEnabled = false
        binding.tvSessionStatus.text = "Starting session..."

        ApiClient.api.startSession("Bearer $token").enqueue(object : Callback<SessionStartResponse> {
            override fun onResponse(
                call: Call<SessionStartResponse>,
                response: Response<SessionStartResponse>
            ) {
                // A 2xx reply without a body is handled as a failure.
                if (response.isSuccessful && response.body() != null) {
                    currentSessionId = response.body()!!.session_id
                    // Saved to prefs before the service starts, so a recreated activity finds the
                    // open session.
                    prefs.edit().putInt("active_session_id", currentSessionId).apply()

                    val serviceIntent = Intent(this@DashboardActivity, GpsTrackingService::class.java)
                    serviceIntent.putExtra("session_id", currentSessionId)
                    serviceIntent.putExtra("token", token)
                    // ContextCompat uses startForegroundService on Android 8 and later and plain
                    // startService below that.
                    ContextCompat.startForegroundService(this@DashboardActivity, serviceIntent)

                    setWorkingState(true)
                } else {
                    binding.btnStartWork.isEnabled = true
                    binding.tvSessionStatus.text = "Failed to start session"
                }
            }

            override fun onFailure(call: Call<SessionStartResponse>, t: Throwable) {
                binding.btnStartWork.isEnabled = true
                binding.tvSessionStatus.text = "Connection error: ${t.message}"
            }
        })
    }

    private fun stopWork() {
        // Without an open session there is nothing to close on the server.
        if (currentSessionId == -1) return
        binding.btnStopWork.isEnabled = false
        binding.tvSessionStatus.text = "Stopping session..."

        ApiClient.api.stopSession(
            "Bearer $token",
            SessionStopRequest(currentSessionId)
        ).enqueue(object : Callback<SessionStopResponse> {
            override fun onResponse(
                call: Call<SessionStopResponse>,
                response: Response<SessionStopResponse>
            ) {
                // A non-2xx reply leaves the session, service and stored id untouched so the user
                // can retry; the response body is not read.
                if (!response.isSuccessful) {
                    binding.btnStopWork.isEnabled = true
                    binding.tvSessionStatus.text = "Failed to stop session"
                    return
                }
                // Teardown runs in order: stop tracking, drop the stored id, reset the field to
                // -1, then switch the buttons.
                stopService(Intent(this@DashboardActivity, GpsTrackingService::class.java))
                prefs.edit().remove("active_session_id").apply()
                currentSessionId = -1
                setWorkingState(false)
            }

            override fun onFailure(call: Call<SessionStopResponse>, t: Throwable) {
                binding.btnStopWork.isEnabled = true
                binding.tvSessionStatus.text = "Connection error: ${t.message}"
            }
        })
    }

    private fun setWorkingState(working: Boolean) {
        // Keeps the two buttons opposite; both are disabled only while a request is pending.
        binding.btnStartWork.isEnabled = !working
        binding.btnStopWork.isEnabled = working
        binding.tvSessionStatus.text = if (working) "Working - tracking active" else "Not working"
    }
}
