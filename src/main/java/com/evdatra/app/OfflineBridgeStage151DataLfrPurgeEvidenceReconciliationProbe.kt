/*
 * Builds a report-only reconciliation record for one purge candidate and stores it locally. `run`
 * parses optional JSON options and copies nine caller flags into an evidence object. It derives
 * blocker codes from those flags and hashes evidence plus blockers into a reconciliation key. It
 * may POST the evidence through `postJson`, then timestamps the report with `nowIso` and saves it
 * through `OfflineBridgeStore` under that key. Every go, token, canary, delete and purge flag in
 * the output is written as a literal false and never read from the options.
 */
package com.evdatra.app

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage151DataLfrPurgeEvidenceReconciliationProbe {
  private const val STAGE = 151
  private const val PROOF_TYPE = "stage151_data_lfr_purge_evidence_reconciliation_locked_off"
  private const val STAGE_NAME = "OFFLINE_STAGE151_DATA_LFR_PURGE_EVIDENCE_RECONCILIATION_LOCKED_OFF"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    // Blank or malformed JSON falls back to an empty object, so every option below takes its
    // default instead of throwing.
    val options = try {
      if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
    } catch (_: Throwable) {
      JSONObject()
    }

    val candidateKey = options.optString("candidate_key", "stage151_sample_candidate")

    // The five verification flags default to false and the four readiness flags default to true.
    // So empty options produce five blockers here plus the three fixed ones below. The last six
    // fields are constants and ignore any same-named option.
    val evidence = JSONObject()
      .put("candidate_key", candidateKey)
      .put("receipt_ok", options.optBoolean("receipt_ok", false))
      .put("readback_ok", options.optBoolean("readback_ok", false))
      .put("checksum_ok", options.optBoolean("checksum_ok", false))
      .put("admin_policy_allows", options.optBoolean("admin_policy_allows", false))
      .put("data_lfr_eligible", options.optBoolean("data_lfr_eligible", false))
      .put("rollback_ready", options.optBoolean("rollback_ready", true))
      .put("kill_switch_ready", options.optBoolean("kill_switch_ready", true))
      .put("no_duplicate", options.optBoolean("no_duplicate", true))
      .put("no_conflict", options.optBoolean("no_conflict", true))
      .put("owner_go", false)
      .put("real_arm_token_issued", false)
      .put("canary_pass_verified", false)
      .put("purge_execution_allowed", false)
      .put("actual_delete", false)
      .put("data_lfr_purge_allowed", false)

    // Each false flag adds one code. The final three codes are added unconditionally, so even with
    // all nine flags true the list holds exactly three entries.
    val blockers = JSONArray().apply {
      if (!evidence.optBoolean("receipt_ok")) put("RECEIPT_NOT_VERIFIED")
      if (!evidence.optBoolean("readback_ok")) put("READBACK_NOT_VERIFIED")
      if (!evidence.optBoolean("checksum_ok")) put("CHECKSUM_NOT_VERIFIED")
      if (!evidence.optBoolean("admin_policy_allows")) put("ADMIN_POLICY_NOT_ALLOWING_PURGE")
      if (!evidence.optBoolean("data_lfr_eligible")) put("DATA_LFR_NOT_ELIGIBLE")
      if (!evidence.optBoolean("rollback_ready")) put("ROLLBACK_NOT_READY")
      if (!evidence.optBoolean("kill_switch_ready")) put("KILL_SWITCH_NOT_READY")
      if (!evidence.optBoolean("no_duplicate")) put("DUPLICATE_PRESENT")
      if (!evidence.optBoolean("no_conflict")) put("CONFLICT_PRESENT")
      put("OWNER_GO_MISSING")
      put("REAL_ARM_TOKEN_MISSING")
      put("CANARY_PASS_NOT_VERIFIED")
    }

    // The timestamp is not part of the hashed input. Repeated runs with the same candidate and
    // flags therefore yield the same evidence hash and reconciliation key. Changing any flag or
    // the candidate key changes both.
    val evidenceHash = sha256(
      JSONObject().put("stage", STAGE).put("evidence", evidence).put("blockers", blockers).toString()
    )
    val reconciliationKey = sha256("stage151|reconcile|$candidateKey|$evidenceHash")

    val postToServer = options.optBoolean("post_to_server", false)
    val endpoint = options.optString("endpoint", "")
    var posted: JSONObject? = null
    var postError: String? = null

    // Posting needs both the flag and a non-blank endpoint. Any exception, such as a bad URL,
    // timeout or I/O failure, is kept as its message or class name rather than rethrown.
    if (postToServer && endpoint.isNotBlank()) {
      try {
        val payload = JSONObject()
          .put("stage", STAGE)
          .put("stage_name", STAGE_NAME)
          .put("candidate_key", candidateKey)
          .put("evidence", evidence)
          .put("blockers", blockers)
        posted = postJson(endpoint, payload)
      } catch (e: Throwable) {
        postError = e.message ?: e.javaClass.simpleName
      }
    }

    // `ok` is true even when the post fails. `server_post_ok` reads `ok` from the server's JSON
    // and is false when nothing was posted.
    val out = JSONObject()
      .put("ok", true)
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("stage_range", "STAGE137_TO_STAGE151")
      .put("system_package_name", "ob151_sys.zip")
      .put("app_package_name", "ob151_app.zip")
      .put("sql_cumulative_name", "ob151_cumulative.sql")
      .put("sql_file_count", 1)
      .put("app_version_code", 471)
      .put("app_version_name", "471.0-offline-stage151-data-lfr-purge-evidence-reconciliation-locked-off-r1")
      .put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF")
      .put("purge_evidence_reconciliation_active", true)
      .put("offline_candidate_reconcile_active", true)
      .put("data_lfr_evidence_reconcile_active", true)
      .put("receipt_readback_checksum_required", true)
      .put("admin_policy_required", true)
      .put("rollback_kill_switch_proof_required", true)
      .put("owner_go", false)
      .put("real_arm_token_issued", false)
      .put("canary_pass_verified", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("data_lfr_purge_allowed", false)
      .put("purge_execution_allowed", false)
      .put("rollback_execution_allowed", false)
      .put("kill_switch_execution_allowed", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put("candidate_key", candidateKey)
      .put("reconciliation_key", reconciliationKey)
      .put("evidence_hash", evidenceHash)
      .put("evidence", evidence)
      .put("blockers", blockers)
      .put("reconciliation_status", "BLOCKED_REPORT_ONLY")
      .put("purge_recommendation", "NO_PURGE_LOCKED_OFF")
      .put("server_post_attempted", postToServer && endpoint.isNotBlank())
      .put("server_post_ok", posted?.optBoolean("ok", false) ?: false)
      .put("server_response", posted ?: JSONObject().put("not_posted", true))
      .put("network_error", postError)
      .put("safety_verdict", "DATA_LFR_PURGE_EVIDENCE_RECONCILED_REPORT_ONLY_PRODUCTION_DELETE_PURGE_REMAIN_BLOCKED")
      .put("created_at", nowIso())

    // The record is saved before the `local_proof` fields are added, so the stored copy does not
    // contain them.
    store.saveRecord(PROOF_TYPE, reconciliationKey, out.toString(), 0, 1, 1)
    return out.put("local_proof_saved", true).put("local_proof_key", reconciliationKey)
  }

  private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
    // Both connect and read wait at most 4500 ms.
    val connection = URL(endpointUrl).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 4500
    connection.readTimeout = 4500
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.setRequestProperty("X-LK24H-Offline-Stage", "151")

    // The writer is closed before `responseCode` is read, so the full body is sent before the
    // response is awaited.
    OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
      writer.write(payload.toString())
    }

    val code = connection.responseCode
    val text = try {
      // A non-2xx status reads the error stream instead. Any failure while reading, including a
      // missing stream, falls back to an empty JSON body.
      val stream = if (code in 200..299) connection.inputStream else connection.errorStream
      stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (_: Throwable) {
      "{}"
    }

    // A body that is not a JSON object is wrapped instead. For example, a 503 with an HTML page
    // gives `ok` false, `http_code` 503 and the page text under `raw`.
    return try {
      JSONObject(text)
    } catch (_: Throwable) {
      JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", text)
    }
  }

  private fun nowIso(): String {
    // A new formatter is built on each call because `SimpleDateFormat` is not thread-safe. The
    // literal Z matches the UTC zone set next.
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    f.timeZone = TimeZone.getTimeZone("UTC")
    return f.format(Date())
  }

  private fun sha256(input: String): String {
    // Each byte becomes two lowercase hex digits, giving a 64-character string.
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
