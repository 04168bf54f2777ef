/*
 * Registers this device with the app's backend over HTTP, authenticating with a session cookie
 * read from the WebView cookie store. schedule hands the work to WorkManager as a one-time request
 * plus a 12-hour periodic request, both run by UnifiedDeviceRegistryWorkerR1 when a network is
 * connected. registerBlocking skips the call if a success was recorded within six hours, then
 * finds a cookie, builds the JSON payload and posts it, recording the time only after a successful
 * result. unregisterBlocking posts a smaller payload with a cookie the caller supplies. post turns
 * open, network and HTTP failures into a Result instead of throwing.
 */
package com.evdatra.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.CookieManager
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UnifiedDeviceRegistryR1 {
    const val CONTRACT = "LK24H_UNIFIED_DEVICE_REGISTRY_R1"
    private const val PREFS = "lk24h_prefs"
    private const val LAST_OK = "unified_device_registry_last_ok_r1"
    private const val ONE_TIME = "yoren_device_registry_once_r1"
    private const val PERIODIC = "yoren_device_registry_periodic_r1"
    /**
     * Six hours, which is 21,600,000 ms; after a success, calls made within this window without
     * force do nothing.
     */
    private const val MIN_INTERVAL_MS = 6L * 60L * 60L * 1000L

    /**
     * code carries the server's error string or a local status; http stays 0 when no response code
     * was read.
     */
    data class Result(val ok: Boolean, val code: String, val http: Int = 0)

    fun schedule(context: Context, force: Boolean = false) {
        val app = context.applicationContext
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val oneTime = OneTimeWorkRequestBuilder<UnifiedDeviceRegistryWorkerR1>()
            .setConstraints(constraints)
            .setInputData(Data.Builder().putBoolean("force", force).build())
            .build()
        /**
         * REPLACE cancels any pending one-time request under this name, so the force flag from the
         * latest call is the one that runs.
         */
        WorkManager.getInstance(app).enqueueUniqueWork(ONE_TIME, ExistingWorkPolicy.REPLACE, oneTime)

        /**
         * This request sets no input data, so the worker gets no force flag from it.
         */
        val periodic = PeriodicWorkRequestBuilder<UnifiedDeviceRegistryWorkerR1>(12, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        /**
         * UPDATE keeps an already enqueued periodic request and applies the new spec to it, so
         * calling schedule again does not restart the 12-hour cycle.
         */
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, periodic)
    }

    suspend fun registerBlocking(context: Context, force: Boolean = false): Result = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(LAST_OK, 0L)
        // If the last success was two hours ago, 7,200,000 < 21,600,000, so the result is
        // THROTTLED with ok true. A stored 0 means no success has been recorded yet, and the
        // request goes ahead.
        if (!force && last > 0L && now - last < MIN_INTERVAL_MS) return@withContext Result(true, "THROTTLED")

        val cookie = authenticatedCookieHeader()
        // Without a cookie, no request is sent and the stored time stays unchanged.
        if (cookie.isBlank()) return@withContext Result(false, "NO_SESSION")

        val payload = payload(app)
        val result = post(app, "/api/device_register.php", payload, cookie)
        // The time stored is when the attempt began, not when it finished.
        if (result.ok) prefs.edit().putLong(LAST_OK, now).apply()
        result
    }

    // Returns the first stored cookie header for the known base URLs that carries a cookie with a non-blank value.
    internal fun authenticatedCookieHeader(): String {
        // If the WebView cookie store cannot be obtained, the result is an empty header, which
        // callers treat as no session.
        val manager = runCatching { CookieManager.getInstance() }.getOrNull() ?: return ""
        runCatching { manager.flush() }
        // The linked set keeps insertion order and drops duplicates, so the current base URL is
        // tried before the legacy one, first without and then with a trailing slash.
        val candidates = linkedSetOf(
            AppConfig.BASE_URL.trimEnd(*charArrayOf()),
            AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/",
            AppConfig.LEGACY_BASE_URL.trimEnd(*charArrayOf()),
            AppConfig.LEGACY_BASE_URL.trimEnd(*charArrayOf()) + "/"
        )
        return candidates
            .asSequence()
            .mapNotNull { url -> runCatching { manager.getCookie(url) }.getOrNull() }
            .firstOrNull { cookie ->
                cookie.split(*charArrayOf()).any { part ->
                    val item = part.trim()
                    item.startsWith("") && item.substringAfter('=', "").isNotBlank()
                }
            }
            .orEmpty()
    }

    suspend fun unregisterBlocking(context: Context, cookie: String): Result = withContext(Dispatchers.IO) {
        // A blank cookie is reported as success because there is no session to unregister.
        if (cookie.isBlank()) return@withContext Result(true, "NO_SESSION")
        val app = context.applicationContext
        val payload = JSONObject()
            .put("device_id", CanonicalDeviceIdentity.getOrCreate(app))
            .put("client_type", "yoren_android")
        // Unlike registration, this call is not throttled and records no time.
        post(app, "/api/device_unregister.php", payload, cookie)
    }

    private fun notificationPermission(context: Context): String {
        // Before API 33 the app needs no runtime notification permission, so the result is
        // reported as granted.
        if (Build.VERSION.SDK_INT < 33) return "granted"
        return if (ContextCompat.checkSelfPermission(
            context,
            "android.permission.POST_NOTIFICATIONS"
        ) == PackageManager.PERMISSION_GRANTED
        ) "granted" else "denied"
    }

    internal fun payload(context: Context): JSONObject {
        val pkg = context.packageManager
        // If the package info or its version name cannot be read, app_version is sent as an empty
        // string.
        val version = runCatching {
            pkg.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
        return JSONObject().apply {
            put("device_id", CanonicalDeviceIdentity.getOrCreate(context))
            put("client_type", "yoren_android")
            put("platform", "android")
            put("package_name", context.packageName)
            // trim drops the edge space when the manufacturer or model is empty.
            put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            put("device_model", Build.MODEL.orEmpty())
            put("device_brand", Build.BRAND.orEmpty())
            put("device_manufacturer", Build.MANUFACTURER.orEmpty())
            put("app_version", version)
            put("os_version", Build.VERSION.RELEASE.orEmpty())
            put("sdk_int", Build.VERSION.SDK_INT)
            put("standalone", 1)
            put("push_supported", 1)
            put("push_permission", notificationPermission(context))
            put("capabilities", JSONObject().apply {
                put("", true)
                put("", true)
                put("local_first_archive", true)
                put("contract", CONTRACT)
            })
        }
    }

    internal fun post(context: Context, path: String, body: JSONObject, cookie: String): Result {
        // A malformed URL or a failure to open the connection returns OPEN_FAILED before anything
        // is sent.
        val conn = try {
            (URL(AppConfig.BASE_URL.trimEnd(*charArrayOf()) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", cookie)
                setRequestProperty("X-Requested-With", context.packageName)
                setRequestProperty("X-Yoren-Device-Registry", CONTRACT)
            }
        } catch (e: Exception) {
            return Result(false, "OPEN_FAILED")
        }

        return try {
            // Writing the body is what connects; a failure here, or while reading responseCode,
            // ends in NETWORK_ERROR.
            BufferedOutputStream(conn.outputStream).use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val http = conn.responseCode
            val text = runCatching {
                // For a non-2xx status the error stream is read, falling back to the input stream
                // when it is null. A read failure leaves the text empty.
                val stream = if (http in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                // The whole body is read and then cut to 65,536 characters, so a longer JSON body
                // no longer parses.
                BufferedReader(InputStreamReader(stream)).use { it.readText().take(65536) }
            }.getOrDefault("")
            // Text that is empty or not valid JSON becomes an empty object, so ok is false and the
            // error code comes from its default.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            val ok = http in 200..299 && json.optBoolean("", false)
            // A 500 reply without an error field gives code HTTP_ERROR and http 500. A 200 reply
            // without one gives an empty code.
            Result(ok, json.optString("error", if (http in 200..299) "" else "HTTP_ERROR"), http)
        } catch (e: Exception) {
            Result(false, "NETWORK_ERROR")
        } finally {
            // The connection is closed on every path, and any failure while closing is ignored.
            runCatching { conn.disconnect() }
        }
    }
}
