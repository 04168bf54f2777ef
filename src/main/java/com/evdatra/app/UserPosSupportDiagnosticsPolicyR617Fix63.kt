/*
 * Decides whether a user's store and sale point may use the POS support diagnostics policy, and
 * checks the shape of the manifests that carry that policy. The manifest checks read only the
 * given JSON. status reads the single active policy record and the single active store scope row
 * from the local data core. It requires the Fix62 conflict policy to be ready, cross-checks the
 * verified A5 snapshot payload against the device key descriptor, then walks the row's authority,
 * redaction, snapshot and gate blocks. The first failing check throws, and status turns that
 * message into a non-ready Status.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state, so every call reads its data afresh from local storage.
 */
object UserPosSupportDiagnosticsPolicyR617Fix63 {
    /**
     * These values are compared exactly against policy fields. SCOPE_TABLE also builds the store
     * domain "store:<id>:<table>" and is the key read under a manifest's "tables". The transport
     * domain and canonical key locate the one policy record.
     */
    const val RELEASE="YOREN_APP_POS_SUPPORT_DIAGNOSTICS_CENTER_R617_FIX63";const val STAGE="R617-FIX63";const val SCHEMA_VERSION=63;const val SCOPE_TABLE="yoren_pos_support_diagnostics_policy_fix63";const val CONTRACT="yoren.app.local.pos_support_diagnostics_policy.fix63.v1";const val POLICY_TRANSPORT_DOMAIN="pos_support_diagnostics_policy";const val POLICY_CANONICAL_KEY="fix63:pos_support_diagnostics_policy"
    /**
     * Both lists are compared with == against JSON arrays, so order and length must match exactly:
     * a row holding the same six sections in another order fails.
     */
    val expectedSections=listOf("AUTHORITY","LOCAL_DATA_CORE","SYNC_QUEUE","CONFLICTS","SECURE_STORAGE","BACKUP_MIGRATION");private val expectedScalarClasses=listOf("BOOLEAN","BOUNDED_COUNT","BOUNDED_CODE","EPOCH_MILLIS","SHA256")

    /**
     * maxChecks and sections are filled only on success; a failed status carries 0 and an empty
     * list.
     */
    data class Status(val ready:Boolean,val code:String,val maxChecks:Int=0,val sections:List<String> = emptyList())

    /**
     * A missing policy object or stores array gives false, because both validators reject null.
     */
    fun validateManifest(manifest:JSONObject):Boolean{val policy=manifest.optJSONObject("pos_support_diagnostics_policy");val stores=manifest.optJSONArray("stores");return validatePolicy(policy)&&validateStores(stores)}
    /**
     * A missing store_id reads as 0 and fails. A missing "tables" object or key becomes -1, so
     * only an explicit 0 or 1 passes.
     */
    fun validateStoreManifest(manifest:JSONObject):Boolean{if(manifest.optLong("store_id")<=0L||!validatePolicy(manifest.optJSONObject("pos_support_diagnostics_policy")))return false;val table=manifest.optJSONObject("tables")?.optInt(SCOPE_TABLE,-1)?:-1;return table in 0..1}

