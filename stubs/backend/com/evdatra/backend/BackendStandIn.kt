/*
 * Local backend stand-in (stubs/backend, test class path only): a small HTTP server of the project's
 * own (JDK com.sun.net.httpserver) that stands in for the app's backend at AppConfig.BASE_URL and
 * for the hosts named in BuildConfig (BACKEND_URL, PORTAL_URL, APP_URL), on 127.0.0.1 and the port
 * in the system property evdatra.backend.port (a free port when unset). It keeps what is posted and
 * answers from it (StandInRoutes). Tests start it, look at what it kept and reset it through this
 * object; the state lives in the server and is reached over HTTP (paths under /_stand-in/), so a
 * test in any class loader (Robolectric has one per sandbox) reaches the server this JVM started.
 */
package com.evdatra.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

object BackendStandIn {
    /** The port to serve on (set by the pom for tests). */
    const val PORT_PROPERTY = "evdatra.backend.port"

    /** The port this JVM's stand-in serves on, once started. */
    const val SERVED_PROPERTY = "evdatra.backend.served"

    /** The app's settings that [start] points at the stand-in when they are not set already. */
    val URL_PROPERTIES = listOf("evdatra.baseUrl", "evdatra.backendUrl", "evdatra.portalUrl", "evdatra.appUrl")

    /** A user signed in at the stand-in: the session token the app keeps in its lk_jwt cookie. */
    data class SignedIn(val userId: Long, val jwt: String) {
        val cookie: String get() = "lk_jwt=$jwt"
    }

