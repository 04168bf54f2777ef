/*
 * Local backend stand-in (stubs/backend, test class path only): how the stand-in server answers the
 * app's backend endpoints, grouped by kind, each answer derived from the request and from what the
 * server kept (StandInStore). It stands in for the app's backend at BASE_URL: sign-in
 * (login_google_native.php, login_zalo_native.php, mobile_login.php, logout.php), push and device
 * registration (X_register.php and X_unregister.php under /api), posted records with receipts (the
 * offline, POS offline and app writes, call, order and driver actions), reads of what was kept
 * (policies, status, sync pulls, queue status), the live room and its feed, and the driver's
 * presence authority and location pushes (/driver/web_api.php).
 */
package com.evdatra.backend

import java.time.Instant

internal class StandInReply(
    val status: Int,
    val json: Map<String, Any?>? = null,
    val headers: Map<String, String> = emptyMap(),
    val html: String? = null,
)

internal class StandInRoutes(private val store: StandInStore, private val baseUrl: () -> String) {

    fun answer(req: StandInRequest): StandInReply {
        val p = req.path
        val signIn = p.endsWith("_native.php") || p == "/mobile_login.php" || p == "/logout.php"
        // A session cookie that does not verify (unknown, expired or logged out) is refused.
        if (!signIn && req.cookies["lk_jwt"].orEmpty().isNotBlank() && sessionOf(req) == null) {
            return fail(401, "unauthenticated", "recoverable" to false)
        }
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
            p == "/api/live_room.php" -> liveRoom(req)
            p == "/driver/web_api.php" && req.param("action") == "driver_native_presence_state" -> driverPresence(req)
            p == "/driver/web_api.php" && req.param("action") == "driver_location_push" -> driverLocation(req)
            p.contains("delete_eligibility") -> deleteEligibility(req)
            // The policy summary is read from what the server holds there, though the app posts for it.
            p.endsWith("/policy_runtime_summary_v5.php") -> readRecords(req)
            req.param("action") == "snapshot" -> snapshot(req)
            req.param("expected_version") != null || req.param("action") == "current" -> versioned(req)
            actionOf(req) != null -> entityAction(req, actionOf(req)!!)
            !p.startsWith("/api/") && !req.isWrite -> page(req)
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
        val expires = req.param("expires_at_ms")?.toLongOrNull()
        if (expires != null && expires in 1 until System.currentTimeMillis()) return fail(410, "action_expired")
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
     * query names): the newest one's fields at the top, all in items. None: 404 not_found (a health
     * probe: only that the server is up).
     */
    private fun readRecords(req: StandInRequest): StandInReply {
        if (!req.path.startsWith("/api/")) return fail(404, "not_found", "path" to req.path)
        val started = System.nanoTime()
        val found = matching(store.list(req.path), req)
        if (found.isEmpty() && req.path.contains("health")) {
            // A health probe with nothing kept for it learns that the server is up, and no more.
            return StandInReply(200, ok(
                "request_id" to StandInRequest.sha256("${req.path}|$started").take(24),
                "server_elapsed_ms" to (System.nanoTime() - started) / 1_000_000L,
                "server_time" to Instant.now().epochSecond,
            ))
        }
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

    /**
     * Which of the device's records the server holds a receipt for (device_receipt posts), so that
     * the device may drop its copy; a dry run: nothing is deleted. Filtered by data_type,
     * sync_batch_id and record_id when given.
     */
    private fun deleteEligibility(req: StandInRequest): StandInReply {
        val filters = listOf("data_type", "sync_batch_id", "record_id", "device_id").mapNotNull { f -> req.param(f)?.let { f to it } }
        val items = store.all().filter { r ->
            val b = r["body"] as Map<*, *>
            r["endpoint"].toString().startsWith("/api/offline/device_receipt") && filters.all { (k, v) -> b[k]?.toString() == v }
        }.map { r ->
            val b = r["body"] as Map<*, *>
            linkedMapOf(
                "eligibility_key" to StandInRequest.sha256("eligibility|${r["endpoint"]}|${r["key"]}|${b["payload_hash"]}"),
                "data_type" to b["data_type"], "record_id" to b["record_id"], "payload_hash" to b["payload_hash"],
                "sync_batch_id" to b["sync_batch_id"], "would_delete" to true, "delete_state" to "SERVER_RECEIPT_HELD",
                "reason_text" to "receipt ${r["id"]} received ${r["received_at"]}",
            )
        }
        return StandInReply(200, ok("items" to items, "count" to items.size, "dry_run_only" to true, "actual_delete" to false))
    }

    /** The storage status reports kept for a batch or data type (client_storage_status), newest first. */
    private fun queueStatus(req: StandInRequest): StandInReply {
        val limit = (req.param("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val items = matching(store.list("/api/offline/client_storage_status.php"), req).reversed().take(limit).map { it["body"] }
        return StandInReply(200, ok("items" to items, "count" to items.size))
    }

    // ---- versioned resources (a device's notification profile, settings) ----

    /**
     * One object per device (or user) at the endpoint, answered under the endpoint's last word
     * (device_notification_profile.php: "profile"). A write names the version it read
     * (expected_version); another version gets 409 and the current object.
     */
    private fun versioned(req: StandInRequest): StandInReply {
        val userId = userIdOf(req) ?: return fail(401, "unauthenticated")
        val key = req.param("device_id") ?: req.param("installation_id") ?: "user:$userId"
        val name = req.path.substringAfterLast('/').removeSuffix(".php").substringAfterLast('_')
        val kept = store.get(req.path, key)?.get("body") as? Map<String, Any?>
        val current = kept ?: (listOf("device_id", "installation_id", "client_type").mapNotNull { f -> req.param(f)?.let { f to it } }.toMap() + mapOf("version" to 0L))
        if (!req.isWrite) return StandInReply(200, ok(name to current, "current" to current))
        val version = (current["version"] as? Long) ?: 0L
        if (req.param("expected_version")?.toLongOrNull() != version) {
            return fail(409, "version_conflict", name to current, "current" to current)
        }
        val next = LinkedHashMap(current)
        next.putAll(req.body.filterKeys { it !in CONTROL_FIELDS && it != "expected_version" })
        next["version"] = version + 1
        next["updated_at"] = Instant.now().toString()
        store.keep(req.path, key, req, next, userId)
        return StandInReply(200, ok(name to next, "current" to next))
    }

    // ---- calls, orders, driver offers and live sessions: actions on kept entities ----

    /**
     * The entity type and verb of an action request: action=call_accept, offer.accept,
     * offers_list, call_info, draft/start/status, or a status posted with an entity id
     * (order_update_status). Null when the request is no such action.
     */
    private fun actionOf(req: StandInRequest): Pair<String, String>? {
        val action = req.param("action")?.lowercase()
        val idType = ENTITY_IDS.entries.firstOrNull { req.param(it.key) != null }?.value
        if (action == null) {
            val status = req.param("status")?.lowercase() ?: return null
            return if (idType != null && req.param("record_id") == null) idType to status else null
        }
        val parts = action.split('.', '_')
        val verb = parts.last()
        if (verb != "list" && verb !in READ_VERBS && verb !in CREATE_VERBS && verb !in STATE_OF) return null
        val prefix = parts.dropLast(1).joinToString("_").removeSuffix("s").ifBlank { null }
        return (prefix ?: idType ?: req.path.substringAfterLast('/').substringBefore('_').removeSuffix(".php")) to verb
    }

    private fun entityAction(req: StandInRequest, act: Pair<String, String>): StandInReply {
        val (type, verb) = act
        val claims = sessionOf(req) ?: return fail(401, "unauthenticated")
        val userId = claims["user_id"] as? Long
        val csrf = req.header("x-csrf-token") ?: req.header("x-csrf") ?: req.param("csrf") ?: req.param("csrf_token")
        if (csrf != null && csrf != store.csrf(claims)) return fail(403, "bad_csrf")
        val idFields = ENTITY_IDS.filterValues { it == type }.keys + "${type}_id"
        val givenId = idFields.firstNotNullOfOrNull { f -> req.param(f)?.takeIf { it != "0" }?.let { f to it } }
        val entities = store.list(req.path)
        val filters = (req.query + req.body.mapValues { it.value?.toString() }).filterKeys { it !in CONTROL_FIELDS && it !in idFields }
        val found = if (givenId != null) {
            entities.lastOrNull { it["key"].toString().startsWith("$type:") && (it["body"] as Map<*, *>)[givenId.first]?.toString() == givenId.second }
        } else {
            entities.lastOrNull { r ->
                val b = r["body"] as Map<*, *>
                r["key"].toString().startsWith("$type:") && b["status"]?.toString() !in TERMINAL &&
                    filters.all { (k, v) -> !b.containsKey(k) || b[k]?.toString() == v }
            }
        }
        if (verb == "list") {
            val items = entities.filter { r ->
                val b = r["body"] as Map<*, *>
                r["key"].toString().startsWith("$type:") && filters.all { (k, v) -> !b.containsKey(k) || b[k]?.toString() == v }
            }.reversed().map { it["body"] }
            return StandInReply(200, ok("success" to true, "items" to items, "count" to items.size, "data" to mapOf("items" to items)))
        }
        if (verb in READ_VERBS) {
            if (found == null && givenId != null) return fail(404, "${type}_not_found")
            return StandInReply(200, entityReply(type, found?.get("body") as? Map<String, Any?>, null, false))
        }
        val now = Instant.now().toString()
        val entity: MutableMap<String, Any?>
        var replay = false
        if (verb in CREATE_VERBS) {
            val id = store.nextId()
            entity = LinkedHashMap(req.body.filterKeys { it !in CONTROL_FIELDS } + req.query.filterKeys { it !in CONTROL_FIELDS })
            entity["id"] = id
            entity["${type}_id"] = id
            entity["status"] = if (verb == "draft") "draft" else "created"
            entity["user_id"] = userId
            entity["created_at"] = now
            entity["version"] = 1L
        } else {
            val old = found?.get("body") as? Map<String, Any?> ?: return fail(404, "${type}_not_found")
            val current = old["status"]?.toString()?.lowercase().orEmpty()
            val target = STATE_OF[verb] ?: verb
            entity = LinkedHashMap(old)
            if (target == "live" && current == "live" && old["publisher_sid"] != claims["sid"]) {
                // Another session holds the live's publish lock: it must be recovered first.
                return fail(409, "${type}_already_publishing", "status" to current, type to old)
            } else if (current == target) {
                replay = true
            } else if (current in TERMINAL) {
                return fail(409, "${type}_already_$current", "status" to current, type to old)
            } else if (current in DECISIONS && target in DECISIONS) {
                return fail(409, CONFLICTS[type] ?: "invalid_${type}_transition", "status" to current, type to old)
            } else {
                entity["status"] = target
                entity["version"] = ((old["version"] as? Long) ?: 1L) + 1L
                entity["updated_at"] = now
                if (target in DECISIONS) entity["${target}_by"] = userId
                if (verb == "recover") {
                    // The channel is handed back: the lock is released and the old stream key dropped.
                    entity.remove("publisher_sid")
                    entity["stream_key"] = null
                    entity["recover_reason"] = req.param("reason")
                }
                if ((target == "live" || verb == "recover") && entity["stream_key"] == null) {
                    // The stand-in has no media server: the stream key is made here, the ingest goes nowhere.
                    entity["stream_key"] = StandInRequest.sha256("${req.path}|${entity["id"]}|$now").take(32)
                    entity["ingest_url"] = "rtmp://127.0.0.1/live"
                    entity["playback_url"] = "${baseUrl()}/live/room.php?live_id=${entity["id"]}"
                }
                if (target == "live") entity["publisher_sid"] = claims["sid"]
            }
        }
        val entityKey = found?.get("key")?.toString() ?: "$type:${entity["id"]}"
        if (!replay) store.keep(req.path, entityKey, req, entity, found?.get("user_id") as? Long ?: userId)
        val actionId = req.header("x-idempotency-key") ?: req.param("action_id") ?: StandInRequest.sha256(req.rawBody + req.query)
        store.keep(req.path + "#actions", actionId, req, req.body + req.query, userId)
        val receipt = linkedMapOf(
            "receipt_id" to StandInRequest.sha256("$entityKey|${entity["version"]}|$actionId").take(32),
            "action_id" to actionId,
            "state" to entity["status"].toString().uppercase(),
            "entity_type" to type,
            "entity_id" to (entity["${type}_id"] ?: entity["id"]),
            "version" to entity["version"],
            "idempotent_replay" to replay,
            "issued_at" to now,
        )
        if (!replay) store.keep(RECEIPTS, "$entityKey|${entity["version"]}", req, mapOf("receipt" to receipt), userId)
        return StandInReply(200, entityReply(type, entity, receipt, replay))
    }

    /**
     * The signed-in user's state across devices: the notification ids marked read at this endpoint
     * (by any of the user's devices) and the receipts of the user's call, order and offer actions.
     */
    private fun snapshot(req: StandInRequest): StandInReply {
        val userId = userIdOf(req) ?: return fail(401, "unauthenticated")
        val mine = store.list(req.path).filter { it["user_id"] == userId }.map { it["body"] as Map<*, *> }
        val readIds = mine.filter { it["action"]?.toString()?.contains("read") == true }
            .mapNotNull { it["notification_id"]?.toString()?.toLongOrNull()?.takeIf { id -> id > 0L } }.distinct()
        val receipts = store.list(RECEIPTS).filter { it["user_id"] == userId }.mapNotNull { (it["body"] as Map<*, *>)["receipt"] }
        return StandInReply(200, ok(
            "read_notification_ids" to readIds, "action_authority_receipts" to receipts,
            "event_state_receipts" to emptyList<Any>(), "server_time" to Instant.now().toString(),
        ))
    }

    /** An entity under its type name (and in data), with its status and the action's receipt. */
    private fun entityReply(type: String, entity: Map<String, Any?>?, receipt: Map<String, Any?>?, replay: Boolean): Map<String, Any?> {
        val out = ok("success" to true)
        if (entity == null) return out
        val id = entity["${type}_id"] ?: entity["id"]
        val status = entity["status"]?.toString().orEmpty()
        out["status"] = status
        out["state"] = status.uppercase()
        out["idempotent"] = replay
        out["idempotent_replay"] = replay
        out[type] = entity
        out["${type}_id"] = id
        (entity["room_key"] as? String)?.let {
            out["room_key"] = it
            out["call_url"] = "$PORTAL_ORIGIN/call.php?room=" + java.net.URLEncoder.encode(it, "UTF-8")
        }
        val data = linkedMapOf<String, Any?>(type to entity, "${type}_id" to id)
        entity["job_id"]?.let { data["job_id"] = it; data["job"] = mapOf("id" to it) }
        if (receipt != null) {
            out["action_authority_receipt"] = receipt
            data["action_authority_receipt"] = receipt
        }
        out["data"] = data
        return out
    }

    // ---- web pages ----

    /**
     * The stand-in serves no web portal: a page answers a bare HTML document that carries the
     * session's CSRF token (as the portal's pages do) and nothing else; without a session it sends
     * the caller to /login.php.
     */
    private fun page(req: StandInRequest): StandInReply {
        val claims = sessionOf(req)
        if (claims == null && req.path != "/login.php") {
            return StandInReply(302, null, mapOf("Location" to "${baseUrl()}/login.php?redirect=" + java.net.URLEncoder.encode(req.path, "UTF-8")), "")
        }
        val meta = claims?.let { store.csrf(it) }?.let { "<meta name=\"csrf-token\" content=\"$it\"><meta name=\"csrf\" content=\"$it\">" }.orEmpty()
        return StandInReply(200, null, emptyMap(),
            "<!doctype html><html><head><meta charset=\"utf-8\">$meta<title>${req.path}</title></head>" +
                "<body data-user-id=\"${claims?.get("user_id") ?: ""}\"></body></html>")
    }

    // ---- live room ----

    /**
     * The live sessions started at /api/live_session.php (status live), newest first, of the
     * live_id or store_id asked for.
     */
    private fun liveFeed(req: StandInRequest): StandInReply {
        val limit = (req.param("limit")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val items = store.list("/api/live_session.php").map { it["body"] as Map<*, *> }.filter { b ->
            b["status"] == "live" &&
                listOf("live_id", "store_id").all { f -> req.param(f).let { it == null || b[f]?.toString() == it } }
        }.reversed().take(limit)
        return StandInReply(200, ok("items" to items, "count" to items.size))
    }

    /**
     * The room of a live (/api/live_room.php). state answers the live (the state kept for it, else
     * its session at /api/live_session.php) with the comments and reactions posted here since and
     * whether the caller follows it; comment, react and follow keep the caller's post and answer
     * what it changed.
     */
    private fun liveRoom(req: StandInRequest): StandInReply {
        val liveId = req.param("live_id")?.takeIf { it != "0" } ?: return fail(400, "missing_live_id")
        val userId = userIdOf(req)
        val viewer = userId?.toString() ?: "guest"
        val posts = store.list(req.path).filter { (it["body"] as Map<*, *>)["live_id"]?.toString() == liveId }
        fun posted(action: String) = posts.filter { (it["body"] as Map<*, *>)["action"] == action }
        val action = req.param("action")
        if (action in setOf("comment", "react", "follow")) {
            if (action == "comment" && req.param("message") == null) return fail(400, "missing_message")
            val key = if (action == "follow") "follow:$liveId:$viewer" else "$action:$liveId:${store.nextId()}"
            store.keep(req.path, key, req, req.body + req.query + ("viewer" to viewer), userId)
            return when (action) {
                "comment" -> StandInReply(200, ok("comment" to mapOf("user_name" to (userId?.let { store.userById(it)?.get("name") } ?: ""), "message" to req.param("message"))))
                "react" -> StandInReply(200, ok("reactions" to posted("react").size + 1))
                else -> StandInReply(200, ok("following" to (req.param("follow") == "1")))
            }
        }
        if (action != "state") return fail(400, "unknown_action")
        val kept = store.get(req.path, "state:$liveId")?.get("body") as? Map<*, *>
        val session = store.list("/api/live_session.php").map { it["body"] as Map<*, *> }
            .lastOrNull { (it["live_id"] ?: it["id"])?.toString() == liveId }
        val live = LinkedHashMap<String, Any?>((kept?.get("live") as? Map<String, Any?>) ?: session?.let {
            mapOf("id" to liveId.toLongOrNull(), "store_id" to it["store_id"], "title" to it["title"], "status" to it["status"], "cover_url" to it["cover_url"])
        } ?: return fail(404, "live_not_found"))
        live["reaction_count"] = ((live["reaction_count"] as? Long) ?: 0L) + posted("react").size
        val comments = ((kept?.get("comments") as? List<*>).orEmpty()) + posted("comment").map {
            mapOf("user_name" to ((it["user_id"] as? Long)?.let { id -> store.userById(id)?.get("name") } ?: ""), "message" to (it["body"] as Map<*, *>)["message"])
        }
        val follow = posts.lastOrNull { it["key"] == "follow:$liveId:$viewer" }?.let { (it["body"] as Map<*, *>)["follow"] == "1" }
        return StandInReply(200, ok(
            "live" to live, "comments" to comments, "following" to (follow ?: (kept?.get("following") == true)),
            "can_manage" to (kept?.get("can_manage") == true || (userId != null && session != null && session["user_id"] == userId)),
        ))
    }

    // ---- driver presence ----

    /**
     * The signed-in driver's presence authority (driver_native_presence_state): the state the
     * driver set (kept under presence:<user id>, OFFLINE when none), whether an accepted offer is
     * under way, the vehicle, a binding of this session and when the driver went online.
     */
    private fun driverPresence(req: StandInRequest): StandInReply {
        val claims = sessionOf(req) ?: return fail(401, "unauthenticated")
        val userId = claims["user_id"] as Long
        val kept = store.get(req.path, "presence:$userId")
        val presence = kept?.get("body") as? Map<*, *> ?: emptyMap<String, Any?>()
        val activeJob = store.list(req.path).any { r ->
            val b = r["body"] as Map<*, *>
            r["key"].toString().startsWith("offer:") && b["status"] == "accepted" && b["accepted_by"] == userId
        }
        return StandInReply(200, ok("data" to linkedMapOf(
            "contract" to "YOREN_DRIVER_NATIVE_PRESENCE_R689_V1",
            "user_id" to userId,
            "session_binding" to StandInRequest.sha256("presence|${claims["sid"]}"),
            "state" to (presence["state"]?.toString()?.uppercase() ?: "OFFLINE"),
            "enabled" to (presence["enabled"] != false),
            "active_vehicle_id" to (presence["active_vehicle_id"] ?: 0L),
            "active_job" to activeJob,
            "online_epoch" to ((kept?.get("received_at_ms") as? Long)?.div(1000L) ?: claims["iat"]),
        )))
    }

    /** A driver's location sample (driver_location_push): kept as the driver's latest, while the driver is online. */
    private fun driverLocation(req: StandInRequest): StandInReply {
        val claims = sessionOf(req) ?: return fail(401, "unauthenticated")
        val userId = claims["user_id"] as Long
        val csrf = req.header("x-csrf-token") ?: req.header("x-csrf") ?: req.param("csrf")
        if (csrf != store.csrf(claims)) return fail(403, "csrf_invalid")
        val state = ((store.get(req.path, "presence:$userId")?.get("body") as? Map<*, *>)?.get("state"))?.toString()?.uppercase() ?: "OFFLINE"
        if (state == "OFFLINE") return fail(409, "driver_offline", "state" to state)
        val lat = req.param("lat")?.toDoubleOrNull()
        val lng = req.param("lng")?.toDoubleOrNull()
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) return fail(400, "invalid_location")
        val rec = store.keep(req.path, "location:$userId", req, req.body, userId)
        return StandInReply(200, ok("data" to linkedMapOf(
            "user_id" to userId, "state" to state, "lat" to lat, "lng" to lng,
            "sample_at_ms" to req.param("sample_at_ms")?.toLongOrNull(), "received_at" to rec["received_at"], "samples" to rec["revision"],
        )))
    }

    companion object {
        /**
         * The portal's https origin, where the real server's call pages are (BuildConfig.PORTAL_URL
         * as built; the app's TrustedWebOrigin portal host and B47 privileged origin). The app takes
         * a call link only as https on an origin it owns, never on the stand-in's own http address.
         */
        const val PORTAL_ORIGIN = "https://portal.example"

        /** Where the receipts of entity actions are kept, for the users' snapshots. */
        const val RECEIPTS = "/_receipts"

        /** Request fields that steer a request rather than describe its record. */
        val CONTROL_FIELDS = setOf("action", "csrf", "csrf_token", "action_id", "source", "device_id", "coordination_event_hash", "")

        /** Id fields of the entities that actions work on, and their type. */
        val ENTITY_IDS = linkedMapOf("order_id" to "order", "call_id" to "call", "room_key" to "call", "offer_id" to "offer", "live_id" to "live")
        val READ_VERBS = setOf("status", "info", "detail", "get", "show")
        val CREATE_VERBS = setOf("draft", "create", "new")
        val STATE_OF = mapOf(
            "accept" to "accepted", "reject" to "rejected", "decline" to "declined", "cancel" to "cancelled",
            "end" to "ended", "stop" to "ended", "hangup" to "ended", "start" to "live", "recover" to "ready", "complete" to "completed", "finish" to "completed",
        )
        val TERMINAL = setOf("rejected", "declined", "cancelled", "ended", "completed", "expired", "missed", "failed", "timeout")
        val DECISIONS = setOf("accepted", "rejected", "declined", "cancelled")

        /** The error a caller expects when another device already decided (calls: another tab). */
        val CONFLICTS = mapOf("call" to "handled_by_other_tab")

        /** Body or query fields that name a posted record, most specific first. */
        val ID_FIELDS = listOf(
            "record_id", "offline_order_uuid", "receipt_key", "idempotency_key", "client_action_id", "action_id",
            "request_id", "batch_uuid", "order_id", "call_id", "offer_id", "room_id", "live_id", "session_id",
            "lease_id", "installation_id", "device_id", "token",
        )
    }
}
