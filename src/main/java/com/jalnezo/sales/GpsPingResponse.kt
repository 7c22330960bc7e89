/*
 * Server reply to a ping, giving the stored ping's id and timestamp.
 */
package com.jalnezo.sales

data class GpsPingResponse(val ping_id: Int, val recorded_at: String)
