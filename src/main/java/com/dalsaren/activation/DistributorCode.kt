package com.dalsaren.activation

import java.security.MessageDigest

/**
 * Distribütör kodu uid'den türetilir: SHA-256(uid) ilk 8 bayttan 8 karakter,
 * XXXX-XXXX biçiminde.
 */
object DistributorCode {
    /**
     * These 32 characters leave out I, O, 0 and 1.
     */
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    val REGEX = Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}$")

    fun fromUid(uid: String): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(uid.toByteArray(Charsets.UTF_8))
        val out = StringBuilder()
        for (i in 0 until 8) {
            // The dash goes after the fourth character. A byte of 200 gives 200 % 32 = 8, which is
            // 'J'.
            if (i == 4) out.append('-')
            // 32 karakterlik alfabeden seçim; 256, 32'ye tam bölündüğünden dağılım eşit.
            out.append(ALPHABET[(hash[i].toInt() and 0xFF) % ALPHABET.length])
        }
        return out.toString()
    }
}
