/*
 * Keeps a device-signed, hash-checked receipt snapshot for each offline order and turns it into
 * printer data. create reads the operational tender and base order records, freezes a print source
 * from them, and stores the canonical snapshot with its SHA-256 hash and a device signature in the
 * secure database under a per-order key. read is the gate the other public calls go through: it
 * rechecks the contract fields, both hashes and the signature before returning the stored
 * envelope. bindServerReceipt later attaches a server order identity outside the signed payload.
 * buildPrintPayload renders either the offline label or that server identity onto a copy of the
 * print source.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless apart from the secure database records and events it writes, so every call reads and
 * rechecks storage again.
 */
object PosOfflineReceiptParityR617A18 {
    /**
     * Storage key prefix; the full key is this plus the lowercased order UUID, so "AB-1" and
     * "ab-1" both map to "a18.receipt.ab-1" and share one record.
     */
    private const val PREFIX = "a18.receipt."
    /**
     * First line of every signed string; create signs and read verifies this constant, a newline,
     * the snapshot hash, a newline and the canonical snapshot JSON, so both sides must build it
     * byte for byte the same.
     */
    private const val SIGN_INPUT = "YOREN_POS_OFFLINE_RECEIPT_SNAPSHOT_V1"

    /**
     * Outcome of create and bindServerReceipt; on failure code holds the sanitized exception
     * message and payloadHash stays empty, while on success payloadHash is the stored snapshot
     * hash.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val offlineOrderUuid: String = "",
        val payloadHash: String = ""
    )

    /**
     * Each error(...) below throws an IllegalStateException whose message is the code, and
     * getOrElse turns it into a failed Result, so nothing is stored or logged unless every check
     * and the signing step succeed.
     */
    fun create(context: Context, offlineOrderUuid: String): Result {
        return runCatching {
            val tender = PosOfflineOperationalTenderR617A17.read(context, offlineOrderUuid) ?: error("A18_TENDER_MISSING")
            val payload = tender.optJSONObject("payload") ?: error("A18_TENDER_PAYLOAD_MISSING")
            // The base order embedded in the tender is used first; the separate base record lookup
            // only runs when the tender carries none.
            val base = tender.optJSONObject("base_order") ?: PosOfflineOperationalTenderR617A17.findBaseRecord(context, offlineOrderUuid) ?: error("A18_BASE_ORDER_MISSING")
            val basePayload = base.optJSONObject("payload") ?: error("A18_BASE_PAYLOAD_MISSING")
            // UUID and hash comparisons ignore case, while the snapshot below stores these values
            // lowercased.
            if (!payload.optString("offline_order_uuid").equals(offlineOrderUuid, true)) error("A18_TENDER_UUID_MISMATCH")
            // Chains the tender to its base order: the base hash recorded in the tender payload
            // must equal the base record's own payload_hash.
            if (!payload.optString("base_payload_hash").equals(base.optString("payload_hash"), true)) error("A18_BASE_HASH_MISMATCH")
            val profileHash = payload.optString("profile_payload_hash").lowercase(Locale.ROOT)
            // Only the length is checked, which matches the 64 lowercase hex digits that sha256
            // below produces; the characters themselves are not inspected.
            if (profileHash.length != 64) error("A18_PROFILE_HASH_MISSING")

            // Receives the tender payload, not the whole tender record, plus the base order
            // payload.
            val printSource = buildImmutablePrintSource(payload, basePayload)
            // A separate hash of the print source lets read and the server check it on its own,
            // apart from the whole snapshot hash.
            val printHash = sha256(canonicalJson(printSource).toByteArray(Charsets.UTF_8))
            // Every field here is covered by the snapshot hash and signature; server_binding and
            // created_wall_ms sit in the envelope instead, so they can change later without
            // breaking either check.
            val snapshot = JSONObject()
                .put("type", "YOREN_POS_OFFLINE_RECEIPT_SNAPSHOT")
                .put("contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
                .put("stage", "R617-A18")
                .put("schema_version", 18)
                .put("offline_order_uuid", offlineOrderUuid.lowercase(Locale.ROOT))
                .put("device_sequence", payload.optLong("device_sequence"))
                .put("store_id", payload.optLong("store_id"))
                .put("device_id", payload.optLong("device_id"))
                .put("base_payload_hash", base.optString("payload_hash").lowercase(Locale.ROOT))
                .put("operational_tender_hash", tender.optString("payload_hash").lowercase(Locale.ROOT))
                .put("operational_profile_hash", profileHash)
                .put("print_source", printSource)
                .put("print_source_hash", printHash)
                .put("offline_identity_label", "OFFLINE-" + payload.optLong("device_sequence").toString().padStart(6, '0'))
                .put("created_estimated_server_epoch", basePayload.optLong("created_estimated_server_epoch"))
                .put("native_k58_enabled", true)
                .put("native_k80_enabled", true)
                .put("server_identity_bound", false)
            // The canonical text is built once and used both for the hash and inside the signed
            // string; read rebuilds it from the stored payload, and key sorting keeps it stable.
            val cleaned = canonicalJson(snapshot)
            val snapshotHash = sha256(cleaned.toByteArray(Charsets.UTF_8))
            // Signed string layout, e.g. the constant, "\n", 64 hex digits, "\n", then "{...}"
            // with sorted keys.
            val signature = PosOfflineDeviceKeyStoreR617A2.sign(context, SIGN_INPUT + "\n" + snapshotHash + "\n" + cleaned)
            val envelope = JSONObject()
                .put("payload", snapshot)
                .put("payload_hash", snapshotHash)
                .put("device_signature_base64", signature)
                .put("signature_algorithm", "SHA256withECDSA")
                .put("signature_input_version", SIGN_INPUT)
                .put("server_binding", JSONObject.NULL)
                .put("created_wall_ms", System.currentTimeMillis())
            // Written under the same lowercased key that read and bindServerReceipt use.
            PosOfflineSecureDatabaseR617A3.putSecureJson(context, PREFIX + offlineOrderUuid.lowercase(Locale.ROOT), envelope)
            PosOfflineSecureDatabaseR617A3.recordEvent(context, "A18_RECEIPT_SNAPSHOT_CREATED", JSONObject()
                .put("offline_order_uuid", offlineOrderUuid.lowercase(Locale.ROOT))
                .put("payload_hash", snapshotHash)
                .put("print_source_hash", printHash))
            // The Result carries the UUID as the caller passed it, not lowercased.
            Result(true, "A18_RECEIPT_SNAPSHOT_READY", offlineOrderUuid, snapshotHash)
        }.getOrElse { Result(false, sanitize(it.message ?: it.javaClass.simpleName), offlineOrderUuid) }
    }

    /**
     * Returns null both when no record exists and when any check fails, because getOrNull swallows
     * the errors; callers cannot tell the two apart.
     */
    fun read(context: Context, offlineOrderUuid: String): JSONObject? {
        return runCatching {
            // return@runCatching leaves only the lambda, giving null for a missing record without
            // going through an exception.
            val wrapper = PosOfflineSecureDatabaseR617A3.readSecureJson(context, PREFIX + offlineOrderUuid.lowercase(Locale.ROOT))
                ?: return@runCatching null
            val payload = wrapper.optJSONObject("payload") ?: error("A18_RECEIPT_PAYLOAD_MISSING")
            // All three contract fields must match exactly; a missing schema_version reads as 0
            // and fails.
            if (payload.optString("type") != "YOREN_POS_OFFLINE_RECEIPT_SNAPSHOT" ||
                payload.optString("stage") != "R617-A18" ||
                payload.optInt("schema_version") != 18) error("A18_RECEIPT_CONTRACT_INVALID")
            if (!payload.optString("offline_order_uuid").equals(offlineOrderUuid, true)) error("A18_RECEIPT_UUID_MISMATCH")
            // Rehashes the stored payload; since canonicalJson sorts keys, the key order storage
            // hands back does not affect the digest.
            val cleaned = canonicalJson(payload)
            val digest = sha256(cleaned.toByteArray(Charsets.UTF_8))
            if (!digest.equals(wrapper.optString("payload_hash"), true)) error("A18_RECEIPT_HASH_INVALID")
            val printSource = payload.optJSONObject("print_source") ?: error("A18_PRINT_SOURCE_MISSING")
            val printHash = sha256(canonicalJson(printSource).toByteArray(Charsets.UTF_8))
            // Confirms the print_source content still matches its own recorded hash, the value the
            // server later has to echo.
            if (!printHash.equals(payload.optString("print_source_hash"), true)) error("A18_PRINT_SOURCE_HASH_INVALID")
            val input = SIGN_INPUT + "\n" + digest + "\n" + cleaned
            // Verifies the same string create signed, rebuilt from stored data, against the public
            // key from the device key store descriptor.
            if (!verifyDeviceSignature(context, input, wrapper.optString("device_signature_base64"))) error("A18_RECEIPT_SIGNATURE_INVALID")
            wrapper
        }.getOrNull()
    }

    /**
     * Exports only the payload, its hash and the signature for import, after read has verified
     * them; server_binding, algorithm, input version and created_wall_ms are left out.
     */
    fun wireForImport(context: Context, offlineOrderUuid: String): JSONObject? {
        val wrapper = read(context, offlineOrderUuid) ?: return null
        val payload = wrapper.optJSONObject("payload") ?: return null
        return JSONObject()
            .put("payload", payload)
            .put("payload_hash", wrapper.optString("payload_hash"))
            .put("device_signature_base64", wrapper.optString("device_signature_base64"))
    }

    /**
     * Only attaches to a snapshot that passes read; the server payload must name the same UUID,
     * echo both the snapshot hash and the print source hash, and carry a positive order id with a
     * non-blank code.
     */
    fun bindServerReceipt(context: Context, offlineOrderUuid: String, verifiedReceiptEnvelope: JSONObject): Result {
        return runCatching {
            val wrapper = read(context, offlineOrderUuid) ?: error("A18_RECEIPT_SNAPSHOT_MISSING")
            val payload = wrapper.optJSONObject("payload") ?: error("A18_RECEIPT_PAYLOAD_MISSING")
            val server = verifiedReceiptEnvelope.optJSONObject("verified_payload") ?: error("A18_SERVER_RECEIPT_MISSING")
            val serverStage = server.optString("stage")
            val serverSchema = server.optInt("schema_version")
            // Only the pairs R617-A18 with schema 18 or R617-A31 with schema 31 pass here; the
            // next line then rejects the A31 pair with its own code, so only A18 reaches the later
            // checks.
            if (!((serverStage == "R617-A18" && serverSchema == 18) || (serverStage == "R617-A31" && serverSchema == 31))) error("A18_A31_SERVER_RECEIPT_STAGE_INVALID")
            if (serverStage == "R617-A31") error("A31_SERVER_RECEIPT_APP_INVALID")
            if (!server.optString("offline_order_uuid").equals(offlineOrderUuid, true)) error("A18_SERVER_RECEIPT_UUID_MISMATCH")
            if (!server.optString("offline_print_snapshot_hash").equals(wrapper.optString("payload_hash"), true)) error("A18_SERVER_PRINT_HASH_MISMATCH")
            if (!server.optString("offline_print_source_hash").equals(payload.optString("print_source_hash"), true)) error("A18_SERVER_PRINT_SOURCE_HASH_MISMATCH")
            // optLong yields 0 for a missing id, so an absent server_order_id fails here along
            // with zero or negative values.
            if (server.optLong("server_order_id") <= 0L || server.optString("server_order_code").isBlank()) error("A18_SERVER_ORDER_IDENTITY_INVALID")
            val binding = JSONObject()
                .put("server_order_id", server.optLong("server_order_id"))
                .put("server_order_code", server.optString("server_order_code"))
                .put("receipt_id", server.optString("receipt_id"))
                .put("server_receipt_payload_hash", verifiedReceiptEnvelope.optString("receipt_payload_hash"))
                .put("verified_at_wall_ms", verifiedReceiptEnvelope.optLong("verified_at_wall_ms", System.currentTimeMillis()))
                .put("cryptographically_verified", verifiedReceiptEnvelope.optBoolean("cryptographically_verified", false))
            // A missing cryptographically_verified key counts as false, so the envelope must state
            // it explicitly.
            if (!binding.optBoolean("cryptographically_verified", false)) error("A18_SERVER_RECEIPT_NOT_VERIFIED")
            // Copies the wrapper through its text so the object read returned is not mutated; put
            // replaces any earlier binding. The payload is untouched, so read still verifies the
            // record afterwards.
            val updated = JSONObject(wrapper.toString()).put("server_binding", binding)
            PosOfflineSecureDatabaseR617A3.putSecureJson(context, PREFIX + offlineOrderUuid.lowercase(Locale.ROOT), updated)
            PosOfflineSecureDatabaseR617A3.recordEvent(context, "A18_RECEIPT_SERVER_IDENTITY_BOUND", JSONObject()
                .put("offline_order_uuid", offlineOrderUuid)
                .put("server_order_id", binding.optLong("server_order_id"))
                .put("receipt_id", binding.optString("receipt_id")))
            // Success returns the offline snapshot hash, not the server receipt hash.
            Result(true, "A18_SERVER_RECEIPT_BOUND", offlineOrderUuid, wrapper.optString("payload_hash"))
        }.getOrElse { Result(false, sanitize(it.message ?: it.javaClass.simpleName), offlineOrderUuid) }
    }

    /**
     * Returns null on any failure; paper values other than "K80", ignoring case, print as K58.
     */
    fun buildPrintPayload(context: Context, offlineOrderUuid: String, paper: String = "K58"): JSONObject? {
        return runCatching {
            val wrapper = read(context, offlineOrderUuid) ?: error("A18_RECEIPT_SNAPSHOT_MISSING")
            val payload = wrapper.optJSONObject("payload") ?: error("A18_RECEIPT_PAYLOAD_MISSING")
            // read already rejects a snapshot without print_source, so this value is present here.
            val source = payload.optJSONObject("print_source")!!
            // Deep copy through text, so the edits below never reach the snapshot read returned.
            val data = JSONObject(source.toString())
            // Missing sections are created and attached to data, so later puts always land in the
            // returned object.
            val order = data.optJSONObject("order") ?: JSONObject().also { data.put("order", it) }
            val store = data.optJSONObject("store") ?: JSONObject().also { data.put("store", it) }
            val settings = data.optJSONObject("settings") ?: JSONObject().also { data.put("settings", it) }
            val binding = wrapper.optJSONObject("server_binding")
            // Server identity is printed only when a binding exists, is marked verified and has an
            // order id above 0; otherwise the offline label is used.
            val serverAck = binding != null && binding.optBoolean("cryptographically_verified", false) && binding.optLong("server_order_id") > 0L
            if (serverAck) {
                val code = binding!!.optString("server_order_code")
                order.put("id", binding.optLong("server_order_id"))
                order.put("code", code).put("order_code", code).put("code_display", code)
                order.put("offline_sync_state", "SERVER_ACK_VERIFIED")
                order.put("offline_origin_code", payload.optString("offline_identity_label"))
                // Restores the title saved as original_invoice_title by buildImmutablePrintSource,
                // with the fixed default when that key is absent.
                store.put("thermal_invoice_title", store.optString("original_invoice_title", "PHIẾU TÍNH TIỀN"))
                store.put("invoice_title", store.optString("original_invoice_title", "PHIẾU TÍNH TIỀN"))
            } else {
                val label = payload.optString("offline_identity_label")
                order.put("code", label).put("order_code", label).put("code_display", label)
                order.put("offline_sync_state", "PENDING_SERVER_IMPORT")
                // Unsynced orders replace both titles with the fixed offline title.
                store.put("thermal_invoice_title", "ĐƠN NGOẠI TUYẾN")
                store.put("invoice_title", "ĐƠN NGOẠI TUYẾN")
            }
            // Example: "k80" gives 80; "K80 " with a trailing space or "K57" gives 58.
            val width = if (paper.equals("K80", true)) 80 else 58
            data.put("paper", if (width == 80) "K80" else "K58")
            // Characters per printed line: 42 on K80 paper, 32 on K58.
            data.put("paper_chars", if (width == 80) 42 else 32)
            settings.put("receipt_layout_profile", "native_text_v13_wrap_product_name_k80_left_align")
            settings.put("receipt_payload_contract", "lk24h.invoice.print.v13")
            settings.put("invoice_contract_version", "v13")
            settings.put("invoice_app_payload_mode", "hybrid")
            settings.put("invoice_contract_validation_mode", "strict_local_snapshot")
            settings.put("invoice_print_diagnostic_enabled", true)
            settings.put("payment_text_align", "center").put("qr_align", "center")
            settings.put("hide_payment_status_block", true)
            // Reads the per-width values stored in the print source settings; e.g. K58 with stored
            // 6 gives 6.0, and a missing key also falls back to 6.0 (8.0 for K80).
            settings.put("content_padding", if (width == 80) settings.optDouble("k80_content_padding", 8.0) else settings.optDouble("k58_content_padding", 6.0))
            settings.put("font_scale", if (width == 80) settings.optDouble("k80_font_scale", 0.90) else settings.optDouble("k58_font_scale", 1.0))
            // Both widths fall back to the same 0.52 QR scale.
            settings.put("qr_scale", settings.optDouble(if (width == 80) "k80_qr_scale" else "k58_qr_scale", 0.52))
            // Label and sync_state follow serverAck, matching the offline_sync_state written on
            // the order above.
            data.put("offline", JSONObject()
                .put("stage", "R617-FIX11")
                .put("source_stage", "R617-A18")
                .put("label", if (serverAck) "ĐƠN NGOẠI TUYẾN ĐÃ ĐỒNG BỘ" else "ĐƠN NGOẠI TUYẾN")
                .put("offline_order_uuid", offlineOrderUuid)
                .put("device_sequence", payload.optLong("device_sequence"))
                .put("receipt_snapshot_hash", wrapper.optString("payload_hash"))
                .put("print_source_hash", payload.optString("print_source_hash"))
                .put("sync_state", if (serverAck) "SERVER_ACK_VERIFIED" else "PENDING_SERVER_IMPORT"))
            data
        }.getOrNull()
    }

    /**
     * Null when the snapshot fails read or was never bound, since create stores JSONObject.NULL
     * here and optJSONObject returns null for it.
     */
    fun serverBinding(context: Context, offlineOrderUuid: String): JSONObject? {
        return read(context, offlineOrderUuid)?.optJSONObject("server_binding")
    }

    /**
     * Examples: 2 gives true, 0.5 truncates to 0 and gives false, " Yes " gives true, and "maybe"
     * or JSONObject.NULL gives fallback.
     */
    private fun boolish(value: Any?, fallback: Boolean): Boolean {
        if (value == null || value == JSONObject.NULL) return fallback
        if (value is Boolean) return value
        if (value is Number) return value.toInt() != 0
        val text = value.toString().trim().lowercase(Locale.ROOT)
        return when (text) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> fallback
        }
    }

