package com.dalsaren.activation

/** Device codes: 16 hex digits, stored upper-case as XXXX-XXXX-XXXX-XXXX. */
object Hwid {
    /** [text] in the stored form, or "" when it is no device code. */
    fun canonical(text: String): String {
        val s = text.filter { it != '-' && !it.isWhitespace() }.uppercase()
        return if (s.matches(Regex("^[0-9A-F]{16}$"))) s.chunked(4).joinToString("-") else ""
    }
}
