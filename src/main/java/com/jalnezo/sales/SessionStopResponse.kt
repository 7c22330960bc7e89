/*
 * Reply body of sessions/stop, carrying a session id.
 */
package com.jalnezo.sales

data class SessionStopResponse(val session_id: Int)