    /**
     * Store fields come from store_print_snapshot, then every key of its print object is copied on
     * top, so a print key such as "name" replaces the base field and then feeds the thermal_*
     * fallbacks below.
     */
    private fun buildImmutablePrintSource(tender: JSONObject, base: JSONObject): JSONObject {
        val profile = tender.optJSONObject("store_print_snapshot") ?: JSONObject()
        val print = profile.optJSONObject("print") ?: JSONObject()
        val store = JSONObject()
            .put("id", profile.optLong("id"))
            .put("name", profile.optString("name"))
            .put("address", profile.optString("address"))
            .put("phone", profile.optString("phone"))
            .put("bank_bin", profile.optString("bank_bin"))
            .put("bank_code", profile.optString("bank_code"))
            .put("bank_name", profile.optString("bank_name"))
            .put("account_no", profile.optString("account_no"))
            .put("account_name", profile.optString("account_name"))
            .put("qr_mode", profile.optString("qr_mode", "default"))
            .put("qr_addinfo", profile.optString("qr_addinfo"))
        val printKeys = print.keys()
        while (printKeys.hasNext()) {
            val key = printKeys.next()
            store.put(key, print.opt(key))
        }
        // Each thermal_* field prefers the invoice_* print key and falls back to the store field
        // or a fixed default, e.g. no invoice_brand_name gives the store name.
        store.put("thermal_brand_name", print.optString("invoice_brand_name", store.optString("name", "YOREN")))
        store.put("thermal_service_name", print.optString("invoice_service_name", ""))
        store.put("thermal_header_address", print.optString("invoice_header_address", store.optString("address", "")))
        store.put("thermal_header_hotline", print.optString("invoice_header_hotline", store.optString("phone", "")))
        store.put("thermal_wifi_name", print.optString("invoice_wifi_name", ""))
        store.put("thermal_wifi_pass", print.optString("invoice_wifi_pass", ""))
        store.put("thermal_thank_you_text", print.optString("invoice_thank_you_text", "Cảm ơn Quý Khách, Hẹn Gặp Lại !!!"))
        // Kept so buildPrintPayload can restore this title once the order is server-acknowledged.
        store.put("original_invoice_title", print.optString("invoice_title", "PHIẾU TÍNH TIỀN"))

        val items = JSONArray()
        // A missing items array yields an empty list; entries that are not objects are skipped.
        val baseItems = base.optJSONArray("items") ?: JSONArray()
        for (index in 0 until baseItems.length()) {
            val source = baseItems.optJSONObject(index) ?: continue
            // Each item keeps all its original keys, copied through text, and gains the normalized
            // aliases below.
            val item = JSONObject(source.toString())
            // Name fallback: product_name_snapshot, then product_name, then name, then a fixed
            // default; quantity tries quantity, then qty, then 1, e.g. {"qty":3} gives 3.
            item.put("product_name", source.optString("product_name_snapshot", source.optString("product_name", source.optString("name", "Sản phẩm"))))
                .put("name", source.optString("product_name_snapshot", source.optString("product_name", source.optString("name", "Sản phẩm"))))
                .put("qty", source.optInt("quantity", source.optInt("qty", 1)))
                .put("quantity", source.optInt("quantity", source.optInt("qty", 1)))
                .put("unit_price", source.optString("unit_price", source.optString("price", "0")))
                .put("line_total", source.optString("line_total", source.optString("total", "0")))
            // Items stay in base order sequence.
            items.put(item)
        }

        // Method drives payment state: only "cash" is paid, while any other value, including
        // empty, is unpaid with amount_due equal to total_price and the non-cash label.
        val method = tender.optString("payment_method")
        val paid = method == "cash"
        val epoch = base.optLong("created_estimated_server_epoch")
        // Transfer text, QR display and the pending-reconciliation note are enabled only for the
        // exact value "transfer".
        val seq = tender.optLong("device_sequence")
        // Example: sequence 42 gives "OFFLINE-000042"; 1234567 gives "OFFLINE-1234567", since
        // padStart only pads and never truncates.
        val label = "OFFLINE-" + seq.toString().padStart(6, '0')
        val order = JSONObject()
            .put("code", label)
            .put("order_code", label)
            .put("code_display", label)
            .put("recipient_name", tender.optString("customer_label_snapshot", "Khách lẻ"))
            .put("receiver_name", tender.optString("customer_label_snapshot", "Khách lẻ"))
            .put("recipient_phone", tender.optString("customer_phone_snapshot", ""))
            .put("receiver_phone", tender.optString("customer_phone_snapshot", ""))
            .put("table_name", base.optString("table_name_snapshot", ""))
            .put("thermal_table_label", base.optString("table_name_snapshot", "").ifBlank { "Mang đi" })
            .put("sale_point_name", tender.optString("sale_point_name_snapshot", ""))
            .put("seller_display_name", tender.optString("seller_display_name_snapshot", "Yoren POS"))
            .put("seller_role_code", tender.optString("seller_role_code_snapshot", ""))
            .put("thermal_cashier_name", tender.optString("seller_display_name_snapshot", "Yoren POS"))
            .put("subtotal", base.optString("subtotal", "0"))
            .put("discount_total", base.optString("discount_total", "0"))
            .put("discount_amount", base.optString("discount_total", "0"))
            .put("shipping_fee", base.optString("shipping_fee", "0"))
            .put("total_price", base.optString("total_price", "0"))
            .put("total", base.optString("total_price", "0"))
            .put("payment_method", method)
            .put("payment_label", if (method == "cash") "Tiền mặt" else "Chuyển khoản")
            .put("payment_label_for_bill", if (method == "cash") "Tiền mặt" else "Chuyển khoản")
            .put("payment_status", if (paid) "paid" else "unpaid")
            .put("is_paid", paid)
            .put("amount_paid", tender.optString("amount_paid", "0"))
            .put("amount_due", if (paid) "0.00" else base.optString("total_price", "0"))
            .put("cash_received_amount", tender.optString("cash_received_amount", "0"))
            .put("cash_change_amount", tender.optString("cash_change_amount", "0"))
            .put("payment_print_mode", "both")
            .put("qr_amount", base.optString("total_price", "0"))
            .put("qr_addinfo", label)
            .put("created_at_epoch", epoch)
            .put("created_at_display", "Ngoại tuyến · #${seq}")
            .put("thermal_arrival_time", "Ngoại tuyến · #${seq}")
            .put("thermal_departure_time", "")
            .put("customer_note", if (method == "transfer") "Chuyển khoản: CHỜ ĐỐI SOÁT KHI CÓ MẠNG" else "Đã thu tiền mặt trên thiết bị")
            .put("order_note", base.optString("order_note", "").trim())
            .put("voucher_intent_code", base.optString("voucher_intent_code", ""))
            .put("voucher_intent_state", base.optString("voucher_intent_state", "NONE"))
            .put("fulfillment_intent", base.optString("fulfillment_intent", "pickup"))
            .put("shipping_address", base.optString("shipping_address_snapshot", ""))
            .put("shipping_intent_state", base.optString("shipping_intent_state", "NOT_REQUIRED"))
            .put("pos_discount_note", base.optJSONObject("manual_discount")?.optString("note", "")?.trim().orEmpty())
            .put("discount_note", base.optJSONObject("manual_discount")?.optString("note", "")?.trim().orEmpty())
            .put("offline_order_uuid", tender.optString("offline_order_uuid"))

        // Only preference keys present in print are copied, with the prefix removed, e.g.
        // invoice_print_wifi becomes "wifi"; an unrecognized value counts as true.
        val printPrefs = JSONObject()
        listOf("invoice_print_store_name", "invoice_print_service_name", "invoice_print_store_address", "invoice_print_store_hotline", "invoice_print_title", "invoice_print_order_code", "invoice_print_table_label", "invoice_print_arrival_departure", "invoice_print_cashier", "invoice_print_sale_point", "invoice_print_items_header", "invoice_print_item_name", "invoice_print_item_unit_price", "invoice_print_item_qty", "invoice_print_item_line_total", "invoice_print_item_note", "invoice_print_addons", "invoice_print_addon_unit_price", "invoice_print_zero_value_rows", "invoice_print_summary", "invoice_print_discount", "invoice_print_shipping_fee", "invoice_print_payment_method", "invoice_print_cash_received", "invoice_print_debt", "invoice_print_voucher_codes", "invoice_print_bank_transfer_text", "invoice_print_bank_transfer_qr", "invoice_print_paid_stamp", "invoice_print_wifi", "invoice_print_footer_note", "invoice_print_thank_you", "invoice_print_powered_by").forEach { key ->
            if (print.has(key)) printPrefs.put(key.removePrefix("invoice_print_"), boolish(print.opt(key), true))
        }
        // Per-width padding and scale values stored here are what buildPrintPayload reads back.
        // force_single_line is off only for the exact string "0". show_powered_by defaults to
        // false, unlike the preference map, where present keys default to true.
        val settings = JSONObject()
            .put("cut_paper", false)
            .put("payment_print_mode", "both")
            .put("receipt_layout_profile", "native_text_v13_wrap_product_name_k80_left_align")
            .put("k58_content_padding", 6)
            .put("k80_content_padding", 8)
            .put("k58_qr_scale", 0.52)
            .put("k80_qr_scale", 0.52)
            .put("k58_qr_size_px", print.optInt("invoice_k58_qr_size", 118))
            .put("k80_qr_size_px", print.optInt("invoice_k80_qr_size", 118))
            .put("k58_font_scale", print.optDouble("invoice_k58_font_scale", 1.0))
            .put("k80_font_scale", print.optDouble("invoice_k80_font_scale", 0.90))
            .put("invoice_print_mode", print.optString("invoice_print_mode", "standard"))
            .put("invoice_print_density", print.optString("invoice_print_density", "compact"))
            .put("invoice_divider_style", print.optString("invoice_divider_style", "dashed"))
            .put("invoice_item_divider_style", print.optString("invoice_item_divider_style", "light"))
            .put("invoice_tail_feed_lines", print.optInt("invoice_tail_feed_lines", 1))
            .put("invoice_overflow_policy", print.optString("invoice_overflow_policy", "shrink"))
            .put("invoice_addon_compact_mode", boolish(print.opt("invoice_addon_compact_mode"), true))
            .put("invoice_autoshrink_min_scale", print.optDouble("invoice_autoshrink_min_scale", 0.62))
            .put("invoice_print_prefs", printPrefs)
            .put("invoice_print_item_columns", JSONObject().put("name", boolish(print.opt("invoice_print_item_name"), true)).put("unit_price", boolish(print.opt("invoice_print_item_unit_price"), true)).put("quantity", boolish(print.opt("invoice_print_item_qty"), true)).put("line_total", boolish(print.opt("invoice_print_item_line_total"), true)))
            .put("show_powered_by", boolish(print.opt("invoice_print_powered_by"), false))
            .put("thermal_show_transfer_text", method == "transfer")
            .put("thermal_show_transfer_qr", method == "transfer")
            .put("qr_provider", "local_emv")
            .put("force_single_line", print.optString("invoice_single_line_mode", "1") != "0")
            .put("autoshrink_long_lines", true)
            .put("fix11_print_prefs_authoritative", true)
            .put("fix11_variant_option_custom_tier_parity", true)
        // The whole object is hashed as print_source, so any change to these fixed blocks,
        // including the Fix11 schema version, changes the print_source_hash of every new snapshot.
        return JSONObject()
            .put("store", store)
            .put("order", order)
            .put("voucher", JSONObject().put("free_ship", "").put("percent", "").put("amount", ""))
            .put("commercial_intent", JSONObject()
                .put("stage", "R617-FIX60")
                .put("voucher_code", base.optString("voucher_intent_code", ""))
                .put("voucher_state", base.optString("voucher_intent_state", "NONE"))
                .put("fulfillment_mode", base.optString("fulfillment_intent", "pickup"))
                .put("shipping_address", base.optString("shipping_address_snapshot", ""))
                .put("shipping_state", base.optString("shipping_intent_state", "NOT_REQUIRED"))
                .put("local_voucher_discount_minor", 0)
                .put("local_shipping_fee_minor", 0)
                .put("server_revalidation_required", true)
                .put("production_import_enabled", false))
            .put("items", items)
            .put("settings", settings)
            .put("invoice_contract_version", "v13")
            .put("invoice_render_mode", "native_text_v13_wrap_product_name_k80_left_align")
            .put("invoice_footer_note", store.optString("invoice_footer_note", ""))
            .put("fix11_contract", JSONObject()
                .put("stage", "R617-FIX11")
                .put("schema_version", PosOfflineReceiptPrintParityR617Fix11.SCHEMA_VERSION)
                .put("release", "YOREN_POS_OFFLINE_ORDER_SUCCESS_PRINT_PARITY_R617_FIX11")
                .put("production_reference", "order_success.php+invoice_print_contract_v13")
                .put("print_prefs_authoritative", true)
                .put("server_mutation", false))
    }

