/*
 * Exposes order and booking data to page JavaScript in a WebView and records booking drafts,
 * booking requests and order requests as local-only mutations. Each exposed method first checks
 * that the committed page path is in an allowed route set. It then reads the signed-in user id
 * from shared preferences. It runs inside safeJson, so any thrown error comes back as an ok:false
 * JSON string and is not thrown across the bridge. Writes follow a fixed order: bound and parse
 * the request, rebuild a whitelisted payload, ask the transactions policy to admit it, then store
 * it as a local mutation. Every response reports server dispatch as disabled.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Holds only the activity, which supplies shared preferences, the committed URL and the context
 * for the storage and policy calls; the bridge keeps no state of its own between calls.
 */
class UserTransactionsBridgeR617Fix21(private val activity: MainActivity) {
    /**
     * ok mirrors bundle readiness rather than being fixed true, so ok:false here can mean no local
     * bundle yet; policy_ready is true whenever a verified policy object exists for this user.
     */
    @JavascriptInterface fun statusJson(): String = safeJson {
        requireRoute(ALL_ROUTES)
        val userId = userId(); val bundle = UserLocalDataCoreR617Fix18.head(activity, userId)
        JSONObject()
            .put("ok", bundle.ready).put("stage", "R617-FIX21")
            .put("bundle_ready", bundle.ready)
            .put("policy_ready", UserTransactionsPolicyR617Fix21.verifiedPolicy(activity, userId) != null)
            .put("pending_local_mutations", UserLocalDataCoreR617Fix18.pendingMutationCount(activity, userId))
            .put("generic_dispatch_enabled", false)
            .put("server_dispatch_enabled", false)
            .put("production_write_enabled", false)
            .put("booking_trip_server_idempotency_ready", false)
            .put("dispatch_block_reason", "SERVER_IDEMPOTENCY_CONTRACT_NOT_INSTALLED")
    }

    @JavascriptInterface fun ordersJson(limit: Int): String = safeJson {
        requireRoute(ALL_ROUTES)
        val userId = userId(); val array = JSONArray()
        // limit is clamped to 1..1000, so 0 becomes 1 and 5000 becomes 1000. For each stored order
        // an effective record, if one exists, replaces the base one in the output, but
        // base_revision always comes from the base record's hash.
        UserLocalDataCoreR617Fix18.activeRecords(activity, userId, "order", limit = limit.coerceIn(1, 1000)).forEach { base ->
            val effective = UserLocalDataCoreR617Fix18.effectiveRecord(activity, userId, base.canonicalKey) ?: base
            array.put(JSONObject().put("canonical_key", effective.canonicalKey).put("entity_id", effective.entityId)
                .put("deleted", effective.deleted).put("base_revision", base.payloadHash)
                .put("source", effective.source).put("payload", json(effective.payloadJson)))
        }
        // Local order requests are appended after the stored orders with a fixed cap of 100 that
        // ignores limit, so the array can hold up to 1100 entries; these rows carry local_state
        // but no entity_id or deleted field.
        UserLocalDataCoreR617Fix18.overlayRecords(activity, userId, "order_request", 100).forEach { record ->
            array.put(JSONObject().put("canonical_key", record.canonicalKey).put("local_state", record.localState)
                .put("source", "LOCAL_OVERLAY").put("payload", json(record.payloadJson)))
        }
        JSONObject().put("ok", true).put("records", array).put("server_authority", true)
    }

    /**
     * Same shape as ordersJson, but over trip records and local booking requests.
     */
    @JavascriptInterface fun tripsJson(limit: Int): String = safeJson {
        requireRoute(ALL_ROUTES)
        val userId = userId(); val array = JSONArray()
        UserLocalDataCoreR617Fix18.activeRecords(activity, userId, "trip", limit = limit.coerceIn(1, 1000)).forEach { base ->
            val effective = UserLocalDataCoreR617Fix18.effectiveRecord(activity, userId, base.canonicalKey) ?: base
            array.put(JSONObject().put("canonical_key", effective.canonicalKey).put("entity_id", effective.entityId)
                .put("deleted", effective.deleted).put("base_revision", base.payloadHash)
                .put("source", effective.source).put("payload", json(effective.payloadJson)))
        }
        UserLocalDataCoreR617Fix18.overlayRecords(activity, userId, "booking_request", 100).forEach { record ->
            array.put(JSONObject().put("canonical_key", record.canonicalKey).put("local_state", record.localState)
                .put("source", "LOCAL_OVERLAY").put("payload", json(record.payloadJson)))
        }
        JSONObject().put("ok", true).put("records", array).put("server_authority", true)
    }

