/*
 * Assembles a fixed RC1 package descriptor that lists stages 114 to 120, stores it through
 * OfflineBridgeStore under its SHA-256 hash, and reads it back to check the stored hash. It
 * records that check with saveReadback and returns the same descriptor with the result added.
 * Every release, delete, canary and execution flag is a constant false, and release_blocked and
 * final_no_go are constant true.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * STAGE 120 - FINAL_RC1_PACKAGE
 *
 * Dong goi bang chung Stage114-120 thanh package RC1 cho owner review.
 *
 * Nguyen tac:
 * - LOCKED/OFF, report-only, dry-run only.
 * - Khong release, khong canary, khong owner GO that, khong ARM token that.
 */
object OfflineBridgeStage120FinalRc1PackageProbe {
    private const val STAGE = 120
    private const val STAGE_NAME = "OFFLINE_STAGE120_FINAL_RC1_PACKAGE_LOCKED_OFF"
    private const val DATA_TYPE = "stage120_final_rc1_package"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        val stages = JSONArray()
        // The range is inclusive, so included_rc_stages holds seven numbers, 114 through 120.
        for (s in 114..120) stages.put(s)

        val payload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("rc_name", "RC1")
            .put("stage_range", "STAGE23_TO_STAGE120")
            .put("system_package_name", "ob120_sys.zip")
            .put("app_package_name", "ob120_app.zip")
            .put("sql_cumulative_name", "ob120_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 440)
            .put("app_version_name", "440.0-offline-stage120-final-rc1-package-locked-off-r1")
            .put("app_db_version", 65)
            .put("included_rc_stages", stages)
            .put("runtime_state", "LOCKED/OFF")
            .put("rc1_complete", true)
            .put("ready_for_owner_review", true)
            .put("ready_for_real_release_branch", false)
            .put("next_stage_requires_explicit_confirmation", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("created_at_device", now)

        // Hashed and serialized before ok and local_readback_ok are added at the end, so neither
        // payloadHash nor the stored string contains those two keys.
        val payloadHash = sha256(payload.toString())
        // A fixed key, so every run writes and reads the same record.
        val recordId = DATA_TYPE
        store.putRecord(
            DATA_TYPE,
            recordId,
            "stage120_final_rc1_v1",
            payloadHash,
            payload.toString(),
            "stage120_final_rc1_batch",
            now
        )
        val readback = store.readOfflineRecord(DATA_TYPE, recordId)
        // True only when a record is returned and its payload_hash matches; otherwise the readback
        // is saved with the MISS label.
        val readbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        store.saveReadback(
            sha256("stage120_readback|$recordId|$payloadHash"),
            DATA_TYPE,
            recordId,
            payloadHash,
            readbackOk,
            readbackOk,
            if (readbackOk) "LOCAL_STAGE120_FINAL_RC1_READBACK_OK" else "LOCAL_STAGE120_FINAL_RC1_READBACK_MISS",
            nowIso()
        )
        // put changes and returns the same payload object, so the caller gets the stored fields
        // plus these two keys.
        return payload.put("ok", true).put("local_readback_ok", readbackOk)
    }

    /**
     * Produces UTC timestamps at whole-second resolution with a literal Z suffix, using a new
     * formatter on every call.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Two lowercase hex digits per byte give a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
