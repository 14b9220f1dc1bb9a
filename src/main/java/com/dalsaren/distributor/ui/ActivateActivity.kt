/*
 * Loads one license for the product and device ID passed in the intent, shows it, and lets the
 * signed-in distributor activate, update or deactivate it. onCreate checks the extras and the
 * session, wires the views, then calls load. load fetches the license off the main thread, keeps
 * it in license and fills the screen through bind. Activate and deactivate each show a
 * confirmation dialog, send the change through the session repository, then reload. busy shows the
 * spinner and locks both action buttons around each network call.
 */
package com.dalsaren.distributor.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalsaren.activation.Activation
import com.dalsaren.activation.ActivationRequest
import com.dalsaren.activation.Fmt
import com.dalsaren.activation.Intents
import com.dalsaren.activation.License
import com.dalsaren.activation.Mobile
import com.dalsaren.activation.Product
import com.dalsaren.activation.ProductSync
import com.dalsaren.activation.WhatsApp
import com.dalsaren.distributor.Session
import com.dalsaren.distributor.databinding.ActivityActivateBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sets up, edits or deactivates the activation of one product on one machine (hwid).
 * Deactivating demotes the customer back to trial.
 */
class ActivateActivity : AppCompatActivity() {

    private lateinit var b: ActivityActivateBinding
    lateinit var product: Product
    lateinit var hwid: String
    /**
     * Stays null until load succeeds, so activate and deactivate return early before then. The
     * call and WhatsApp buttons fall back to an empty mobile until then.
     */
    private var license: License? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProductSync.init(this)
        // An unknown or missing product key finishes before the binding is inflated, so the
        // lateinit b is never read on that path.
        product = Product.fromKey(intent.getStringExtra("product").orEmpty()) ?: run { finish(); return }
        hwid = intent.getStringExtra("hwid").orEmpty()
        // A null distributor counts as lacking the app, because only a true hasApp passes. Any
        // failed check finishes before any layout exists.
        if (!Session.ready() || Session.dist?.hasApp(product) != true || hwid.isBlank()) { finish(); return }

        b = ActivityActivateBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.title = "Activate ${product.title}"
        b.toolbar.setNavigationOnClickListener { finish() }