    /**
     * Returns at most one local draft; with none, draft is an empty object rather than null, so
     * the page can read its fields without a null check.
     */
    @JavascriptInterface fun bookingDraftJson(): String = safeJson {
        requireRoute(BOOKING_ROUTES); val userId = userId()
        val record = UserLocalDataCoreR617Fix18.overlayRecords(activity, userId, "booking_draft", 1).firstOrNull()
        JSONObject().put("ok", true).put("draft", record?.let { json(it.payloadJson) } ?: JSONObject())
    }

    @JavascriptInterface fun pendingIntentsJson(limit: Int): String = safeJson {
        requireRoute(ALL_ROUTES); val userId = userId(); val items = JSONArray()
        // The clamped limit (1..200) applies per kind, so up to 400 entries come back, with order
        // requests first.
        listOf("order_request", "booking_request").forEach { kind ->
            UserLocalDataCoreR617Fix18.overlayRecords(activity, userId, kind, limit.coerceIn(1, 200)).forEach { record ->
                items.put(JSONObject().put("kind", kind).put("canonical_key", record.canonicalKey)
                    .put("entity_id", record.entityId).put("local_state", record.localState).put("payload", json(record.payloadJson)))
            }
        }
        JSONObject().put("ok", true).put("records", items).put("server_dispatched", false)
            .put("sync_state", "LOCAL_ONLY_DISARMED").put("dispatch_block_reason", "SERVER_IDEMPOTENCY_CONTRACT_NOT_INSTALLED")
    }

    /**
     * Drafts carry no client_request_uuid, and their mutation key is built from the user id alone,
     * so every save for this user targets the same key, unlike request intents.
     */
    @JavascriptInterface fun saveBookingDraft(requestJson: String?): String = safeJson {
        requireRoute(BOOKING_ROUTES)
        val payload = bookingPayload(requestJson, includeClientUuid = false); val userId = userId()
        val decision = UserTransactionsPolicyR617Fix21.admit(activity, userId, "booking", "booking_draft", payload)
        // A refused admission is thrown, so safeJson reports the policy's code as the error and
        // nothing is stored.
        if (!decision.allowed) throw IllegalStateException(decision.code)
        val result = UserLocalDataCoreR617Fix18.applyLocalMutation(activity, userId, "fix21:booking-draft:$userId", "booking_draft", "booking_draft", "self", "", decision.authorityClass, payload)
        mutationResult(result)
    }

    @JavascriptInterface fun saveBookingRequestIntent(requestJson: String?): String = safeJson {
        requireRoute(BOOKING_ROUTES)
        val payload = bookingPayload(requestJson, includeClientUuid = true); val userId = userId()
        val decision = UserTransactionsPolicyR617Fix21.admit(activity, userId, "booking", "booking_request", payload)
        if (!decision.allowed) throw IllegalStateException(decision.code)
        // The UUID is generated on the device by bookingPayload and never taken from the request.
        // It becomes both the record's entity id and part of the mutation key, so two submissions
        // with identical text make two separate intents.
        val uuid = payload.getString("client_request_uuid")
        val result = UserLocalDataCoreR617Fix18.applyLocalMutation(activity, userId, "fix21:booking-request:$userId:$uuid", "booking_request", "booking_request", uuid, "", decision.authorityClass, payload)
        mutationResult(result)
    }

