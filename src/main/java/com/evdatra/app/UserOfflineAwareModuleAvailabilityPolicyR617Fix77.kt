/*
 * Checks a stored module availability policy against a fixed table of sixteen module ids, and
 * reports per-module availability as metadata for a given connectivity. validateManifest and
 * validateStoreManifest first run the three upstream policy validators, then validatePolicy, which
 * checks this policy's own fields and pins the upstream revision hashes. At runtime, availability
 * loads the shared context, the registry module and the single stored policy record from active,
 * checks that record again, then maps connectivity and the module's expected state to an effective
 * state. availabilityForRoute resolves a raw target to a module id first. Every Decision returned
 * keeps server authorization required, grants nothing to the client and allows no navigation.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserOfflineAwareModuleAvailabilityPolicyR617Fix77 {
    const val CONTRACT = "yoren.app.super_app.offline_aware_module_availability.fix77.v1"
    const val STAGE = "R617-FIX77"
    const val RELEASE = "YOREN_APP_OFFLINE_AWARE_MODULE_AVAILABILITY_R617_FIX77"
    const val SCHEMA_VERSION = 77
    const val POLICY_TRANSPORT_DOMAIN = "module_availability_policy"
    const val POLICY_CANONICAL_KEY = "fix77:module_availability_policy"
    const val POLICY_REVISION_SHA256 = "63290661ba3743848824ed07a8783ea3a2b9e033fdbd7d7633f9dbcaf34ec8ab"
    const val SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256 = "a80500141939029d83aa8d5a537f81454d2eed94036caea796014c5a40bd9201"
    const val SOURCE_SHARED_CONTEXT_POLICY_REVISION_SHA256 = "e943bf6922a9c0eb4add35cafa0d7bcdcac8fcf2071498b710789710f82f1f97"
    const val SOURCE_RESOLVER_POLICY_REVISION_SHA256 = "14f759fe58335292778917cebe9fc846c198b7b3508fac72c417d5587061640c"
    const val FRESH_AUTHORITY_AUDIT_REVISION_SHA256 = "531caf37bf56d3a86320e18d2703ecd7e8f30139172068c5a1daa7f676864a2d"

    /**
     * Pairs the offline policy the registry must report for a module with the availability state
     * this policy assigns to it.
     */
    data class Spec(val sourceOfflinePolicy: String, val availabilityState: String)

    // Expected source offline policy and availability state for every module id.
    private val EXPECTED = linkedMapOf(
        "profile_account" to Spec("LOCAL_PROFILE_CACHE_READ_ONLY", "LOCAL_READ"),
        "store_public" to Spec("CACHE_READ_ONLY_WHEN_AVAILABLE", "LOCAL_READ"),
        "store_operations" to Spec("DOMAIN_SPECIFIC_NOT_YET_CERTIFIED", "BLOCKED_NOT_CERTIFIED"),
        "pos" to Spec("CERTIFIED_LOCAL_PLATFORM_SOURCE_DETERMINISTIC_FIX72", "CERTIFIED_LOCAL_RUNTIME"),
        "orders" to Spec("DURABLE_HISTORY_READ_LOCAL_WRITE_AUTHORITY_DOMAIN_SPECIFIC", "LOCAL_READ"),
        "booking_customer" to Spec("LOCAL_DRAFT_HISTORY_ONLY_SERVER_REQUIRED_FOR_LIVE_DISPATCH", "LOCAL_DRAFT"),
        "driver_workspace" to Spec("LOCAL_HISTORY_READ_SERVER_REQUIRED_FOR_STATE_MUTATION", "LOCAL_READ"),
        "fleet_vehicle" to Spec("READ_CACHE_ONLY_NOT_CERTIFIED", "BLOCKED_NOT_CERTIFIED"),
        "messaging" to Spec("LOCAL_COMPOSE_HISTORY_SUBSYSTEM_EXISTS_REQUIRES_DOMAIN_CERTIFICATION", "BLOCKED_NOT_CERTIFIED"),
        "calls" to Spec("SERVER_REQUIRED", "ONLINE_ONLY"),
        "notifications" to Spec("LOCAL_DEVICE_PROFILE_AND_CACHE_SUPPORTED", "LOCAL_READ"),
        "community_chat" to Spec("NOT_CERTIFIED", "BLOCKED_NOT_CERTIFIED"),
        "vouchers" to Spec("FINAL_REDEMPTION_SERVER_ONLY", "ONLINE_ONLY"),
        "device_archive" to Spec("LOCAL_ARCHIVE_BACKUP", "LOCAL_READ"),
        "catalog_inventory" to Spec("TRACKED_SHARED_STOCK_OFFLINE_DISABLED", "ONLINE_ONLY"),
        "payments_finance" to Spec("NO_OFFLINE_SETTLEMENT_AUTHORITY", "ONLINE_ONLY"),
    )

    /**
     * Failure decisions set only status and moduleId, so the defaults apply: connectivity
     * "UNKNOWN", not compatible, server authorization required, no client grant, no navigation.
     */
    data class Decision(val status: String, val moduleId: String = "", val connectivity: String = "UNKNOWN", val availabilityState: String = "", val effectiveState: String = "", val connectivityCompatible: Boolean = false, val sourceResolverStatus: String = "", val internalTarget: String = "", val serverAuthorizationRequired: Boolean = true, val clientAuthorizationGranted: Boolean = false, val navigationAllowedByFix77: Boolean = false)

    /**
     * Checks run in order and stop at the first failure. A missing policy object reaches
     * validatePolicy as null and is rejected there.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        if (!UserAuditedModuleRouteRegistryPolicyR617Fix74.validateManifest(manifest)) return false
        if (!UserSharedAuthSessionContextPolicyR617Fix75.validateManifest(manifest)) return false
        if (!UserHybridNavigationEnginePolicyR617Fix76.validateManifest(manifest)) return false
        return validatePolicy(manifest.optJSONObject("module_availability_policy"), manifest.optJSONObject("module_route_registry"), manifest.optJSONObject("shared_auth_session_context"), manifest.optJSONObject("hybrid_navigation_policy"))
    }

    /**
     * optLong returns 0 for a missing store_id, so an absent or non-positive id is rejected before
     * any upstream validator runs.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean {
        if (manifest.optLong("store_id") <= 0L) return false
        if (!UserAuditedModuleRouteRegistryPolicyR617Fix74.validateStoreManifest(manifest)) return false
        if (!UserSharedAuthSessionContextPolicyR617Fix75.validateStoreManifest(manifest)) return false
        if (!UserHybridNavigationEnginePolicyR617Fix76.validateStoreManifest(manifest)) return false
        return validatePolicy(manifest.optJSONObject("module_availability_policy"), manifest.optJSONObject("module_route_registry"), manifest.optJSONObject("shared_auth_session_context"), manifest.optJSONObject("hybrid_navigation_policy"))
    }

    /**
     * The upstream revision hashes are compared without regard to case. validateSelf also checks
     * the copies stored inside p, so the hashes p declares and the upstream objects' own hashes
     * must match the same pinned values.
     */
    fun validatePolicy(p: JSONObject?, registry: JSONObject?, contextPolicy: JSONObject?, resolver: JSONObject?): Boolean {
        if (p == null || registry == null || contextPolicy == null || resolver == null) return false
        if (!validateSelf(p)) return false
        if (!registry.optString("policy_revision_sha256").equals(SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (!contextPolicy.optString("policy_revision_sha256").equals(SOURCE_SHARED_CONTEXT_POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (!resolver.optString("policy_revision_sha256").equals(SOURCE_RESOLVER_POLICY_REVISION_SHA256, ignoreCase = true)) return false
        return true
    }

    private fun validateSelf(p: JSONObject): Boolean {
        // The module_count of 16 must equal the size of EXPECTED.
        if (p.optString("contract") != CONTRACT || p.optString("stage") != STAGE || p.optInt("schema_version") != SCHEMA_VERSION || p.optInt("module_count") != 16) return false
        if (!p.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (!p.optString("source_module_registry_policy_revision_sha256").equals(SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (!p.optString("source_shared_context_policy_revision_sha256").equals(SOURCE_SHARED_CONTEXT_POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (!p.optString("source_resolver_policy_revision_sha256").equals(SOURCE_RESOLVER_POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (!p.optString("fresh_authority_audit_revision_sha256").equals(FRESH_AUTHORITY_AUDIT_REVISION_SHA256, ignoreCase = true)) return false
        // optBoolean defaults to false, so each of these flags must be present and true.
        for (k in listOf("read_only", "metadata_only", "signed_get_only", "availability_metadata_enabled", "connectivity_aware", "server_authorization_remains_authoritative", "fix48_exact_single_order_is_only_pos_business_write_path", "fix53_is_only_pos_sync_orchestrator")) if (!p.optBoolean(k)) return false
        // The default here is true, so a missing flag counts as enabled and rejects the policy:
        // each flag must be present and false.
        for (k in listOf("client_context_is_authority", "client_role_grant_enabled", "client_authorization_decision_enabled", "module_enablement_enabled", "navigation_activation_enabled", "main_activity_integration_enabled", "hybrid_deep_link_router_integration_enabled", "deep_link_dispatch_enabled", "automatic_module_enablement", "native_page_replacement_enabled", "wallet_app_route_enabled", "inventory_native_write_enabled", "new_api_endpoint_enabled", "server_business_write_enabled", "server_schema_migration_required", "local_schema_migration_added", "batch_enabled_by_fix77", "automatic_sync_enabled_by_fix77", "voucher_offline_enabled_by_fix77", "tracked_shared_stock_offline_enabled_by_fix77", "financial_settlement_offline_enabled_by_fix77", "device_archive_is_runtime_authority")) if (p.optBoolean(k, true)) return false
        if (p.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" || p.optString("availability_purpose") != "FIX78_SUPER_APP_SHELL_AVAILABILITY_INPUT_ONLY") return false
        val arr = p.optJSONArray("modules") ?: return false
        // The array length must equal the table size, so every entry must be a distinct known id
        // for the set check below to pass.
        if (arr.length() != EXPECTED.size) return false
        val seen = linkedSetOf<String>()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: return false
            val id = m.optString("id")
            // An id not in EXPECTED, including an empty one from a missing "id", rejects the
            // policy.
            val e = EXPECTED[id] ?: return false
            // seen.add returns false on a repeated id, so duplicates are rejected. Both policy
            // strings must match the table exactly, with case counted.
            if (!seen.add(id) || m.optString("source_offline_policy") != e.sourceOfflinePolicy || m.optString("availability_state") != e.availabilityState) return false
        }
        // This is a set comparison, so the order of modules in the array does not matter.
        return seen == EXPECTED.keys
    }

    fun active(context: Context, userId: Long): JSONObject? {
        // The count must be exactly 1 for the policy domain. Zero records or several competing
        // records both yield null.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // singleOrNull also yields null if this fetch returns zero or more than one record.
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2).singleOrNull() ?: return null
        // The policy is user-wide: a record tied to a store, or one with another canonical key, is
        // ignored.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // An unparseable payload yields null instead of throwing.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()
    }

    fun availability(context: Context, userId: Long, moduleId: String, connectivity: String): Decision {
        // The checks run in order: context, registry module, stored policy, policy validity, table
        // entry, registry drift. The first failure sets the status.
        if (userId <= 0L) return Decision("CONTEXT_UNAVAILABLE", moduleId)
        val shared = UserSharedAuthSessionContextPolicyR617Fix75.active(context, userId) ?: return Decision("CONTEXT_UNAVAILABLE", moduleId)
        if (shared.identity.effectiveManifestUserId != userId) return Decision("CONTEXT_UNAVAILABLE", moduleId)
        val module = UserAuditedModuleRouteRegistryPolicyR617Fix74.moduleById(context, userId, moduleId) ?: return Decision("MODULE_UNKNOWN", moduleId)
        val p = active(context, userId) ?: return Decision("POLICY_UNAVAILABLE", moduleId)
        // The stored policy is checked again on each call, so a record edited after the manifest
        // check gives POLICY_INVALID.
        if (!validateSelf(p)) return Decision("POLICY_INVALID", moduleId)
        // A module the registry knows but the table lacks is still reported as MODULE_UNKNOWN.
        val spec = EXPECTED[moduleId] ?: return Decision("MODULE_UNKNOWN", moduleId)
        // The registry's offline policy must equal the table's exact string. Any difference stops
        // the call before connectivity is considered.
        if (module.offlinePolicy != spec.sourceOfflinePolicy) return Decision("POLICY_REGISTRY_DRIFT", moduleId)
        // Example: " offline " becomes "OFFLINE". "wifi" or an empty string becomes "UNKNOWN".
        val c = connectivity.trim().uppercase().takeIf { it in setOf("ONLINE", "OFFLINE", "UNKNOWN") } ?: "UNKNOWN"
        // ONLINE and UNKNOWN are decided before the module state is checked. Only OFFLINE depends
        // on the state: for example OFFLINE with "calls" (ONLINE_ONLY) gives
        // OFFLINE_BLOCKED_SERVER_REQUIRED, and OFFLINE with BLOCKED_NOT_CERTIFIED falls to the
        // else branch.
        val effective = when {
            c == "ONLINE" -> "ONLINE_METADATA_AVAILABLE_SERVER_AUTH_REQUIRED"
            c == "UNKNOWN" -> "BLOCKED_CONNECTIVITY_UNKNOWN"
            spec.availabilityState == "LOCAL_READ" -> "OFFLINE_LOCAL_READ_METADATA_AVAILABLE"
            spec.availabilityState == "LOCAL_DRAFT" -> "OFFLINE_LOCAL_DRAFT_METADATA_AVAILABLE"
            spec.availabilityState == "CERTIFIED_LOCAL_RUNTIME" -> "OFFLINE_CERTIFIED_LOCAL_RUNTIME_METADATA_AVAILABLE"
            spec.availabilityState == "ONLINE_ONLY" -> "OFFLINE_BLOCKED_SERVER_REQUIRED"
            else -> "OFFLINE_BLOCKED_NOT_CERTIFIED"
        }
        // Example: OFFLINE with "pos" (CERTIFIED_LOCAL_RUNTIME) is compatible, and OFFLINE with
        // "vouchers" is not. UNKNOWN is never compatible.
        val compatible = c == "ONLINE" || (c == "OFFLINE" && spec.availabilityState in setOf("LOCAL_READ", "LOCAL_DRAFT", "CERTIFIED_LOCAL_RUNTIME"))
        // Even a compatible result grants nothing: the flags stay server-required, not granted and
        // not navigable.
        return Decision("AVAILABILITY_METADATA_ONLY", moduleId, c, spec.availabilityState, effective, compatible, serverAuthorizationRequired = true, clientAuthorizationGranted = false, navigationAllowedByFix77 = false)
    }

    fun availabilityForRoute(context: Context, userId: Long, rawTarget: String, explicitModuleId: String, connectivity: String): Decision {
        val r = UserHybridNavigationEnginePolicyR617Fix76.resolve(context, userId, rawTarget, explicitModuleId)
        // moduleId stays empty here. Connectivity is only trimmed and uppercased, not limited to
        // the three known values as it is in availability.
        if (r.status != "RESOLVED_METADATA_ONLY") return Decision("ROUTE_NOT_RESOLVED", connectivity = connectivity.trim().uppercase(), sourceResolverStatus = r.status, internalTarget = r.internalTarget)
        // The resolver's status and target are copied onto every result from availability,
        // including its failure decisions.
        return availability(context, userId, r.moduleId, connectivity).copy(sourceResolverStatus = r.status, internalTarget = r.internalTarget)
    }
}
