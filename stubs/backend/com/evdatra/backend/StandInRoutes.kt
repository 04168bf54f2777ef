/*
 * Local backend stand-in (stubs/backend, test class path only): how the stand-in server answers the
 * app's backend endpoints, grouped by kind, each answer derived from the request and from what the
 * server kept (StandInStore). It stands in for the app's backend at BASE_URL: sign-in
 * (login_google_native.php, login_zalo_native.php, mobile_login.php, logout.php), push and device
 * registration (X_register.php and X_unregister.php under /api), posted records with receipts (the
 * offline, POS offline and app writes, call, order and driver actions), reads of what was kept
 * (policies, status, sync pulls, queue status) and the live room feed.
 */
package com.evdatra.backend

import java.time.Instant

internal class StandInReply(
    val status: Int,
    val json: Map<String, Any?>? = null,
    val headers: Map<String, String> = emptyMap(),
)

internal class StandInRoutes(private val store: StandInStore, private val baseUrl: () -> String) {

    fun answer(req: StandInRequest): StandInReply {
        val p = req.path
        return when {
            p.endsWith("/login_google_native.php") -> loginGoogle(req)
            p.endsWith("/login_zalo_native.php") -> loginZalo(req)
            p == "/mobile_login.php" -> redeemLogin(req)
            p == "/logout.php" -> logout(req)
            p.endsWith("_unregister.php") -> unregister(req)
            p.endsWith("_register.php") -> register(req)
            p.startsWith("/api/offline/sync_pull") -> syncPull(req)
            p.startsWith("/api/offline/sync_queue_status") -> queueStatus(req)
            p.startsWith("/api/live_feed") -> liveFeed(req)
            req.isWrite -> postRecord(req)
            else -> readRecords(req)
        }
    }

    // ---- common ----

    /** The signed-in user's claims from the lk_jwt cookie (or a Bearer token), or null. */
    fun sessionOf(req: StandInRequest): Map<String, Any?>? =
        store.verifySession(req.cookies["lk_jwt"] ?: req.header("authorization")?.removePrefix("Bearer ")?.trim())

    fun userIdOf(req: StandInRequest): Long? = sessionOf(req)?.get("user_id") as? Long

    /** ok is sent as true, and again under the empty name that some callers read it by. */
    private fun ok(vararg fields: Pair<String, Any?>): MutableMap<String, Any?> =
        linkedMapOf<String, Any?>("ok" to true, "" to true).apply { fields.forEach { (k, v) -> put(k, v) } }

    private fun fail(status: Int, error: String, vararg fields: Pair<String, Any?>): StandInReply =
        StandInReply(status, linkedMapOf<String, Any?>("ok" to false, "" to false, "error" to error, "success" to false).apply {
            fields.forEach { (k, v) -> put(k, v) }
        })

    /** The key a posted record is kept under: its idempotency key or first id field, else its hash. */
    private fun keyOf(req: StandInRequest): String {
        req.header("x-idempotency-key")?.let { return it }
        val id = ID_FIELDS.firstNotNullOfOrNull { req.param(it) } ?: return StandInRequest.sha256(req.rawBody + req.query)
        return listOfNotNull(req.param("data_type"), id).joinToString(":")
    }

    private fun idEcho(req: StandInRequest): Map<String, Any?> =
        (ID_FIELDS + listOf("data_type", "sync_batch_id", "device_id", "action", "status")).mapNotNull { f -> req.body[f]?.let { f to it } ?: req.query[f]?.let { f to it } }.toMap()

    // ---- session / login ----

    private fun loginGoogle(req: StandInRequest): StandInReply {
        val idToken = req.param("id_token") ?: return fail(400, "missing_id_token")
        // An ID token is a JWT; its claims name the user. Anything else is a user of its own.
        val claims = idToken.split('.').getOrNull(1)?.let {
            runCatching { String(java.util.Base64.getUrlDecoder().decode(it.trimEnd('=')), Charsets.UTF_8) }.getOrNull()
        }?.let { StandInJson.parseObject(it) }.orEmpty()
        val subject = (claims["sub"] ?: claims["email"])?.toString() ?: StandInRequest.sha256(idToken).take(24)
        return login(req, store.user("google", subject, claims["email"] as? String, claims["name"] as? String))
    }

    private fun loginZalo(req: StandInRequest): StandInReply {
        val code = req.param("oauth_code") ?: return fail(400, "missing_oauth_code")
        if (req.param("code_verifier") == null) return fail(400, "missing_code_verifier")
        // Zalo would trade the code for the user's profile; here the code names the user.
        return login(req, store.user("zalo", StandInRequest.sha256(code).take(24), null, null))
    }

