/*
 * Exposes the signed-in user's locally stored records to JavaScript in the app's WebView, and
 * records edits made from those pages as local-only mutations. Each exposed method checks the
 * current top-level page path against an allowed set, reads the user id from shared preferences,
 * then reads from or writes to UserLocalDataCoreR617Fix18 and returns a JSON string. saveMutation
 * runs in a fixed order: size limits, route enforcement, a per-domain field whitelist, then
 * UserLocalFirstPolicyR617Fix19.admit, and only after those applyLocalMutation. Any thrown error
 * becomes an {"ok":false,"error":...} string through safeJson rather than reaching the page.
 */
package com.evdatra.app

import android.app.Activity
import android.net.Uri
import android.webkit.JavascriptInterface
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides the activity, so every call rereads the route and user id and reflects
 * whichever page and user are current when it runs.
 */
class UserLocalFirstBridgeR617Fix19(private val activity: MainActivity) {

    @JavascriptInterface
    fun statusJson(): String = safeJson {
        requireAllowedRoute(READ_ROUTES)
        val uid = userId()
        val head = UserLocalDataCoreR617Fix18.head(activity, uid)
        JSONObject()
            .put("ok", head.ready)
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("user_id", uid)
            .put("bundle_ready", head.ready)
            .put("bundle_fingerprint", head.bundleFingerprint)
            .put("record_count", head.recordCount)
            .put("policy_ready", UserLocalFirstPolicyR617Fix19.verifiedPolicy(activity, uid) != null)
            .put("pending_local_mutations", UserLocalDataCoreR617Fix18.pendingMutationCount(activity, uid))
            .put("generic_dispatch_enabled", false)
            .put("production_write_enabled", false)
    }

    @JavascriptInterface
    fun profileJson(): String = safeJson {
        requireAllowedRoute(setOf("/profile.php"))
        val uid = userId()
        val base = UserLocalDataCoreR617Fix18.activeRecords(activity, uid, "profile_snapshot", limit = 4).firstOrNull()
        // A profile snapshot with a local edit resolves to that edited record; without one, the
        // base snapshot itself is returned, while base_revision below stays the base's hash either
        // way.
        val effective = base?.let { UserLocalDataCoreR617Fix18.effectiveRecord(activity, uid, it.canonicalKey) ?: it }
        JSONObject()
            .put("ok", effective != null)
            .put("source", effective?.source ?: "NONE")
            .put("local_state", effective?.localState ?: "")
            .put("base_revision", base?.payloadHash ?: "")
            .put("payload", effective?.payloadJson?.let(::jsonObjectOrEmpty) ?: JSONObject())
    }

    @JavascriptInterface
    fun settingsJson(): String = safeJson {
        requireAllowedRoute(setOf("/profile.php", "/device_settings.php"))
        val uid = userId()
        // Settings records come from the user_setting domain, while local edits written by
        // saveMutation live in the "settings" overlay read just below.
        val records = UserLocalDataCoreR617Fix18.activeRecords(activity, uid, "user_setting", limit = 32)
        val array = JSONArray()
        records.forEach { record ->
            array.put(JSONObject()
                .put("canonical_key", record.canonicalKey)
                .put("base_revision", record.payloadHash)
                .put("payload", jsonObjectOrEmpty(record.payloadJson)))
        }
        val overlay = UserLocalDataCoreR617Fix18.overlayRecords(activity, uid, "settings", 4).firstOrNull()
        JSONObject()
            .put("ok", true)
            .put("records", array)
            .put("overlay", overlay?.payloadJson?.let(::jsonObjectOrEmpty) ?: JSONObject())
            .put("overlay_state", overlay?.localState ?: "")
    }

