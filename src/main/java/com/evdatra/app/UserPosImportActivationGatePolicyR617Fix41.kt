/*
 * Decides whether a policy record kept on the device can be used, checking that it belongs to the
 * given user, matches the fixed stage, schema, version and contract values, and keeps every
 * activation and write switch off. verifiedPolicy reads the record named RECORD through
 * PosOfflineSecureDatabaseR617A3.readSecureJson and checks the record's own flags. It then passes
 * the nested rules to validateRules and the signed policy to safe. Any failed check returns null
 * rather than an error. refresh does no network work and returns a fixed failure Result.
 */
package com.evdatra.app

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * R617 Fix41 — versioned app activation-gate preconditions.
 *
 * A stored policy is accepted only when it matches the exact version and
 * evidence contracts and keeps every activation, issuance and write switch off.
 */
object UserPosImportActivationGatePolicyR617Fix41 {
    const val ENDPOINT = "/api/app_local_pos_import_activation_gate_fix41.php"
    const val RECORD = "fix41.pos.import.activation.gate.policy"
    const val STAGE = "R617-FIX41"
    const val RELEASE = "YOREN_APP_POS_IMPORT_ACTIVATION_GATE_POLICY_R617_FIX41"
    const val POLICY_CONTRACT = "yoren.pos.import.activation_preconditions.fix41.v1"
    const val GATE_CONTRACT = "yoren.pos.import.activation_gate.fix41.v1"
    const val EVIDENCE_CONTRACT = "yoren.pos.import.live_certification.evidence.fix41.v1"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val SCHEMA_VERSION = 41
    const val MODE = "ACTIVATION_PRECONDITIONS_ONLY_NO_ACTIVATION"

    /**
     * The client is built on first use. It does not follow redirects, so a 3xx response comes back
     * unchanged, and callTimeout caps the whole call at 45 seconds, connect and read included.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * On failure, userId, evidenceStatus and blockerCount keep their defaults of 0, empty and 0.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val evidenceStatus: String = "",
        val blockerCount: Int = 0
    )

    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        // This build never fetches the policy; it always reports a version mismatch.
        return@withContext Result(false, "FIX41_APP_VERSION_MISMATCH")
    }

    /**
     * Returns the nested signed_policy object only when the record, its rules and the policy all
     * pass; a missing record, a missing nested object or any mismatch gives null.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(
            context.applicationContext,
            RECORD
        ) ?: return null
        // The two flags that must be false default to true here, so a record without
        // activation_ready is rejected. A record saved for user 5 and read for user 7 also returns
        // null.
        if (!record.optBoolean("verified") || record.optString("stage") != STAGE ||
            record.optInt("schema_version") != SCHEMA_VERSION || record.optLong("user_id") != userId ||
            record.optBoolean("server_verified_live_certification", true) ||
            record.optBoolean("activation_ready", true)
        ) return null
        val policy = record.optJSONObject("signed_policy") ?: return null
        val rules = policy.optJSONObject("rules") ?: return null
        // Both checks must pass; the rules are checked first, then the policy's own switches.
        if (!validateRules(rules) || !safe(policy)) return null
        return policy
    }

    private fun validateRules(rules: JSONObject): Boolean {
        // optInt gives 0 for a missing key, so rules without required_app_version_code fail
        // against 670.
        if (rules.optString("contract") != GATE_CONTRACT || rules.optString("mode") != MODE ||
            rules.optInt("required_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            rules.optString("required_fix37_report_contract") != "yoren.pos.import.certification.report.fix37.v1" ||
            rules.optString("required_fix37_result") != "PASS" ||
            rules.optInt("required_fix37_step_count") != 4 ||
            rules.optString("required_fix40_policy_contract") != "yoren.pos.import.kernel.fix40.v1" ||
            rules.optString("required_fix40_kernel_contract") != "yoren.pos.import.certified_kernel.fix40.v1"
        ) return false
        val trueKeys = listOf(
            "full_fix37_report_required_for_future_server_verification",
            "four_signed_fix36_receipts_required_for_future_server_verification",
            "receipt_signature_verification_required", "receipt_lease_pinned_key_binding_required",
            "report_hash_exact_required", "kernel_revision_exact_required",
            "device_mapping_exact_required", "store_binding_exact_required",
            "server_verified_live_certification_required_before_activation",
            "local_declaration_is_not_server_verification",
            "fix40_kernel_hard_disarm_required",
            "new_release_required_to_remove_fix40_hard_disarm",
            "device_archive_independent"
        )
        // Each key must be present and true; a missing key defaults to false and rejects the
        // rules.
        if (trueKeys.any { !rules.optBoolean(it, false) }) return false
        val falseKeys = listOf(
            "evidence_upload_endpoint_installed", "activation_token_issuance_enabled",
            "activation_endpoint_installed", "server_order_write_enabled",
            "server_business_write_enabled", "production_import_enabled",
            "automatic_production_sync_enabled", "transport_armed",
            "automatic_dispatch_enabled", "authoritative_order_apply_enabled",
            "history_collapse_enabled"
        )
        // Each key must be present and false; a missing key defaults to true and rejects the
        // rules.
        if (falseKeys.any { rules.optBoolean(it, true) }) return false
        val boundFields = rules.optJSONArray("evidence_binding_fields") ?: return false
        // Collecting into a set ignores order and duplicates. optString also turns non-string
        // elements into text.
        val fields = (0 until boundFields.length()).map { boundFields.optString(it) }.toSet()
        val required = listOf(
            "user_id", "installation_id", "server_device_id", "store_id", "app_version_code",
            "cert_run_uuid", "cert_report_sha256", "operation_uuid", "device_sequence",
            "import_envelope_sha256", "fix40_kernel_revision"
        )
        // Extra fields are allowed, but all eleven names must appear; ten of eleven fails.
        return fields.containsAll(required)
    }

    /**
     * Nine switches must be explicitly false and device_archive_independent explicitly true; any
     * absent key makes this false.
     */
    private fun safe(policy: JSONObject): Boolean =
        !policy.optBoolean("activation_ready", true) &&
            !policy.optBoolean("server_verified_live_certification", true) &&
            !policy.optBoolean("evidence_upload_endpoint_installed", true) &&
            !policy.optBoolean("activation_token_issuance_enabled", true) &&
            !policy.optBoolean("activation_endpoint_installed", true) &&
            !policy.optBoolean("server_business_write_enabled", true) &&
            !policy.optBoolean("server_order_write_enabled", true) &&
            !policy.optBoolean("production_import_enabled", true) &&
            !policy.optBoolean("transport_armed", true) &&
            policy.optBoolean("device_archive_independent", false)

    /**
     * Builds the same string for equal JSON whatever the key insertion order. It sorts object keys
     * and recurses into values, so {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") {
            canonicalJson(value.opt(it))
        }
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(
            separator = ",", prefix = "{", postfix = "}"
        ) { key ->
            "${JSONObject.quote(key)}:${canonicalJson(value.opt(key))}"
        }
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}
