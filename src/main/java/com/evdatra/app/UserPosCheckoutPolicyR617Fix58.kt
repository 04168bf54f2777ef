/*
 * Decides whether offline point-of-sale checkout may run by comparing a policy document, one
 * store-scoped local record and a verified snapshot payload against fixed expected values.
 * validateManifest and validateStoreManifest only check the shape of incoming manifests. status
 * loads the single active policy record and the single store row, then cross-checks both against
 * the snapshot and the device descriptor. evaluateA14Draft always rejects drafts and picks the
 * reason by precedence. evaluateFix48Envelope tests one stored import envelope, and it and status
 * turn any thrown exception into a failed result carrying a sanitized code.
 */
package com.evdatra.app

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object UserPosCheckoutPolicyR617Fix58 {
    const val SCHEMA_VERSION = 58
    const val STAGE = "R617-FIX58"
    const val RELEASE = "YOREN_APP_POS_CHECKOUT_POLICY_R617_FIX58"
    const val CONTRACT = "yoren.app.local.pos_checkout_policy.fix58.v1"
    const val SCOPE_TABLE = "yoren_pos_checkout_policy_fix58"
    const val POLICY_CANONICAL_KEY = "fix58:pos_checkout_policy"
    const val POLICY_TRANSPORT_DOMAIN = "pos_checkout_policy"

    /**
     * code is the machine-readable reason and label is the matching human-readable text shown for
     * it.
     */
    data class Eligibility(val eligible: Boolean, val code: String, val label: String)
    /**
     * Failed checks fill only ready, code, storeId and salePointId, so a not-ready Status keeps
     * the zero discount strings and all-false flags.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val storeId: Long = 0,
        val salePointId: Long = 0,
        val roleCode: String = "",
        val maxManualDiscountVnd: String = "0.00",
        val maxManualDiscountPct: String = "0.0000",
        val canOverrideLimits: Boolean = false,
        val canManageVouchers: Boolean = false,
        val onlineShippingSignal: Boolean = false,
        val advancedLocalJournal: Boolean = false,
        val manualDiscountLocalPreview: Boolean = false
    )

    /**
     * Both parts must pass. A missing "pos_checkout_policy" object or "stores" array makes the
     * result false.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validatePolicy(manifest.optJSONObject("pos_checkout_policy")) &&
            validateStores(manifest.optJSONArray("stores"))

    /**
     * If "tables" is missing, the safe call yields null, and null is not in 0..1. A missing table
     * key yields the default -1. Either way the manifest fails.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean =
        manifest.optLong("store_id") > 0L &&
            validatePolicy(manifest.optJSONObject("pos_checkout_policy")) &&
            manifest.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) in 0..1

    fun validatePolicy(policy: JSONObject?): Boolean {
        if (policy == null) return false
        // Identity fields must match exactly, including the fixed "R617-FIX18" source bundle, so a
        // policy built for another stage or schema is rejected.
        if (policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optString("source_bundle") != "R617-FIX18" ||
            policy.optString("scope_table") != SCOPE_TABLE
        ) return false
        // Each listed flag must be explicitly true. optBoolean defaults to false, so an absent key
        // fails.
        listOf(
            "exact_fix57_device_binding_required",
            "signed_manifest_required",
            "atomic_bundle_commit_required",
            "read_only",
            "advanced_cart_local_journal_enabled",
            "manual_discount_local_receipt_preview_enabled",
            "fix48_simple_cash_untracked_only",
            "fix48_exact_envelope_required",
            "sync_center_fail_closed_on_ineligible_envelope",
            "member_commercial_limits_metadata_only",
        ).forEach { if (!policy.optBoolean(it)) return false }

        // Each listed flag must be explicitly false. The default of true makes an absent key fail
        // instead of passing.
        listOf(
            "advanced_product_production_import_enabled",
            "manual_discount_production_import_enabled",
            "voucher_offline_enabled",
            "shipping_offline_enabled",
            "tracked_shared_stock_offline_enabled",
            "batch_enabled",
            "automatic_sync_enabled",
            "fix40_generic_executor_enabled",
            "retired_a14_a18_production_import_client_enabled",
            "server_business_write_enabled",
            "device_archive_runtime_authority",
        ).forEach { if (policy.optBoolean(it, true)) return false }

        // Even after all the flag lists pass, the policy still needs this exact authority string
        // plus single-order and kill-switch flags set to true.
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            policy.optBoolean("single_order_enabled") &&
            policy.optBoolean("auto_kill_switch_on")
    }

    /**
     * Every check below throws with a code as its message, and the catch turns the first failure
     * into the returned Status. For example, userId 0 returns ready=false with code
     * "FIX58_SCOPE_INVALID".
     */
    fun status(context: Context, userId: Long, storeId: Long, salePointId: Long): Status = try {
        require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX58_SCOPE_INVALID" }
        check(validatePolicy(activePolicy(context, userId))) { "FIX58_POLICY_NOT_READY" }
        val rows = activeRows(context, userId, storeId)
        // activeRows fetches up to two rows, so this confirms that exactly one came back.
        check(rows.size == 1) { "FIX58_EXACT_SCOPE_RECORD_REQUIRED" }
        val row = rows.single()
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        val a5 = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)
            ?: throw IllegalStateException("FIX58_A5_PAYLOAD_REQUIRED")
        val dataset = a5.optJSONObject("dataset") ?: throw IllegalStateException("FIX58_A5_DATASET_REQUIRED")
        // A missing permissions object becomes empty, which then fails the can_use_pos check
        // further down.
        val permissions = dataset.optJSONObject("permissions") ?: JSONObject()
        check(a5.optString("installation_id") == descriptor.installationId) {
            "FIX58_INSTALLATION_BINDING_MISMATCH"
        }
        check(a5.optLong("user_id") == userId &&
            a5.optLong("store_id") == storeId &&
            a5.optLong("sale_point_id") == salePointId) { "FIX58_A5_SCOPE_MISMATCH" }
        check(row.optLong("registered_by_user_id") == userId &&
            row.optLong("store_id") == storeId &&
            row.optLong("sale_point_id") == salePointId) { "FIX58_LOCAL_SCOPE_MISMATCH" }
        // A zero or absent server device id is rejected before the comparison, so two missing ids
        // cannot match each other.
        check(row.optLong("server_device_id") > 0L &&
            row.optLong("server_device_id") == a5.optLong("device_id")) {
            "FIX58_DEVICE_BINDING_MISMATCH"
        }
        // Only a device that is "active", on app version code 670 and allowed to use POS counts as
        // active. A "pending" device can also pass the next check.
        val activePos = row.optString("device_status") == "active" &&
            row.optInt("app_version_code") == 670 &&
            row.optBoolean("can_use_pos")
        check(UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) &&
            (activePos || row.optString("device_status") == "pending")) { "FIX58_ACTIVE_POS_DEVICE_REQUIRED" }
        // The row's role must equal the snapshot's role, and the snapshot itself must grant POS
        // use.
        check(row.optString("role_code") == permissions.optString("role_code") &&
            permissions.optBoolean("can_use_pos")) { "FIX58_PERMISSION_BINDING_MISMATCH" }
        // server_business_write_enabled must be explicitly false: an absent key defaults to true
        // and fails.
        check(UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
            row, "ACTIVE_APP670_DEVICE_AND_POS_ACTOR_FIX57",
            "PENDING_SHADOW_LEASE_APP670_DEVICE_AND_POS_ACTOR_FIX57"
        ) &&
            row.optBoolean("read_only") &&
            !row.optBoolean("server_business_write_enabled", true)
        ) { "FIX58_AUTHORITY_INVALID" }
        // Requires exactly 64 hex characters in either case, the length of a SHA-256 digest in
        // hex.
        check(row.optString("authority_revision_sha256").matches(Regex("[0-9a-fA-F]{64}"))) {
            "FIX58_AUTHORITY_REVISION_INVALID"
        }
        val limits = row.optJSONObject("commercial_limits") ?: throw IllegalStateException("FIX58_COMMERCIAL_LIMITS_REQUIRED")
        check(limits.optString("semantics") == "METADATA_ONLY_NO_OFFLINE_PRODUCTION_AUTHORITY") {
            "FIX58_LIMIT_SEMANTICS_INVALID"
        }
        val local = row.optJSONObject("local_capabilities") ?: throw IllegalStateException("FIX58_LOCAL_CAPABILITIES_REQUIRED")
        val production = row.optJSONObject("production_capabilities") ?: throw IllegalStateException("FIX58_PRODUCTION_CAPABILITIES_REQUIRED")
        val fix48 = row.optJSONObject("fix48_eligibility") ?: throw IllegalStateException("FIX58_FIX48_ELIGIBILITY_REQUIRED")
        // The two preview capabilities must be on. The three risky ones must be explicitly off,
        // and missing keys fail through the true default.
        check(local.optBoolean("advanced_cart_journal") &&
            local.optBoolean("manual_discount_receipt_preview") &&
            !local.optBoolean("voucher_apply", true) &&
            !local.optBoolean("shipping_price", true) &&
            !local.optBoolean("tracked_shared_stock_commit", true)) { "FIX58_LOCAL_CAPABILITY_UNSAFE" }
        // Only single-order import and the kill switch may be true. Every other import path must
        // be present and false.
        check(production.optBoolean("single_order") &&
            !production.optBoolean("advanced_product_import", true) &&
            !production.optBoolean("manual_discount_import", true) &&
            !production.optBoolean("voucher_import", true) &&
            !production.optBoolean("shipping_import", true) &&
            !production.optBoolean("tracked_shared_stock_import", true) &&
            !production.optBoolean("batch", true) &&
            !production.optBoolean("automatic_sync", true) &&
            production.optBoolean("auto_kill_switch_on")
        ) { "FIX58_PRODUCTION_CAPABILITY_UNSAFE" }
        // The failure code includes the key. For example, a missing "cash_only" gives
        // "FIX58_FIX48_RULE_MISSING_cash_only", which sanitize upper-cases to
        // "FIX58_FIX48_RULE_MISSING_CASH_ONLY".
        listOf(
            "exact_immutable_fix34_envelope_required",
            "cash_only",
            "simple_products_only",
            "untracked_stock_only",
            "variant_options_forbidden",
            "voucher_codes_forbidden",
            "discount_minor_must_be_zero",
            "shipping_fee_minor_must_be_zero",
            "one_order_per_request",
        ).forEach { key -> check(fix48.optBoolean(key)) { "FIX58_FIX48_RULE_MISSING_$key" } }
        check(fix48.optString("authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY") {
            "FIX58_FIX48_AUTHORITY_INVALID"
        }
        // Discount limits are passed through as unparsed strings and fall back to zero strings.
        // onlineShippingSignal is true only when "store_signals" exists and its flag is true.
        Status(
            ready = true,
            code = "FIX58_CHECKOUT_POLICY_READY",
            storeId = storeId,
            salePointId = salePointId,
            roleCode = row.optString("role_code"),
            maxManualDiscountVnd = limits.optString("max_manual_discount_vnd", "0.00"),
            maxManualDiscountPct = limits.optString("max_manual_discount_pct", "0.0000"),
            canOverrideLimits = limits.optBoolean("can_override_limits"),
            canManageVouchers = limits.optBoolean("can_manage_vouchers"),
            onlineShippingSignal = row.optJSONObject("store_signals")?.optBoolean("shipping_enabled_online") == true,
            advancedLocalJournal = true,
            manualDiscountLocalPreview = true,
        )
    } catch (e: Throwable) {
        // A null exception message falls back to the generic not-ready code before sanitizing.
        Status(false, sanitize(e.message ?: "FIX58_CHECKOUT_POLICY_NOT_READY"), storeId, salePointId)
    }

    /**
     * Every branch returns eligible=false. Only the reason depends on the inputs.
     */
    fun evaluateA14Draft(
        hasAdvancedConfiguration: Boolean,
        hasManualDiscount: Boolean,
        hasVoucher: Boolean = false,
        hasShippingFee: Boolean = false,
    ): Eligibility = when {
        // Order sets precedence: voucher, then shipping, then manual discount, then advanced
        // configuration. With a voucher and a manual discount both true, the voucher code wins.
        hasVoucher -> Eligibility(false, "FIX58_VOUCHER_SERVER_REVALIDATION_REQUIRED", "Voucher cần server validate/hold; không được sync từ offline")
        hasShippingFee -> Eligibility(false, "FIX58_SHIPPING_SERVER_REPRICE_REQUIRED", "Phí giao hàng cần server tính lại; không thuộc FIX48")
        hasManualDiscount -> Eligibility(false, "FIX58_MANUAL_DISCOUNT_PRODUCTION_GATE_OFF", "Giảm giá chỉ lưu hóa đơn local; production gate đang OFF")
        hasAdvancedConfiguration -> Eligibility(false, "FIX58_ADVANCED_PRODUCT_PRODUCTION_GATE_OFF", "Variant/options/add-ons chưa thuộc FIX48")
        else -> Eligibility(false, "FIX58_A14_JOURNAL_NOT_FIX48_PIPELINE", "Journal A14 là local-only; FIX48 chỉ nhận envelope FIX34")
    }

    fun evaluateFix48Envelope(
        context: Context,
        userId: Long,
        operationUuid: String,
        expectedStoreId: Long,
    ): Eligibility = try {
        // check throws IllegalStateException, which the catch below turns into an ineligible
        // result like every other failure.
        check(userId > 0L && expectedStoreId > 0L) { "FIX58_ELIGIBILITY_SCOPE_INVALID" }
        // A null envelope produces the one code for which eligibilityLabel returns its dedicated
        // label.
        val envelope = UserLocalDataCoreR617Fix18.posServerImportEnvelope(context, userId, operationUuid)
            ?: throw IllegalStateException("FIX58_FIX34_ENVELOPE_NOT_READY")
        // The return value is not used, so this call affects the outcome only by throwing.
        UserPosServerImportContractR617Fix34.validateImportEnvelope(envelope)
        val order = envelope.optJSONObject("order") ?: throw IllegalStateException("FIX58_ORDER_REQUIRED")
        val revalidation = envelope.optJSONObject("server_revalidation")
            ?: throw IllegalStateException("FIX58_REVALIDATION_REQUIRED")
        check(order.optLong("store_id") == expectedStoreId && order.optString("payment_method") == "cash") {
            "FIX58_FIX48_SCOPE_MISMATCH"
        }
        // voucher_codes must be present and empty. A missing array maps to -1 and fails.
        check(order.optLong("discount_minor") == 0L &&
            order.optLong("shipping_fee_minor") == 0L &&
            (order.optJSONArray("voucher_codes")?.length() ?: -1) == 0
        ) { "FIX58_COMMERCIAL_FIELDS_BLOCKED" }
        check(order.optString("stock_policy") == "UNTRACKED_ONLY" &&
            revalidation.optBoolean("variant_options_forbidden") &&
            revalidation.optBoolean("voucher_discount_shipping_forbidden")
        ) { "FIX58_FIX48_PRODUCT_SCOPE_BLOCKED" }
        Eligibility(true, "FIX58_FIX48_SIMPLE_ELIGIBLE", "Đủ điều kiện FIX48: cash · simple · untracked · không voucher/discount/shipping")
    } catch (e: Throwable) {
        // The label is derived from the same message as the code, so the two always describe the
        // same failure.
        Eligibility(false, sanitize(e.message ?: "FIX58_FIX48_ELIGIBILITY_FAILED"), eligibilityLabel(e.message))
    }

    /**
     * Returns null unless exactly one undeleted, store-independent (storeId 0) record with the
     * canonical key exists. status then fails its policy check.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // The limit is 2 so that an extra row appearing after the count check makes singleOrNull
        // return null.
        val rows = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_TRANSPORT_DOMAIN, limit = 2)
        val row = rows.singleOrNull() ?: return null
        if (row.deleted ||
            row.storeId != 0L ||
            row.canonicalKey != POLICY_CANONICAL_KEY
        ) return null
        // A payload that is not valid JSON yields null instead of throwing.
        return runCatching { JSONObject(row.payloadJson) }.getOrNull()
    }

    private fun activeRows(context: Context, userId: Long, storeId: Long): List<JSONObject> {
        // For storeId 7 the domain is "store:7:yoren_pos_checkout_policy_fix58".
        val domain = "store:$storeId:$SCOPE_TABLE"
        check(UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, domain) == 1L) {
            "FIX58_SCOPE_COUNT_INVALID"
        }
        // Each row must be undeleted and tagged with the requested store. A payload that fails to
        // parse throws here and is caught by status.
        return UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = domain, limit = 2)
            .map { row ->
                check(!row.deleted && row.storeId == storeId) { "FIX58_SCOPE_RECORD_INVALID" }
                JSONObject(row.payloadJson)
            }
    }

    /**
     * An empty array passes because the loop never runs. Any entry that is not an object, or has
     * no positive store_id, fails the whole list.
     */
    private fun validateStores(stores: JSONArray?): Boolean {
        if (stores == null) return false
        for (i in 0 until stores.length()) {
            val store = stores.optJSONObject(i) ?: return false
            if (store.optLong("store_id") <= 0L) return false
            if (store.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) !in 0..1) return false
        }
        return true
    }

    /**
     * Comparing the sanitized form means a message matches even if it differs only in case or
     * stray symbols.
     */
    private fun eligibilityLabel(message: String?): String =
        if (sanitize(message ?: "") == "FIX58_FIX34_ENVELOPE_NOT_READY")
            "Chưa có immutable FIX34 envelope; không được retry" else
            "Ngoài phạm vi FIX48 hoặc envelope local không hợp lệ"

    // Normalizes a message into an upper-case code of at most 120 characters from [A-Z0-9_].
    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120)
            .ifBlank { "FIX58_CHECKOUT_POLICY_NOT_READY" }
}
