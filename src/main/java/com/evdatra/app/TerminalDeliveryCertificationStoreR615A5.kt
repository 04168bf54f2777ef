/*
 * Builds a local-only delivery certification receipt from data held by
 * TerminalSignalAckStoreR615A4. snapshot reads that store's counters and sample rows and tallies
 * them. It sends the valid latencies to TerminalDeliveryCertificationContractR615A5.evaluate and
 * wraps the percentiles, state and labels in a JSON object with fixed app, platform and policy
 * fields. writeReceipt saves that object to a file under the cache directory. reset clears the
 * sample window in the ack store and then deletes the receipt directory.
 */
package com.evdatra.app

import android.content.Context
import android.os.Build
import java.io.File
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object TerminalDeliveryCertificationStoreR615A5 {
    private const val DIR = "terminal_delivery_cert"
    private const val FILE_NAME = "r615a5_terminal_delivery_receipt.json"

    fun snapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val ack = TerminalSignalAckStoreR615A4.snapshot(app)
        val samples = TerminalSignalAckStoreR615A4.certificationSamples(app)
        val processing = ArrayList<Long>()
        val total = ArrayList<Long>()
        val attempts = ArrayList<Int>()
        var activeMatches = 0
        var cancelled = 0
        var appliedInboxCount = 0
        for (index in 0 until samples.length()) {
            // A non-object entry is skipped here but is still counted in sample_count below.
            val row = samples.optJSONObject(index) ?: continue
            // A missing latency becomes -1 and is filtered out before evaluate. So the processing
            // and total lists can differ in length, and evaluate uses the shorter one.
            processing += row.optLong("processing_latency_ms", -1)
            total += row.optLong("ack_total_latency_ms", -1)
            // A row with no attempts field counts as not retried.
            attempts += row.optInt("attempts", 0)
            if (row.optBoolean("matched_active_presentation")) activeMatches += 1
            if (row.optBoolean("notification_cancelled")) cancelled += 1
            // Each row adds between 0 and 100: a value of 250 adds 100, and -3 adds 0.
            appliedInboxCount += row.optInt("applied_inbox_count", 0).coerceIn(0, 100)
        }
        // Pending and dropped counts default to 0 when the ack snapshot lacks them, so they then
        // add no ACK_PENDING or ACK_DROPPED label.
        val evaluation = TerminalDeliveryCertificationContractR615A5.evaluate(
            processing.filter { it >= 0L },
            total.filter { it >= 0L },
            attempts,
            ack.optInt("pending_count", 0),
            ack.optInt("dropped_count", 0)
        )
        // The policy flags below are written as literals, not read from the contract constants, so
        // changing those constants does not change the receipt.
        return JSONObject()
            .put("release", TerminalDeliveryCertificationContractR615A5.RELEASE)
            .put("contract_version", TerminalDeliveryCertificationContractR615A5.CONTRACT_VERSION)
            .put("created_at_ms", System.currentTimeMillis())
            .put(
                "app",
                JSONObject()
                    .put("application_id", "com.evdatra.app")
                    .put("version_code", 689)
                    .put("version_name", "689.0-driver-native-presence-r1")
            )
            .put(
                "platform",
                JSONObject()
                    .put("sdk_int", Build.VERSION.SDK_INT)
                    .put("manufacturer", Build.MANUFACTURER.take(48))
                    .put("model", Build.MODEL.take(64))
            )
            .put("sample_count", samples.length())
            .put(
                "metrics",
                JSONObject()
                    .put("processing_p50_ms", evaluation.processingP50Ms)
                    .put("processing_p95_ms", evaluation.processingP95Ms)
                    .put("ack_total_p50_ms", evaluation.ackTotalP50Ms)
                    .put("ack_total_p95_ms", evaluation.ackTotalP95Ms)
                    .put("retry_ratio", evaluation.retryRatio)
                    .put("matched_active_count", activeMatches)
                    .put("notification_cancelled_count", cancelled)
                    .put("applied_inbox_total", appliedInboxCount)
                    .put("pending_count", ack.optInt("pending_count", 0))
                    .put("sent_count", ack.optInt("sent_count", 0))
                    .put("retry_count", ack.optInt("retry_count", 0))
                    .put("dropped_count", ack.optInt("dropped_count", 0))
            )
            .put("internal_state", evaluation.state.name)
            .put("blockers", JSONArray(evaluation.blockers))
            .put("warnings", JSONArray(evaluation.warnings))
            .put("two_device_server_evidence_required", true)
            .put("routing_eligibility", false)
            .put("server_signal_resend", false)
            .put("snapshot_fallback", true)
            .put("business_action_replay", false)
            .put("local_only", true)
            .put("server_ingest", false)
            .put("contains_account_id", false)
            .put("contains_device_id", false)
            .put("contains_fcm_token", false)
            .put("contains_business_payload", false)
    }

    /**
     * Each call builds a new snapshot with a fresh created_at_ms and overwrites the previous
     * receipt. The result of mkdirs is ignored, and a write error is thrown to the caller.
     */
    fun writeReceipt(context: Context): File {
        val dir = File(context.cacheDir, DIR).apply { mkdirs() }
        val file = File(dir, FILE_NAME)
        file.writeText(snapshot(context).toString(2), Charsets.UTF_8)
        return file
    }

    /**
     * The window reset runs first and is not guarded. Errors from deleting the directory are
     * swallowed by runCatching.
     */
    fun reset(context: Context) {
        val app = context.applicationContext
        TerminalSignalAckStoreR615A4.resetCertificationWindow(app)
        runCatching { File(context.cacheDir, DIR).deleteRecursively() }
    }
}
