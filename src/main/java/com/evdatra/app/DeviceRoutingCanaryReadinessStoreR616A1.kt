/*
 * Builds a local readiness receipt by reading the device-profile and terminal-delivery snapshots,
 * passing their fields to the readiness contract's evaluate, and assembling one JSON object that
 * echoes those inputs next to the resulting state, blockers and warnings. writeReceipt calls
 * snapshot and writes the result, indented, to a fixed file under the app cache directory. Each
 * call re-reads both stores and stamps a fresh creation time, so nothing is cached between calls.
 */
package com.evdatra.app

import android.content.Context
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object DeviceRoutingCanaryReadinessStoreR616A1 {
    private const val FILE_NAME = "r616a1_device_routing_readiness_receipt.json"
    private const val DIR = "device_routing_readiness"

    fun snapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val profile = DeviceNotificationProfileStoreR613.snapshot(app)
        val delivery = TerminalDeliveryCertificationStoreR615A5.snapshot(app)
        // Metrics sit in a nested object; when it is absent an empty object stands in, so every
        // metric read below takes its default, such as 0 pending and 0 dropped acks.
        val metrics = delivery.optJSONObject("metrics") ?: JSONObject()

        // With empty stores the defaults give persisted false, version 0 and not_synced, plus a
        // delivery state of NOT_ENOUGH_SAMPLES that is neither FAIL nor PASS_INTERNAL, so the
        // evaluation comes out NOT_READY with warnings and no blockers.
        val evaluation = DeviceRoutingCanaryReadinessContractR616A1.evaluate(
            profilePersisted = profile.optBoolean("persisted", false),
            profileVersion = profile.optInt("version", 0),
            profileSyncState = profile.optString("sync_state", "not_synced"),
            deliveryState = delivery.optString("internal_state", "NOT_ENOUGH_SAMPLES"),
            deliverySampleCount = delivery.optInt("sample_count", 0),
            pendingAckCount = metrics.optInt("pending_count", 0),
            droppedAckCount = metrics.optInt("dropped_count", 0),
            retryRatio = metrics.optDouble("retry_ratio", 0.0),
        )

        // The receipt repeats the evaluation inputs with the same defaults, so local_state can be
        // checked against them. Manufacturer and model are cut to 48 and 64 characters. p95
        // timings missing from the metrics are written as -1 to tell them apart from zero. The
        // gating flags are literals here rather than read from the contract.
        return JSONObject()
            .put("release", DeviceRoutingCanaryReadinessContractR616A1.RELEASE)
            .put("contract_version", DeviceRoutingCanaryReadinessContractR616A1.CONTRACT_VERSION)
            .put("created_at_ms", System.currentTimeMillis())
            .put(
                "app",
                JSONObject()
                    .put("application_id", "com.evdatra.app")
                    .put("version_code", 689)
                    .put("version_name", "689.0-driver-native-presence-r1"),
            )
            .put(
                "platform",
                JSONObject()
                    .put("sdk_int", Build.VERSION.SDK_INT)
                    .put("manufacturer", Build.MANUFACTURER.take(48))
                    .put("model", Build.MODEL.take(64)),
            )
            .put(
                "profile",
                JSONObject()
                    .put("profile_key", profile.optString("profile_key", "primary_phone"))
                    .put("persisted", profile.optBoolean("persisted", false))
                    .put("version", profile.optInt("version", 0))
                    .put("sync_state", profile.optString("sync_state", "not_synced"))
                    .put("call_mode", profile.optString("call_mode", "alert"))
                    .put("order_mode", profile.optString("order_mode", "alert"))
                    .put("job_mode", profile.optString("job_mode", "alert"))
                    .put("chat_mode", profile.optString("chat_mode", "alert"))
                    .put("money_mode", profile.optString("money_mode", "alert"))
                    .put("system_mode", profile.optString("system_mode", "alert"))
                    .put("security_mode", profile.optString("security_mode", "alert")),
            )
            .put(
                "terminal_delivery",
                JSONObject()
                    .put("internal_state", delivery.optString("internal_state", "NOT_ENOUGH_SAMPLES"))
                    .put("sample_count", delivery.optInt("sample_count", 0))
                    .put("processing_p95_ms", metrics.optLong("processing_p95_ms", -1L))
                    .put("ack_total_p95_ms", metrics.optLong("ack_total_p95_ms", -1L))
                    .put("retry_ratio", metrics.optDouble("retry_ratio", 0.0))
                    .put("pending_count", metrics.optInt("pending_count", 0))
                    .put("dropped_count", metrics.optInt("dropped_count", 0)),
            )
            .put("local_state", evaluation.state.name)
            .put("profile_ready", evaluation.profileReady)
            .put("delivery_ready", evaluation.deliveryReady)
            .put("blockers", JSONArray(evaluation.blockers))
            .put("warnings", JSONArray(evaluation.warnings))
            .put("requires_two_device_receipts", true)
            .put("requires_server_readiness_gate", true)
            .put("routing_eligibility", false)
            .put("canary_activation_allowed", false)
            .put("production_routing_changed", false)
            .put("local_only", true)
            .put("server_ingest", false)
            .put(
                "privacy",
                JSONObject()
                    .put("contains_account_id", false)
                    .put("contains_device_id", false)
                    .put("contains_device_id_suffix", false)
                    .put("contains_fcm_token", false)
                    .put("contains_event_hash", false)
                    .put("contains_business_payload", false),
            )
    }

    /**
     * mkdirs is harmless when the directory already exists, and its result is not checked. The
     * same file name is used each time, so a new receipt overwrites the previous one.
     */
    fun writeReceipt(context: Context): File {
        val dir = File(context.cacheDir, DIR).apply { mkdirs() }
        val out = File(dir, FILE_NAME)
        // toString(2) indents with two spaces, and an I/O failure in writeText propagates to the
        // caller as an exception.
        out.writeText(snapshot(context).toString(2), Charsets.UTF_8)
        return out
    }
}
