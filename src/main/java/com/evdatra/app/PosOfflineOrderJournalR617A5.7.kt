package com.evdatra.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Excerpt: part 8 of 14 of the PosOfflineOrderJournalR617A5 object. This part holds the storage
// statistics, the snapshot summary and the pending quantity lookups for the local order journal.
// Members from other parts that this part uses:
//   fun list(context: Context, limit: Int): JSONArray
//   fun open(context: Context): SQLiteDatabase
//   fun configure(db: SQLiteDatabase)
//   fun ensureSchema(db: SQLiteDatabase)
//   fun aad(uuid: String, sequence: Long, payloadHash: String): String
//   fun sha256(bytes: ByteArray): String
//   fun sanitize(value: String): String
// Also used by name only: trustedAckFromCursor, openCipher.
object PosOfflineOrderJournalR617A5 {

    /**
     * Any failure while opening or reading the journal returns the same four keys set to -1, so
     * callers can tell a failed read from an empty journal.
     */
    fun lifecycleStorageStatsA28(context: Context): JSONObject = runCatching {
        // The file path is built only to report its size. The counts come from open(). A missing
        // file reports 0 bytes, not an error.
        val db = File(File(context.applicationContext.noBackupFilesDir, "pos_offline_orders_r617a5"), "pos_offline_orders_r617a5.db")
        open(context).use { d ->
            configure(d)
            ensureSchema(d)
            var pending = 0L; var acked = 0L
            d.rawQuery("SELECT status,COUNT(*) FROM offline_order_journal GROUP BY status", null).use {
                // Only PENDING_LOCAL_ONLY counts as pending. Every other status, including
                // unexpected ones, is added to acked.
                while (it.moveToNext()) { if (it.getString(0) == "PENDING_LOCAL_ONLY") pending += it.getLong(1) else acked += it.getLong(1) }
            }
            // This is -1 when the meta row with id=1 is absent, the same value the failure
            // fallback uses.
            val last = d.rawQuery("SELECT last_sequence FROM offline_order_meta WHERE id=1", null).use { if (it.moveToFirst()) it.getLong(0) else -1L }
            JSONObject()
                .put("order_db_bytes", if (db.isFile) db.length() else 0L)
                .put("pending_orders", pending)
                .put("acked_orders", acked)
                .put("last_sequence_preserved", last)
        }
    }.getOrElse { JSONObject().put("order_db_bytes", -1L).put("pending_orders", -1L).put("acked_orders", -1L).put("last_sequence_preserved", -1L) }

