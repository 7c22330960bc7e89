// Stand-in for androidx's ContextCompat.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String) = context.checkSelfPermission(permission)

    /**
     * Always calls the API 26 method, unlike ContextCompat, which falls back to startService on
     * older devices.
     */
    fun startForegroundService(context: Context, intent: Intent) = context.startForegroundService(intent)
}
