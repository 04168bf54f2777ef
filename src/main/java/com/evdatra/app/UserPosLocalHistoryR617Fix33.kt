/*
 * Turns a cash point-of-sale receipt recorded on the device into a read-only local order-history
 * snapshot that is still waiting to be imported by the server. The single public entry, build,
 * rejects any receipt that is outside a narrow scope. It then copies each line item into a JSON
 * shape with both key spellings, wraps the order, store, customer and context blocks into one
 * payload, and serialises that payload with UserCanonicalPreprocessorR617Fix25. The resulting
 * string is hashed, and the hash is returned together with a key derived from the operation UUID.
 * No state is kept between calls.
 */
package com.evdatra.app

import java.math.BigDecimal
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object UserPosLocalHistoryR617Fix33 {
    const val STAGE = "R617-FIX33"
    const val SOURCE = "FIX33_LOCAL_POS_HISTORY"
    const val SOURCE_BUNDLE = "LOCAL_POS_FIX33"
    const val CONTRACT = "yoren.pos.local_history.fix33.v1"
    const val RETENTION_STATE = "LOCAL_ONLY_HISTORICAL_PENDING_IMPORT"
    const val RELEASE = "YOREN_APP_POS_LOCAL_HISTORY_R617_FIX33"

    /**
     * One local history row: payloadJson is the exact string that payloadSha256 was computed over,
     * and updatedEpoch is in seconds.
     */
    data class Snapshot(
        val canonicalKey: String,
        val entityId: String,
        val storeId: Long,
        val payloadJson: String,
        val payloadSha256: String,
        val updatedEpoch: Long
    )

    /**
     * Missing numeric fields read as 0 through optLong and so fail the positivity checks. An
     * invalid userId throws IllegalArgumentException, while every other rejection throws
     * IllegalStateException.
     */
    fun build(receipt: JSONObject, userId: Long): Snapshot {
        require(userId > 0L) { "FIX33_USER_INVALID" }
        /**
         * Only receipts produced by stage R617-FIX31 are accepted.
         */
        check(receipt.optString("stage") == "R617-FIX31") { "FIX33_RECEIPT_STAGE_INVALID" }
        /**
         * Both UUIDs are trimmed and lowercased before matching, so uppercase input still passes
         * the lowercase-only pattern below.
         */
        val operationUuid = receipt.optString("operation_uuid").trim().lowercase(Locale.ROOT)
        val clientRequestUuid = receipt.optString("client_request_uuid").trim().lowercase(Locale.ROOT)
        val storeId = receipt.optLong("store_id")
        val deviceSequence = receipt.optLong("device_sequence")
        val createdWallMs = receipt.optLong("created_wall_ms")
        /**
         * The pattern checks only length and alphabet, so any 36 characters drawn from hex digits
         * and hyphens match.
         */
        val uuidPattern = Regex("[0-9a-f-]{36}")
        check(uuidPattern.matches(operationUuid) && uuidPattern.matches(clientRequestUuid)) { "FIX33_RECEIPT_UUID_INVALID" }
        check(storeId > 0L && deviceSequence > 0L && createdWallMs > 0L) { "FIX33_RECEIPT_BINDING_INVALID" }
        /**
         * A missing cash_recorded_local defaults to false and fails.
         */
        check(receipt.optString("payment_method") == "cash" && receipt.optBoolean("cash_recorded_local", false)) { "FIX33_PAYMENT_SCOPE_INVALID" }
        /**
         * Both flags default to true, so a receipt must state explicitly that stock was not
         * mutated and no voucher was applied.
         */
        check(receipt.optBoolean("tracked_stock_mutated", true).not() && receipt.optBoolean("voucher_applied", true).not()) { "FIX33_POS_SCOPE_INVALID" }
        val sourceItems = receipt.optJSONArray("items") ?: JSONArray()
        check(sourceItems.length() > 0) { "FIX33_ITEMS_EMPTY" }
        val items = JSONArray()
        for (index in 0 until sourceItems.length()) {
            // A non-object entry aborts the whole build rather than being skipped.
            val item = sourceItems.optJSONObject(index) ?: error("FIX33_ITEM_INVALID")
            val quantity = item.optLong("qty")
            val unitMinor = item.optLong("unit_price_minor")
            val lineMinor = item.optLong("line_total_minor")
            // Line totals are not recomputed from qty times unit price; each value is only
            // range-checked.
            check(item.optLong("product_id") > 0L && quantity > 0L && unitMinor >= 0L && lineMinor >= 0L) { "FIX33_ITEM_FIELDS_INVALID" }
            // Each value is written under both key spellings. Prices are emitted as major-unit
            // strings and also kept as raw minor integers.
            items.put(JSONObject()
                .put("product_id", item.optLong("product_id"))
                .put("product_name", item.optString("product_name_snapshot", "Sản phẩm"))
                .put("name", item.optString("product_name_snapshot", "Sản phẩm"))
                .put("quantity", quantity)
                .put("qty", quantity)
                .put("unit_price", minorToMajor(unitMinor))
                .put("price", minorToMajor(unitMinor))
                .put("line_total", minorToMajor(lineMinor))
                .put("total", minorToMajor(lineMinor))
                .put("unit_price_minor", unitMinor)
                .put("line_total_minor", lineMinor)
                .put("is_stock_tracked", false)
                .put("product_payload_sha256", item.optString("product_payload_sha256"))
                .put("product_server_updated_epoch", item.optLong("product_server_updated_epoch")))
        }
        /**
         * Totals are copied without validation, and a missing field becomes 0, which renders as
         * "0".
         */
        val totalMinor = receipt.optLong("total_minor")
        val subtotalMinor = receipt.optLong("subtotal_minor")
        /**
         * Id 0 marks an order with no server record yet. createdWallMs is divided by 1000 to give
         * seconds, so 5999 ms becomes 5.
         */
        val order = JSONObject()
            .put("id", 0)
            .put("order_code", receipt.optString("offline_order_code"))
            .put("offline_order_code", receipt.optString("offline_order_code"))
            .put("offline_origin_uuid", operationUuid)
            .put("offline_origin_device_sequence", deviceSequence)
            .put("client_request_uuid", clientRequestUuid)
            .put("store_id", storeId)
            .put("customer_id", userId)
            .put("status", "local_committed_pending_server_import")
            .put("payment_method", "cash")
            .put("payment_status", "paid_local_pending_server_import")
            .put("subtotal", minorToMajor(subtotalMinor))
            .put("subtotal_price", minorToMajor(subtotalMinor))
            .put("discount_total", "0")
            .put("shipping_fee", "0")
            .put("total", minorToMajor(totalMinor))
            .put("total_price", minorToMajor(totalMinor))
            .put("created_at_epoch", createdWallMs / 1000L)
            .put("is_offline_local", true)
        /**
         * Records the identifiers that a later server import must match exactly. Payload-based
         * deduplication is flagged as disallowed.
         */
        val localContext = JSONObject()
            .put("contract", CONTRACT)
            .put("stage", STAGE)
            .put("source", SOURCE)
            .put("operation_uuid", operationUuid)
            .put("client_request_uuid", clientRequestUuid)
            .put("device_sequence", deviceSequence)
            .put("offline_order_code", receipt.optString("offline_order_code"))
            .put("receipt_snapshot_sha256", receipt.optString("receipt_snapshot_sha256"))
            .put("total_minor", totalMinor)
            .put("created_wall_ms", createdWallMs)
            .put("server_import_pending", true)
            .put("server_record_id", JSONObject.NULL)
            .put("future_server_collapse_requires_exact_offline_origin_uuid", true)
            .put("heuristic_payload_dedupe_allowed", false)
        /**
         * order_items is a separately parsed copy of items with identical content, not the same
         * array instance.
         */
        val payload = JSONObject()
            .put("order", order)
            .put("store", JSONObject().put("id", storeId).put("name", receipt.optString("store_name_snapshot", "Yoren")))
            .put("customer", JSONObject().put("user_id", userId))
            .put("items", items)
            .put("order_items", JSONArray(items.toString()))
            .put("local_pos_context", localContext)
            .put("archive_context", JSONObject()
                .put("contract", "yoren.app.local.pos.history.fix33.v1")
                .put("read_only", true)
                .put("server_write_back", false)
                .put("local_retention_protected", true))
        val canonicalJson = UserCanonicalPreprocessorR617Fix25.canonicalJson(payload)
        /**
         * The hash is taken over the canonical UTF-8 string and lowercased, so it always describes
         * payloadJson as stored.
         */
        val payloadSha256 = UserCanonicalPreprocessorR617Fix25.sha256(canonicalJson.toByteArray(Charsets.UTF_8)).lowercase(Locale.ROOT)
        return Snapshot(
            canonicalKey = "order:local:$operationUuid",
            entityId = operationUuid,
            storeId = storeId,
            payloadJson = canonicalJson,
            payloadSha256 = payloadSha256,
            updatedEpoch = createdWallMs / 1000L
        )
    }

    /**
     * Treats the value as hundredths and drops trailing zeros. For example, 12345 becomes
     * "123.45", 1500 becomes "15" and 1250 becomes "12.5".
     */
    private fun minorToMajor(value: Long): String =
        BigDecimal.valueOf(value, 2).stripTrailingZeros().toPlainString()
}
