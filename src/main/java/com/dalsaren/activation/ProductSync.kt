package com.dalsaren.activation

import android.content.Context

import org.json.JSONObject

/**
 * Keeps a local copy of the /products catalog so a later launch can apply per-product
 * values even before (or without) a network call.
 */
object ProductSync {
    /**
     * Every catalog read and write goes through the one private "dalsaren_products" file under the
     * "json" key.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("dalsaren_products", Context.MODE_PRIVATE)

    /** Apply the last cached catalog at startup, unless a remote catalog is already loaded. */
    fun init(ctx: Context) {
        // A catalog already loaded from the network wins, so the cached copy never overwrites
        // fresher data.
        if (Product.remoteLoaded) return
        try {
            val raw = prefs(ctx).getString("json", null) ?: return
            // A corrupt cached value throws in JSONObject and is swallowed, leaving Product
            // unchanged.
            Product.parse(JSONObject(raw))?.let { Product.apply(it) }
        } catch (_: Exception) {}
    }

    /**
     * Load /products and cache it. If nothing is there and seed=true, seed this product's
     * catalog and load again. Returns:
     *  – true : /products was loaded
     *  – false: /products could not be loaded
     */
    fun refresh(ctx: Context, repo: Repo, seed: Boolean = false): Boolean {
        var remote = repo.loadProducts()
        // Seeding runs only after an empty first load and only reloads if seeding reports success.
        if (remote == null && seed && repo.seedProductsIfMissing()) remote = repo.loadProducts()
        if (remote == null) return false
        // A failed cache write still counts as a successful refresh.
        try { prefs(ctx).edit().putString("json", remote.toString()).apply() } catch (_: Exception) {}
        return true
    }
}
