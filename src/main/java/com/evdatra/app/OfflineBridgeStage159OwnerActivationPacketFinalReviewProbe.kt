/*
 * Builds a report-only owner activation review record from caller-supplied boolean options, hashes
 * it and stores it locally. run parses the options, fills twenty named checks and turns each false
 * check into a blocker code. It then appends four blockers that are always present, so the blocker
 * list is never empty. Checks and blockers are wrapped in a packet whose SHA-256 hex digest is
 * both the saved record's key and a field of the returned report. Every release, delete, purge and
 * token flag is a fixed value that no option can change.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stage159 OFFLINE_STAGE159_OWNER_ACTIVATION_PACKET_FINAL_REVIEW_LOCKED_OFF
 * report-only owner activation packet final review gate.
 * No token, no production, no delete, no purge.
 */
object OfflineBridgeStage159OwnerActivationPacketFinalReviewProbe {
    private const val PROOF_TYPE = "stage159_owner_activation_packet_final_review_locked_off"
    private const val STAGE = 159
    private const val STAGE_NAME = "OFFLINE_STAGE159_OWNER_ACTIVATION_PACKET_FINAL_REVIEW_LOCKED_OFF"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or unparsable options all become an empty object, so every check takes its
        // default; option keys not named below are ignored.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        // Six checks default to true and fourteen to false, so with no options fourteen checks
        // fail.
        val checks = JSONObject()
            .put("stage137_to_158_rebuilt", options.optBoolean("stage137_to_158_rebuilt", true))
            .put("stage158_rehearsal_done", options.optBoolean("stage158_rehearsal_done", true))
            .put("preflight_freeze_active", options.optBoolean("preflight_freeze_active", true))
            .put("evidence_pack_hash_present", options.optBoolean("evidence_pack_hash_present", true))
            .put("sql_preflight_passed", options.optBoolean("sql_preflight_passed", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("vps_checker_passed", options.optBoolean("vps_checker_passed", false))
            .put("owner_identity_verified", options.optBoolean("owner_identity_verified", false))
            .put("owner_nonce_present", options.optBoolean("owner_nonce_present", false))
            .put("owner_phrase_present", options.optBoolean("owner_phrase_present", false))
            .put("owner_packet_hash_matched", options.optBoolean("owner_packet_hash_matched", false))
            .put("owner_signature_verified", options.optBoolean("owner_signature_verified", false))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("real_arm_token_issued", options.optBoolean("real_arm_token_issued", false))
            .put("canary_pass_verified", options.optBoolean("canary_pass_verified", false))
            .put("clean_metrics_verified", options.optBoolean("clean_metrics_verified", false))
            .put("receipt_readback_checksum_ok", options.optBoolean("receipt_readback_checksum_ok", false))
            .put("data_lfr_eligible", options.optBoolean("data_lfr_eligible", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))
        val blockers = JSONArray()
        val it = checks.keys()
        // Each false check becomes a blocker named after its key, uppercased with Locale.US so the
        // text does not vary with device language; vps_checker_passed yields
        // OWNER_ACTIVATION_PACKET_REVIEW_MISSING_VPS_CHECKER_PASSED.
        while (it.hasNext()) { val k = it.next(); if (!checks.optBoolean(k)) blockers.put("OWNER_ACTIVATION_PACKET_REVIEW_MISSING_${k.uppercase(Locale.US)}") }
        // These four are appended on every run: with all options true the list still holds four
        // entries, and with no options it holds 14 + 4 = 18.
        blockers.put("REAL_ARM_TOKEN_NOT_ISSUED_BY_STAGE159")
            .put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE159")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE159")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE159")
        // The packet has no timestamp, so identical options give an identical hash; its allow
        // flags stay false even if an option such as real_arm_token_issued is passed as true.
        val packet = JSONObject().put("stage", STAGE).put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE159").put("checks", checks).put("blockers", blockers)
            .put("owner_review_status", "READY_FOR_OWNER_REVIEW_LOCKED_REPORT_ONLY")
            .put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false).put("real_arm_token_issued", false)
            .put("release_blocked", true).put("final_no_go", true)
        // The hash covers the packet's JSON text, so any change to a check value, a blocker or the
        // key order changes it.
        val packetHash = sha256(packet.toString())
        // The same checks and blockers objects are nested both here and inside the packet.
        val out = JSONObject().put("ok", true).put("stage", STAGE).put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE159").put("system_package_name", "ob159_sys.zip").put("app_package_name", "ob159_app.zip")
            .put("sql_cumulative_name", "ob159_cumulative.sql").put("sql_file_count", 1)
            .put("app_version_code", 479).put("app_version_name", "479.0-offline-stage159-owner-activation-packet-final-review-locked-off-r1")
            .put("app_db_version", 80).put("runtime_state", "LOCKED/OFF")
            .put("owner_activation_packet_final_review_active", true)
            .put("owner_review_status", "READY_FOR_OWNER_REVIEW_LOCKED_REPORT_ONLY")
            .put("checks", checks).put("blockers", blockers)
            .put("owner_activation_packet_hash", packetHash).put("owner_activation_packet", packet)
            .put("full_production_automation_ready", false).put("production_release_allowed", false)
            .put("production_release_started", false).put("actual_delete", false).put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false).put("server_mutation_allowed", false).put("owner_go", false)
            .put("owner_signature_verified", false).put("real_arm_token_issued", false).put("canary_pass_verified", false)
            .put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false)
            .put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true)
            .put("safety_verdict", "OWNER_ACTIVATION_PACKET_READY_FOR_REVIEW_NO_TOKEN_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())
        // The record is saved before local_proof_saved and local_proof_key are added, so the
        // stored JSON lacks those two fields while the returned object has them.
        store.saveRecord(PROOF_TYPE, packetHash, out.toString(), 0, 1, 1)
        return out.put("local_proof_saved", true).put("local_proof_key", packetHash)
    }
    /**
     * A new formatter is built on each call with its zone set to UTC, which keeps the literal Z
     * suffix correct; the time has millisecond precision.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Each digest byte prints as two lowercase hex digits, a byte of -1 becoming ff, for 64
     * characters in all.
     */
    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
