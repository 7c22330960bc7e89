// Stand-in for androidx's ActivityCompat.
package androidx.core.app

object ActivityCompat {
    /**
     * Calls the platform method directly, unlike ActivityCompat, which also handles devices below
     * API 23.
     */
    fun requestPermissions(activity: android.app.Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
