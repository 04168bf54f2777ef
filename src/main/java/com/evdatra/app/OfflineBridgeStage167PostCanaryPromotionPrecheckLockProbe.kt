/*
 * Builds a report-only gate record for a post-canary promotion precheck and saves it locally. run
 * reads boolean options into a checks object, turns each false check into a blocker string, and
 * adds five blockers that are always present. It then hashes checks, a constant precheck object
 * and the blockers with SHA-256. The hash is both a report field and the key under which the
 * serialized report goes to OfflineBridgeStore. Every permission flag in the output is a literal
 * false, so no option value can make the report allow promotion, release, delete or purge.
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
 * Holds only constants; each call of run builds its own objects and shares no mutable state with
 * other calls.
 */
object OfflineBridgeStage167PostCanaryPromotionPrecheckLockProbe {
    private const val STAGE = 167
    private const val STAGE_NAME = "OFFLINE_STAGE167_POST_CANARY_PROMOTION_PRECHECK_LOCKED_OFF"
    private const val PROOF_TYPE = "stage167_post_canary_promotion_precheck_lock_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or unparseable options all yield an empty object, so every check falls back
        // to its default; catching Throwable means no option text can make run fail at this step.
        val options = try {
            if (optionsJson == null || optionsJson.isBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) {
            JSONObject()
        }

        // Returns the option when it is a boolean or the string "true" or "false" in any case,
        // else the default, so a missing key or a number such as 1 gives the default.
        fun b(name: String, default: Boolean): Boolean = options.optBoolean(name, default)

        // Eight checks default to true: the build and tooling gates plus rollback and kill-switch
        // readiness. The other ten, covering owner, token, canary, metrics, budget, checksum and
        // purge gates, default to false, so empty options leave ten of the eighteen checks
        // failing.
        val checks = JSONObject()
            .put("stage137_to_166_rebuilt", b("stage137_to_166_rebuilt", true))
            .put("canary_exit_decision_dossier_present", b("canary_exit_decision_dossier_present", true))
            .put("canary_evidence_replay_present", b("canary_evidence_replay_present", true))
            .put("release_window_abort_lock_present", b("release_window_abort_lock_present", true))
            .put("sql_preflight_passed", b("sql_preflight_passed", true))
            .put("app_static_checker_passed", b("app_static_checker_passed", true))
            .put("vps_checker_passed", b("vps_checker_passed", false))
            .put("owner_go_explicit", b("owner_go_explicit", false))
            .put("owner_signature_verified", b("owner_signature_verified", false))
            .put("real_arm_token_verified", b("real_arm_token_verified", false))
            .put("canary_pass_verified", b("canary_pass_verified", false))
            .put("canary_exit_decision_allowed", b("canary_exit_decision_allowed", false))
            .put("post_canary_metrics_clean", b("post_canary_metrics_clean", false))
            .put("error_budget_clean", b("error_budget_clean", false))
            .put("receipt_readback_checksum_clean", b("receipt_readback_checksum_clean", false))
            .put("data_lfr_no_purge_verified", b("data_lfr_no_purge_verified", false))
            .put("rollback_ready", b("rollback_ready", true))
            .put("kill_switch_ready", b("kill_switch_ready", true))

        // Blocker order follows the key order of checks, and both checks.toString() and the
        // blocker list are part of the hashed text, so reordering the puts above changes the hash
        // for the same inputs.
        val blockers = JSONArray()
        val keys = checks.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Example: owner_go_explicit left false adds
            // POST_CANARY_PROMOTION_PRECHECK_GATE_MISSING_OWNER_GO_EXPLICIT; Locale.US keeps the
            // upper-casing of i the same whatever the device locale.
            if (!checks.optBoolean(key)) blockers.put("POST_CANARY_PROMOTION_PRECHECK_GATE_MISSING_" + key.uppercase(Locale.US))
        }
        // These five are added unconditionally, so blockers is never empty even when all eighteen
        // checks are true; with default options it holds fifteen entries, the ten derived ones
        // first.
        blockers.put("CANARY_PASS_CLAIM_LOCKED_BY_STAGE167")
            .put("PROMOTE_TO_PRODUCTION_LOCKED_BY_STAGE167")
            .put("PRODUCTION_RELEASE_LOCKED_BY_STAGE167")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE167")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE167")

        // Every value here is a constant, so the precheck block is identical on each call; ready
        // is true while allowed stays false whatever the checks say.
        val precheck = JSONObject()
            .put("mode", "POST_CANARY_PROMOTION_PRECHECK_DRY_RUN_REPORT_ONLY")
            .put("selected_path", "hold_for_explicit_owner_go_and_real_canary_pass")
            .put("promotion_precheck_ready", true)
            .put("promotion_precheck_allowed", false)
            .put("promote_to_production_allowed", false)
            .put("promote_to_production_started", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("actual_delete_allowed", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)

        // The three parts are joined through their toString forms; only checks and the blockers
        // derived from it vary, and created_at is not included, so the same options always give
        // the same 64-character hex hash.
        val proofHash = sha256(checks.toString() + precheck + blockers)
        // All top-level permission flags are literals that read neither checks nor precheck, and
        // ok is a literal true that does not reflect how many blockers exist.
        val out = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE167")
            .put("system_package_name", "ob167_sys.zip")
            .put("app_package_name", "ob167_app.zip")
            .put("sql_cumulative_name", "ob167_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 487)
            .put("app_version_name", "487.0-offline-stage167-post-canary-promotion-precheck-lock-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("post_canary_promotion_precheck_lock_active", true)
            .put("promotion_precheck_status", "PRECHECK_LOCKED_REPORT_ONLY")
            .put("checks", checks)
            .put("blockers", blockers)
            .put("post_canary_promotion_precheck", precheck)
            .put("post_canary_promotion_precheck_hash", proofHash)
            .put("promotion_precheck_allowed", false)
            .put("promote_to_production_allowed", false)
            .put("promote_to_production_started", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("canary_exit_allowed", false)
            .put("owner_go", false)
            .put("owner_signature_verified", false)
            .put("real_arm_token_issued", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "POST_CANARY_PROMOTION_PRECHECK_LOCKED_NO_CANARY_PASS_CLAIM_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())

        // The stored JSON is serialized before the two local_proof fields are added, so the saved
        // copy lacks them; identical options produce the same record key on every run, and an
        // exception from saveRecord propagates so the caller receives no report.
        store.saveRecord(PROOF_TYPE, proofHash, out.toString(), 0, 1, 1)
        return out.put("local_proof_saved", true).put("local_proof_key", proofHash)
    }

    /**
     * Formats each of the 32 digest bytes as two lowercase hex digits; a negative byte such as -1
     * prints as ff because the formatter treats Byte values as unsigned.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Creates a new formatter on each call because SimpleDateFormat is not thread-safe; the
     * literal Z suffix matches only because the time zone is set to UTC on the next line.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }
}
