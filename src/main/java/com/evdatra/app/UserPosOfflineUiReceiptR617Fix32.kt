/*
 * Checks a locally stored offline cash receipt, turns it into a thermal-printer payload, and
 * blocks rapid repeat print requests. receipt() is the shared entry point that both other methods
 * call first. It needs a verified policy, loads the stored receipt, and throws unless the stage,
 * UUID binding, cash payment and scope flags all pass. buildPrintPayload converts minor-unit
 * amounts to decimal strings and fills fixed fields for a cash order that is paid and waiting for
 * server import. gatePrint fingerprints the operation, paper and receipt hash, and stores each
 * accepted request in the secure store so that a repeat within three seconds is refused.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Locale

internal object UserPosOfflineUiReceiptR617Fix32 {
    const val STAGE: String = "R617-FIX32"
    const val RELEASE: String = "YOREN_APP_POS_OFFLINE_UI_RECEIPT_PRINT_R617_FIX32"
    private const val PRINT_PREFIX: String = "fix32.print.request."
    /**
     * Measured against SystemClock.elapsedRealtime, so changes to the wall clock do not shorten or
     * extend the window.
     */
    private const val DUPLICATE_WINDOW_MS: Long = 3_000L

    /**
     * Every failed check throws IllegalStateException with its FIX32 code as the message.
     * gatePrint catches these and returns the code, while buildPrintPayload lets them propagate.
     */
    fun receipt(
        context: Context,
        userId: Long,
        operationUuid: String,
    ): JSONObject {
        check(UserPosOfflineUiPolicyR617Fix32.verifiedPolicy(context, userId) != null) {
            "FIX32_POLICY_NOT_READY"
        }
        val receipt = UserLocalDataCoreR617Fix18.posOfflineReceipt(context, userId, operationUuid)
            ?: error("FIX32_RECEIPT_NOT_FOUND")
        // Only receipts written by the R617-FIX31 stage are accepted, so a receipt with no stage
        // field fails here.
        check(receipt.optString("stage") == "R617-FIX31") { "FIX32_RECEIPT_STAGE_INVALID" }
        // The UUID comparison ignores case, so an upper-case stored UUID still matches a
        // lower-case request.
        check(receipt.optString("operation_uuid").equals(operationUuid, ignoreCase = true)) {
            "FIX32_RECEIPT_BINDING_INVALID"
        }
        // optBoolean defaults to false here, so a receipt missing cash_recorded_local is rejected.
        check(receipt.optString("payment_method") == "cash" && receipt.optBoolean("cash_recorded_local", false)) {
            "FIX32_RECEIPT_PAYMENT_INVALID"
        }
        // Both flags default to true, so a receipt that lacks either field is rejected as out of
        // scope rather than assumed safe to print.
        check(!receipt.optBoolean("tracked_stock_mutated", true) && !receipt.optBoolean("voucher_applied", true)) {
            "FIX32_RECEIPT_SCOPE_INVALID"
        }
        return receipt
    }

    fun buildPrintPayload(
        context: Context,
        userId: Long,
        operationUuid: String,
        paper: String,
    ): JSONObject {
        val receipt = receipt(context, userId, operationUuid)
        // Any value other than K80, in any case, falls back to K58, including an empty string.
        val normalizedPaper = if (paper.equals("K80", ignoreCase = true)) "K80" else "K58"
        val store = JSONObject()
            .put("name", receipt.optString("store_name_snapshot", "Yoren"))
            .put("thermal_brand_name", receipt.optString("store_name_snapshot", "Yoren"))
            .put("invoice_print_title", receipt.optString("invoice_title_snapshot", "PHIẾU TÍNH TIỀN"))
        // Discount, shipping and amount_due are fixed at zero, and amount_paid equals total.
        // Several values are written under two key names with identical content. created_wall_ms
        // is divided down to whole seconds, so 1700000000999 becomes 1700000000.
        val order = JSONObject()
            .put("order_code", receipt.optString("offline_order_code"))
            .put("offline_order_uuid", operationUuid)
            .put("subtotal", minorToMajor(receipt.optLong("subtotal_minor")))
            .put("subtotal_price", minorToMajor(receipt.optLong("subtotal_minor")))
            .put("discount_total", 0)
            .put("discount_amount", 0)
            .put("shipping_fee", 0)
            .put("total", minorToMajor(receipt.optLong("total_minor")))
            .put("total_price", minorToMajor(receipt.optLong("total_minor")))
            .put("payment_method", "cash")
            .put("payment_label", "Tiền mặt")
            .put("payment_label_for_bill", "Tiền mặt")
            .put("payment_status", "paid_local_pending_server_import")
            .put("is_paid", true)
            .put("amount_paid", minorToMajor(receipt.optLong("total_minor")))
            .put("amount_due", 0)
            .put("created_at_epoch", receipt.optLong("created_wall_ms") / 1000L)
            .put("created_at_display", "Ngoại tuyến · ${receipt.optString("offline_order_code")}")
            .put("customer_note", "Đã thu tiền mặt trên thiết bị · chờ đồng bộ máy chủ")
        val items = JSONArray()
        // A receipt with no items array yields an empty item list rather than failing.
        val source = receipt.optJSONArray("items") ?: JSONArray()
        for (index in 0 until source.length()) {
            // Entries that are not JSON objects are skipped silently, so the printed item count
            // can be lower than the stored array length.
            val item = source.optJSONObject(index) ?: continue
            // A missing qty prints as 1, while missing prices print as 0 because optLong defaults
            // to zero.
            items.put(
                JSONObject()
                    .put("product_id", item.optLong("product_id"))
                    .put("product_name", item.optString("product_name_snapshot", "Sản phẩm"))
                    .put("name", item.optString("product_name_snapshot", "Sản phẩm"))
                    .put("quantity", item.optLong("qty", 1L))
                    .put("qty", item.optLong("qty", 1L))
                    .put("unit_price", minorToMajor(item.optLong("unit_price_minor")))
                    .put("price", minorToMajor(item.optLong("unit_price_minor")))
                    .put("line_total", minorToMajor(item.optLong("line_total_minor")))
                    .put("total", minorToMajor(item.optLong("line_total_minor")))
            )
        }
        val settings = JSONObject()
            .put("cut_paper", false)
            .put("payment_print_mode", "both")
            .put("receipt_layout_profile", "native_text_v13_wrap_product_name_k80_left_align")
            .put("show_qr", false)
            .put("show_powered_by", false)
            .put("fix32_local_receipt_authoritative", true)
        return JSONObject()
            .put("paper", normalizedPaper)
            .put("store", store)
            .put("order", order)
            .put("voucher", JSONObject().put("free_ship", "").put("percent", "").put("amount", ""))
            .put("items", items)
            .put("settings", settings)
            .put("invoice_contract_version", "v13")
            .put("invoice_render_mode", "native_text_v13_wrap_product_name_k80_left_align")
            .put("fix32_contract", JSONObject()
                .put("stage", STAGE)
                .put("release", RELEASE)
                .put("operation_uuid", operationUuid)
                .put("server_mutation", false)
                .put("server_import_pending", true))
    }

    fun gatePrint(
        context: Context,
        userId: Long,
        operationUuid: String,
        paper: String,
    ): PrintGate {
        return try {
            val receipt = receipt(context, userId, operationUuid)
            val hash = receipt.optString("receipt_snapshot_sha256").lowercase(Locale.ROOT)
            // The hash is lowercased first, so only a value of exactly 64 hex characters passes.
            // Anything else throws and ends up as the returned code.
            check(Regex("[0-9a-f]{64}").matches(hash)) { "FIX32_RECEIPT_HASH_INVALID" }
            val normalizedPaper = if (paper.equals("K80", ignoreCase = true)) "K80" else "K58"
            // For example, uuid "ab", paper "k80" and hash h give sha256("ab|K80|h"). Changing the
            // paper size therefore produces a separate key with its own window.
            val fingerprint = sha256("$operationUuid|$normalizedPaper|$hash")
            val key = PRINT_PREFIX + fingerprint
            val now = SystemClock.elapsedRealtime()
            val previous = PosOfflineSecureDatabaseR617A3.readSecureJson(context, key)
            // -1 means no earlier request was recorded. After a reboot elapsedRealtime restarts
            // below the stored value, so the now >= previousElapsed test fails and the request is
            // accepted.
            val previousElapsed = previous?.optLong("requested_elapsed_ms", -1L) ?: -1L
            // Suppress a repeated request for the same receipt and paper within the duplicate window.
            if (previousElapsed >= 0L && now >= previousElapsed && now - previousElapsed < DUPLICATE_WINDOW_MS) {
                return PrintGate(false, "FIX32_DUPLICATE_PRINT_REQUEST_SUPPRESSED", fingerprint)
            }
            val request = JSONObject()
                .put("stage", STAGE)
                .put("operation_uuid", operationUuid)
                .put("paper", normalizedPaper)
                .put("receipt_snapshot_sha256", hash)
                .put("requested_elapsed_ms", now)
                .put("requested_wall_ms", System.currentTimeMillis())
                .put("server_mutation", false)
            // The store is written only on acceptance. A suppressed request does not refresh the
            // timestamp, so the window always counts from the last accepted request.
            PosOfflineSecureDatabaseR617A3.putSecureJson(context, key, request)
            PrintGate(true, "FIX32_PRINT_REQUEST_ACCEPTED", fingerprint)
        } catch (error: Throwable) {
            // A failure returns an empty fingerprint and uses the thrown check code when one is
            // present.
            PrintGate(false, error.message ?: "FIX32_PRINT_GATE_FAILED")
        }
    }

    /**
     * fingerprint is empty only when the gate failed before the hash could be computed.
     */
    data class PrintGate(
        val allowed: Boolean,
        val code: String,
        val fingerprint: String = "",
    )

    /**
     * Treats the value as hundredths, so 12345 gives "123.45", 150000 gives "1500" because
     * toPlainString avoids the 1.5E+3 form, and 0 gives "0".
     */
    private fun minorToMajor(value: Long): String = BigDecimal.valueOf(value, 2).stripTrailingZeros().toPlainString()

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        /**
         * Each byte is masked to 0–255 and printed as two lowercase hex digits, giving a
         * 64-character string.
         */
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
