/*
 * Builds a read-only tile model of the app's modules, but only after a stored shell policy has
 * been checked against fixed expectations. validateManifest and validateStoreManifest first run
 * the availability policy's own manifest checks, then validatePolicy, which needs the embedded
 * availability revision and a full validateSelf match. active loads the user's single stored
 * policy row and re-validates it. shell needs a shared session for the same user, a valid active
 * policy and a registry whose ids equal the PLACEMENTS keys; it then joins each registry entry
 * with its placement and availability decision into sorted tiles, leaving every authorization,
 * enablement, click and navigation flag at its denying default.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * FIX78 shell-only orchestration.  The shell cannot launch destinations,
 * infer authority or authorise modules.  FIX79 certified module adapters
 * may consume these metadata tiles.
 */
object UserSuperAppShellFoundationPolicyR617Fix78 {
    /**
     * validateSelf compares each revision constant with the same-named policy field while ignoring
     * case, so a value that differs only in letter case still passes.
     */
    const val FRESH_AUTHORITY_AUDIT_REVISION_SHA256: String = "531caf37bf56d3a86320e18d2703ecd7e8f30139172068c5a1daa7f676864a2d"

    const val CONTRACT: String = "yoren.app.super_app.shell_foundation.fix78.v1"
    const val RELEASE: String = "YOREN_APP_SUPER_APP_SHELL_FOUNDATION_R617_FIX78"
    const val STAGE: String = "R617-FIX78"
    const val SCHEMA_VERSION: Int = 78
    const val POLICY_TRANSPORT_DOMAIN: String = "super_app_shell_policy"
    const val POLICY_CANONICAL_KEY: String = "fix78:super_app_shell_policy"
    const val POLICY_REVISION_SHA256: String = "7d70f86fde02b0b787aa9570abf9dd43e23477b5de8c7fe35d29ae20ed07eb74"
    const val SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256: String = "a80500141939029d83aa8d5a537f81454d2eed94036caea796014c5a40bd9201"
    const val SOURCE_SHARED_CONTEXT_POLICY_REVISION_SHA256: String = "e943bf6922a9c0eb4add35cafa0d7bcdcac8fcf2071498b710789710f82f1f97"
    const val SOURCE_RESOLVER_POLICY_REVISION_SHA256: String = "14f759fe58335292778917cebe9fc846c198b7b3508fac72c417d5587061640c"
    const val SOURCE_AVAILABILITY_POLICY_REVISION_SHA256: String = "63290661ba3743848824ed07a8783ea3a2b9e033fdbd7d7633f9dbcaf34ec8ab"

    /**
     * section is expected to be one of SECTION_ORDER, and order sorts tiles within that section.
     */
    data class Placement(val section: String, val order: Int, val iconToken: String)

    /**
     * The keys are the exact set of module ids that both the stored policy and the route registry
     * must match, and the 16 entries give the required module_count. Each placement is also
     * checked field by field against the policy's modules array.
     */
    private val PLACEMENTS = linkedMapOf(
        "profile_account" to Placement("CORE", 10, "person"),
        "notifications" to Placement("CORE", 20, "notifications"),
        "store_public" to Placement("COMMERCE", 10, "storefront"),
        "store_operations" to Placement("COMMERCE", 20, "store_manage"),
        "pos" to Placement("COMMERCE", 30, "point_of_sale"),
        "orders" to Placement("COMMERCE", 40, "receipt_long"),
        "vouchers" to Placement("COMMERCE", 50, "local_offer"),
        "catalog_inventory" to Placement("COMMERCE", 60, "inventory"),
        "booking_customer" to Placement("MOBILITY", 10, "local_taxi"),
        "driver_workspace" to Placement("MOBILITY", 20, "driver"),
        "fleet_vehicle" to Placement("MOBILITY", 30, "directions_car"),
        "messaging" to Placement("COMMUNICATION", 10, "chat"),
        "calls" to Placement("COMMUNICATION", 20, "call"),
        "community_chat" to Placement("COMMUNICATION", 30, "forum"),
        "device_archive" to Placement("DATA_FINANCE", 10, "devices"),
        "payments_finance" to Placement("DATA_FINANCE", 20, "payments")
    )
    /**
     * A section's index here is the primary tile sort key, and the five entries give the required
     * section_count.
     */
    internal val SECTION_ORDER = listOf("CORE", "COMMERCE", "MOBILITY", "COMMUNICATION", "DATA_FINANCE")

