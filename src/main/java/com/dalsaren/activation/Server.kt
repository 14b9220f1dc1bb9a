package com.dalsaren.activation

import org.json.JSONObject

/** Server fields — resolved by Firebase at write time. */
object Server {
    /**
     * A new object each call, so no caller can mutate a shared placeholder.
     */
    val TIMESTAMP: JSONObject get() = JSONObject().put(".sv", "timestamp")
}
