/*
 * Builds a fixed owner-review packet for stage 121, stores it through OfflineBridgeStore under its
 * SHA-256 hash, reads it back to confirm the stored hash, and records that check with
 * saveReadback. The caller gets back the same packet plus the readback result. The packet marks
 * owner review as required and the packet as created, while owner GO, the phrase, hash and nonce
 * presence flags, dual control and ARM token issue stay constant false.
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

/**
 * STAGE 121 - OWNER_GO_PACKET_PREP
 *
 * Chuẩn bị gói chứng cứ cho owner review.
 *
 * Nguyên tắc:
 * - LOCKED/OFF, report-only, dry-run only.
 * - Không owner GO thật, không ARM token thật, không release, không canary.
 * - Không server mutation/purge/worker/delete.
 * - OWNER_GO phrase/hash/nonce và dual-control chưa có nên giữ NO-GO và chỉ tạo packet review.
 */
object OfflineBridgeStage121OwnerGoPacketPrepProbe {
    private const val STAGE = 121
    private const val STAGE_NAME = "OFFLINE_STAGE121_OWNER_GO_PACKET_PREP_LOCKED_OFF"
    private const val DATA_TYPE = "stage121_owner_go_packet_prep"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()

        val stages = JSONArray()
        // The range is inclusive, so evidence_stages lists seven entries, 114 through 120, while
        // the packet's own stage is 121.
        for (s in 114..120) stages.put(s)

        // Five constant labels that are written unchanged on every run and do not depend on any
        // input.
        val requirements = JSONArray()
            .put("OWNER_GO_PHRASE_WAITING_OWNER_REVIEW")
            .put("OWNER_GO_NONCE_WAITING_OWNER_REVIEW")
            .put("OWNER_GO_HASH_WAITING_OWNER_REVIEW")
            .put("DUAL_CONTROL_UNSATISFIED")
            .put("STAGE120_RC1_REVIEW_REPORT_ONLY")

        // Every flag in this packet is a literal; only created_at_device changes between runs.
        val payload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE121")
            .put("system_package_name", "ob121_sys.zip")
            .put("app_package_name", "ob121_app.zip")
            .put("sql_cumulative_name", "ob121_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 441)
            .put("app_version_name", "441.0-offline-stage121-owner-go-packet-prep-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_packet_created", true)
            .put("owner_review_required", true)
            .put("owner_go", false)
            .put("owner_go_phrase_present", false)
            .put("owner_go_hash_present", false)
            .put("owner_go_nonce_present", false)
            .put("dual_control_satisfied", false)
            .put("ready_for_stage122_arm_token_issue", false)
            .put("arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("evidence_stages", stages)
            .put("requirements", requirements)
            .put("created_at_device", now)

        // The hash covers created_at_device, so runs in different seconds produce different
        // hashes; it is taken before ok and local_readback_ok are added.
        val payloadHash = sha256(payload.toString())
        // The data type doubles as the record id, so each run targets the same record.
        val recordId = DATA_TYPE
        store.putRecord(
            DATA_TYPE,
            recordId,
            "stage121_owner_go_prep_v1",
            payloadHash,
            payload.toString(),
            "stage121_owner_go_prep_batch",
            now
        )

        val readback = store.readOfflineRecord(DATA_TYPE, recordId)
        // False when no record is returned or when its payload_hash differs from the hash just
        // computed; that choice picks the OK or MISS label below.
        val readbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        store.saveReadback(
            sha256("stage121_readback|$recordId|$payloadHash"),
            DATA_TYPE,
            recordId,
            payloadHash,
            readbackOk,
            readbackOk,
            if (readbackOk) "LOCAL_STAGE121_OWNER_GO_PACKET_PREP_READBACK_OK" else "LOCAL_STAGE121_OWNER_GO_PACKET_PREP_READBACK_MISS",
            nowIso()
        )

        // The returned object is the same one that was hashed, with two extra keys that are not
        // part of the stored string.
        return payload.put("ok", true).put("local_readback_ok", readbackOk)
    }

    /**
     * Uses a fresh formatter per call and a UTC zone, so the literal Z suffix holds; there are no
     * milliseconds.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte formats as two lowercase hex digits, for example -1 as ff, giving 64
        // characters in total.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