        // Products with multi support show the edition choice; the rest show a fixed label in its
        // place.
        val multi = product.supportsMulti
        b.rgEdition.visibility = if (multi) View.VISIBLE else View.GONE
        b.tvFull.visibility = if (multi) View.GONE else View.VISIBLE
        b.tvPlanTitle.text = if (multi) "Plan" else "Activation"
        // The server and PC-count box appears only while the multi option is checked on a product
        // that supports multi.
        b.rbMulti.setOnCheckedChangeListener { _, checked ->
            b.multiBox.visibility = if (checked && multi) View.VISIBLE else View.GONE
        }
        b.btnActivate.setOnClickListener { onActivate() }
        b.btnDeactivate.setOnClickListener { onDeactivate() }
        b.btnCall.setOnClickListener {
            Intents.dial(this, Mobile.normalize(license?.customerMobile.orEmpty()))
        }
        b.btnWa.setOnClickListener {
            val num = Mobile.normalize(license?.customerMobile.orEmpty())
            if (num.isEmpty()) toast("No mobile")
            else Intents.openWhatsApp(this,
                WhatsApp.toCustomer(num, "${product.title} — your activation is done. Device ID: $hwid"))
        }
        load()
    }

    private fun load() {
        busy(true)
        lifecycleScope.launch {
            try {
                // Runs the repository lookup on the IO dispatcher; a null result means this device
                // has no end user record.
                val l = withContext(Dispatchers.IO) { Session.repo().getLicense(product, Session.ownMobile(), hwid) }
                // return@launch still runs the finally block, so busy(false) is called after
                // finish().
                if (l == null) { toast("End user not found"); finish(); return@launch }
                license = l
                bind(l)
            } catch (e: Exception) {
                // Any load failure closes the screen; a null message is shown as "Error" by toast.
                toast(e.message); finish()
            } finally { busy(false) }
        }
    }

    private fun bind(l: License) {
        b.tvHwid.text = l.hwid
        b.tvBadge.text = l.badgeText()
        // A new rounded drawable tinted with the license's badge color is built on every bind.
        b.tvBadge.background = GradientDrawable().apply {
            cornerRadius = 24f
            setColor(l.badgeColor())
        }
        val info = buildString {
            append(l.customerName.ifBlank { "(no name)" })
            append(" · ").append(l.customerMobile)
            append("\n").append(l.machineName).append(" · v").append(l.appVersion)
            append("\nInstalled ").append(Fmt.time(l.installDate))
            append(" · Last seen ").append(Fmt.time(l.lastSeen))
            // The activation line appears only for full licenses, and the expiry is added only
            // when it is non-blank.
            if (l.isFull) append("\nActivated ").append(Fmt.time(l.activatedAt))
                .append(" · ").append(Activation.planLabel(product, l.edition))
                .append(if (l.expiry.isNotBlank()) " · expires ${l.expiry}" else "")
        }
        b.tvInfo.text = info

        // Only full licenses prefill the form. An edition of "multi" checks the multi option and
        // any other value checks single. For other licenses the fields keep whatever they already
        // held.
        if (l.isFull) {
            (if (l.edition == "multi") b.rbMulti else b.rbSingle).isChecked = true
            b.etServer.setText(l.serverName)
            b.etMaxPcs.setText(l.maxPcs.toString())
            b.etExpiry.setText(l.expiry)
        }
        // A blocked license hides the whole form, and the deactivate button shows only for full,
        // unblocked licenses.
        b.tvWarn.visibility = if (l.isBlocked) View.VISIBLE else View.GONE
        b.tvWarn.text = "This license was blocked by the master. Contact the master to unblock it."
        b.form.visibility = if (l.isBlocked) View.GONE else View.VISIBLE
        b.btnActivate.text = if (l.isFull) "Update activation" else "Activate"
        b.btnDeactivate.visibility = if (l.isFull && !l.isBlocked) View.VISIBLE else View.GONE
    }

    private fun request(): ActivationRequest {
        // Multi requires both product support and the checked option, so the hidden radio group
        // cannot select multi on a single-only product.
        val multi = product.supportsMulti && b.rbMulti.isChecked
        val edition = if (multi) "multi" else "single"
        return ActivationRequest(
            product = product,
            edition = edition,
            serverName = if (multi) b.etServer.text?.toString()?.trim().orEmpty() else "",
            maxPcs = if (multi) b.etMaxPcs.text?.toString()?.toIntOrNull() ?: 0 else 1,
            expiry = b.etExpiry.text?.toString()?.trim().orEmpty(),
            notes = b.etNotes.text?.toString()?.takeIf { it.isNotBlank() }
        )
    }

    private fun onActivate() {
        val req = request()
        // validate returns an error message or null. A message is shown and stops here, before any
        // dialog.
        Activation.validate(req)?.let { toast(it); return }
        // The request is read from the form now, so edits made while the dialog is open are not
        // sent.
        val l = license ?: return
        AlertDialog.Builder(this)
            .setTitle(if (l.isFull) "Update activation?" else "Activate?")
            .setMessage(
                "${product.title}\n${l.customerName} · ${l.customerMobile}\n${l.hwid}\n\n" +
                "Plan: ${Activation.planLabel(product, req.edition)}" +
                (if (req.expiry.isNotBlank()) "\nExpiry: ${req.expiry}" else "") +
                (if (req.edition == "multi") "\nServer: ${req.serverName}" else ""))
            .setPositiveButton("Activate") { _, _ -> doActivate(req, l) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun doActivate(r: ActivationRequest, l: License) {
        busy(true)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A null auth throws here, and like any repository error it lands in the catch
                    // below.
                    val uid = Session.auth!!.uid
                    Session.repo().activate(r, Session.ownMobile(), hwid, uid, l)
                }
                toast("Activated ✓")
                // On success, load rebinds fresh data and clears busy itself, so busy(false) is
                // needed only in the failure branch.
                load()
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                // The case-insensitive match on "permission denied" adds a hint to refresh access.
                toast(if (msg.contains("permission denied", true))
                    "$msg\nYour access may have changed — go back and refresh." else msg)
                busy(false)
            }
        }
    }

    private fun onDeactivate() {
        val l = license ?: return
        // Only full licenses can be deactivated, matching the button that bind shows only for
        // them.
        if (!l.isFull) return
        AlertDialog.Builder(this)
            .setTitle("Deactivate?")
            .setMessage("${product.title}\n${l.customerName.ifBlank { "(no name)" }} · ${l.customerMobile}\n${l.hwid}\n\n" +
                "This customer goes back to TRIAL (watermark returns) until you activate again.")
            .setPositiveButton("Deactivate") { _, _ -> doDeactivate(l) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun doDeactivate(l: License) {
        busy(true)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    Session.repo().deactivate(product, Session.ownMobile(), hwid, Session.auth!!.uid, l)
                }
                toast("Deactivated — back to trial")
                load()
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                toast(if (msg.contains("permission denied", true))
                    "$msg\nYour access may have changed — go back and refresh." else msg)
                busy(false)
            }
        }
    }

    /**
     * Disabling both buttons keeps a second request from starting while one is running.
     */
    private fun busy(on: Boolean) {
        b.progress.visibility = if (on) View.VISIBLE else View.GONE
        b.btnActivate.isEnabled = !on; b.btnDeactivate.isEnabled = !on
    }
    /**
     * Shows for the long duration on the application context, and a null message is replaced by
     * "Error".
     */
    private fun toast(m: String?) = Toast.makeText(applicationContext, m ?: "Error", Toast.LENGTH_LONG).show()
}
