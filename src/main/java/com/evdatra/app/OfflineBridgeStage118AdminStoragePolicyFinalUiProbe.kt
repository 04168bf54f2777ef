/*
 * Writes a fixed, blocked server-storage policy for the driver, store and message scopes and
 * reports it. For each scope, run reads the requested allow flag and status from the options and
 * records them next to effective values that are always false and BLOCKED. It then stores the
 * policy under a per-scope key through OfflineBridgeStore, reads it back by hash and saves the
 * readback outcome. The collected policies, together with a summary of locked-off flags, form the
 * response.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object OfflineBridgeStage118AdminStoragePolicyFinalUiProbe {
  private const val STAGE = 118
  private const val STAGE_NAME = "OFFLINE_STAGE118_ADMIN_STORAGE_POLICY_FINAL_UI_LOCKED_OFF"
  private const val DATA_TYPE = "stage118_admin_storage_policy_final_ui"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
    val scopes = listOf("driver", "store", "message")
    // The same array instance goes into each policy and into the response, and it lists exactly
    // the values normalizeStatus accepts.
    val statuses = JSONArray(listOf("OFF", "DRY-RUN", "READY", "BLOCKED"))
    val policies = JSONArray()
    val createdAt = nowIso()
    scopes.forEach { scope ->
      val requestedAllowed = options.optBoolean("${scope}_server_storage_allowed", false)
      // Requested values are only recorded; none of them feeds the effective fields below.
      val requestedStatus = normalizeStatus(options.optString("${scope}_policy_status", "BLOCKED"))
      val effectiveAllowed = false
      val effectiveStatus = "BLOCKED"
      val policy = JSONObject()
        .put("stage", STAGE)
        .put("stage_name", STAGE_NAME)
        .put("module_scope", scope)
        .put("default_device_first", true)
        .put("server_mode", "TRANSIT_ONLY")
        .put("requested_server_storage_allowed", requestedAllowed)
        .put("effective_server_storage_allowed", effectiveAllowed)
        .put("requested_policy_status", requestedStatus)
        .put("effective_policy_status", effectiveStatus)
        .put("available_statuses", statuses)
        .put("runtime_state", "LOCKED/OFF")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("created_at_device", createdAt)
      policies.put(policy)
      // The hash is taken over the policy exactly as it is stored, so a reader can recompute it
      // from the stored JSON.
      val hash = sha256(policy.toString())
      // The key carries no timestamp, so every run writes a scope under the same key, for example
      // stage118_driver_storage_policy.
      val key = "stage118_${scope}_storage_policy"
      store.putRecord(DATA_TYPE, key, "stage118_policy_v1", hash, policy.toString(), "stage118_policy_batch", createdAt)
      // The ?. call turns a missing record into null, which never equals the hash and so counts as
      // a miss.
      val ok = store.readOfflineRecord(DATA_TYPE, key)?.optString("payload_hash") == hash
      store.saveReadback(sha256("stage118_readback|$scope|$hash"), DATA_TYPE, key, hash, ok, ok, if (ok) "LOCAL_STAGE118_POLICY_READBACK_OK" else "LOCAL_STAGE118_POLICY_READBACK_MISS", nowIso())
    }
    // ok is always true here, and per-scope readback results appear only in the saved readback
    // rows. The top-level requested flag is fixed at false, while the per-scope requests live in
    // policies.
    return JSONObject()
      .put("ok", true)
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("runtime_state", "LOCKED/OFF")
      .put("default_device_first", true)
      .put("server_mode", "TRANSIT_ONLY")
      .put("driver_policy_ready", true)
      .put("store_policy_ready", true)
      .put("message_policy_ready", true)
      .put("available_statuses", statuses)
      .put("policies", policies)
      .put("requested_server_storage_allowed", false)
      .put("effective_server_storage_allowed", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("real_canary_allowed", false)
      .put("real_canary_started", false)
      .put("real_arm_token_issued", false)
      .put("owner_go", false)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("rollback_execution_allowed", false)
      .put("rollback_executed", false)
      .put("kill_switch_execution_allowed", false)
      .put("kill_switch_executed", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("dry_run_only", true)
      .put("report_only", true)
  }

  /**
   * Trims and uppercases before matching, so " dry-run " becomes DRY-RUN, while an unknown value
   * such as PENDING becomes BLOCKED.
   */
  private fun normalizeStatus(value: String): String {
    val clean = value.trim().uppercase(Locale.US)
    return if (clean == "OFF" || clean == "DRY-RUN" || clean == "READY" || clean == "BLOCKED") clean else "BLOCKED"
  }

  /**
   * Uses the same UTC, second-precision format as the Stage117 probe's nowIso.
   */
  private fun nowIso(): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date())
  }

  /**
   * Returns the 64-character lowercase hex SHA-256 of the UTF-8 bytes.
   */
  private fun sha256(value: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