    /**
     * shell never passes the authorization, enablement, click or navigation arguments, so every
     * tile keeps the defaults: server authorization is required and nothing is granted or enabled.
     */
    data class Tile(
        val moduleId: String, val label: String, val section: String, val order: Int, val iconToken: String,
        val entryRoute: String, val internalRouteKey: String, val runtime: String, val presentation: String,
        val availabilityState: String, val effectiveState: String, val displayState: String,
        val availabilityEligible: Boolean, val serverAuthorizationRequired: Boolean = true,
        val clientAuthorizationGranted: Boolean = false, val moduleEnabled: Boolean = false,
        val clickEnabled: Boolean = false, val navigationAllowedByFix78: Boolean = false
    )

    /**
     * Failure statuses are built with an empty tile list, so a caller gets no tiles unless the
     * status is SHELL_MODEL_METADATA_ONLY.
     */
    data class Shell(
        val status: String, val connectivity: String, val tiles: List<Tile> = emptyList(),
        val serverAuthorizationRequired: Boolean = true, val clientAuthorizationGranted: Boolean = false,
        val shellRuntimeActive: Boolean = false, val navigationAllowedByFix78: Boolean = false
    )

    /**
     * A missing shell or availability policy object reaches validatePolicy as null and gives
     * false.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        if (!UserOfflineAwareModuleAvailabilityPolicyR617Fix77.validateManifest(manifest)) return false
        return validatePolicy(
            manifest.optJSONObject("super_app_shell_policy"),
            manifest.optJSONObject("module_availability_policy")
        )
    }

    /**
     * optLong returns 0 for a missing or non-numeric store_id, so such manifests fail before
     * either policy check runs.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean =
        manifest.optLong("store_id") > 0L &&
            UserOfflineAwareModuleAvailabilityPolicyR617Fix77.validateStoreManifest(manifest) &&
            validatePolicy(
                manifest.optJSONObject("super_app_shell_policy"),
                manifest.optJSONObject("module_availability_policy")
            )

    fun validatePolicy(policy: JSONObject?, availability: JSONObject?): Boolean {
        if (policy == null || availability == null || !validateSelf(policy)) return false
        // Of the availability object, only its revision hash is checked here, again ignoring case.
        return availability.optString("policy_revision_sha256")
            .equals(SOURCE_AVAILABILITY_POLICY_REVISION_SHA256, ignoreCase = true)
    }

    private fun validateSelf(policy: JSONObject): Boolean {
        // optInt returns 0 for an absent key, so a policy without these counts fails. The counts
        // must be 16 modules and 5 sections.
        if (policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION || policy.optInt("module_count") != PLACEMENTS.size ||
            policy.optInt("section_count") != SECTION_ORDER.size) return false
        // Each stored revision must equal its constant. An absent field reads as an empty string
        // and therefore fails.
        listOf(
            "policy_revision_sha256" to POLICY_REVISION_SHA256,
            "source_module_registry_policy_revision_sha256" to SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256,
            "source_shared_context_policy_revision_sha256" to SOURCE_SHARED_CONTEXT_POLICY_REVISION_SHA256,
            "source_resolver_policy_revision_sha256" to SOURCE_RESOLVER_POLICY_REVISION_SHA256,
            "source_availability_policy_revision_sha256" to SOURCE_AVAILABILITY_POLICY_REVISION_SHA256,
            "fresh_authority_audit_revision_sha256" to FRESH_AUTHORITY_AUDIT_REVISION_SHA256
        ).forEach { (n, e) -> if (!policy.optString(n).equals(e, ignoreCase = true)) return false }
        // These flags must be present and true, because optBoolean defaults to false when a key is
        // missing.
        listOf(
            "read_only", "metadata_only", "signed_get_only", "shell_model_enabled",
            "presentation_model_only", "availability_aware", "server_authorization_remains_authoritative",
            "existing_web_pages_remain_canonical",
            "show_audited_modules_with_explicit_disabled_state",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator"
        ).forEach { if (!policy.optBoolean(it)) return false }
        // These flags are read with a default of true, so a missing key counts as enabled and
        // rejects the policy. Each one must be written explicitly as false.
        listOf(
            "client_context_is_authority", "client_role_grant_enabled", "client_authorization_decision_enabled",
            "module_enablement_enabled", "shell_runtime_activation_enabled", "shell_activity_integration_enabled",
            "shell_navigation_enabled", "module_click_execution_enabled", "main_activity_integration_enabled",
            "hybrid_deep_link_router_integration_enabled", "deep_link_dispatch_enabled",
            "automatic_module_enablement", "native_page_replacement_enabled", "wallet_app_route_enabled",
            "inventory_native_write_enabled", "new_api_endpoint_enabled", "server_business_write_enabled",
            "server_schema_migration_required", "local_schema_migration_added", "batch_enabled_by_fix78",
            "automatic_sync_enabled_by_fix78", "voucher_offline_enabled_by_fix78",
            "tracked_shared_stock_offline_enabled_by_fix78", "financial_settlement_offline_enabled_by_fix78",
            "device_archive_is_runtime_authority"
        ).forEach { if (policy.optBoolean(it, true)) return false }
        // Both strings must match exactly and are case-sensitive, unlike the revision hashes.
        if (policy.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
            policy.optString("shell_purpose") != "FIX79_CERTIFIED_MODULE_ADAPTER_INPUT_ONLY") return false
        // An entry's placement must match the module's id exactly. An unknown id, a non-object
        // entry or a repeated id rejects the whole policy.
        val modules = policy.optJSONArray("modules") ?: return false
        if (modules.length() != PLACEMENTS.size) return false
        val ids = mutableSetOf<String>()
        for (i in 0 until modules.length()) {
            val module = modules.optJSONObject(i) ?: return false
            val id = module.optString("id")
            val expected = PLACEMENTS[id] ?: return false
            if (!ids.add(id) || module.optString("section") != expected.section ||
                module.optInt("order") != expected.order || module.optString("icon_token") != expected.iconToken
            ) return false
        }
        // With 16 entries, no repeats and only known ids, the collected set can only equal the key
        // set.
        return ids == PLACEMENTS.keys
    }

    /**
     * Returns the validated policy payload, or null when the user id is not positive, the count of
     * active rows in the transport domain is not exactly one, the row is deleted, is tied to a
     * store or has a different canonical key, or the payload is not a JSON object.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0L ||
            UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L
        ) return null
        // Up to 2 rows are read so that singleOrNull gives null if a second active row appears
        // after the count check.
        val row = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2).singleOrNull() ?: return null
        if (row.deleted || row.storeId != 0L || row.canonicalKey != POLICY_CANONICAL_KEY) return null
        val payload = runCatching { JSONObject(row.payloadJson) }.getOrNull() ?: return null
        return payload.takeIf(::validateSelf)
    }

    /**
     * The checks run in order: user id, then shared session ownership, then stored policy, then
     * registry drift, then per-module availability. The first failure decides the status.
     */
    fun shell(context: Context, userId: Long, connectivity: String): Shell {
        if (userId <= 0L) return Shell("CONTEXT_UNAVAILABLE", "UNKNOWN")
        val shared = UserSharedAuthSessionContextPolicyR617Fix75.active(context, userId)
            ?: return Shell("CONTEXT_UNAVAILABLE", "UNKNOWN")
        // The session must belong to the requested user. A session for another manifest user
        // yields CONTEXT_UNAVAILABLE, not tiles.
        if (shared.identity.effectiveManifestUserId != userId) return Shell("CONTEXT_UNAVAILABLE", "UNKNOWN")
        if (active(context, userId) == null) return Shell("POLICY_UNAVAILABLE", "UNKNOWN")
        val registry = UserAuditedModuleRouteRegistryPolicyR617Fix74.registry(context, userId)
        if (registry.size != PLACEMENTS.size || registry.map { it.id }.toSet() != PLACEMENTS.keys) {
            return Shell("SHELL_POLICY_REGISTRY_DRIFT", connectivity.trim().uppercase())
        }
        // For example, " online " becomes ONLINE, while "wifi" or an empty string becomes UNKNOWN.
        val safeConnectivity = connectivity.trim().uppercase().let {
            if (it in setOf("ONLINE", "OFFLINE", "UNKNOWN")) it else "UNKNOWN"
        }
        // The return inside this map lambda leaves shell itself, so one module without
        // metadata-only availability discards all tiles instead of returning a partial list.
        val tiles = registry.map { module ->
            val placement = PLACEMENTS[module.id]
                ?: return Shell("SHELL_POLICY_REGISTRY_DRIFT", safeConnectivity)
            val availability = UserOfflineAwareModuleAvailabilityPolicyR617Fix77.availability(context, userId, module.id, safeConnectivity)
            if (availability.status != "AVAILABILITY_METADATA_ONLY") return Shell("SHELL_AVAILABILITY_UNAVAILABLE", safeConnectivity)
            Tile(
                moduleId = module.id,
                label = module.label,
                section = placement.section,
                order = placement.order,
                iconToken = placement.iconToken,
                entryRoute = module.entryRoute,
                internalRouteKey = module.internalRouteKey,
                runtime = module.runtime,
                presentation = module.presentation,
                availabilityState = availability.availabilityState,
                effectiveState = availability.effectiveState,
                displayState = displayState(availability),
                availabilityEligible = availability.connectivityCompatible
            )
        }.sortedWith(compareBy<Tile>({ SECTION_ORDER.indexOf(it.section) }, { it.order }, { it.moduleId }))
        return Shell("SHELL_MODEL_METADATA_ONLY", safeConnectivity, tiles)
    }

