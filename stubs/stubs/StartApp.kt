/*
 * The app's start on this machine (see README): the launcher activity, run under Robolectric
 * against the Firebase stand-in, with its first screen printed.
 */
package stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host.firebase().use {
            val a = Host.settled(Host.launch())
            println("\n--- ${a.javaClass.simpleName} ---\n" + Host.screen(a.window.decorView))
        }
    }
}