    /**
     * Any exception while parsing the key or signature, such as bad Base64 or an unsupported key,
     * is turned into false by getOrDefault.
     */
    private fun verifyDeviceSignature(context: Context, input: String, signatureBase64: String): Boolean {
        return runCatching {
            val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            // Strips the PEM armor lines and all whitespace, leaving the Base64 body of the key.
            val pem = descriptor.publicKeyPem
                .lineSequence()
                .filterNot { it.startsWith("-----") }
                .joinToString("")
                .replace("\\s".toRegex(), "")
            val keyBytes = Base64.decode(pem, Base64.DEFAULT)
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo for an EC key.
            val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(input.toByteArray(Charsets.UTF_8))
                // The stored signature is Base64-decoded and checked as the standard DER-encoded
                // ECDSA signature the JCA verifier expects.
                verify(Base64.decode(signatureBase64, Base64.DEFAULT))
            }
        }.getOrDefault(false)
    }

    /**
     * Lowercase hex; "%02x" on a signed byte still prints two digits, e.g. -1 gives "ff", so the
     * result is always 64 characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    // Object keys are sorted so the same content always hashes and signs identically.
    private fun canonicalJson(value: Any?): String = when (value) {
        // Numbers render as JSONObject writes them, so an int 6 and a double 6.0 produce the same
        // text and the hash survives a storage round-trip.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonicalJson(value.opt(key)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
        is String -> JSONObject.quote(value)
        is Boolean -> if (value) "true" else "false"
        is Number -> JSONObject.numberToString(value)
        else -> JSONObject.quote(value.toString())
    }

    /**
     * Example: "Index 3 out of range" gives "INDEX_3_OUT_OF_RANGE"; a message with no letters or
     * digits, such as "!!!", falls back to "A18_RECEIPT_FAILED". Trimming runs before the
     * 96-character cut.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT)
        .replace(Regex("[^A-Z0-9_]+"), "_").trim('_').take(96).ifBlank { "A18_RECEIPT_FAILED" }
}
