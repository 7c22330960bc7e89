/*
 * Robolectric tests that drive DashboardActivity against a local SalesServer. They check button
 * states and status text, the saved preferences, the started and stopped tracking service,
 * permission requests and pings. JUnit builds a new instance for each test, so each test gets a
 * fresh server that is stopped afterwards. launch seeds the shared preferences with a token, a
 * name and a session id before it creates the activity. await idles the main looper while it
 * polls, because network replies arrive on other threads.
 */
package com.jalnezo.sales

import android.Manifest.permission.*
import android.location.*
import android.os.Looper
import android.widget.TextView
import com.jalnezo.sales.R.id.*
import com.jalnezo.sales.server.SalesServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private val server = SalesServer().apply { start() }
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("jalnezo_prefs", 0)

    @After fun stopServer() = server.stop()

    private fun launch(token: String? = "t1", sessionId: Int = -1, granted: Boolean = true): DashboardActivity {
        if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        // A null token removes the key, as putString with null does, and a sessionId of -1 means
        // no active session.
        prefs.edit().putString("token", token).putString("salesperson_name", "Ana").putInt("active_session_id", sessionId).commit()
        return Robolectric.setupActivity(DashboardActivity::class.java)
    }

    private fun await(done: () -> Boolean) {
        // Polls up to 500 rounds of 10 ms, about 5 s in all. On timeout it returns without
        // failing, so callers assert afterwards.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
    }

    private fun DashboardActivity.view(id: Int) = requireViewById<TextView>(id)

    private fun DashboardActivity.click(id: Int) = apply { view(id).performClick() }

    private fun DashboardActivity.shows(startStopStatus: String) {
        // Renders the state as, for example, "true false Not working": start enabled, stop
        // enabled, then the status text.
        val now = { "${view(btnStartWork).isEnabled} ${view(btnStopWork).isEnabled} ${view(tvSessionStatus).text}" }
        await { now().startsWith(startStopStatus) }
        // Only the prefix is compared, so "Connection error: " passes whatever detail follows it.
        assertEquals(startStopStatus, now().take(startStopStatus.length))
    }

    private fun startWork() = launch().click(btnStartWork).apply { shows("false true Working") }

    @Test fun opensFromSavedLogin() {
        assertEquals("Welcome, Ana", launch().apply { shows("true false Not working") }.view(tvWelcome).text)
        // A saved session id of 7 restores the working state without pressing start.
        launch(sessionId = 7).shows("false true Working")
    }

    @Test fun startThenStop() {
        val activity = startWork()
        val service = shadowOf(app).nextStartedService
        val id = service.getIntExtra("session_id", 0)
        assertEquals(listOf(setOf(id), id, "t1", GpsTrackingService::class.java.name),
            listOf(server.openSessions, prefs.getInt("active_session_id", 0), service.getStringExtra("token"), service.component?.className))
        activity.click(btnStopWork).shows("true false Not working")
        // Stopping must empty the server's open sessions, delete the saved id rather than reset
        // it, and stop the same service component.
        assertEquals(listOf(setOf<Int>(), false, service.component), listOf(server.openSessions, prefs.contains("active_session_id"), shadowOf(app).nextStoppedService.component))
    }

    @Test fun refusedOrUnreachableServer() {
        launch(token = null).click(btnStartWork).shows("true false Failed to start")
        // Session 7 was never opened on this fresh server, so the server answers its stop with
        // 404.
        launch(sessionId = 7).click(btnStopWork).shows("false true Failed to stop")
        server.stop()
        // With the server down, the call fails on connecting rather than with an HTTP status.
        launch().click(btnStartWork).shows("true false Connection error: ")
    }

    @Test fun asksForLocationPermissions() {
        val activity = launch(granted = false).click(btnStartWork)
        val answer = { shadowOf(activity).lastRequestedPermission.run {
            // Replies with empty arrays, so the outcome rests only on what the shadow app has
            // actually granted.
            requestedPermissions.toList().also { activity.onRequestPermissionsResult(requestCode, arrayOf(), IntArray(0)) } } }
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS), answer())
        activity.shows("true false Location permission")
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Answers the pending foreground request now that fine location is granted, which must
        // lead to a separate background request.
        answer()
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), answer())
        activity.shows("false true Working")
    }

    @Test fun trackingServiceSendsPings() {
        startWork()
        val intent = shadowOf(app).nextStartedService
        // Robolectric only records started services, so the test creates and starts this one
        // itself with the recorded intent.
        val service = Robolectric.buildService(GpsTrackingService::class.java, intent).create().startCommand(0, 1)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        val fix = Location("gps").apply { latitude = 41.39; longitude = 2.17 }
        locations.simulateLocation(fix)
        await { server.pings.isNotEmpty() }
        server.pings.single().run { assertEquals(listOf(intent.getIntExtra("session_id", 0), 41.39, 2.17), listOf(session_id, latitude, longitude)) }

        service.destroy()
        // Moving the fix time forward rules out throttling as the reason a second ping fails to
        // appear.
        fix.elapsedRealtimeNanos = 60_000_000_000 // past the 10 s interval
        locations.simulateLocation(fix)
        await { server.pings.size > 1 }
        // destroy removed the listener, so the second fix must not add a ping.
        assertEquals(1, server.pings.size)
    }
}
