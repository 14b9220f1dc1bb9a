/*
 * Holds one licence record per product and hardware id. from builds it from a server JSON object,
 * and toAdminPatch sends back a partial object. Status, edition and activated are kept as
 * lowercase strings whose derived flags drive the badge text and colour, and matches filters
 * records by a free-text query.
 */
package com.dalsaren.activation

import org.json.JSONObject

data class License(
    val product: Product,
    val hwid:    String,
    var status:  String = "trial",
    var edition: String = "single",
    var activated: String = "false",
    var expiry:  String = "",
    var serverName: String = "",
    var maxPcs:  Int = 1,
    var notes:   String = "",
    var machineName:    String = "",
    var customerName:   String = "",
    var customerMobile: String = "",
    var installDate:    Long   = 0L,
    var lastSeen:       Long   = 0L,
    var trialDays:      Int    = 0,
    var appVersion:     String = "",
    var activatedBy:    String = "",
    var activatedAt:    Long   = 0L,
    var distributorMobile: String = ""
) {
    /**
     * A record built without a distributor mobile counts as legacy; from defaults that mobile to
     * empty.
     */
    val isLegacy: Boolean get() = distributorMobile.isBlank()
    /**
     * Both conditions are needed: status active with activated false still reads as trial.
     */
    val isFull: Boolean    get() = status == "active" && activated == "true"
    val isBlocked: Boolean get() = status == "blocked"
    /**
     * Blocked wins over everything else; a full record shows MULTI only when edition is exactly
     * multi, otherwise FULL.
     */
    fun badgeText(): String =
                if (isBlocked) "BLOCKED"
                else if (isFull) (if (edition == "multi") "MULTI" else "FULL")
                else "TRIAL"
    /**
     * Picks one of three ARGB colours in the same priority order as badgeText.
     */
    fun badgeColor(): Int =
                if (isBlocked) 0xFFDC2626.toInt()
                else if (isFull) 0xFF16A34A.toInt()
                else 0xFFD97706.toInt()

    fun matches(q: String): Boolean {
        // An empty or whitespace-only query matches every record.
        if (q.isBlank()) return true
        val ql = q.trim().lowercase()
        return hwid.lowercase().contains(ql) ||
               hwid.replace("-","").lowercase().contains(ql.replace("-","")) ||
               customerName.lowercase().contains(ql) ||
               customerMobile.contains(ql) ||
               machineName.lowercase().contains(ql)
    }

    /** Fields included in an admin patch. */
    fun toAdminPatch(): JSONObject = JSONObject().apply {
        // Only these eight editable fields go out; customer, machine and timestamp fields are left
        // out of the patch.
        put("status", status)
        put("edition", edition)
        put("activated", activated)
        put("expiry", expiry)
        put("serverName", serverName)
        put("maxPcs", maxPcs)
        put("trialDays", trialDays)
        put("notes", notes)
    }

    companion object {
        fun from(product: Product, hwid: String, o: JSONObject?, distributorMobile: String = ""): License {
            // A null object yields the constructor defaults, such as trial status and one PC.
            if (o == null) return License(product, hwid, distributorMobile = distributorMobile)
            return License(
                product        = product,
                hwid           = hwid,
                status         = o.optString("status", "trial").lowercase(),
                edition        = o.optString("edition", "single").lowercase(),
                activated      = o.optString("activated", "false").lowercase().let {
                                    // Only true or 1, in any case, count as activated; values such
                                    // as yes or 0 become false.
                                    if (it == "true" || it == "1") "true" else "false" },
                expiry         = o.optString("expiry"),
                serverName     = o.optString("serverName"),
                maxPcs         = o.optInt("maxPcs", 1),
                notes          = o.optString("notes"),
                machineName    = o.optString("machineName"),
                customerName   = o.optString("customerName"),
                customerMobile = o.optString("customerMobile"),
                installDate    = o.optLong("installDate", 0L),
                lastSeen       = o.optLong("lastSeen", 0L),
                trialDays      = o.optInt("trialDays", 0),
                appVersion     = o.optString("appVersion"),
                activatedBy    = o.optString("activatedBy"),
                activatedAt    = o.optLong("activatedAt", 0L),
                distributorMobile = distributorMobile
            )
        }
    }
}
