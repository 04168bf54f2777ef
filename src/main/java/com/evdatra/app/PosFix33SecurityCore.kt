/*
 * Checks that the user, the protected store and the installation id are usable, then loads the
 * 32-byte random secret kept under a per-user record key, creating it only when asked. It returns
 * just the secret's SHA-256 hex with the user and installation id. A stored record counts only
 * when it names the same user and the current installation id; otherwise it is treated as absent.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

// The per-user device credential for controlled POS imports: a random secret kept in the
// protected local store; only its SHA-256 and the installation id leave the device.
object PosFix33SecurityCore {
    private fun record(userId: Long) = "fix33.pos.credential.$userId"

    fun localReady(context: Context, userId: Long): Boolean = runCatching {
        val app = context.applicationContext
        userId > 0L && PosOfflineSecureDatabaseR617A3.initialize(app).ok && PosOfflineDeviceKeyStoreR617A2.descriptor(app).installationId.isNotBlank()
    }.getOrDefault(false)

    /**
     * Synchronized so two concurrent calls with create = true cannot each generate and store a
     * different secret for the same user.
     */
    @Synchronized
    fun credential(context: Context, userId: Long, create: Boolean): JSONObject? = runCatching {
        val app = context.applicationContext
        if (!localReady(app, userId)) return@runCatching null
        val installationId = PosOfflineDeviceKeyStoreR617A2.descriptor(app).installationId
        val stored = PosOfflineSecureDatabaseR617A3.readSecureJson(app, record(userId))
            ?.takeIf { it.optLong("user_id") == userId && it.optString("installation_id") == installationId }
        // With no usable secret, the result is null unless create is set; a new secret then
        // overwrites any mismatched record, so a store from another installation yields a fresh
        // secret.
        val secret = stored?.optString("secret_base64")?.ifBlank { null }
            ?: if (!create) return@runCatching null else Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP).also {
                PosOfflineSecureDatabaseR617A3.putSecureJson(app, record(userId), JSONObject().put("user_id", userId).put("installation_id", installationId).put("secret_base64", it))
            }
        val hash = MessageDigest.getInstance("SHA-256").digest(Base64.decode(secret, Base64.NO_WRAP)).joinToString("") { "%02x".format(it) }
        JSONObject().put("user_id", userId).put("installation_id", installationId).put("secret_sha256", hash)
    }.getOrNull()
}
