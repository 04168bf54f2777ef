/*
 * Checks a write-engine policy record already stored on the device for one user, and offers a
 * refresh that does no network work and always returns a failed Result. verifiedPolicy reads the
 * record stored under RECORD, then checks the envelope fields: verification flag, stage, schema
 * version, user id and disarm flags. It then passes the nested rules object to validateRules. The
 * signed policy is returned only when every check passes; any failure yields null.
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
 * R617-FIX38 App verifier. App chỉ xác minh chính sách write-engine đã lưu an toàn trên thiết bị;
 * refresh luôn trả về FIX38_APP_VERSION_MISMATCH mà không gọi mạng.
 */
object UserPosProductionImportEnginePolicyR617Fix38 {
    /**
     * CONTRACT, ENGINE_CONTRACT, ACK_CONTRACT and MODE are compared with exact string equality in
     * validateRules, so changing any of them makes every previously stored policy fail.
     */
    const val CONTRACT = "yoren.pos.import.write_engine.fix38.v1"
    const val ENGINE_CONTRACT = "yoren.pos.import.production_engine.fix38.v1"
    const val ACK_CONTRACT = "yoren.pos.import.production_ack.fix38.v1"
    /**
     * verifiedPolicy requires the stored stage and schema_version to equal STAGE and
     * SCHEMA_VERSION.
     */
    const val STAGE = "R617-FIX38"
    const val RELEASE = "YOREN_APP_POS_PRODUCTION_IMPORT_ENGINE_POLICY_R617_FIX38"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val SCHEMA_VERSION = 38
    const val MODE = "PRODUCTION_WRITE_ENGINE_INSTALLED_HARD_DISARMED"
    const val ENDPOINT = "/api/app_local_pos_import_write_engine_fix38.php"
    /**
     * RECORD is the key that verifiedPolicy passes to the secure store.
     */
    const val RECORD = "fix38.pos.import.write.engine.policy"

    /**
     * Built on first access, with a 12 s connect, 30 s read and 45 s whole-call limit, and it does
     * not follow redirects.
     */
    private val http by lazy { OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build() }

    /**
     * refresh sets only ok and code, so userId and revision keep their defaults there.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")

    /**
     * Callers cannot get ok = true from this method, so anything that needs a usable policy has to
     * go through verifiedPolicy on a record that is already stored.
     */
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        // This build never fetches the policy; it always reports a version mismatch.
        Result(false, "FIX38_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val r = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // Several defaults make a missing key count as failure. A missing hard_disarmed reads as
        // false and is rejected. A missing production_endpoint_installed reads as true and is also
        // rejected.
        if (!r.optBoolean("verified") || r.optString("stage") != STAGE || r.optInt("schema_version") != SCHEMA_VERSION || r.optLong("user_id") != userId || !r.optBoolean("hard_disarmed") || r.optBoolean("production_endpoint_installed", true)) return null
        val policy = r.optJSONObject("signed_policy") ?: return null
        val rules = policy.optJSONObject("rules") ?: return null
        // The whole signed_policy object is returned, not just its rules, and only when
        // validateRules accepts the rules.
        return policy.takeIf { validateRules(rules) }
    }

    private fun validateRules(r: JSONObject): Boolean {
        if (r.optString("contract") != CONTRACT || r.optString("engine_contract") != ENGINE_CONTRACT || r.optString("ack_contract") != ACK_CONTRACT || r.optString("mode") != MODE) return false
        // Each listed flag must be present and true. optBoolean gives false for an absent key, so
        // leaving one out rejects the policy.
        listOf("engine_installed","hard_disarm_compile_time","hard_disarm_runtime_required","requires_fix37_live_certification","order_write_kernel_present","order_items_write_kernel_present","transaction_atomic","idempotency_precheck_required","idempotency_recheck_inside_transaction","exact_offline_origin_uuid_required","exact_server_device_id_sequence_required","exact_import_envelope_sha256_required","retry_reuses_exact_import_envelope","lost_ack_replay_from_core_order_identity","signed_ack_required","rollback_on_any_failure","untracked_stock_only","device_archive_independent").forEach { if (!r.optBoolean(it)) return false }
        // Each listed flag must be explicitly false. With a default of true, rules lacking
        // "transport_armed" read as true and return false.
        listOf("production_endpoint_installed","production_endpoint_can_invoke_engine","fix37_live_certification_verified","cash_settlement_mapping_certified","payment_record_write_enabled","inventory_write_enabled","side_effect_notifications_enabled","driver_side_effects_enabled","crm_side_effects_enabled","voucher_side_effects_enabled","server_order_write_enabled","server_business_write_enabled","production_import_enabled","automatic_production_sync_enabled","transport_armed","automatic_dispatch_enabled","authoritative_order_apply_enabled","history_collapse_enabled").forEach { if (r.optBoolean(it, true)) return false }
        // After all the flag checks pass, the result rests only on this exact mapping string.
        return r.optString("server_device_mapping") == "INSTALLATION_UUID_TO_YOREN_POS_OFFLINE_DEVICES_ID_BIGINT"
    }

    /**
     * All but three of these flags must be explicitly false. write_engine_installed,
     * write_engine_hard_disarmed and device_archive_independent must be explicitly true. In every
     * case the default is the failing value, so any absent key makes the check fail.
     */
    private fun safe(o: JSONObject): Boolean = !o.optBoolean("server_business_write_enabled", true) && !o.optBoolean("server_order_write_enabled", true) && !o.optBoolean("server_dispatch_enabled", true) && !o.optBoolean("generic_dispatch_enabled", true) && !o.optBoolean("production_import_enabled", true) && !o.optBoolean("automatic_production_sync_enabled", true) && !o.optBoolean("payment_reconciliation_enabled", true) && !o.optBoolean("voucher_offline_enabled", true) && !o.optBoolean("tracked_shared_stock_offline_enabled", true) && !o.optBoolean("transfer_auto_confirm_enabled", true) && !o.optBoolean("production_activation_enabled", true) && !o.optBoolean("transport_armed", true) && !o.optBoolean("automatic_dispatch_enabled", true) && !o.optBoolean("production_endpoint_installed", true) && !o.optBoolean("production_endpoint_can_invoke_engine", true) && o.optBoolean("write_engine_installed", false) && o.optBoolean("write_engine_hard_disarmed", false) && !o.optBoolean("fix37_live_certification_verified", true) && !o.optBoolean("cash_settlement_mapping_certified", true) && o.optBoolean("device_archive_independent", false)

    /**
     * Object keys are sorted before output and arrays keep their order, so {"b":1,"a":true} and
     * {"a":true,"b":1} both become {"a":true,"b":1}. Numbers and booleans print unquoted, and
     * every other value is quoted as a string.
     */
    private fun canonicalJson(v: Any?): String = when (v) { null, JSONObject.NULL -> "null"; is JSONObject -> v.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { "${JSONObject.quote(it)}:${canonicalJson(v.opt(it))}" }; is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonicalJson(v.opt(it)) }; is Number, is Boolean -> v.toString(); else -> JSONObject.quote(v.toString()) }
}
