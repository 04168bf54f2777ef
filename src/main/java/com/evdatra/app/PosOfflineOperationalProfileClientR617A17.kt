/*
 * Fetches the POS offline operational profile for a store and sale point on the IO dispatcher.
 * Before any request it needs, in order, a device key descriptor, a verified A5 snapshot for the
 * same store, and a WebView session cookie. Each failure returns a Result with a code and a user
 * message. The GET sends installation, lease and snapshot ids, and the profile store verifies and
 * saves the reply. The success message is built from the stored payload and snapshot data parity.
 * execute turns every network or parse failure into JSON with ok false, so refresh only branches
 * on ok.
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

class PosOfflineOperationalProfileClientR617A17(context: Context) {
    private val app = context.applicationContext
    /**
     * With redirects off, a redirect is returned as-is, and a non-JSON body then becomes
     * invalid_server_json.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false).build()

    suspend fun refresh(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        val desc = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse {
            return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
        }
        val snap = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
            ?: return@withContext Result(false, "A5_SNAPSHOT_REQUIRED", "Cần tải signed snapshot A5 trước.")
        // optLong gives 0 when store_id is absent, so a snapshot without it fails here unless
        // storeId is 0.
        if (snap.optLong("store_id") != storeId) return@withContext Result(false, "STORE_MISMATCH", "Store không khớp snapshot.")
        val base = AppConfig.BASE_URL.trimEnd('/')
        // A failed cookie read counts as no cookies and ends in SESSION_MISSING.
        val cookies = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty()
        if (cookies.isBlank()) return@withContext Result(false, "SESSION_MISSING", "Hãy đăng nhập online trước.")
        val url = "$base/api/pos_offline_operational_profile.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.toString())
            .addQueryParameter("installation_id", desc.installationId)
            .addQueryParameter("lease_id", snap.optString("lease_id"))
            .addQueryParameter("snapshot_id", snap.optString("snapshot_id")).build()
        val req = Request.Builder().url(url).get().header("Cookie", cookies)
            .header("Accept", "application/json").header("X-LK24H-App-Version", "689").build()
        val res = execute(req)
        // A missing ok counts as failure; the error falls back to REQUEST_FAILED in the code and
        // request_failed in the message.
        if (!res.optBoolean("ok", false)) {
            return@withContext Result(false, res.optString("error", "REQUEST_FAILED"),
                "Không tải được hồ sơ POS A17: ${res.optString("error", "request_failed")}", res)
        }
        val v = PosOfflineOperationalProfileStoreR617A17.verifyAndStore(app, res)
        if (!v.ok) return@withContext Result(false, v.code, "Hồ sơ A17 bị từ chối: ${v.code}", res)
        val stored = PosOfflineOperationalProfileStoreR617A17.payload(app)
        // The == true check is needed because the chain is null when there is no stored payload or
        // capabilities object.
        val localCheckout = stored?.optJSONObject("capabilities")?.optBoolean("local_checkout_enabled", false) == true
        val dataParity = PosOfflineSnapshotDataParityR617Fix9.evaluate(app)
        // When parity passes, the message shows product and customer counts, otherwise the parity
        // code. Checkout shows as ready if local_checkout_enabled is set or Fix8 authority is
        // granted.
        Result(true, v.code, "Đã lưu hồ sơ POS A17 · FIX9 snapshot ${if (dataParity.ok) "${dataParity.productCount} SP / ${dataParity.customerCount} KH complete" else dataParity.code} · ${when {
            localCheckout -> "checkout local-only sẵn sàng"
            PosOfflineFunctionalAuthorityR617Fix8.authorized(app) -> "checkout local-only sẵn sàng"
            else -> "checkout vẫn DISARMED"
        }}.", res)
    }

    private fun execute(req: Request): JSONObject = runCatching {
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            run {
                // An empty or non-JSON body is replaced by an error object. http_code is added
                // either way, so a JSON error reply keeps the server's own ok and error.
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("ok", false).put("error", "invalid_server_json") }
                json.put("http_code", r.code)
                json
            }
        }
    }.getOrElse { JSONObject().put("ok", false).put("error", "network_error") }

    /**
     * response defaults to an empty object for the early failures that return before any request
     * is sent.
     */
    data class Result(val ok: Boolean, val code: String, val message: String, val response: JSONObject = JSONObject())
}
