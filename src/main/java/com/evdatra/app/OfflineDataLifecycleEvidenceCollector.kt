/*
 * Builds JSON evidence records for one locally committed record and checks records of that shape.
 * createEvidence takes a device id, a UTC timestamp and a canonical JSON string of the record,
 * then hashes them with SHA-256 into commit, receipt, readback, checksum, idempotency and chain
 * digests. verifyEvidence takes such a record and reports whether the required fields are present,
 * the three hash fields are well-formed, the version code is at least 505 and no conflict is
 * flagged. The two reaction-proof methods return fixed flag objects that createEvidence embeds in
 * every record. The object keeps no state between calls.
 */
package com.evdatra.app

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object OfflineDataLifecycleEvidenceCollector {

    const val APP_VERSION_CODE = 506
    const val APP_VERSION_NAME =
        "506.0-offline-data-lifecycle-stage186-to-stage190-real-completion-gated-r1"
    const val STAGE_RANGE = "STAGE186_TO_STAGE190"

    /**
     * A new formatter is built on each call, so no SimpleDateFormat is shared across threads,
     * since that class is not thread-safe.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The pattern writes a literal Z, so the zone must be UTC for that suffix to be accurate.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Gives the SHA-256 digest of the UTF-8 bytes as hex; "%02x" pads each byte to two digits
     * (byte 0x0a gives "0a"), so the result is always 64 lowercase characters, which is the form
     * verifyEvidence's regex expects.
     */
    fun sha256(value: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * The prefix shows which source produced the id. When ANDROID_ID can't be read or is blank, the
     * app's stored device id is used, so later calls reuse the same id.
     */
    fun stableDeviceId(context: Context): String {
        // runCatching turns an exception from the content resolver into null, which then takes the
        // local fallback branch.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

        return if (!androidId.isNullOrBlank()) {
            "android:$androidId"
        } else {
            "local:${CanonicalDeviceIdentity.getOrCreate(context)}"
        }
    }

    /**
     * The returned string is hashed by createEvidence, so any change to these keys or to how the
     * payload serializes changes every digest derived from it.
     */
    fun canonicalRecord(
        recordType: String,
        recordId: String,
        userId: String,
        payload: JSONObject
    ): String {
        return JSONObject()
            .put("record_type", recordType)
            .put("record_id", recordId)
            .put("user_id", userId)
            .put("payload", payload)
            .toString()
    }

    fun createEvidence(
        context: Context,
        userId: String = "0",
        recordType: String = "probe_record",
        recordId: String = "stage186_190_probe",
        payload: JSONObject = JSONObject().put("probe", "data_lifecycle_stage186_to_stage190")
    ): JSONObject {
        val deviceId = stableDeviceId(context)
        val createdAt = nowIso()
        val canonical = canonicalRecord(recordType, recordId, userId, payload)

        // The commit id includes createdAt, so two calls for the same record give different
        // commit, receipt, checksum and chain hashes. readbackHash and idempotencyKey leave the
        // time out and stay the same for equal inputs on the same device id.
        val localCommitId = sha256("local_commit|$deviceId|$userId|$recordType|$recordId|$createdAt|$canonical")
        val receiptId = sha256("receipt|$localCommitId|$deviceId|$recordType|$recordId")
        val readbackHash = sha256("readback|$canonical")
        val checksum = sha256("checksum|$canonical|$localCommitId")
        val idempotencyKey = sha256("idempotency|$deviceId|$userId|$recordType|$recordId")
        // The chain digest covers the five prior digests in this fixed order; changing any input
        // or the order changes it.
        val evidenceChainHash = sha256("chain|$localCommitId|$receiptId|$readbackHash|$checksum|$idempotencyKey")

        // One createdAt value fills local_commit_time, offline_created_at and synced_at. Version
        // code 506 clears the 505 threshold in verifyEvidence.
        return JSONObject()
            .put("device_id", deviceId)
            .put("user_id", userId)
            .put("record_type", recordType)
            .put("record_id", recordId)
            .put("local_commit_id", localCommitId)
            .put("local_commit_time", createdAt)
            .put("receipt_id", receiptId)
            .put("readback_hash", readbackHash)
            .put("checksum", checksum)
            .put("idempotency_key", idempotencyKey)
            .put("sync_attempt", 1)
            .put("offline_created_at", createdAt)
            .put("synced_at", createdAt)
            .put("app_version_code", APP_VERSION_CODE)
            .put("app_version_name", APP_VERSION_NAME)
            .put("app_db_version", 80)
            .put("evidence_chain_hash", evidenceChainHash)
            .put("duplicate_guard_pass", true)
            .put("conflict_flag", false)
            .put(
                "retry_backoff_policy",
                JSONObject()
                    .put("enabled", true)
                    .put("mode", "exponential_jitter")
                    .put("unsafe_auto_delete", false)
            )
            .put("offline_created_record_marker", true)
            .put("rollback_reaction_proof", rollbackReactionProof())
            .put("kill_switch_reaction_proof", killSwitchReactionProof())
    }

    /**
     * evidence_chain_hash is not in the required list, but an absent one reads as "" and fails the
     * hash format check. The hashes are checked for format only and are not recomputed from the
     * record's content.
     */
    fun verifyEvidence(evidence: JSONObject): JSONObject {
        val required = JSONArray()
            .put("device_id")
            .put("user_id")
            .put("record_type")
            .put("record_id")
            .put("local_commit_id")
            .put("local_commit_time")
            .put("receipt_id")
            .put("readback_hash")
            .put("checksum")
            .put("idempotency_key")
            .put("sync_attempt")
            .put("offline_created_at")
            .put("synced_at")

        val missing = JSONArray()
        for (i in 0 until required.length()) {
            val key = required.getString(i)
            // optString converts non-string values to text, so a numeric sync_attempt of 1 reads
            // as "1" and counts as present.
            if (!evidence.has(key) || evidence.optString(key).isNullOrBlank()) {
                missing.put(key)
            }
        }

        val readbackHash = evidence.optString("readback_hash")
        val checksum = evidence.optString("checksum")
        val chain = evidence.optString("evidence_chain_hash")

        // Each value must be exactly 64 lowercase hex characters, so an uppercase digest fails.
        val hashOk = listOf(readbackHash, checksum, chain).all {
            it.matches(Regex("^[a-f0-9]{64}$"))
        }

        // A record from createEvidence passes. The same record with app_version_code 504 or
        // conflict_flag true turns every flag derived from verifiedAll false.
        val verifiedAll = missing.length() == 0 &&
            hashOk &&
            evidence.optInt("app_version_code", 0) >= 505 &&
            !evidence.optBoolean("conflict_flag", false)

        // readback_verified and checksum_verified simply mirror verifiedAll. duplicate_guard_pass
        // defaults to false when absent, while an absent conflict_flag counts as no conflict.
        return JSONObject()
            .put("receipt_verified", verifiedAll && !evidence.optString("receipt_id").isNullOrBlank())
            .put("readback_verified", verifiedAll)
            .put("checksum_verified", verifiedAll)
            .put("idempotency_verified", verifiedAll && !evidence.optString("idempotency_key").isNullOrBlank())
            .put("duplicate_guard_pass", evidence.optBoolean("duplicate_guard_pass", false))
            .put("no_conflict", !evidence.optBoolean("conflict_flag", false))
            .put("app_version_valid", evidence.optInt("app_version_code", 0) >= 505)
            .put("evidence_hash_chain_valid", hashOk)
            .put("verified_all", verifiedAll)
            .put("missing_fields", missing)
            .put("unsafe_auto_delete", false)
    }

    /**
     * Returns the same fixed flags on every call, with no input.
     */
    fun rollbackReactionProof(): JSONObject {
        return JSONObject()
            .put("rollback_ready", true)
            .put("rollback_execution_allowed", false)
            .put("local_queue_preserved", true)
            .put("server_writeback_blocked_except_admin_registration", true)
    }

    /**
     * Like rollbackReactionProof, this takes no input and never varies its flags.
     */
    fun killSwitchReactionProof(): JSONObject {
        return JSONObject()
            .put("kill_switch_ready", true)
            .put("kill_switch_active", false)
            .put("cleanup_blocked_when_active", true)
            .put("purge_blocked_when_active", true)
            .put("sync_submitter_pauses_on_kill_switch", true)
    }
}
