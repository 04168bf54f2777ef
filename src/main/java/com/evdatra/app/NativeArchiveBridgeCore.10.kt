package com.evdatra.app

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

// This file shows one later part of a larger class. It covers the JSON response builders,
// the UTC time helpers, the SHA-256 hex helper, the bridge exception and the scope key type.
// Members used here but declared in other parts of the class:
//   private fun gate(key: String): Boolean
//   private fun parse(raw: String): JSONObject?
//   private fun requestId(o: JSONObject): String?
class NativeArchiveBridgeCore {
    companion object {
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned (-1
        // gives "ff"), so the digest is always 64 characters.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun parseUtcMillis(value: String): Long {
        // Cut fractional seconds down to milliseconds so SimpleDateFormat can parse them
        val normalized = value.replace(Regex("""\.(\d{3})\d+Z$"""), ".$1Z")
        // The millisecond pattern is tried first, then whole seconds; the first one that parses
        // wins.
        val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
        for (pattern in patterns) {
            try {
                return SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    // Non-lenient, so out-of-range fields are rejected instead of rolled over.
                    isLenient = false
                }.parse(normalized)!!.time
            } catch (_: Throwable) {
            }
        }
        // Reached only when neither pattern parses.
        throw BridgeException("CHALLENGE_EXPIRES_INVALID", "challenge_expires_at_invalid")
    }

    private fun utcIsoAt(value: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(value))

    private fun utcNow(): String = utcIsoAt(System.currentTimeMillis())

    private fun lockedForParsed(operation: String, json: String?, gate: String = "bridge_runtime_enabled"): String {
        val parsed = parse(json.orEmpty())
        // Unparseable or empty input still gets a fresh UUID, so the locked response always
        // carries a request id.
        val requestId = parsed?.let { requestId(it) } ?: UUID.randomUUID().toString()
        return locked(operation, requestId, gate)
    }

    private fun locked(operation: String, requestId: String, gateKey: String): String = JSONObject()
        .put("ok", false)
        .put("code", "BRIDGE_RUNTIME_LOCKED")
        .put("request_id", requestId)
        .put("operation", operation)
        .put("gate", gateKey)
        .put("gate_enabled", gate(gateKey))
        .put("runtime_stage", "A8_DEVICE_KEY_SIGNED_PROOF_VERIFIED_REPORT_ONLY")
        .put("proof_emitted", false)
        .put("retention_eligible", false)
        .put("server_mutation", false)
        .put("server_delete", false)
        .put("error", JSONObject().put("message", "Operation reserved for a later certified stage"))
        .toString()

    private fun success(code: String, requestId: String?, data: JSONObject) = JSONObject()
        .put("ok", true)
        .put("code", code)
        .put("request_id", requestId)
        .put("data", data)
        .put("proof_emitted", false)
        .put("retention_eligible", false)
        .put("server_mutation", false)
        .put("server_delete", false)
        .put("error", JSONObject.NULL)
        .toString()

    private fun failure(code: String, requestId: String?, message: String) = JSONObject()
        .put("ok", false)
        .put("code", code)
        .put("request_id", requestId)
        .put("data", JSONObject.NULL)
        .put("proof_emitted", false)
        .put("retention_eligible", false)
        .put("server_mutation", false)
        .put("server_delete", false)
        .put("error", JSONObject().put("message", message))
        .toString()

    private fun error(error: Throwable, requestId: String?): String {
        val bridgeError = error as? BridgeException
        // The code and message come from BridgeException; otherwise a generic code, then the
        // throwable's message or a fixed text.
        return failure(bridgeError?.code ?: "NATIVE_ARCHIVE_ERROR", requestId, bridgeError?.message ?: error.message ?: "native_archive_error")
    }

    /**
     * Extends IllegalArgumentException, so handlers for that type also catch it.
     */
    private class BridgeException(
        val code: String,
        override val message: String,
    ) : IllegalArgumentException(message)

    private data class Scope(
        val domain: String,
        val role: String,
        val accountId: String,
        val deviceId: String,
        val storeId: String,
        val driverId: String,
        val entityId: String,
        val canonicalKey: String,
        val recordKey: String,
    )
}
