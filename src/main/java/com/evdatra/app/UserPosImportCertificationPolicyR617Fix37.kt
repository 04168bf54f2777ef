/*
 * Decides whether a locally stored, signed certification policy may be used for a given user.
 * verifiedPolicy reads the record through PosOfflineSecureDatabaseR617A3 and checks its envelope
 * fields against this object's stage, schema version and the caller's user id. It then hands the
 * nested rules to validateRules, which demands exact contract strings, an exact step order and
 * every listed capability flag switched off. refresh does no network work and returns a fixed
 * failure, so the lazily built client is never created on that path.
 */
package com.evdatra.app

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object UserPosImportCertificationPolicyR617Fix37 {
    const val SCHEMA_VERSION = 37
    const val STAGE = "R617-FIX37"
    const val RELEASE = "YOREN_APP_POS_IMPORT_CERTIFICATION_POLICY_R617_FIX37"
    const val CONTRACT = "yoren.pos.import.certification.fix37.v1"
    const val MODE = "MANUAL_E2E_DRY_RUN_CERTIFICATION_ONLY"
    const val RECORD = "fix37.pos.import.certification.policy"
    const val ENDPOINT = "/api/app_local_pos_import_certification_fix37.php"
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * Built only on first access; redirects are refused, and each call is capped at 45 seconds
     * overall even when the connect and read limits are not reached.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * ok and code carry the outcome, while userId and revision fall back to 0 and an empty string
     * when a result has neither.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")

    // This build never fetches a policy; it always reports an app version mismatch.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX37_APP_VERSION_MISMATCH")
    }

    /**
     * Returns the whole signed_policy object, not just its rules, and only after every check
     * passes; a missing record or any mismatch yields null rather than an exception.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // auto_run defaults to true when absent, so the stored record must explicitly hold false.
        // A record saved for user 5 returns null when queried for user 6.
        if (!record.optBoolean("verified") || record.optString("stage") != STAGE || record.optInt("schema_version") != SCHEMA_VERSION || record.optLong("user_id") != userId || !record.optBoolean("manual_only") || record.optBoolean("auto_run", true)) return null
        val policy = record.optJSONObject("signed_policy") ?: return null
        val rules = policy.optJSONObject("rules") ?: return null
        return policy.takeIf { validateRules(rules) }
    }

    private fun validateRules(r: JSONObject): Boolean {
        // Required flags default to false and provisioning_auto_run defaults to true, so a missing
        // key always fails. max_candidate_count must be exactly 1, and all three fix36 contract
        // strings must match exactly.
        if (r.optString("contract") != CONTRACT || r.optString("mode") != MODE || r.optString("fix36_policy_contract") != "yoren.pos.import.sandbox.fix36.v1" || r.optString("fix36_request_contract") != "yoren.pos.import.dry_run.request.fix36.v1" || r.optString("fix36_receipt_contract") != "yoren.pos.import.dry_run.receipt.fix36.v1" || !r.optBoolean("manual_certification_enabled") || !r.optBoolean("explicit_user_action_required") || r.optBoolean("provisioning_auto_run", true) || r.optInt("max_candidate_count") != 1 || r.optString("selection") != "DEVICE_SEQUENCE_ASC") return false
        val steps = r.optJSONArray("steps") ?: return false
        // optString yields an empty string for a missing entry and the text form for a non-string
        // one, so neither can match a step name.
        val stepList = (0 until steps.length()).map { steps.optString(it) }
        // The comparison is ordered and length-exact: the same four steps in another order, or
        // with a fifth step appended, fail.
        if (stepList != listOf("BASELINE_SIGNED_VALIDATION", "EXACT_REPLAY_SAME_REQUEST", "LOST_RESPONSE_RETRY_SAME_REQUEST", "TAMPER_HASH_REJECT")) return false
        val positives = r.optJSONArray("positive_results") ?: return false
        val positiveResults = (0 until positives.length()).map { positives.optString(it) }
        // The set comparison ignores order and duplicates, so ["REPLAY_EXACT","VALID","VALID"]
        // passes, while any third distinct value fails.
        if (positiveResults.toSet() != setOf("VALID", "REPLAY_EXACT")) return false
        if (!r.optBoolean("exact_replay_same_request_uuid", false) || !r.optBoolean("exact_replay_same_import_envelope_sha256", false) || !r.optBoolean("lost_response_discards_first_response", false) || !r.optBoolean("lost_response_retry_same_request_uuid", false) || !r.optBoolean("lost_response_retry_same_import_envelope_sha256", false) || !r.optBoolean("tamper_probe_changes_total_without_rehash", false) || r.optString("tamper_probe_expected_result") != "REJECT" || !r.optBoolean("signed_receipt_required_for_observed_steps", false) || !r.optBoolean("lease_pinned_signature_required", false) || !r.optBoolean("server_device_id_stability_required", false) || !r.optBoolean("local_ack_state_must_not_change", false) || !r.optBoolean("local_history_must_not_change", false) || !r.optBoolean("certification_evidence_local_encrypted", false) || !r.optBoolean("dry_run_only", false) || !r.optBoolean("device_archive_independent", false)) return false
        // Each default here is true, so every key must be present and explicitly false for the
        // rules to pass.
        return !r.optBoolean("server_order_write_enabled", true) &&
            !r.optBoolean("server_business_write_enabled", true) &&
            !r.optBoolean("production_import_enabled", true) &&
            !r.optBoolean("automatic_production_sync_enabled", true) &&
            !r.optBoolean("transport_armed", true) &&
            !r.optBoolean("automatic_dispatch_enabled", true) &&
            !r.optBoolean("authoritative_order_apply_enabled", true) &&
            !r.optBoolean("history_collapse_enabled", true) &&
            !r.optBoolean("certification_mutates_fix35_ack", true)
    }

    /**
     * True only when each capability flag is present and false, certification_manual_enabled is
     * true, certification_mode equals MODE, and device_archive_independent is true.
     */
    private fun safe(m: JSONObject) : Boolean {
        // Returns its receiver unchanged, so wrapping a check in it does not alter the result.
        fun Boolean.passThrough()=this
        return m.optBoolean("server_business_write_enabled", true).not().passThrough() && m.optBoolean("server_dispatch_enabled", true).not().passThrough() && m.optBoolean("generic_dispatch_enabled", true).not().passThrough() && m.optBoolean("production_import_enabled", true).not().passThrough() && m.optBoolean("automatic_production_sync_enabled", true).not().passThrough() && m.optBoolean("payment_reconciliation_enabled", true).not().passThrough() && m.optBoolean("voucher_offline_enabled", true).not().passThrough() && m.optBoolean("tracked_shared_stock_offline_enabled", true).not().passThrough() && m.optBoolean("transfer_auto_confirm_enabled", true).not().passThrough() && m.optBoolean("production_activation_enabled", true).not().passThrough() && m.optBoolean("transport_armed", true).not().passThrough() && m.optBoolean("automatic_dispatch_enabled", true).not().passThrough() && m.optBoolean("certification_auto_run", true).not().passThrough() && m.optBoolean("certification_manual_enabled", false) && m.optString("certification_mode")==MODE && m.optBoolean("device_archive_independent", false)
    }

    /**
     * Produces deterministic text by sorting object keys at every depth, so {"b":1,"a":true}
     * becomes {"a":true,"b":1}. Array order is kept, and numbers and booleans use their toString
     * form.
     */
    private fun canonicalJson(v:Any?):String=when(v){null,JSONObject.NULL->"null";is JSONObject->v.keys().asSequence().toList().sorted().joinToString(",","{","}"){k->"${canonicalQuote(k)}:${canonicalJson(v.opt(k))}"};is JSONArray->(0 until v.length()).joinToString(",","[","]"){canonicalJson(v.opt(it))};is Number,is Boolean->v.toString();else->canonicalQuote(v.toString())}
    /**
     * JSONObject.quote escapes "/" as "\/"; the replace restores plain slashes in the output.
     */
    private fun canonicalQuote(value:String):String=JSONObject.quote(value).replace("\\/","/")
}
