/*
 * Calls the driver web API with a caller-supplied session cookie: authority() fetches the native
 * presence state, which parseAuthority() validates into an Authority, and push() posts a location
 * fix. Each push first needs a CSRF token scraped from the dashboard page and cached on the
 * instance. The network calls block, so the suspend entry points run them on Dispatchers.IO.
 */
package com.evdatra.app

import android.os.SystemClock
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class DriverNativePresenceR689Client(private val cookie: String) {
    data class Reply(val http: Int, val json: JSONObject?) {
        /**
         * A reply counts as ok only with a 2xx status and a JSON body whose ok is true; a 3xx, an
         * empty body or an unparsable body all give false.
         */
        val ok: Boolean get() = http in 200..299 && json?.optBoolean("ok") == true
        val data: JSONObject? get() = json?.optJSONObject("data")
        val error: String get() = json?.optString("error").orEmpty()
    }

    data class Authority(
        val userId: Long,
        val binding: String,
        val state: String,
        val vehicleId: Long,
        val activeJob: Boolean,
        val enabled: Boolean,
        val onlineEpoch: Long
    )

    private val base = AppConfig.BASE_URL.trimEnd('/')
    private val api = "$base/driver/web_api.php"
    /**
     * Redirects are not followed, so a 3xx comes back as is: request() reports it as not ok and
     * csrf() treats it as no token.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private var csrfCache = ""
    private var csrfCachedAt = 0L

    private fun request(url: String, form: FormBody? = null, csrf: String = ""): Reply {
        val builder = Request.Builder()
            .url(url)
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("X-LK24H-App-Version", "689.0-driver-native-presence-r1")
        if (form != null) builder.post(form).header("Origin", base)
        if (csrf.isNotBlank()) builder.header("X-CSRF", csrf).header("X-CSRF-Token", csrf)
        http.newCall(builder.build()).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Bodies over 65,536 characters or not valid JSON keep their status code but carry
            // null json.
            val value = if (raw.length <= 65_536) runCatching { JSONObject(raw) }.getOrNull() else null
            return Reply(response.code, value)
        }
    }

    suspend fun authority(): Reply = withContext(Dispatchers.IO) {
        request("$api?action=driver_native_presence_state")
    }

    fun parseAuthority(reply: Reply): Authority? {
        if (!reply.ok) return null
        val data = reply.data ?: return null
        if (data.optString("contract") != "YOREN_DRIVER_NATIVE_PRESENCE_R689_V1") return null
        val uid = data.optLong("user_id", 0L)
        val binding = data.optString("session_binding")
        val epoch = data.optLong("online_epoch", 0L)
        // A user_id or online_epoch of 0, or a binding that is not exactly 64 lowercase hex
        // characters, rejects the whole reply.
        if (uid <= 0L || epoch <= 0L || !Regex("[a-f0-9]{64}").matches(binding)) return null
        return Authority(
            userId = uid,
            binding = binding,
            state = data.optString("state"),
            vehicleId = data.optLong("active_vehicle_id", 0L),
            activeJob = data.optBoolean("active_job", false),
            enabled = data.optBoolean("enabled", false),
            onlineEpoch = epoch
        )
    }

    // Scrapes the CSRF token from the dashboard page; a found token is reused for up to ten minutes.
    private fun csrf(): String {
        val now = SystemClock.elapsedRealtime()
        // Example: with a token cached at 1,000,000 ms, a call at 1,500,000 reuses it and one at
        // 1,700,000 refetches; a blank cache always refetches.
        if (csrfCache.isNotBlank() && now - csrfCachedAt in 0..600_000L) return csrfCache
        http.newCall(Request.Builder().url("$base/driver/dashboard.php").header("Cookie", cookie).header("Accept", "text/html").build()).execute().use {
            if (!it.isSuccessful) return ""
            val body = it.body?.string().orEmpty()
            if (body.length > 2_000_000) return ""
            val token = Regex("<meta\\s+[^>]*name=[\\\"']csrf[\\\"'][^>]*content=[\\\"']([^\\\"']+)[\\\"']", RegexOption.IGNORE_CASE).find(body)?.groupValues?.getOrNull(1)
                ?: Regex("[\\\"']csrf[\\\"']\\s*:\\s*[\\\"']([^\\\"']+)[\\\"']", RegexOption.IGNORE_CASE).find(body)?.groupValues?.getOrNull(1).orEmpty()
            // A token shorter than 8 or longer than 256 characters becomes empty; that empty value
            // is stored but never reused, since the cache check needs a non-blank token.
            return token.takeIf { s -> s.length in 8..256 }.orEmpty().also {
                csrfCache = it
                csrfCachedAt = now
            }
        }
    }

    suspend fun push(fix: DriverNativePresenceR689Policy.Fix): Reply = withContext(Dispatchers.IO) {
        val token = csrf()
        // Without a token nothing is sent; the synthetic 403 reply has ok false and error
        // csrf_unavailable, so callers see it like a server rejection.
        if (token.isBlank()) return@withContext Reply(403, JSONObject().put("ok", false).put("error", "csrf_unavailable"))
        val form = FormBody.Builder()
            .add("action", "driver_location_push")
            .add("csrf", token)
            .add("presence_contract", "R688_FIX5")
            .add("lat", fix.lat.toString())
            .add("lng", fix.lng.toString())
            .add("sample_at_ms", fix.capturedMs.toString())
            .add("accuracy_m", fix.accuracy.toString())
            .add("heading", DriverNativePresenceR689Policy.heading(fix.heading).toString())
            .build()
        // The token goes both in the form and, through request(), in the X-CSRF and X-CSRF-Token
        // headers, alongside an Origin of the base URL.
        request(api, form, token)
    }
}
