/*
 * Chooses what the launcher shows by running Gate work on the IO dispatcher and rendering the Gate
 * it returns. Registration, registering again and retrying all go through decide, which shows the
 * progress bar and disables both buttons for the duration of the work, so only one decision runs
 * at a time. A successful Gate.Ok also refreshes the product catalogue before the screen is drawn.
 * Every rendering path goes through show(text, …), which resets the button and clears the list, so
 * an app list must be submitted after it.
 */
package com.dalsaren.distributor.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalsaren.activation.Distributor
import com.dalsaren.activation.FbAuth
import com.dalsaren.activation.Intents
import com.dalsaren.activation.Mobile
import com.dalsaren.activation.ProductSync
import com.dalsaren.activation.WhatsApp
import com.dalsaren.distributor.DStore
import com.dalsaren.distributor.Gate
import com.dalsaren.distributor.R
import com.dalsaren.distributor.Session
import com.dalsaren.distributor.databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: [Gate] decides the screen (registration, removed, pending, blocked, or the
 * distributor's apps), and a tap on an app opens [ProductActivity].
 */
class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var store: DStore
    private lateinit var adapter: CardAdapter

    /**
     * The same system property that redirects FbAuth also replaces the database URL, so both point
     * at one host.
     */
    private val dbUrl get() = System.getProperty(FbAuth.EMULATOR) ?: getString(R.string.firebase_db_url)
    private val apiKey get() = getString(R.string.firebase_api_key)
    /**
     * versionName may be null, which becomes an empty string here.
     */
    private val appVersion get() = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProductSync.init(this)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        store = DStore(this)

        adapter = CardAdapter { row ->
            startActivity(Intent(this, ProductActivity::class.java).putExtra("product", row.key))
        }
        b.recycler.layoutManager = LinearLayoutManager(this)
        b.recycler.adapter = adapter
        b.btnRegister.setOnClickListener { onRegister() }
        // The first decision on launch only reads the state; it does not register.
        decide { resolve() }
    }

    private fun resolve() = Gate.resolve(store, dbUrl, apiKey, appVersion)

    private fun onRegister() {
        val name = b.etName.text?.toString().orEmpty()
        val mobile = b.etMobile.text?.toString().orEmpty()
        // Both inputs are checked before any network call, so a bad entry only shows a toast.
        if (name.isBlank()) { toast("Enter your name"); return }
        if (!Mobile.isValid(mobile)) { toast("Enter a valid 10-digit mobile"); return }
        decide {
            // The normalized mobile is stored, for example "+91 98765 43210" becomes "9876543210",
            // and resolve then reads the new state.
            Gate.register(store, dbUrl, apiKey, name, Mobile.normalize(mobile), appVersion)
            resolve()
        }
    }

    /** Runs [work] off the main thread, then shows the screen it decides, or its failure. */
    private fun decide(work: () -> Gate) {
        b.progress.visibility = View.VISIBLE
        // Disabling both buttons keeps a second tap from starting a parallel decision.
        b.btnRegister.isEnabled = false; b.btnAction.isEnabled = false
        lifecycleScope.launch {
            try {
                val gate = withContext(Dispatchers.IO) {
                    // The catalogue refresh runs on the IO thread and only for an approved gate;
                    // if it throws, the whole decision goes to the catch below.
                    work().also { if (it is Gate.Ok) ProductSync.refresh(this@MainActivity, Session.repo()) }
                }
                show(gate)
            } catch (e: Exception) {
                // The retry only resolves again; it does not repeat the registration that failed.
                show("Could not reach the server: ${e.message}\nCheck the connection and try again.",
                    "Try again") { decide { resolve() } }
            } finally {
                // Runs on success and on failure, so the buttons always come back.
                b.progress.visibility = View.GONE
                b.btnRegister.isEnabled = true; b.btnAction.isEnabled = true
            }
        }
    }

    private fun show(gate: Gate) {
        // The registration form is shown only for NotRegistered; every other gate hides it.
        b.regForm.visibility = if (gate == Gate.NotRegistered) View.VISIBLE else View.GONE
        when (gate) {
            Gate.NotRegistered -> show("Register this phone as a DalsaRen distributor.")
            // registerAgain is followed by resolve, so the screen shows the new state rather than
            // Removed.
            Gate.Removed -> show("The master removed this phone from the distributors.", "Register again") {
                decide {
                    Gate.registerAgain(store, dbUrl, apiKey, appVersion)
                    resolve()
                }
            }
            is Gate.Ok -> show(gate.d)
        }
    }

    /**
     * Blocked is checked before pending, so a blocked account never sees the WhatsApp request
     * button.
     */
    private fun show(d: Distributor) = when {
        d.isBlocked -> show("Your distributor account was blocked by the master.")
        d.isPending -> show("Waiting for the master to approve this phone.\nYour distributor code: ${d.code}",
            "Send request on WhatsApp") {
            Intents.openWhatsApp(this, WhatsApp.toAdmin(WhatsApp.distributorRequest(
                d.name, d.mobile, d.code, Gate.deviceModel(), appVersion)))
        }
        else -> {
            val apps = d.apps()
            // show clears the list, so the apps are submitted only after it.
            show(if (apps.isEmpty()) "No apps are assigned to you yet." else "Your apps")
            // Each row's key is the product key, which the tap passes to ProductActivity as the
            // "product" extra.
            adapter.submit(apps.map { p ->
                Row(p.key, p.title, p.platform, 0xFF1E40AF.toInt(), p.titleTa, "Tap to see your end users")
            })
        }
    }

    /** The status text, and a button for [action] when one is given. */
    private fun show(text: String, button: String? = null, action: (() -> Unit)? = null) {
        b.tvStatus.text = text
        // A null label is allowed because the button is hidden whenever no action is given.
        b.btnAction.text = button
        b.btnAction.visibility = if (action != null) View.VISIBLE else View.GONE
        // The listener is replaced on every call, so an older action never stays attached to the
        // button.
        b.btnAction.setOnClickListener { action?.invoke() }
        adapter.submit(emptyList())
    }

    /**
     * The application context keeps the toast from holding on to this activity.
     */
    private fun toast(m: String) = Toast.makeText(applicationContext, m, Toast.LENGTH_LONG).show()
}
