/*
 * Runs a background sync that pulls the server entity records listed in a manifest, stores each
 * one locally after hash, schema and coverage checks, and posts a proof of storage back to the
 * same origin. schedule enqueues a one-time and an hourly WorkManager job. runOnce and
 * runPageContextOnce both go through runScoped, which opens a run record in the local store,
 * fetches the manifest, runs the Build28 step, flushes queued proofs, processes a capped number of
 * items and saves the manifest cursor. processItem and flushOutbox share postProof, and every
 * network call goes through request, which refuses URLs outside the configured origin and merges
 * response cookies into the header used by later calls. Proofs that fail to post are kept in the
 * store's outbox and retried at the start of the next run.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AppGlobalDeviceDataAgentB49 {
    /**
     * Result of one run: ok and code give the end state, retryable says whether another attempt
     * may help, and the three counters are filled in by finish. The build28 fields copy the
     * Build28 step's result, and build28Code stays NOT_RUN when the run stops before that step.
     */
    data class Outcome(
        val ok: Boolean,
        val code: String,
        val processed: Int = 0,
        val proofSent: Int = 0,
        val failed: Int = 0,
        val retryable: Boolean = false,
        val build28Code: String = "NOT_RUN",
        val build28SelectedDatasets: Int = 0,
        val build28SelectedMedia: Int = 0,
        val build28UnchangedDatasets: Int = 0,
        val build28UnchangedMedia: Int = 0
    )

    /**
     * Both jobs use fixed unique names, so repeated calls do not stack duplicates. replace only
     * affects the one-time job, while the periodic job always uses UPDATE. Both jobs require a
     * connected network.
     */
    fun schedule(context: Context, reason: String, replace: Boolean = false) {
        val app = context.applicationContext
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        /**
         * The reason is cut to 80 characters before it goes into the work input data.
         */
        val once = OneTimeWorkRequest.Builder(AppGlobalDeviceDataWorkerB49::class.java)
            .setConstraints(constraints)
            .setInputData(workDataOf("reason" to reason.take(80)))
            .build()
        WorkManager.getInstance(app).enqueueUniqueWork(
            "yoren_app_global_device_data_agent_once_b49_r1",
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            once
        )
        /**
         * The hourly job always carries the reason periodic, whatever reason the caller passed.
         */
        val periodic = PeriodicWorkRequest.Builder(AppGlobalDeviceDataWorkerB49::class.java, 1L, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setInputData(workDataOf("reason" to "periodic"))
            .build()
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            "yoren_app_global_device_data_agent_periodic_b49_r1",
            ExistingPeriodicWorkPolicy.UPDATE,
            periodic
        )
    }

    /**
     * Unscoped run: every manifest item is eligible and the Build28 step runs in full mode.
     */
    suspend fun runOnce(context: Context, reason: String): Outcome = runScoped(context, reason, null, null)

    suspend fun runPageContextOnce(
        context: Context,
        reason: String,
        priorityModule: String,
        build28Selection: YorenCloudDataAgentR617Build28.Selection?
    ): Outcome {
        // Only store and driver survive normalization, so "Store" becomes store, while any other
        // value becomes null and the run falls back to unscoped behaviour across all modules.
        val normalized = priorityModule.lowercase(Locale.ROOT)
            .takeIf { it in setOf("store", "driver") }
        return runScoped(context, reason, normalized, build28Selection)
    }

    /**
     * Runs on the IO dispatcher. Every exit after startRun goes through finish, so the run record
     * is always closed. If startRun itself throws, no record exists and a retryable
     * LOCAL_DB_UNAVAILABLE is returned directly.
     */
    private suspend fun runScoped(
        context: Context,
        reason: String,
        priorityModule: String?,
        build28Selection: YorenCloudDataAgentR617Build28.Selection?
    ): Outcome = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val store = AppGlobalDeviceDataStoreB49(app)
        val runId = runCatching { store.startRun(reason) }.getOrElse {
            return@withContext Outcome(false, "LOCAL_DB_UNAVAILABLE", retryable = true)
        }
        var processed = 0
        var proofSent = 0
        var failed = 0
        // Closes the run record with the counters as they stand at that moment and copies them
        // into the returned outcome. A failure to write the record is swallowed so that it cannot
        // replace the outcome.
        fun finish(outcome: Outcome): Outcome {
            runCatching {
                store.finishRun(
                    runId,
                    if (outcome.ok) "COMPLETED" else "FAILED",
                    processed,
                    proofSent,
                    failed,
                    if (outcome.ok) null else outcome.code,
                )
            }
            return outcome.copy(processed = processed, proofSent = proofSent, failed = failed)
        }
        val cookie = sessionCookie()
        if (cookie.isBlank() || !cookie.contains("")) return@withContext finish(Outcome(true, "NO_SESSION"))
        val deviceId = CanonicalDeviceIdentity.getOrCreate(app)
        val prefs = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
        // The stored id is used only to pick the cursor to send; a missing or negative value
        // becomes 0, giving the key manifest_cursor:0.
        val accountHint = prefs.getLong("retention_user_id", 0L).coerceAtLeast(0L)
        // With no stored cursor an empty JSON object is sent, serialized as {} before URL
        // encoding.
        val cursor = store.readStateJson(cursorStateKey(accountHint)) ?: JSONObject()
        // The millisecond timestamp parameter makes each manifest URL distinct.
        val manifestResponse = getJson(
            app,
            "/api/global_device_data_manifest_r1.php?action=manifest&device_id=" + enc(deviceId) +
                "&cursor=" + enc(cursor.toString()) + "&_=" + System.currentTimeMillis(),
            cookie
        )
        // A 401 is reported as a successful NO_SESSION, so a logged-out user is not treated as an
        // error.
        if (manifestResponse.http == 401) return@withContext finish(Outcome(true, "NO_SESSION"))
        // A missing JSON body, from a network error or a non-JSON reply, ends the run as retryable
        // with the request's error code, for example HTTP_503 or an exception class name.
        val manifest = manifestResponse.json
            ?: return@withContext finish(Outcome(false, manifestResponse.error.ifBlank { "MANIFEST_FAILED" }, retryable = true))
        if (!manifest.optBoolean("", false)) {
            // When the rejection code is auth_required the outcome counts as ok. Every code except
            // auth_required and device_agent_disabled is marked retryable.
            val code = manifest.optString("error", "MANIFEST_REJECTED")
            return@withContext finish(Outcome(code == "auth_required", code, retryable = code !in setOf("auth_required", "device_agent_disabled")))
        }
        // A missing enabled flag defaults to true, so only an explicit false disables the agent.
        if (!manifest.optBoolean("enabled", true)) return@withContext finish(Outcome(true, "AGENT_DISABLED"))
        val manifestAccount = manifest.optLong("account_user_id", 0L)
        // The manifest must name a positive account id; it scopes Build28, every saved record and
        // the cursor written at the end.
        if (manifestAccount <= 0L) return@withContext finish(Outcome(false, "ACCOUNT_SCOPE_MISSING"))
        val manifestCsrf = manifest.optString("")
        // A blank CSRF token ends the run as retryable before any proof is posted.
        if (manifestCsrf.isBlank()) {
            return@withContext finish(Outcome(false, "CSRF_MISSING", retryable = true))
        }
        // Prefers the cookie header rebuilt from the manifest response, then a fresh read of the
        // cookie manager, then the original cookie.
        val activeCookie = manifestResponse.cookieHeader.ifBlank { sessionCookie().ifBlank { cookie } }
        // Build 28 collects the global user data for the account id returned by the manifest.
        val build28 = runCatching {
            // A null selection runs the full Build28 pass; otherwise only the selection runs. A
            // thrown exception becomes a failed Result carrying its message.
            if (build28Selection == null) {
                YorenCloudDataAgentR617Build28.runOnce(app, manifestAccount, deviceId, activeCookie)
            } else {
                YorenCloudDataAgentR617Build28.runSelected(app, manifestAccount, deviceId, activeCookie, build28Selection)
            }
        }.getOrElse { YorenCloudDataAgentR617Build28.Result(false, it.message ?: "BUILD28_GLOBAL_DATA_FAILED") }
        // A Build28 failure stops the run before the outbox flush and item processing, so no
        // proofs are sent in that cycle.
        if (!build28.ok) {
            return@withContext finish(
                Outcome(
                    false,
                    build28.code,
                    retryable = true,
                    build28Code = build28.code,
                )
            )
        }
        // Queued proofs are retried before new items, and their acks and failures add to the same
        // counters.
        val outbox = flushOutbox(app, store, activeCookie, manifestCsrf)
        proofSent += outbox.first
        failed += outbox.second

        val rawItems = manifest.optJSONArray("items") ?: JSONArray()
        // Unscoped runs keep every object item. Scoped runs keep only items whose module matches,
        // and non-object entries are skipped either way.
        val allowedItems = buildList {
            for (index in 0 until rawItems.length()) {
                val item = rawItems.optJSONObject(index) ?: continue
                if (priorityModule == null || item.optString("module") == priorityModule) add(item)
            }
        }
        // The server's max_entities_per_cycle is clamped to 1 through the contract maximum, then
        // to the number of allowed items. For example, 3 allowed items and a server value of 0
        // clamp to 1, and min gives 1.
        val maxPerCycle = min(
            allowedItems.size,
            manifest.optInt("max_entities_per_cycle", AppGlobalDeviceDataContractB49.MAX_ENTITIES_PER_CYCLE).coerceIn(1, AppGlobalDeviceDataContractB49.MAX_ENTITIES_PER_CYCLE),
        )
        for (index in 0 until maxPerCycle) {
            val item = allowedItems[index]
            // An exception from processItem counts as a failure that was not stored, and the loop
            // continues with the next item.
            val result = runCatching {
                processItem(app, store, item, manifestAccount, deviceId, activeCookie, manifestCsrf)
            }.getOrElse { ProcessResult(false, false, it.message ?: "PROCESS_FAILED") }
            // stored and ok are independent: an item saved locally whose proof was only queued
            // increments both processed and failed.
            if (result.stored) processed++
            if (result.proofSent) proofSent++
            if (!result.ok) failed++
        }
        // If the manifest returns no cursor, the cursor that was sent is saved again.
        val returnedCursor = manifest.optJSONObject("cursor") ?: cursor
        // A scoped run starts from the previous cursor and overwrites only its module's two keys,
        // so the other module's position is not advanced by a run that skipped it.
        val saveCursor = if (priorityModule == null) {
            returnedCursor
        } else {
            JSONObject(cursor.toString()).also { merged ->
                val keys = if (priorityModule == "store") listOf("store_customer", "store_provider") else listOf("driver_customer", "driver_driver")
                keys.forEach { key -> returnedCursor.optJSONObject(key)?.let { merged.put(key, it) } }
            }
        }
        // The cursor is written under the manifest's account id but was read under the locally
        // stored id; the two keys differ whenever those ids differ.
        runCatching { store.writeStateJson(cursorStateKey(manifestAccount), saveCursor) }
        runCatching {
            // The summary write is best effort, and a failure here does not change the outcome.
            store.writeStateJson("last_sync", JSONObject().put("reason", reason).put("processed", processed).put("proof_sent", proofSent).put("failed", failed).put("at_epoch_ms", System.currentTimeMillis()).put("release", "LK24H_APP_GLOBAL_DEVICE_DATA_AGENT_AND_AUTOMATIC_PROOF_SYNC_B49_R1"))
        }
        // Any failure, including outbox proofs, makes the run SYNC_PARTIAL and retryable.
        finish(Outcome(
            ok = failed == 0,
            code = if (failed == 0) "SYNC_COMPLETED" else "SYNC_PARTIAL",
            retryable = failed > 0,
            build28Code = build28.code,
            build28SelectedDatasets = build28.selectedDatasets,
            build28SelectedMedia = build28.selectedMedia,
            build28UnchangedDatasets = build28.unchangedDatasets,
            build28UnchangedMedia = build28.unchangedMedia,
        ))
    }

    /**
     * ok means the proof was acknowledged and stored means the record reached local storage. code
     * carries the first failure, or PROOF_ACKED on success.
     */
    internal data class ProcessResult(val ok: Boolean, val stored: Boolean, val code: String, val proofSent: Boolean = false)

    /**
     * Each check before saveAndVerify returns stored=false, and later failures return stored=true.
     * Exceptions from saveAndVerify are not caught here; they reach runScoped and count as an
     * unstored failure.
     */
    internal fun processItem(
        context: Context,
        store: AppGlobalDeviceDataStoreB49,
        item: JSONObject,
        accountId: Long,
        deviceId: String,
        cookie: String,
        csrf: String
    ): ProcessResult {
        val module = item.optString("module")
        val entityId = item.optLong("entity_id", 0L)
        val party = item.optString("party")
        val detailUrl = item.optString("detail_url")
        /**
         * Items outside the fixed module and party sets, with a non-positive id, or with no detail
         * URL are rejected before any request is made.
         */
        if (module !in setOf("store", "driver") || entityId <= 0L || party !in setOf("customer", "provider", "driver") || detailUrl.isBlank()) {
            return ProcessResult(false, false, "ITEM_CONTRACT_INVALID")
        }
        /**
         * detailUrl goes through request, so an absolute URL on another host yields ORIGIN_DENIED
         * without a connection.
         */
        val detailResponse = getJson(context, detailUrl, cookie)
        val detail = detailResponse.json ?: return ProcessResult(false, false, detailResponse.error.ifBlank { "DETAIL_FAILED" })
        if (!detail.optBoolean("", false)) return ProcessResult(false, false, detail.optString("error", "DETAIL_REJECTED"))
        /**
         * The detail must echo the same module, entity id and party as the manifest item.
         */
        if (detail.optString("module") != module || detail.optLong("entity_id") != entityId || detail.optString("party") != party) {
            return ProcessResult(false, false, "DETAIL_SCOPE_MISMATCH")
        }
        val payload = detail.optJSONObject("payload") ?: return ProcessResult(false, false, "DETAIL_PAYLOAD_MISSING")
        val canonicalJson = AppGlobalDeviceDataStoreB49.canonicalJson(payload)
        /**
         * The local hash is taken over the canonical JSON string from the store and must match
         * server_payload_sha256, ignoring case.
         */
        val payloadSha = AppGlobalDeviceDataStoreB49.sha256(canonicalJson)
        val serverSha = detail.optString("server_payload_sha256").lowercase(Locale.ROOT)
        if (!payloadSha.equals(serverSha, ignoreCase = true)) return ProcessResult(false, false, "SERVER_PAYLOAD_HASH_MISMATCH")
        if (detail.optString("schema_version") != "lk24h.web.global-device-data.v2") {
            return ProcessResult(false, false, "BUILD27_SERVER_SCHEMA_REQUIRED")
        }
        /**
         * Any exception from coverage validation becomes the failure code, using its message when
         * present.
         */
        val coverage = try {
            YorenDeviceDataCoverageR617Build27.validatePayload(module, party, payload)
        } catch (error: Throwable) {
            return ProcessResult(false, false, error.message ?: "BUILD27_COVERAGE_INVALID")
        }
        val saved = store.saveAndVerify(
            module = module,
            entityId = entityId,
            party = party,
            accountId = accountId,
            deviceId = deviceId,
            status = detail.optString("entity_status"),
            entityUpdatedAt = detail.optString("entity_updated_at"),
            canonicalPayloadJson = canonicalJson,
            expectedPayloadHash = serverSha,
        )
        /**
         * A failure here happens after the record is saved, so the result is stored=true and
         * ok=false, and no proof is sent or queued.
         */
        try {
            YorenDeviceDataCoverageR617Build27.persistVerifiedCoverage(
                context = context,
                recordKey = saved.recordKey,
                module = module,
                entityId = entityId,
                party = party,
                accountId = accountId,
                deviceId = deviceId,
                sourceRevision = detail.optString("entity_updated_at"),
                payloadBytes = canonicalJson.toByteArray(Charsets.UTF_8).size,
                verified = coverage,
            )
        } catch (error: Throwable) {
            return ProcessResult(false, true, error.message ?: "BUILD27_BACKUP_INDEX_WRITE_FAILED")
        }
        /**
         * The proof restates the verified hashes and coverage figures. manifest_sha256 falls back
         * to the payload hash, and _record_key lets flushOutbox mark the record later from the
         * queued body alone.
         */
        val proofBody = JSONObject()
            .put("module", module)
            .put("entity_id", entityId)
            .put("party", party)
            .put("device_id", deviceId)
            .put("payload_sha256", payloadSha)
            .put("readback_sha256", saved.payloadHash)
            .put("manifest_sha256", detail.optString("manifest_sha256", payloadSha))
            .put("schema_version", "lk24h.web.global-device-data.v2")
            .put("entity_updated_at", detail.optString("entity_updated_at"))
            .put("local_commit_ok", true)
            .put("readback_ok", true)
            .put("checksum_ok", true)
            .put("full_payload_ok", true)
            .put("coverage_ok", coverage.backupComplete)
            .put("backup_index_ok", true)
            .put("coverage_sha256", coverage.coverageSha256)
            .put("coverage_total_records", coverage.totalRecordCount)
            .put("storage_persisted", true)
            .put("stored_at", saved.storedAt)
            .put("readback_at", saved.readbackAt)
            .put("client_release", "LK24H_APP_GLOBAL_DEVICE_DATA_AGENT_AND_AUTOMATIC_PROOF_SYNC_B49_R1")
            .put("client_platform", "android")
            .put("", csrf)
            .put("_record_key", saved.recordKey)
        /**
         * The key is derived before posting, so the same value identifies the proof whether it is
         * acked now or queued.
         */
        val proofKey = AppGlobalDeviceDataStoreB49.proofKey(proofBody)
        val proof = postProof(context, proofBody, cookie, csrf)
        if (proof.first) {
            store.markProofAcked(proofKey, saved.recordKey)
            return ProcessResult(true, true, "PROOF_ACKED", true)
        }
        /**
         * On failure the whole body is queued with the failure code, and the item counts as stored
         * but not ok.
         */
        store.enqueueProof(proofKey, proofBody.toString(), proof.second)
        return ProcessResult(false, true, proof.second)
    }

    /**
     * Returns the number of acked proofs and the number of failed proofs. Every entry counts
     * exactly once, as either acked or failed.
     */
    internal fun flushOutbox(context: Context, store: AppGlobalDeviceDataStoreB49, cookie: String, csrf: String): Pair<Int, Int> {
        var ok = 0
        var failed = 0
        store.pendingOutbox().forEach { item ->
            val body = runCatching { JSONObject(item.bodyJson) }.getOrNull()
            // A queued body that no longer parses is dropped and counted as failed.
            if (body == null) {
                store.dropOutbox(item.proofKey)
                failed++
                return@forEach
            }
            body.put("", csrf)
            val result = postProof(context, body, cookie, csrf)
            if (result.first) {
                store.markProofAcked(item.proofKey, body.optString("_record_key"))
                ok++
            } else if (result.second in setOf("stale_entity_payload", "server_payload_hash_mismatch", "entity_not_found", "entity_forbidden", "party_forbidden")) {
                store.dropOutbox(item.proofKey)
                failed++
            } else {
                store.markOutboxFailure(item, result.second)
                failed++
            }
        }
        return ok to failed
    }

    /**
     * Success requires a 2xx status and a positive flag in the JSON reply. Otherwise it returns
     * the server's error string, then the transport error, then PROOF_FAILED.
     */
    private fun postProof(context: Context, body: JSONObject, cookie: String, csrf: String): Pair<Boolean, String> {
        val response = request(
            context,
            "/api/global_device_data_proof_r1.php",
            "POST",
            cookie,
            body.toString(),
            mapOf("" to csrf),
        )
        val json = response.json
        if (response.http in 200..299 && json?.optBoolean("", false) == true) return true to ""
        return false to (json?.optString("error")?.takeIf { it.isNotBlank() } ?: response.error.ifBlank { "PROOF_FAILED" })
    }

    /**
     * http is 0 when no response was read. cookieHeader is the cookie string to use for later
     * requests.
     */
    internal data class HttpResult(val http: Int, val json: JSONObject?, val error: String, val cookieHeader: String)

    internal fun getJson(context: Context, endpoint: String, cookie: String): HttpResult =
        request(context, endpoint, "GET", cookie, null, emptyMap())

    private fun request(
        context: Context,
        endpoint: String,
        method: String,
        cookie: String,
        body: String?,
        headers: Map<String, String>
    ): HttpResult {
        /**
         * Endpoints that fail the same-origin check never open a connection.
         */
        val url = resolveSameOriginUrl(endpoint) ?: return HttpResult(0, null, "ORIGIN_DENIED", cookie)
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Connect times out after 15 seconds and read after 20 seconds.
                connectTimeout = 15_000
                readTimeout = 20_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
                setRequestProperty("Cookie", cookie)
                setRequestProperty("X-Requested-With", context.packageName)
                setRequestProperty("X-Yoren-App-Device-Agent", "LK24H_APP_GLOBAL_DEVICE_DATA_AGENT_AND_AUTOMATIC_PROOF_SYNC_B49_R1")
                setRequestProperty("Origin", AppConfig.BASE_URL)
                setRequestProperty("Referer", AppConfig.BASE_URL.trimEnd('/') + "/")
                setRequestProperty("Sec-Fetch-Site", "same-origin")
                // Caller headers are applied last, so they can override the defaults set above.
                headers.forEach { (key, value) -> setRequestProperty(key, value) }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            // The body is written only when present, so GET requests send none.
            body?.let { BufferedOutputStream(connection.outputStream).use { stream -> stream.write(it.toByteArray(Charsets.UTF_8)); stream.flush() } }
            val http = connection.responseCode
            // Cookies are merged before the body is read, so the returned header reflects this
            // response even when reading later fails.
            val responseCookie = persistResponseCookies(connection, cookie)
            // A 2xx status reads the input stream and other statuses read the error stream, each
            // capped at MAX_RESPONSE_BYTES. A missing stream gives no parseable JSON.
            val raw = (if (http in 200..299) connection.inputStream else connection.errorStream)?.use { readBounded(it, AppGlobalDeviceDataContractB49.MAX_RESPONSE_BYTES) }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
            // The server's error field wins; otherwise a non-2xx status becomes, for example,
            // HTTP_404, and a 2xx status gives no error.
            val error = json?.optString("error").orEmpty().ifBlank { if (http in 200..299) "" else "HTTP_" + http }
            HttpResult(http, json, error, responseCookie)
        } catch (error: Exception) {
            // Any exception, such as SocketTimeoutException, is reported by its simple class name
            // with http 0, and the incoming cookie is kept.
            HttpResult(0, null, error.javaClass.simpleName, cookie)
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Starts from the request's cookie header, overlays each Set-Cookie name and value, and also
     * hands the raw header to the WebView cookie manager. Returns the merged header.
     */
    private fun persistResponseCookies(connection: HttpURLConnection, existingCookie: String): String {
        val manager = runCatching { CookieManager.getInstance() }.getOrNull()
        // Parts with no '=' or with '=' first are skipped. A repeated name overwrites the earlier
        // value, while the linked map keeps first-seen order.
        fun mergeHeader(header: String): MutableMap<String, String> {
            val out = linkedMapOf<String, String>()
            header.split(";").forEach { part ->
                val value = part.trim()
                val index = value.indexOf('=')
                if (index > 0) out[value.substring(0, index).trim()] = value.substring(index + 1).trim()
            }
            return out
        }
        val merged = mergeHeader(existingCookie)
        connection.headerFields.orEmpty().forEach { (key, values) ->
            if (key.equals("Set-Cookie", ignoreCase = true)) {
                values.orEmpty().forEach { raw ->
                    if (raw.isNotBlank()) {
                        runCatching { manager?.setCookie(AppConfig.BASE_URL, raw) }
                        // Only the text before the first semicolon is merged, so attributes like
                        // Path or Expires do not become cookies.
                        mergeHeader(raw.substringBefore(';')).forEach { (name, value) -> merged[name] = value }
                    }
                }
            }
        }
        runCatching { manager?.flush() }
        return merged.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * Relative paths resolve against BASE_URL. The result is accepted only if it uses https, has
     * the same host ignoring case and the same effective port, and carries no user info. Under
     * https a missing port counts as 443, so an explicit :443 still matches. Malformed input
     * returns null.
     */
    internal fun resolveSameOriginUrl(endpoint: String): String? = runCatching {
        val base = URL(AppConfig.BASE_URL)
        val resolved = if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) URL(endpoint) else URL(base, endpoint)
        val basePort = if (base.port == -1) base.defaultPort else base.port
        val resolvedPort = if (resolved.port == -1) resolved.defaultPort else resolved.port
        if (!resolved.protocol.equals("https", true) || !resolved.host.equals(base.host, true) || resolvedPort != basePort || resolved.userInfo != null) return@runCatching null
        resolved.toString()
    }.getOrNull()

    /**
     * Any exception from the cookie manager yields an empty string.
     */
    internal fun sessionCookie(): String = runCatching {
        CookieManager.getInstance().getCookie(AppConfig.BASE_URL).orEmpty()
    }.getOrDefault("")

    /**
     * Negative ids are clamped, so -5 and 0 share the key manifest_cursor:0.
     */
    internal fun cursorStateKey(accountId: Long): String = "manifest_cursor:" + accountId.coerceAtLeast(0L)
    internal fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Reads at most maxBytes and then stops, so an oversized reply is truncated and likely fails
     * JSON parsing. Bytes are decoded once at the end.
     */
    private fun readBounded(stream: InputStream, maxBytes: Int): String {
        val output = ByteArrayOutputStream(min(maxBytes, 32 * 1024))
        val buffer = ByteArray(8 * 1024)
        var total = 0
        while (total < maxBytes) {
            // Each read asks for no more than what remains; with maxBytes 10000 it reads up to
            // 8192 bytes, then at most 1808.
            val count = stream.read(buffer, 0, min(buffer.size, maxBytes - total))
            if (count <= 0) break
            output.write(buffer, 0, count)
            total += count
        }
        return output.toString(Charsets.UTF_8.name())
    }
}
