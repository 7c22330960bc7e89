/*
 * Retrofit endpoints for starting and stopping a work session and posting GPS pings. Each takes
 * the full Authorization header value, such as "Bearer " followed by the token.
 */
package com.jalnezo.sales

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface JalneZoApi {
    @POST("sessions/start")
    fun startSession(@Header("Authorization") auth: String): Call<SessionStartResponse>

    @POST("sessions/stop")
    fun stopSession(@Header("Authorization") auth: String, @Body request: SessionStopRequest): Call<SessionStopResponse>

    @POST("pings")
    fun sendPing(@Header("Authorization") auth: String, @Body request: GpsPingRequest): Call<GpsPingResponse>
}