    /**
     * A signed-in user gets a session (lk_jwt, also set as a cookie) and a one-time login URL that
     * the web view opens to carry the session into the page (/mobile_login.php, 10 minutes).
     */
    private fun login(req: StandInRequest, user: Map<String, Any?>): StandInReply {
        val userId = user["user_id"] as Long
        val redirect = req.param("redirect")?.takeIf { it.startsWith("/") && !it.startsWith("//") } ?: "/"
        val token = store.oneTimeToken(userId, redirect, 600)
        val jwt = store.session(user)
        val loginUrl = "${baseUrl()}/mobile_login.php?t=$token&redirect=${java.net.URLEncoder.encode(redirect, "UTF-8")}&source=android_b35"
        store.keep(req.path, "user:$userId", req, mapOf("user_id" to userId, "provider" to user["provider"]), userId)
        return StandInReply(
            200,
            linkedMapOf(
                "ok" to 1, "user_id" to userId, "user" to user, "jwt" to jwt,
                "login_token" to token, "login_url" to loginUrl, "redirect" to redirect, "expires_in" to 600,
            ),
            mapOf("Set-Cookie" to "lk_jwt=$jwt; Path=/; HttpOnly"),
        )
    }

    /** Redeems a one-time login token (form field t, or ?t=): sets lk_jwt and goes to the redirect. */
    private fun redeemLogin(req: StandInRequest): StandInReply {
        val t = store.redeem(req.param("t") ?: "") ?: return fail(403, "login_token_invalid_or_used")
        val user = store.userById(t["user_id"] as Long) ?: return fail(403, "user_not_found")
        val jwt = store.session(user)
        return StandInReply(
            302,
            ok("user_id" to user["user_id"]),
            mapOf("Set-Cookie" to "lk_jwt=$jwt; Path=/; HttpOnly", "Location" to "${baseUrl()}${t["redirect"]}"),
        )
    }

    /** Ends the session of the lk_jwt cookie (it no longer verifies) and clears the cookie. */
    private fun logout(req: StandInRequest): StandInReply {
        val claims = sessionOf(req)
        if (claims != null) store.revoke(claims)
        return StandInReply(
            302,
            ok("logged_out" to (claims != null), "user_id" to claims?.get("user_id")),
            mapOf("Set-Cookie" to "lk_jwt=; Path=/; Max-Age=0", "Location" to "${baseUrl()}/"),
        )
    }

    // ---- push and device registration ----

    /**
     * Keeps a device registration (push token, device profile) of the signed-in user, one per
     * device, and lists back the user's registrations.
     */
    private fun register(req: StandInRequest): StandInReply {
        val userId = userIdOf(req) ?: return fail(401, "AUTH_REQUIRED", "recoverable" to false)
        val token = req.param("token") ?: req.param("push_token") ?: req.param("fcm_token")
        val device = req.param("device_id") ?: req.param("installation_id")
        if (token == null && device == null && req.path.contains("push")) return fail(400, "missing_token")
        val key = "$userId:" + (device ?: token)
        val rec = store.keep(req.path, key, req, req.body + req.query, userId)
        val mine = store.list(req.path).filter { it["user_id"] == userId }
        return StandInReply(200, ok(
            "registered" to true, "user_id" to userId, "device_id" to device, "token" to token,
            "registration_id" to rec["id"], "revision" to rec["revision"], "registered_at" to rec["received_at"],
            "tokens" to mine.mapNotNull { r -> (r["body"] as Map<*, *>).let { it["token"] ?: it["push_token"] ?: it["fcm_token"] } },
            "devices" to mine.map { r -> (r["body"] as Map<*, *>)["device_id"] ?: (r["body"] as Map<*, *>)["installation_id"] },
            "device_count" to mine.size,
        ))
    }

    /** Removes the registrations that match the posted token or device id (X_register.php pairs with X_unregister.php). */
    private fun unregister(req: StandInRequest): StandInReply {
        val token = req.param("token") ?: req.param("push_token") ?: req.param("fcm_token")
        val device = req.param("device_id") ?: req.param("installation_id")
        if (token == null && device == null) return fail(400, "missing_token_or_device")
        val userId = userIdOf(req)
        store.keep(req.path, device ?: token!!, req, req.body + req.query, userId)
        val registerPath = req.path.removeSuffix("_unregister.php") + "_register.php"
        val gone = store.remove(registerPath) { r ->
            val b = r["body"] as Map<*, *>
            (userId == null || r["user_id"] == userId) &&
                ((token != null && token in listOf(b["token"], b["push_token"], b["fcm_token"])) ||
                    (device != null && device in listOf(b["device_id"], b["installation_id"])))
        }
        return StandInReply(200, ok("unregistered" to gone.isNotEmpty(), "removed" to gone.size, "device_id" to device))
    }

    // ---- posted records: keep and answer a receipt ----

