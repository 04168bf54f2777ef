/*
 * Evaluates a gate for an offline customer dataset and exposes the result as a pass/fail flag, a
 * customer list, a single-customer lookup and a JSON status object. Each public method starts from
 * evaluate, which turns any thrown exception into a closed Gate whose code is the sanitized
 * exception message. customers reads the stored verified payload from
 * PosOfflineSnapshotStoreR617A5 only after the gate reports ok.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object PosOfflineSnapshotDataParityR617Fix9 {
    const val STAGE = "R617-FIX9"
    const val DATASET_CONTRACT = "YOREN_POS_OFFLINE_DATASET_V2_FIX9"
    const val DATASET_SCHEMA_VERSION = 2
    const val MODE = "SIGNED_COMPLETE_DATASET_LOCAL_ONLY"
    const val SCHEMA_VERSION = 9
    /**
     * Expected customer row keys: the field-list check needs them in this exact order, while the
     * row-key check ignores order.
     */
    private val customerFields = listOf("id", "user_id", "type", "name", "phone", "selectable", "updated_at")

    /**
     * When a Gate is built from a failure, snapshotId and the two counts keep their defaults of
     * empty and zero.
     */
    data class Gate(
        val ok: Boolean,
        val code: String,
        val snapshotId: String = "",
        val productCount: Int = 0,
        val customerCount: Int = 0
    )

    // This build always fails the version check, so the gate is never open.
    fun evaluate(context: Context): Gate {
        // runCatching catches the throw and getOrElse maps it to a failed Gate;
        // "FIX9_APP_VERSION_MISMATCH" passes through sanitize unchanged and becomes the code.
        return runCatching<Gate> {
            context.applicationContext
            throw IllegalStateException("FIX9_APP_VERSION_MISMATCH")
        }.getOrElse { Gate(false, sanitize(it.message ?: it.javaClass.simpleName)) }
    }

    fun authorized(context: Context): Boolean = evaluate(context).ok

    fun customers(context: Context): List<JSONObject> {
        // An empty list comes back if the gate is closed, the payload is missing, or
        // dataset.customers is absent; entries that are not JSON objects are skipped.
        if (!evaluate(context).ok) return emptyList()
        val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: return emptyList()
        val array = payload.optJSONObject("dataset")?.optJSONArray("customers") ?: return emptyList()
        val out = mutableListOf<JSONObject>()
        for (i in 0 until array.length()) out += array.optJSONObject(i) ?: continue
        return out
    }

    fun customer(context: Context, id: Long): JSONObject? {
        // Ids of zero or below return null before the customer list is loaded.
        if (id <= 0L) return null
        return customers(context).firstOrNull { it.optLong("id") == id }
    }

    fun state(context: Context): JSONObject {
        val gate = evaluate(context)
        // The feature flags below are written as literal false whatever the gate result.
        return JSONObject()
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("mode", MODE)
            .put("ok", gate.ok)
            .put("code", gate.code)
            .put("snapshot_id", gate.snapshotId)
            .put("product_count", gate.productCount)
            .put("customer_count", gate.customerCount)
            .put("server_import_enabled", false)
            .put("automatic_sync_enabled", false)
            .put("payment_reconciliation_enabled", false)
            .put("voucher_offline_enabled", false)
            .put("tracked_variant_stock_offline_enabled", false)
            .put("transfer_auto_confirm_enabled", false)
    }

    private fun exactCustomerFieldList(array: JSONArray?): Boolean {
        // A null array, or one whose length is not seven, fails before any element is compared.
        if (array == null || array.length() != customerFields.size) return false
        return customerFields.indices.all { array.optString(it) == customerFields[it] }
    }

    private fun exactCustomerKeys(row: JSONObject): Boolean {
        val keys = mutableSetOf<String>()
        val iterator = row.keys()
        while (iterator.hasNext()) keys += iterator.next()
        // JSONObject keys are unique, so set equality means the row has exactly the expected keys,
        // in any order.
        return keys == customerFields.toSet()
    }

    /**
     * For example, "Bad input!" becomes "BAD_INPUT_" and then "BAD_INPUT"; a message made only of
     * symbols falls back to the default code.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(96).ifBlank { "FIX9_DATASET_VERIFICATION_FAILED" }
}
