/*
 * Reads a secure local record and returns its signed import-kernel policy only when every check
 * passes. The record must belong to the given user and match this stage and schema. Its
 * record-level flags and its nested rules must both describe a disarmed write engine, with every
 * production write path off. Validation is layered: verifiedPolicy checks the record fields first,
 * then validateRules checks the rules object. refresh does no network work and always reports a
 * version mismatch. safe repeats flag checks on any object, and canonicalJson serializes JSON
 * deterministically.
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
 * R617-FIX40 — consumer của kernel import offline POS.
 *
 * FIX40 chỉ verify policy signed và yêu cầu endpoint/transport disarmed.
 */
object UserPosCertifiedImportKernelPolicyR617Fix40 {
    const val STAGE = "R617-FIX40"
    const val RELEASE = "YOREN_APP_POS_CERTIFIED_IMPORT_KERNEL_POLICY_R617_FIX40"
    const val SCHEMA_VERSION = 40
    /**
     * Key under which the secure record is looked up in PosOfflineSecureDatabaseR617A3.
     */
    const val RECORD = "fix40.pos.certified.import.kernel.policy"
    const val POLICY_CONTRACT = "yoren.pos.import.kernel.fix40.v1"
    const val KERNEL_CONTRACT = "yoren.pos.import.certified_kernel.fix40.v1"
    const val ACK_CONTRACT = "yoren.pos.import.production_ack.fix40.v1"
    const val MODE = "CERTIFIED_FIX39_MAPPING_INTEGRATED_HARD_DISARMED"
    const val ENDPOINT = "/api/app_local_pos_import_kernel_fix40.php"
    const val EXPECTED_APP_VERSION_CODE = 670

    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val revision: String = ""
    )

    /**
     * Built lazily on first access. Redirects are disabled, so a 3xx response comes back as is
     * instead of being followed. The 45-second call timeout bounds the whole call, not just
     * connect or read.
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
     * Switches to the IO dispatcher but returns the mismatch result without touching context or
     * the network.
     */
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        Result(false, "FIX40_APP_VERSION_MISMATCH")
    }

    /**
     * Returns the whole signed_policy object, not just its rules, or null when the record is
     * missing or any check fails.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val appContext = context.applicationContext
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(appContext, RECORD) ?: return null
        // Required flags default to false and forbidden endpoint flags default to true, so a
        // missing key always rejects the record. A record stored for a different user id is
        // rejected too.
        if (!record.optBoolean("verified") ||
            record.optString("stage") != STAGE ||
            record.optInt("schema_version") != SCHEMA_VERSION ||
            record.optLong("user_id") != userId ||
            !record.optBoolean("fix39_mapping_certified") ||
            !record.optBoolean("write_engine_hard_disarmed") ||
            record.optBoolean("production_endpoint_installed", true) ||
            record.optBoolean("production_endpoint_can_invoke_kernel", true)
        ) return null
        val policy = record.optJSONObject("signed_policy") ?: return null
        val payload = policy.optJSONObject("rules") ?: return null
        // The rules object decides acceptance, but the caller receives the enclosing signed
        // policy.
        return policy.takeIf { validateRules(payload) }
    }

    /**
     * Every check compares exactly and returns false at the first failure, so rules are accepted
     * only when all checks pass.
     */
    private fun validateRules(r: JSONObject): Boolean {
        if (r.optString("contract") != KERNEL_CONTRACT ||
            r.optString("mode") != MODE ||
            r.optString("mapping_contract") != "yoren.pos.production_order_payment_mapping.fix39.v1"
        ) return false
        if (!r.optBoolean("fix38_placeholder_superseded")) return false
        // The FIX38 placeholder must be marked superseded and must also be explicitly
        // non-authoritative; an absent authoritative flag counts as authoritative.
        if (r.optBoolean("fix38_placeholder_authoritative", true)) return false
        if (!r.optBoolean("kernel_uses_fix39_mapping_plan")) return false
        if (r.optString("order_write_surface") != "ORDERS_ONLY" ||
            r.optString("order_items_write_surface") != "ORDER_ITEMS_ONLY" ||
            r.optString("payment_write_surface") != "ORDERS_PAYMENT_COLUMNS_ONLY"
        ) return false
        // A standalone payment table write or inventory write is refused even when its flag is
        // absent, because the default is true.
        if (r.optBoolean("standalone_payment_table_write", true) ||
            r.optBoolean("inventory_write_enabled", true) ||
            !r.optBoolean("untracked_stock_only")
        ) return false
        if (r.optString("order_item_price_column") != "unit_price" ||
            r.optBoolean("cash_tender_fabrication_allowed", true) ||
            r.optString("cash_received_amount_mapping") != "NULL_EXACT_TENDER_NOT_CAPTURED" ||
            r.optString("cash_change_amount_mapping") != "NULL_EXACT_CHANGE_NOT_CAPTURED"
        ) return false
        // Guarantees that must be explicitly present.
        for (k in listOf(
            "exact_fix12_idempotency_required",
            "precheck_then_for_update_recheck",
            "duplicate_key_race_exact_replay_only",
            "exact_import_envelope_hash_required",
            "product_rows_locked_and_rehashed",
            "transaction_atomic",
            "rollback_on_any_failure",
            "compile_time_hard_disarmed",
            "runtime_kill_switch_required",
            "device_archive_independent"
        )) {
            // The default false makes an absent guarantee fail validation.
            if (!r.optBoolean(k, false)) return false
        }
        // Capabilities that must be explicitly off; a missing flag counts as on.
        for (k in listOf(
            "fix37_live_certification_verified",
            "production_endpoint_installed",
            "production_endpoint_can_invoke_kernel",
            "server_order_write_enabled",
            "server_business_write_enabled",
            "production_import_enabled",
            "automatic_production_sync_enabled",
            "transport_armed",
            "automatic_dispatch_enabled",
            "authoritative_order_apply_enabled",
            "history_collapse_enabled"
        )) {
            if (r.optBoolean(k, true)) return false
        }
        // The acknowledgement contract is the last gate, checked only after every flag has passed.
        return r.optString("signed_ack_contract") == ACK_CONTRACT
    }

    /**
     * Seven capability flags must be explicitly false and three guarantees explicitly true.
     * Defaults are chosen so that any missing key makes the result false.
     */
    private fun safe(o: JSONObject): Boolean =
        !o.optBoolean("server_business_write_enabled", true) &&
            !o.optBoolean("server_order_write_enabled", true) &&
            !o.optBoolean("production_import_enabled", true) &&
            !o.optBoolean("transport_armed", true) &&
            !o.optBoolean("production_endpoint_installed", true) &&
            !o.optBoolean("production_endpoint_can_invoke_kernel", true) &&
            !o.optBoolean("fix37_live_certification_verified", true) &&
            o.optBoolean("fix39_mapping_certified", false) &&
            o.optBoolean("write_engine_hard_disarmed", false) &&
            o.optBoolean("device_archive_independent", false)

    /**
     * Object keys are sorted so equal content yields the same string regardless of insertion
     * order, while arrays keep their order. For example {"b":1,"a":[true,null]} becomes
     * {"a":[true,null],"b":1}. Values of other types are quoted through toString.
     */
    private fun canonicalJson(v: Any?): String = when (v) {
        // Kotlin null and the JSON null sentinel both render as the literal null.
        null, JSONObject.NULL -> "null"
        is JSONObject -> v.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { k ->
            JSONObject.quote(k) + ":" + canonicalJson(v.opt(k))
        }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonicalJson(v.opt(it)) }
        is String -> JSONObject.quote(v)
        is Number, is Boolean -> v.toString()
        else -> JSONObject.quote(v.toString())
    }
}
