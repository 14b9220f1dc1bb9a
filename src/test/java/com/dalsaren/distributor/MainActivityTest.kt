package com.dalsaren.distributor

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalsaren.activation.DistributorCode
import com.dalsaren.activation.FbAuth
import com.dalsaren.activation.FbDb
import com.dalsaren.activation.Product
import com.dalsaren.activation.Repo
import com.dalsaren.distributor.ui.ProductActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.FirebaseStub
import stubs.Host

/** Jobs 1 to 6: the launcher decides the screen, registers, and opens the distributor's apps. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var fb: FirebaseStub
    private lateinit var master: Repo

    @Before fun setUp() {
        fb = Host.firebase()
        master = Repo(FbDb(fb.url, FbAuth("key").apply { signUp("master@dalsaren.test", "secret1") }))
    }

    @After fun tearDown() = fb.close()

    /** A cold start: a new process has no session. */
    private fun start(): Activity { Session.clear(); return Host.settled(Host.launch()) }

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.tvStatus).text.toString()

    /**
     * Waits after the click, so the toasts and the stub's tree seen next already reflect the
     * click's work.
     */
    private fun click(a: Activity, id: Int) = Host.settled(a.also { it.findViewById<View>(id).performClick() })

    private fun register(a: Activity, name: String, mobile: String) {
        a.findViewById<EditText>(R.id.etName).setText(name)
        a.findViewById<EditText>(R.id.etMobile).setText(mobile)
        click(a, R.id.btnRegister)
    }

    /**
     * The uid comes from the DStore the app wrote on registering; the master-side calls use it as
     * the distributor's key.
     */
    private fun registered(): String = start().let { register(it, "Anand", "9000000001"); DStore(it).uid }

    @Test fun registersAndSendsTheRequestOnWhatsApp() {
        val a = start()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.regForm).visibility)
        register(a, " ", "9000000001")
        assertEquals("Enter your name", ShadowToast.getTextOfLatestToast())
        register(a, "Anand", "5000000001")
        assertEquals("Enter a valid 10-digit mobile", ShadowToast.getTextOfLatestToast())
        assertEquals("null", fb.json("distributors"))

        // The spaced "+91" form is accepted and stored as the bare ten digits, and
        // distributor_mobiles maps those digits back to the uid as a quoted JSON string.
        register(a, "Anand", "+91 90000 00001")
        val uid = DStore(a).uid
        val node = JSONObject(fb.json("distributors/$uid"))
        val code = DistributorCode.fromUid(uid)
        assertEquals("pending", node.getString("status"))
        assertEquals(code, node.getString("code"))
        assertEquals("9000000001", node.getString("mobile"))
        assertEquals("\"$uid\"", fb.json("distributor_mobiles/9000000001"))
        assertTrue(status(a).contains(code))

        // The action button opens a wa.me link whose text parameter carries the distributor code.
        a.findViewById<View>(R.id.btnAction).performClick()
        val wa = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wa.action)
        assertTrue(wa.dataString!!.startsWith("https://wa.me/910000000000?text="))
        assertTrue(wa.data!!.getQueryParameter("text")!!.contains("Distributor ID: $code"))
    }

    @Test fun activeDistributorOpensOneOfTheirApps() {
        val uid = registered()
        master.seedProductsIfMissing()
        master.activateDistributor(uid, "9000000001", listOf(Product.CSC_BILLING, Product.SUPER_CRM))
        val a = start()
        val rows = Host.rows(a.findViewById(R.id.recycler))
        // Only the two activated products show, in the asserted order, by their display titles.
        assertEquals(listOf("CSC Billing", "SuperCRM"), rows.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() })
        // A row opens ProductActivity and passes the product's key as the "product" extra.
        rows[0].performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(ProductActivity::class.java.name, open.component!!.className)
        assertEquals("cscbilling", open.getStringExtra("product"))
    }

    @Test fun blockedDistributorIsToldSo() {
        val uid = registered()
        master.activateDistributor(uid, "9000000001", listOf(Product.CSC_BILLING))
        // A block after activation wins: the status names the block and no app rows are listed.
        master.blockDistributor(uid, "9000000001")
        val a = start()
        assertEquals("Your distributor account was blocked by the master.", status(a))
        assertTrue(Host.rows(a.findViewById(R.id.recycler)).isEmpty())
    }

    @Test fun removedPhoneRegistersAgainUnderTheSameCode() {
        val uid = registered()
        // Deleting the distributor removes its node. The later click re-registers under the same
        // uid, so DistributorCode.fromUid gives the same code again.
        master.deleteDistributor(uid, "9000000001")
        val a = start()
        assertEquals("The master removed this phone from the distributors.", status(a))
        assertEquals("null", fb.json("distributors/$uid"))
        click(a, R.id.btnAction)
        assertEquals(DistributorCode.fromUid(uid), JSONObject(fb.json("distributors/$uid")).getString("code"))
        assertEquals("\"$uid\"", fb.json("distributor_mobiles/9000000001"))
        assertTrue(status(a).contains(DistributorCode.fromUid(uid)))
    }

    @Test fun coldStartSignsInAgainWhenTheRefreshTokenIsRefused() {
        registered()
        val store = DStore(Host.launch())
        store.refresh = "revoked"
        assertTrue(status(start()).startsWith("Waiting for the master"))
        assertNotEquals("revoked", store.refresh)

        // With the server stopped, the cold start cannot connect: the status reports it and the
        // action button offers a retry.
        fb.close()
        val offline = start()
        assertTrue(status(offline).startsWith("Could not reach the server"))
        assertEquals("Try again", offline.findViewById<TextView>(R.id.btnAction).text.toString())
    }
}
