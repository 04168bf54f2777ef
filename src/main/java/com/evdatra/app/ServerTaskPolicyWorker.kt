/*
 * Fetches the background task policy with one GET and checks that the reply is a JSON object with
 * ok true and the expected contract version. It then stores the policy with a time to live through
 * the inherited store. Every exit becomes a TaskOutcome whose status decides whether to retry.
 * Server errors, unparsable JSON and thrown exceptions give RETRY, while other HTTP failures and
 * contract mismatches give FAILED.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ServerTaskPolicyWorker(
    context: Context,
    params: WorkerParameters
) : LoggedBackgroundWorker(context, params, "server_policy_sync", "lk24h.b4.policy.periodic") {
    override suspend fun executeTask(): TaskOutcome {
        val endpoint = AppConfig.BASE_URL.trimEnd('/') + "/api/app_background_tasks.php"
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 12_000
                // Redirects are not followed, so a 3xx reply ends as FAILED with its status code.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-LK24H-App-Version", "689")
            }
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, falling back to inputStream when it is null.
            // Any read failure turns into an empty body rather than an exception.
            val raw = runCatching {
                (if (status in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream)
                    .use { readBoundedUtf8(it, BackgroundTaskContract.MAX_POLICY_RESPONSE_BYTES) }
            }.getOrDefault("")
            if (status !in 200..299) {
                // Only the first 500 characters of the body are kept in the outcome detail.
                return TaskOutcome(if (status >= 500) "RETRY" else "FAILED", "HTTP_$status", JSONObject().put("body", raw.take(500)))
            }
            val payload = runCatching { JSONObject(raw) }.getOrNull()
                ?: return TaskOutcome("RETRY", "INVALID_JSON")
            if (!payload.optBoolean("ok", false) || payload.optString("contract_version") != "LK24H_BACKGROUND_TASK_CONTRACT_V1") {
                return TaskOutcome(
                    "FAILED",
                    "CONTRACT_MISMATCH",
                    JSONObject().put("server_contract", payload.optString("contract_version"))
                )
            }
            // Defaults to 86,400,000 ms, one day, when the reply has no usable policy_ttl_ms.
            val ttl = payload.optLong("policy_ttl_ms", 24L * 60L * 60L * 1000L)
            store.upsertPolicy(payload, ttl)
            TaskOutcome(
                "SUCCEEDED",
                "POLICY_SYNCED",
                JSONObject()
                    .put("recommended_version_code", payload.optInt("recommended_version_code", 0))
                    .put("min_supported_version_code", payload.optInt("min_supported_version_code", 0))
            )
        } catch (throwable: Throwable) {
            // Catching Throwable also turns a malformed URL or an unexpected store failure into a
            // retry.
            TaskOutcome("RETRY", "NETWORK_ERROR", JSONObject().put("error", throwable.message ?: "network_error"))
        } finally {
            // Runs on every exit, including the early returns inside try.
            connection?.disconnect()
        }
    }
}
