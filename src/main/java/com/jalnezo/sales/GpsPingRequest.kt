/*
 * Body of one GPS ping for a session; accuracy, speed and battery may be null.
 */
package com.jalnezo.sales

data class GpsPingRequest(
    val session_id: Int,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val speed: Float?,
    val battery: Int?
)
