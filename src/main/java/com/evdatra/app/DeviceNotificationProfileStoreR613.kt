/*
 * Persists one notification profile and its sync bookkeeping in a Preferences DataStore, and keeps
 * the last profile read or saved in an in-memory cache. read parses the stored JSON, fills the
 * cache and wraps the profile with sync fields in a Status. readBlocking runs read for
 * non-suspending callers under a timeout. Both save paths normalize the profile, write it in one
 * edit and then update the cache, while clearing removes every key and empties the cache.
 */
package com.evdatra.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

private val Context.deviceNotificationProfileDataStoreR613: DataStore<Preferences> by preferencesDataStore(name = "yoren_device_notification_profile_r613")

object DeviceNotificationProfileStoreR613 {

    // syncState values set here are not_synced, synced, pending, error, cached and
    // fail_open_default. Timestamps that were never written read as 0.
    data class Status(
        val profile: DeviceNotificationProfileR613,
        val syncState: String,
        val syncCode: String,
        val lastSyncMs: Long,
        val lastLocalChangeMs: Long,
    )

    private val PROFILE_JSON = stringPreferencesKey("profile_json")
    private val SYNC_STATE = stringPreferencesKey("sync_state")
    private val SYNC_CODE = stringPreferencesKey("sync_code")
    private val LAST_SYNC_MS = longPreferencesKey("last_sync_ms")
    private val LAST_LOCAL_CHANGE_MS = longPreferencesKey("last_local_change_ms")
    // The cache is set by read and save and cleared on logout. AtomicReference lets the blocking
    // and suspending paths replace it from different threads.
    private val cache = AtomicReference<DeviceNotificationProfileR613?>(null)