    @JavascriptInterface
    fun userContentJson(kind: String?, limit: Int): String = safeJson {
        // For example " Classifieds" normalizes to "classifieds" and maps to "classified"; an
        // unknown kind throws, so the page receives ok false with FIX19_CONTENT_KIND_INVALID.
        val normalized = kind.orEmpty().trim().lowercase(Locale.ROOT)
        val allowedKind = when (normalized) {
            "classified", "classifieds" -> "classified"
            "bds_listing", "bds_listings" -> "bds_listing"
            "bds_appointment", "bds_appointments" -> "bds_appointment"
            "saved_item", "saved" -> "saved_item"
            "quick_reply", "quick_replies" -> "quick_reply"
            else -> throw IllegalStateException("FIX19_CONTENT_KIND_INVALID")
        }
        // saved_item and quick_reply are not tied to one page and fall back to every read route.
        val routes = when (allowedKind) {
            "classified" -> setOf("/raovat.php")
            "bds_listing" -> setOf("/BDS/my_listings.php", "/BDS/create.php", "/BDS/edit.php")
            "bds_appointment" -> setOf("/BDS/appointments.php")
            else -> READ_ROUTES
        }
        // The route is checked after the kind, so an invalid kind reports the kind error even on a
        // page that is not allowed.
        requireAllowedRoute(routes)
        val uid = userId()
        // The limit is clamped: 0 or a negative value becomes 1, and 1000 becomes 300.
        val records = UserLocalDataCoreR617Fix18.activeRecords(activity, uid, allowedKind, limit = limit.coerceIn(1, 300))
        val array = JSONArray()
        records.forEach { record ->
            array.put(JSONObject()
                .put("canonical_key", record.canonicalKey)
                .put("entity_id", record.entityId)
                .put("deleted", record.deleted)
                .put("base_revision", record.payloadHash)
                .put("payload", jsonObjectOrEmpty(record.payloadJson)))
        }
        val drafts = JSONArray()
        // Only classified and BDS listing kinds keep local drafts in an overlay domain.
        val overlayDomain = when (allowedKind) {
            "classified" -> "user_content_classified_draft"
            "bds_listing" -> "user_content_bds_listing_draft"
            else -> ""
        }
        // For kinds with no overlay domain, drafts stays an empty array; otherwise at most 20
        // draft records are listed.
        if (overlayDomain.isNotEmpty()) {
            UserLocalDataCoreR617Fix18.overlayRecords(activity, uid, overlayDomain, 20).forEach { record ->
                drafts.put(JSONObject()
                    .put("canonical_key", record.canonicalKey)
                    .put("local_state", record.localState)
                    .put("payload", jsonObjectOrEmpty(record.payloadJson)))
        }
        }
        JSONObject()
            .put("ok", true)
            .put("kind", allowedKind)
            .put("records", array)
            .put("drafts", drafts)
    }

