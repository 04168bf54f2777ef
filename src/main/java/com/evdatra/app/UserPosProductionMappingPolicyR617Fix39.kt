/*
 * Checks a policy record kept in the secure offline database and hands back its signed policy only
 * when the record and its rules match one fixed, write-disarmed cash mapping. verifiedPolicy reads
 * the record stored under RECORD and checks its stage, schema version, user and gate flags. It
 * then passes the nested rules object to validateRules, which compares every rule field against an
 * exact expected value. Any missing or mismatched field turns the result into null, and no state
 * is kept between calls.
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
 * R617-FIX39 production order/payment mapping policy.
 *
 * Validates the locally stored signed mapping policy; [refresh] always reports an app version mismatch.
 */
object UserPosProductionMappingPolicyR617Fix39 {
    /**
     * verifiedPolicy compares STAGE and SCHEMA_VERSION against the stored record, while
     * validateRules compares MAPPING_CONTRACT and MODE against the nested rules object.
     */
    const val STAGE = "R617-FIX39"
    const val SCHEMA_VERSION = 39
    const val EXPECTED_APP_VERSION_CODE = 670
    const val MAPPING_CONTRACT = "yoren.pos.production_order_payment_mapping.fix39.v1"
    const val POLICY_CONTRACT  = "yoren.pos.production_mapping.fix39.v1"
    const val FIXTURE_CONTRACT = "yoren.pos.production_mapping.fixture.fix39.v1"
    const val MODE = "EXACT_SCHEMA_SOURCE_CERTIFIED_WRITE_MAPPING_STILL_HARD_DISARMED"
    const val ENDPOINT = "/api/app_local_pos_order_payment_mapping_fix39.php"
    /**
     * RECORD is the key that verifiedPolicy passes to readSecureJson to find the stored policy
     * record.
     */
    const val RECORD = "fix39.pos.production.mapping.policy"
    const val RELEASE = "YOREN_APP_POS_PRODUCTION_MAPPING_POLICY_R617_FIX39"
    /**
     * When a caller gives only ok and code, userId defaults to 0 and revision to an empty string.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX39_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        // A missing record ends the lookup with null before any field is checked.
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // optBoolean returns false for an absent key, so a record without "verified" or either
        // certification flag is rejected. production_endpoint_installed defaults to true, so only
        // an explicit false passes. optInt gives 0 for a missing schema_version, which never
        // equals 39.
        if (!record.optBoolean("verified") || record.optString("stage") != STAGE ||
            record.optInt("schema_version") != SCHEMA_VERSION ||
            record.optLong("user_id") != userId ||
            !record.optBoolean("cash_settlement_mapping_certified") ||
            !record.optBoolean("write_engine_hard_disarmed") ||
            record.optBoolean("production_endpoint_installed", true)) return null
        // optJSONObject yields null for an absent or non-object value, so signed_policy must be an
        // object.
        val policy = record.optJSONObject("signed_policy") ?: return null
        // The rules object has to sit inside signed_policy.
        val rules = policy.optJSONObject("rules") ?: return null
        // On success the whole signed_policy object is returned, not only its rules.
        return policy.takeIf { validateRules(rules) }
    }

    /**
     * Returns true only when every rule field holds its exact expected value.
     */
    private fun validateRules(rules: JSONObject): Boolean {
        // optString returns an empty string for a missing key, and none of the expected literals
        // is empty, so an absent string rule fails. Each boolean here defaults to true, so a
        // missing key counts as enabled and rejects the rules. For example, if transport_armed is
        // absent, optBoolean gives true and the method returns false.
        if (rules.optString("contract") != MAPPING_CONTRACT || rules.optString("mode") != MODE ||
            !rules.optBoolean("cash_settlement_mapping_certified") ||
            rules.optBoolean("standalone_payments_table_required", true) ||
            rules.optString("payment_state_authority") != "ORDERS_PAYMENT_COLUMNS" ||
            rules.optString("order_status") != "pending" ||
            rules.optString("workflow_status") != "new" ||
            rules.optString("order_channel") != "pos" ||
            rules.optString("payment_method") != "cash" ||
            rules.optString("payment_status") != "paid" ||
            rules.optString("amount_paid") != "EXACT_TOTAL" ||
            rules.optString("amount_due") != "0.00" ||
            rules.optString("cash_received_amount") != "NULL_EXACT_TENDER_NOT_CAPTURED_BY_FIX31" ||
            rules.optString("cash_change_amount") != "NULL_EXACT_CHANGE_NOT_CAPTURED_BY_FIX31" ||
            rules.optString("paid_at") != "LEASE_WINDOW_VALIDATED_LOCAL_CREATED_TIME" ||
            rules.optString("confirmed_at") != "LEASE_WINDOW_VALIDATED_LOCAL_CREATED_TIME" ||
            rules.optString("order_items_unit_price_column") != "unit_price" ||
            rules.optString("order_items_cost_unit_snapshot") != "SERVER_COST_PRICE_AFTER_EXACT_FIX18_PAYLOAD_HASH_MATCH" ||
            rules.optBoolean("fix38_placeholder_price_column_authoritative", true) ||
            rules.optBoolean("transaction_fixture_write_enabled", true) ||
            rules.optBoolean("fix37_live_certification_verified", true) ||
            rules.optBoolean("production_endpoint_installed", true) ||
            rules.optBoolean("production_import_enabled", true) ||
            rules.optBoolean("server_order_write_enabled", true) ||
            rules.optBoolean("server_business_write_enabled", true) ||
            rules.optBoolean("transport_armed", true) ||
            rules.optBoolean("automatic_dispatch_enabled", true) ||
            rules.optBoolean("authoritative_order_apply_enabled", true) ||
            rules.optBoolean("history_collapse_enabled", true) ||
            rules.optBoolean("inventory_write_enabled", true)) return false
        // These six requirement flags default to false, so each one must be present and explicitly
        // true. If even one is missing, the forEach returns false from validateRules.
        listOf(
            "exact_product_payload_hash_required_before_cost_snapshot",
            "exact_fix12_idempotency_required",
            "transaction_fixture_rollback_required",
            "fix37_live_certification_required",
            "untracked_stock_only",
            "device_archive_independent"
        ).forEach { if (!rules.optBoolean(it, false)) return false }
        // This line is reached only after every string match, every disarmed flag and all six
        // required flags have passed.
        return true
    }

    private fun safe(root: JSONObject): Boolean = !root.optBoolean("server_business_write_enabled", true) &&
        !root.optBoolean("server_order_write_enabled", true) &&
        !root.optBoolean("production_import_enabled", true) &&
        !root.optBoolean("transport_armed", true) &&
        !root.optBoolean("production_endpoint_installed", true) &&
        !root.optBoolean("fix37_live_certification_verified", true) &&
        root.optBoolean("cash_settlement_mapping_certified", false) &&
        root.optBoolean("write_engine_hard_disarmed", false) &&
        root.optBoolean("device_archive_independent", false)

    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key -> "${JSONObject.quote(key)}:${canonicalJson(value.opt(key))}" }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { index -> canonicalJson(value.opt(index)) }
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}
