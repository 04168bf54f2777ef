/*
 * Validates a JSON module route registry policy against an already validated system domain
 * inventory policy, and exposes the registry's modules as Module values for one user. The manifest
 * validators pull both objects out of a manifest, check the inventory with the Fix73 validator,
 * then run validatePolicy. registry reads both payloads from the user's local records through
 * activeJson, validates them again and maps the modules. modulesForPath and moduleById rebuild the
 * registry on every call and keep no cache. Every failure path returns false, null or an empty
 * list instead of throwing.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object UserAuditedModuleRouteRegistryPolicyR617Fix74 {
    const val SCHEMA_VERSION = 74
    const val STAGE = "R617-FIX74"
    const val RELEASE = "YOREN_APP_AUDITED_MODULE_ROUTE_REGISTRY_R617_FIX74"
    const val POLICY_CANONICAL_KEY = "fix74:module_route_registry"
    const val POLICY_TRANSPORT_DOMAIN = "module_route_registry"
    const val CONTRACT = "yoren.app.super_app.module_route_registry.fix74.v1"
    const val SOURCE_INVENTORY_POLICY_REVISION_SHA256 = "81c86ca3214785361476e9a82c17ff5874cceda849704e03f0a4217a3b91d2fc"
    const val SOURCE_INVENTORY_AUDIT_REVISION_SHA256 = "fb7231c363b0d270b1371235f701f8c7d006166cf9f84b83e3030df4212e4f8b"
    const val MODULE_COUNT = 16
    /**
     * Contains sixteen ids, matching MODULE_COUNT; validatePolicy requires the module id set to
     * equal this set exactly.
     */
    private val REQUIRED_IDS = setOf("profile_account","store_public","store_operations","pos","orders","booking_customer","driver_workspace","fleet_vehicle","messaging","calls","notifications","community_chat","vouchers","device_archive","catalog_inventory","payments_finance")
    /**
     * The fields copy the JSON keys of one module entry; routes holds the policy's route strings
     * as written, without normalisation and with blanks dropped.
     */
    data class Module(val id:String,val label:String,val runtime:String,val presentation:String,val entryRoute:String,val routes:List<String>,val authorizationSource:String,val offlinePolicy:String,val internalRouteKey:String)

    /**
     * A missing or non-object system_domain_inventory fails at once, and the registry is never
     * checked.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        val inventory = manifest.optJSONObject("system_domain_inventory") ?: return false
        if (!UserSystemDomainInventoryPolicyR617Fix73.validatePolicy(inventory)) return false
        return validatePolicy(manifest.optJSONObject("module_route_registry"), inventory)
    }

    fun validateStoreManifest(manifest: JSONObject): Boolean {
        // optLong yields 0 for a missing or non-numeric store_id, so such a manifest is rejected
        // here.
        if (manifest.optLong("store_id") <= 0L) return false
        val inventory = manifest.optJSONObject("system_domain_inventory") ?: return false
        if (!UserSystemDomainInventoryPolicyR617Fix73.validatePolicy(inventory)) return false
        return validatePolicy(manifest.optJSONObject("module_route_registry"), inventory)
    }

    fun validatePolicy(policy: JSONObject?, inventory: JSONObject?): Boolean {
        if (policy == null) return false
        if (inventory == null) return false
        // The checks run in order and stop at the first mismatch, so the cheap header fields are
        // compared before any array is read.
        if (policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE || policy.optInt("schema_version") != SCHEMA_VERSION) return false
        if (policy.optString("source_bundle") != "R617-FIX18" || policy.optString("source_inventory_contract") != "yoren.app.super_app.system_domain_inventory.fix73.v1") return false
        // The revision hashes are compared ignoring case, both the copies inside the policy and
        // the values on the inventory itself.
        if (!policy.optString("source_inventory_policy_revision_sha256").equals(SOURCE_INVENTORY_POLICY_REVISION_SHA256, true)) return false
        if (!policy.optString("source_inventory_audit_revision_sha256").equals(SOURCE_INVENTORY_AUDIT_REVISION_SHA256, true)) return false
        if (!inventory.optString("policy_revision_sha256").equals(SOURCE_INVENTORY_POLICY_REVISION_SHA256, true)) return false
        if (!inventory.optString("audit_revision_sha256").equals(SOURCE_INVENTORY_AUDIT_REVISION_SHA256, true)) return false
        // The policy's own revision only has to look like 64 hex digits; it is not compared with
        // any constant.
        if (!policy.optString("policy_revision_sha256").matches(Regex("[0-9a-fA-F]{64}"))) return false
        if (policy.optInt("module_count") != MODULE_COUNT) return false
        // optBoolean defaults to false, so each of these flags must be present and true.
        if ( !listOf("read_only","metadata_only","signed_get_only","fix48_exact_single_order_is_only_pos_business_write_path","fix53_is_only_pos_sync_orchestrator").all { policy.optBoolean(it) }) return false
        // The default here is true, so an absent flag counts as enabled and rejects the policy;
        // each flag must be an explicit false.
        if ( listOf("server_business_write_enabled","new_api_endpoint_enabled","server_schema_migration_required","local_schema_migration_added","module_registry_activation_enabled","route_navigation_enabled","automatic_module_enablement","deep_link_manifest_registration_enabled","client_role_grant_enabled","client_authorization_decision_enabled","native_page_replacement_enabled","wallet_app_route_enabled","inventory_native_write_enabled","batch_enabled_by_fix74","automatic_sync_enabled_by_fix74","voucher_offline_enabled_by_fix74","tracked_shared_stock_offline_enabled_by_fix74","financial_settlement_offline_enabled_by_fix74","device_archive_is_runtime_authority").any { policy.optBoolean(it, true) }) return false
        if (policy.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" || policy.optString("shared_route_resolution") != "RETURN_ALL_NO_AUTO_DISPATCH") return false
        if (policy.optString("route_path_format") != "ABSOLUTE_INTERNAL_PATH_ONLY" || policy.optString("registry_purpose") != "FIX75_SHARED_AUTH_SESSION_CONTEXT_INPUT_ONLY") return false
        val audited = inventory.optJSONArray("domains") ?: return false
        val auditedById = LinkedHashMap<String, JSONObject>()
        for (i in 0 until audited.length()) {
            val domain = audited.optJSONObject(i) ?: return false
            // A missing id becomes the empty string, and a repeated id overwrites the earlier
            // domain, so the last entry with that id wins.
            auditedById[domain.optString("id")] = domain
        }
        val modules = policy.optJSONArray("modules") ?: return false
        if (modules.length() != MODULE_COUNT) return false
        val ids = linkedSetOf<String>()
        for (i in 0 until modules.length()) {
            val module = modules.optJSONObject(i) ?: return false
            val id = module.optString("id")
            // Blank ids are rejected, and add returns false for a repeat, so duplicates fail here.
            if (id.isBlank() || !ids.add(id)) return false
            if (id == "driver_wallet_backend") return false
            // Every module must match an audited domain, and a domain marked as backend-only
            // cannot back a module.
            val auditedDomain = auditedById[id] ?: return false
            if (auditedDomain.optString("route_status") == "BACKEND_DISCOVERED_NOT_APP_ROUTE") return false
            if (module.optString("source_domain_id") != id || module.optString("source_route_status") != auditedDomain.optString("route_status")) return false
            if (module.optBoolean("client_authorization_decision_enabled", true) || !module.optBoolean("server_authorization_remains_authoritative")) return false
            if (module.optBoolean("deep_link_registration_enabled", true) || module.optBoolean("navigation_activation_enabled", true) || module.optBoolean("native_replacement_enabled", true) || module.optBoolean("automatic_enablement", true)) return false
            // Domain pages are normalised but module routes are not. For example, page
            // "store/x?tab=1" becomes "/store/x", so module route "/store/x" is contained, while
            // "/store/x?tab=1" already fails validInternalAppRoute.
            val domainRoutes = auditedDomain.optJSONArray("pages").stringSet().map { it.normalizeRoute() }.toSet()
            val moduleRoutes = module.optJSONArray("routes").stringSet()
            if (moduleRoutes.isEmpty() || moduleRoutes.any { !it.validInternalAppRoute() } || !domainRoutes.containsAll(moduleRoutes)) return false
            val entry = module.optString("entry_route")
            // The entry route must itself be one of the module's declared routes.
            if (!entry.validInternalAppRoute() || entry !in moduleRoutes) return false
            // The offline policy must equal the audited domain's "offline" string, so the registry
            // adds no offline rule of its own.
            if (module.optString("authorization_source").isBlank() || module.optString("offline_policy") != auditedDomain.optString("offline") || module.optString("offline_decision_source") != "EXISTING_DOMAIN_POLICY_NO_NEW_OFFLINE_AUTHORITY") return false
            if (module.optString("internal_route_key") != "module:$id") return false
        }
        // Set equality ignores order, so together with the count and duplicate checks this
        // requires exactly the sixteen required ids.
        if (ids != REQUIRED_IDS) return false
        // A missing or empty shared_routes array passes, because all() on an empty list is true.
        return policy.optJSONArray("shared_routes").stringSet().all { it.validInternalAppRoute() }
    }

    /**
     * Both records are validated on every call, so an absent record and an invalid one both give
     * an empty list.
     */
    fun registry(context: Context, userId: Long): List<Module> {
        val inventory = activeJson(context, userId, "system_domain_inventory", "fix73:system_domain_inventory") ?: return emptyList()
        val policy = activeJson(context, userId, "module_route_registry", POLICY_CANONICAL_KEY) ?: return emptyList()
        if (!UserSystemDomainInventoryPolicyR617Fix73.validatePolicy(inventory) || !validatePolicy(policy, inventory)) return emptyList()
        val modules = policy.optJSONArray("modules") ?: return emptyList()
        return (0 until modules.length()).mapNotNull { index ->
            val item = modules.optJSONObject(index) ?: return@mapNotNull null
            Module(item.optString("id"), item.optString("label"), item.optString("runtime"), item.optString("presentation"), item.optString("entry_route"), item.optJSONArray("routes").stringSet(), item.optString("authorization_source"), item.optString("offline_policy"), item.optString("internal_route_key"))
        }
    }

    /**
     * For example, "orders/5?x=1" normalises to "/orders/5". Every module listing that route is
     * returned, so several modules may match one path.
     */
    fun modulesForPath(context: Context, userId: Long, path: String): List<Module> {
        val normalized = path.normalizeRoute()
        return registry(context, userId).filter { normalized in it.routes }
    }

    /**
     * Returns null when no module has the id, or when more than one does.
     */
    fun moduleById(context: Context, userId: Long, id: String): Module? = registry(context, userId).singleOrNull { it.id == id }

    // Only a single, live, user-level record under the expected canonical key is accepted.
    private fun activeJson(context: Context, userId: Long, domain: String, key: String): JSONObject? {
        // The count must be exactly one; fetching with limit 2 then lets singleOrNull reject a
        // second record if one shows up between the two calls.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, domain) != 1L) return null
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = domain, limit = 2).singleOrNull() ?: return null
        // A storeId of 0 marks a user-level record; records that belong to a store are ignored
        // here.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != key) return null
        // A malformed payload gives null instead of throwing.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()
    }

    /**
     * Returns a List in array order that keeps duplicates; blank and missing entries are dropped.
     */
    private fun JSONArray?.stringSet(): List<String> = if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf { value -> value.isNotBlank() } }
    /**
     * For example, " //a/b?q#c" becomes "//a/b" after the cuts and the trim, then "a/b", then
     * "/a/b"; an empty string becomes "/".
     */
    private fun String.normalizeRoute(): String = "/" + substringBefore('?').substringBefore('#').trim().trimStart('/')
    /**
     * For example, "/pos" passes, while "//host", "/a/../b" and "/x?y" all fail.
     */
    private fun String.validInternalAppRoute(): Boolean = startsWith("/") && !startsWith("//") && !contains("://") && !contains("\\") && !contains("..") && !contains('?') && !contains('#')
}
