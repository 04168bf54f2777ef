/*
 * Checks that a manifest's adapter-certification policy block matches fixed constants, and decides
 * for a user whether one entry route of one module can be reported as a certified, metadata-only
 * adapter binding. Manifest checks first defer to the shell-foundation policy. They then run a
 * strict self-check on the policy object and match the shell block's revision hash. `candidate`
 * walks a fixed chain: session context, stored policy record, module id, method, connectivity,
 * route resolution, availability, and shell tile. It returns a Candidate carrying the first
 * failing status, and only its final branch sets certified to true.
 */
package com.evdatra.app

import android.content.Context
import java.util.Locale
import org.json.JSONObject

object UserCertifiedModuleAdapterPolicyR617Fix79 {
    const val CONTRACT = "yoren.app.super_app.certified_module_adapter.fix79.v1"
    const val STAGE = "R617-FIX79"
    const val RELEASE = "YOREN_APP_CERTIFIED_MODULE_ADAPTER_FOUNDATION_R617_FIX79"
    /**
     * Compared with optInt, so a missing or non-numeric schema_version reads as 0 and fails the
     * check.
     */
    const val SCHEMA_VERSION = 79
    const val POLICY_TRANSPORT_DOMAIN = "certified_module_adapter_policy"
    const val POLICY_CANONICAL_KEY = "fix79:certified_module_adapter_policy"
    const val MODULE_ID = "store_public"
    const val EXACT_ROUTE = "/stores.php"
    const val ADAPTER_ID = "store_public.entry_read.binding.v1"
    /**
     * These revision hashes are only compared, never computed here, and the comparisons in
     * validateSelf ignore case, so upper- or lower-case hex in a manifest both pass.
     */
    const val POLICY_REVISION_SHA256 =
        "162d5486356bfbce779aa5cb5716a4b9c6b17c02b1852288cac0a9451271aca6"
    const val ADAPTER_AUDIT_REVISION_SHA256 =
        "d9e5689efcb5ca33144794801afaa02573ee82143e7c9372a44c09c2c4677358"
    const val FRESH_AUTHORITY_AUDIT_REVISION_SHA256 =
        "531caf37bf56d3a86320e18d2703ecd7e8f30139172068c5a1daa7f676864a2d"
    const val ROUTE_SOURCE_SHA256 =
        "b0069a6e07d412a6c281c46fa91d86fb76ed7fd50a9f2a8ab1663523510b5b02"
    const val SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256 =
        "a80500141939029d83aa8d5a537f81454d2eed94036caea796014c5a40bd9201"
    const val SOURCE_SHARED_CONTEXT_POLICY_REVISION_SHA256 =
        "e943bf6922a9c0eb4add35cafa0d7bcdcac8fcf2071498b710789710f82f1f97"
    const val SOURCE_RESOLVER_POLICY_REVISION_SHA256 =
        "14f759fe58335292778917cebe9fc846c198b7b3508fac72c417d5587061640c"
    const val SOURCE_AVAILABILITY_POLICY_REVISION_SHA256 =
        "63290661ba3743848824ed07a8783ea3a2b9e033fdbd7d7633f9dbcaf34ec8ab"
    const val SOURCE_SHELL_POLICY_REVISION_SHA256 =
        "7d70f86fde02b0b787aa9570abf9dd43e23477b5de8c7fe35d29ae20ed07eb74"

