/*
 * Requests an offline production activation grant from the server and passes it to a verifier that
 * stores it. refreshGrant gathers the device key descriptor and a verified A5 snapshot, takes the
 * session cookie for the base URL, and sends a GET whose query names the store, sale point,
 * installation, lease and snapshot. execute turns transport and parse failures into error objects.
 * Only a reply with ok true reaches verifyAndStore.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PosOfflineProductionActivationClientR617A25(context: Context) {
    /**
     * response stays an empty object for failures that happen before any request is sent.
     */
    data class Result(val ok: Boolean, val code: String, val message: String, val response: JSONObject = JSONObject())
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so the body of a 3xx reply is what gets parsed.
     */
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(35, TimeUnit.SECONDS).followRedirects(false).build()
    private val endpoint = "/api/pos_offline_production_activation_a25.php"

    suspend fun refreshGrant(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse { return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.") }
        val snap = PosOfflineSnapshotStoreR617A5.verifiedPayload(app) ?: return@withContext Result(false, "A5_SNAPSHOT_REQUIRED", "Cần signed snapshot A5 trước.")
        val base = AppConfig.BASE_URL.trimEnd('/')
        // The cookie comes from the WebView CookieManager, so a WebView login must come first; a
        // blank or unreadable cookie stops here with SESSION_MISSING.
        val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
        if (cookie.isBlank()) return@withContext Result(false, "SESSION_MISSING", "Hãy đăng nhập online trước.")
        val url = (base + endpoint).toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .addQueryParameter("lease_id", snap.optString("lease_id"))
            .addQueryParameter("snapshot_id", snap.optString("snapshot_id"))
            .build()
        val r = execute(Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json").header("X-LK24H-App-Version", "689").build())
        // Any reply without ok true, including execute's network_error and invalid_server_json
        // objects, returns the server's error code, or REQUEST_FAILED when that is absent.
        if (!r.optBoolean("ok", false)) return@withContext Result(false, r.optString("error", "REQUEST_FAILED"), "Không tải được A25 activation grant: ${r.optString("error")}", r)
        val v = PosOfflineProductionActivationR617A25.verifyAndStore(app, r)
        if (!v.ok) return@withContext Result(false, v.code, "A25 grant không xác minh được: ${v.code}", r)
        Result(true, v.code, "A25 đã bind ${v.level} · ${v.activationId}.", r)
    }

    // Unparseable bodies become an "invalid_server_json" error object; failed calls become "network_error".
    private fun execute(request: Request): JSONObject = runCatching { http.newCall(request).execute().use { val raw = it.body?.string().orEmpty(); runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("ok", false).put("error", "invalid_server_json") }.put("http_code", it.code) } }.getOrElse { JSONObject().put("ok", false).put("error", "network_error").put("exception", it.javaClass.simpleName) }
}
