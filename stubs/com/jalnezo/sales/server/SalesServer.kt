// Stand-in for the sales server: sessions and pings in memory.
package com.jalnezo.sales.server

import com.google.gson.Gson
import com.jalnezo.sales.GpsPingRequest
import com.jalnezo.sales.SessionStopRequest
import java.net.InetAddress
import java.time.Instant
import okhttp3.mockwebserver.*

class SalesServer : Dispatcher() {
    val openSessions = mutableSetOf<Int>()
    val pings = mutableListOf<GpsPingRequest>()
    private var sessionCount = 0
    private val http = MockWebServer().also { it.dispatcher = this }

    fun start() = http.start(InetAddress.getByName("127.0.0.1"), 5008)

    fun stop() = http.shutdown()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization")?.substringAfter("Bearer ", "").isNullOrBlank()) return MockResponse().setResponseCode(401)
        val body = request.body.readUtf8()
        val id = Gson().fromJson(body, SessionStopRequest::class.java)?.session_id
        val json = when {
            request.path == "/sessions/start" -> """{"session_id":${++sessionCount}}""".also { openSessions += sessionCount }
            id !in openSessions -> null
            request.path == "/sessions/stop" -> """{"session_id":$id}""".also { openSessions -= id!! }
            request.path == "/pings" && pings.add(Gson().fromJson(body, GpsPingRequest::class.java)) ->
                """{"ping_id":${pings.size},"recorded_at":"${Instant.now()}"}"""
            else -> null
        }
        return json?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
    }
}