    private fun postRecord(req: StandInRequest): StandInReply {
        val userId = userIdOf(req)
        val key = keyOf(req)
        val rec = store.keep(req.path, key, req, req.body, userId)
        val computed = rec["payload_hash"] as String
        val declared = req.param("payload_hash")?.lowercase()
        return StandInReply(200, ok(
            "status" to "RECEIVED",
            "accepted" to true,
            "duplicate" to ((rec["revision"] as Long) > 1L),
        ).apply {
            putAll(idEcho(req))
            put("key", key)
            put("receipt_id", StandInRequest.sha256("${req.path}|$key|${rec["revision"]}|$computed").take(32))
            put("server_record_id", rec["id"])
            put("revision", rec["revision"])
            put("payload_hash", declared ?: computed)
            put("payload_sha256", computed)
            put("received_at", rec["received_at"])
            put("server_time", Instant.now().epochSecond)
            put("user_id", userId)
            put("validation", mapOf("validator_status" to "RECEIVED", "payload_sha256" to computed))
        })
    }

    // ---- reads of what was kept ----

    /**
     * A GET answers the records kept at its endpoint that match its query (by the body fields the
     * query names): the newest one's fields at the top, all in items. None: 404 not_found.
     */
    private fun readRecords(req: StandInRequest): StandInReply {
        if (!req.path.startsWith("/api/")) return fail(404, "not_found", "path" to req.path)
        val found = matching(store.list(req.path), req)
        if (found.isEmpty()) return fail(404, "not_found", "endpoint" to req.path)
        val newest = found.last()
        return StandInReply(200, ok().apply {
            putAll(newest["body"] as Map<String, Any?>)
            putIfAbsent("ok", true)
            put("items", found.map { it["body"] })
            put("count", found.size)
            put("server_time", Instant.now().epochSecond)
        })
    }

    private fun matching(records: List<Map<String, Any?>>, req: StandInRequest): List<Map<String, Any?>> =
        records.filter { r ->
            val b = r["body"] as Map<*, *>
            req.query.all { (k, v) -> !b.containsKey(k) || b[k]?.toString() == v }
        }

    /** Records of a data type that carry a payload, after since_id, as sync items. */
    private fun syncPull(req: StandInRequest): StandInReply {
        val type = req.param("data_type")
        val since = req.param("since_id")?.toLongOrNull() ?: 0L
        val limit = (req.param("limit")?.toIntOrNull() ?: 20).coerceIn(1, 200)
        val recordId = req.param("record_id")
        val items = store.all().filter { r ->
            val b = r["body"] as Map<*, *>
            b["payload"] is Map<*, *> && (r["id"] as Long) > since &&
                (type == null || b["data_type"] == type) && (recordId == null || b["record_id"]?.toString() == recordId)
        }.take(limit).map { r ->
            val b = r["body"] as Map<*, *>
            linkedMapOf(
                "id" to r["id"], "data_type" to b["data_type"], "record_id" to b["record_id"],
                "record_version" to (b["record_version"] ?: r["revision"].toString()),
                "payload_hash" to r["payload_hash"], "payload" to b["payload"],
            )
        }
        val batch = "standin_pull_" + StandInRequest.sha256(items.joinToString { "${it["id"]}:${it["payload_hash"]}" }).take(16)
        return StandInReply(200, ok("data_type" to type, "sync_batch_id" to batch, "items" to items, "count" to items.size,
            "next_since_id" to (items.lastOrNull()?.get("id") ?: since)))
    }

    /** The storage status reports kept for a batch or data type (client_storage_status), newest first. */
    private fun queueStatus(req: StandInRequest): StandInReply {
        val limit = (req.param("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val items = matching(store.list("/api/offline/client_storage_status.php"), req).reversed().take(limit).map { it["body"] }
        return StandInReply(200, ok("items" to items, "count" to items.size))
    }

    // ---- live room ----

    /** The live sessions kept at /api/live_session.php that are not ended, newest first. */
    private fun liveFeed(req: StandInRequest): StandInReply {
        val live = store.list("/api/live_session.php").filter { r ->
            val b = r["body"] as Map<*, *>
            b["status"]?.toString()?.lowercase() !in setOf("ended", "stopped", "closed")
        }.reversed()
        val items = live.map { r -> (r["body"] as Map<*, *>) + mapOf("id" to r["id"], "user_id" to r["user_id"], "started_at" to r["received_at"]) }
        return StandInReply(200, ok("items" to items, "count" to items.size))
    }

    companion object {
        /** Body or query fields that name a posted record, most specific first. */
        val ID_FIELDS = listOf(
            "record_id", "offline_order_uuid", "receipt_key", "idempotency_key", "client_action_id", "action_id",
            "request_id", "batch_uuid", "order_id", "call_id", "offer_id", "room_id", "live_id", "session_id",
            "lease_id", "installation_id", "device_id", "token",
        )
    }
}
