package com.dalsaren.activation

import java.security.SecureRandom

/** The Firebase login of an installation: generated at registration, never typed. */
object Credentials {
    private val random = SecureRandom()

    private fun hex(bytes: Int): String {
        val b = ByteArray(bytes).also { random.nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }
    }

    fun randomEmail(): String = "d${hex(10)}@distributor.dalsaren.app"

    fun randomPassword(): String = hex(24)
}