    /**
     * Result of candidate(). Only status is required, and the defaults describe a blocked,
     * uncertified binding, so each early return fills in just what it knows. No branch in this
     * file sets the enable, click, navigation, execution, fetch or WebView flags, so they stay
     * false.
     */
    data class Candidate(
        val status: String,
        val adapterId: String = ADAPTER_ID,
        val moduleId: String = "",
        val connectivity: String = "UNKNOWN",
        val method: String = "GET",
        val certified: Boolean = false,
        val certificationScope: String = "",
        val internalTarget: String = "",
        val routeSourceSha256: String = "",
        val availabilityState: String = "",
        val shellDisplayState: String = "",
        val serverAuthorizationRequired: Boolean = true,
        val clientAuthorizationGranted: Boolean = false,
        val moduleEnabled: Boolean = false,
        val clickEnabled: Boolean = false,
        val navigationAllowedByFix79: Boolean = false,
        val runtimeExecutionAllowed: Boolean = false,
        val networkFetchAllowed: Boolean = false,
        val webViewLoadAllowed: Boolean = false,
    )

    /**
     * The shell policy's own manifest check must pass first. A missing nested object comes back
     * null from optJSONObject, and validatePolicy then returns false.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        if (!UserSuperAppShellFoundationPolicyR617Fix78.validateManifest(manifest)) return false
        return validatePolicy(
            manifest.optJSONObject("certified_module_adapter_policy"),
            manifest.optJSONObject("super_app_shell_policy"),
        )
    }

    fun validateStoreManifest(manifest: JSONObject): Boolean {
        // optLong returns 0 for a missing or unparsable store_id, so such manifests fail before
        // the shell store check runs.
        if (manifest.optLong("store_id") <= 0L || !UserSuperAppShellFoundationPolicyR617Fix78.validateStoreManifest(manifest)) {
            return false
        }
        return validatePolicy(
            manifest.optJSONObject("certified_module_adapter_policy"),
            manifest.optJSONObject("super_app_shell_policy"),
        )
    }

    /**
     * Every check returns false on its first mismatch. The counts are fixed: exactly one certified
     * adapter and zero fully certified modules.
     */
    private fun validateSelf(p: JSONObject): Boolean {
        if (p.optString("contract") != CONTRACT || p.optString("stage") != STAGE ||
            p.optInt("schema_version") != SCHEMA_VERSION ||
            p.optInt("certified_adapter_count") != 1 ||
            p.optInt("fully_certified_module_count") != 0 ||
            !p.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
            !p.optString("adapter_audit_revision_sha256").equals(ADAPTER_AUDIT_REVISION_SHA256, true) ||
            !p.optString("fresh_authority_audit_revision_sha256").equals(
                FRESH_AUTHORITY_AUDIT_REVISION_SHA256,
                true,
            ) ||
            !p.optString("source_module_registry_policy_revision_sha256").equals(
                SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256,
                true,
            ) ||
            !p.optString("source_shared_context_policy_revision_sha256").equals(
                SOURCE_SHARED_CONTEXT_POLICY_REVISION_SHA256,
                true,
            ) ||
            !p.optString("source_resolver_policy_revision_sha256").equals(
                SOURCE_RESOLVER_POLICY_REVISION_SHA256,
                true,
            ) ||
            !p.optString("source_availability_policy_revision_sha256").equals(
                SOURCE_AVAILABILITY_POLICY_REVISION_SHA256,
                true,
            ) ||
            !p.optString("source_shell_policy_revision_sha256").equals(
                SOURCE_SHELL_POLICY_REVISION_SHA256,
                true,
            )
        ) return false

        // Each of these flags must be present and true. optBoolean without a default yields false
        // for a missing key, so a missing flag rejects the policy.
        listOf(
            "read_only",
            "metadata_only",
            "signed_get_only",
            "adapter_certification_enabled",
            "binding_certification_only",
            "server_authorization_remains_authoritative",
            "existing_web_pages_remain_canonical",
            "explicit_module_binding_required",
            "route_source_hash_binding_required",
            "fresh_context_required",
            "fix77_availability_required",
            "fix78_shell_consistency_required",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator",
        ).forEach { if (!p.optBoolean(it)) return false }

        // These checks are the inverse: the default of true makes a missing key count as enabled
        // and reject the policy, so only an explicit false passes.
        listOf(
            "client_context_is_authority",
            "client_role_grant_enabled",
            "client_authorization_decision_enabled",
            "module_enablement_enabled",
            "generic_adapter_activation_enabled",
            "adapter_runtime_execution_enabled",
            "adapter_network_fetch_enabled",
            "adapter_webview_load_enabled",
            "shell_runtime_activation_enabled",
            "shell_navigation_enabled",
            "module_click_execution_enabled",
            "main_activity_integration_enabled",
            "hybrid_deep_link_router_integration_enabled",
            "deep_link_dispatch_enabled",
            "automatic_module_enablement",
            "native_page_replacement_enabled",
            "wallet_app_route_enabled",
            "inventory_native_write_enabled",
            "new_api_endpoint_enabled",
            "server_business_write_enabled",
            "server_schema_migration_required",
            "local_schema_migration_added",
            "batch_enabled_by_fix79",
            "automatic_sync_enabled_by_fix79",
            "voucher_offline_enabled_by_fix79",
            "tracked_shared_stock_offline_enabled_by_fix79",
            "financial_settlement_offline_enabled_by_fix79",
            "device_archive_is_runtime_authority",
            "offline_store_public_runtime_adapter_certified",
            "module_full_runtime_certified",
        ).forEach { if (p.optBoolean(it, true)) return false }

        // These are exact, case-sensitive string matches, unlike the hash comparisons above.
        if (p.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
            p.optString("adapter_purpose") != "FIX80_BOUNDED_ADAPTER_RUNTIME_ISOLATION_INPUT_ONLY"
        ) return false

        // The array must hold exactly one element, and that element must be a JSON object. A
        // non-object element makes optJSONObject return null, which rejects the policy.
        val adapters = p.optJSONArray("certified_adapters") ?: return false
        if (adapters.length() != 1) return false
        val a = adapters.optJSONObject(0) ?: return false
        // The single adapter entry must match this object's module, route and route hash, and the
        // fixed scope, query, connectivity and availability strings.
        if (a.optString("adapter_id") != ADAPTER_ID || a.optString("module_id") != MODULE_ID ||
            a.optString("certification_status") != "CERTIFIED_BINDING_METADATA_ONLY" ||
            a.optString("certification_scope") != "ENTRY_ROUTE_ONLY" ||
            a.optString("route") != EXACT_ROUTE ||
            !a.optString("route_source_sha256").equals(ROUTE_SOURCE_SHA256, true) ||
            a.optString("query_policy") != "EMPTY_QUERY_ONLY" ||
            a.optString("required_connectivity") != "ONLINE" ||
            a.optString("required_availability_state") != "LOCAL_READ"
        ) return false
        val methods = a.optJSONArray("allowed_methods") ?: return false
        // allowed_methods must be exactly ["GET"]. For example, ["GET","HEAD"] fails on length,
        // and ["get"] fails the case-sensitive match.
        if (methods.length() != 1 || methods.optString(0) != "GET") return false

        // As above, a missing flag reads as false and rejects the entry.
        listOf(
            "server_authorization_required",
            "session_state_side_effect_possible",
        ).forEach { if (!a.optBoolean(it)) return false }
        // As above, a missing flag reads as true and rejects the entry.
        listOf(
            "client_authorization_granted",
            "module_enabled",
            "click_enabled",
            "navigation_allowed",
            "runtime_execution_allowed",
            "network_fetch_allowed",
            "webview_load_allowed",
            "secondary_requests_certified",
            "business_sql_write_in_primary_route_detected",
        ).forEach { if (a.optBoolean(it, true)) return false }
        return true
    }

