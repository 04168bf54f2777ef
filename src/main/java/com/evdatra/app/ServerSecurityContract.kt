package com.evdatra.app

import android.content.Context
import android.net.Uri
import java.security.MessageDigest

/**
 * Identity and server contract for the native history/cloud sync: the signed-in local user, this
 * installation's device-key id and the server base URL the sync may call.
 */
object ServerSecurityContract {
    /** The installation id of the device key. */
    fun installationId(context: Context): String =
        PosOfflineDeviceKeyStoreR617A2.descriptor(context.applicationContext).installationId

    /** The signed-in local user; without one the sync cannot run. */
    fun currentUserIdentity(context: Context): Long {
        val userId = context.applicationContext.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)
        check(userId > 0L) { "FIX24_AUTH_REQUIRED" }
        return userId
    }

    /** The configured server base without a trailing slash, or null when it is not an http(s) URL with a host. */
    fun validatedBase(context: Context): String? {
        context.applicationContext
        val base = AppConfig.BASE_URL.trim().trimEnd('/')
        val uri = runCatching { Uri.parse(base) }.getOrNull() ?: return null
        if (uri.scheme !in setOf("https", "http") || uri.host.isNullOrBlank() || uri.userInfo != null) return null
        return base
    }

    fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
