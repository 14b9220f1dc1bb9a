/*
 * Drives Repo end to end over HTTP against a FirebaseStub server signed up with random
 * credentials. Each test starts on an empty server and covers one area: distributors and their
 * mobile index, licences in the product tree and the legacy tree, the product catalogue, the
 * activation log, and refused calls. Several tests clear fb.indexOn and repeat a query, asserting
 * that Repo's results stay the same without the server-side index. tearDown closes the server and
 * restores the built-in catalogue that saveProduct changes.
 */
package com.dalsaren.activation

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import stubs.FirebaseStub

/** The data layer as the master's side calls it, over HTTP to the Firebase stand-in. */
class RepoTest {
    private lateinit var fb: FirebaseStub
    private lateinit var repo: Repo
    private val p = Product.CSC_BILLING

    /**
     * The emulator property must be set before signUp, because FbAuth reads it at every call to
     * build its endpoint URLs.
     */
    @Before fun setUp() {
        fb = FirebaseStub()
        System.setProperty(FbAuth.EMULATOR, fb.url)
        val auth = FbAuth("key").apply { signUp(Credentials.randomEmail(), Credentials.randomPassword()) }
        repo = Repo(FbDb(fb.url, auth))
    }

    @After fun tearDown() {
        fb.close()
        // Product holds process-wide state that saveProduct and the catalogue loads change, so it
        // is reset to the built-in list after each test.
        Product.apply(Product.BUILT_IN, remote = false)
    }

    /**
     * The distributor code is derived from the uid, so the code asserted later is predictable.
     */
    private fun register(uid: String, name: String, mobile: String) = repo.createDistributor(uid,
        Distributor.registrationPayload(name, mobile, DistributorCode.fromUid(uid), "$uid@x", "1.0", "phone"))

    /**
     * Writes a bare licence with only lastSeen, mobile, name and a trial status, enough for the
     * list and search ordering.
     */
    private fun license(path: String, lastSeen: Long, mobile: String = "", name: String = "") =
        repo.db.put(path, JSONObject().put("lastSeen", lastSeen).put("customerMobile", mobile)
            .put("customerName", name).put("status", "trial"))

    @Test fun distributorsLifecycle() {
        register("u1", "Anand", "9000000001")
        // The sleep keeps the two registrations apart in time, and the expected order u2, u1 puts
        // the later one first.
        Thread.sleep(2)
        register("u2", "Bala", "9000000002")
        // A key that is no product is seeded first, to show that activating keeps it while adding
        // cscbilling.
        repo.db.put("distributors/u1/applist", JSONObject().put("retired", true))
        repo.activateDistributor("u1", "9000000001", listOf(p))
        assertEquals(listOf("u2", "u1"), repo.listDistributors().map { it.uid })

        val d = repo.getDistributor("u1")!!
        assertTrue(d.isActive)
        assertEquals(mapOf("retired" to true, "cscbilling" to true), d.applist.filterValues { it })
        assertEquals(DistributorCode.fromUid("u1"), d.code)
        assertEquals("u1", repo.getMobileOwner("9000000001"))

        // Saving photomaker alone turns cscbilling off but leaves the retired key on.
        repo.saveApplist("u1", "9000000001", listOf(Product.PHOTO_MAKER))
        assertEquals(setOf("retired", "photomaker"), repo.getDistributor("u1")!!.applist.filterValues { it }.keys)
        repo.setDistributorNotes("u1", "pays late")
        repo.setDistributorStatus("u2", "active")
        assertEquals("pays late", repo.getDistributor("u1")!!.notes)
        assertTrue(repo.getDistributor("u2")!!.isActive)

        // Blocking also releases the distributor's mobile, so no owner is found afterwards.
        repo.blockDistributor("u1", "9000000001")
        assertTrue(repo.getDistributor("u1")!!.isBlocked)
        assertNull(repo.getMobileOwner("9000000001"))
        repo.deleteDistributor("u1", "9000000001")
        assertNull(repo.getDistributor("u1"))
    }

    /**
     * A second claim by the same uid succeeds, a claim by another uid fails, a malformed number is
     * refused, and a release by a non-owner leaves the owner in place.
     */
    @Test fun mobileIndexClaimsAndHeals() {
        assertTrue(repo.claimMobile("u1", "9000000001"))
        assertTrue(repo.claimMobile("u1", "9000000001"))
        assertFalse(repo.claimMobile("u2", "9000000001"))
        assertFalse(repo.claimMobile("u2", "90000"))
        repo.releaseMobileIndex("u2", "9000000001")
        assertEquals("u1", repo.getMobileOwner("9000000001"))

        // u2 is active but its mobile is owned by u1, so the index needs healing until it is
        // reconciled; a pending distributor with another mobile does not.
        val active = Distributor("u2", mobile = "9000000001", status = Distributor.STATUS_ACTIVE)
        assertTrue(repo.mobileIndexNeedsHeal(active))
        repo.reconcileMobileIndex("u2", "9000000001")
        assertFalse(repo.mobileIndexNeedsHeal(active))
        assertFalse(repo.mobileIndexNeedsHeal(active.copy(status = Distributor.STATUS_PENDING, mobile = "9000000003")))
    }

