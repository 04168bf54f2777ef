package com.evdatra.app

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineOrderJournalR617A5 {
    /**
     * Any failure, including a rejected write gate, comes back as CreateResult(false, sanitized
     * message) instead of throwing. Calls are serialized on this object.
     */
    @Synchronized fun createTableCheckoutA15(context: Context, tableId: Long): CreateResult {
        return try {
            YorenOfflineBusinessWriteGateR617Build48.require(context, "A15_CREATE_TABLE_CHECKOUT")
            if (tableId <= 0L) throw IllegalStateException("A15_TABLE_ID_INVALID")
            val snapshot = PosOfflineSnapshotStoreR617A5.snapshot(context)
            // A missing "stale" flag counts as stale, so only a snapshot that is verified and
            // explicitly not stale gets through.
            if (!snapshot.optBoolean("cryptographically_verified") || snapshot.optBoolean("stale", true)) throw IllegalStateException("A15_SNAPSHOT_NOT_READY")
            val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: throw IllegalStateException("A15_SNAPSHOT_PAYLOAD_MISSING")
            val dataset = payload.optJSONObject("dataset") ?: throw IllegalStateException("A15_SNAPSHOT_DATASET_MISSING")
            val table = findTableA15(dataset, tableId) ?: throw IllegalStateException("A15_TABLE_NOT_IN_SIGNED_SNAPSHOT")
            val draft = table.optJSONObject("draft") ?: throw IllegalStateException("A15_TABLE_DRAFT_MISSING")
            val draftVersion = draft.optInt("version", 0)
            val draftHash = draft.optString("cart_hash", "").lowercase(Locale.ROOT)
            // The hash is lowercased first, so uppercase hex is accepted. It must be exactly 64
            // hex characters.
            if (draftVersion <= 0 || !Regex("^[a-f0-9]{64}$").matches(draftHash)) throw IllegalStateException("A15_TABLE_DRAFT_NOT_CHECKOUT_READY")
            val cart = draft.optJSONArray("cart") ?: JSONArray()
            // A missing cart is treated as empty and rejected, like a cart with more than 100
            // rows.
            if (cart.length() !in 1..100) throw IllegalStateException("A15_TABLE_DRAFT_EMPTY_OR_TOO_LARGE")
            val productsById = mutableMapOf<Long, JSONObject>()
            val products = dataset.optJSONArray("products") ?: JSONArray()
            // Products without a positive id are skipped. If two products share an id, the later
            // one wins.
            for (i in 0 until products.length()) products.optJSONObject(i)?.takeIf { it.optLong("id") > 0L }?.let { productsById[it.optLong("id")] = it }
            val quantities = LinkedHashMap<Long, Int>()
            for (i in 0 until cart.length()) {
                val row = cart.optJSONObject(i) ?: throw IllegalStateException("A15_TABLE_DRAFT_ROW_INVALID")
                // A row with no "kind" counts as "main". Any addon or non-main row blocks offline
                // checkout.
                if (row.optString("kind", "main") != "main" || (row.optJSONArray("addons")?.length() ?: 0) != 0) throw IllegalStateException("A15_TABLE_DRAFT_ADDON_DEFERRED")
                val productId = row.optLong("product_id", 0L)
                val qty = row.optInt("qty", 0)
                if (productId <= 0L || qty !in 1..999) throw IllegalStateException("A15_TABLE_DRAFT_ROW_INVALID")
                val product = productsById[productId] ?: throw IllegalStateException("A15_TABLE_PRODUCT_NOT_IN_SNAPSHOT")
                val config = product.optJSONObject("configuration") ?: JSONObject()
                val hasComplexConfig = (config.optJSONArray("groups")?.length() ?: 0) > 0 ||
                    (config.optJSONArray("variants")?.length() ?: 0) > 0 ||
                    (config.optJSONArray("tiers")?.length() ?: 0) > 0
                if (hasComplexConfig) throw IllegalStateException("A15_TABLE_DRAFT_COMPLEXITY_DEFERRED")
                // The draft's price must still equal the snapshot price, compared with
                // moneyDecimal rather than as raw JSON values.
                if (moneyDecimal(row.opt("price")) != moneyDecimal(product.opt("price"))) throw IllegalStateException("A15_TABLE_DRAFT_PRICE_CHANGED")
                // Rows for the same product are merged in first-seen order. For example, A×2, B×1,
                // A×3 gives A=5, B=1.
                quantities[productId] = (quantities[productId] ?: 0) + qty
            }
            val requestedItems = quantities.map { (productId, qty) -> AdvancedRequestedItem(productId, qty) }
            val result = createAdvancedA14(context, requestedItems, "none", "0", "", "", tableId, true)
            // The result code is rethrown so the catch block above sanitizes it.
            if (!result.ok) throw IllegalStateException(result.code.toString())
            result
        } catch (e: Throwable) { CreateResult(false, sanitize(e.message ?: e.javaClass.simpleName)) }
    }

    fun list(context: Context, limit: Int = 100): JSONArray {
        val result = PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            val out = JSONArray()
            open(context).use { db ->
                configure(db); ensureSchema(db)
                // The limit is clamped to 1..500, and the newest device_sequence comes first.
                db.query("offline_order_journal", arrayOf("offline_order_uuid", "device_sequence", "payload_hash", "device_signature_base64", "nonce", "ciphertext", "aad_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"), null, null, null, null, "device_sequence DESC", limit.coerceIn(1, 500).toString()).use { cursor ->
                    while (cursor.moveToNext()) {
                        val uuid = cursor.getString(0)
                        val seq = cursor.getLong(1)
                        val payloadHash = cursor.getString(2)
                        val signature = cursor.getString(3)
                        val aad = aad(uuid, seq, payloadHash)
                        // The AAD is rebuilt from uuid, sequence and hash and must match the
                        // stored digest. One bad row aborts the whole list.
                        if (!cursor.getString(6).equals(sha256(aad.toByteArray(Charsets.UTF_8)), true)) throw IllegalStateException("A5_ORDER_AAD_MISMATCH")
                        val plain = openCipher(key, aad, cursor.getBlob(4), cursor.getBlob(5))
                        // The decrypted bytes are zeroed in finally, even when verification
                        // throws.
                        try {
                            val envelope = JSONObject(String(plain, Charsets.UTF_8))
                            val payload = envelope.optJSONObject("payload") ?: throw IllegalStateException("A5_ORDER_PAYLOAD_MISSING")
                            val canonical = canonicalJson(payload)
                            // The hash is recomputed over the canonical payload and must match
                            // both the column and the envelope's own copy.
                            if (!sha256(canonical.toByteArray(Charsets.UTF_8)).equals(payloadHash, true) || !envelope.optString("payload_hash").equals(payloadHash, true)) throw IllegalStateException("A5_ORDER_PAYLOAD_HASH_MISMATCH")
                            if (!verifyDeviceSignature(context, "YOREN_POS_OFFLINE_ORDER_V1\n$payloadHash\n$canonical", signature)) throw IllegalStateException("A5_ORDER_DEVICE_SIGNATURE_INVALID")
                            val serverOrderId = if (cursor.isNull(8)) 0L else cursor.getLong(8)
                            val serverOrderCode = if (cursor.isNull(9)) "" else cursor.getString(9)
                            val serverReceiptId = if (cursor.isNull(10)) "" else cursor.getString(10)
                            // Server ids are exposed only when the acknowledgement is trusted.
                            // Otherwise they are JSON null.
                            val trustedAck = trustedAckFromCursor(key, uuid, seq, payloadHash, cursor.getString(7), serverOrderId, serverOrderCode, serverReceiptId, cursor, 11, 12, 13)
                            out.put(JSONObject()
                                .put("offline_order_uuid", uuid)
                                .put("device_sequence", seq)
                                .put("status", cursor.getString(7))
                                .put("payload_hash", payloadHash)
                                .put("device_signature_base64", signature)
                                .put("cryptographically_verified", true)
                                .put("server_ack_trusted", trustedAck)
                                .put("server_order_id", if (trustedAck) serverOrderId else JSONObject.NULL)
                                .put("server_order_code", if (trustedAck) serverOrderCode else JSONObject.NULL)
                                .put("server_receipt_id", if (trustedAck) serverReceiptId else JSONObject.NULL)
                                .put("payload", payload))
                        } finally { plain.fill(0) }
                    }
                }
            }
            out
        }
        // Observer failures are swallowed, and the verified list is returned either way.
        runCatching { UserPosShadowDualReadRuntimeR617Fix69.observeSafely(context.applicationContext, result) }
        return result
    }

    // Delegates to listForLocalDisplayFix71.
    fun listForLocalDisplayFix70(context: Context, limit: Int = 20): JSONArray =
        listForLocalDisplayFix71(context, limit)

    fun listForLocalDisplayFix71(context: Context, limit: Int = 20): JSONArray {
        // Display is capped at 20 rows regardless of the requested limit.
        val base = list(context, limit.coerceIn(1, 20))
        val userId = context.applicationContext.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)
        // Without a positive retained user id, the unresolved list is shown.
        if (userId <= 0L) return base
        return UserPosRuntimeRecoveryR617Fix71.resolveDisplay(context.applicationContext, userId, base)
    }

}
