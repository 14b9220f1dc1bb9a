package com.dalsaren.activation

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * String preferences stored in Android's EncryptedSharedPreferences — AES-256 via the
 * Android Keystore — so values are not kept in plain text.
 */
class SecurePrefs(ctx: Context, name: String) {
    /**
     * Both pref names and values are encrypted, names deterministically (SIV) so lookups by key
     * still work.
     */
    private val prefs = EncryptedSharedPreferences.create(
        ctx,
        name,
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * A missing key reads as "", so absent and empty cannot be told apart.
     */
    operator fun get(k: String): String = prefs.getString(k, "") ?: ""
    fun put(k: String, v: String) = prefs.edit().putString(k, v).apply()
    /**
     * All keys are removed in one edit and applied together.
     */
    fun remove(vararg ks: String) { val e = prefs.edit(); ks.forEach { e.remove(it) }; e.apply() }
}