    /**
     * The shell object is checked only for its revision hash. That hash must equal the same
     * constant that validateSelf requires in the policy's source_shell field, which ties the two
     * blocks to one shell revision.
     */
    fun validatePolicy(p: JSONObject?, shell: JSONObject?): Boolean {
        p ?: return false
        shell ?: return false
        return validateSelf(p) && shell.optString("policy_revision_sha256").equals(
            SOURCE_SHELL_POLICY_REVISION_SHA256,
            true,
        )
    }

    /**
     * Returns the stored policy for the user, or null. Exactly one active record must exist in the
     * policy domain, and the count is checked before any record is fetched.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN,
            ) != 1L
        ) return null
        // limit = 2 lets singleOrNull return null if more than one record comes back, even though
        // the count above was 1.
        val r = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            transportDomain = POLICY_TRANSPORT_DOMAIN,
            limit = 2,
        ).singleOrNull() ?: return null
        // The record must be live, global (storeId 0) and stored under the fixed canonical key.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null
        // Malformed JSON is caught by runCatching and gives null. Note that only validateSelf is
        // applied to the stored payload, not the shell hash check.
        return runCatching { JSONObject(r.payloadJson) }.getOrNull()?.takeIf { validateSelf(it) }
    }

    /**
     * The status strings, in order of checking, are CONTEXT_UNAVAILABLE, POLICY_UNAVAILABLE,
     * module, method, connectivity, route, availability and shell failures, then
     * ADAPTER_CERTIFIED_METADATA_ONLY. Moving a check changes which status a caller sees when
     * several checks would fail.
     */
    fun candidate(
        context: Context,
        userId: Long,
        rawTarget: String,
        explicitModuleId: String,
        connectivity: String,
        method: String = "GET",
    ): Candidate {
        // Normalises connectivity: " online " becomes "ONLINE", and any unrecognised value such as
        // "wifi" becomes "UNKNOWN". Locale.ROOT keeps upper-casing independent of the device
        // locale.
        val c = connectivity.trim().uppercase(Locale.ROOT).let {
            if (it in setOf("ONLINE", "OFFLINE", "UNKNOWN")) it else "UNKNOWN"
        }
        // The method is only normalised here. Any value other than GET is rejected further down,
        // after the context and module checks.
        val m = method.trim().uppercase(Locale.ROOT)
        // Context failures are checked before policy availability, so a user with neither gets
        // CONTEXT_UNAVAILABLE.
        if (userId <= 0L) {
            return Candidate("CONTEXT_UNAVAILABLE", moduleId = explicitModuleId, connectivity = c, method = m)
        }
        val shared = UserSharedAuthSessionContextPolicyR617Fix75.active(context, userId)
            ?: return Candidate("CONTEXT_UNAVAILABLE", moduleId = explicitModuleId, connectivity = c, method = m)
        // The shared session context must resolve to the same user id that was passed in.
        if (shared.identity.effectiveManifestUserId != userId) {
            return Candidate("CONTEXT_UNAVAILABLE", moduleId = explicitModuleId, connectivity = c, method = m)
        }
        if (active(context, userId) == null) {
            return Candidate("POLICY_UNAVAILABLE", moduleId = explicitModuleId, connectivity = c, method = m)
        }
        // The id is compared after trimming. This branch reports the trimmed id, while the earlier
        // returns echo the raw explicitModuleId.
        if (explicitModuleId.trim() != MODULE_ID) {
            return Candidate(
                "ADAPTER_MODULE_NOT_CERTIFIED",
                moduleId = explicitModuleId.trim(),
                connectivity = c,
                method = m,
            )
        }
        if (m != "GET") {
            return Candidate("ADAPTER_METHOD_NOT_CERTIFIED", moduleId = MODULE_ID, connectivity = c, method = m)
        }
        // UNKNOWN and OFFLINE connectivity get different statuses. Both block, because only ONLINE
        // is certified.
        if (c != "ONLINE") {
            return Candidate(
                if (c == "UNKNOWN") "ADAPTER_BLOCKED_CONNECTIVITY_UNKNOWN" else "ADAPTER_OFFLINE_RUNTIME_NOT_CERTIFIED",
                moduleId = MODULE_ID,
                connectivity = c,
                method = m,
            )
        }

        // Resolves using the constant module id, which equals the caller's trimmed id at this
        // point.
        val r = UserHybridNavigationEnginePolicyR617Fix76.resolve(
            context,
            userId,
            rawTarget,
            MODULE_ID,
        )
        // Even on failure the resolver's internal target is copied into the Candidate, so callers
        // can see what the target resolved to.
        if (r.status != "RESOLVED_METADATA_ONLY") {
            return Candidate(
                "ADAPTER_ROUTE_NOT_RESOLVED",
                moduleId = MODULE_ID,
                connectivity = c,
                method = m,
                internalTarget = r.internalTarget,
            )
        }
        // The module must resolve to exactly EXACT_ROUTE. Any other route, even one that resolves
        // correctly, is out of certified scope.
        if (r.moduleId != MODULE_ID || r.internalTarget != EXACT_ROUTE) {
            return Candidate(
                "ADAPTER_ROUTE_OUT_OF_CERTIFIED_SCOPE",
                moduleId = MODULE_ID,
                connectivity = c,
                method = m,
                internalTarget = r.internalTarget,
            )
        }
        // Availability is evaluated with the normalised connectivity, which is always ONLINE past
        // the check above.
        val av = UserOfflineAwareModuleAvailabilityPolicyR617Fix77.availabilityForRoute(
            context,
            userId,
            rawTarget,
            MODULE_ID,
            c,
        )
        // Both the status and the state must match. The state that was found is returned in the
        // failing Candidate.
        if (av.status != "AVAILABILITY_METADATA_ONLY" || av.availabilityState != "LOCAL_READ") {
            return Candidate(
                "ADAPTER_AVAILABILITY_MISMATCH",
                moduleId = MODULE_ID,
                connectivity = c,
                method = m,
                internalTarget = r.internalTarget,
                availabilityState = av.availabilityState,
            )
        }
        // The shell model is built for the same normalised connectivity as the other checks.
        val sh = UserSuperAppShellFoundationPolicyR617Fix78.shell(context, userId, c)
        if (sh.status != "SHELL_MODEL_METADATA_ONLY") {
            return Candidate(
                "ADAPTER_SHELL_UNAVAILABLE",
                moduleId = MODULE_ID,
                connectivity = c,
                method = m,
                internalTarget = r.internalTarget,
            )
        }
        // Exactly one shell tile must belong to the certified module; none or several is drift.
        val tile = sh.tiles.singleOrNull { it.moduleId == MODULE_ID } ?: return Candidate(
            "ADAPTER_SHELL_DRIFT",
            moduleId = MODULE_ID,
            connectivity = c,
            method = m,
            internalTarget = r.internalTarget,
        )
        // The tile must show the online, server-auth display state and have every enable flag off.
        // An enabled or clickable tile also counts as drift.
        if (tile.displayState != "VISIBLE_ONLINE_SERVER_AUTH_REQUIRED" ||
            tile.moduleEnabled || tile.clickEnabled || tile.navigationAllowedByFix78
        ) {
            return Candidate(
                "ADAPTER_SHELL_DRIFT",
                moduleId = MODULE_ID,
                connectivity = c,
                method = m,
                internalTarget = r.internalTarget,
            )
        }

        // Only this branch certifies. It records the scope, the constant route hash, the
        // availability state and the tile's display state, while every permission flag keeps its
        // false default.
        return Candidate(
            status = "ADAPTER_CERTIFIED_METADATA_ONLY",
            moduleId = MODULE_ID,
            connectivity = c,
            method = m,
            certified = true,
            certificationScope = "ENTRY_ROUTE_ONLY",
            internalTarget = r.internalTarget,
            routeSourceSha256 = ROUTE_SOURCE_SHA256,
            availabilityState = av.availabilityState,
            shellDisplayState = tile.displayState,
        )
    }
}
