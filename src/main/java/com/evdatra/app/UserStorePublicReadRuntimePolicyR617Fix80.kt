/*
 * Pins the read-runtime policy for the store_public module to one exact JSON shape and loads the
 * user's stored copy of it. The manifest entry points pass the nested policy object to
 * validateSelf. validateSelf matches contract, stage, endpoint, header, hash and limit values
 * against the constants, then requires one list of flags to be true and another to be false.
 * active checks the local record count, reads the single row from UserLocalDataCoreR617Fix18,
 * parses its payload and returns it only if validateSelf accepts it.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicReadRuntimePolicyR617Fix80 {
    const val STAGE = "R617-FIX80"
    const val CONTRACT = "yoren.app.super_app.store_public_read_runtime.fix80.v1"
    const val SCHEMA_VERSION = 80
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_CANONICAL_KEY = "fix80:store_public_read_runtime_policy"
    const val POLICY_TRANSPORT_DOMAIN = POLICY_CANONICAL_KEY
    const val ENDPOINT = "/api/app_store_public_read_fix80.php"
    const val RUNTIME_CONTRACT = "yoren.app.store_public.read_runtime.fix80.v1"
    const val CONTRACT_HEADER = "X-Yoren-Store-Public-Read-Contract"
    /**
     * The policy's response_limit must equal this count of 20.
     */
    const val MAX_ITEMS = 20
    /**
     * 262,144 bytes is 256 KiB; the policy's max_response_bytes must equal it exactly.
     */
    const val MAX_RESPONSE_BYTES = 262_144
    const val POLICY_REVISION_SHA256 = "32b42ef623e61e3aee8e528036504f9d7cb711ade9a05cf144746d33e81b216b"
    const val SOURCE_FIX79_POLICY_REVISION_SHA256 = "162d5486356bfbce779aa5cb5716a4b9c6b17c02b1852288cac0a9451271aca6"
    const val ENDPOINT_SHA256 = "c95f91f62dd0bc071216d405a214fd7337b284ac02cc194414f6c118bdcae4ad"
    const val KERNEL_SHA256 = "ebd28cae14a7ee6923fd5efaf9cd295eaa903c23fd4370e8bf75b413599f0c94"
    fun validateManifest(manifest: JSONObject): Boolean = validateSelf(manifest.optJSONObject("store_public_read_runtime_policy"))
    fun validateStoreManifest(manifest: JSONObject): Boolean = validateSelf(manifest.optJSONObject("store_public_read_runtime_policy"))
    /**
     * Checks return false at the first mismatch. Absent strings read as empty and absent integers
     * as 0, so each required field must be present.
     */
    fun validateSelf(p: JSONObject?): Boolean { if (p==null||p.optString("contract")!=CONTRACT||p.optString("stage")!=STAGE||p.optInt("schema_version")!=SCHEMA_VERSION||p.optInt("expected_app_version_code")!=EXPECTED_APP_VERSION_CODE) return false
 // Revision hashes match ignoring case.
 if (!p.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256,true)||!p.optString("source_fix79_policy_revision_sha256").equals(SOURCE_FIX79_POLICY_REVISION_SHA256,true)) return false
 // Endpoint, header name and header value must match exactly, case included.
 if (p.optString("runtime_endpoint")!=ENDPOINT||p.optString("runtime_contract_header")!=CONTRACT_HEADER||p.optString("runtime_contract_value")!=RUNTIME_CONTRACT) return false
 if (!p.optString("kernel_source_sha256").equals(KERNEL_SHA256,true)||!p.optString("endpoint_source_sha256").equals(ENDPOINT_SHA256,true)) return false
 if (p.optString("module_id")!="store_public"||p.optString("entry_binding_route")!="/stores.php"||p.optString("query_policy")!="EMPTY_QUERY_ONLY") return false
 if (p.optInt("response_limit")!=MAX_ITEMS||p.optInt("max_response_bytes")!=MAX_RESPONSE_BYTES||p.optInt("local_db_version")!=17) return false
 // These flags default to false when absent, so each must be present and true.
 listOf("read_only","read_only_transaction_required","bounded_runtime_read_fetch_enabled","exact_endpoint_network_fetch_enabled","new_read_only_api_endpoint_enabled","server_authorization_remains_authoritative","fix48_exact_single_order_is_only_pos_business_write_path","fix53_is_only_pos_sync_orchestrator").forEach{if(!p.optBoolean(it)) return false}
 // These flags default to true when absent, so each must be present and explicitly false.
 listOf("generic_adapter_activation_enabled","generic_adapter_runtime_execution_enabled","arbitrary_network_fetch_enabled","webview_load_enabled","shell_runtime_activation_enabled","shell_navigation_enabled","module_click_execution_enabled","module_enablement_enabled","main_activity_integration_enabled","hybrid_deep_link_router_integration_enabled","deep_link_dispatch_enabled","native_page_replacement_enabled","client_authorization_decision_enabled","client_role_grant_enabled","client_authorization_granted","new_business_write_api_endpoint_enabled","server_business_write_enabled","server_schema_migration_required","local_schema_migration_added","wallet_app_route_enabled","inventory_native_write_enabled","batch_enabled_by_fix80","automatic_sync_enabled_by_fix80","voucher_offline_enabled_by_fix80","tracked_shared_stock_offline_enabled_by_fix80","financial_settlement_offline_enabled_by_fix80","offline_store_public_runtime_adapter_certified").forEach{if(p.optBoolean(it,true)) return false}
 // runtime_certified_adapter_count must be exactly 1, whereas an absent
 // fully_certified_module_count reads as 0 and passes.
 return p.optInt("runtime_certified_adapter_count")==1&&p.optInt("fully_certified_module_count")==0&&p.optString("production_write_authority")=="FIX48_EXACT_SINGLE_ORDER_ONLY"&&p.optString("sync_supervisor")=="FIX53_ONLY" }
    /**
     * Returns null for a non-positive user, a record count other than one, zero or several
     * returned rows, a deleted row, a row with a store id, a key mismatch or an unparseable
     * payload. Otherwise it returns the payload only if validateSelf accepts it.
     */
    fun active(context: Context,userId:Long): JSONObject? { if(userId<=0L||UserLocalDataCoreR617Fix18.activeRecordCount(context,userId,POLICY_CANONICAL_KEY)!=1L)return null; val r=UserLocalDataCoreR617Fix18.activeRecords(context,userId,null,POLICY_CANONICAL_KEY,2).singleOrNull()?:return null; if(r.deleted||r.storeId!=0L||r.canonicalKey!=POLICY_CANONICAL_KEY)return null; return runCatching{JSONObject(r.payloadJson)}.getOrNull()?.takeIf{validateSelf(it)} }
}
