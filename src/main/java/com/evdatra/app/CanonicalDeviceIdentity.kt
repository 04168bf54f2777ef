/*
 * Keeps a random UUID as the installation id in private preferences, creating it on first read.
 * The other methods derive a hashed fingerprint from it, an ANDROID_ID-based alias independent of
 * it, and a status snapshot.
 */
package com.evdatra.app

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/** Local installation identity persisted in shared preferences. */
object CanonicalDeviceIdentity {
    private const val PREFS = "lk24h_prefs"
    private const val KEY = "device_id"

    fun getOrCreate(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored value is trimmed. A missing or whitespace-only entry is replaced by a new
        // UUID, and the write is queued asynchronously by apply().
        prefs.getString(KEY, null)?.trim().orEmpty().let {
            if (it.isNotBlank()) return it
        }
        return UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
    }

    fun fingerprint(context: Context): String =
        sha256(context.packageName + "|" + getOrCreate(context))

    /** Legacy call identity from ANDROID_ID, falling back to manufacturer and model. */
    fun legacyCallAlias(context: Context): String {
        // Spaces are replaced only in this fallback. For example, manufacturer "X" and model "A 1"
        // give "android_X_A_1".
        val fallback = ("android_" + Build.MANUFACTURER + "_" + Build.MODEL)
            .replace(" ", "_")
        return runCatching {
            // A blank ANDROID_ID returns the fallback straight out of the function. An exception
            // from the resolver falls through to getOrDefault.
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )?.trim().orEmpty().ifBlank { return fallback }.let { "android_$it" }
        }.getOrDefault(fallback)
    }

    /**
     * installation_id_present is always true, because getOrCreate never returns blank. Only the
     * first 16 of the 64 hex characters of the fingerprint are exposed.
     */
    fun snapshot(context: Context): JSONObject =
        JSONObject()
            .put("contract_version", "LK24H_MULTI_DEVICE_STATE_CONTRACT_V1")
            .put("installation_id_present", getOrCreate(context).isNotBlank())
            .put("installation_fingerprint", fingerprint(context).take(16))
            .put("legacy_call_alias_preserved", true)
            .put("archive_device_scope_independent", true)
            .put("cross_device_local_delete", false)

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
