/*
 * Reads the encrypted A5 order journal for a lossless cloud migration, and each call reads storage
 * afresh with no state kept between calls. stateSummary combines the journal's storage counts, at
 * most 500 listed orders, the verified snapshot payload and the clock guard's lease into one
 * readiness flag. The export runs inside the journal's verified shadow-migration snapshot callback
 * and keeps only the records of one tenant. The fingerprint hashes a key-sorted rendering of those
 * records, so the same export taken twice can be compared by digest.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

// Read side of the encrypted A5 order journal for the cloud (lossless shadow) migration: a state
// summary to detect changes between reads, the verified records of one tenant, and the digest
// of an export.
object PosOfflineJournalEngineR617Fix53 {
    /**
     * ready is true only when the snapshot belongs to this tenant and every encrypted order
     * counted in storage was also seen as verified.
     */
    data class StateSummary(
        val ready: Boolean,
        val activeLeaseId: String,
        val latestSequence: Long,
        val latestRecordHashSha256: String,
        val verifiedOrders: Int,
        val encryptedOrders: Long
    )

    fun stateSummary(context: Context, userId: Long, storeId: Long, salePointId: Long): StateSummary {
        val app = context.applicationContext
        val stats = PosOfflineOrderJournalR617A5.lifecycleStorageStatsA28(app)
        /**
         * A count missing from the stats defaults to -1, so with both missing the sum is -2 and
         * ready cannot be true.
         */
        val encrypted = stats.optLong("pending_orders", -1L) + stats.optLong("acked_orders", -1L)
        /**
         * A list call that throws is treated as an empty journal, which leaves verified at 0.
         */
        val orders = runCatching { PosOfflineOrderJournalR617A5.list(app, 500) }.getOrNull() ?: JSONArray()
        var verified = 0
        var latestSequence = 0L
        var latestHash = ""
        for (i in 0 until orders.length()) {
            val order = orders.optJSONObject(i) ?: continue
            if (!order.optBoolean("cryptographically_verified", false)) continue
            verified++
            if (order.optLong("device_sequence") > latestSequence) {
                latestSequence = order.optLong("device_sequence")
                // The hash is lowercased so it compares equal whatever hex case the journal
                // stored.
                latestHash = order.optString("payload_hash").lowercase()
            }
        }
        val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
        /**
         * A userId of 0 or less never matches; store and sale point must be equal exactly.
         */
        val sameTenant = payload != null && userId > 0L && payload.optLong("user_id") == userId &&
            payload.optLong("store_id") == storeId && payload.optLong("sale_point_id") == salePointId
        val leaseId = PosOfflineClockGuardR617A3.evaluate(app).leaseId
        /**
         * Example: 4 pending plus 6 acked gives 10, so ready also needs exactly 10 verified orders
         * among those listed.
         */
        return StateSummary(sameTenant && encrypted >= 0L && verified.toLong() == encrypted, leaseId, latestSequence, latestHash, verified, encrypted)
    }

    /** The verified, read-only export records of this tenant, in device sequence order. */
    fun exportEncryptedOrderVerifiedRecordsForCloudMigration(context: Context, userId: Long, storeId: Long, salePointId: Long): JSONArray =
        PosOfflineOrderJournalR617A5.withVerifiedShadowMigrationSnapshotFix66(context.applicationContext) { records, _ ->
            val out = JSONArray()
            for (i in 0 until records.length()) {
                val record = records.optJSONObject(i) ?: continue
                // A record without the envelope payload path gets owner 0.
                val owner = record.optJSONObject("order_envelope")?.optJSONObject("payload")?.optLong("user_id") ?: 0L
                if (owner == userId && record.optLong("store_id") == storeId && record.optLong("sale_point_id") == salePointId) out.put(record)
            }
            out
        }

    /** SHA-256 of the export with object keys sorted, so equal records always give one digest. */
    fun cloudMigrationSourceFingerprintSha256(records: JSONArray): String =
        MessageDigest.getInstance("SHA-256").digest(canonical(records).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Object keys are sorted and strings escaped with JSONObject.quote, arrays keep their order,
     * and other values use toString, so {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    private fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { "${JSONObject.quote(it)}:${canonical(value.opt(it))}" }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { canonical(value.opt(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}
