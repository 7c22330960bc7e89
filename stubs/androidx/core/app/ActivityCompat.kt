// Stand-in for androidx's ActivityCompat.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