    /**
     * Starts the stand-in, or reuses the one this JVM already serves on that port; returns the port.
     */
    fun start(): Int = synchronized(System.getProperties()) {
        val wanted = System.getProperty(PORT_PROPERTY)?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val served = System.getProperty(SERVED_PROPERTY)?.toIntOrNull()
        if (served != null && (wanted == null || wanted == served) && runCatching { admin("GET", "ping") }.isSuccess) {
            return served
        }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), wanted ?: 0), 64)
        val port = server.address.port
        val base = "http://127.0.0.1:$port"
        val store = StandInStore()
        val routes = StandInRoutes(store) { base }
        server.createContext("/") { ex -> serve(ex, server, store, routes) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.start()
        System.setProperty(SERVED_PROPERTY, port.toString())
        System.setProperty(PORT_PROPERTY, port.toString())
        URL_PROPERTIES.forEach { if (System.getProperty(it).isNullOrBlank()) System.setProperty(it, base) }
        port
    }

    val port: Int get() = System.getProperty(SERVED_PROPERTY)?.toIntOrNull() ?: error("backend stand-in not started")

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Forgets everything kept (records, users, sessions, the request log). */
    fun reset() {
        admin("POST", "reset")
    }

    /** The records kept at [endpoint] (a path such as /api/push_register.php), oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun kept(endpoint: String): List<Map<String, Any?>> =
        admin("GET", "kept?endpoint=" + enc(endpoint))["records"] as List<Map<String, Any?>>

    /** The record kept at [endpoint] under [key], or null. */
    fun kept(endpoint: String, key: String): Map<String, Any?>? = kept(endpoint).firstOrNull { it["key"] == key }

    /**
     * Keeps [body] at [endpoint] under [key], as if it had been posted there (e.g. the record a read
     * endpoint answers with); returns the kept record.
     */
    fun keep(endpoint: String, key: String, body: Map<String, Any?>, userId: Long? = null): Map<String, Any?> =
        admin("POST", "keep", mapOf("endpoint" to endpoint, "key" to key, "body" to body, "user_id" to userId))

    /** Signs in a user (Google identity [email]) and returns the session the app would hold. */
    fun signIn(email: String, name: String? = null): SignedIn {
        val r = admin("POST", "sign-in", mapOf("email" to email, "name" to name))
        return SignedIn(r["user_id"] as Long, r["jwt"] as String)
    }

    /** The push tokens registered (and not unregistered) for [userId], or for every user. */
    fun pushTokens(userId: Long? = null): List<String> =
        kept("/api/push_register.php").filter { userId == null || it["user_id"] == userId }
            .mapNotNull { (it["body"] as Map<*, *>)["token"] as? String }

    /** The requests the stand-in answered whose path starts with [pathPrefix], oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun requests(pathPrefix: String = "/"): List<Map<String, Any?>> =
        (admin("GET", "requests")["requests"] as List<Map<String, Any?>>).filter { (it["path"] as String).startsWith(pathPrefix) }

    fun stop() {
        synchronized(System.getProperties()) {
            if (System.getProperty(SERVED_PROPERTY) == null) return
            runCatching { admin("POST", "stop") }
            System.clearProperty(SERVED_PROPERTY)
        }
    }

    // ---- the server side ----

    private fun serve(ex: HttpExchange, server: HttpServer, store: StandInStore, routes: StandInRoutes) {
        try {
            val req = StandInRequest.read(ex)
            val reply = if (req.path.startsWith("/_stand-in/")) adminReply(req, server, store) else {
                routes.answer(req).also { store.logRequest(req, it.status, routes.userIdOf(req)) }
            }
            val bytes = (reply.html ?: reply.json?.let { StandInJson.write(it) } ?: "").toByteArray(Charsets.UTF_8)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", if (reply.html != null) "text/html; charset=utf-8" else "application/json; charset=utf-8")
            ex.responseHeaders.set("Cache-Control", "no-store")
            if (req.method == "HEAD") {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            }
        } catch (t: Throwable) {
            val bytes = StandInJson.write(mapOf("ok" to false, "error" to "stand_in_error", "message" to t.toString())).toByteArray()
            runCatching { ex.sendResponseHeaders(500, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
        } finally {
            ex.close()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun adminReply(req: StandInRequest, server: HttpServer, store: StandInStore): StandInReply {
        val out: Map<String, Any?> = when (req.path.removePrefix("/_stand-in/")) {
            "ping" -> mapOf("ok" to true)
            "reset" -> { store.reset(); mapOf("ok" to true) }
            "kept" -> mapOf("records" to store.list(req.query["endpoint"].orEmpty()))
            "requests" -> mapOf("requests" to store.requests())
            "keep" -> store.keep(
                req.body["endpoint"] as String, req.body["key"] as String, null,
                (req.body["body"] as? Map<String, Any?>).orEmpty(), req.body["user_id"] as? Long,
            )
            "sign-in" -> {
                val email = req.body["email"] as String
                val user = store.user("google", email, email, req.body["name"] as? String)
                mapOf("user_id" to user["user_id"], "jwt" to store.session(user))
            }
            "stop" -> { Thread { server.stop(0) }.start(); mapOf("ok" to true) }
            else -> return StandInReply(404, mapOf("ok" to false, "error" to "not_found"))
        }
        return StandInReply(200, out)
    }

    // ---- the test side: calls to the server's /_stand-in/ paths ----

    @Suppress("UNCHECKED_CAST")
    private fun admin(method: String, what: String, body: Map<String, Any?>? = null): Map<String, Any?> {
        val conn = URL("$baseUrl/_stand-in/$what").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 5000
            conn.readTimeout = 15000
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(StandInJson.write(body).toByteArray(Charsets.UTF_8)) }
            } else if (method == "POST") {
                conn.doOutput = true
                conn.outputStream.close()
            }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            check(code in 200..299) { "backend stand-in $what: HTTP $code $text" }
            return StandInJson.parse(text) as Map<String, Any?>
        } finally {
            conn.disconnect()
        }
    }

    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
}

/** Serves the stand-in until the process ends: the base URL to point the app at is printed. */
fun main() {
    BackendStandIn.start()
    println("Backend stand-in on ${BackendStandIn.baseUrl} (run the app with -Devdatra.baseUrl=${BackendStandIn.baseUrl})")
    Thread.currentThread().join()
}
