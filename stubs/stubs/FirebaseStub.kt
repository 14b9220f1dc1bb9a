/*
 * Stand-in for Firebase, which can't be had on this machine: a small working server for the
 * Realtime Database REST interface (GET, PUT, PATCH, POST, DELETE on /<path>.json over one
 * in-memory JSON tree, with orderBy / limitToLast / equalTo queries, server timestamps and an
 * index setting) and the Auth REST interface (accounts:signUp, accounts:signInWithPassword and the
 * secure-token refresh), on a free port of this machine. Compiled with the tests, not the app.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONObject
import org.json.JSONTokener

class FirebaseStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL of both interfaces; the app takes it through FbAuth.EMULATOR. */
    val url get() = "http://localhost:${server.address.port}"

    /** Children that orderBy may use, as the rules' ".indexOn" gives them (here on every path). */
    val indexOn = mutableSetOf("lastSeen", "customerMobile", "at")

    /** The security rules: may this signed-in uid read (write false) or write the path? */
    @Volatile var rules: (uid: String, path: String, write: Boolean) -> Boolean = { _, _, _ -> true }

    private var root: Any? = null
    private val accounts = HashMap<String, Pair<String, String>>()  // email -> (password, uid)
    private val idTokens = HashMap<String, String>()                 // token -> uid
    private val refreshTokens = HashMap<String, String>()
    private val random = SecureRandom()
    private var lastPush = 0L
    private var pushSeq = 0

    private class Refused(val code: Int, val body: JSONObject) : Exception()

    init {
        server.createContext("/") { ex ->
            val (code, body) = try {
                200 to synchronized(this) { answer(ex) }
            } catch (e: Refused) {
                e.code to e.body.toString()
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The value at [path] as JSON text, for a look from outside ("null" when nothing is there). */
    @Synchronized fun json(path: String): String = text(read(segments(path)))

    private fun text(v: Any?): String = when (v) { null -> "null"; is String -> JSONObject.quote(v); else -> v.toString() }

    private fun answer(ex: HttpExchange): String {
        val path = ex.requestURI.path
        val params = form(ex.requestURI.rawQuery ?: "")
        val body = ex.requestBody.bufferedReader(Charsets.UTF_8).readText()
        return when {
            path.startsWith("/identitytoolkit.googleapis.com/v1/accounts:") ->
                account(path.substringAfter("accounts:"), params, JSONObject(body))
            path == "/securetoken.googleapis.com/v1/token" -> refresh(params, body)
            path.endsWith(".json") -> {
                val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
                database(method, path.removeSuffix(".json"), params, body)
            }
            else -> throw Refused(404, JSONObject().put("error", "Not found"))
        }
    }

    /** The pairs of a URL query or a form body, decoded. */
    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    // ----- Realtime Database -------------------------------------------------

    private fun database(method: String, path: String, params: Map<String, String>, body: String): String {
        val uid = idTokens[params["auth"]]
        if (uid == null || !rules(uid, path.trim('/'), method != "GET")) {
            throw Refused(401, JSONObject().put("error", "Permission denied"))
        }
        val at = segments(path)
        val now = System.currentTimeMillis()
        val value = if (body.isBlank()) null else JSONTokener(body).nextValue()
        return when (method) {
            "GET" -> text(query(read(at), path, params))
            "PUT" -> { write(at, value, now); body }
            "PATCH" -> {
                val o = value as JSONObject
                for (k in o.keys()) write(at + segments(k), o.get(k), now)
                body
            }
            "POST" -> {
                pushSeq = if (now == lastPush) pushSeq + 1 else 0
                lastPush = now
                val key = "-%013d%06d".format(now, pushSeq)   // sorts in creation order
                write(at + key, value, now)
                JSONObject().put("name", key).toString()
            }
            "DELETE" -> { write(at, null, now); "null" }
            else -> throw Refused(405, JSONObject().put("error", "Method not allowed"))
        }
    }

    private fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

    private fun read(at: List<String>): Any? =
        at.fold(root) { node, k -> (node as? JSONObject)?.opt(k) ?: return null }

    private fun write(at: List<String>, value: Any?, now: Long) {
        root = put(root, at, clean(value, now))
    }

    /** [node] with [value] set at [at]; a node left with no children vanishes. */
    private fun put(node: Any?, at: List<String>, value: Any?): Any? {
        if (at.isEmpty()) return value
        val o = node as? JSONObject ?: JSONObject()
        val child = put(o.opt(at[0]), at.drop(1), value)
        if (child == null) o.remove(at[0]) else o.put(at[0], child)
        return if (o.length() == 0) null else o
    }

    /** A copy of a written value: server timestamps resolved, nulls and empty objects dropped. */
    private fun clean(v: Any?, now: Long): Any? = when {
        v == null || v == JSONObject.NULL -> null
        v is JSONObject && v.opt(".sv") == "timestamp" -> now
        v is JSONObject -> JSONObject().apply {
            for (k in v.keys()) clean(v.get(k), now)?.let { put(k, it) }
        }.takeIf { it.length() > 0 }
        else -> v
    }

    private fun query(v: Any?, path: String, params: Map<String, String>): Any? {
        val orderBy = params["orderBy"]?.let { JSONTokener(it).nextValue() as String } ?: return v
        if (orderBy !in indexOn) {
            throw Refused(400, JSONObject().put("error",
                "Index not defined, add \".indexOn\": \"$orderBy\", for path \"$path\", to the rules"))
        }
        val o = v as? JSONObject ?: return null
        val child = { k: String -> (o.opt(k) as? JSONObject)?.opt(orderBy) }
        var keys = o.keys().asSequence().sortedWith { a, b -> order(child(a), child(b)).takeIf { it != 0 } ?: a.compareTo(b) }.toList()
        params["equalTo"]?.let { eq -> JSONTokener(eq).nextValue().let { t -> keys = keys.filter { order(child(it), t) == 0 } } }
        params["limitToLast"]?.let { keys = keys.takeLast(it.toInt()) }
        return JSONObject().apply { keys.forEach { put(it, o.get(it)) } }
    }

    /** Firebase's order of values: nothing, false, true, numbers, strings, objects. */
    private fun order(a: Any?, b: Any?): Int {
        fun rank(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
        val r = rank(a).compareTo(rank(b))
        return when {
            r != 0 -> r
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            else -> 0
        }
    }

    // ----- Auth --------------------------------------------------------------

    private fun authError(message: String): Nothing =
        throw Refused(400, JSONObject().put("error", JSONObject().put("code", 400).put("message", message)))

    private fun token(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun idToken(uid: String) = token(32).also { idTokens[it] = uid }

    private fun account(call: String, params: Map<String, String>, body: JSONObject): String {
        if (params["key"].isNullOrBlank()) authError("API key not valid. Please pass a valid API key.")
        val email = body.optString("email").lowercase()
        val password = body.optString("password")
        val uid = when (call) {
            "signUp" -> {
                if (!email.matches(Regex("^[^@\\s]+@[^@\\s]+$"))) authError("INVALID_EMAIL")
                if (password.length < 6) authError("WEAK_PASSWORD : Password should be at least 6 characters")
                if (email in accounts) authError("EMAIL_EXISTS")
                token(14).also { accounts[email] = password to it }
            }
            "signInWithPassword" -> {
                val (pass, uid) = accounts[email] ?: authError("EMAIL_NOT_FOUND")
                if (pass != password) authError("INVALID_PASSWORD")
                uid
            }
            else -> throw Refused(404, JSONObject().put("error", JSONObject().put("message", "NOT_FOUND")))
        }
        val refresh = token(32).also { refreshTokens[it] = uid }
        return JSONObject().put("localId", uid).put("email", email).put("idToken", idToken(uid))
            .put("refreshToken", refresh).put("expiresIn", "3600").toString()
    }

    private fun refresh(params: Map<String, String>, body: String): String {
        if (params["key"].isNullOrBlank()) authError("API key not valid. Please pass a valid API key.")
        val form = form(body)
        if (form["grant_type"] != "refresh_token") authError("INVALID_GRANT_TYPE")
        val refresh = form["refresh_token"].orEmpty()
        val uid = refreshTokens[refresh] ?: authError("INVALID_REFRESH_TOKEN")
        return JSONObject().put("user_id", uid).put("id_token", idToken(uid)).put("refresh_token", refresh)
            .put("expires_in", "3600").put("token_type", "Bearer").toString()
    }
}
