package com.dalsaren.activation

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/** What the distributor asks for one licence; [notes] null leaves the stored notes alone. */
data class ActivationRequest(
    val product: Product,
    val edition: String,
    val serverName: String,
    val maxPcs: Int,
    val expiry: String,
    val notes: String?,
)

/** Rules and Firebase payloads of activating and deactivating a licence. */
object Activation {

    /** The error text to show, or null when [r] is acceptable. */
    fun validate(r: ActivationRequest): String? = when {
        r.edition !in r.product.editions -> "${r.product.title} has no ${r.edition} edition"
        r.edition == "multi" && r.serverName.isBlank() -> "Enter the server name"
        r.edition == "multi" && r.maxPcs < 1 -> "Enter the number of PCs"
        r.expiry.isNotBlank() && !isDate(r.expiry) -> "Expiry must be a date written yyyy-MM-dd"
        else -> null
    }

    private fun isDate(s: String): Boolean {
        if (!s.matches(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$"))) return false
        return try {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(s); true
        } catch (_: ParseException) { false }
    }

    /** The plan in the screens' words. */
    fun planLabel(product: Product, edition: String): String = when {
        !product.supportsMulti -> "Full"
        edition == "multi" -> "Multi PC"
        else -> "Single PC"
    }

    /** Licence fields that an activation sets (a PATCH). */
    fun payload(r: ActivationRequest, byUid: String): JSONObject = JSONObject()
        .put("status", "active")
        .put("activated", "true")
        .put("edition", r.edition)
        .put("serverName", r.serverName)
        .put("maxPcs", r.maxPcs)
        .put("expiry", r.expiry)
        .put("activatedBy", byUid)
        .put("activatedAt", Server.TIMESTAMP)
        .apply { r.notes?.let { put("notes", it) } }

    /** Back to trial. */
    fun deactivatePayload(): JSONObject = JSONObject().put("status", "trial").put("activated", "false")

    /** Audit entry of an activation; [wasExpired] is true when the licence was already full. */
    fun logPayload(
        r: ActivationRequest, hwid: String, byUid: String, existing: License?,
        wasExpired: Boolean, actorMobile: String,
    ): JSONObject = log(r.product, hwid, byUid, existing, actorMobile,
        if (wasExpired) "update" else "activate", planLabel(r.product, r.edition))

    fun deactivateLogPayload(
        p: Product, hwid: String, byUid: String, existing: License?, actorMobile: String,
    ): JSONObject = log(p, hwid, byUid, existing, actorMobile, "deactivate", "Trial")

    private fun log(
        p: Product, hwid: String, byUid: String, existing: License?, actorMobile: String,
        action: String, plan: String,
    ): JSONObject = JSONObject()
        .put("product", p.key)
        .put("hwid", hwid)
        .put("by", byUid)
        .put("at", Server.TIMESTAMP)
        .put("action", action)
        .put("plan", plan)
        .put("customerName", existing?.customerName.orEmpty())
        .put("customerMobile", existing?.customerMobile.orEmpty())
        .put("distributorMobile", actorMobile)
}
