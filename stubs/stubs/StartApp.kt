/*
 * The app's start on this machine (see README): the launcher activity, run under Robolectric
 * against the Firebase stand-in, with its first screen printed.
 */
package stubs

import android.app.Activity
import android.view.View
import com.dalsaren.distributor.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host.firebase().use {
            val a: Activity = Host.launch()
            Host.idleUntil { a.findViewById<View>(R.id.progress).visibility == View.GONE }
            println("\n--- ${a.javaClass.simpleName} ---\n" + Host.screen(a.window.decorView))
        }
    }
}
