/*
 * Registers the device's push token with the backend through an authenticated JSON POST. The
 * blocking entry point finds a token (from the argument or secure storage) and a session cookie
 * header (from the argument or the WebView CookieManager). It then applies a 30-second throttle
 * kept in shared preferences, posts the payload and maps the HTTP response, via
 * PushRegisterResponsePolicy, to a RegistrationResult. The async entry point runs that same path
 * on a daemon thread and only logs the outcome.
 */
package com.evdatra.app

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object LkPushRegistrationHelper {
    private const val TAG = "LkPushRegister"
    private const val PREFS_NAME = "lk24h_prefs"
    private const val PREF_KEY_LAST_FCM_TOKEN = "last_fcm_token"
    private const val PREF_KEY_LAST_REGISTER_ATTEMPT_MS = "last_fcm_register_attempt_ms"
    /**
     * Minimum gap between non-forced attempts. For example, with the last attempt at 100_000 ms
     * and a call at 120_000 ms, the gap is 20_000, which is below 30_000, so the call returns
     * THROTTLED.
     */
    private const val MIN_RETRY_MS = 30_000L

    private const val JWT_COOKIE_NAME = ""

    /**
     * httpCode stays 0 whenever no response was read (NO_TOKEN, NO_SESSION, THROTTLED,
     * OPEN_CONNECTION_FAILED, NETWORK_ERROR). message carries either an exception's simple class
     * name or the server's error code.
     */
    data class RegistrationResult(
        val ok: Boolean,
        val code: String,
        val httpCode: Int = 0,
        val message: String = ""
    )

    /**
     * Null or blank tokens return early so they never overwrite a stored one. A storage failure is
     * logged, not thrown.
     */
    fun saveLatestToken(ctx: Context, token: String?) {
        val t = token?.trim().orEmpty()
        if (t.isBlank()) return
        runCatching { SensitiveLocalSecretStoreB33.writeString(ctx.applicationContext, "fcm_current_v1", t) }
            .exceptionOrNull()
            ?.let { Log.w(TAG, "Unable to persist current FCM token: ${it.javaClass.simpleName}") }
    }

    /** Async best effort. */
    fun registerKnownTokenIfPossible(ctx: Context, token: String? = null, appVersion: String? = null, cookieHeader: String? = null, force: Boolean = false) {
        val appCtx = ctx.applicationContext
        // A daemon thread does not keep the process alive. The result is discarded apart from
        // logging.
        thread(isDaemon = true, name = "") {
            val result = registerKnownTokenBlocking(appCtx, token, appVersion, cookieHeader, force)
            // These three codes are expected states and stay silent; THROTTLED even reports
            // ok=true.
            if (!result.ok && result.code !in setOf("NO_SESSION", "NO_TOKEN", "THROTTLED")) {
                Log.w(TAG, "push_register ${result.code}: ${result.message}")
            }
        }
    }

    /**
     * Steps run in a fixed order: token, save, session, throttle, network. Missing token or
     * session returns before the throttle is touched, so those calls never use up the retry
     * window.
     */
    fun registerKnownTokenBlocking(ctx: Context, token: String? = null, appVersion: String? = null, cookieHeader: String? = null, force: Boolean = false): RegistrationResult {
        val appCtx = ctx.applicationContext
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A non-blank explicit token wins. Otherwise the secure store is read under
        // fcm_current_v1, with the preferences file and legacy key passed along, and the result is
        // trimmed.
        val cleanToken = (token?.trim()?.takeIf { it.isNotBlank() }
            ?: SensitiveLocalSecretStoreB33.readMigratingString(appCtx, "fcm_current_v1", PREFS_NAME, PREF_KEY_LAST_FCM_TOKEN).trim())

        if (cleanToken.isBlank()) return RegistrationResult(false, "NO_TOKEN")
        // Re-saving makes an explicitly passed token the fallback for later calls without one.
        saveLatestToken(appCtx, cleanToken)

        val session = resolveSessionBinding(cookieHeader) ?: return RegistrationResult(false, "NO_SESSION")

        val now = System.currentTimeMillis()
        val last = prefs.getLong(PREF_KEY_LAST_REGISTER_ATTEMPT_MS, 0L)
        // last > 0 means the first attempt is never throttled, and force skips the check. If the
        // clock moved back, now - last is negative and still counts as throttled.
        if (!force && last > 0L && now - last < MIN_RETRY_MS) return RegistrationResult(true, "THROTTLED")
        // The timestamp is written before the request, so failed attempts also start the window.
        prefs.edit().putLong(PREF_KEY_LAST_REGISTER_ATTEMPT_MS, now).apply()

        val result = registerBlocking(appCtx, cleanToken, appVersion, session)
        // Clearing the timestamp on AUTH_REQUIRED lets a call made right after the session is
        // restored go through without waiting 30 seconds.
        if (result.code == "AUTH_REQUIRED") {
            prefs.edit().remove(PREF_KEY_LAST_REGISTER_ATTEMPT_MS).apply()
        }
        return result
    }

    /**
     * Each part is trimmed and must start with JWT_COOKIE_NAME and have non-blank text after its
     * first '='. A part with no '=' yields empty text and does not count.
     */
    private fun containsJwt(rawCookieHeader: String): Boolean {
        return rawCookieHeader
            .split(*charArrayOf())
            .any { part ->
                val trimmed = part.trim()
                trimmed.startsWith(JWT_COOKIE_NAME) && trimmed.substringAfter('=', "").isNotBlank()
            }
    }

    /**
     * An explicit header that passes containsJwt is used as is. Otherwise the candidate URLs are
     * tried in order and the first whose cookies pass wins, so the request goes to the base whose
     * cookie was found.
     */
    private fun resolveSessionBinding(explicitCookieHeader: String?): SessionBinding? {
        val explicit = explicitCookieHeader?.trim().orEmpty()
        if (containsJwt(explicit)) {
            return SessionBinding(baseUrl = AppConfig.BASE_URL.trimEnd(*charArrayOf()), cookieHeader = explicit)
        }

        // If getInstance throws, the result is null, which the caller reports as NO_SESSION. A
        // flush failure is ignored.
        val cookieManager = runCatching { CookieManager.getInstance() }.getOrNull() ?: return null
        runCatching { cookieManager.flush() }

        // linkedSetOf keeps this order and drops duplicates, for example when both base URLs are
        // equal.
        val candidates = linkedSetOf(
            AppConfig.BASE_URL.trimEnd(*charArrayOf()),
            "${AppConfig.BASE_URL.trimEnd(*charArrayOf())}/",
            AppConfig.LEGACY_BASE_URL.trimEnd(*charArrayOf()),
            "${AppConfig.LEGACY_BASE_URL.trimEnd(*charArrayOf())}/"
        )

        for (base in candidates) {
            // A null result or a throwing getCookie becomes an empty header, which fails the
            // check.
            val header = runCatching { cookieManager.getCookie(base).orEmpty() }.getOrDefault("")
            if (containsJwt(header)) {
                return SessionBinding(baseUrl = base.trimEnd(*charArrayOf()), cookieHeader = header)
            }
        }
        return null
    }

    private data class SessionBinding(val baseUrl: String, val cookieHeader: String)

    private fun getOrCreateDeviceId(ctx: Context): String = CanonicalDeviceIdentity.getOrCreate(ctx)

    private fun appVersionName(ctx: Context, explicit: String?): String {
        val trimmed = explicit?.trim().orEmpty()
        if (trimmed.isNotBlank()) return trimmed
        /**
         * Falls back to "1.0" when versionName is null or the package lookup throws.
         */
        return runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0" }.getOrDefault("1.0")
    }

    /**
     * Opening and configuring the connection is guarded on its own and maps failures to
     * OPEN_CONNECTION_FAILED. After that, any exception while writing, reading or classifying
     * becomes NETWORK_ERROR, and the finally block always disconnects.
     */
    private fun registerBlocking(ctx: Context, token: String, appVersion: String?, session: SessionBinding): RegistrationResult {
        val conn: HttpURLConnection
        try {
            conn = (URL("${session.baseUrl}/api/push_register.php").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // Redirects are not followed, so a 3xx status goes to the policy as is.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", session.cookieHeader)
                setRequestProperty("X-Requested-With", ctx.packageName)
                setRequestProperty("X-LK24H-Backend-Hot-Path", "LK24H_BACKEND_HOT_PATH_CONTRACT_V1")
                setRequestProperty("User-Agent", "LK24H-Android/${appVersionName(ctx, appVersion)} (${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE})")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Open push_register failed: ${e.javaClass.simpleName}")
            return RegistrationResult(false, "OPEN_CONNECTION_FAILED", message = e.javaClass.simpleName)
        }
        return try {
            // The same token is sent under three keys.
            val payload = JSONObject().apply {
                put("token", token)
                put("push_token", token)
                put("fcm_token", token)
                put("platform", "android")
                put("provider", "")
                put("client", "app")
                put("device_id", getOrCreateDeviceId(ctx))
                put("device_fingerprint", CanonicalDeviceIdentity.fingerprint(ctx))
                put("multi_device_state_contract", "LK24H_MULTI_DEVICE_STATE_CONTRACT_V1")
                put("device_model", Build.MODEL ?: "")
                put("device_brand", Build.BRAND ?: "")
                put("device_manufacturer", Build.MANUFACTURER ?: "")
                put("app_version", appVersionName(ctx, appVersion))
                put("os_version", Build.VERSION.RELEASE ?: "")
                put("sdk_int", Build.VERSION.SDK_INT)
                put("package_name", ctx.packageName)
                put("source", "android_native_push_session_recovery_r611")
            }
            BufferedOutputStream(conn.outputStream).use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
                out.flush()
            }
            // Reading responseCode blocks until the status line arrives or readTimeout expires.
            val code = conn.responseCode
            // Response body is read up to 64 KiB; read failures fall back to an empty body.
            val body = try {
                // Non-2xx responses are read from errorStream. When that is null, inputStream is
                // tried; if it throws, the catch below yields an empty body.
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                    val sb = StringBuilder()
                    val buffer = CharArray(2048)
                    while (sb.length < 65_536) {
                        // Each read is capped by the remaining room. For example, after 65_000
                        // chars the next read asks for at most 536, so the body never exceeds the
                        // limit.
                        val read = reader.read(buffer, 0, minOf(buffer.size, 65_536 - sb.length))
                        if (read <= 0) break
                        sb.appendRange(buffer, 0, read)
                    }
                    sb.toString()
                }
            } catch (e: Exception) {
                ""
            }
            // An empty or non-JSON body becomes an empty object, so every opt call below returns
            // its default.
            val json = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
            val decision = PushRegisterResponsePolicy.classify(
                code,
                json.optBoolean("", false),
                json.optBoolean("recoverable", false),
                json.optString("error", "")
            )
            when (decision.outcome) {
                PushRegisterResponsePolicy.Outcome.SUCCESS -> {
                    // Only a SUCCESS outcome records the token as registered under
                    // fcm_registered_v1.
                    SensitiveLocalSecretStoreB33.writeString(ctx, "fcm_registered_v1", token)
                    Log.d(TAG, "push_register OK code=$code")
                    RegistrationResult(true, decision.code, httpCode = code)
                }
                PushRegisterResponsePolicy.Outcome.AUTH_REQUIRED -> {
                    Log.w(TAG, "push_register auth required code=$code")
                    RegistrationResult(false, decision.code, httpCode = code)
                }
                PushRegisterResponsePolicy.Outcome.TRANSIENT -> {
                    Log.w(TAG, "push_register recoverable code=$code error=${decision.code}")
                    // TRANSIENT and PERMANENT map to fixed codes, and the policy's code moves into
                    // message.
                    RegistrationResult(false, "SERVER_RECOVERABLE", code, decision.code)
                }
                PushRegisterResponsePolicy.Outcome.PERMANENT -> {
                    Log.w(TAG, "push_register rejected code=$code error=${decision.code}")
                    RegistrationResult(false, "HTTP_ERROR", code, decision.code)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "push_register failed: ${e.javaClass.simpleName}")
            RegistrationResult(false, "NETWORK_ERROR", message = e.javaClass.simpleName)
        } finally {
            // Disconnect errors are ignored so they cannot replace the result already chosen.
            runCatching { conn.disconnect() }
        }
    }
}
