/*
 * Represents one log record and builds it from a JSON object. Each field is read with an opt
 * getter, so a missing text key becomes an empty string and a missing time becomes 0.
 */
package com.dalsaren.activation

import org.json.JSONObject

/** One log entry, parsed from a JSON object. */
data class LogEntry(
    val id: String,
    val product: String,
    val hwid: String,
    val by: String,
    val at: Long,
    val action: String,
    val plan: String,
    val customerName: String,
    val customerMobile: String,
    val distributorMobile: String = ""
) {
    companion object {
        /**
         * The id comes from the caller, not from o. Every other field is read from o, so an absent
         * distributorMobile also ends up as an empty string.
         */
        fun from(id: String, o: JSONObject) = LogEntry(
            id = id,
            product = o.optString("product"),
            hwid = o.optString("hwid"),
            by = o.optString("by"),
            at = o.optLong("at", 0L),
            action = o.optString("action"),
            plan = o.optString("plan"),
            customerName = o.optString("customerName"),
            customerMobile = o.optString("customerMobile"),
            distributorMobile = o.optString("distributorMobile")
        )
    }
}
