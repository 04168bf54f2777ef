package com.evdatra.app

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

object PosOfflineUnifiedProvisioningR617Fix16 {
    data class Progress(
        val percent: Int,
        val title: String,
        val detail: String = "",
        val terminal: Boolean = false,
        val ready: Boolean = false,
        val authRequired: Boolean = false,
        val code: String = ""
    )

    data class Result(
        val completed: Boolean,
        val ready: Boolean,
        val authRequired: Boolean,
        val code: String
    )

    private data class SyncPolicyPhase(val failure: Result?, val gateLabel: String)

    private fun fetchBootstrap(base: String, cookie: String, installationId: String): JSONObject {
        /**
         * base must be an http or https URL. toHttpUrl throws for anything else, and it runs
         * outside runCatching. The query builder percent-encodes installationId.
         */
        val url = "$base/api/pos_offline_bootstrap_fix16.php"
            .toHttpUrl().newBuilder().addQueryParameter("installation_id", installationId).build()
        val req = Request.Builder()
            .url(url).get().header("Cookie", cookie).header("Accept", "application/json")
            .header("X-LK24H-App-Version", "689")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1").build()
        /**
         * Never throws. A blank body becomes ok=false with error empty_response. A failed call or
         * a body that isn't valid JSON is caught and reported as network_error, so the two look
         * the same to the caller.
         */
        return runCatching { getClient().newCall(req).execute().use { r -> val s = r.body?.string().orEmpty(); if (s.isBlank()) JSONObject().put("ok", false).put("error", "empty_response") else JSONObject(s) } }
            .getOrElse { JSONObject().put("ok", false).put("error", "network_error") }
    }

    private fun writeStatus(context: Context, progress: Progress) {
        // A failed status write is swallowed, so reporting progress never throws into the caller.
        runCatching {
            PosOfflineSecureDatabaseR617A3.putSecureJson(
                context,
                "fix16.provisioning.status",
                JSONObject()
                    .put("release", "YOREN_POS_OFFLINE_FIX16_UNIFIED_STARTUP_PROVISIONING")
                    .put("stage", "R617-FIX16")
                    .put("schema_version", 16)
                    .put("percent", progress.percent)
                    .put("title", progress.title)
                    .put("detail", progress.detail)
                    .put("terminal", progress.terminal)
                    .put("ready", progress.ready)
                    .put("auth_required", progress.authRequired)
                    .put("code", progress.code)
                    .put("production_import_enabled", false)
                    .put("automatic_sync_enabled", false)
                    .put("updated_at_ms", System.currentTimeMillis())
            )
        }
    }
}
