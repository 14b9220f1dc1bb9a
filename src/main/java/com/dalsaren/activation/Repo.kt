package com.dalsaren.activation

import org.json.JSONObject

/**
 * Data layer over [FbDb]: a distributor-scoped tree `<product.root>/<distributor>/<hwid>`
 * for licenses, plus a legacy flat `<product.legacyRoot>/<hwid>` node where a product has one.
 * Distributor records live at `distributors/<uid>`, indexed by mobile at
 * `distributor_mobiles/<mobile>`.
 */
class Repo(val db: FbDb) {

    /**
     * Exactly ten ASCII digits, so a mobile can never add a `/` or any other segment to the paths
     * it is spliced into.
     */
    private fun requireDm(dm: String): String {
        require(dm.matches(Regex("^[0-9]{10}$"))) { "Invalid distributor mobile" }
        return dm
    }

    // ----- licenses (per product) -----------------------------------------

    /** Full path to one license; a blank [dm] selects the legacy node. */
    fun licensePath(p: Product, dm: String, hwid: String): String =
        if (dm.isBlank()) {
            // Only a blank distributor reaches here. A product without a legacy node can't address
            // an unscoped licence, so this throws instead of building a path.
            val lr = p.legacyRoot
                ?: throw IllegalArgumentException("${p.title} has no legacy node")
            "$lr/$hwid"
        } else "${p.root}/${requireDm(dm)}/$hwid"

    /** Parse a flat map of hwid -> license node, stamping the distributor id on each. */
    private fun parseFlat(p: Product, json: JSONObject?, dm: String): List<License> {
        if (json == null) return emptyList()
        val out = mutableListOf<License>()
        val ks = json.keys()
        while (ks.hasNext()) {
            val key = ks.next()
            // Children that are not objects are skipped silently, so stray scalar values under a
            // node never fail the whole listing.
            val node = json.optJSONObject(key) ?: continue
            out.add(License.from(p, key, node, dm))
        }
        return out
    }

    /** Products root: { <mobile>: { <hwid>: {...} } } -> flat list with distributor set. */
    private fun parseNested(p: Product, json: JSONObject?): List<License> {
        if (json == null) return emptyList()
        val out = mutableListOf<License>()
        val dms = json.keys()
        while (dms.hasNext()) {
            val dm = dms.next()
            out.addAll(parseFlat(p, json.optJSONObject(dm), dm))
        }
        return out
    }

    fun listLicenses(p: Product, limit: Int? = null): List<License> {
        val all = mutableListOf<License>()
        all.addAll(parseNested(p, db.getObject(p.root)))
        // Legacy entries carry "" as their distributor, so passing that value back to licensePath
        // routes to the legacy node again.
        p.legacyRoot?.let { all.addAll(parseFlat(p, db.getObject(it), "")) }
        // Both trees are fetched in full, and the limit is applied only after merging and sorting.
        val sorted = all.sortedByDescending { it.lastSeen }
        return if (limit != null) sorted.take(limit) else sorted
    }

    fun getLicense(p: Product, dm: String, hwid: String): License? =
        db.getObject(licensePath(p, dm, hwid))?.let { License.from(p, hwid, it, dm) }

    /** Partial-update a license by full path. */
    fun patchLicense(p: Product, dm: String, hwid: String, body: JSONObject) =
        db.patch(licensePath(p, dm, hwid), body)

    fun deleteLicense(p: Product, dm: String, hwid: String) =
        db.delete(licensePath(p, dm, hwid))