    @JavascriptInterface
    fun saveMutation(requestJson: String?): String = safeJson {
        requireAllowedRoute(READ_ROUTES)
        val raw = requestJson.orEmpty()
        // The size limit counts UTF-8 bytes, not characters; a null or blank request fails here
        // before any parsing.
        require(raw.isNotBlank() && raw.toByteArray(java.nio.charset.StandardCharsets.UTF_8).size <= MAX_JSON_BYTES) { "FIX19_REQUEST_SIZE_INVALID" }
        // Malformed JSON throws here and is reported through safeJson.
        val request = JSONObject(raw)
        val domain = request.optString("domain").trim().lowercase(Locale.ROOT)
        val operation = request.optString("operation").trim().lowercase(Locale.ROOT)
        // The entity id is trimmed and cut to 192 characters; an empty one is replaced further
        // down.
        val entityId = request.optString("entity_id").trim().take(192)
        // A missing or non-object payload becomes an empty object, which passes every field
        // whitelist.
        val payload = request.optJSONObject("payload") ?: JSONObject()
        require(payload.toString().toByteArray(java.nio.charset.StandardCharsets.UTF_8).size <= MAX_JSON_BYTES) { "FIX19_PAYLOAD_TOO_LARGE" }
        val uid = userId()
        // Route and field checks run before policy admission, so admit only sees payloads that
        // already passed the whitelist.
        enforceRouteForMutation(domain, operation)
        validatePayloadShape(domain, operation, payload)
        val admission = UserLocalFirstPolicyR617Fix19.admit(activity, uid, domain, operation, payload)
        // A refusal throws with admission.code as its message, which safeJson passes to the page
        // as the error.
        check(admission.allowed) { admission.code }

        val targetCanonical: String
        val baseRevision: String?
        val targetPayload: JSONObject
        when (domain) {
            "profile" -> {
                // A profile edit needs an existing snapshot; with none there is nothing to merge
                // into and the call fails.
                val base = UserLocalDataCoreR617Fix18.activeRecords(activity, uid, "profile_snapshot", limit = 2).firstOrNull()
                    ?: throw IllegalStateException("FIX19_PROFILE_BASE_MISSING")
                targetCanonical = base.canonicalKey
                baseRevision = base.payloadHash
                // Merge the submitted fields into the nested "profile" object of the current snapshot.
                val current = UserLocalDataCoreR617Fix18.effectiveRecord(activity, uid, targetCanonical) ?: base
                val next = jsonObjectOrEmpty(current.payloadJson)
                // If the snapshot has no nested "profile" object, a new one is created and
                // attached. Only top-level payload keys are copied, so a nested value replaces the
                // old one whole.
                val nested = next.optJSONObject("profile") ?: JSONObject().also { next.put("profile", it) }
                val keys = payload.keys()
                while (keys.hasNext()) { val key = keys.next(); nested.put(key, payload.opt(key)) }
                targetPayload = next
            }
            "settings" -> {
                // One fixed key per user, so every settings edit accumulates in a single aggregate
                // record.
                targetCanonical = "fix19:settings:aggregate:$uid"
                baseRevision = settingsBaseRevision(uid)
                val current = UserLocalDataCoreR617Fix18.overlayRecords(activity, uid, "settings", 4).firstOrNull()
                // Submitted keys are merged over the latest settings overlay, so a key sent later
                // overwrites the same key from an earlier edit.
                val next = current?.payloadJson?.let(::jsonObjectOrEmpty) ?: JSONObject()
                val keys = payload.keys()
                while (keys.hasNext()) { val key = keys.next(); next.put(key, payload.opt(key)) }
                targetPayload = next
            }
            "saved_content" -> {
                val requestedCanonical = request.optString("canonical_key").trim()
                // A key is kept only if it has 4 to 240 letters, digits, colons, dots, underscores
                // or hyphens; otherwise a fresh one is made, e.g. "ab" with operation favorite_add
                // yields fix19:saved:favorite_add:<random uuid>.
                targetCanonical = requestedCanonical
                    .takeIf { it.matches(Regex("[a-z0-9:._-]{4,240}", RegexOption.IGNORE_CASE)) }
                    ?: "fix19:saved:$operation:${UUID.randomUUID().toString().lowercase(Locale.ROOT)}"
                // Only a 64-character hex string, the length of sha256 output, is kept as the base
                // revision; anything else becomes "".
                baseRevision = request.optString("base_revision").trim().lowercase(Locale.ROOT)
                    .takeIf { it.matches(Regex("[0-9a-f]{64}")) } ?: ""
                targetPayload = payload
            }
            "user_content" -> {
                // The two draft operations fix the kind; any other operation takes content_type,
                // or "request" when that is blank.
                val contentKind = when (operation) {
                    "classified_draft" -> "classified"
                    "bds_listing_draft" -> "bds_listing"
                    else -> request.optString("content_type").trim().lowercase(Locale.ROOT).ifBlank { "request" }
                }
                // For classified_draft, uid 42 and no entity id, the key is
                // fix19:draft:classified:42:new, so new unsaved drafts of one kind share a single
                // key.
                targetCanonical = "fix19:draft:$contentKind:$uid:${entityId.ifBlank { "new" }}"
                baseRevision = request.optString("base_revision").trim().lowercase(Locale.ROOT)
                    .takeIf { it.matches(Regex("[0-9a-f]{64}")) } ?: ""
                targetPayload = payload
            }
            else -> throw IllegalStateException("FIX19_MUTATION_DOMAIN_INVALID")
        }
        // Only the two draft operations are stored in the overlay domains that userContentJson
        // lists as drafts; other user_content operations are stored under "user_content".
        val storeDomain = when {
            domain == "user_content" && operation == "classified_draft" -> "user_content_classified_draft"
            domain == "user_content" && operation == "bds_listing_draft" -> "user_content_bds_listing_draft"
            else -> domain
        }
        val result = UserLocalDataCoreR617Fix18.applyLocalMutation(
            activity,
            uid,
            targetCanonical,
            storeDomain,
            operation,
            entityId.ifBlank { targetCanonical },
            baseRevision,
            admission.authorityClass,
            targetPayload
        )
        JSONObject()
            .put("ok", true)
            .put("event_uuid", result.eventUuid)
            .put("canonical_key", result.canonicalKey)
            .put("authority_class", admission.authorityClass)
            .put("local_state", result.localState)
            .put("sync_state", result.syncState)
            .put("server_dispatched", false)
            .put("production_write_enabled", false)
    }

