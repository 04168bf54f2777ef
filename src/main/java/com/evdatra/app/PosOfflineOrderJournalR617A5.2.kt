package com.evdatra.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.UUID

// Builds an offline order from a grouped basket: it checks each line against the product snapshot
// and local stock, writes the signed order inside one database transaction, and gives back the
// created result. A rejected line or a full journal throws IllegalStateException with its reason code.
object PosOfflineOrderJournalR617A5 {
    private const val MAX_LOCAL_ORDERS = 500L

    private fun createLocalOrder(
        context: Context,
        grouped: LinkedHashMap<Long, Int>,
        snapshot: JSONObject,
        descriptor: PosOfflineDeviceKeyStoreR617A2.Descriptor,
        selectedTable: JSONObject?,
        clock: PosOfflineClockGuardR617A3.Status,
        productsById: Map<Long, JSONObject>,
        key: ByteArray
    ): CreateResult {
        open(context).use { db ->
            configure(db)
            ensureSchema(db)
            db.beginTransaction()
            try {
                // The count runs inside the transaction, so it and the insert below see the same
                // journal. The throw skips setTransactionSuccessful, so nothing is written.
                if (count(db) >= MAX_LOCAL_ORDERS) error("A5_LOCAL_JOURNAL_CAPACITY_REACHED")
                // The sequence is read and saved in this one transaction. If any later step
                // throws, the number is not used up.
                val seq = nextSequence(db)
                val items = JSONArray()
                var subtotal = BigDecimal.ZERO
                grouped.forEach { (productId, qty) ->
                    val product = productsById[productId] ?: error("A5_PRODUCT_NOT_IN_SNAPSHOT")
                    if (product.optString("kind", "main") != "main") error("A5_ADDON_STANDALONE_NOT_SUPPORTED")
                    if (product.optBoolean("out_of_stock", false)) error("A5_PRODUCT_OUT_OF_STOCK")
                    val cfg = product.optJSONObject("configuration") ?: JSONObject()
                    // Only non-empty groups, variants or tiers arrays block a product. Absent or
                    // empty arrays leave it a simple item.
                    val hasBlocking = (cfg.optJSONArray("groups")?.length() ?: 0) != 0 || (cfg.optJSONArray("variants")?.length() ?: 0) != 0 || (cfg.optJSONArray("tiers")?.length() ?: 0) != 0
                    if (hasBlocking) error("A5_CONFIGURABLE_PRODUCT_NOT_SUPPORTED")
                    val price = moneyDecimal(product.opt("price"))
                    if (price < BigDecimal.ZERO) error("A5_PRODUCT_PRICE_INVALID")
                    // Stock is checked only when tracked and a quantity is known. Snapshot
                    // quantity minus what pending local orders hold must cover this line. With 10
                    // available, 7 pending and 4 asked, 3 < 4 rejects it.
                    if (product.optBoolean("stock_tracked", false) && !product.isNull("available_qty")) {
                        val before = decimal(product.opt("available_qty"))
                        // The grouped map holds each product once, so this order's own lines never
                        // count twice here.
                        val pending = pendingQuantity(db, key, productId)
                        val afterPending = before.subtract(BigDecimal(pending))
                        if (afterPending < BigDecimal(qty)) error("A5_LOCAL_STOCK_EXCEEDED")
                    }
                    // Each line rounds on its own before summing. At price 1.005 and qty 3,
                    // line_total is 3.02 while unit_price shows 1.01, so unit_price times quantity
                    // can differ from line_total.
                    val lineTotal = price.multiply(BigDecimal(qty)).setScale(2, RoundingMode.HALF_UP)
                    subtotal = subtotal.add(lineTotal)
                    items.put(JSONObject()
                        .put("line_uuid", UUID.randomUUID().toString())
                        .put("product_id", productId)
                        .put("product_name_snapshot", product.optString("name"))
                        .put("quantity", qty)
                        .put("unit_price", price.setScale(2, RoundingMode.HALF_UP).toPlainString())
                        .put("line_total", lineTotal.toPlainString())
                        .put("stock_tracked", product.optBoolean("stock_tracked", false))
                        .put("snapshot_available_qty", if (product.isNull("available_qty")) JSONObject.NULL else decimal(product.opt("available_qty")).stripTrailingZeros().toPlainString())
                        .put("configuration_mode", "SIMPLE_ONLY_A5")
                    )
                }
                // This keeps two decimals even for an empty basket, which gives "0.00" rather than
                // "0".
                subtotal = subtotal.setScale(2, RoundingMode.HALF_UP)
                val orderUuid = UUID.randomUUID().toString()
                // Elapsed realtime counts from boot and is unaffected by wall-clock changes. Wall
                // time is kept separately below.
                val elapsed = SystemClock.elapsedRealtime()
                val payload = JSONObject()
                    .put("type", "YOREN_POS_OFFLINE_ORDER_JOURNAL")
                    .put("contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
                    .put("schema_version", 5)
                    .put("stage", "R617-A5")
                    .put("offline_order_uuid", orderUuid)
                    .put("device_sequence", seq)
                    .put("lease_id", snapshot.optString("lease_id"))
                    .put("snapshot_id", snapshot.optString("snapshot_id"))
                    .put("snapshot_version", snapshot.optLong("snapshot_version"))
                    .put("device_id", snapshot.optLong("device_id"))
                    .put("installation_id", descriptor.installationId)
                    .put("device_public_key_fingerprint", descriptor.publicKeyFingerprint.lowercase(Locale.ROOT))
                    .put("store_id", snapshot.optLong("store_id"))
                    .put("sale_point_id", snapshot.optLong("sale_point_id"))
                    .put("user_id", snapshot.optLong("user_id"))
                    .put("table_id", selectedTable?.optLong("id", 0L) ?: 0L)
                    .put("table_name_snapshot", selectedTable?.optString("name") ?: JSONObject.NULL)
                    .put("created_elapsed_ms", elapsed)
                    .put("created_estimated_server_epoch", clock.estimatedServerEpoch)
                    .put("offline_deadline_epoch", clock.offlineDeadlineEpoch)
                    .put("remaining_seconds_at_create", clock.remainingSeconds)
                    .put("clock_guard_state", clock.state)
                    .put("wall_time_observed_ms", System.currentTimeMillis())
                    .put("items", items)
                    .put("subtotal", subtotal.toPlainString())
                    .put("discount_total", "0.00")
                    .put("shipping_fee", "0.00")
                    .put("total_price", subtotal.toPlainString())
                    .put("payment_status", "unpaid")
                    .put("payment_method", JSONObject.NULL)
                    .put("amount_paid", "0.00")
                    .put("local_status", "PENDING_LOCAL_ONLY")
                    .put("server_order_id", JSONObject.NULL)
                    .put("server_import_allowed", false)
                    .put("payment_offline_allowed", false)
                    .put("inventory_mode", "SNAPSHOT_MINUS_PENDING_LOCAL_A5")
                    .put("customer_data_present", false)
                    .put("driver_data_present", false)
                // The hash and signature cover this text of the payload. Any payload change after
                // this line breaks the stored hash and signature.
                val canonical = canonicalJson(payload)
                val payloadHash = sha256(canonical.toByteArray(Charsets.UTF_8))
                // The signed input binds the version tag, the hash and the canonical text in that
                // order, split by newlines.
                val input = "YOREN_POS_OFFLINE_ORDER_V1\n$payloadHash\n$canonical"
                val signature = PosOfflineDeviceKeyStoreR617A2.sign(context, input)
                val envelope = JSONObject()
                    .put("payload", payload)
                    .put("payload_hash", payloadHash)
                    .put("signature_algorithm", "SHA256withECDSA")
                    .put("device_signature_base64", signature)
                    .put("signature_input_version", "YOREN_POS_OFFLINE_ORDER_V1")
                insertEncrypted(db, key, orderUuid, seq, payload, payloadHash, signature, envelope)
                setSequence(db, seq)
                // This is reached only after the insert and the sequence update. Any earlier throw
                // rolls both back in endTransaction.
                db.setTransactionSuccessful()
                return CreateResult(true, "LOCAL_ORDER_JOURNALED", orderUuid, seq, subtotal.toPlainString(), payloadHash)
            } finally {
                db.endTransaction()
            }
        }
    }
}
