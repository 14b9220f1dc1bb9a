package com.dalsaren.distributor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalsaren.activation.FbAuth
import com.dalsaren.activation.FbDb
import com.dalsaren.activation.Product
import com.dalsaren.activation.Repo
import com.dalsaren.distributor.ui.ActivateActivity
import com.dalsaren.distributor.ui.ProductActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.FirebaseStub
import stubs.Host

/** Jobs 7 and 8: an active distributor's end users, and one licence's activation. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var fb: FirebaseStub
    private lateinit var master: Repo
    /**
     * Licence path for CSC Billing under the distributor's own mobile; the seeded hwids are its
     * children.
     */
    private val own = "licenses_cscbilling/9000000001"

    @Before fun setUp() {
        fb = Host.firebase()
        master = Repo(FbDb(fb.url, FbAuth("key").apply { signUp("master@dalsaren.test", "secret1") }))
        val store = DStore(RuntimeEnvironment.getApplication())
        Gate.register(store, fb.url, "key", "Anand", "9000000001", "1.0")
        master.activateDistributor(store.uid, "9000000001", listOf(Product.CSC_BILLING))
        // resolve runs after the master's activation, on the same DStore the screens will read.
        Gate.resolve(store, fb.url, "key", "1.0")
        // Writes one licence node. Its lastSeen and status values feed the listing and the badges.
        fun user(path: String, name: String, mobile: String, lastSeen: Long, status: String) = master.db.put(path,
            JSONObject().put("customerName", name).put("customerMobile", mobile).put("lastSeen", lastSeen).put("status", status))
        user("$own/AAAA-BBBB-CCCC-0001", "Ravi Kumar", "9876543210", 20, "trial")
        user("$own/AAAA-BBBB-CCCC-0002", "Suresh", "9123456789", 10, "blocked")
        // A licence under another distributor's mobile, with the same customer mobile as Ravi; a
        // search must never surface it.
        user("licenses_cscbilling/9000000002/AAAA-BBBB-CCCC-0003", "Other", "9876543210", 30, "trial")
    }

    @After fun tearDown() = fb.close()

    /**
     * Does not wait for the screen, so a screen that finishes at once can be checked. open adds
     * the wait for the progress bar.
     */
    private fun launch(cls: Class<*>, product: String, hwid: String = "") = Host.open(
        Intent(RuntimeEnvironment.getApplication(), cls).putExtra("product", product).putExtra("hwid", hwid))

    private fun open(cls: Class<*>, product: String, hwid: String = "") = Host.settled(launch(cls, product, hwid))

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Searching means typing the query and firing the IME search action. It then waits and returns
     * the titles of the rows laid out.
     */
    private fun search(a: Activity, q: String): List<String> {
        val et = a.findViewById<EditText>(R.id.etSearch)
        et.setText(q)
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Host.settled(a)
        return Host.rows(a.findViewById(R.id.recycler)).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    /**
     * Presses the positive button of the newest AlertDialog and waits for the write it starts.
     */
    private fun confirm(a: Activity) =
        Host.settled(a.also { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() })

    private fun stored(hwid: String) = JSONObject(fb.json("$own/$hwid"))

    private fun lastLog() = JSONObject(fb.json("activationLog")).let { o -> o.getJSONObject(o.keys().asSequence().max()) }

    @Test fun productFindsOwnEndUsersAndOpensOne() {
        val a = open(ProductActivity::class.java, "cscbilling")
        // An empty query lists both own licences. The later queries show that a search matches an
        // hwid typed in lowercase without dashes, a mobile with "+91" and spaces, and part of a
        // name in another case; another distributor's hwid gives no rows and the empty hint.
        assertEquals(listOf("AAAA-BBBB-CCCC-0001", "AAAA-BBBB-CCCC-0002"), search(a, ""))
        assertEquals(listOf("AAAA-BBBB-CCCC-0002"), search(a, "aaaabbbbcccc0002"))
        assertEquals(listOf("AAAA-BBBB-CCCC-0002"), search(a, "+91 91234 56789"))
        assertEquals(listOf("AAAA-BBBB-CCCC-0001"), search(a, "ravi"))
        assertEquals(listOf<String>(), search(a, "AAAA-BBBB-CCCC-0003"))
        assertTrue(text(a, R.id.tvEmpty).startsWith("No end user found under your mobile 9000000001."))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)

        search(a, "ravi")
        Host.rows(a.findViewById(R.id.recycler))[0].performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ActivateActivity::class.java.name, next.component!!.className)
        assertEquals("AAAA-BBBB-CCCC-0001", next.getStringExtra("hwid"))
    }

    @Test fun productEmptyHintAndAccessHelp() {
        // With no licences under the mobile at all, the empty hint says "yet" instead of "found".
        master.db.delete(own)
        val a = open(ProductActivity::class.java, "cscbilling")
        assertTrue(text(a, R.id.tvEmpty).startsWith("No end users under your mobile 9000000001 yet."))

        // The rules now refuse every licences_ path with a 401, which the app reports as not
        // allowed. Once the mobile's link in distributor_mobiles is also deleted, the toast says
        // the mobile is not linked.
        fb.rules = { _, path, _ -> !path.startsWith("licenses_") }
        search(a, "ravi")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not allowed: ask the master"))
        master.db.delete("distributor_mobiles/9000000001")
        search(a, "ravi")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your mobile 9000000001 is not linked yet."))
    }

    @Test fun productOutsideTheAppListIsTurnedAway() {
        // Only CSC Billing was activated, so Photo Maker is refused with a toast and the screen
        // finishes.
        val a = launch(ProductActivity::class.java, "photomaker")
        assertEquals("Photo Maker is not in your app list", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test fun activateUpdateAndDeactivate() {
        val hwid = "AAAA-BBBB-CCCC-0001"
        val a = open(ActivateActivity::class.java, "cscbilling", hwid)
        assertEquals("TRIAL", text(a, R.id.tvBadge))
        // February 30 is no real date: it gets a toast, and no confirm dialog opens.
        a.findViewById<EditText>(R.id.etExpiry).setText("2030-02-30")
        a.findViewById<View>(R.id.btnActivate).performClick()
        assertEquals("Expiry must be a date written yyyy-MM-dd", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        // After confirming, the licence turns active with the expiry, the log says "activate", and
        // the button turns into an update.
        a.findViewById<EditText>(R.id.etExpiry).setText("2030-12-31")
        a.findViewById<View>(R.id.btnActivate).performClick()
        confirm(a)
        assertEquals("active", stored(hwid).getString("status"))
        assertEquals("2030-12-31", stored(hwid).getString("expiry"))
        assertEquals("activate", lastLog().getString("action"))
        assertEquals("FULL", text(a, R.id.tvBadge))
        assertEquals("Update activation", text(a, R.id.btnActivate))

        // Choosing multi shows the server and PC-count fields. A blank expiry is stored as "", and
        // a change to an active licence logs "update".
        a.findViewById<TextView>(R.id.rbMulti).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.multiBox).visibility)
        a.findViewById<EditText>(R.id.etServer).setText("SERVER1")
        a.findViewById<EditText>(R.id.etMaxPcs).setText("5")
        a.findViewById<EditText>(R.id.etExpiry).setText("")
        a.findViewById<View>(R.id.btnActivate).performClick()
        confirm(a)
        assertEquals("multi", stored(hwid).getString("edition"))
        assertEquals(5, stored(hwid).getInt("maxPcs"))
        assertEquals("", stored(hwid).getString("expiry"))
        assertEquals("update", lastLog().getString("action"))
        assertEquals("MULTI", text(a, R.id.tvBadge))

        // Deactivating sets the status back to trial and logs "deactivate".
        a.findViewById<View>(R.id.btnDeactivate).performClick()
        confirm(a)
        assertEquals("trial", stored(hwid).getString("status"))
        assertEquals("deactivate", lastLog().getString("action"))
        assertEquals("TRIAL", text(a, R.id.tvBadge))
    }

    @Test fun callsAndWhatsAppsTheCustomer() {
        val a = open(ActivateActivity::class.java, "cscbilling", "AAAA-BBBB-CCCC-0001")
        // Calling dials the customer mobile with a +91 prefix, and WhatsApp uses the same number
        // with 91 in a wa.me link.
        a.findViewById<View>(R.id.btnCall).performClick()
        assertEquals("tel:+919876543210", shadowOf(a).nextStartedActivity.dataString)
        a.findViewById<View>(R.id.btnWa).performClick()
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.startsWith("https://wa.me/919876543210?text="))
    }

    @Test fun blockedLicenseShowsTheWarningAndNoForm() {
        // A blocked licence shows the warning and hides the whole activation form.
        val a = open(ActivateActivity::class.java, "cscbilling", "AAAA-BBBB-CCCC-0002")
        assertEquals("BLOCKED", text(a, R.id.tvBadge))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvWarn).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.form).visibility)
    }
}
