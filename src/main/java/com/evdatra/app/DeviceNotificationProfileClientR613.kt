/*
 * Keeps a device's notification profile in step with the server endpoint and mirrors it in the
 * local profile store. schedule queues a background sync worker. sync, applyPreset and saveCustom
 * run on the IO dispatcher, read a session cookie from the WebView cookie jar and send their calls
 * through request, which wraps HttpURLConnection and turns each outcome into a Result. Writes are
 * saved locally as pending before the POST. Any profile the server returns is saved as the server
 * copy, and failed calls that return no profile are recorded with markSyncFailure.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DeviceNotificationProfileClientR613 {
    private const val UNIQUE_SYNC = "yoren_device_notification_profile_sync_r613"
    private const val API_PATH = "/api/device_notification_profile.php"
    private const val CLIENT_HEADER = "YOREN_613_ANDROID_A1"

    /**
     * code is empty on success and otherwise holds a server error or one of the fixed codes set
     * here, such as NO_SESSION, OPEN_FAILED or NETWORK_ERROR. http stays 0 when no response status
     * was read.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val http: Int = 0,
        val profile: DeviceNotificationProfileR613? = null,
        val retryable: Boolean = false
    )

    /**
     * Sync work runs only with a network connection. Under REPLACE, calling this again while a
     * sync is still pending replaces that request, so only the latest force flag is kept.
     */
    fun schedule(context: Context, force: Boolean = false) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val input = Data.Builder().putBoolean("force", force).build()
        val req = OneTimeWorkRequestBuilder<DeviceNotificationProfileSyncWorkerR613>()
            .setConstraints(constraints)
            .setInputData(input)
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_SYNC,
            ExistingWorkPolicy.REPLACE,
            req
        )
    }

    suspend fun sync(context: Context, force: Boolean = false): Result = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val cookie = authenticatedCookieHeader()
        // Without a session the call returns before any registry or network work and records no
        // failure.
        if (cookie.isBlank()) return@withContext Result(false, "NO_SESSION")
        if (force) {
            // A forced sync first re-registers the device. THROTTLED and NO_SESSION results from
            // the registry are let through, and the profile fetch goes ahead anyway. Any other
            // registry failure is recorded and returned as retryable.
            val reg = UnifiedDeviceRegistryR1.registerBlocking(app, true)
            if (!reg.ok && reg.code !in setOf("THROTTLED", "NO_SESSION")) {
                DeviceNotificationProfileStoreR613.markSyncFailure(app, "registry_${reg.code}")
                return@withContext Result(false, "REGISTRY_${reg.code}", reg.http, retryable = true)
            }
        }
        val deviceId = CanonicalDeviceIdentity.getOrCreate(app)
        val query = "?action=current&device_id=${enc(deviceId)}&client_type=${enc("yoren_android")}"
        val current = request(app, "GET", query, null, cookie)
        if (!current.result.ok) {
            DeviceNotificationProfileStoreR613.markSyncFailure(app, current.result.code)
            return@withContext current.result
        }
        // A successful response without a profile object ends as PROFILE_MISSING, and the store is
        // left unchanged.
        val profileObj = current.body.optJSONObject("profile") ?: return@withContext Result(false, "PROFILE_MISSING", current.result.http)
        val profile = DeviceNotificationProfileContractR613.fromJson(profileObj, app)
        DeviceNotificationProfileStoreR613.saveServerProfile(app, profile, "current_ok")
        Result(true, "", current.result.http, profile)
    }

    suspend fun applyPreset(context: Context, presetKey: String): Result = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val current = DeviceNotificationProfileStoreR613.read(app).profile
        val deviceId = CanonicalDeviceIdentity.getOrCreate(app)
        val requested = DeviceNotificationProfileContractR613.preset(presetKey, deviceId, current)
        // The requested profile is stored as pending before the POST, so the local store already
        // shows the request if the network call fails.
        DeviceNotificationProfileStoreR613.saveLocalPending(app, requested, "preset_${presetKey}_pending")
        // Only profile_key and the shared fields are sent. The per-category modes are left out of
        // a preset request.
        postProfile(app, "apply_preset", requested, includeModes = false)
    }

    suspend fun saveCustom(context: Context, profile: DeviceNotificationProfileR613): Result = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val requested = profile.copy(
            deviceId = CanonicalDeviceIdentity.getOrCreate(app),
            clientType = "yoren_android",
            profileKey = "custom",
            securityMode = profile.securityMode.takeIf { it in setOf(DeviceNotificationModeR613.SILENT, DeviceNotificationModeR613.ALERT) } ?: DeviceNotificationModeR613.ALERT
        )
        DeviceNotificationProfileStoreR613.saveLocalPending(app, requested, "custom_pending")
        postProfile(app, "set", requested, includeModes = true)
    }

    private suspend fun postProfile(context: Context, action: String, profile: DeviceNotificationProfileR613, includeModes: Boolean): Result {
        val cookie = authenticatedCookieHeader()
        if (cookie.isBlank()) return Result(false, "NO_SESSION")
        val payload = JSONObject()
            .put("action", action)
            .put("device_id", CanonicalDeviceIdentity.getOrCreate(context))
            .put("client_type", "yoren_android")
            .put("expected_version", profile.version.coerceAtLeast(0))
            .put("profile_key", profile.profileKey)
            .put("device_label", profile.deviceLabel.take(191))
            .put("foreground_panel", if (profile.foregroundPanel) 1 else 0)
            .put("lockscreen_private", if (profile.lockscreenPrivate) 1 else 0)
        if (includeModes) {
            payload
                .put("call_mode", profile.callMode.wire)
                .put("order_mode", profile.orderMode.wire)
                .put("job_mode", profile.jobMode.wire)
                .put("chat_mode", profile.chatMode.wire)
                .put("money_mode", profile.moneyMode.wire)
                .put("system_mode", profile.systemMode.wire)
                .put("security_mode", profile.securityMode.wire)
        }
        val response = request(context, "POST", "", payload, cookie)
        // A failed write can still carry the server's copy under profile or current. In that case
        // the copy is stored with the error code as its reason and returned on the failed Result.
        val profileObj = response.body.optJSONObject("profile") ?: response.body.optJSONObject("current")
        if (profileObj != null) {
            val parsed = DeviceNotificationProfileContractR613.fromJson(profileObj, context)
            DeviceNotificationProfileStoreR613.saveServerProfile(context, parsed, if (response.result.ok) "write_ok" else response.result.code)
            return response.result.copy(profile = parsed)
        }
        // A failure is recorded only when the response carries no profile to store.
        if (!response.result.ok) DeviceNotificationProfileStoreR613.markSyncFailure(context, response.result.code)
        return response.result
    }

    private data class TransportResponse(val result: Result, val body: JSONObject)

    /**
     * Every path returns a TransportResponse. Exceptions become OPEN_FAILED or NETWORK_ERROR with
     * an empty body, and both are marked retryable.
     */
    private fun request(context: Context, method: String, query: String, payload: JSONObject?, cookie: String): TransportResponse {
        val base = AppConfig.BASE_URL.trimEnd('/')
        val conn = try {
            (URL(base + API_PATH + query).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Output is enabled only for POST, so a GET never writes a body.
                doOutput = method == "POST"
                useCaches = false
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", cookie)
                setRequestProperty("X-Requested-With", context.packageName)
                setRequestProperty("X-Yoren-Device-Notification-Client", CLIENT_HEADER)
                if (method == "POST") setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        } catch (_: Exception) {
            return TransportResponse(Result(false, "OPEN_FAILED", retryable = true), JSONObject())
        }
        return try {
            if (payload != null) {
                BufferedOutputStream(conn.outputStream).use { stream ->
                    stream.write(payload.toString().toByteArray(Charsets.UTF_8))
                    stream.flush()
                }
            }
            val code = conn.responseCode
            // Non-2xx responses are read from errorStream, and inputStream is used when that
            // stream is null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
            // The text is cut to 64 * 1024 characters after it is read. A read failure gives an
            // empty string.
            val raw = runCatching { BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }.take(64 * 1024) }.getOrDefault("")
            // A body that is missing, cut off or not valid JSON becomes an empty object, so the
            // optX lookups below fall back to their defaults.
            val body = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            // A missing or blank error field becomes HTTP_<code>, for example HTTP_503.
            val apiError = body.optString("error", "HTTP_${code}").ifBlank { "HTTP_${code}" }
            val ok = code in 200..299 && body.optBoolean("", false)
            TransportResponse(
                Result(
                    ok = ok,
                    code = if (ok) "" else {
                        // A 409 is always reported as PROFILE_VERSION_CONFLICT, whatever error
                        // text the body holds.
                        if (code == 409) "PROFILE_VERSION_CONFLICT"
                        else apiError
                    },
                    http = code,
                    // Timeouts, early data, throttling and server errors may succeed on a later attempt.
                    retryable = code == 0 || code == 408 || code == 425 || code == 429 || code >= 500
                ),
                body
            )
        } catch (_: Exception) {
            TransportResponse(Result(false, "NETWORK_ERROR", retryable = true), JSONObject())
        } finally {
            // The connection is closed on success and on failure. Errors from disconnect are
            // ignored.
            runCatching { conn.disconnect() }
        }
    }

    // Returns the first cookie header from the known base URLs that carries a non-empty session value.
    private fun authenticatedCookieHeader(): String {
        // If the CookieManager cannot be obtained, the result is an empty header, and callers
        // treat that as NO_SESSION.
        val cm = runCatching { CookieManager.getInstance() }.getOrNull() ?: return ""
        runCatching { cm.flush() }
        // linkedSetOf keeps the lookup order, current base before legacy base and each without and
        // then with a trailing slash, and drops duplicates when the two bases are the same.
        val candidates = linkedSetOf(
            AppConfig.BASE_URL.trimEnd('/'),
            AppConfig.BASE_URL.trimEnd('/') + "/",
            AppConfig.LEGACY_BASE_URL.trimEnd('/'),
            AppConfig.LEGACY_BASE_URL.trimEnd('/') + "/"
        )
        // Lookups that throw or return null are skipped, and the next candidate is tried.
        return candidates.asSequence()
            .mapNotNull { runCatching { cm.getCookie(it) }.getOrNull() }
            .firstOrNull { cookie ->
                cookie.split(';').any { part ->
                    val trimmed = part.trim()
                    trimmed.startsWith("") && trimmed.substringAfter('=', "").isNotBlank()
                }
            }
            ?: ""
    }

    /**
     * URLEncoder uses form encoding, so a space becomes + rather than %20.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
