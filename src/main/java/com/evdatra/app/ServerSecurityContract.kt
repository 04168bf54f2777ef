package com.evdatra.app

import android.content.Context
import java.security.MessageDigest

/**
 * Who and where a server sync runs for: the signed-in account (its local retention id), this
 * installation's canonical device id, and the backend base URL when it passes the transport
 * rules (null otherwise, so no request leaves the app).
 */
object ServerSecurityContract {
    fun currentUserIdentity(context: Context): Long =
        context.applicationContext.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)
            .coerceAtLeast(0L)

    fun installationId(context: Context): String = CanonicalDeviceIdentity.getOrCreate(context.applicationContext)

    fun validatedBase(context: Context): String? =
        TransportSecurityPolicy.trustedHttps(AppConfig.BASE_URL.trimEnd('/'))?.trimEnd('/')

    fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
