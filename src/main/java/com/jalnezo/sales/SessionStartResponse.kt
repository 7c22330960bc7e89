/*
 * Session id returned by sessions/start, named as its JSON key.
 */
package com.jalnezo.sales

data class SessionStartResponse(val session_id: Int)
