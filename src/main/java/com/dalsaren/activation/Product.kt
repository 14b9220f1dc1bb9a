package com.dalsaren.activation

import org.json.JSONObject

/**
 * One software product, stored under the root node  licenses_<key>  (e.g. licenses_photomaker).
 * The built-in CSC Billing also has the legacy root node "licenses".
 */
class Product(
    val key: String,
    val title: String,
    val root: String,            // e.g. "licenses_photomaker"
    val editions: List<String>,  // "single" and/or "multi"
    val platform: String,        // "Windows" | "Android"
    val legacyRoot: String? = null,
    val titleTa: String = "",    // Tamil name
    val order: Int = 0,          // display order
    val active: Boolean = true
) {
    val supportsMulti get() = editions.contains("multi")
    val label get() = "$title ($platform)"
    val shortTitle get() = SHORT[key] ?: title

    /** Position in the current list, 0 if not found. */
    val ordinal get() = values().indexOfFirst { it.key == key }.coerceAtLeast(0)

    /** Identity is by [key]. */
    override fun equals(other: Any?) = other is Product && other.key == key
    /**
     * Hashes by key to agree with equals, so a parsed product and its built-in twin count as the
     * same element.
     */
    override fun hashCode() = key.hashCode()
    override fun toString() = key

    companion object {
        const val ROOT_PREFIX = "licenses_"

        /** Built-in products, used until [apply] replaces the list. */
        val CSC_BILLING = Product("cscbilling", "CSC Billing", "licenses_cscbilling", listOf("single", "multi"), "Windows", legacyRoot = "licenses", titleTa = "CSC பில்லிங்", order = 1)
        val PHOTO_MAKER = Product("photomaker", "Photo Maker", "licenses_photomaker", listOf("single"), "Windows", titleTa = "போட்டோ மேக்கர்", order = 2)
        val ANDROID_PHOTO_MAKER = Product("androidphotomaker", "Android Photo Maker", "licenses_androidphotomaker", listOf("single"), "Android", titleTa = "ஆண்ட்ராய்டு போட்டோ மேக்கர்", order = 3)
        val MOBILE_SHOP_BILLING = Product("mobileshopbilling", "Mobile Shop Billing", "licenses_mobileshopbilling", listOf("single"), "Windows", titleTa = "மொபைல் ஷாப் பில்லிங்", order = 4)
        val K_S_ESTATES = Product("ksestates", "Real Star", "licenses_ksestates", listOf("single"), "Windows", titleTa = "ரியல் ஸ்டார்", order = 5)
        val SUPER_CRM = Product("supercrm", "SuperCRM", "licenses_supercrm", listOf("single"), "Windows", titleTa = "சூப்பர் CRM", order = 6)

        val BUILT_IN = listOf(CSC_BILLING, PHOTO_MAKER, ANDROID_PHOTO_MAKER, MOBILE_SHOP_BILLING, K_S_ESTATES, SUPER_CRM)

        private val SHORT = mapOf(
            "photomaker" to "Photo Maker", "androidphotomaker" to "Android PM",
            "mobileshopbilling" to "Mobile Shop", "ksestates" to "Real Star", "cscbilling" to "CSC Billing",
            "supercrm" to "SuperCRM"
        )

        /** Live list: built-in list until [apply] replaces it. */
        @Volatile private var list: List<Product> = BUILT_IN
        fun values(): List<Product> = list
        /**
         * Null for any key not in the current list, including a built-in key that an applied list
         * left out.
         */
        fun fromKey(k: String) = list.firstOrNull { it.key == k }
        /**
         * Only 2–30 lowercase letters or digits pass, so "Photo-Maker" fails; the key becomes part
         * of the node name licenses_<key>.
         */
        fun validKey(k: String) = k.matches(Regex("^[a-z0-9]{2,30}$"))

        /** Parse a `products` JSON object into a list sorted by order, then key; null if none. */
        fun parse(o: JSONObject?): List<Product>? {
            if (o == null) return null
            val out = ArrayList<Product>()
            for (k in o.keys()) {
                // Non-object values are skipped before the key check.
                val e = o.optJSONObject(k) ?: continue
                if (!validKey(k)) continue
                // Editions and legacy root always come from the built-in definition; the JSON
                // cannot set them, and unknown keys get only "single".
                val known = BUILT_IN.firstOrNull { it.key == k }
                val name = e.optString("name").ifBlank { known?.title ?: k }
                val root = "$ROOT_PREFIX$k"
                val editions = known?.editions ?: listOf("single")
                val platform = e.optString("platform").ifBlank { known?.platform ?: "Windows" }
                val legacy = known?.legacyRoot
                val titleTa = e.optString("name_ta")
                // A missing order gives 999, placing it after the built-ins (1–6); equal orders
                // are sorted by key.
                val order = e.optInt("order", 999)
                val active = e.optBoolean("active", true)
                out.add(Product(k, name, root, editions, platform, legacy, titleTa, order, active))
            }
            // No usable entry gives null, the same as a missing object, never an empty list.
            if (out.isEmpty()) return null
            out.sortWith(compareBy<Product> { it.order }.thenBy { it.key })
            return out
        }

        /** Apply a fetched list. [remote]=true marks it as loaded remotely. */
        fun apply(p: List<Product>, remote: Boolean = true) {
            // The whole list is swapped in one write, so readers see either the old or the new
            // list, never a mix.
            list = p
            // A later apply with remote = false never clears the flag.
            if (remote) remoteLoaded = true
        }

        /** True once a list was applied with remote = true. */
        @Volatile var remoteLoaded = false
            private set

        /** Build one product entry for the `products` node. */
        fun entryJson(name: String, nameTa: String, order: Int, active: Boolean,
                      platform: String, key: String): JSONObject =
            JSONObject()
                .put("name", name.trim())
                .put("name_ta", nameTa.trim())
                .put("node", "$ROOT_PREFIX$key")
                .put("order", order)
                .put("active", active)
                .put("platform", platform.trim().ifBlank { "Windows" })

        /** The built-in products as a `products` JSON object. */
        fun seedJson(): JSONObject = JSONObject().apply {
            // Seed entries are always active, and their node matches each built-in root.
            for (p in BUILT_IN) put(p.key, entryJson(p.title, p.titleTa, p.order, true, p.platform, p.key))
        }
    }
}