    /** Licenses owned by one distributor, newest first. */
    fun listOwnLicenses(p: Product, ownMobile: String, limit: Int? = null): List<License> {
        val path = "${p.root}/${requireDm(ownMobile)}"
        return if (limit == null)
            parseFlat(p, db.getObject(path), ownMobile).sortedByDescending { it.lastSeen }
        else try {
            // Key order in the returned JSONObject says nothing about lastSeen, so the result is
            // sorted again locally.
            parseFlat(p, db.getObject(path, FbDb.q("lastSeen", limit)), ownMobile)
                .sortedByDescending { it.lastSeen }
        } catch (e: FbException) {
            // Without a server-side index, fetch everything and limit locally.
            if (!(e.message ?: "").contains("Index not defined", true)) throw e
            // Fallback path: the whole distributor subtree is fetched, then trimmed to the newest
            // `limit`.
            parseFlat(p, db.getObject(path), ownMobile).sortedByDescending { it.lastSeen }.take(limit)
        }
    }

    fun findOwnByMobile(p: Product, ownMobile: String, mobile10: String): List<License> {
        val path = "${p.root}/${requireDm(ownMobile)}"
        return try {
            parseFlat(
                p,
                db.getObject(path, FbDb.q(orderBy = "customerMobile", equalTo = mobile10)),
                ownMobile,
            ).sortedByDescending { it.lastSeen }
        } catch (e: FbException) {
            // Only a missing-index error falls back to a local scan. Any other failure propagates.
            if (!(e.message ?: "").contains("Index not defined", true)) throw e
            // Stored mobiles are normalized before comparing, so differently formatted stored
            // values still match `mobile10`.
            listOwnLicenses(p, ownMobile).filter { Mobile.normalize(it.customerMobile) == mobile10 }
        }
    }

    /**
     * Customer search for a distributor within a product. Tries device code, then exact
     * 10-digit mobile, then a text hint over the recent window.
     */
    fun searchEndUsers(p: Product, ownMobile: String, query: String, window: Int = 500): List<License> {
        requireDm(ownMobile)
        val q = query.trim()
        // An empty or whitespace-only query returns the 100 newest licences.
        if (q.isEmpty()) return listOwnLicenses(p, ownMobile, limit = 100)
        val asHw = Hwid.canonical(q)
        // A query that canonicalises as a device code gives zero or one result and never falls
        // through to the mobile or text search.
        if (asHw.isNotEmpty()) return listOfNotNull(getLicense(p, ownMobile, asHw))
        val asMobile = Mobile.normalize(q)
        if (asMobile.isNotEmpty()) {
            val byMobile = findOwnByMobile(p, ownMobile, asMobile)
            // No exact mobile hit falls through to the text search rather than returning empty.
            if (byMobile.isNotEmpty()) return byMobile
        }
        // Text matching only covers the `window` newest licences. Older ones are not found this
        // way.
        return listOwnLicenses(p, ownMobile, limit = window).filter { it.matches(q) }
    }

    /**
     * Write an activation. Validates, patches the full license path, and
     * appends an audit entry. [existing] is the licence state before this write.
     */
    fun activate(
        r: ActivationRequest,
        ownMobile: String,
        hwid: String,
        byUid: String,
        existing: License?,
    ) {
        // validate returns an error message, or null when the request is acceptable.
        Activation.validate(r)?.let { throw IllegalArgumentException(it) }
        // The licence is written before the log. A failed log post never undoes this write.
        db.patch(licensePath(r.product, ownMobile, hwid), Activation.payload(r, byUid))
        try {
            db.post(
                "activationLog",
                Activation.logPayload(
                    r, hwid, byUid, existing,
                    wasExpired = existing?.isFull == true,
                    actorMobile = ownMobile,
                ),
            )
        } catch (_: FbException) {
            // Log is best-effort; the licence write already succeeded.
        }
    }

    /** Deactivate a licence and append a best-effort audit entry. */
    fun deactivate(p: Product, ownMobile: String, hwid: String, byUid: String, existing: License?) {
        // Same order as activate: the licence first, then the log.
        db.patch(licensePath(p, ownMobile, hwid), Activation.deactivatePayload())
        try {
            db.post(
                "activationLog",
                Activation.deactivateLogPayload(p, hwid, byUid, existing, actorMobile = ownMobile),
            )
        } catch (_: FbException) {
            // Best-effort audit; the licence write already succeeded.
        }
    }

