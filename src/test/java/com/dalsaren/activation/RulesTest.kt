/*
 * Checks the pure rules of the activation package without a server: mobile normalization,
 * distributor codes, catalogue parsing, licence and distributor parsing with their badges and
 * search matching, log defaults, WhatsApp links, activation validation and device-code canonical
 * form. Each test builds plain JSON and asserts what the parser or rule returns.
 */
package com.dalsaren.activation

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on. */
class RulesTest {

    @Test fun mobileNormalizesIndianNumbersAndChecksTheFirstDigit() {
        // A +91 prefix or a leading zero is dropped, and anything that does not come to ten digits
        // normalizes to an empty string.
        assertEquals("9876543210", Mobile.normalize("+91 98765 43210"))
        assertEquals("9876543210", Mobile.normalize("09876543210"))
        assertEquals("", Mobile.normalize("98765"))
        assertTrue(Mobile.isValid("98765-43210"))
        // Ten digits are not enough; a number starting with 5 is refused.
        assertFalse(Mobile.isValid("5876543210"))
    }

    @Test fun distributorCodeIsStablePerUid() {
        // The code matches the published pattern, repeats for the same uid and differs between
        // uids.
        val code = DistributorCode.fromUid("uid-1")
        assertTrue(DistributorCode.REGEX.matches(code))
        assertEquals(code, DistributorCode.fromUid("uid-1"))
        assertNotEquals(code, DistributorCode.fromUid("uid-2"))
    }

    @Test fun productParseSortsAndKeepsBuiltInEditions() {
        // The key with upper case and a dash and the entry that is no object are both dropped,
        // leaving two products.
        val list = Product.parse(JSONObject()
            .put("zzapp", JSONObject().put("name", "Zed").put("order", 1))
            .put("cscbilling", JSONObject().put("order", 1).put("active", false))
            .put("Bad-Key", JSONObject())
            .put("photomaker", "not an object"))!!
        assertEquals(listOf("cscbilling", "zzapp"), list.map { it.key })
        // A remote entry for a built-in key keeps the built-in editions and legacy tree while
        // taking the remote active flag; a new key gets single only.
        assertEquals(listOf("single", "multi"), list[0].editions)
        assertEquals("licenses", list[0].legacyRoot)
        assertFalse(list[0].active)
        assertEquals(listOf("single"), list[1].editions)
        // For this input parse answers null, not an empty list.
        assertNull(Product.parse(JSONObject().put("x", JSONObject())))
    }

    @Test fun licenseFromBadgesAndMatches() {
        val l = License.from(Product.CSC_BILLING, "ABCD-0000-1111-2222", JSONObject()
            .put("status", "ACTIVE").put("activated", "1").put("edition", "multi")
            .put("customerName", "Ravi Kumar").put("customerMobile", "9876543210"), "9000000001")
        // Status and the activated flag are read without regard to case, and "1" counts as
        // activated, so this licence is full.
        assertTrue(l.isFull)
        assertEquals("MULTI", l.badgeText())
        // The search ignores dashes and case in the device code and also matches part of the
        // customer name.
        assertTrue(l.matches("abcd00001111"))
        assertTrue(l.matches("ravi"))
        assertFalse(l.matches("suresh"))
        l.status = "blocked"
        // A blocked status outranks the edition in the badge.
        assertEquals("BLOCKED", l.badgeText())
        val trial = License.from(Product.CSC_BILLING, "H", JSONObject().put("status", "active"))
        // Active without the activated flag still shows as a trial.
        assertEquals("TRIAL", trial.badgeText())
        // With no JSON at all, the given distributor mobile is still kept.
        assertEquals("9000000001", License.from(Product.CSC_BILLING, "H", null, "9000000001").distributorMobile)
    }

    @Test fun distributorFromAndMatches() {
        val d = Distributor.from("u1", JSONObject().put("status", "Archived").put("name", "Anand")
            .put("code", "ABCD-EFGH").put("applist", JSONObject().put("cscbilling", true).put("photomaker", "yes")))
        // An unrecognized status such as "Archived" counts as pending.
        assertTrue(d.isPending)
        // Only a literal true enables an app, so "yes" leaves photomaker out.
        assertEquals(listOf(Product.CSC_BILLING), d.apps())
        assertTrue(d.matches("efgh"))
        assertFalse(d.matches("ravi"))
        assertTrue(Distributor.from("u2", JSONObject().put("status", "BLOCKED")).isBlocked)
    }

    @Test fun logEntryFromFillsMissingFields() {
        // Missing fields come back as 0 and empty strings instead of failing.
        val e = LogEntry.from("k", JSONObject().put("action", "activate"))
        assertEquals("activate", e.action)
        assertEquals(0L, e.at)
        assertEquals("", e.distributorMobile)
    }

    @Test fun whatsAppUrlEncodesTheText() {
        // The number gains the 91 prefix, a space becomes %20 and a plus becomes %2B.
        assertEquals("https://wa.me/919876543210?text=a%20b%2Bc", WhatsApp.toCustomer("9876543210", "a b+c"))
    }

    @Test fun activationValidate() {
        fun r(p: Product = Product.CSC_BILLING, edition: String = "single", server: String = "",
              pcs: Int = 1, expiry: String = "") = ActivationRequest(p, edition, server, pcs, expiry, null)
        assertNull(r().let(Activation::validate))
        // 28 February passes the non-lenient date check.
        assertNull(r(edition = "multi", server = "SERVER1", pcs = 5, expiry = "2030-02-28").let(Activation::validate))
        // The edition is checked first, and the message uses the product title.
        assertEquals("Photo Maker has no multi edition",
            Activation.validate(r(Product.PHOTO_MAKER, "multi", "S", 2)))
        assertEquals("Enter the server name", Activation.validate(r(edition = "multi", pcs = 2)))
        assertEquals("Enter the number of PCs", Activation.validate(r(edition = "multi", server = "S", pcs = 0)))
        // 2030-02-30 has the right shape but fails the non-lenient parse; the other two fail the
        // yyyy-MM-dd pattern.
        for (bad in listOf("2030-02-30", "30-01-2030", "2030-1-5")) {
            assertEquals(bad, "Expiry must be a date written yyyy-MM-dd", Activation.validate(r(expiry = bad)))
        }
    }

    @Test fun hwidCanonical() {
        assertEquals("ABCD-EF01-2345-6789", Hwid.canonical("abcd-ef01-2345-6789"))
        // Spaces and dashes are dropped and letters are upper-cased before the 16-digit check.
        assertEquals("ABCD-EF01-2345-6789", Hwid.canonical(" abcdef01 23456789 "))
        assertEquals("", Hwid.canonical("9876543210"))
        // A ten-digit mobile and a name both give an empty string.
        assertEquals("", Hwid.canonical("Ravi Kumar"))
    }
}
