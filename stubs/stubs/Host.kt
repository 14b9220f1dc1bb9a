/*
 * The host here, in place of a phone: Robolectric runs the app. This starts the Firebase stand-in
 * on a free port, points the app at it (FbAuth.EMULATOR), installs the Keystore stand-in, launches
 * activities as Android does, and waits for their work to land on the main thread.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dalsaren.activation.FbAuth
import com.dalsaren.distributor.Session
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

object Host {
    /** A fresh Firebase stand-in with the app pointed at it, and no signed-in session. */
    fun firebase(): FirebaseStub {
        AndroidKeyStoreStub.install()
        Session.clear()
        return FirebaseStub().also { System.setProperty(FbAuth.EMULATOR, it.url) }
    }

    /** The app started the way the launcher starts it. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return open(intent)
    }

    fun open(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Runs the main looper until [done] holds; work off the main thread runs on real threads. */
    fun idleUntil(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("The screen did not settle")
    }

    /** The texts that [v] shows, one per line, as a reader sees them. */
    fun screen(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is EditText -> "[${v.text.ifEmpty { v.hint ?: "" }}]\n"
        v is TextView -> if (v.text.isNullOrEmpty()) "" else "${v.text}\n"
        v is ViewGroup -> (0 until v.childCount).joinToString("") { screen(v.getChildAt(it)) }
        else -> ""
    }
}
