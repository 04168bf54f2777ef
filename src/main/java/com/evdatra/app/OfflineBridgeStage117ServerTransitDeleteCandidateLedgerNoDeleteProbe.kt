/*
 * Records a delete candidate for one synced record without deleting anything. run builds a payload
 * from the options plus fixed locked-off flags and decides whether the record would qualify for
 * deletion. It derives a chain of SHA-256 keys from that payload, stores it through
 * OfflineBridgeStore and reads it straight back. The readback outcome is saved as its own row and
 * returned as ok, so the caller learns whether the local write landed. Every delete and
 * server-mutation flag is written as false in both the stored payload and the response.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object OfflineBridgeStage117ServerTransitDeleteCandidateLedgerNoDeleteProbe {
  private const val STAGE = 117
  private const val STAGE_NAME = "OFFLINE_STAGE117_SERVER_TRANSIT_DELETE_CANDIDATE_LEDGER_NO_DELETE_LOCKED_OFF"
  private const val DATA_TYPE = "stage117_server_transit_delete_candidate_ledger_no_delete"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    // Missing, blank or unparseable options all fall back to an empty object, so every optString
    // and optBoolean call below returns its default.
    val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
    val recordType = options.optString("record_type", "sync_payload")
    val now = System.currentTimeMillis()
    // The default id joins the clock in milliseconds with the first 8 characters of a random UUID,
    // in the form stage117_<millis>_<8 chars>.
    val recordId = options.optString("record_id", "stage117_${now}_${UUID.randomUUID().toString().take(8)}")
    val syncBatchId = options.optString("sync_batch_id", "stage117_batch_${System.currentTimeMillis()}")
    val createdAt = nowIso()
    // created_at_device is part of the hashed payload, so two runs with identical options in
    // different seconds get different payload hashes and candidate keys.
    val payload = JSONObject()
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("record_type", recordType)
      .put("record_id", recordId)
      .put("sync_batch_id", syncBatchId)
      .put("app_receipt_ok", options.optBoolean("app_receipt_ok", true))
      .put("readback_ok", options.optBoolean("readback_ok", true))
      .put("checksum_ok", options.optBoolean("checksum_ok", true))
      .put("conflict_detected", options.optBoolean("conflict_detected", false))
      .put("pending_retry", options.optBoolean("pending_retry", false))
      .put("data_lfr_policy_status", "PENDING_STAGE119_HANDSHAKE")
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("delete_executed", false)
      .put("server_mutation_performed", false)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("real_canary_allowed", false)
      .put("real_canary_started", false)
      .put("real_arm_token_issued", false)
      .put("owner_go", false)
      .put("rollback_execution_allowed", false)
      .put("rollback_executed", false)
      .put("kill_switch_execution_allowed", false)
      .put("kill_switch_executed", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("runtime_state", "LOCKED/OFF")
      .put("created_at_device", createdAt)
    // A record qualifies only when all three checks passed and there is neither a conflict nor a
    // pending retry. With default options this is true, while conflict_detected=true on its own
    // makes it false. The value is only reported in the payload and the response.
    val wouldDelete = payload.optBoolean("app_receipt_ok") && payload.optBoolean("readback_ok") && payload.optBoolean("checksum_ok") && !payload.optBoolean("conflict_detected") && !payload.optBoolean("pending_retry")
    // The hash covers the payload as it stands here, before the five hash fields and would_delete
    // are added. Checking it later means removing those six fields first.
    val payloadHash = sha256(payload.toString())
    // Each derived digest has its own prefix, so the same inputs give different values in
    // different roles. Receipt and readback keys depend on the candidate key, while the checksum
    // hash depends only on the payload hash.
    val candidateKey = sha256("stage117|${recordType}|${recordId}|${syncBatchId}|$payloadHash")
    val receiptKey = sha256("stage117_receipt|$candidateKey|$payloadHash")
    val readbackHash = sha256("stage117_readback|$candidateKey|$payloadHash")
    val checksumHash = sha256("stage117_checksum|$payloadHash")
    payload.put("payload_hash", payloadHash)
    payload.put("candidate_key", candidateKey)
    payload.put("receipt_key", receiptKey)
    payload.put("readback_hash", readbackHash)
    payload.put("checksum_hash", checksumHash)
    payload.put("would_delete", wouldDelete)
    payload.put("actual_delete", false)
    payload.put("server_delete_allowed", false)
    payload.put("delete_executed", false)
    // The candidate key is the record key, so the same record id and batch get a different key
    // whenever any payload field changes, including the timestamp.
    store.putRecord(DATA_TYPE, candidateKey, "stage117_candidate_v1", payloadHash, payload.toString(), syncBatchId, createdAt)
    val localReadback = store.readOfflineRecord(DATA_TYPE, candidateKey)
    // A null readback and a stored payload_hash that differs from the computed one both count as a
    // miss.
    val localOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
    // The readback row is keyed by readbackHash, and localOk fills both of its success arguments.
    store.saveReadback(readbackHash, DATA_TYPE, candidateKey, payloadHash, localOk, localOk, if (localOk) "LOCAL_STAGE117_CANDIDATE_READBACK_OK" else "LOCAL_STAGE117_CANDIDATE_READBACK_MISS", nowIso())
    // ok reflects only the local write and readback, not would_delete or the requested check
    // flags.
    return JSONObject()
      .put("ok", localOk)
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("candidate_key", candidateKey)
      .put("record_type", recordType)
      .put("record_id", recordId)
      .put("sync_batch_id", syncBatchId)
      .put("payload_hash", payloadHash)
      .put("receipt_key", receiptKey)
      .put("readback_hash", readbackHash)
      .put("checksum_hash", checksumHash)
      .put("app_receipt_ok", payload.optBoolean("app_receipt_ok"))
      .put("readback_ok", payload.optBoolean("readback_ok"))
      .put("checksum_ok", payload.optBoolean("checksum_ok"))
      .put("conflict_detected", payload.optBoolean("conflict_detected"))
      .put("pending_retry", payload.optBoolean("pending_retry"))
      .put("would_delete", wouldDelete)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("delete_executed", false)
      .put("server_mutation_performed", false)
      .put("data_lfr_policy_status", "PENDING_STAGE119_HANDSHAKE")
      .put("local_readback_ok", localOk)
      .put("runtime_state", "LOCKED/OFF")
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("dry_run_only", true)
      .put("report_only", true)
  }

  /**
   * Gives a UTC timestamp to the second with a literal Z suffix, formatted with Locale.US so the
   * digits stay ASCII whatever the device locale.
   */
  private fun nowIso(): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date())
  }

  /**
   * Returns the lowercase hex of the UTF-8 digest, always 64 characters.
   */
  private fun sha256(value: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
