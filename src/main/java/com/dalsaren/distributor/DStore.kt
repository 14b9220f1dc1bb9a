package com.dalsaren.distributor

import android.content.Context

import com.dalsaren.activation.SecurePrefs

/** Distributor login secrets in EncryptedSharedPreferences (AES-256, Keystore). */
class DStore(ctx: Context) {
    /**
     * All fields share one encrypted file; unset fields read as "".
     */
    private val p = SecurePrefs(ctx, "dalsaren_dist_secure")

    /**
     * Email and password are generated at registration, not typed by the user.
     */
    var email: String
        get() = p["email"]; set(v) { p.put("email", v) }
    var password: String
        get() = p["password"]; set(v) { p.put("password", v) }

    /** Firebase Auth refresh token — lets the app stay signed in across cold starts. */
    var refresh: String
        get() = p["refresh"]; set(v) { p.put("refresh", v) }
    /** Firebase uid of this installation — the key of the distributor's node. */
    var uid: String
        get() = p["uid"]; set(v) { p.put("uid", v) }
    /** Profile the distributor typed at first run — kept so a re-register never loses them. */
    var name: String
        get() = p["name"]; set(v) { p.put("name", v) }
    /**
     * Stored as given; unlike name, the caller does not trim it.
     */
    var mobile: String
        get() = p["mobile"]; set(v) { p.put("mobile", v) }
    /** Set once a node has been written. After this, a missing node means the admin REMOVED
     *  the distributor — the app must NOT silently re-create it (that would undo the removal). */
    var registered: Boolean
        get() = p["registered"] == "1"; set(v) { p.put("registered", if (v) "1" else "") }

    /**
     * All three are required. A half-saved identity counts as none, so register signs up a fresh
     * account.
     */
    val hasIdentity get() = uid.isNotBlank() && email.isNotBlank() && password.isNotBlank()
}