    @Test fun licensesFromBothTrees() {
        // The lastSeen values are 10, 30 and 20, so the merged list runs 30, 20, 10, and it
        // crosses both trees.
        license("licenses_cscbilling/9000000001/AAAA-0000-0000-0001", 10)
        license("licenses_cscbilling/9000000002/AAAA-0000-0000-0002", 30)
        license("licenses/LEGACY-1", 20)
        val all = repo.listLicenses(p)
        assertEquals(listOf("AAAA-0000-0000-0002", "LEGACY-1", "AAAA-0000-0000-0001"), all.map { it.hwid })
        // A legacy licence has no distributor mobile, so it reads as empty.
        assertEquals(listOf("9000000002", "", "9000000001"), all.map { it.distributorMobile })
        assertEquals(2, repo.listLicenses(p, limit = 2).size)

        val legacy = repo.getLicense(p, "", "LEGACY-1")!!
        legacy.status = "blocked"
        // An empty mobile addresses the legacy tree, and the admin patch leaves lastSeen at 20.
        repo.patchLicense(p, "", "LEGACY-1", legacy.toAdminPatch())
        assertTrue(repo.getLicense(p, "", "LEGACY-1")!!.isBlocked)
        assertEquals(20L, repo.getLicense(p, "", "LEGACY-1")!!.lastSeen)
        repo.deleteLicense(p, "9000000001", "AAAA-0000-0000-0001")
        assertNull(repo.getLicense(p, "9000000001", "AAAA-0000-0000-0001"))
        // photomaker has no legacy tree, so an empty mobile for it is rejected.
        try { repo.licensePath(Product.PHOTO_MAKER, "", "X"); fail() } catch (_: IllegalArgumentException) {}
    }

    @Test fun productCatalogueSeedLoadAndSave() {
        // An empty server has no catalogue; seeding writes it once and then reports false.
        assertNull(repo.loadProducts())
        assertTrue(repo.seedProductsIfMissing())
        assertFalse(repo.seedProductsIfMissing())
        // The padded name is stored trimmed, an empty platform reads as Windows, and saving loads
        // the entry into Product right away.
        repo.saveProduct("newapp", Product.entryJson(" New App ", "", 7, true, "", "newapp"))
        assertTrue(repo.loadProducts()!!.has("newapp"))
        assertEquals("New App", Product.fromKey("newapp")!!.title)
        assertEquals("Windows", Product.fromKey("newapp")!!.platform)
        assertTrue(Product.remoteLoaded)
        // A key with upper case and a dash is refused before any write.
        try { repo.saveProduct("New-App", JSONObject()); fail() } catch (_: IllegalArgumentException) {}
    }

    @Test fun activationLogNewestFirstWithAndWithoutIndex() {
        val lic = License(p, "AAAA-0000-0000-0001", customerName = "Ravi", distributorMobile = "9000000001")
        // Each step writes a log entry besides the licence; the sleep keeps the two entries apart
        // in time so that newest first is well defined.
        repo.activate(ActivationRequest(p, "single", "", 1, "", null), "9000000001", lic.hwid, "u1", lic)
        Thread.sleep(2)
        repo.deactivate(p, "9000000001", lic.hwid, "u1", lic)
        assertEquals(listOf("deactivate", "activate"), repo.recentLog().map { it.action })
        assertEquals("Ravi", repo.recentLog(1).single().customerName)
        // With the index cleared, the limit still returns the newest entry.
        fb.indexOn.clear()
        assertEquals(listOf("deactivate"), repo.recentLog(1).map { it.action })
        // Deactivating leaves the licence in trial.
        assertEquals("trial", repo.getLicense(p, "9000000001", lic.hwid)!!.status)
    }

    @Test fun ownLicensesAndMobileSearchFallBackWithoutIndex() {
        license("licenses_cscbilling/9000000001/A1", 10, "9876543210")
        license("licenses_cscbilling/9000000001/A2", 30, "9123456789")
        license("licenses_cscbilling/9000000001/A3", 20, "+91 98765 43210")
        // With lastSeen 10, 30 and 20, the two newest are A2 and A3.
        val indexed = repo.listOwnLicenses(p, "9000000001", limit = 2).map { it.hwid }
        val byMobile = repo.findOwnByMobile(p, "9000000001", "9876543210").map { it.hwid }
        assertEquals(listOf("A2", "A3"), indexed)
        // With the index, only the exact stored number matches, so only A1 is found.
        assertEquals(listOf("A1"), byMobile)
        fb.indexOn.clear()
        assertEquals(indexed, repo.listOwnLicenses(p, "9000000001", limit = 2).map { it.hwid })
        // Without the index, A3, stored as "+91 98765 43210", also matches, and the results come
        // newest first: A3 (20) before A1 (10).
        assertEquals(listOf("A3", "A1"), repo.findOwnByMobile(p, "9000000001", "9876543210").map { it.hwid })
    }

    @Test fun refusedCallsThrowTheServersText() {
        // A token the server rejects surfaces as FbException with status 401 and the server's
        // text.
        val forged = Repo(FbDb(fb.url, object : TokenSource { override fun token() = "forged" }))
        try { forged.getDistributor("u1"); fail() } catch (e: FbException) {
            assertEquals(401, e.code)
            assertEquals("Permission denied", e.message)
        }
        // With writes to the mobile index refused, claimMobile reports false instead of throwing.
        fb.rules = { _, path, write -> !(write && path.startsWith("distributor_mobiles")) }
        assertFalse(repo.claimMobile("u1", "9000000001"))
        // The Auth error arrives nested under error.message, which FbDb extracts as the exception
        // message.
        try { FbAuth("key").signIn("nobody@x", "secret1"); fail() } catch (e: FbException) {
            assertEquals("EMAIL_NOT_FOUND", e.message)
        }
    }
}