    suspend fun read(context: Context): Status = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val prefs = app.deviceNotificationProfileDataStoreR613.data.first()
        /**
         * If profile_json is missing, blank or fails to parse, the runCatching falls back to the
         * compat default instead of throwing. That default is then cached like a stored profile.
         */
        val profile = prefs[PROFILE_JSON]
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> runCatching { DeviceNotificationProfileContractR613.fromJson(JSONObject(raw), app) }.getOrNull() }
            ?: DeviceNotificationProfileContractR613.compatDefault(app)
        cache.set(profile)
        Status(
            profile = profile,
            syncState = prefs[SYNC_STATE].orEmpty().ifBlank { "not_synced" },
            syncCode = prefs[SYNC_CODE].orEmpty(),
            lastSyncMs = prefs[LAST_SYNC_MS] ?: 0L,
            lastLocalChangeMs = prefs[LAST_LOCAL_CHANGE_MS] ?: 0L,
        )
    }

    // This never touches the DataStore, so it returns the default until a read or save has filled
    // the cache, and again after a logout.
    fun cachedProfileOrDefault(context: Context): DeviceNotificationProfileR613 =
        cache.get() ?: DeviceNotificationProfileContractR613.compatDefault(context.applicationContext)

    // Without a cache, read gets the full timeoutMs of 650 ms by default, and the calling thread
    // blocks for up to that long. On timeout it returns the default tagged fail_open_default and
    // datastore_timeout.
    fun readBlocking(context: Context, timeoutMs: Long = 650L): Status {
        // With a cached profile, only a short refresh is attempted before falling back to the cache.
        cache.get()?.let { cached ->
            val refreshed = runBlocking(Dispatchers.IO) { withTimeoutOrNull(120L) { read(context) } }
            // The fallback reports sync state cached with zero timestamps, because only the
            // profile is kept in memory.
            return refreshed ?: Status(cached, "cached", "", 0L, 0L)
        }
        return runBlocking(Dispatchers.IO) {
            withTimeoutOrNull(timeoutMs) { read(context) }
        } ?: Status(
            profile = DeviceNotificationProfileContractR613.compatDefault(context.applicationContext),
            syncState = "fail_open_default",
            syncCode = "datastore_timeout",
            lastSyncMs = 0L,
            lastLocalChangeMs = 0L,
        )
    }

    suspend fun saveServerProfile(context: Context, profile: DeviceNotificationProfileR613, code: String = "OK") {
        save(context, profile, syncState = "synced", syncCode = code, markServerSync = true)
    }

    // This overwrites source with local_pending_sync and stamps last_local_change_ms instead of
    // last_sync_ms.
    suspend fun saveLocalPending(context: Context, profile: DeviceNotificationProfileR613, code: String = "pending_server_sync") {
        save(context, profile.copy(source = "local_pending_sync"), syncState = "pending", syncCode = code, markServerSync = false)
    }

    private suspend fun save(
        context: Context,
        profile: DeviceNotificationProfileR613,
        syncState: String,
        syncCode: String,
        markServerSync: Boolean,
    ) {
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val deviceId = profile.deviceId.ifBlank { CanonicalDeviceIdentity.getOrCreate(app) }
            // Platform (clientType) is always overwritten, and securityMode collapses to SILENT or ALERT. Any
            // other mode is saved as ALERT.
            val normalized = profile.copy(
                deviceId = deviceId,
                clientType = "yoren_android",
                securityMode = if (profile.securityMode == DeviceNotificationModeR613.SILENT) DeviceNotificationModeR613.SILENT else DeviceNotificationModeR613.ALERT,
            )
            app.deviceNotificationProfileDataStoreR613.edit { prefs ->
                prefs[PROFILE_JSON] = normalized.toJson().toString()
                // State is cut to 32 characters and code to 96; for example, a 120-character code
                // keeps only its first 96.
                prefs[SYNC_STATE] = syncState.take(32)
                prefs[SYNC_CODE] = syncCode.take(96)
                // Each save moves only one of the two timestamps, and the other keeps its earlier
                // value.
                if (markServerSync) prefs[LAST_SYNC_MS] = System.currentTimeMillis()
                else prefs[LAST_LOCAL_CHANGE_MS] = System.currentTimeMillis()
            }
            // A failed edit throws before this line, so the cache changes only once the write has
            // succeeded.
            cache.set(normalized)
        }
    }

    // The profile and both timestamps stay as they were, so a later read still returns the last
    // saved profile, now with state error.
    suspend fun markSyncFailure(context: Context, code: String) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        app.deviceNotificationProfileDataStoreR613.edit { prefs ->
            prefs[SYNC_STATE] = "error"
            prefs[SYNC_CODE] = code.take(96)
        }
    }

    suspend fun clearForLogout(context: Context) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        app.deviceNotificationProfileDataStoreR613.edit { it.clear() }
        cache.set(null)
    }

    // This blocks until the edit finishes and, unlike readBlocking, has no timeout.
    fun clearForLogoutBlocking(context: Context) {
        runBlocking(Dispatchers.IO) { clearForLogout(context.applicationContext) }
    }

    // This can block for up to readBlocking's timeout and may report the cached or
    // fail_open_default states. It includes only the last 8 characters of the device id, and it
    // writes the flags as booleans rather than the 1 or 0 used by toJson.
    fun snapshot(context: Context): JSONObject {
        val status = readBlocking(context)
        val p = status.profile
        return JSONObject()
            .put("release", "YOREN_613_DEVICE_NOTIFICATION_PROFILES_R613_A1")
            .put("contract_version", "YOREN_DEVICE_NOTIFICATION_PROFILE_CONTRACT_V1")
            .put("profile_key", p.profileKey)
            .put("profile_label", DeviceNotificationProfileContractR613.profileLabel(p.profileKey))
            .put("device_id_suffix", p.deviceId.takeLast(8))
            .put("persisted", p.persisted)
            .put("version", p.version)
            .put("sync_state", status.syncState)
            .put("sync_code", status.syncCode)
            .put("last_sync_ms", status.lastSyncMs)
            .put("foreground_panel", p.foregroundPanel)
            .put("lockscreen_private", p.lockscreenPrivate)
            .put("call_mode", p.callMode.wire)
            .put("order_mode", p.orderMode.wire)
            .put("job_mode", p.jobMode.wire)
            .put("chat_mode", p.chatMode.wire)
            .put("money_mode", p.moneyMode.wire)
            .put("system_mode", p.systemMode.wire)
            .put("security_mode", p.securityMode.wire)
            .put("production_server_routing_enforced", false)
    }
}