    // ----- distributors + created-mobile index ----------------------------

    fun getMobileOwner(mobile: String): String? =
        db.getString("distributor_mobiles/${requireDm(mobile)}")

    /**
     * Reserve a mobile for [uid] if it is unclaimed, or confirm it is already owned by us.
     * Returns false on any failure.
     */
    fun claimMobile(uid: String, mobile: String): Boolean = try {
        // An invalid mobile yields false here, where getMobileOwner would have thrown.
        mobile.matches(Regex("^[0-9]{10}$")) && run {
            val existing = getMobileOwner(mobile)
            when {
                existing == null -> {
                    db.putString("distributor_mobiles/$mobile", uid); true
                }
                // Reclaiming a mobile already owned by the same uid succeeds without writing.
                existing == uid -> true
                else -> false
            }
        }
    } catch (_: Exception) { false }

    /** Write the mobile → uid index after validating the mobile. */
    fun setMobileOwner(uid: String, mobile: String) {
        db.putString("distributor_mobiles/${requireDm(mobile)}", uid)
    }

    /**
     * Write the index, then read it back to confirm it actually landed. Throws if it did not.
     */
    fun reconcileMobileIndex(uid: String, mobile: String) {
        setMobileOwner(uid, mobile)
        // Read back after the write, so a write that didn't land surfaces as an exception rather
        // than passing silently.
        val now = getMobileOwner(mobile)
        if (now != uid) {
            throw FbException(0, "distributor_mobiles/$mobile did not update (now: ${now ?: "empty"})")
        }
    }

    /** Free the mobile only if it still points at this distributor. */
    fun releaseMobileIndex(uid: String, mobile: String) {
        // An invalid mobile is ignored instead of thrown, so block and delete still complete.
        if (!Regex("^[0-9]{10}$").matches(mobile)) return
        val owner = getMobileOwner(mobile)
        // The index is left alone when another uid owns it. An already-empty entry is deleted
        // anyway, which has no effect.
        if (owner == null || owner == uid) db.delete("distributor_mobiles/$mobile")
    }

    /** Is an ACTIVE distributor's mobile→uid index missing/stale? */
    fun mobileIndexNeedsHeal(d: Distributor): Boolean =
        d.isActive && Regex("^[0-9]{10}$").matches(d.mobile) && getMobileOwner(d.mobile) != d.uid

    fun getDistributor(uid: String): Distributor? =
        db.getObject("distributors/$uid")?.let { Distributor.from(uid, it) }

    fun listDistributors(): List<Distributor> {
        val json = db.getObject("distributors") ?: return emptyList()
        val out = mutableListOf<Distributor>()
        val ks = json.keys()
        while (ks.hasNext()) {
            val uid = ks.next()
            json.optJSONObject(uid)?.let { out.add(Distributor.from(uid, it)) }
        }
        // Pending distributors come first, then by createdAt, newest first.
        return out.sortedWith(compareBy<Distributor> { if (it.isPending) 0 else 1 }
            .thenByDescending { it.createdAt })
    }

    fun createDistributor(uid: String, node: JSONObject) {
        db.put("distributors/$uid", node)
    }

    /** Heartbeat: lastSeen plus app version and device model. */
    fun touchDistributor(uid: String, appVersion: String, deviceModel: String) {
        db.patch(
            "distributors/$uid", JSONObject()
                .put("lastSeen", Server.TIMESTAMP)
                .put("appVersion", appVersion)
                .put("deviceModel", deviceModel.take(80)),
        )
    }

    /** Applist as written, but keeps flags already stored in Firebase for apps
     *  that are not in [apps]. */
    private fun applistKeepingUnknown(uid: String, apps: Collection<Product>): JSONObject {
        val out = Distributor.applistJson(apps)
        // If the current applist can't be read, only the flags from `apps` are written.
        try {
            db.getObject("distributors/$uid/applist")?.let { cur ->
                val ks = cur.keys()
                while (ks.hasNext()) {
                    val key = ks.next()
                    // Flags from `apps` win. Unknown keys keep their stored value, and a
                    // non-boolean value becomes false.
                    if (!out.has(key)) out.put(key, cur.optBoolean(key, false))
                }
            }
        } catch (_: Exception) {
        }
        return out
    }

