package com.dalsaren.activation

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Firebase Realtime Database over REST: `<dbUrl>/<path>.json?auth=<ID token>`. The token comes
 * from [tokens] at every call, so a refreshed login is picked up. A non-2xx answer throws
 * [FbException] with the status and the server's error text.
 */
class FbDb(dbUrl: String, private val tokens: TokenSource) {
    private val base = dbUrl.trimEnd('/')

    private fun url(path: String, query: String?): String {
        val params = listOfNotNull(tokens.token()?.let { "auth=" + enc(it) }, query)
        return "$base/${path.trim('/')}.json" + if (params.isEmpty()) "" else "?" + params.joinToString("&")
    }

    private fun value(path: String, query: String? = null): Any? =
        JSONTokener(request("GET", url(path, query), null)).nextValue()

    /** The object at [path] (filtered by a [q] query), or null when nothing, or no object, is there. */
    fun getObject(path: String, query: String? = null): JSONObject? = value(path, query) as? JSONObject

    /** The string at [path], or null when nothing, or no string, is there. */
    fun getString(path: String): String? = value(path) as? String

    fun putString(path: String, value: String) { request("PUT", url(path, null), JSONObject.quote(value)) }

    /** Replace the whole node at [path]. */
    fun put(path: String, body: JSONObject) { request("PUT", url(path, null), body.toString()) }

    /** Replace the named children of [path]; the others stay. */
    fun patch(path: String, body: JSONObject) { request("PATCH", url(path, null), body.toString()) }

    /** Add [body] under a new generated key; returns that key. */
    fun post(path: String, body: JSONObject): String =
        JSONObject(request("POST", url(path, null), body.toString())).getString("name")

    fun delete(path: String) { request("DELETE", url(path, null), null) }

    companion object {
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        /** Query parameters: children ordered by [orderBy], the last [limit] or those equal to [equalTo]. */
        fun q(orderBy: String, limit: Int? = null, equalTo: String? = null): String =
            listOfNotNull(
                "orderBy=" + enc(JSONObject.quote(orderBy)),
                limit?.let { "limitToLast=$it" },
                equalTo?.let { "equalTo=" + enc(JSONObject.quote(it)) },
            ).joinToString("&")

        /**
         * One HTTP call; returns the answer's body. HttpURLConnection has no PATCH verb, so
         * PATCH goes as POST with the override header that Firebase reads.
         */
        internal fun request(method: String, url: String, body: String?,
                             contentType: String = "application/json"): String {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 15_000
                c.readTimeout = 30_000
                if (method == "PATCH") {
                    c.requestMethod = "POST"
                    c.setRequestProperty("X-HTTP-Method-Override", "PATCH")
                } else c.requestMethod = method
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "$contentType; charset=utf-8")
                    c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = c.responseCode
                val text = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code !in 200..299) throw FbException(code, errorText(text).ifBlank { "HTTP $code" })
                return text
            } finally {
                c.disconnect()
            }
        }

        /** The database answers {"error": "..."}, Auth {"error": {"message": "..."}}. */
        private fun errorText(body: String): String = try {
            val o = JSONObject(body)
            o.optJSONObject("error")?.optString("message") ?: o.optString("error")
        } catch (_: Exception) {
            body
        }
    }
}