    @JavascriptInterface fun saveOrderCreateIntent(requestJson: String?): String = safeJson {
        requireRoute(ORDER_ROUTES)
        val request = JSONObject(boundedRequest(requestJson))
        // A missing, zero, negative or non-numeric store_id falls to 0 through optLong's default
        // and is rejected.
        val storeId = request.optLong("store_id", 0L).takeIf { it > 0L }
            ?: throw IllegalArgumentException("FIX21_STORE_ID_INVALID")
        val items = request.optJSONArray("items") ?: JSONArray()
        // The 1..100 bound is checked on the raw array, before any entries are filtered.
        require(items.length() in 1..100) { "FIX21_ITEMS_INVALID" }
        val sanitizedItems = JSONArray()
        for (index in 0 until items.length()) {
            // Entries that are not JSON objects are skipped silently rather than rejected.
            val item = items.optJSONObject(index) ?: continue
            val productId = item.optLong("product_id", 0L).takeIf { it > 0L }
                ?: throw IllegalArgumentException("FIX21_PRODUCT_ID_INVALID")
            // Quantities must lie in (0, 9999]: 2.5 passes, while 0 and 10000 fail, and a
            // non-numeric value becomes 0.0 and fails.
            val quantity = item.optDouble("qty", 0.0).takeIf { it > 0.0 && it <= 9999.0 }
                ?: throw IllegalArgumentException("FIX21_QTY_INVALID")
            val sanitizedItem = JSONObject().put("product_id", productId).put("qty", quantity)
            item.optLong("variant_id", 0L).takeIf { it > 0L }?.let { sanitizedItem.put("variant_id", it) }
            item.optJSONArray("option_ids")?.let { options ->
                val safeOptions = JSONArray()
                // Only the first 50 option ids are read; zero, negative or non-numeric ids are
                // dropped without error, so the kept list can be shorter or empty.
                for (optionIndex in 0 until minOf(options.length(), 50)) {
                    options.optLong(optionIndex, 0L).takeIf { it > 0L }?.let { safeOptions.put(it) }
                }
                sanitizedItem.put("option_ids", safeOptions)
            }
            sanitizedItems.put(sanitizedItem)
        }
        // Catches arrays that passed the length check but held no objects, such as [1, "x"].
        require(sanitizedItems.length() > 0) { "FIX21_ITEMS_INVALID" }
        // Only the fields listed below reach the policy and storage; all other request keys are
        // discarded. A sale_point_id below 0 becomes 0, and payment_method is lowercased before it
        // is cut to 24 characters.
        val safe = JSONObject()
            .put("client_request_uuid", UUID.randomUUID().toString().lowercase(Locale.ROOT))
            .put("store_id", storeId)
            .put("sale_point_id", request.optLong("sale_point_id", 0L).coerceAtLeast(0L))
            .put("items", sanitizedItems)
            .put("customer_note", request.optString("customer_note").take(1000))
            .put("delivery_address", request.optString("delivery_address").take(500))
            .put("delivery_lat", nullableCoordinate(request, "delivery_lat", -90.0, 90.0))
            .put("delivery_lng", nullableCoordinate(request, "delivery_lng", -180.0, 180.0))
            .put("payment_method", request.optString("payment_method").lowercase(Locale.ROOT).take(24))
        val userId = userId()
        val decision = UserTransactionsPolicyR617Fix21.admit(activity, userId, "orders", "order_create_request", safe)
        if (!decision.allowed) throw IllegalStateException(decision.code)
        val uuid = safe.getString("client_request_uuid")
        val result = UserLocalDataCoreR617Fix18.applyLocalMutation(activity, userId, "fix21:order-request:$userId:$uuid", "order_request", "order_create_request", uuid, "", decision.authorityClass, safe)
        // Unlike booking results, order results add two flags marking repricing and stock commit
        // as still pending on the server side.
        mutationResult(result).put("server_reprice_required", true).put("server_stock_commit_required", true)
    }

    /**
     * Rebuilds a booking payload from listed keys only. Text fields are cut to fixed lengths, and
     * the pickup point and each of the three drop points pass through nullableCoordinate, so an
     * absent point stays as a key holding JSON null rather than disappearing.
     */
    private fun bookingPayload(requestJson: String?, includeClientUuid: Boolean): JSONObject {
        val request = JSONObject(boundedRequest(requestJson)); val safe = JSONObject()
        if (includeClientUuid) safe.put("client_request_uuid", UUID.randomUUID().toString().lowercase(Locale.ROOT))
        return safe.put("pickup_text", request.optString("pickup_text").take(500))
            .put("pickup_lat", nullableCoordinate(request, "pickup_lat", -90.0, 90.0))
            .put("pickup_lng", nullableCoordinate(request, "pickup_lng", -180.0, 180.0))
            .put("drop_text", request.optString("drop_text").take(500))
            .put("drop_lat", nullableCoordinate(request, "drop_lat", -90.0, 90.0))
            .put("drop_lng", nullableCoordinate(request, "drop_lng", -180.0, 180.0))
            .put("drop_text_2", request.optString("drop_text_2").take(500))
            .put("drop_lat_2", nullableCoordinate(request, "drop_lat_2", -90.0, 90.0))
            .put("drop_lng_2", nullableCoordinate(request, "drop_lng_2", -180.0, 180.0))
            .put("drop_text_3", request.optString("drop_text_3").take(500))
            .put("drop_lat_3", nullableCoordinate(request, "drop_lat_3", -90.0, 90.0))
            .put("drop_lng_3", nullableCoordinate(request, "drop_lng_3", -180.0, 180.0))
            .put("service_mode", request.optString("service_mode").take(32))
            .put("vehicle_type", request.optString("vehicle_type").take(64))
            .put("note", request.optString("note").take(1000))
    }

