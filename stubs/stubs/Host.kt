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
import androidx.recyclerview.widget.RecyclerView
import com.dalsaren.activation.FbAuth
import com.dalsaren.distributor.R
import com.dalsaren.distributor.Session
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("The screen did not settle")
    }

    /** [a] once its progress bar is gone: the screen's work has landed. */
    fun settled(a: Activity): Activity = a.also {
        idleUntil { a.findViewById<View>(R.id.progress).visibility == View.GONE }
    }

    /** The rows that [rv] shows, after the layout pass that a screen would give it. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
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