    /**
     * Required flags use optBoolean's false default, so an absent one fails. Forbidden flags
     * default to true, so each must be present and explicitly false.
     */
    fun validatePolicy(policy:JSONObject?):Boolean{if(policy==null)return false;val required=listOf("exact_fix62_scope_binding_required","signed_manifest_required","atomic_bundle_commit_required","read_only","local_data_core_runtime_authority","redacted_device_local_snapshot_enabled","encrypted_local_snapshot_required","append_only_security_audit_required","bounded_codes_counts_sha256_only","fix48_exact_single_order_is_only_business_write_path");val forbidden=listOf("device_archive_runtime_authority","business_payload_allowed","pii_allowed","raw_identifier_allowed","snapshot_export_enabled","snapshot_share_enabled","snapshot_server_upload_enabled","remote_support_command_enabled","support_executor_enabled","server_business_write_enabled","new_support_write_endpoint_enabled","local_order_mutation_enabled","queue_mutation_enabled","retry_trigger_enabled","schema_migration_required","production_import_enabled_by_fix63","batch_enabled_by_fix63","automatic_sync_enabled_by_fix63","fix40_generic_executor_enabled","retired_a14_a18_production_import_client_enabled");return policy.optString("contract")==CONTRACT&&policy.optString("stage")==STAGE&&policy.optInt("schema_version")==SCHEMA_VERSION&&policy.optString("source_bundle")=="R617-FIX18"&&policy.optString("scope_table")==SCOPE_TABLE&&required.all{policy.optBoolean(it)}&&forbidden.all{!policy.optBoolean(it,true)}&&policy.optString("production_write_authority")=="FIX48_EXACT_SINGLE_ORDER_ONLY"}
    /**
     * Checks run in a fixed order and the first failure wins. A throw from any helper call is also
     * caught, and its message becomes the code. The row's device must either be "active" with
     * app_version_code 670 and can_use_pos, or be "pending". Redaction and snapshot boundary flags
     * must be present and false. Example: a snapshot max_checks of 40, or a missing one (read as
     * 0), throws "FIX63_MAX_CHECKS_INVALID" and returns Status(false, that code, 0).
     */
    fun status(context:Context,userId:Long,storeId:Long,salePointId:Long):Status=runCatching{require(userId>0&&storeId>0&&salePointId>0){"FIX63_SCOPE_INVALID"};check(validatePolicy(activePolicy(context,userId))){"FIX63_POLICY_NOT_READY"};check(UserPosConflictResolutionPolicyR617Fix62.status(context,userId,storeId,salePointId).ready){"FIX63_FIX62_SCOPE_REQUIRED"};val row=activeRows(context,userId,storeId).singleOrNull()?:error("FIX63_EXACT_SCOPE_RECORD_REQUIRED");val key=PosOfflineDeviceKeyStoreR617A2.descriptor(context);val payload=PosOfflineSnapshotStoreR617A5.verifiedPayload(context)?:error("FIX63_A5_PAYLOAD_REQUIRED");check(payload.optString("installation_id")==key.installationId){"FIX63_INSTALLATION_BINDING_MISMATCH"};check(payload.optLong("user_id")==userId&&payload.optLong("store_id")==storeId&&payload.optLong("sale_point_id")==salePointId){"FIX63_A5_SCOPE_MISMATCH"};check(row.optLong("registered_by_user_id")==userId&&row.optLong("store_id")==storeId&&row.optLong("sale_point_id")==salePointId){"FIX63_LOCAL_SCOPE_MISMATCH"};check(row.optLong("server_device_id")>0&&row.optLong("server_device_id")==payload.optLong("device_id")){"FIX63_DEVICE_BINDING_MISMATCH"};val activeDevice=row.optString("device_status")=="active"&&row.optInt("app_version_code")==670&&row.optBoolean("can_use_pos");check(UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row)&&(activeDevice||row.optString("device_status")=="pending")){"FIX63_ACTIVE_POS_DEVICE_REQUIRED"};check(UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(row,"ACTIVE_APP670_DEVICE_POS_ACTOR_AND_FIX62_SCOPE","PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_FIX62_SCOPE")&&row.optString("production_write_authority")=="FIX48_EXACT_SINGLE_ORDER_ONLY"){"FIX63_AUTHORITY_INVALID"};check(row.optBoolean("read_only")&&!row.optBoolean("server_business_write_enabled",true)){"FIX63_READ_ONLY_REQUIRED"};val revision=row.optString("authority_revision_sha256");check(revision.matches(Regex("[0-9a-fA-F]{64}"))){"FIX63_AUTHORITY_REVISION_INVALID"};val sections=row.optJSONArray("diagnostic_sections")?:error("FIX63_SECTIONS_REQUIRED");check(sections.snapshot()==expectedSections){"FIX63_SECTIONS_INVALID"};val redaction=row.optJSONObject("redaction_contract")?:error("FIX63_REDACTION_REQUIRED");val rowClasses=redaction.optJSONArray("allowed_scalar_classes")?.snapshot()?:error("FIX63_SCALAR_CLASSES_REQUIRED");check(rowClasses==expectedScalarClasses){"FIX63_SCALAR_CLASSES_INVALID"};listOf("business_payload_allowed","pii_allowed","raw_identifier_allowed","order_line_allowed","customer_field_allowed","manager_note_allowed","operation_uuid_allowed","installation_id_allowed","device_key_allowed").forEach{check(!redaction.optBoolean(it,true)){"FIX63_REDACTION_BOUNDARY_INVALID_${it.uppercase()}"}};val snapshot=row.optJSONObject("snapshot_authority")?:error("FIX63_SNAPSHOT_AUTHORITY_REQUIRED");check(snapshot.optString("storage")=="ENCRYPTED_DEVICE_LOCAL_ONLY"&&snapshot.optString("state")=="SEALED_SUPPORT_SNAPSHOT"){"FIX63_SNAPSHOT_STORAGE_INVALID"};listOf("append_only_security_audit","support_id_sha256_only_in_audit","snapshot_sha256_required","readback_hash_required").forEach{check(snapshot.optBoolean(it)){"FIX63_SNAPSHOT_RULE_MISSING_${it.uppercase()}"}};listOf("export_enabled","share_enabled","server_upload_enabled","remote_command_enabled","business_payload_in_snapshot","runtime_business_authority","execution_enabled").forEach{check(!snapshot.optBoolean(it,true)){"FIX63_SNAPSHOT_BOUNDARY_INVALID_${it.uppercase()}"}};val maxChecks=snapshot.optInt("max_checks",0);check(maxChecks in 8..32){"FIX63_MAX_CHECKS_INVALID"};val gate=row.optJSONObject("gate_authority")?:error("FIX63_GATE_AUTHORITY_REQUIRED");check(gate.optString("source")=="FIX53_SIGNED_GET_ONLY"&&!gate.optBoolean("fix63_can_enable_single",true)&&!gate.optBoolean("fix63_can_enable_batch",true)&&!gate.optBoolean("fix63_can_enable_automatic",true)&&gate.optBoolean("auto_kill_switch_must_be_honored")){"FIX63_GATE_AUTHORITY_INVALID"};Status(true,"FIX63_SUPPORT_DIAGNOSTICS_POLICY_READY",maxChecks,expectedSections)}.getOrElse{Status(false,sanitize(it.message?:"FIX63_SUPPORT_DIAGNOSTICS_POLICY_NOT_READY"),0)}

    /**
     * The count must be exactly 1 before the fetch. The limit of 2 lets singleOrNull reject a
     * second record. Returns null for a deleted record, a non-zero storeId, another canonical key
     * or unparsable JSON, and validatePolicy then rejects that null.
     */
    private fun activePolicy(context:Context,userId:Long):JSONObject?{if(UserLocalDataCoreR617Fix18.activeRecordCount(context,userId,POLICY_TRANSPORT_DOMAIN)!=1L)return null;val record=UserLocalDataCoreR617Fix18.activeRecords(context,userId,domain=POLICY_TRANSPORT_DOMAIN,limit=2).singleOrNull()?:return null;if(!record.deleted&&record.storeId==0L&&record.canonicalKey==POLICY_CANONICAL_KEY)return runCatching{JSONObject(record.payloadJson)}.getOrNull();return null}
    /**
     * Throws instead of returning an empty list, so status sees a coded failure. A deleted record
     * or one for another store also throws. A payload that fails to parse throws JSONException,
     * which status catches.
     */
    private fun activeRows(context:Context,userId:Long,storeId:Long):List<JSONObject>{val domain="store:$storeId:$SCOPE_TABLE";if(UserLocalDataCoreR617Fix18.activeRecordCount(context,userId,domain)!=1L)error("FIX63_SCOPE_COUNT_INVALID");return UserLocalDataCoreR617Fix18.activeRecords(context,userId,domain=domain,limit=2).map{if(it.deleted||it.storeId!=storeId)error("FIX63_SCOPE_RECORD_INVALID");JSONObject(it.payloadJson)}}
    /**
     * An empty array passes. Any entry that is not an object, has a non-positive store_id, or has
     * a table value outside 0..1 fails the whole array.
     */
    private fun validateStores(stores:JSONArray?):Boolean{val array=stores?:return false;for(index in 0 until array.length()){val store=array.optJSONObject(index)?:return false;if(store.optLong("store_id")<=0L)return false;val table=store.optJSONObject("tables")?.optInt(SCOPE_TABLE,-1)?:-1;if(table !in 0..1)return false};return true}
    // Reads every entry of the array as a string, in order.
    private fun JSONArray.snapshot():List<String> =(0 until length()).map{optString(it)}
    /**
     * Example: "fix63 bad-value." becomes "FIX63_BAD_VALUE". Trimming runs before the
     * 120-character cut, so a cut can leave a trailing underscore. A message with nothing left
     * falls back to the default not-ready code.
     */
    private fun sanitize(value:String):String=value.uppercase().replace(Regex("[^A-Z0-9_]"),"_").trim('_').take(120).ifBlank{"FIX63_SUPPORT_DIAGNOSTICS_POLICY_NOT_READY"}
}
