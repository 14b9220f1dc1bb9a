package com.dalsaren.activation

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Firebase Auth over REST (email and password), and the [TokenSource] that [FbDb] reads.
 * Setting the system property [EMULATOR] to a base URL points both the Auth endpoints and the
 * app's database at that host instead of Google's.
 */
class FbAuth(private val apiKey: String) : TokenSource {
    var uid: String = ""; private set
    var idToken: String = ""; private set
    var refreshToken: String = ""; private set
    var email: String = ""; private set

    fun signUp(email: String, password: String) = account("accounts:signUp", email, password)

    fun signIn(email: String, password: String) = account("accounts:signInWithPassword", email, password)

    /** A new ID token for a saved refresh token, without the password. */
    fun restore(refreshToken: String, email: String) {
        require(refreshToken.isNotBlank()) { "No refresh token" }
        val o = JSONObject(FbDb.request("POST", "$tokenUrl?key=$apiKey",
            "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8"),
            "application/x-www-form-urlencoded"))
        uid = o.getString("user_id")
        idToken = o.getString("id_token")
        this.refreshToken = o.getString("refresh_token")
        this.email = email
    }

    private fun account(call: String, email: String, password: String) {
        val body = JSONObject().put("email", email).put("password", password).put("returnSecureToken", true)
        val o = JSONObject(FbDb.request("POST", "$identityUrl/$call?key=$apiKey", body.toString()))
        uid = o.getString("localId")
        idToken = o.getString("idToken")
        refreshToken = o.getString("refreshToken")
        this.email = email
    }

    override fun token(): String? = idToken.ifBlank { null }

    companion object {
        /** System property: base URL of a Firebase stand-in (both Auth and the database). */
        const val EMULATOR = "dalsaren.firebase.emulator"

        /** Google's [host], or the stand-in's base URL followed by it. */
        private fun at(host: String) = (System.getProperty(EMULATOR)?.trimEnd('/')?.plus("/") ?: "https://") + host
        private val identityUrl get() = at("identitytoolkit.googleapis.com/v1")
        private val tokenUrl get() = at("securetoken.googleapis.com/v1/token")
    }
}
