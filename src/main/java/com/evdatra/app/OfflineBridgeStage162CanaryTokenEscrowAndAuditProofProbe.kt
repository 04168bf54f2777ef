/*
 * Builds a report-only escrow audit record for a canary token. Caller options are read into
 * boolean checks, and each false check becomes a blocker ahead of seven fixed blockers. A dry-run
 * escrow description with constant fields is hashed together with the checks and blockers, and the
 * hash keys the record saved through OfflineBridgeStore. The returned object carries that key, and
 * every release, issue, start, delete and purge flag in it is a literal false.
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

// ===== OFFLINE-STAGE162 CANARY TOKEN ESCROW AND AUDIT PROOF / LOCKED OFF =====
object OfflineBridgeStage162CanaryTokenEscrowAndAuditProofProbe {
    private const val STAGE = 162
    private const val STAGE_NAME = "OFFLINE_STAGE162_CANARY_TOKEN_ESCROW_AND_AUDIT_PROOF_LOCKED_OFF"
    /**
     * Record type for saveRecord; the escrow audit hash is the record key.
     */
    private const val PROOF_TYPE = "stage162_canary_token_escrow_and_audit_proof_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A missing, blank or non-object input yields an empty object instead of an exception, so
        // every check below uses its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrNull() ?: JSONObject()
        // Absent options take the defaults shown. Seven are true: the first five plus
        // escrow_secret_material_absent and plaintext_token_not_persisted. The remaining twelve
        // are false, so empty options fail those twelve.
        val checks = JSONObject()
            .put("stage137_to_161_rebuilt", options.optBoolean("stage137_to_161_rebuilt", true))
            .put("controlled_token_issuance_lock_present", options.optBoolean("controlled_token_issuance_lock_present", true))
            .put("canary_start_final_gate_present", options.optBoolean("canary_start_final_gate_present", true))
            .put("sql_preflight_passed", options.optBoolean("sql_preflight_passed", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("vps_checker_passed", options.optBoolean("vps_checker_passed", false))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("owner_signature_verified", options.optBoolean("owner_signature_verified", false))
            .put("token_request_unique", options.optBoolean("token_request_unique", false))
            .put("one_time_token_unused", options.optBoolean("one_time_token_unused", false))
            .put("token_scope_canary_only", options.optBoolean("token_scope_canary_only", false))
            .put("escrow_hash_envelope_present", options.optBoolean("escrow_hash_envelope_present", false))
            .put("escrow_secret_material_absent", options.optBoolean("escrow_secret_material_absent", true))
            .put("plaintext_token_not_persisted", options.optBoolean("plaintext_token_not_persisted", true))
            .put("escrow_release_authorized", options.optBoolean("escrow_release_authorized", false))
            .put("canary_scope_verified", options.optBoolean("canary_scope_verified", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))
            .put("clean_metrics_verified", options.optBoolean("clean_metrics_verified", false))

        val blockers = JSONArray()
        // Produces one blocker per false check in serialized key order, uppercased with Locale.US;
        // rollback_ready=false gives TOKEN_ESCROW_GATE_MISSING_ROLLBACK_READY.
        checks.keys().forEach { key -> if (!checks.optBoolean(key)) blockers.put("TOKEN_ESCROW_GATE_MISSING_${key.uppercase(Locale.US)}") }
        // These seven are appended whatever the checks say, so default options produce 12 + 7 = 19
        // blockers, and even all-true options still leave seven.
        blockers
            .put("REAL_TOKEN_ESCROW_RELEASE_LOCKED_BY_STAGE162")
            .put("REAL_TOKEN_ISSUANCE_LOCKED_BY_STAGE162")
            .put("OWNER_GO_NOT_ACCEPTED_BY_SQL_IMPORT")
            .put("CANARY_EXECUTION_LOCKED_BY_STAGE162")
            .put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE162")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE162")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE162")

        // All fields are literals. hash_envelope_present is true here even when the
        // escrow_hash_envelope_present check is false.
        val escrowProof = JSONObject()
            .put("escrow_mode", "HASH_ENVELOPE_DRY_RUN_ONLY")
            .put("token_scope", "CANARY_ONLY")
            .put("hash_envelope_present", true)
            .put("real_token_material_present", false)
            .put("token_plaintext_persisted", false)
            .put("real_token_issued", false)
            .put("escrow_release_allowed", false)
        // Hashes the compact JSON text of checks, escrow proof and blockers in that order. The
        // timestamp is not included, so the key repeats for repeated identical options, and
        // reordering the concatenation changes every key.
        val auditHash = sha256(checks.toString() + escrowProof + blockers)
        // The output flags are constants rather than results of the checks; options reach the
        // output only through checks, blockers and the audit hash.
        val out = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE162")
            .put("system_package_name", "ob162_sys.zip")
            .put("app_package_name", "ob162_app.zip")
            .put("sql_cumulative_name", "ob162_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 482)
            .put("app_version_name", "482.0-offline-stage162-canary-token-escrow-audit-proof-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("canary_token_escrow_and_audit_proof_active", true)
            .put("token_escrow_status", "ESCROW_PROOF_LOCKED_REPORT_ONLY")
            .put("checks", checks)
            .put("blockers", blockers)
            .put("escrow_proof", escrowProof)
            .put("escrow_audit_hash", auditHash)
            .put("token_plaintext_persisted", false)
            .put("token_secret_material_present", false)
            .put("escrow_release_allowed", false)
            .put("real_arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("controlled_canary_started", false)
            .put("controlled_canary_live", false)
            .put("full_production_automation_ready", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("owner_go", false)
            .put("owner_signature_verified", false)
            .put("canary_pass_verified", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "TOKEN_ESCROW_AUDIT_READY_NO_REAL_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())
        // Saves the report before the two local_proof fields are added, so the stored copy never
        // contains them.
        store.saveRecord(PROOF_TYPE, auditHash, out.toString(), 0, 1, 1)
        // Set only after saveRecord returns, because any exception from it leaves run without a
        // result.
        return out.put("local_proof_saved", true).put("local_proof_key", auditHash)
    }

    private fun nowIso(): String {
        // A new formatter is made per call since SimpleDateFormat instances carry mutable state.
        // The output has millisecond precision and a literal Z.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // Forces UTC so the literal Z suffix matches the printed time.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte. %02x on a Byte treats it as
     * unsigned, so -1 becomes ff and 10 becomes 0a.
     */
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
// ===== END OFFLINE-STAGE162 CANARY TOKEN ESCROW AND AUDIT PROOF / LOCKED OFF =====
