/*
 * Writes a few values from the latest sync into a private SharedPreferences file and reads them
 * back as a JSON object next to the fixed contract flags. recordSnapshot is the only writer.
 * snapshot reads each key with a default, so before any recordSnapshot call it reports 0 counts,
 * an empty server time, 0 for last_sync_at_ms and contract_match false.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Local record of the last coordination sync, exposed as a diagnostic snapshot.
 */
object EventCoordinationStoreR615 {
    private const val PREFS = "yoren_event_coordination_r615_a1"
    private const val KEY_LAST_RECEIPT_COUNT = "last_receipt_count"
    private const val KEY_LAST_APPLIED = "last_applied"
    private const val KEY_LAST_SERVER_TIME = "last_server_time"
    private const val KEY_LAST_SYNC_AT = "last_sync_at"
    private const val KEY_CONTRACT_MATCH = "contract_match"

    /**
     * Inputs are clamped before storage: a receiptCount of 250 is saved as 100 and -3 as 0, a
     * negative applied becomes 0, and serverTime keeps its first 64 characters. The sync time is
     * the device clock at this call, not serverTime. apply() updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    fun recordSnapshot(context: Context, receiptCount: Int, applied: Int, serverTime: String, contractMatch: Boolean) {
        // Going through applicationContext means the same preferences file is used whatever
        // Context the caller passes.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_LAST_RECEIPT_COUNT, receiptCount.coerceIn(0, EventCoordinationContractR615.MAX_REMOTE_AUTHORITY_RECEIPTS))
            .putInt(KEY_LAST_APPLIED, applied.coerceAtLeast(0))
            .putString(KEY_LAST_SERVER_TIME, serverTime.take(64))
            .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
            .putBoolean(KEY_CONTRACT_MATCH, contractMatch)
            .apply()
    }

    /**
     * "ok" is always true, even when nothing has been recorded yet, so it does not show whether a
     * sync ever happened.
     */
    fun snapshot(context: Context): JSONObject {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return JSONObject()
            .put("ok", true)
            .put("release", EventCoordinationContractR615.RELEASE)
            .put("contract_version", EventCoordinationContractR615.CONTRACT_VERSION)
            .put("observe_only", EventCoordinationContractR615.OBSERVE_ONLY)
            .put("business_action_enforcement", EventCoordinationContractR615.BUSINESS_ACTION_ENFORCEMENT)
            .put("server_authority_receipts", EventCoordinationContractR615.SERVER_AUTHORITY_RECEIPTS)
            .put("business_action_replay", EventCoordinationContractR615.BUSINESS_ACTION_REPLAY)
            .put("offline_business_action_replay", EventCoordinationContractR615.OFFLINE_BUSINESS_ACTION_REPLAY)
            .put("last_remote_receipt_count", p.getInt(KEY_LAST_RECEIPT_COUNT, 0))
            .put("last_applied_local_count", p.getInt(KEY_LAST_APPLIED, 0))
            .put("last_server_time", p.getString(KEY_LAST_SERVER_TIME, "") ?: "")
            .put("last_sync_at_ms", p.getLong(KEY_LAST_SYNC_AT, 0L))
            .put("contract_match", p.getBoolean(KEY_CONTRACT_MATCH, false))
            .put("retention_hours", EventCoordinationContractR615.RETENTION_HOURS)
            .put("raw_event_id_stored_server", EventCoordinationContractR615.RAW_EVENT_ID_STORED_SERVER)
            .put("raw_device_id_stored_server", EventCoordinationContractR615.RAW_DEVICE_ID_STORED_SERVER)
            .put("payload_stored_server", EventCoordinationContractR615.PAYLOAD_STORED_SERVER)
    }
}
