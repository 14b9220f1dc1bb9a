/*
 * Holds one distributor record and converts it to and from JSON. from builds a Distributor from a
 * JSONObject under a uid, fills absent fields with defaults and limits status to three values;
 * registrationPayload and applistJson build the JSON that is written back. The applist map, keyed
 * by each Product's key, drives hasApp and apps, while matches filters records by a search query.
 */
package com.dalsaren.activation

import org.json.JSONException
import org.json.JSONObject

/**
 * Bir distribütör kaydı. applist, Product.key'lerine göre hangi uygulamaların
 * etkin olduğunu tutar.
 */
data class Distributor(
    val uid: String,
    val name: String = "",
    val mobile: String = "",
    val code: String = "",
    val authEmail: String = "",
    val status: String = STATUS_PENDING,
    val applist: Map<String, Boolean> = emptyMap(),
    val createdAt: Long = 0,
    val lastSeen: Long = 0,
    val activatedAt: Long = 0,
    val notes: String = "",
    val appVersion: String = "",
    val deviceModel: String = "",
) {
    val isActive get() = status == STATUS_ACTIVE
    val isBlocked get() = status == STATUS_BLOCKED
    /**
     * Any status other than active or blocked counts as pending, so a record built directly with
     * an unknown status string is treated as pending even though from would never produce one.
     */
    val isPending get() = !isActive && !isBlocked

    /**
     * A missing key and a key mapped to false both mean the app is not enabled.
     */
    fun hasApp(p: Product): Boolean = applist[p.key] == true

    /** Etkinleştirilmiş ve aktif olan uygulamalar; aktif olmayanlar gizlenir. */
    fun apps(): List<Product> =
        Product.values().filter { hasApp(it) && it.active }

    fun matches(q: String): Boolean {
        // A blank query matches every record, so an empty search shows the full list.
        if (q.isBlank()) return true
        // Only the query is trimmed and lowercased; mobile is compared exactly as stored.
        val text = q.trim().lowercase()
        return name.lowercase().contains(text) ||
            mobile.contains(text) ||
            code.lowercase().contains(text) ||
            deviceModel.lowercase().contains(text)
    }

    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_ACTIVE = "active"
        const val STATUS_BLOCKED = "blocked"

        fun from(uid: String, o: JSONObject?): Distributor {
            // A null object gives a record with only the uid set, so its status is pending.
            if (o == null) return Distributor(uid = uid)
            // linkedMapOf keeps the order of the applist keys; a value that optBoolean cannot read
            // as a boolean becomes false.
            val apps = linkedMapOf<String, Boolean>()
            o.optJSONObject("applist")?.let { list ->
                for (key in list.keys()) apps[key] = list.optBoolean(key, false)
            }
            return Distributor(
                uid = uid,
                name = o.optString("name"),
                mobile = o.optString("mobile"),
                code = o.optString("code"),
                authEmail = o.optString("authEmail"),
                status = o.optString("status", STATUS_PENDING).lowercase().takeIf {
                    // Status is lowercased, so "ACTIVE" becomes active; any other value, or a
                    // missing key, falls back to pending.
                    it == STATUS_ACTIVE || it == STATUS_BLOCKED
                } ?: STATUS_PENDING,
                applist = apps,
                createdAt = o.optLong("createdAt", 0),
                lastSeen = o.optLong("lastSeen", 0),
                activatedAt = o.optLong("activatedAt", 0),
                notes = o.optString("notes"),
                appVersion = o.optString("appVersion"),
                deviceModel = o.optString("deviceModel"),
            )
        }

        /** Kayıt için JSON yükünü üretir; durum her zaman pending başlar. */
        fun registrationPayload(
            name: String,
            mobile: String,
            code: String,
            authEmail: String,
            appVersion: String,
            deviceModel: String,
        ): JSONObject = JSONObject()
            .put("name", name.trim())
            .put("mobile", mobile)
            .put("code", code)
            .put("authEmail", authEmail)
            .put("status", STATUS_PENDING)
            .put("createdAt", Server.TIMESTAMP)
            .put("lastSeen", Server.TIMESTAMP)
            .put("appVersion", appVersion)
            .put("deviceModel", deviceModel.take(80))

        /** Her ürün için seçiliyse true, değilse false. */
        @Throws(JSONException::class)
        fun applistJson(selected: Collection<Product>): JSONObject = JSONObject().apply {
            // Every product gets a key, so products not in selected are written as false rather
            // than left out.
            for (product in Product.values()) put(product.key, selected.contains(product))
        }
    }
}