    /** Activate with a fully specified applist. */
    fun activateDistributor(uid: String, mobile: String, apps: Collection<Product>) {
        requireDm(mobile)
        // The status is written before the index reconcile. If the reconcile throws, the record is
        // already active.
        db.patch(
            "distributors/$uid", JSONObject()
                .put("status", "active")
                .put("applist", applistKeepingUnknown(uid, apps))
                .put("activatedAt", Server.TIMESTAMP),
        )
        reconcileMobileIndex(uid, mobile)
    }

    /** Replace the applist on an existing distributor and keep the mobile index in sync. */
    fun saveApplist(uid: String, mobile: String, apps: Collection<Product>) {
        requireDm(mobile)
        // put replaces the whole applist node, so merging in unknown keys is what preserves them.
        db.put("distributors/$uid/applist", applistKeepingUnknown(uid, apps))
        reconcileMobileIndex(uid, mobile)
    }

    fun setDistributorStatus(uid: String, status: String) {
        db.patch("distributors/$uid", JSONObject().put("status", status))
    }

    /** Block: set the status to blocked and release the mobile index. The record stays. */
    fun blockDistributor(uid: String, mobile: String) {
        setDistributorStatus(uid, "blocked")
        // The index is released after the status change, so a release failure leaves a blocked
        // distributor that still holds its mobile.
        releaseMobileIndex(uid, mobile)
    }

    /** Free-text notes. */
    fun setDistributorNotes(uid: String, notes: String) {
        db.patch("distributors/$uid", JSONObject().put("notes", notes))
    }

    /** Permanently remove a distributor record (drops the mobile index too). */
    fun deleteDistributor(uid: String, mobile: String) {
        db.delete("distributors/$uid")
        // The record is removed before the index. A failure in between leaves the index pointing
        // at a deleted uid.
        releaseMobileIndex(uid, mobile)
    }

    // ----- products registry ----------------------------------------------

    /** Fetch /products + apply it to [Product], returning the raw json (null if missing, unparseable or failed). */
    fun loadProducts(): JSONObject? = try {
        val json = db.getObject("products")
        // When parsing yields null, Product is left unchanged and null is returned.
        Product.parse(json)?.let { Product.apply(it); json }
    } catch (_: Exception) {
        null
    }

    /** Partially update one product entry at /products/<key>. */
    fun saveProduct(key: String, entry: JSONObject) {
        require(Product.validKey(key)) { "Key must be 2-30 lowercase letters/digits" }
        db.patch("products/$key", entry)
    }

    /** Seed the default products iff /products is missing. Returns true if seeded. */
    fun seedProductsIfMissing(): Boolean = try {
        // Seeds only when the node is absent. An existing but partial /products is left untouched.
        if (db.getObject("products") == null) { db.put("products", Product.seedJson()); true }
        else false
    } catch (_: Exception) {
        false
    }

    // ----- activation audit log -------------------------------------------

    fun recentLog(limit: Int = 200): List<LogEntry> = try {
        parseLog(db.getObject("activationLog", FbDb.q("at", limit)))
    } catch (e: FbException) {
        if (!(e.message ?: "").contains("Index not defined", true)) throw e
        // Missing-index fallback: everything is fetched, sorted newest first by parseLog, then
        // trimmed.
        parseLog(db.getObject("activationLog")).take(limit)
    }

    private fun parseLog(json: JSONObject?): List<LogEntry> {
        if (json == null) return emptyList()
        val out = mutableListOf<LogEntry>()
        val ks = json.keys()
        while (ks.hasNext()) {
            val key = ks.next()
            json.optJSONObject(key)?.let { out.add(LogEntry.from(key, it)) }
        }
        return out.sortedByDescending { it.at }
    }
}
