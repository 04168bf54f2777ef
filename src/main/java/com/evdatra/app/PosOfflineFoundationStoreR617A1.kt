/*
 * Assembles the JSON snapshot the status screen reads and writes it to the app cache as a
 * shareable receipt. snapshot calls the contract's evaluate for local_state, fail_closed and
 * blockers, and fills the remaining keys from contract constants and literal values. writeReceipt
 * serializes a new snapshot on every call, so created_at_ms records when the receipt was written,
 * not when the screen was drawn.
 */
package com.evdatra.app

import android.content.Context
import java.io.File
import java.io.IOException
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PosOfflineFoundationStoreR617A1 {
    private const val DIR = "pos_offline_foundation"
    private const val FILE_NAME = "r617a1_pos_offline_foundation_receipt.json"

    fun snapshot(context: Context): JSONObject {
        val evaluation = PosOfflineFoundationContractR617A1.evaluate()
        // The screen reads fail_closed from this object to pick its status text and colour, so
        // renaming that key changes what the screen shows.
        return JSONObject()
            .put("release", PosOfflineFoundationContractR617A1.RELEASE)
            .put("contract_version", PosOfflineFoundationContractR617A1.CONTRACT_VERSION)
            .put("schema_version", PosOfflineFoundationContractR617A1.SCHEMA_VERSION)
            .put("stage", "R617-A1")
            .put("created_at_ms", System.currentTimeMillis())
            .put("application_id", "com.evdatra.app")
            .put("version_code", 689)
            .put("version_name", "689.0-driver-native-presence-r1")
            .put("local_state", evaluation.state.name)
            .put("fail_closed", evaluation.failClosed)
            .put("max_offline_hours", PosOfflineFoundationContractR617A1.MAX_OFFLINE_HOURS)
            .put("offline_deadline_rule", "min(server_time_plus_120h,subscription_valid_to)")
            .put("contract_endpoint", PosOfflineFoundationContractR617A1.CONTRACT_ENDPOINT)
            .put(
                "capabilities",
                JSONObject()
                    .put("feature_enabled", false)
                    .put("device_registration", false)
                    .put("lease_issuance", false)
                    .put("snapshot_download", false)
                    .put("offline_order_create", false)
                    .put("import_accept", false)
                    .put("live_order_import", false)
                    .put("cash_payment_offline", false)
                    .put("online_payment_offline", false)
                    .put("refund_offline", false)
                    .put("business_replay", false),
            )
            .put("kill_switch_enabled", true)
            .put("production_business_write_changed", false)
            .put("driver_changed", false)
            .put("blockers", JSONArray(evaluation.blockers))
            .put("local_only", true)
            .put("server_contract_fetch_enabled", false)
            .put("contains_account_id", false)
            .put("contains_device_id", false)
            .put("contains_android_id", false)
            .put("contains_push_token", false)
            .put("contains_business_payload", false)
    }

    /**
     * Declared for Java callers; the activity, written in Kotlin, wraps the call in runCatching
     * instead.
     */
    @Throws(IOException::class, JSONException::class)
    fun writeReceipt(context: Context): File {
        // The result of mkdirs is ignored; if the folder cannot be created, writeText throws
        // IOException to the caller.
        val dir = File(context.cacheDir, DIR).also { it.mkdirs() }
        // A fixed file name means each write overwrites the previous receipt, so files do not pile
        // up in the cache.
        val file = File(dir, FILE_NAME)
        // toString(2) pretty-prints with two-space indentation; the file is written as UTF-8 so
        // the text stays readable when shared.
        file.writeText(snapshot(context.applicationContext).toString(2), Charsets.UTF_8)
        return file
    }
}
