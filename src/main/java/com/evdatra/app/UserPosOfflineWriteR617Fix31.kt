/*
 * Checks a raw cash order against the device's locally stored catalog data and records it as an
 * offline receipt, without contacting a server. commitCashUntracked checks both policies, the
 * store permission and every item, then recomputes prices from local product records rather than
 * trusting the caller. If a receipt already exists for the request UUID it is returned unchanged.
 * Otherwise the order goes through the canonical preprocessor, which assigns the operation UUID
 * and device sequence, and the hashed receipt is stored through applyPreprocessedMutation. Every
 * thrown failure becomes a Result whose code is the exception message.
 */
package com.evdatra.app

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object UserPosOfflineWriteR617Fix31 {
    const val STAGE = "R617-FIX31"
    const val RELEASE = "YOREN_APP_POS_OFFLINE_WRITE_R617_FIX31"
    const val LOCAL_COMMIT_CONTRACT = "yoren.pos.local.commit.fix31.v1"

    /**
     * On failure only ok and code are set, and the other fields keep their empty or zero defaults.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val operationUuid: String = "",
        val deviceSequence: Long = 0L,
        val offlineOrderCode: String = "",
        val totalMinor: Long = 0L,
        val receiptSnapshotSha256: String = ""
    )

    /**
     * Each require or check throws with its code as the message, and the outer catch turns that
     * message into Result.code; overflow from the exact arithmetic below reaches the caller the
     * same way, with the ArithmeticException message as its code.
     */
    fun commitCashUntracked(context: Context, userId: Long, raw: JSONObject): Result { return try {
        require(userId > 0L) { "FIX31_USER_INVALID" }
        check(UserPosOfflineWritePolicyR617Fix31.verifiedPolicy(context, userId) != null) { "FIX31_POLICY_NOT_READY" }
        check(UserPosServerImportPolicyR617Fix34.verifiedPolicy(context, userId) != null) { "FIX34_IMPORT_POLICY_NOT_READY" }
        val storeId = raw.optLong("store_id")
        require(storeId > 0L) { "FIX31_STORE_ID_INVALID" }
        // A missing payment_method defaults to "cash", so leaving it out passes the check.
        require(raw.optString("payment_method", "cash").trim().lowercase() == "cash") { "FIX31_PAYMENT_NOT_CASH" }
        require((raw.optJSONArray("voucher_codes") ?: JSONArray()).length() == 0) { "FIX31_VOUCHER_FORBIDDEN" }
        require(raw.optLong("discount_minor", 0L) == 0L) { "FIX31_DISCOUNT_FORBIDDEN" }
        require(raw.optLong("shipping_fee_minor", 0L) == 0L) { "FIX31_SHIPPING_FORBIDDEN" }
        val items = requireNotNull(raw.optJSONArray("items")) { "FIX31_ITEMS_REQUIRED" }
        require(items.length() in 1..100) { "FIX31_ITEMS_INVALID" }
        val head = UserLocalDataCoreR617Fix18.head(context, userId)
        check(head.ready) { "FIX31_LOCAL_BUNDLE_NOT_READY" }
        val storeRecord = UserLocalDataCoreR617Fix18.effectiveRecord(context, userId, "fix18:store:$storeId:meta")
            ?: error("FIX31_STORE_META_MISSING")
        val store = JSONObject(storeRecord.payloadJson)
        val storeSummary = store.optJSONObject("store") ?: JSONObject()
        val permissions = store.optJSONObject("permissions") ?: JSONObject()
        // POS use is allowed when the permissions mark the user as owner or set can_use_pos to
        // exactly 1.
        val canUsePos = permissions.optBoolean("owner", false) || permissions.optInt("can_use_pos", 0) == 1
        check(canUsePos) { "FIX31_POS_PERMISSION_REQUIRED" }
        // Non-numeric entity ids are keyed as -1, which no productId above zero can match; if two
        // records share an id, associateBy keeps the last one.
        val localProducts = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = "store:$storeId:products", limit = 10000)
            .associateBy { it.entityId.toLongOrNull() ?: -1L }
        val preparedItems = JSONArray()
        var subtotalMinor = 0L
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: error("FIX31_ITEM_INVALID")
            val productId = item.optLong("product_id")
            require(productId > 0L) { "FIX31_PRODUCT_ID_INVALID" }
            require(item.optLong("variant_id", 0L) <= 0L) { "FIX31_VARIANT_FORBIDDEN" }
            require((item.optJSONArray("option_ids") ?: JSONArray()).length() == 0) { "FIX31_OPTIONS_FORBIDDEN" }
            val qtyDouble = item.optDouble("qty", Double.NaN)
            // Whole values such as 3 or 3.0 pass, while 2.5, 0, 10000 or a missing qty (NaN) fail.
            require(qtyDouble.isFinite() && qtyDouble >= 1.0 && qtyDouble <= 9999.0 && qtyDouble % 1.0 == 0.0) { "FIX31_QTY_INTEGER_REQUIRED" }
            val qty = qtyDouble.toLong()
            val record = localProducts[productId] ?: error("FIX31_PRODUCT_NOT_IN_VERIFIED_BUNDLE")
            val product = JSONObject(record.payloadJson)
            // A product with no store_id defaults to the requested store and therefore passes.
            check(product.optLong("store_id", storeId) == storeId) { "FIX31_PRODUCT_STORE_MISMATCH" }
            check(product.optString("status").equals("active", ignoreCase = true)) { "FIX31_PRODUCT_NOT_ACTIVE" }
            check(product.isNull("product_deleted_at") || product.optString("product_deleted_at").isBlank()) { "FIX31_PRODUCT_ARCHIVED" }
            // A missing is_stock_tracked defaults to 1 and is rejected, so only products
            // explicitly marked 0 are sold.
            check(product.optInt("is_stock_tracked", 1) == 0) { "FIX31_TRACKED_STOCK_FORBIDDEN" }
            val unitPriceMinor = moneyMinor(product.opt("price"))
            require(unitPriceMinor >= 0L) { "FIX31_PRICE_INVALID" }
            // For example, a unit price of 12500 minor times qty 3 gives 37500; a product too
            // large for a Long throws ArithmeticException instead of wrapping.
            val lineTotalMinor = Math.multiplyExact(unitPriceMinor, qty)
            subtotalMinor = Math.addExact(subtotalMinor, lineTotalMinor)
            preparedItems.put(JSONObject()
                .put("product_id", productId)
                .put("qty", qty)
                .put("product_name_snapshot", product.optString("name").trim().take(180))
                .put("unit_price_minor", unitPriceMinor)
                .put("line_total_minor", lineTotalMinor)
                .put("product_payload_sha256", record.payloadHash.lowercase())
                .put("product_server_updated_epoch", record.serverUpdatedEpoch)
                .put("is_stock_tracked", false))
        }
        // The text is lowercased before parsing, so the stored replay key is in one canonical
        // case.
        val requestedUuid = raw.optString("client_request_uuid").trim().lowercase()
        // Keep the caller's UUID text when it parses; otherwise generate a fresh one.
        val clientRequestUuid = if (runCatching { UUID.fromString(requestedUuid) }.isSuccess) requestedUuid else UUID.randomUUID().toString().lowercase()
        // The replay lookup runs only after every item has validated, and a replay returns the
        // stored totals rather than the ones just computed.
        val existing = UserLocalDataCoreR617Fix18.posOfflineReceiptByClientRequestUuid(context, userId, clientRequestUuid)
        if (existing != null) {
            // A stored receipt for a different store or payment method under the same UUID fails
            // instead of being returned.
            check(existing.optLong("store_id") == storeId && existing.optString("payment_method") == "cash") { "FIX32_POS_REPLAY_BINDING_INVALID" }
            return Result(true, "FIX32_POS_LOCAL_COMMIT_REPLAY", existing.optString("operation_uuid"), existing.optLong("device_sequence"), existing.optString("offline_order_code"), existing.optLong("total_minor"), existing.optString("receipt_snapshot_sha256"))
        }
        val orderRequest = JSONObject()
            .put("client_request_uuid", clientRequestUuid)
            .put("store_id", storeId)
            .put("items", preparedItems)
            .put("subtotal_minor", subtotalMinor)
            .put("discount_minor", 0L)
            .put("shipping_fee_minor", 0L)
            .put("total_minor", subtotalMinor)
            .put("payment_method", "cash")
            .put("voucher_codes", JSONArray())
            .put("stock_policy", "UNTRACKED_ONLY")
            .put("catalog_bundle_fingerprint", head.bundleFingerprint)
            .put("catalog_manifest_sha256", head.manifestHash)
        // The device sequence, operation UUID and final client request UUID all come from the
        // preprocessor, not from this method.
        val prepared = UserCanonicalPreprocessorR617Fix25.prepare(context, userId, "order_request", "pos_offline_cash_order", orderRequest)
        // For example, sequence 42 becomes "OFFLINE-000042"; sequences with more than six digits
        // are used as they are.
        val offlineOrderCode = "OFFLINE-" + prepared.deviceSequence.toString().padStart(6, '0')
        // The items are copied through a string round trip, so the receipt holds its own array,
        // separate from the one in orderRequest.
        val receipt = JSONObject()
            .put("contract", LOCAL_COMMIT_CONTRACT)
            .put("stage", STAGE)
            .put("operation_uuid", prepared.operationUuid)
            .put("client_request_uuid", prepared.clientRequestUuid)
            .put("device_sequence", prepared.deviceSequence)
            .put("offline_order_code", offlineOrderCode)
            .put("store_id", storeId)
            .put("store_name_snapshot", storeSummary.optString("name").trim())
            .put("invoice_title_snapshot", storeSummary.optString("invoice_print_title", storeSummary.optString("invoice_title", "PHIẾU TÍNH TIỀN")))
            .put("items", JSONArray(preparedItems.toString()))
            .put("subtotal_minor", subtotalMinor)
            .put("total_minor", subtotalMinor)
            .put("payment_method", "cash")
            .put("payment_label", "Tiền mặt")
            .put("cash_recorded_local", true)
            .put("tracked_stock_mutated", false)
            .put("voucher_applied", false)
            .put("server_import_pending", true)
            .put("production_write_enabled", false)
            .put("transport_armed", false)
            .put("created_wall_ms", System.currentTimeMillis())
        // The hash is taken before receipt_snapshot_sha256 is added, so it covers every other
        // field, created_wall_ms included.
        val receiptSha256 = UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(receipt).toByteArray(Charsets.UTF_8))
        receipt.put("receipt_snapshot_sha256", receiptSha256)
        val applied = UserLocalDataCoreR617Fix18.applyPreprocessedMutation(context, userId, prepared, receipt)
        // A failed enqueue is ignored because the local commit is already stored.
        runCatching { UserPosFinalSyncSupervisorR617Fix53.enqueueOnReconnect(context) }
        // The UUID and sequence come from the applied mutation, while the order code was built
        // from the prepared sequence.
        Result(true, "FIX31_POS_LOCAL_COMMIT_OK", applied.operationUuid, applied.deviceSequence, offlineOrderCode, subtotalMinor, receiptSha256)
    } catch (t: Throwable) {
        // An exception without a message falls back to a generic failure code.
        Result(false, t.message ?: "FIX31_POS_LOCAL_COMMIT_FAILED")
    } }

    /**
     * Converts a price to minor units with exactly two decimals: "12.5" becomes 12.50 and then
     * 1250, while "12.345" throws because RoundingMode.UNNECESSARY forbids rounding. Non-numeric
     * text throws NumberFormatException, and out-of-range values throw from longValueExact.
     */
    private fun moneyMinor(value: Any?): Long {
        val raw = when (value) {
            null, JSONObject.NULL -> ""
            is Number -> value.toString()
            else -> value.toString().trim()
        }
        // Null, JSON null and blank strings all count as a missing price, while negative values
        // pass here and are rejected by the caller.
        require(raw.isNotBlank()) { "FIX31_PRICE_MISSING" }
        return BigDecimal(raw).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact()
    }
}
