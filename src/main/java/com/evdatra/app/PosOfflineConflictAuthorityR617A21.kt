/*
 * Keeps one verified JSON conflict decision per offline order in the secure database, keyed by
 * prefix plus lowercased UUID. snapshot walks the durable upload queue, reads each entry's stored
 * decision and counts the four known outcomes. authorized depends only on capability flags in the
 * operational profile payload.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.util.Locale

object PosOfflineConflictAuthorityR617A21 {
    const val RELEASE = "YOREN_POS_OFFLINE_TABLE_CUSTOMER_DISCOUNT_CONFLICT_AUTHORITY_R617_A21"
    const val SCHEMA_VERSION = 21
    const val ACCEPT = "ACCEPT"
    const val RECOVER = "RECOVER"
    const val CONFLICT = "CONFLICT"
    const val MANUAL_REVIEW = "MANUAL_REVIEW"
    private const val PREFIX = "a21.conflict.authority."

    /**
     * All four capability flags must be present and true. A missing payload or capabilities object
     * yields false.
     */
    fun authorized(context: Context): Boolean = PosOfflineOperationalProfileStoreR617A17.payload(context.applicationContext)
        ?.optJSONObject("capabilities")
        ?.let { it.optBoolean("conflict_authority_a21_installed", false) &&
            it.optBoolean("conflict_authority_a21_enabled", false) &&
            it.optBoolean("import_transaction_recheck_a21_enabled", false) &&
            it.optBoolean("server_import_a21_enabled", false) } == true

    /**
     * Lowercasing with Locale.ROOT makes save and read build the same key whatever the UUID's case
     * or the device locale.
     */
    fun save(context: Context, uuid: String, verified: JSONObject) {
        PosOfflineSecureDatabaseR617A3.putSecureJson(
            context.applicationContext, PREFIX + uuid.lowercase(Locale.ROOT), verified
        )
    }

    fun read(context: Context, uuid: String): JSONObject? = PosOfflineSecureDatabaseR617A3.readSecureJson(
        context.applicationContext, PREFIX + uuid.lowercase(Locale.ROOT)
    )

    fun snapshot(context: Context): JSONObject {
        val queue = PosOfflineDurableUploadQueueR617A19.snapshot(context.applicationContext).optJSONArray("entries")
        var accept = 0
        var recover = 0
        var conflict = 0
        var review = 0
        if (queue != null) {
            for (i in 0 until queue.length()) {
                val item = queue.optJSONObject(i)
                // Entries with no stored record, or a decision outside the four constants, are not
                // counted. The totals can therefore be less than the queue length, and a repeated
                // UUID is counted once per entry.
                when (read(context, item?.optString("offline_order_uuid").orEmpty())?.optString("decision")) {
                    ACCEPT -> accept++
                    RECOVER -> recover++
                    CONFLICT -> conflict++
                    MANUAL_REVIEW -> review++
                }
            }
        }
        // The recheck flag is always true, whatever the counts or authorization.
        return JSONObject()
            .put("release", RELEASE)
            .put("schema_version", SCHEMA_VERSION)
            .put("authorized", authorized(context))
            .put("accept", accept)
            .put("recover", recover)
            .put("conflict", conflict)
            .put("manual_review", review)
            .put("import_transaction_recheck_required", true)
    }

    /**
     * Returns null when no record exists or its decision is blank.
     */
    fun lifecycleDecisionA28(context: Context, uuid: String): String? =
        read(context, uuid)?.optString("decision")?.takeIf { it.isNotBlank() }
}
