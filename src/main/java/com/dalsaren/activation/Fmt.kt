package com.dalsaren.activation

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Display formats of the screens. */
object Fmt {
    /** A millisecond timestamp as local date and time; 0 (never set) as a dash. */
    fun time(ms: Long): String =
        if (ms <= 0L) "-" else SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))
}
