/*
 * Writes a stage 92 evidence record to the local offline store, reads it back to confirm its hash,
 * and logs that readback. It then stores a receipt that carries a proof object, can post
 * everything to a server endpoint, and returns a summary. run drives the whole sequence, and
 * postPreflight, nowIso and sha256 serve only as helpers. The order matters: putRecord must come
 * before readOfflineRecord, and the single readback result sets the readback row, the proof, the
 * receipt status and the final ok flag. Every release, delete, canary, owner and arm-token flag is
 * written here as a literal, so neither options nor the server can change the values this code
 * writes.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no mutable state, since every value that run uses is built inside the call.
 */
object OfflineBridgeStage92AppSystemFinalEvidenceIndexProbe {
  private const val STAGE = 92
  private const val STAGE_NAME = "OFFLINE_STAGE92_APP_SYSTEM_FINAL_EVIDENCE_INDEX_LOCKED_OFF"
  /**
   * postPreflight appends this path to a base URL whose trailing slashes have been trimmed, so the
   * leading slash here is what separates the two.
   */
  private const val ENDPOINT = "/api/offline/stage92_app_system_final_evidence_index_locked_off.php"
  private const val PREFLIGHT_SCOPE = "APP_SYSTEM_FINAL_EVIDENCE_INDEX_REPORT_ONLY_LOCKED_OFF"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    // Null, blank or unparsable options all fall back to an empty object, so each option below
    // takes its default instead of throwing.
    val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
    val now = System.currentTimeMillis()
    // Joins the current millis with the first eight hex characters of a random UUID, giving
    // "stage92_<millis>_" plus eight characters, so two runs in the same millisecond still differ.
    val runKey = "stage92_${now}_${UUID.randomUUID().toString().take(8)}"
    // The default batch and record ids are built from runKey, so each run writes a new record
    // unless the caller supplies fixed ids.
    val syncBatchId = options.optString("sync_batch_id", "stage92_batch_${runKey}")
    // The server post runs by default, but since network_required_for_ok defaults to false, a
    // failed post alone does not turn the result's ok to false.
    val performNetwork = options.optBoolean("perform_network_preflight_check", true)
    val networkRequired = options.optBoolean("network_required_for_ok", false)
    val dataType = options.optString("data_type", "stage92_app_system_final_evidence_index_locked_off")
    val recordId = options.optString("record_id", "stage92_app_system_final_evidence_index_${runKey}")

