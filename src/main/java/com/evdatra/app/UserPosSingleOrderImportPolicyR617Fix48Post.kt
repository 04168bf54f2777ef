/*
 * Posts a single-order import payload as JSON with the session cookie, the policy's csrf value and
 * fixed version and contract headers, and returns the server's parsed JSON. Each failure case
 * instead returns an ok=false object with its own error code.
 */
package com.evdatra.app

import kotlin.text.isBlank
import kotlin.text.trimEnd

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun postSingleOrderImport(payload: JSONObject, policy: JSONObject): JSONObject {
    val base = AppConfig.BASE_URL.trimEnd('/')
    val cookie = UserPosSingleOrderImportPolicyR617Fix48.cookie(base); if (cookie.isBlank()) return JSONObject().put("ok", false).put("error", "auth_required")
    val request = Request.Builder().url("$base/api/app_local_pos_import_single_order_fix48.php")
        .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .header("Cookie", cookie).header("Accept", "application/json").header("Content-Type", "application/json")
        .header("X-CSRF-Token", policy.optString("csrf")).header("X-LK24H-App-Version", "689")
        .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1").build()
    val r = UserPosSingleOrderImportPolicyR617Fix48.httpText(request)
    // The status-0 case is checked first, so it gets its own code before the generic empty-body
    // case below.
    if (r.first == 0 && r.second.isBlank()) {
        return JSONObject().put("ok", false).put("error", "import_transport_uncertain_http_0").put("http_code", 0)
    }
    if (r.second.isBlank()) {
        return JSONObject().put("ok", false).put("error", "import_response_uncertain_empty").put("http_code", r.first)
    }
    // Invalid JSON is caught here and reported with the HTTP code rather than thrown.
    return runCatching { JSONObject(r.second) }.getOrElse { JSONObject().put("ok", false).put("error", "import_response_uncertain_json_invalid").put("http_code", r.first) }
}