    /**
     * Shared response for all three save paths; it reports the stored event's UUID and states and
     * always marks dispatch as off.
     */
    private fun mutationResult(result: UserLocalDataCoreR617Fix18.LocalMutationResult) = JSONObject()
        .put("ok", true).put("event_uuid", result.eventUuid).put("local_state", result.localState)
        .put("sync_state", result.syncState).put("server_dispatched", false)
        .put("generic_dispatch_enabled", false)
        .put("dispatch_block_reason", "SERVER_IDEMPOTENCY_CONTRACT_NOT_INSTALLED")

    private fun boundedRequest(requestJson: String?): String {
        val value = requestJson.orEmpty()
        // A null request becomes empty and fails as blank. Size is counted in UTF-8 bytes against
        // 49152, so text with multi-byte characters hits the limit with fewer characters.
        require(value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES) { "FIX21_REQUEST_SIZE_INVALID" }
        return value
    }
    /**
     * Missing, null or blank values yield JSONObject.NULL, which put stores as an explicit null. A
     * present value must parse to a finite number within [min, max], so latitude 91, or the string
     * "abc" (which parses to NaN), fails the whole call.
     */
    private fun nullableCoordinate(request: JSONObject, key: String, min: Double, max: Double): Any {
        if (!request.has(key) || request.isNull(key) || request.optString(key).isBlank()) return JSONObject.NULL
        val value = request.optDouble(key, Double.NaN)
        require(value.isFinite() && value in min..max) { "FIX21_COORDINATE_INVALID" }
        return value
    }
    /**
     * Requires a positive stored user id; 0, the default when the key is absent, means no local
     * user, and every method that calls this then fails.
     */
    private fun userId(): Long = activity.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
        .getLong("retention_user_id", 0L).takeIf { it > 0L }
        ?: throw IllegalStateException("FIX21_LOCAL_USER_REQUIRED")
    /**
     * Paths must match exactly, and Uri path excludes the query string, so /orders.php?id=3 passes
     * but /orders.php/ does not.
     */
    private fun requireRoute(paths: Set<String>) { check(currentPath() in paths) { "FIX21_ROUTE_NOT_ALLOWED" } }
    /**
     * A missing WebView, null URL or parse failure yields "", which matches no route, so every
     * gated call fails closed.
     */
    // Bridge methods run on the JavaBridge thread, where WebView.getUrl() may not be read; the
    // committed top-level URL is kept for them.
    private fun currentPath(): String = runCatching { Uri.parse(activity.build32CommittedTopLevelUrl().orEmpty()).path.orEmpty() }.getOrDefault("")
    /**
     * A stored payload that does not parse becomes an empty object, so one bad record does not
     * fail the whole list.
     */
    private fun json(raw: String): JSONObject = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    /**
     * Catches Throwable, so require and check failures, policy refusals and JSON parse errors all
     * come back as ok:false with the exception message as error, or the default code when the
     * message is null.
     */
    private inline fun safeJson(block: () -> JSONObject): String = try { block().toString() } catch (t: Throwable) {
        JSONObject().put("ok", false).put("error", t.message ?: "FIX21_LOCAL_ERROR")
            .put("production_write_enabled", false).put("server_dispatched", false).put("generic_dispatch_enabled", false).toString()
    }
    companion object {
        const val RELEASE = "YOREN_APP_TRANSACTIONS_BRIDGE_R617_FIX21"
        /**
         * Upper bound in bytes for an incoming request string, 48 KiB.
         */
        private const val MAX_JSON_BYTES = 48 * 1024
        private val ORDER_ROUTES = setOf("/orders.php", "/driver/orders.php", "/my_orders.php", "/order_history.php", "/store_orders.php", "/order_success.php")
        private val BOOKING_ROUTES = setOf("/booking.php", "/driver/booking.php")
        /**
         * Read-only endpoints accept any of the eight order and booking pages, while each write is
         * limited to its own route set.
         */
        private val ALL_ROUTES = ORDER_ROUTES + BOOKING_ROUTES
    }
}