    // Taken once and reused in the snapshot, the payload and putRecord so they agree, while the
    // readback, proof and receipt times each call nowIso again and may be later.
    val createdAt = nowIso()
    // A fixed report of earlier stage markers in which only created_at_device changes, and the
    // same object is embedded in both the payload and the server request.
    val snapshot = JSONObject()
      .put("preflight_scope", PREFLIGHT_SCOPE)
      .put("evidence_index_status", "APP_SYSTEM_FINAL_EVIDENCE_INDEX_RECORDED_REPORT_ONLY_LOCKED_OFF")
      .put("app_version_code", 412)
      .put("local_db_version", 80)
      .put("offline_bridge_schema_marker", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
      .put("latest_stage_marker", STAGE_NAME)
      .put("stage66_compile_baseline_present", true)
      .put("stage67_runtime_smoke_present", true)
      .put("stage68_local_db_migration_present", true)
      .put("stage69_order_flow_present", true)
      .put("stage70_driver_trip_flow_present", true)
      .put("stage71_message_flow_present", true)
      .put("stage72_sync_dryrun_present", true)
      .put("stage73_conflict_resolver_present", true)
      .put("stage74_proof_readback_db_write_scope", "SERVER_PROOF_TABLE_ONLY")
      .put("stage75_storage_policy_device_first", true)
      .put("stage76_delete_after_receipt_dryrun_only", true)
      .put("stage77_data_lfr_readonly_proof_only", true)
      .put("stage78_owner_packet_no_arm_token", true)
      .put("stage79_real_canary_preflight_no_real_canary", true)
      .put("stage80_production_preflight_no_release", true)
      .put("stage81_release_blocker_final_nogo", true)
      .put("stage82_owner_go_no_owner_go", true)
      .put("stage83_arm_token_not_issued", true)
      .put("stage84_dual_control_unsatisfied", true)
      .put("stage85_canary_zero_row_only", true)
      .put("stage86_rollback_no_execution", true)
      .put("stage87_kill_switch_no_execution", true)
      .put("stage88_final_safety_seal_locked_off", true)
      .put("stage89_final_readiness_snapshot_no_release", true)
      .put("stage90_complete_runtime_dossier_locked_off", true)
      .put("stage91_integrated_device_server_readback_dossier_locked_off", true)
      .put("stage92_app_system_final_evidence_index_locked_off", true)
      .put("app_system_final_evidence_index_ready", false)
      .put("production_readiness_claim", "APP_SYSTEM_FINAL_EVIDENCE_INDEX_LOCKED_OFF_NOT_READY_FOR_RELEASE")
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("created_at_device", createdAt)

    // Because run_key and created_at_device are in the payload, its hash differs on every run even
    // when record_id is fixed.
    val payload = JSONObject()
      .put("id", recordId)
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("run_key", runKey)
      .put("sync_batch_id", syncBatchId)
      .put("preflight_scope", PREFLIGHT_SCOPE)
      .put("snapshot", snapshot)
      .put("app_system_final_evidence_index_ready", false)
      .put("app_system_final_evidence_index_recorded", true)
      .put("device_first_required", true)
      .put("server_transit_mode", "TRANSIT_ONLY")
      .put("server_storage_allowed", false)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("server_business_mutation_allowed", false)
      .put("business_write_allowed", false)
      .put("production_delete_allowed", false)
      .put("rollback_execution_allowed", false)
      .put("rollback_executed", false)
      .put("kill_switch_execution_allowed", false)
      .put("kill_switch_executed", false)
      .put("controlled_canary_zero_row_only", true)
      .put("candidate_rows", 0)
      .put("canary_rows", 0)
      .put("affected_rows", 0)
      .put("dual_control_satisfied", false)
      .put("real_arm_token_requested", false)
      .put("real_arm_token_issued", false)
      .put("owner_go_ready", false)
      .put("owner_go", false)
      .put("real_canary_requested", false)
      .put("real_canary_allowed", false)
      .put("real_canary_started", false)
      .put("production_release_requested", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("runtime_state", "LOCKED/OFF")
      .put("created_at_device", createdAt)

    val payloadJson = payload.toString()
    // The stored hash comes from this exact string, and readback later compares the stored hash
    // field rather than re-hashing the stored text.
    val payloadHash = sha256(payloadJson)

    // The payload is not modified between the two toString calls, so the stored text matches what
    // was hashed.
    store.putRecord(
      dataType,
      recordId,
      "stage92_app_system_final_evidence_index_v1",
      payloadHash,
      payload.toString(),
      syncBatchId,
      createdAt
    )

    val local = store.readOfflineRecord(dataType, recordId)
    // True only when the store returns a record whose payload_hash equals the hash just written,
    // while a missing record or a different hash gives false.
    val readbackOk = local != null && local.optString("payload_hash") == payloadHash
    // Derived from the record id, hash and batch id, and because the hash changes each run the key
    // does too; the "stage92_readback" prefix keeps it apart from the receipt key built from the
    // same inputs.
    val readbackKey = sha256("stage92_readback|${recordId}|${payloadHash}|${syncBatchId}")
    // readbackOk feeds both boolean arguments and also picks between the OK and MISS status
    // strings.
    store.saveReadback(
      readbackKey,
      dataType,
      recordId,
      payloadHash,
      readbackOk,
      readbackOk,
      if (readbackOk) "LOCAL_STAGE92_APP_SYSTEM_FINAL_EVIDENCE_INDEX_READBACK_OK" else "LOCAL_STAGE92_APP_SYSTEM_FINAL_EVIDENCE_INDEX_READBACK_MISS",
      nowIso()
    )

    // Summarises the run for the receipt and is also sent inside the server request, so both carry
    // the same readback result.
    val proof = JSONObject()
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("run_key", runKey)
      .put("record_id", recordId)
      .put("payload_hash", payloadHash)
      .put("sync_batch_id", syncBatchId)
      .put("preflight_scope", PREFLIGHT_SCOPE)
      .put("local_readback_ok", readbackOk)
      .put("app_system_final_evidence_index_ready", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("real_canary_allowed", false)
      .put("real_canary_started", false)
      .put("real_arm_token_issued", false)
      .put("owner_go", false)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("proof_created_at", nowIso())

    // The receipt key uses the same inputs as the readback key with a different prefix, its first
    // status is always PROOF_READY, and only the second status follows readbackOk.
    store.putReceipt(
      sha256("stage92_receipt|${recordId}|${payloadHash}|${syncBatchId}"),
      dataType,
      recordId,
      payloadHash,
      syncBatchId,
      proof.toString(),
      "LOCAL_STAGE92_APP_SYSTEM_FINAL_EVIDENCE_INDEX_PROOF_READY_LOCKED_OFF",
      null,
      nowIso(),
      if (readbackOk) "LOCAL_STAGE92_APP_SYSTEM_FINAL_EVIDENCE_INDEX_READBACK_VERIFIED_LOCKED_OFF" else "LOCAL_STAGE92_APP_SYSTEM_FINAL_EVIDENCE_INDEX_READBACK_MISS",
      null
    )

    // The app version and local db version appear as literals here, in the snapshot and in the
    // returned result, so changing one means changing all of them to keep them in step.
    val requestJson = JSONObject()
      .put("client_type", "APP_CLIENT")
      .put("app_version", "689.0-driver-native-presence-r1")
      .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
      .put("local_db_version", 80)
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("run_key", runKey)
      .put("data_type", dataType)
      .put("record_id", recordId)
      .put("payload_hash", payloadHash)
      .put("sync_batch_id", syncBatchId)
      .put("preflight_scope", PREFLIGHT_SCOPE)
      .put("snapshot", snapshot)
      .put("proof", proof)
      .put("app_system_final_evidence_index_ready", false)
      .put("app_system_final_evidence_index_recorded", true)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("server_business_mutation_allowed", false)
      .put("business_write_allowed", false)
      .put("production_delete_allowed", false)
      .put("rollback_execution_allowed", false)
      .put("rollback_executed", false)
      .put("kill_switch_execution_allowed", false)
      .put("kill_switch_executed", false)
      .put("controlled_canary_zero_row_only", true)
      .put("candidate_rows", 0)
      .put("canary_rows", 0)
      .put("affected_rows", 0)
      .put("dual_control_satisfied", false)
      .put("real_arm_token_requested", false)
      .put("real_arm_token_issued", false)
      .put("owner_go_ready", false)
      .put("owner_go", false)
      .put("real_canary_requested", false)
      .put("real_canary_allowed", false)
      .put("real_canary_started", false)
      .put("production_release_requested", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("runtime_state", "LOCKED/OFF")

    // When the post is skipped, a local object with ok false and skipped true takes the server's
    // place, so serverOk is false.
    val server = if (performNetwork) {
      postPreflight(ENDPOINT, requestJson)
    } else {
      JSONObject()
        .put("ok", false)
        .put("skipped", true)
        .put("endpoint", ENDPOINT)
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("app_system_final_evidence_index_recorded", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
    }

    // A missing or non-boolean ok in the server object reads as false.
    val serverOk = server.optBoolean("ok", false)
    // For example, readback true with networkRequired false gives ok true whatever the server
    // says, readback true with networkRequired true and a skipped post gives false, and a failed
    // readback always gives false.
    val allOk = readbackOk && (!networkRequired || serverOk)

    // The server response is nested whole under server_preflight, and every flag beside it is a
    // literal.
    return JSONObject()
      .put("ok", allOk)
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("marker", STAGE_NAME)
      .put("app_version", "689.0-driver-native-presence-r1")
      .put("db_version", 80)
      .put("run_key", runKey)
      .put("record_id", recordId)
      .put("payload_hash", payloadHash)
      .put("sync_batch_id", syncBatchId)
      .put("preflight_scope", PREFLIGHT_SCOPE)
      .put("local_readback_ok", readbackOk)
      .put("server_preflight", server)
      .put("server_ok", serverOk)
      .put("network_required_for_ok", networkRequired)
      .put("app_system_final_evidence_index_ready", false)
      .put("app_system_final_evidence_index_recorded", true)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("real_canary_allowed", false)
      .put("real_canary_started", false)
      .put("real_arm_token_issued", false)
      .put("owner_go", false)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put("runtime_state", "LOCKED/OFF")
  }

  private fun postPreflight(path: String, body: JSONObject): JSONObject {
    // Trims trailing slashes so that a base ending in "/" does not produce a double slash when
    // joined to the path.
    val base = AppConfig.BASE_URL.trimEnd('/')
    val url = URL(base + path)
    val conn = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      doOutput = true
      setRequestProperty("Content-Type", "application/json; charset=utf-8")
      setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
      // Both timeouts are 15000 ms, so a stalled connect or read throws into the catch below.
      connectTimeout = 15000
      readTimeout = 15000
    }

    try {
      // Sends the body as UTF-8, and use closes the output stream even if the write throws.
      BufferedOutputStream(conn.outputStream).use { it.write(body.toString().toByteArray(Charsets.UTF_8)); it.flush() }
      // Reading responseCode completes the exchange, so connection failures that surface here are
      // also caught below.
      val code = conn.responseCode
      // A failed read yields an empty body instead of an error result
      val text = runCatching {
        // Non-2xx responses read errorStream, falling back to inputStream when it is null; if that
        // fallback throws, runCatching turns the body into an empty string.
        val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
        InputStreamReader(stream, Charsets.UTF_8).buffered().use { it.readText() }
      }.getOrDefault("")
      // A body that is empty or not JSON yields null here rather than an exception.
      val json = runCatching { JSONObject(text) }.getOrNull()
      // ok needs both a 2xx code and a JSON body whose ok is true, so a 200 with {"ok":false}, or
      // one with an HTML page, still reports false while raw keeps the text.
      return JSONObject()
        .put("ok", code in 200..299 && (json?.optBoolean("ok") == true))
        .put("http_code", code)
        .put("raw", text)
        .apply { if (json != null) put("json", json) }
    } catch (t: Exception) {
      // Failures in the write or the request return the exception's simple class name and message,
      // with endpoint holding only the path and not the base URL.
      return JSONObject()
        .put("ok", false)
        .put("endpoint", path)
        .put("error", t.javaClass.simpleName)
        .put("message", t.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("production_release_allowed", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
    } finally {
      // Disconnects on every path, and any error it raises is ignored so that the result already
      // built is returned.
      runCatching { conn.disconnect() }
    }
  }

  private fun nowIso(): String {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and the
    // literal 'Z' is correct only because the next line forces UTC.
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date())
  }

  private fun sha256(input: String): String {
    val d = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, negative bytes included, so a digest always
    // gives a 64-character string.
    return d.joinToString("") { "%02x".format(it) }
  }
}
