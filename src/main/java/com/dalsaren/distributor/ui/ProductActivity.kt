/*
 * Shows a distributor the end-user licenses registered under their own mobile for one product, and
 * lets them search the list and open an entry. onCreate reads the product from the intent, checks
 * that the session permits it, then wires up the toolbar, the list adapter and the search box.
 * Each search cancels the previous coroutine job, optionally waits, queries the repository on the
 * IO dispatcher and passes the results to show. A 401 failure is turned into a specific hint by
 * accessHelp, and tapping a row starts ActivateActivity with the product key and the row's hwid.
 */
package com.dalsaren.distributor.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalsaren.activation.Fmt
import com.dalsaren.activation.FbException
import com.dalsaren.activation.License
import com.dalsaren.activation.Product
import com.dalsaren.activation.ProductSync
import com.dalsaren.distributor.Session
import com.dalsaren.distributor.databinding.ActivityProductBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductActivity : AppCompatActivity() {

    private lateinit var b: ActivityProductBinding
    private lateinit var product: Product
    private lateinit var adapter: CardAdapter
    /**
     * Holds the search coroutine that is pending or running, so the next search can cancel it and
     * at most one query is active at a time.
     */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProductSync.init(this)
        // A missing or unknown product key ends the activity before the binding is inflated, so b
        // stays uninitialized on this path.
        product = Product.fromKey(intent.getStringExtra("product").orEmpty()) ?: run { finish(); return }
        // this product must be in the distributor's assigned list
        if (!Session.ready() || Session.dist?.hasApp(product) != true) {
            Toast.makeText(this, "${product.title} is not in your app list", Toast.LENGTH_LONG).show()
            finish(); return
        }
        b = ActivityProductBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.title = product.title
        supportActionBar?.subtitle = "Your distributor mobile: ${Session.ownMobile()} (customers must enter this)"
        b.toolbar.setNavigationOnClickListener { finish() }

        adapter = CardAdapter { card ->
            startActivity(Intent(this, ActivateActivity::class.java)
                .putExtra("product", product.key)
                .putExtra("hwid", card.key))
        }
        b.recycler.layoutManager = LinearLayoutManager(this)
        b.recycler.adapter = adapter

        // Search
        b.etSearch.setOnEditorActionListener { _, i, _ -> if (i == EditorInfo.IME_ACTION_SEARCH) { search(0); true } else false }
        b.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            // Every text change schedules a search after 400 ms, and typing again within that
            // window cancels it, so three quick keystrokes lead to one query.
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) = search(400)
            override fun afterTextChanged(e: Editable?) {}
        })
    }

    /**
     * The isInitialized check covers the early returns in onCreate. Otherwise the list reloads at
     * once, with no delay, each time the screen resumes.
     */
    override fun onResume() { super.onResume(); if (::b.isInitialized) search(0) }

    private fun search(debounceMs: Long) {
        // Cancelling first stops a superseded query's results from reaching show after a newer
        // query has started.
        job?.cancel()
        val q = b.etSearch.text?.toString().orEmpty()
        job = lifecycleScope.launch {
            delay(debounceMs)
            // The spinner appears only after the delay, and the finally block hides it even when
            // the job is cancelled.
            b.progress.visibility = View.VISIBLE
            try {
                val res = withContext(Dispatchers.IO) {
                    Session.repo().searchEndUsers(product, Session.ownMobile(), q)
                }
                show(res)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // accessHelp does its own repository lookup, so it also runs on the IO dispatcher.
                val msg = if (e is FbException && e.code == 401)
                        withContext(Dispatchers.IO) { accessHelp() }
                    else e.message
                Toast.makeText(this@ProductActivity, msg, Toast.LENGTH_LONG).show()
            }
            finally { b.progress.visibility = View.GONE }
        }
    }

    /** A 401 means access was denied; resolve the most likely cause to tell the user. */
    private fun accessHelp(): String {
        // Compares the uid that owns this mobile with the session distributor's uid. No owner
        // means the mobile is not linked, another uid means it is linked elsewhere, and a match
        // points to status or app-list settings. Any failed lookup falls back to a generic
        // message.
        return try {
            val mine = Session.ownMobile(); val uid = Session.dist?.uid.orEmpty()
            val owner = Session.repo().getMobileOwner(mine)
            when {
                owner == null -> "Your mobile ${mine} is not linked yet. Ask the master to open Distributors > ${Session.dist?.name} > Save (re-saves your app list)."
                owner != uid -> "Mobile ${mine} is linked to another phone/account. Ask the master to open Distributors > Save to relink it to this phone."
                else -> "Not allowed: ask the master to confirm you are Active and ${product.title} is ticked in your app list."
            }
        } catch (e: Exception) { "Permission denied. Ask the master to re-save your distributor (Distributors > Save)." }
    }

    private fun show(list: List<License>) {
        // Each license becomes a row keyed and titled by its hwid. A blank name shows "(no name)",
        // the mobile is added only when present, and a blank machine name shows "-".
        adapter.submit(list.map { l ->
            Row(
                key = l.hwid,
                title = l.hwid,
                badge = l.badgeText(),
                badgeColor = l.badgeColor(),
                line1 = (l.customerName.ifBlank { "(no name)" }) +
                        if (l.customerMobile.isBlank()) "" else "  ·  ${l.customerMobile}",
                line2 = (l.machineName.ifBlank { "-" }) +
                        "  ·  seen ${Fmt.time(l.lastSeen)}"
            )
        })
        val my = Session.ownMobile()
        // If the distributor searched and found nothing, tell them exactly what to fix.
        val q = b.etSearch.text?.toString().orEmpty()
        b.tvEmpty.text = if (q.isBlank()) {
            "No end users under your mobile $my yet.\nCustomers must enter $my as 'Distributor's mobile number' when they register."
        } else {
            "No end user found under your mobile $my.\nThe customer may have typed a different distributor number, or is an older install with no distributor.\nAsk them to open CSC Billing > License / Activation > 'Register with distributor mobile' (or 'Change distributor mobile') and enter $my."
        }
        b.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }
}
