/*
 * Runs one bounded, local-only integrity pass over one account and device. It checks a page of
 * archive records by payload checksum and file pointer, then checks a page of stored files for
 * temporary or unreferenced entries, and finally writes a health snapshot. A maintenance run row
 * in SQLite holds the cursors and counters. Findings go to the recovery index, and checksum
 * failures go to integrity events. A run still marked RUNNING from an earlier call supplies the
 * cursors and is closed before the new run row is inserted. Callers page through the archive by
 * passing back next_after_record_key and next_after_file_path until both exhausted flags are true.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class NativeArchiveMaintenance(
  private val db: SQLiteDatabase,
  private val fileStore: NativeArchiveFileStore,
  private val filesDir: File,
) {
  /**
   * Outcome of a call: on success, data carries counters and cursors; on failure, ok is false,
   * code is MAINTENANCE_FAILED and error holds the exception message.
   */
  data class Result(
    val ok: Boolean,
    val code: String,
    val data: JSONObject = JSONObject(),
    val error: String = "",
  )

  fun run(
    accountId: String,
    deviceId: String,
    afterRecordKey: String,
    afterFilePath: String,
    requestedRecordLimit: Int,
    requestedFileLimit: Int,
  ): Result {
    /**
     * This is declared outside runCatching so the failure handler can tell whether a run id was
     * assigned; failures before that point skip the FAILED update.
     */
    var currentRunId = ""
    return runCatching {
    if (accountId.isBlank()) throw IllegalArgumentException("account_id_required")
    if (deviceId.isBlank()) throw IllegalArgumentException("device_id_required")
    // Both limits are clamped, so 0 becomes 1 and 500 becomes 100; one call never scans more than
    // 100 records or lists more than 100 files.
    val recordLimit = requestedRecordLimit.coerceIn(1, 100)
    val fileLimit = requestedFileLimit.coerceIn(1, 100)
    // An unfinished run supplies the cursors when none are given and is marked as recovered.
    val open = findOpenRun(accountId, deviceId)
    // A non-blank cursor from the caller wins; otherwise the open run's last cursor is used, or an
    // empty string when there is no open run.
    val afterRecord = if (afterRecordKey.isBlank()) open?.second.orEmpty() else afterRecordKey
    val afterFile = if (afterFilePath.isBlank()) open?.third.orEmpty() else afterFilePath
    // Only a row still in RUNNING is touched, and the new run links back to it through
    // resumed_from_run_id.
    if (open != null) db.execSQL(
      "UPDATE native_archive_maintenance_runs SET state='INTERRUPTED_RECOVERED',completed_at=?,checkpoint_at=? WHERE run_id=? AND state='RUNNING'",
      arrayOf(now(), now(), open.first),
    )
    val runId = UUID.randomUUID().toString()
    currentRunId = runId
    val started = now()
    val resumedRunId = open?.first.orEmpty()
    // Requested and effective cursors are stored separately, so the row shows whether the start
    // point came from the caller or from a recovered run.
    insertRun(runId, resumedRunId, accountId, deviceId, afterRecordKey, afterRecord,
      afterFilePath, afterFile, recordLimit, fileLimit, started)
    var scanned = 0; var verified = 0; var corrupt = 0; var missing = 0; var orphan = 0; var temporary = 0
    var lastRecord = afterRecord; var lastFile = afterFile
    // Records are taken strictly after the cursor in ascending key order, skipping locally deleted
    // rows; the interpolated limit is the clamped integer.
    db.rawQuery(
      """SELECT record_key,payload_json,payload_checksum,full_page_relpath,full_page_checksum
         FROM native_archive_records
         WHERE account_id=? AND device_id=? AND local_deleted_at IS NULL AND record_key>?
         ORDER BY record_key ASC LIMIT $recordLimit""".trimIndent(),
      arrayOf(accountId, deviceId, afterRecord),
    ).use { c ->
      while (c.moveToNext()) {
        scanned++
        val key = c.getString(0); val payload = c.getString(1); val expected = c.getString(2)
        val actual = sha(payload.toByteArray())
        // The stored checksum must be 64 hex characters and match the payload's SHA-256 ignoring
        // case, so a stored uppercase digest of the same bytes still passes.
        var good = expected.matches(Regex("^[0-9a-fA-F]{64}$")) && actual.equals(expected, true)
        val file = if (c.isNull(3)) "" else c.getString(3)
        val fileChecksum = if (c.isNull(4)) "" else c.getString(4)
        // Comparing the two booleans is non-zero when exactly one is blank, that is a path without
        // a checksum or a checksum without a path; this counts as missing.
        if (file.isBlank().compareTo(fileChecksum.isBlank()) != 0) {
          good = false; missing++; writeRecovery(key, file, "A9_FILE_POINTER_INCOMPLETE", "path_or_checksum_missing")
        } else if (file.isNotBlank()) {
          val verify = fileStore.verifyFile(file, fileChecksum)
          if (!verify.ok) {
            good = false
            // Only this specific error counts as a missing file; other verification errors make
            // the record corrupt without raising missing.
            if (verify.error == "native_archive_file_missing") missing++
            writeRecovery(key, file, "A9_FILE_VERIFY_FAILED", verify.error ?: "file_verify_failed")
          }
        }
        // A good record gets PAYLOAD_VERIFIED when it has no file and COMPLETE_VERIFIED otherwise,
        // and any open findings for its key are resolved.
        if (good) {
          verified++
          db.execSQL(
            "UPDATE native_archive_records SET integrity_state=CASE WHEN full_page_relpath IS NULL OR full_page_relpath='' THEN 'PAYLOAD_VERIFIED' ELSE 'COMPLETE_VERIFIED' END,verified_at=?,updated_at=? WHERE record_key=? AND account_id=? AND device_id=?",
            arrayOf(now(), now(), key, accountId, deviceId),
          )
          resolveRecovery(key)
        } else {
          corrupt++
          db.execSQL("UPDATE native_archive_records SET integrity_state='CORRUPT',updated_at=? WHERE record_key=? AND account_id=? AND device_id=?",
            arrayOf(now(), key, accountId, deviceId))
          // If the payload hash matched, the failure came from the file pointer, so the marker
          // FILE_VERIFY_FAILED is stored in place of a hash.
          writeIntegrity(key, expected, if (actual.equals(expected, true)) "FILE_VERIFY_FAILED" else actual)
        }
        lastRecord = key
        // Checkpoints land after records 10, 20 and so on; for 25 records two checkpoints are
        // written and the final update covers the rest.
        if (scanned % 10 == 0) checkpoint(runId, lastRecord, lastFile, scanned, verified, corrupt, missing, orphan, temporary)
      }
    }
    val files = fileStore.listEntries(afterFile, fileLimit)
    for (entry in files) {
      // The file cursor advances over every listed entry, including healthy ones, so the next call
      // continues after this page.
      lastFile = entry.relativePath
      if (entry.temporary) {
        temporary++
        writeRecovery(null, entry.relativePath, "A9_TEMP_FILE_DETECTED", "temporary_file_not_deleted")
      } else if (!referenced(entry.relativePath)) {
        orphan++
        writeRecovery(null, entry.relativePath, "A9_ORPHAN_FILE_DETECTED", "file_has_no_live_metadata_reference")
      }
    }
    val free = filesDir.usableSpace.coerceAtLeast(0L)
    val completedAt = now()
    // A page shorter than its limit means the end was reached; a page that exactly fills the limit
    // reports more, and the next call then finds an empty page.
    val recordExhausted = scanned < recordLimit
    val fileExhausted = files.size < fileLimit
    val detail = JSONObject()
      .put("bounded", true).put("record_limit", recordLimit).put("file_limit", fileLimit)
      .put("next_after_record_key", lastRecord).put("next_after_file_path", lastFile)
      .put("record_exhausted", recordExhausted).put("file_exhausted", fileExhausted)
      .put("resumed_from_run_id", resumedRunId)
      .put("server_mutation", false)
    // The state becomes COMPLETED_EXHAUSTED only when both the record and file pages ran short;
    // otherwise it is COMPLETED_MORE.
    db.execSQL(
      "UPDATE native_archive_maintenance_runs SET last_record_key=?,last_file_path=?,scanned_count=?,verified_count=?,corrupt_count=?,missing_file_count=?,orphan_file_count=?,temporary_file_count=?,state=?,checkpoint_at=?,completed_at=?,detail_json=? WHERE run_id=?",
      arrayOf(lastRecord, lastFile, scanned, verified, corrupt, missing, orphan, temporary,
        if (recordExhausted && fileExhausted) "COMPLETED_EXHAUSTED" else "COMPLETED_MORE", completedAt, completedAt, detail.toString(), runId),
    )
    // These totals cover all live records for the account and device, while the orphan and
    // temporary counts in the snapshot cover only this batch.
    val counts = counts(accountId, deviceId)
    val stateName = NativeArchiveStageA9.storageState(free)
    val snapshot = ContentValues().apply {
      put("snapshot_id", UUID.randomUUID().toString()); put("run_id", runId)
      put("account_id", accountId); put("device_id", deviceId)
      put("record_count", counts.first); put("corrupt_count", counts.second)
      put("recovery_open_count", counts.third); put("orphan_file_count", orphan)
      put("temporary_file_count", temporary); put("free_bytes", free)
      put("storage_state", stateName); put("captured_at", completedAt)
      put("detail_json", JSONObject().put("local_only", true).put("server_mutation", false).toString())
    }
    // A failed insert here sends control to the handler, which overwrites the already completed
    // run row with FAILED, because its update has no state condition.
    if (db.insert("native_archive_health_snapshots", null, snapshot) == -1L) throw IllegalStateException("health_snapshot_write_failed")
    return@runCatching Result(true, "MAINTENANCE_BATCH_COMPLETE", JSONObject()
      .put("run_id", runId).put("resumed_from_run_id", resumedRunId).put("scanned", scanned)
      .put("verified", verified).put("corrupt", corrupt).put("missing_files", missing)
      .put("orphan_files", orphan).put("temporary_files", temporary)
      .put("next_after_record_key", lastRecord).put("next_after_file_path", lastFile)
      .put("record_exhausted", recordExhausted).put("file_exhausted", fileExhausted)
      .put("free_bytes", free).put("storage_state", stateName).put("retention_eligible", false)
      .put("server_delete_allowed", false).put("server_mutation", false))
  }.getOrElse { error ->
    if (currentRunId.isNotBlank()) runCatching {
      // The update is wrapped in its own runCatching so a second database error cannot escape, and
      // the caller always receives a Result.
      val now=now()
      db.execSQL("UPDATE native_archive_maintenance_runs SET state='FAILED',checkpoint_at=?,completed_at=?,detail_json=? WHERE run_id=?",
        arrayOf(now,now,JSONObject().put("error", error.message ?: "maintenance_failed").toString(),currentRunId))
    }
    Result(false,"MAINTENANCE_FAILED",error = error.message ?: "maintenance_failed") }
  }

  /**
   * Returns the newest RUNNING run; ordering by started_at works because now() produces
   * fixed-width UTC strings that sort chronologically.
   */
  private fun findOpenRun(accountId: String, deviceId: String): Triple<String, String, String>? =
    db.rawQuery("SELECT run_id,last_record_key,last_file_path FROM native_archive_maintenance_runs WHERE account_id=? AND device_id=? AND state='RUNNING' ORDER BY started_at DESC LIMIT 1", arrayOf(accountId,deviceId)).use { if (it.moveToFirst()) Triple(it.getString(0),it.getString(1),it.getString(2)) else null }

  /**
   * The last cursors start equal to the effective ones, so a run interrupted before its first
   * checkpoint still resumes from where it began.
   */
  private fun insertRun(runId: String,resumed: String,accountId: String,deviceId: String,requestedRecord: String,effectiveRecord: String,requestedFile: String,effectiveFile: String,recordLimit: Int,fileLimit: Int,started: String) {
    val v = ContentValues().apply {
      put("run_id",runId)
      if (resumed.isNotBlank()) put("resumed_from_run_id",resumed) else putNull("resumed_from_run_id")
      put("account_id",accountId); put("device_id",deviceId)
      put("requested_after_record_key",requestedRecord); put("effective_after_record_key",effectiveRecord); put("last_record_key",effectiveRecord)
      put("requested_after_file_path",requestedFile); put("effective_after_file_path",effectiveFile); put("last_file_path",effectiveFile)
      put("record_limit",recordLimit); put("file_limit",fileLimit); put("state","RUNNING")
      put("started_at",started); put("checkpoint_at",started)
      put("detail_json",JSONObject().put("local_only",true).toString()); put("server_mutation",0)
    }
    if (db.insert("native_archive_maintenance_runs",null,v) == -1L) throw IllegalStateException("maintenance_run_start_failed")
  }

  /**
   * Guarded by state RUNNING, so a run already closed or failed is never moved backwards by a late
   * checkpoint.
   */
  private fun checkpoint(runId:String,lastRecord:String,lastFile:String,scanned:Int,verified:Int,corrupt:Int,missing:Int,orphan:Int,temporary:Int) {
    db.execSQL("UPDATE native_archive_maintenance_runs SET last_record_key=?,last_file_path=?,scanned_count=?,verified_count=?,corrupt_count=?,missing_file_count=?,orphan_file_count=?,temporary_file_count=?,checkpoint_at=? WHERE run_id=? AND state='RUNNING'", arrayOf(lastRecord,lastFile,scanned,verified,corrupt,missing,orphan,temporary,now(),runId))
  }

  private fun referenced(relpath: String): Boolean =
    db.rawQuery("SELECT 1 FROM native_archive_records WHERE full_page_relpath=? AND local_deleted_at IS NULL LIMIT 1",arrayOf(relpath)).use { it.moveToFirst() }

  /**
   * The open-recovery count includes file-only findings with no record key regardless of account,
   * plus record findings whose key exists for this account and device.
   */
  private fun counts(accountId: String,deviceId: String): Triple<Int,Int,Int> {
    fun v(sql:String, args:Array<String>):Int = db.rawQuery(sql,args).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    val total=v("SELECT COUNT(*) FROM native_archive_records WHERE account_id=? AND device_id=? AND local_deleted_at IS NULL", arrayOf(accountId,deviceId))
    val corrupt=v("SELECT COUNT(*) FROM native_archive_records WHERE account_id=? AND device_id=? AND integrity_state='CORRUPT' AND local_deleted_at IS NULL", arrayOf(accountId,deviceId))
    val recovery=v("""SELECT COUNT(*) FROM native_archive_recovery_index r WHERE r.resolved_at IS NULL AND (r.record_key IS NULL OR EXISTS(SELECT 1 FROM native_archive_records n WHERE n.record_key=r.record_key AND n.account_id=? AND n.device_id=?))""", arrayOf(accountId,deviceId))
    return Triple(total,corrupt,recovery)
  }

  private fun writeIntegrity(recordKey:String,expected:String,actual:String) {
    db.insert("native_archive_integrity_events",null,ContentValues().apply { put("event_id",UUID.randomUUID().toString()); put("record_key",recordKey); put("event_type","A9_INTEGRITY_VERIFY_FAILED"); put("severity","ERROR"); put("expected_checksum",expected); put("actual_checksum",actual); put("detail_json",JSONObject().put("bounded_maintenance",true).put("server_mutation",false).toString()); put("detected_at",now()) })
  }

  private fun writeRecovery(recordKey:String?,relpath:String,state:String,detail:String) {
    // The recovery key is stable per record/path/state so repeated findings replace one row.
    val now=now(); val keySource="${recordKey ?: "file"}|$relpath|$state"
    // The key is "a9:" followed by the first 48 hex characters of the SHA-256 of
    // "recordKey|path|state", with "file" standing in when there is no record.
    val key="a9:${sha(keySource.toByteArray()).take(48)}"
    // CONFLICT_REPLACE rewrites the whole row, so the original first_seen_at is read first and
    // carried over; writing resolved_at as null reopens a finding that was resolved earlier.
    val firstSeen=db.rawQuery("SELECT first_seen_at FROM native_archive_recovery_index WHERE recovery_key=?",arrayOf(key)).use { if(it.moveToFirst()) it.getString(0) else now }
    db.insertWithOnConflict("native_archive_recovery_index",null,ContentValues().apply { put("recovery_key",key); if(recordKey==null) putNull("record_key") else put("record_key",recordKey); put("relative_path",relpath); put("recovery_state",state); put("detail_json",JSONObject().put("detail",detail).put("automatic_delete",false).toString()); put("first_seen_at",firstSeen); put("last_checked_at",now); putNull("resolved_at") },SQLiteDatabase.CONFLICT_REPLACE)
  }

  /**
   * Only record-keyed findings are resolved here; file-only findings with a null record_key are
   * not matched by this update.
   */
  private fun resolveRecovery(recordKey:String) {
    db.execSQL("UPDATE native_archive_recovery_index SET resolved_at=?,last_checked_at=? WHERE record_key=? AND resolved_at IS NULL", arrayOf(now(),now(),recordKey))
  }

  /**
   * Produces 64 lowercase hex characters, the format the checksum comparison and the recovery key
   * expect.
   */
  private fun sha(bytes:ByteArray):String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Each call formats the clock separately, so two now() calls in one statement can differ by a
   * millisecond.
   */
  private fun now():String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US).apply { timeZone=TimeZone.getTimeZone("UTC") }.format(Date())
}
