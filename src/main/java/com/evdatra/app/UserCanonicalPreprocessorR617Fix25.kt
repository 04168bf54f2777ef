/*
 * Turns a raw JSON request into a normalized, validated payload and wraps it in a hashed envelope.
 * prepare is the single public entry: it checks the preprocessing policy, picks a normalizer by
 * operation name, gets admission, re-validates the normalized payload, requires a verified lease
 * shadow, reserves a device sequence and only then builds the envelope. canonicalJson and sha256
 * hash both payload and envelope, so key insertion order never changes a hash. Rule failures raise
 * exceptions whose message is a short code string, from check, require or error, or an
 * ArithmeticException from the exact-math calls.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.text.Normalizer
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object UserCanonicalPreprocessorR617Fix25 {
    const val RELEASE = "YOREN_APP_CANONICAL_PREPROCESSOR_R617_FIX25"

    /**
     * Result of prepare, carrying each JSON object together with its canonical string and hash; as
     * prepare builds it, validationState is always VALIDATED_PREPROCESSED and eligibilityState
     * always LOCAL_ONLY_DISARMED.
     */
    data class Prepared(
        val operationUuid: String,
        val clientRequestUuid: String,
        val canonicalKey: String,
        val domain: String,
        val operation: String,
        val authorityClass: String,
        val payload: JSONObject,
        val payloadCanonicalJson: String,
        val payloadSha256: String,
        val envelope: JSONObject,
        val envelopeCanonicalJson: String,
        val envelopeSha256: String,
        val deviceSequence: Long,
        val eligibilityState: String,
        val validationState: String,
    )

    /**
     * The operation name is trimmed and lowercased before dispatch, so " Booking_Request " selects
     * booking_request; domain is passed through unchanged into the envelope and result.
     */
    fun prepare(
        context: Context,
        userId: Long,
        domain: String,
        operation: String,
        raw: JSONObject,
    ): Prepared {
        /**
         * Runs before anything else, so no normalizing, admission or sequence reservation happens
         * for a user without a verified policy.
         */
        check(UserCanonicalPreprocessingPolicyR617Fix25.verifiedPolicy(context, userId) != null) { "FIX25_POLICY_NOT_READY" }
        val safeDomain = domain
        val safeOperation = operation.trim().lowercase()
        /**
         * Each normalizer throws on bad input; booking_draft passes false, so its payload never
         * gets a client_request_uuid.
         */
        val payload = when (safeOperation) {
            "order_create_request" -> normalizeOrder(raw)
            "booking_request" -> normalizeBooking(raw, true)
            "booking_draft" -> normalizeBooking(raw, false)
            "pos_offline_cash_order" -> normalizePosOfflineOrder(raw)
            else -> error("FIX25_OPERATION_NOT_SUPPORTED")
        }
        /**
         * booking_request and booking_draft both map to "booking", order_create_request maps to
         * "orders"; the POS operation never uses this value because it skips admit.
         */
        val authorityDomain = if (safeOperation.startsWith("booking")) "booking" else "orders"
        // Admission is decided before the payload is validated; POS orders are admitted locally once the FIX31 policy is verified.
        val admission = if (safeOperation == "pos_offline_cash_order") {
            check(UserPosOfflineWritePolicyR617Fix31.verifiedPolicy(context, userId) != null) { "FIX31_POLICY_NOT_READY" }
            UserTransactionsPolicyR617Fix22.Admission(true, "LOCAL_FIRST_SERVER_CONFIRM", "FIX31_ADMIT_POS_LOCAL_COMMIT")
        } else UserTransactionsPolicyR617Fix22.admit(context, userId, authorityDomain, safeOperation, payload)
        /**
         * A refused admission throws IllegalStateException with the admission code as its message.
         */
        check(admission.allowed) { admission.code }
        /**
         * Second pass over the already-normalized payload; booking_draft has no branch in
         * validate, so drafts pass with any content.
         */
        validate(safeOperation, payload)
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        /**
         * The lease shadow must exist and be flagged as verified; a missing verified_payload
         * becomes an empty object and then fails the blank lease_id check.
         */
        val leaseShadow = checkNotNull(PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")) { "FIX25_VERIFIED_LEASE_REQUIRED" }
        check(leaseShadow.optBoolean("cryptographically_verified", false)) { "FIX25_VERIFIED_LEASE_REQUIRED" }
        val lease = leaseShadow.optJSONObject("verified_payload") ?: JSONObject()
        val leaseId = lease.optString("lease_id").trim()
        check(leaseId.isNotBlank()) { "FIX25_LEASE_ID_REQUIRED" }
        /**
         * Reached only after every check above has passed, so a rejected request never gets to
         * this call.
         */
        val sequence = UserLocalDataCoreR617Fix18.reserveDeviceSequence(context, userId, descriptor.installationId)
        val operationUuid = UUID.randomUUID().toString().lowercase()
        /**
         * Empty for booking_draft because that payload has no client_request_uuid; the envelope
         * then stores JSON null for it.
         */
        val clientUuid = payload.optString("client_request_uuid")
        val payloadCanonical = canonicalJson(payload)
        val payloadHash = sha256(payloadCanonical.toByteArray(Charsets.UTF_8))
        val dependencies = dependencies(safeOperation, payload)
        val risks = risks(safeOperation)
        val eligibility = "LOCAL_ONLY_DISARMED"
        /**
         * The random operation_uuid and created_wall_ms make the envelope hash differ on every
         * call, even for identical payloads, while payload_sha256 stays stable.
         */
        val envelope = JSONObject()
            .put("contract", "yoren.local_preprocessed.envelope.fix25.v1")
            .put("stage", "R617-FIX25")
            .put("schema_version", 25)
            .put("operation_uuid", operationUuid)
            .put("operation_type", safeOperation.uppercase())
            .put("domain", safeDomain)
            .put("authority_class", admission.authorityClass)
            .put("user_id", userId)
            .put("installation_id", descriptor.installationId)
            .put("device_sequence", sequence)
            .put("lease_id", leaseId)
            .put("app_version_code", 689)
            .put("client_request_uuid", if (clientUuid.isBlank()) JSONObject.NULL else clientUuid)
            .put("payload", payload)
            .put("payload_sha256", payloadHash)
            .put("dependencies", dependencies)
            .put("risk_flags", risks)
            .put("validation_state", "VALIDATED_PREPROCESSED")
            .put("eligibility_state", eligibility)
            .put("server_dispatched", false)
            .put("server_dispatch_enabled", false)
            .put("generic_dispatch_enabled", false)
            .put("created_wall_ms", System.currentTimeMillis())
        val envelopeCanonical = canonicalJson(envelope)
        val envelopeHash = sha256(envelopeCanonical.toByteArray(Charsets.UTF_8))
        /**
         * Drafts are keyed by user alone, so there is one draft key per user; other operations
         * include the client UUID, e.g. user 42 with UUID u gives "fix25:booking-request:42:u".
         */
        val canonicalKey = when (safeOperation) {
            "booking_draft" -> "fix25:booking-draft:$userId"
            "booking_request" -> "fix25:booking-request:$userId:$clientUuid"
            "pos_offline_cash_order" -> "fix31:pos-order:$userId:$clientUuid"
            else -> "fix25:order-request:$userId:$clientUuid"
        }
        return Prepared(operationUuid, clientUuid, canonicalKey, safeDomain, safeOperation, admission.authorityClass, payload, payloadCanonical, payloadHash, envelope, envelopeCanonical, envelopeHash, sequence, eligibility, "VALIDATED_PREPROCESSED")
    }

    /**
     * Builds the POS cash-order payload from scratch, so any input key not copied here is dropped.
     */
    private fun normalizePosOfflineOrder(source: JSONObject): JSONObject {
        // POS checkout accepts cash only, and every line total must equal unit price times quantity in minor units.
        val storeId = source.optLong("store_id", 0L); require(storeId > 0L) { "FIX31_STORE_ID_INVALID" }
        val paymentMethod = source.optString("payment_method").trim().lowercase(); require(paymentMethod == "cash") { "FIX31_PAYMENT_NOT_CASH" }
        // A missing items array counts as empty and fails; more than 100 items also fails.
        val rawItems = source.optJSONArray("items") ?: JSONArray(); require(rawItems.length() in 1..100) { "FIX31_ITEMS_INVALID" }
        val items = JSONArray(); var subtotal = 0L
        repeat(rawItems.length()) { index ->
            val raw = rawItems.optJSONObject(index) ?: error("FIX31_ITEM_INVALID")
            // Missing product_id or qty default to 0 and missing prices to -1, so absent fields
            // always fail the check below.
            val productId = raw.optLong("product_id", 0L); val quantity = raw.optLong("qty", 0L); val unit = raw.optLong("unit_price_minor", -1L); val total = raw.optLong("line_total_minor", -1L)
            // Example: unit 2500 and qty 3 require line_total_minor 7500; multiplyExact throws
            // ArithmeticException on overflow instead of wrapping to a matching value.
            require(productId > 0L && quantity in 1..9999 && unit >= 0L && total == Math.multiplyExact(unit, quantity)) { "FIX31_ITEM_TOTAL_INVALID" }
            // Only products without stock tracking are accepted locally.
            require(!raw.optBoolean("is_stock_tracked", true)) { "FIX31_TRACKED_STOCK_FORBIDDEN" }
            // After lowercasing, the product hash must be exactly 64 hex characters.
            val productHash = raw.optString("product_payload_sha256").lowercase(); require(Regex("[0-9a-f]{64}").matches(productHash)) { "FIX31_PRODUCT_HASH_INVALID" }
            // addExact keeps the running subtotal from silently overflowing.
            subtotal = Math.addExact(subtotal, total)
            items.put(JSONObject().put("product_id", productId).put("qty", quantity).put("product_name_snapshot", text(raw.optString("product_name_snapshot"), 180)).put("unit_price_minor", unit).put("line_total_minor", total).put("product_payload_sha256", productHash).put("product_server_updated_epoch", raw.optLong("product_server_updated_epoch", 0L)).put("is_stock_tracked", false))
        }
        // Both subtotal_minor and total_minor must equal the summed line totals, e.g. lines of
        // 7500 and 1200 need 8700 in each; discount and shipping must be present and exactly 0,
        // since missing values default to -1.
        require(source.optLong("subtotal_minor", -1L) == subtotal && source.optLong("total_minor", -1L) == subtotal && source.optLong("discount_minor", -1L) == 0L && source.optLong("shipping_fee_minor", -1L) == 0L) { "FIX31_TOTALS_INVALID" }
        require((source.optJSONArray("voucher_codes") ?: JSONArray()).length() == 0) { "FIX31_VOUCHER_FORBIDDEN" }
        val bundle = source.optString("catalog_bundle_fingerprint").lowercase(); val manifest = source.optString("catalog_manifest_sha256").lowercase()
        require(Regex("[0-9a-f]{64}").matches(bundle) && Regex("[0-9a-f]{64}").matches(manifest)) { "FIX31_CATALOG_BINDING_INVALID" }
        return JSONObject().put("client_request_uuid", validOrNewUuid(source.optString("client_request_uuid"))).put("store_id", storeId).put("items", items).put("subtotal_minor", subtotal).put("discount_minor", 0L).put("shipping_fee_minor", 0L).put("total_minor", subtotal).put("payment_method", "cash").put("voucher_codes", JSONArray()).put("stock_policy", "UNTRACKED_ONLY").put("catalog_bundle_fingerprint", bundle).put("catalog_manifest_sha256", manifest)
    }

    /**
     * Unlike the POS path, quantities here may be fractional and no prices are accepted or
     * checked.
     */
    private fun normalizeOrder(source: JSONObject): JSONObject {
        val storeId = source.optLong("store_id", 0L)
        require(storeId > 0L) { "FIX25_STORE_ID_INVALID" }
        val rawItems = source.optJSONArray("items") ?: JSONArray()
        require(rawItems.length() in 1..100) { "FIX25_ITEMS_INVALID" }
        val items = JSONArray()
        for (index in 0 until rawItems.length()) {
            // Entries that are not JSON objects are skipped rather than rejected; the check after
            // the loop catches an array where every entry was skipped.
            val raw = rawItems.optJSONObject(index) ?: continue
            val productId = raw.optLong("product_id", 0L)
            require(productId > 0L) { "FIX25_PRODUCT_ID_INVALID" }
            val qty = raw.optDouble("qty", Double.NaN)
            require(qty.isFinite() && qty > 0.0 && qty <= 9999.0) { "FIX25_QTY_INVALID" }
            // Rounds quantity to four decimals, e.g. 1.23456 becomes 1.2346.
            val item = JSONObject().put("product_id", productId).put("qty", Math.rint(qty * 10000.0) / 10000.0)
            // variant_id is written only when positive; otherwise the key is omitted.
            raw.optLong("variant_id", 0L).takeIf { it > 0L }?.let { item.put("variant_id", it) }
            raw.optJSONArray("option_ids")?.let { optionIds ->
                val normalizedOptions = (0 until optionIds.length().coerceAtMost(50)).map { optionIds.optLong(it, 0L) }.filter { it > 0L }.distinct().sorted()
                item.put("option_ids", JSONArray(normalizedOptions))
            }
            items.put(item)
        }
        require(items.length() > 0) { "FIX25_ITEMS_INVALID" }
        // A negative sale_point_id is clamped to 0, and payment_method is tokenized to 24
        // characters before lowercasing.
        return JSONObject()
            .put("client_request_uuid", validOrNewUuid(source.optString("client_request_uuid")))
            .put("store_id", storeId)
            .put("sale_point_id", source.optLong("sale_point_id", 0L).coerceAtLeast(0L))
            .put("items", items)
            .put("customer_note", text(source.optString("customer_note"), 1000))
            .put("delivery_address", text(source.optString("delivery_address"), 500))
            .put("delivery_lat", coord(source, "delivery_lat", -90.0, 90.0))
            .put("delivery_lng", coord(source, "delivery_lng", -180.0, 180.0))
            .put("payment_method", token(source.optString("payment_method"), 24).lowercase())
    }

    /**
     * The request flag controls only whether a client_request_uuid is added; all other fields are
     * normalized the same way for drafts and requests.
     */
    private fun normalizeBooking(source: JSONObject, request: Boolean): JSONObject {
        val result = JSONObject()
        if (request) result.put("client_request_uuid", validOrNewUuid(source.optString("client_request_uuid")))
        result.put("pickup_text", text(source.optString("pickup_text"), 500))
            .put("pickup_lat", coord(source, "pickup_lat", -90.0, 90.0))
            .put("pickup_lng", coord(source, "pickup_lng", -180.0, 180.0))
            .put("drop_text", text(source.optString("drop_text"), 500))
            .put("drop_lat", coord(source, "drop_lat", -90.0, 90.0))
            .put("drop_lng", coord(source, "drop_lng", -180.0, 180.0))
        // The second and third drop stops are always written; when absent they hold empty text and
        // JSON null coordinates.
        for (index in 2..3) {
            result.put("drop_text_$index", text(source.optString("drop_text_$index"), 500))
                .put("drop_lat_$index", coord(source, "drop_lat_$index", -90.0, 90.0))
                .put("drop_lng_$index", coord(source, "drop_lng_$index", -180.0, 180.0))
        }
        // Tokens may end up empty when the input has no allowed characters.
        result.put("service_mode", token(source.optString("service_mode"), 32))
            .put("vehicle_type", token(source.optString("vehicle_type"), 64))
            .put("note", text(source.optString("note"), 1000))
        return result
    }

    /**
     * Operations without a branch, currently booking_draft, pass with no checks.
     */
    private fun validate(operation: String, payload: JSONObject) {
        when (operation) {
            "order_create_request" -> require(payload.optLong("store_id") > 0L && payload.optJSONArray("items")!!.length() > 0) { "FIX25_ORDER_INVALID" }
            "pos_offline_cash_order" -> { require(payload.optLong("store_id") > 0L && payload.optJSONArray("items")!!.length() > 0 && payload.optString("payment_method") == "cash") { "FIX31_POS_ORDER_INVALID" }; require(payload.optLong("subtotal_minor") == payload.optLong("total_minor") && payload.optLong("discount_minor") == 0L && payload.optLong("shipping_fee_minor") == 0L) { "FIX31_TOTALS_INVALID" }; require(payload.optJSONArray("voucher_codes")?.length() == 0) { "FIX31_VOUCHER_FORBIDDEN" }; require(payload.optString("stock_policy") == "UNTRACKED_ONLY") { "FIX31_STOCK_POLICY_INVALID" } }
            "booking_request" -> {
                // Only the main pickup and first drop are required; the extra stops stay optional.
                require(!payload.isNull("pickup_lat") && !payload.isNull("pickup_lng") && !payload.isNull("drop_lat") && !payload.isNull("drop_lng")) { "FIX25_BOOKING_COORDS_REQUIRED" }
                require(payload.optString("pickup_text").isNotBlank() && payload.optString("drop_text").isNotBlank()) { "FIX25_BOOKING_TEXT_REQUIRED" }
            }
        }
    }

    /**
     * booking_draft gets an empty array because it matches no branch.
     */
    private fun dependencies(operation: String, payload: JSONObject): JSONArray = JSONArray().apply {
        when (operation) {
            "order_create_request" -> { put("STORE:${payload.optLong("store_id")}"); put("SERVER_REPRICE"); put("SERVER_STOCK_AUTHORITY"); put("SERVER_PAYMENT_AUTHORITY") }
            "pos_offline_cash_order" -> { put("FIX18_VERIFIED_PRODUCT_SNAPSHOT"); put("STORE:${payload.optLong("store_id")}"); put("FIX31_UNTRACKED_STOCK_ONLY"); put("SERVER_IMPORT_REQUIRED") }
            "booking_request" -> put("FIX22_BOOKING_TRIP_IDEMPOTENCY")
        }
    }

    /**
     * Every supported operation gets at least one flag here, unlike dependencies.
     */
    private fun risks(operation: String): JSONArray = JSONArray().apply {
        when (operation) {
            "order_create_request" -> { put("SERVER_REPRICE_REQUIRED"); put("SERVER_STOCK_COMMIT_REQUIRED"); put("PAYMENT_AUTHORITY_SERVER_ONLY"); put("VOUCHER_AUTHORITY_SERVER_ONLY") }
            "pos_offline_cash_order" -> { put("SERVER_IMPORT_PENDING"); put("TRACKED_STOCK_FORBIDDEN"); put("VOUCHER_FORBIDDEN"); put("TRANSFER_FORBIDDEN") }
            "booking_request" -> { put("SERVER_DISPATCH_REQUIRED"); put("DRIVER_AUTHORITY_SERVER_ONLY"); put("PAYMENT_AUTHORITY_SERVER_ONLY") }
            "booking_draft" -> put("LOCAL_DRAFT_ONLY")
        }
    }

    /**
     * Any parse failure, including blank input, yields a fresh random UUID, so request payloads
     * always carry a UUID in lowercase form.
     */
    private fun validOrNewUuid(value: String): String = runCatching { UUID.fromString(value.trim()); value.trim().lowercase() }.getOrElse { UUID.randomUUID().toString().lowercase() }
    /**
     * Applies NFKC, collapses each whitespace run to one space, trims, then truncates, e.g. "
     * a\n\tb " becomes "a b".
     */
    private fun text(value: String, max: Int): String = Normalizer.normalize(value, Normalizer.Form.NFKC).replace(Regex("\\s+"), " ").trim().take(max)
    /**
     * Runs text first, then deletes characters outside letters, digits and . _ : -, e.g. "Cash
     * Card!" becomes "CashCard".
     */
    private fun token(value: String, max: Int): String = text(value, max).replace(Regex("[^A-Za-z0-9._:-]"), "").take(max)
    /**
     * Absent, null or blank keys yield JSON null; a present value that is non-numeric, non-finite
     * or out of range throws, and valid values are rounded to seven decimals.
     */
    private fun coord(source: JSONObject, key: String, min: Double, max: Double): Any {
        if (!source.has(key) || source.isNull(key) || source.optString(key).isBlank()) return JSONObject.NULL
        val value = source.optDouble(key, Double.NaN)
        require(value.isFinite() && value in min..max) { "FIX25_COORDINATE_INVALID" }
        return Math.rint(value * 1E7) / 1E7
    }

    // Sorted keys give a stable serialization for hashing.
    fun canonicalJson(value: Any?): String = when (value) {
        // Objects are written with sorted keys and arrays in their own order; numbers use
        // toString, so the Long 2 and the Double 2.0 serialize differently, as "2" and "2.0".
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(value.opt(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
        is String -> JSONObject.quote(value)
        is Number -> value.toString()
        is Boolean -> if (value) "true" else "false"
        else -> JSONObject.quote(value.toString())
    }
    /**
     * Returns the digest as 64 lowercase hex characters.
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
