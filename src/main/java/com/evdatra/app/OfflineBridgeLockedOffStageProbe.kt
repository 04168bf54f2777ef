package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * The local part of the locked-off stage probes (as stages 121 and 125 do it): the stage payload
 * is stored as one record under its data type, read back and checked by hash, and the readback is
 * recorded. Nothing is sent and nothing is unlocked; the payload's flags are the caller's.
 */
object OfflineBridgeLockedOffStageProbe {
    fun record(context: Context, dataType: String, payload: JSONObject): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        payload.put("created_at_device", now)
        val payloadJson = payload.toString()
        val payloadHash = sha256(payloadJson)
        // One record per stage: every run replaces the stage's record.
        store.putRecord(dataType, dataType, dataType + "_v1", payloadHash, payloadJson, dataType, now)
        val readback = store.readOfflineRecord(dataType, dataType)
        val readbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        val stage = payload.optInt("stage")
        store.saveReadback(
            sha256("stage${stage}_readback|$dataType|$payloadHash"), dataType, dataType, payloadHash, readbackOk, readbackOk,
            if (readbackOk) "LOCAL_STAGE${stage}_READBACK_OK" else "LOCAL_STAGE${stage}_READBACK_MISS", nowIso()
        )
        return payload.put("ok", true).put("local_readback_ok", readbackOk)
    }

    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