    fun snapshot(context: Context): JSONObject {
        return runCatching {
            // The list is capped at 500 entries, matching max_local_orders, so the counts describe
            // at most 500 orders.
            val list = list(context, 500)
            var pending = 0; var acked = 0; var lines = 0
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                // Line counts are added only for orders without a trusted server ack.
                if (item.optBoolean("server_ack_trusted", false)) acked++ else {
                    pending++
                    lines += item.optJSONObject("payload")?.optJSONArray("items")?.length() ?: 0
                }
            }
            JSONObject()
                .put("release", "YOREN_POS_OFFLINE_ADVANCED_PRODUCT_DISCOUNT_PARITY_R617_A14")
                .put("local_database", "AES-256-GCM/noBackup")
                .put("device_signature", "SHA256withECDSA")
                .put("server_receipt_storage", "AES-256-GCM/AAD-bound")
                .put("pending_local_order_count", pending)
                .put("acked_server_receipt_count", acked)
                .put("pending_local_line_count", lines)
                .put("server_import_allowed", false)
                .put("payment_offline_allowed", false)
                .put("advanced_product_parity", true)
                .put("manual_discount_offline", true)
                .put("voucher_offline_policy", "SAFE_DEFERRED_SERVER_REVALIDATION")
                .put("variant_stock_policy", "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE")
                .put("delete_pending_order_allowed", false)
                .put("max_local_orders", 500)
                .put("safe", true)
        }.getOrElse {
            // The failure result carries a different release string and only a sanitized error
            // message.
            JSONObject()
                .put("release", "YOREN_POS_OFFLINE_LOCAL_ORDER_JOURNAL_R617_A5")
                .put("safe", false)
                .put("error", sanitize(it.message ?: it.javaClass.simpleName))
        }
    }

    private fun resolveTable(d: JSONObject, id: Long): JSONObject? {
        // An id of zero or below means no table and returns null. A positive id missing from the
        // snapshot throws instead.
        if (id <= 0L) return null
        val a = d.optJSONArray("tables") ?: JSONArray()
        for (i in 0 until a.length()) {
            val t = a.optJSONObject(i) ?: continue
            if (t.optLong("id", 0) == id) return t
        }
        throw IllegalStateException("A5_TABLE_NOT_IN_SNAPSHOT")
    }

    private fun pendingQuantity(db: SQLiteDatabase, key: ByteArray, productId: Long): Int {
        var qty = 0
        db.query(
            "offline_order_journal",
            arrayOf("offline_order_uuid", "device_sequence", "payload_hash", "nonce", "ciphertext", "aad_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"),
            null,
            null,
            null,
            null,
            null
        ).use { c ->
            while (c.moveToNext()) {
                val uuid = c.getString(0)
                val sequence = c.getLong(1)
                val hash = c.getString(2)
                val aad = aad(uuid, sequence, hash)
                // The stored AAD hash is checked before decrypting, comparing hex without regard
                // to case. One mismatched row aborts the whole sum.
                if (!c.getString(5).equals(sha256(aad.toByteArray(Charsets.UTF_8)), true)) throw IllegalStateException("A5_ORDER_AAD_MISMATCH")
                // Rows with a trusted server ack are skipped, so only local pending orders add to
                // the quantity. Null columns are passed as 0 or "".
                if (trustedAckFromCursor(key, uuid, sequence, hash, c.getString(6), if (c.isNull(7)) 0L else c.getLong(7), if (c.isNull(8)) "" else c.getString(8), if (c.isNull(9)) "" else c.getString(9), c, 10, 11, 12)) continue
                val plain = openCipher(key, aad, c.getBlob(3), c.getBlob(4))
                try {
                    val order = JSONObject(String(plain, Charsets.UTF_8))
                        .optJSONObject("payload")
                    val items = order?.optJSONArray("items") ?: JSONArray()
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        // An item without product_id reads as 0 here, and a missing quantity adds
                        // 0.
                        if (item.optLong("product_id") == productId) qty += item.optInt("quantity", 0)
                    }
                } finally { plain.fill(0) }
            }
        }
        return qty
    }
    private fun pendingVariantQuantity(db: SQLiteDatabase, key: ByteArray, variantId: Long): Int {
        var qty = 0
        db.query("offline_order_journal", arrayOf("offline_order_uuid","device_sequence","payload_hash","nonce","ciphertext","aad_hash","status","server_order_id","server_order_code","server_receipt_id","server_receipt_nonce","server_receipt_ciphertext","server_receipt_aad_hash"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val uuid=c.getString(0); val sequence=c.getLong(1); val hash=c.getString(2); val aad=aad(uuid,sequence,hash)
                if(!c.getString(5).equals(sha256(aad.toByteArray(Charsets.UTF_8)),true)) throw IllegalStateException("A14_ORDER_AAD_MISMATCH")
                if(trustedAckFromCursor(key,uuid,sequence,hash,c.getString(6),if(c.isNull(7))0L else c.getLong(7),if(c.isNull(8)) "" else c.getString(8),if(c.isNull(9)) "" else c.getString(9),c,10,11,12)) continue
                val p=openCipher(key,aad,c.getBlob(3),c.getBlob(4)); try{
                    val items=JSONObject(String(p,Charsets.UTF_8)).optJSONObject("payload")?.optJSONArray("items") ?: JSONArray()
                    // isNull is true for both a missing key and a JSON null, so such items never
                    // match, even when variantId is 0.
                    for(i in 0 until items.length()){ val it=items.optJSONObject(i)?:continue; if(!it.isNull("variant_id") && it.optLong("variant_id")==variantId) qty+=it.optInt("quantity",0) }
                } finally{ p.fill(0) }
            }
        }
        return qty
    }

}