    /**
     * Branch order matters: UNKNOWN and ONLINE are checked first, so an online tile shows server
     * authorization as required whatever its state. Offline tiles are shown as disabled unless
     * they are compatible with offline use. For example, OFFLINE with LOCAL_DRAFT and compatible
     * gives VISIBLE_OFFLINE_LOCAL_DRAFT.
     */
    private fun displayState(availability: UserOfflineAwareModuleAvailabilityPolicyR617Fix77.Decision): String = when {
        availability.connectivity == "UNKNOWN" -> "VISIBLE_DISABLED_CONNECTIVITY_UNKNOWN"
        availability.connectivity == "ONLINE" -> "VISIBLE_ONLINE_SERVER_AUTH_REQUIRED"
        !availability.connectivityCompatible -> "VISIBLE_DISABLED_OFFLINE"
        availability.availabilityState == "LOCAL_READ" -> "VISIBLE_OFFLINE_LOCAL_READ"
        availability.availabilityState == "LOCAL_DRAFT" -> "VISIBLE_OFFLINE_LOCAL_DRAFT"
        availability.availabilityState == "CERTIFIED_LOCAL_RUNTIME" -> "VISIBLE_OFFLINE_CERTIFIED_LOCAL_RUNTIME"
        else -> "VISIBLE_DISABLED_OFFLINE"
    }
}
