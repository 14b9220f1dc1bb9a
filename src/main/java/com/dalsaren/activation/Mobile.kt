package com.dalsaren.activation

/** Mobile-number helpers. */
object Mobile {
    /** Strip to 10 digits (dropping a leading 91 / 0). Returns "" if invalid. */
    fun normalize(raw: String): String {
        val s = raw.filter { it.isDigit() }
        return when {
            s.length == 10 -> s
            // "+91 98765 43210" filters to "919876543210" and becomes "9876543210"; any other
            // length gives "".
            s.length == 12 && s.startsWith("91") -> s.substring(2)
            s.length == 11 && s.startsWith("0") -> s.substring(1)
            else -> ""
        }
    }
    fun isValid(raw: String): Boolean = normalize(raw).let { it.length == 10 && it[0] in '6'..'9' }
}
