/*
 * Resolves a relative in-app path to metadata about the audited module that serves it, and never
 * dispatches navigation itself. resolve first requires an active shared-context identity for the
 * user, then loads exactly one stored policy record through activePolicy and checks it with
 * validatePolicy. It then cleans the target with normalizeInternalTarget and asks the route
 * registry which modules serve that path. The two manifest validators run the
 * UserSharedAuthSessionContextPolicyR617Fix75 checks before checking the embedded
 * hybrid_navigation_policy object. Every returned Plan keeps serverAuthorizationRequired true and
 * navigationAllowedByFix76 false.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserHybridNavigationEnginePolicyR617Fix76 {
    /**
     * validatePolicy compares these values exactly, so a stored policy must carry the same
     * contract, stage and schema version to be accepted.
     */
    const val RELEASE = "YOREN_APP_HYBRID_NAVIGATION_ENGINE_R617_FIX76"; const val STAGE = "R617-FIX76"; const val SCHEMA_VERSION = 76
    const val CONTRACT = "yoren.app.super_app.hybrid_navigation_engine.fix76.v1"
    const val POLICY_CANONICAL_KEY = "fix76:hybrid_navigation_policy"; const val POLICY_TRANSPORT_DOMAIN = "hybrid_navigation_policy"
    /**
     * The three revision hashes are compared case-insensitively in validatePolicy.
     */
    const val SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256 = "a80500141939029d83aa8d5a537f81454d2eed94036caea796014c5a40bd9201"
    const val SOURCE_SHARED_CONTEXT_POLICY_REVISION_SHA256 = "e943bf6922a9c0eb4add35cafa0d7bcdcac8fcf2071498b710789710f82f1f97"
    const val POLICY_REVISION_SHA256 = "14f759fe58335292778917cebe9fc846c198b7b3508fac72c417d5587061640c"
    /**
     * status carries the outcome, and the other fields default to empty, so failure results only
     * need to set a status.
     */
    data class Plan(val status:String,val moduleId:String="",val candidateModules:List<String> = emptyList(),val internalTarget:String="",val runtime:String="",val presentation:String="",val offlinePolicy:String="",val serverAuthorizationRequired:Boolean=true,val navigationAllowedByFix76:Boolean=false)
    data class Target(val path:String,val query:String,val internalTarget:String)

    /**
     * Both validators stop at the shared-context check first; a missing policy object then yields
     * false because validatePolicy rejects null.
     */
    fun validateManifest(manifest:JSONObject):Boolean{ if(!UserSharedAuthSessionContextPolicyR617Fix75.validateManifest(manifest)) return false; val p=manifest.optJSONObject("hybrid_navigation_policy"); return validatePolicy(p)}
    fun validateStoreManifest(manifest:JSONObject):Boolean{ if(!UserSharedAuthSessionContextPolicyR617Fix75.validateStoreManifest(manifest)) return false; val p=manifest.optJSONObject("hybrid_navigation_policy"); return validatePolicy(p)}
    /**
     * Keys in the first list must be present and true, because optBoolean defaults to false. Keys
     * in the second list must be present and false, because the default of true makes a missing
     * key fail. Five string fields must then match exact values.
     */
    fun validatePolicy(p:JSONObject?):Boolean{ if(p==null) return false; if(p.optString("contract")!=CONTRACT||p.optString("stage")!=STAGE||p.optInt("schema_version")!=SCHEMA_VERSION||!p.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256,true)||!p.optString("source_module_registry_policy_revision_sha256").equals(SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256,true)||!p.optString("source_shared_context_policy_revision_sha256").equals(SOURCE_SHARED_CONTEXT_POLICY_REVISION_SHA256,true)) return false; for(k in listOf("read_only","metadata_only","signed_get_only","resolver_enabled","resolution_only","server_authorization_remains_authoritative","shared_route_requires_explicit_module","existing_router_remains_runtime_authority","existing_web_pages_remain_canonical","fix48_exact_single_order_is_only_pos_business_write_path","fix53_is_only_pos_sync_orchestrator")) if(!p.optBoolean(k)) return false; for(k in listOf("client_context_is_authority","client_role_grant_enabled","client_authorization_decision_enabled","module_enablement_enabled","navigation_activation_enabled","main_activity_integration_enabled","hybrid_deep_link_router_integration_enabled","deep_link_dispatch_enabled","deep_link_manifest_registration_enabled","automatic_shared_route_dispatch_enabled","external_host_resolution_enabled","arbitrary_scheme_resolution_enabled","unknown_route_fallback_enabled","native_page_replacement_enabled","wallet_app_route_enabled","inventory_native_write_enabled","new_api_endpoint_enabled","server_business_write_enabled","server_schema_migration_required","local_schema_migration_added","batch_enabled_by_fix76","automatic_sync_enabled_by_fix76","voucher_offline_enabled_by_fix76","tracked_shared_stock_offline_enabled_by_fix76","financial_settlement_offline_enabled_by_fix76","device_archive_is_runtime_authority")) if(p.optBoolean(k,true)) return false; return p.optString("shared_route_resolution")=="AMBIGUOUS_NO_DISPATCH_UNLESS_EXPLICIT_MODULE"&&p.optString("target_input")=="RELATIVE_AUDITED_INTERNAL_PATH_ONLY"&&p.optString("query_policy")=="PRESERVE_QUERY_AFTER_AUDITED_BASE_PATH_ONLY"&&p.optString("production_write_authority")=="FIX48_EXACT_SINGLE_ORDER_ONLY"&&p.optString("resolver_purpose")=="FIX77_OFFLINE_AWARE_MODULE_AVAILABILITY_INPUT_ONLY"}

    fun resolve(context: Context, userId: Long, rawTarget: String, explicitModuleId: String = ""): Plan {
        // A zero or negative user id is treated the same as having no context.
        if(userId<=0L) return Plan("CONTEXT_UNAVAILABLE")
        // A context whose manifest user differs from the requested user is rejected like an absent
        // one.
        val ctx=UserSharedAuthSessionContextPolicyR617Fix75.active(context,userId)?:return Plan("CONTEXT_UNAVAILABLE"); if(ctx.identity.effectiveManifestUserId!=userId) return Plan("CONTEXT_UNAVAILABLE")
        // The stored policy is checked again on every call, not only when a manifest arrives.
        val p=activePolicy(context,userId)?:return Plan("REGISTRY_UNAVAILABLE"); if(!validatePolicy(p)) return Plan("REGISTRY_UNAVAILABLE")
        // For example, "/orders/list?tab=1" splits into path "/orders/list" and query "tab=1",
        // while "/orders?" becomes "/orders". "//host", "/a/../b" and "/a%2fb" give null, which
        // becomes UNSAFE_TARGET.
        val target=normalizeInternalTarget(rawTarget)?:return Plan("UNSAFE_TARGET")
        // The registry lookup uses only the path and ignores the query. The explicit id is
        // trimmed, so " pos " matches "pos".
        val mods=UserAuditedModuleRouteRegistryPolicyR617Fix74.modulesForPath(context,userId,target.path); if(mods.isEmpty()) return Plan("UNKNOWN_ROUTE"); val wanted=explicitModuleId.trim()
        // If two modules share a path and no explicit id is given, no module is chosen; the
        // candidate ids come back sorted, so ["b","a"] becomes ["a","b"].
        if(wanted.isBlank()&&mods.size>1) return Plan("AMBIGUOUS_NO_DISPATCH",candidateModules=mods.map{it.id}.sorted(),internalTarget=target.internalTarget)
        // An explicit id must match exactly one candidate, and a duplicate id also gives
        // MODULE_ROUTE_MISMATCH. Without an explicit id, mods has exactly one entry here, so
        // single() cannot throw.
        val module=if(wanted.isNotBlank()) mods.filter{it.id==wanted}.singleOrNull()?:return Plan("MODULE_ROUTE_MISMATCH",candidateModules=mods.map{it.id}.sorted(),internalTarget=target.internalTarget) else mods.single()
        // Even a resolved plan is metadata only and does not permit navigation.
        return Plan("RESOLVED_METADATA_ONLY",moduleId=module.id,candidateModules=listOf(module.id),internalTarget=target.internalTarget,runtime=module.runtime,presentation=module.presentation,offlinePolicy=module.offlinePolicy,serverAuthorizationRequired=true,navigationAllowedByFix76=false)
    }

    // Control characters are below ' ' or DEL.
    fun normalizeInternalTarget(raw:String):Target?{ if(raw.any{it<' '||it=='\u007f'}) return null; val value=raw.trim(); if(value.isBlank()||value.length>2048||!value.startsWith("/")||value.startsWith("//")||value.contains('\\')||value.contains('#')) return null; val q=value.indexOf('?'); val path=if(q<0) value else value.substring(0,q); val query=if(q<0) "" else value.substring(q+1); if(path.isBlank()||path.length>1024||path.contains("..")||Regex("%(?:2f|5c|2e)",RegexOption.IGNORE_CASE).containsMatchIn(path)||!Regex("^/[A-Za-z0-9_./-]+$").matches(path)||query.length>1024||query.contains('#')||query.any{it<' '||it=='\u007f'}) return null; val full=path+(if(query.isBlank()) "" else "?$query"); return Target(path,query,full)}

    /**
     * The count must be exactly one, and up to two records are fetched so that a second record
     * still makes singleOrNull return null. The record must be undeleted, have store 0 and the
     * canonical key; a payload that cannot be parsed gives null.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? { if(UserLocalDataCoreR617Fix18.activeRecordCount(context,userId,POLICY_TRANSPORT_DOMAIN)!=1L) return null; val r=UserLocalDataCoreR617Fix18.activeRecords(context,userId,domain=POLICY_TRANSPORT_DOMAIN,limit=2).singleOrNull()?:return null; return if(r.deleted||r.storeId!=0L||r.canonicalKey!=POLICY_CANONICAL_KEY) null else runCatching{JSONObject(r.payloadJson)}.getOrNull() }
}