    /**
     * Sorting by canonical key makes the digest independent of the order records are returned in;
     * it changes when any setting's payload hash changes or a record is added or removed within
     * the first 32.
     */
    private fun settingsBaseRevision(uid: Long): String {
        val records = UserLocalDataCoreR617Fix18.activeRecords(activity, uid, "user_setting", limit = 32)
        if (records.isEmpty()) return ""
        return sha256(records.sortedBy { it.canonicalKey }.joinToString("\n") { "${it.canonicalKey}|${it.payloadHash}" })
    }

    /**
     * Combinations that are not listed, and the two update_request operations, allow their own
     * keys, so only the string-length and sensitive-name checks apply to them.
     */
    private fun validatePayloadShape(domain: String, operation: String, payload: JSONObject) {
        val keys = payload.keys().asSequence().toSet()
        val allowed = when {
            domain == "profile" && operation == "update_display_profile" -> setOf("name", "address_line", "language_pref")
            domain == "settings" && operation == "update_user_settings" -> setOf("system_alert_enabled", "mess_incoming_call_enabled", "call_enabled", "call_ring_enabled", "call_vibrate_enabled", "call_time_from", "call_time_to", "notify_prefs")
            domain == "settings" && operation == "ui_preference_draft" -> setOf("theme", "language", "compact_mode", "last_section")
            domain == "saved_content" && operation.startsWith("favorite_") -> setOf("source", "target_id", "listing_id", "job_id", "store_id")
            domain == "saved_content" && operation.startsWith("saved_search_") -> setOf("id", "title", "filters_json", "notify_enabled")
            domain == "saved_content" && operation.startsWith("quick_reply_") -> setOf("id", "title", "body_text", "sort_order", "active")
            domain == "user_content" && operation == "classified_draft" -> setOf("id", "title", "description", "trade_type", "price", "address_text", "phone", "lat", "lng")
            domain == "user_content" && operation == "bds_listing_draft" -> setOf("id", "listing_type", "property_type", "title", "description", "price", "area_m2", "province", "district", "ward", "address_text", "lat", "lng", "location_precision", "location_public", "contact_name", "contact_phone")
            domain == "user_content" && operation == "classified_update_request" -> keys
            domain == "user_content" && operation == "bds_listing_update_request" -> keys
            domain == "user_content" && operation == "appointment_status_request" -> setOf("id", "status")
            else -> keys
        }
        check(keys.all { it in allowed }) { "FIX19_PAYLOAD_FIELD_NOT_ALLOWED" }
        payload.keys().forEach { key ->
            val value = payload.opt(key)
            // Only top-level string values are length-checked; nested values are bounded by the
            // payload byte limit checked earlier in saveMutation.
            check(value !is String || value.length <= 12000) { "FIX19_STRING_FIELD_TOO_LARGE" }
        }
        val normalized = keys.map { it.lowercase(Locale.ROOT) }.toSet()
        // Matching is by substring on lowercased keys, so "access_token" or "User_Password" are
        // rejected, while the check on an empty payload passes.
        check(normalized.none { key -> listOf("password", "token", "secret", "bank_account", "kyc", "biometric").any { key.contains(it) } }) { "FIX19_SENSITIVE_FIELD_REJECTED" }
    }

