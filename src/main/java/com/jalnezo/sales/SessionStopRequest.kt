/*
 * Body of sessions/stop, naming the session to close.
 */
package com.jalnezo.sales

data class SessionStopRequest(val session_id: Int)
