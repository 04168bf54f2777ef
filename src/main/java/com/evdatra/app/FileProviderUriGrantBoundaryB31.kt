/*
 * Releases persisted URI permissions left from earlier uploads, revokes temporary grants on this
 * app's own FileProvider URIs, and reports both in a JSON snapshot. Counters and a migration flag
 * live in one private SharedPreferences file. Cleanup and revoke write that file, and snapshot
 * only reads it. Cleanup stops working after a pass leaves no persisted grants.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FileProviderUriGrantBoundaryB31 {
    const val VERSION = "v20260720_app_fileprovider_uri_grant_boundary_b31_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_FILEPROVIDER_URI_GRANT_BOUNDARY_B31_R1_FIXED_R1"
    const val CONTRACT_VERSION = FileProviderUriGrantCoreB31.CONTRACT_VERSION
    const val REQUEST_HEADER = "X-LK24H-FileProvider-Uri-Grant"

    private const val PREFS_NAME = "lk24h_fileprovider_uri_grant_b31"
    private const val PREF_MIGRATION_COMPLETE = "legacy_persisted_grants_released"
    private const val PREF_RELEASED_COUNT = "released_grant_count"
    private const val PREF_LAST_RELEASE_AT_MS = "last_release_at_ms"
    private const val PREF_CAPTURE_REVOKE_COUNT = "capture_revoke_count"

    fun cleanupLegacyPersistedUploadGrants(context: Context): Int {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Once a pass has left zero persisted grants, later calls return 0 without querying the
        // resolver again.
        if (prefs.getBoolean(PREF_MIGRATION_COMPLETE, false)) return 0
        val resolver = app.contentResolver
        // A failing query counts as no grants, and each call handles at most
        // MAX_LEGACY_GRANTS_PER_PASS (256). With 300 grants, the first pass releases up to 256 and
        // leaves the flag false, so a later call handles the rest.
        val grants = runCatching { resolver.persistedUriPermissions.toList() }
            .getOrDefault(emptyList())
            .take(FileProviderUriGrantCoreB31.MAX_LEGACY_GRANTS_PER_PASS)
        var released = 0
        grants.forEach { grant ->
            // Release exactly the access modes that were persisted for this grant
            var flags = 0
            if (grant.isReadPermission) flags = flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
            if (grant.isWritePermission) flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // A grant with neither mode is skipped, and released counts only the release calls
            // that did not throw.
            if (flags != 0 && runCatching {
                    resolver.releasePersistableUriPermission(grant.uri, flags)
                }.isSuccess) released += 1
        }
        // The completion flag comes from a fresh count rather than from released, so any grant
        // still persisted after the loop keeps the flag false.
        val remaining = runCatching { resolver.persistedUriPermissions.size }.getOrDefault(0)
        // The released total adds up across passes instead of being replaced.
        prefs.edit()
            .putBoolean(PREF_MIGRATION_COMPLETE, remaining == 0)
            .putInt(PREF_RELEASED_COUNT, prefs.getInt(PREF_RELEASED_COUNT, 0) + released)
            .putLong(PREF_LAST_RELEASE_AT_MS, System.currentTimeMillis())
            .apply()
        return released
    }

    /**
     * Null entries and duplicates, compared by string form, are dropped first. URIs outside this
     * app's provider are never revoked, and read and write access are revoked together. The return
     * value is the number of URIs whose revoke call did not throw.
     */
    fun revokeCaptureGrants(context: Context, uris: Iterable<Uri?>): Int {
        val app = context.applicationContext
        var revoked = 0
        uris.filterNotNull()
            .distinctBy { it.toString() }
            .forEach { uri ->
                val own = FileProviderUriGrantCoreB31.isOwnProviderUri(
                    uri.scheme,
                    uri.authority,
                    app.packageName
                )
                if (own && runCatching {
                        app.revokeUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }.isSuccess) revoked += 1
            }
        // Preferences are written only when at least one URI was revoked, adding to the running
        // total.
        if (revoked > 0) {
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putInt(
                PREF_CAPTURE_REVOKE_COUNT,
                prefs.getInt(PREF_CAPTURE_REVOKE_COUNT, 0) + revoked
            ).apply()
        }
        return revoked
    }

    /**
     * Builds a status object from the stored counters, a live count of persisted grants and fixed
     * policy values from FileProviderUriGrantCoreB31.
     */
    @Throws(JSONException::class)
    fun snapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // -1 marks a failed query, which keeps it apart from 0, meaning no persisted grants
        // remain.
        val persistedRemaining = runCatching { app.contentResolver.persistedUriPermissions.size }
            .getOrDefault(-1)
        // The provider roots are sorted so the array order is the same on every call; most other
        // fields are constants or literal false.
        return JSONObject()
            .put("contract_version", FileProviderUriGrantCoreB31.CONTRACT_VERSION)
            .put("release", RELEASE)
            .put("persistable_upload_grants_allowed", FileProviderUriGrantCoreB31.PERSISTABLE_UPLOAD_GRANTS_ALLOWED)
            .put("legacy_persisted_grants_remaining", persistedRemaining)
            .put("legacy_grant_migration_complete", prefs.getBoolean(PREF_MIGRATION_COMPLETE, false))
            .put("legacy_grants_released", prefs.getInt(PREF_RELEASED_COUNT, 0))
            .put("capture_grants_revoked", prefs.getInt(PREF_CAPTURE_REVOKE_COUNT, 0))
            .put("last_release_at_ms", prefs.getLong(PREF_LAST_RELEASE_AT_MS, 0L))
            .put("file_scheme_shared", FileProviderUriGrantCoreB31.FILE_SCHEME_SHARED)
            .put("provider_root_scope", JSONArray(FileProviderUriGrantCoreB31.allowedProviderRoots.sorted()))
            .put("entire_files_root_shared", false)
            .put("entire_external_files_root_shared", false)
            .put("entire_external_cache_root_shared", false)
            .put("remote_uri_grant_command_allowed", false)
            .put("business_mutation", false)
            .put("database_migration", false)
    }
}