    /**
     * Any domain or user_content operation not matched here resolves to false and is blocked.
     */
    private fun enforceRouteForMutation(domain: String, operation: String) {
        val path = currentPath()
        val allowed = when (domain) {
            "profile" -> path == "/profile.php"
            "settings" -> path == "/device_settings.php" || path == "/profile.php"
            "saved_content" -> path in READ_ROUTES
            "user_content" -> when (operation) {
                "classified_draft", "classified_update_request" -> path == "/raovat.php"
                "bds_listing_draft", "bds_listing_update_request" -> path == "/BDS/create.php" || path == "/BDS/edit.php" || path == "/BDS/my_listings.php"
                "appointment_status_request" -> path == "/BDS/appointments.php"
                else -> false
            }
            else -> false
        }
        check(allowed) { "FIX19_ROUTE_MUTATION_BLOCKED" }
    }

    private fun userId(): Long {
        // A missing or zero id means no local user, and every bridge call fails with
        // FIX19_LOCAL_USER_REQUIRED.
        val value = activity.getSharedPreferences("lk24h_prefs", Activity.MODE_PRIVATE).getLong("retention_user_id", 0L)
        check(value > 0L) { "FIX19_LOCAL_USER_REQUIRED" }
        return value
    }

    /**
     * The path is compared exactly: a query string is ignored because only the path is parsed, but
     * a trailing slash or different letter case does not match.
     */
    private fun requireAllowedRoute(allowed: Set<String>) {
        val path = currentPath()
        check(path in allowed) { "FIX19_ROUTE_NOT_ALLOWED" }
    }

    /**
     * Any parse failure yields "", which matches no allowed route, so the call is blocked.
     */
    // Bridge methods run on the JavaBridge thread, where WebView.getUrl() may not be read; the
    // committed top-level URL is kept for them.
    private fun currentPath(): String = runCatching { Uri.parse(activity.build32CommittedTopLevelUrl().orEmpty()).path.orEmpty() }.getOrDefault("")

    /**
     * Null or unparsable text gives an empty object rather than an error, so a damaged stored
     * payload shows up as {}.
     */
    private fun jsonObjectOrEmpty(value: String?): JSONObject = runCatching { JSONObject(value) }.getOrDefault(JSONObject())

    /**
     * The output is 64 lowercase hex characters, the form accepted as base_revision in
     * saveMutation.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    // Any failure is reported to the page as an error object instead of being thrown.
    private fun safeJson(block: () -> JSONObject): String = runCatching { block().toString() }
        .getOrElse { JSONObject().put("ok", false).put("error", it.message ?: "FIX19_LOCAL_ERROR").put("production_write_enabled", false).toString() }

    companion object {
        const val RELEASE = "YOREN_APP_LOCAL_FIRST_BRIDGE_R617_FIX19"
        private const val STAGE = "R617-FIX19"
        /**
         * 65536 bytes, applied separately to the whole request and to its payload.
         */
        private const val MAX_JSON_BYTES = 64 * 1024
        /**
         * The union of every page that may call the bridge; saved content and content kinds
         * without their own route set use it.
         */
        private val READ_ROUTES = setOf("/profile.php", "/device_settings.php", "/raovat.php", "/BDS/my_listings.php", "/BDS/appointments.php", "/BDS/create.php", "/BDS/edit.php")
    }
}
