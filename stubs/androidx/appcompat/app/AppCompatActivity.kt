// Stand-in for androidx's AppCompatActivity.
package androidx.appcompat.app

open class AppCompatActivity : android.app.Activity()
