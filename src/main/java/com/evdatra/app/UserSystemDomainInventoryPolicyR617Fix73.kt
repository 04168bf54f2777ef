/*
 * Reads, checks and exposes a per-user system domain inventory policy kept as one local record.
 * activePolicy loads that record and parses its JSON. validatePolicy checks the policy's
 * constants, audit hashes, required flags and every domain entry. auditedDomains turns a valid
 * policy's domains into Domain values, and routeCandidates keeps only those not marked
 * backend-only. A failed check gives false or an empty list.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object UserSystemDomainInventoryPolicyR617Fix73 {
    const val STAGE = "R617-FIX73"; const val SCHEMA_VERSION = 73; const val RELEASE = "YOREN_APP_SYSTEM_DOMAIN_INVENTORY_R617_FIX73"
    const val CONTRACT = "yoren.app.super_app.system_domain_inventory.fix73.v1"; const val POLICY_TRANSPORT_DOMAIN = "system_domain_inventory"; const val POLICY_CANONICAL_KEY = "fix73:system_domain_inventory"; const val APP_ROUTE_ELIGIBLE_COUNT = 16; const val DOMAIN_COUNT = 17
    const val AUDIT_SERVER_SHA256 = "7d27d282d2ec0cb092ae8effecc1a41f4769fda1052d55f71a058bd44bea19c2"; const val AUDIT_SQL_SHA256 = "9f9b0c5ebc12a5e31e5f12dd5b0dc5cf6a85ca785eee4a6e856ae2258fbc1c7f"
    const val AUDIT_REVISION_SHA256 = "fb7231c363b0d270b1371235f701f8c7d006166cf9f84b83e3030df4212e4f8b"
    /**
     * Holds 17 ids, matching DOMAIN_COUNT. validatePolicy compares the collected ids to this set
     * as a whole, so order is free but no id may be missing or extra.
     */
    private val REQUIRED_IDS = setOf("profile_account", "store_public", "store_operations", "pos", "orders", "booking_customer", "driver_workspace", "fleet_vehicle", "messaging", "calls", "notifications", "community_chat", "vouchers", "device_archive", "catalog_inventory", "payments_finance", "driver_wallet_backend")
    data class Domain(val id: String, val label: String, val routeStatus: String, val runtime: String, val offline: String, val authority: String, val pages: List<String>, val apis: List<String>, val tables: List<String>, val notes: List<String>)
    fun validateManifest(manifest: JSONObject): Boolean = validatePolicy(manifest.optJSONObject("system_domain_inventory"))
    /**
     * A missing store_id reads as 0 and fails, so the store variant needs a positive id before the
     * policy is checked.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean = manifest.optLong("store_id") > 0L && validatePolicy(manifest.optJSONObject("system_domain_inventory"))
    fun validatePolicy(policy: JSONObject?): Boolean { if (policy == null) return false
        if (policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE || policy.optInt("schema_version") != SCHEMA_VERSION || policy.optString("source_bundle") != "R617-FIX18" || policy.optString("audit_mode") != "FRESH_SERVER_ZIP_PLUS_FRESH_PRODUCTION_SQL_DUMP") return false
        // The three hashes must equal the constants, with letter case ignored.
        if (!policy.optString("audit_reference_server_zip_sha256").equals(AUDIT_SERVER_SHA256, true) || !policy.optString("audit_reference_sql_gz_sha256").equals(AUDIT_SQL_SHA256, true) || !policy.optString("audit_revision_sha256").equals(AUDIT_REVISION_SHA256, true)) return false
        // policy_revision_sha256 only has to be 64 hex characters; any such value passes.
        if (!policy.optString("policy_revision_sha256").matches(Regex("[0-9a-fA-F]{64}")) || policy.optInt("domain_count") != DOMAIN_COUNT || policy.optInt("app_route_eligible_count") != APP_ROUTE_ELIGIBLE_COUNT) return false
        // optBoolean defaults to false, so each of these three keys must be present and true.
        if (!listOf("read_only", "fix48_exact_single_order_is_only_pos_business_write_path", "fix53_is_only_pos_sync_orchestrator").all(policy::optBoolean)) return false
        // The default of true means a missing key counts as enabled and rejects the policy. Each
        // listed flag must be present and false.
        if (listOf("server_business_write_enabled", "new_api_endpoint_enabled", "server_schema_migration_required", "local_schema_migration_added", "module_registry_activation_enabled", "automatic_module_enablement", "batch_enabled_by_fix73", "automatic_sync_enabled_by_fix73", "voucher_offline_enabled_by_fix73", "tracked_shared_stock_offline_enabled_by_fix73", "financial_settlement_offline_enabled_by_fix73", "device_archive_is_runtime_authority", "wallet_app_route_enabled", "inventory_native_write_enabled").any { policy.optBoolean(it, true) }) return false
        if (policy.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" || policy.optString("inventory_purpose") != "FIX74_MODULE_ROUTE_REGISTRY_INPUT_ONLY") return false
        // Exactly 17 entries are required before the loop looks at them.
        val domains = policy.optJSONArray("domains") ?: return false; if (domains.length() != DOMAIN_COUNT) return false
        val ids = LinkedHashSet<String>(); var eligible = 0
        // A null entry or a blank id rejects the policy. ids.add returns false on a repeat, so
        // duplicate ids are rejected too.
        for (i in 0 until domains.length()) { val d = domains.optJSONObject(i) ?: return false; val id = d.optString("id"); if (id.isBlank() || !ids.add(id)) return false; if (d.optString("label").isBlank() || d.optString("runtime").isBlank() || d.optString("authority").isBlank() || d.optString("offline").isBlank()) return false
            if (!d.optBoolean("all_required_pages_present") || !d.optBoolean("all_required_apis_present") || !d.optBoolean("all_required_tables_present")) return false
            // Every status other than the backend-only marker counts, blank ones included. For
            // example, 17 domains with only the wallet marked backend-only give 16, which matches
            // APP_ROUTE_ELIGIBLE_COUNT.
            if (d.optString("route_status") != "BACKEND_DISCOVERED_NOT_APP_ROUTE") eligible += 1
            // tables, pages and apis must exist as arrays but may be empty; notes is not required.
            if (d.optJSONArray("tables") == null || d.optJSONArray("pages") == null || d.optJSONArray("apis") == null) return false }
        if (ids != REQUIRED_IDS || eligible != APP_ROUTE_ELIGIBLE_COUNT) return false
        // The wallet domain must stay backend-only, with empty page and API lists.
        val wallet = (0 until domains.length()).mapNotNull { domains.optJSONObject(it) }.firstOrNull { it.optString("id") == "driver_wallet_backend" } ?: return false
        // A missing array gives null from the safe call, and null is not 0, so both lists must be
        // present and empty.
        if (wallet.optString("route_status") != "BACKEND_DISCOVERED_NOT_APP_ROUTE" || wallet.optJSONArray("pages")?.length() != 0 || wallet.optJSONArray("apis")?.length() != 0) return false
        val inventory = (0 until domains.length()).mapNotNull { domains.optJSONObject(it) }.firstOrNull { it.optString("id") == "catalog_inventory" } ?: return false
        // The catalog_inventory status only has to contain the finding text. Because it differs
        // from the backend-only marker, this domain is counted as eligible.
        return inventory.optString("route_status").contains("SCHEMA_DRIFT_FINDING") && inventory.optBoolean("all_required_tables_present") }
    /**
     * The policy is loaded and validated again on every call. A missing or invalid policy gives an
     * empty list, never a partial one.
     */
    fun auditedDomains(context: Context, userId: Long): List<Domain> { val p = activePolicy(context, userId) ?: return emptyList(); if (!validatePolicy(p)) return emptyList(); val a = p.optJSONArray("domains") ?: return emptyList()
        // Missing text fields become empty strings, and a missing notes array becomes an empty
        // list.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { d -> Domain(d.optString("id"), d.optString("label"), d.optString("route_status"), d.optString("runtime"), d.optString("offline"), d.optString("authority"), strings(d.optJSONArray("pages")), strings(d.optJSONArray("apis")), strings(d.optJSONArray("tables")), strings(d.optJSONArray("notes"))) } } }
    fun routeCandidates(context: Context, userId: Long): List<Domain> = auditedDomains(context, userId).filter { it.routeStatus != "BACKEND_DISCOVERED_NOT_APP_ROUTE" }
    /**
     * The count must be exactly 1, and activeRecords is asked for up to 2 so that singleOrNull
     * returns null if more than one comes back. The record must belong to store 0 and carry the
     * canonical key. Malformed JSON gives null instead of throwing.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? { if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null; val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null; if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null; return runCatching { JSONObject(r.payloadJson) }.getOrNull() }
    /**
     * Blank entries are skipped, so the result can be shorter than the array.
     */
    private fun strings(a: JSONArray?): List<String> { if (a == null) return emptyList(); return buildList { for (i in 0 until a.length()) a.optString(i).takeIf(String::isNotBlank)?.let(::add) } }
}
