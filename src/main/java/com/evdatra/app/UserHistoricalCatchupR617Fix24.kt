/*
 * Pulls the current user's order and trip history from the server in cursor-paged snapshots. Data
 * is accepted only after each manifest, page and verify response carries an RSA-signed receipt
 * whose key matches the pinned lease key. syncWork and cloudSyncWork both fetch a signed manifest,
 * run syncSpec for orders and then trips, hand the result to publishVerifiedHistorySync and write
 * the status record that isReady later checks. Only syncWork restarts stale order snapshots and
 * re-reads the manifest at the end. Network calls go through get, which retries transport failures
 * and turns them into ok=false JSON; signed payloads pass through verifyReceipt and the check
 * methods, which bind them to user, installation, domain and cursor.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads the signed order/trip history of the logged-in user and verifies every page
 * against the server-signed manifest before it is published locally.
 */
object UserHistoricalCatchupR617Fix24 {
    /**
     * Written as "release" into every status record this object stores.
     */
    const val RELEASE = "YOREN_APP_HISTORY_SYNC_R617_FIX24"
    /**
     * Every signed payload checked here, and the stored status record read by isReady, must carry
     * exactly this stage.
     */
    const val STAGE = "R617-FIX24"
    /**
     * Matched against schema_version in signed payloads and in the status record, alongside STAGE.
     */
    const val SCHEMA_VERSION = 24
    /**
     * The signed manifest (through checkIdentity) and the cloud delta payload must carry exactly
     * this expected_app_version_code. It is also stored as app_version_code in the success status
     * records.
     */
    const val EXPECTED_APP_VERSION_CODE = 670

    private const val TAG = "YorenFix24"
    /**
     * Appended to the validated base URL. All server operations share this one path and are told
     * apart by the "action" query parameter.
     */
    const val ENDPOINT = "/api/app_local_history_sync_fix24.php"

    /**
     * Sent to the server as the page limit only. How many records a page holds is decided by the
     * signed "count", not by this value.
     */
    private const val PAGE_SIZE = 100

    /**
     * Only STALE results for the orders domain restart the snapshot. Two restarts allow at most
     * three order passes in syncWork, and a STALE trips result fails at once.
     */
    private const val MAX_SNAPSHOT_RESTARTS = 2
    /**
     * Secure-storage key for the sync status. fail writes ready=false here, the two sync paths
     * write ready=true, and isReady reads it.
     */
    private const val STATUS_RECORD = "fix24_history_sync_status"
    private const val POLICY_RECORD = "fix24_history_sync_policy"

    /**
     * Only read here, by cloudUiStatus, as the source of the cloud progress view.
     */
    private const val CLOUD_STATUS_RECORD = "fix20_cloud_data_agent_status"

    /**
     * Total tries per request in get, including the first one.
     */
    private const val MAX_TRANSPORT_ATTEMPTS = 3
    /**
     * Indexed by attempt-1, so attempt 2 waits 450 ms and attempt 3 waits 1500 ms. The leading 0
     * is never used, because get only sleeps before attempts after the first.
     */
    private val RETRY_BACKOFF_MS = longArrayOf(0L, 450L, 1_500L)

    /**
     * Created lazily and shared by all requests. OkHttp's own connection retry is off, so the loop
     * in get is the only retry layer. Redirects are off, so responses can only come from the
     * validated base URL. callTimeout caps a whole call, body read included, at 70 s.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .callTimeout(70, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * A progress event sent to the caller's emit callback. The count fields default to -1, which
     * means the step does not report that value, so receivers can tell it apart from a real zero.
     */
    data class Step(
        val percent: Int,
        val title: String,
        val detail: String = "",
        val ordersDownloaded: Long = -1L,
        val ordersExpected: Long = -1L,
        val tripsDownloaded: Long = -1L,
        val tripsExpected: Long = -1L,
        val ordersPages: Long = -1L,
        val tripsPages: Long = -1L,
    )

    /**
     * Outcome of a sync run. ok is true only with code "OK". Failures come from fail and carry the
     * failure code and user id, with zero counts.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val orders: Long = 0L,
        val trips: Long = 0L,
    )

    /**
     * Snapshot of the stored cloud status for the UI. When the downloaded and expected fields are
     * not given, they fall back to the local and remote counts.
     */
    data class CloudUiStatus(
        val state: String,
        val userId: Long,
        val progress: Int,
        val title: String,
        val detail: String,
        val ordersLocal: Long,
        val ordersRemote: Long,
        val tripsLocal: Long,
        val tripsRemote: Long,
        val lastSuccessWallMs: Long,
        val code: String,
        val ordersDownloaded: Long = ordersLocal,
        val ordersExpected: Long = ordersRemote,
        val tripsDownloaded: Long = tripsLocal,
        val tripsExpected: Long = tripsRemote,
        val ordersPages: Long = 0L,
        val tripsPages: Long = 0L,
        val ordersRevisionEpoch: Long = 0L,
        val tripsRevisionEpoch: Long = 0L,
        val transferProgress: Int = progress,
        val updatedWallMs: Long = 0L,
    ) {
        /**
         * Negative values, such as a -1 sentinel, are clamped to 0 before adding, so orders -1 and
         * trips 30 give a total of 30 rather than 29.
         */
        val totalDownloaded: Long get() = ordersDownloaded.coerceAtLeast(0L) + tripsDownloaded.coerceAtLeast(0L)
        val totalExpected: Long get() = ordersExpected.coerceAtLeast(0L) + tripsExpected.coerceAtLeast(0L)
    }

    /**
     * Runs the full history sync on the IO dispatcher, because get blocks on network calls and
     * Thread.sleep. emit is therefore called from that context.
     */
    suspend fun sync(
        context: Context,
        emit: suspend (Step) -> Unit,
    ): Result = withContext(Dispatchers.IO) { syncWork(context, emit) }

    /**
     * Ready only when the core store reports history sync ready and the stored status record
     * matches this stage, schema, user and ready=true. A later fail() writes ready=false, so any
     * failed run clears readiness until a run succeeds.
     */
    fun isReady(context: Context, userId: Long): Boolean {
        if (userId <= 0L || !UserLocalDataCoreR617Fix18.historySyncReady(context, userId)) return false
        val status = PosOfflineSecureDatabaseR617A3.readSecureJson(context, STATUS_RECORD) ?: return false
        return status.optString("stage") == STAGE &&
            status.optInt("schema_version") == SCHEMA_VERSION &&
            status.optLong("user_id") == userId &&
            status.optBoolean("ready")
    }

    /**
     * Builds the UI status only from the stored record and never calls the network. A missing
     * record acts as an empty object, which gives state IDLE with zero counts and progress 0.
     */
    fun cloudUiStatus(context: Context): CloudUiStatus {
        val app = context.applicationContext
        // Zero means no owner is known, and the account filter below is then skipped.
        val ownerUserId = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)
        val rawStatus = PosOfflineSecureDatabaseR617A3.readSecureJson(app, CLOUD_STATUS_RECORD)
            ?: JSONObject()
        // Never present Cloud/history progress from another account.
        val status = if (ownerUserId > 0L &&
            rawStatus.optLong("user_id", 0L) > 0L &&
            rawStatus.optLong("user_id", 0L) != ownerUserId
        ) JSONObject() else rawStatus
        val state = status.optString("state", "IDLE")
        val ordersLocal = status.optLong("orders_local", 0L).coerceAtLeast(0L)
        val tripsLocal = status.optLong("trips_local", 0L).coerceAtLeast(0L)
        val ordersRemote = status.optLong("orders_remote", 0L).coerceAtLeast(0L)
        val tripsRemote = status.optLong("trips_remote", 0L).coerceAtLeast(0L)
        // When a "downloaded" or "expected" field is missing, it falls back to the matching local
        // or remote count read just above.
        val ordersDownloaded = status.optLong("orders_downloaded", ordersLocal).coerceAtLeast(0L)
        val tripsDownloaded = status.optLong("trips_downloaded", tripsLocal).coerceAtLeast(0L)
        val ordersExpected = status.optLong("orders_expected", ordersRemote).coerceAtLeast(0L)
        val tripsExpected = status.optLong("trips_expected", tripsRemote).coerceAtLeast(0L)
        val totalExpected = ordersExpected + tripsExpected
        // Downloaded counts are capped by the expected counts when those are known.
        val totalDownloaded = ordersDownloaded.coerceAtMost(ordersExpected.takeIf { it > 0L } ?: ordersDownloaded) +
            tripsDownloaded.coerceAtMost(tripsExpected.takeIf { it > 0L } ?: tripsDownloaded)
        // Only READY shows 100. Otherwise a known total is capped at 99. Example: orders 150
        // downloaded of 100 expected is capped to 100, plus trips 20 of 100, gives 120*100/200 =
        // 60. Without expected counts, the stored "progress" is used, clamped to 0..100.
        val dataProgress = when {
            state == "READY" -> 100
            totalExpected > 0L -> (100L * totalDownloaded / totalExpected).toInt().coerceIn(0, 99)
            else -> status.optInt("progress", 0).coerceIn(0, 100)
        }
        // userId is read from the filtered status, so it is 0 when the stored record belonged to
        // another account.
        return CloudUiStatus(
            state = state,
            userId = status.optLong("user_id", 0L),
            progress = dataProgress,
            title = status.optString("title", "Dữ liệu đám mây"),
            detail = status.optString("detail", ""),
            ordersLocal = ordersLocal,
            ordersRemote = ordersRemote,
            tripsLocal = tripsLocal,
            tripsRemote = tripsRemote,
            lastSuccessWallMs = status.optLong("last_success_wall_ms", 0L),
            code = status.optString("code", ""),
            ordersDownloaded = ordersDownloaded,
            ordersExpected = ordersExpected,
            tripsDownloaded = tripsDownloaded,
            tripsExpected = tripsExpected,
            ordersPages = status.optLong("orders_pages", 0L),
            tripsPages = status.optLong("trips_pages", 0L),
            ordersRevisionEpoch = status.optLong("orders_revision_epoch", 0L),
            tripsRevisionEpoch = status.optLong("trips_revision_epoch", 0L),
            transferProgress = status.optInt("transfer_progress", status.optInt("progress", 0)).coerceIn(0, 100),
            updatedWallMs = status.optLong("updated_wall_ms", 0L),
        )
    }

    /**
     * Single-pass variant on the IO dispatcher. Unlike sync, it has no snapshot restarts and no
     * final manifest re-check.
     */
    suspend fun cloudSync(
        context: Context,
        emit: suspend (Step) -> Unit,
    ): Result = withContext(Dispatchers.IO) { cloudSyncWork(context, emit) }

    /**
     * Validates a signed cloud delta payload against the user, installation, target manifest spec
     * and the cursor the caller sent. Each group of checks throws its own IllegalStateException
     * code, and the method returns nothing on success.
     */
    internal fun checkCloudDelta(
        s: JSONObject,
        userId: Long,
        installationId: String,
        spec: Spec,
        sinceRevision: Long,
        cursorRevision: Long,
        cursorEntity: Long,
    ) {
        // Type, stage and schema must all match before any binding is checked.
        if (s.optString("type") != "YOREN_APP_HISTORY_CLOUD_DELTA" ||
            s.optString("stage") != STAGE || s.optInt("schema_version") != SCHEMA_VERSION) {
            throw IllegalStateException("FIX20_DELTA_TYPE_INVALID")
        }
        if (s.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) {
            throw IllegalStateException("FIX20_DELTA_APP_INVALID")
        }
        // Binds the delta to this account, this installation and the spec's domain.
        if (s.optLong("user_id") != userId || s.optString("installation_id") != installationId || s.optString("domain") != spec.domain) {
            throw IllegalStateException("FIX20_DELTA_BINDING_INVALID")
        }
        // The delta must echo the exact since revision and cursor position the caller asked from.
        if (
            s.optLong("since_revision_epoch") != sinceRevision ||
            s.optLong("cursor_revision_epoch") != cursorRevision ||
            s.optLong("cursor_entity_id") != cursorEntity
        ) throw IllegalStateException("FIX20_DELTA_CURSOR_BINDING_INVALID")
        // snapshot_id is compared ignoring case, because manifestSpec stores it lowercased. Count,
        // max id and revision epoch must match the manifest exactly.
        if (!s.optString("target_snapshot_id").equals(spec.snapshotId, true) ||
            s.optLong("target_max_entity_id") != spec.maxId ||
            s.optLong("target_count") != spec.expectedCount ||
            s.optLong("target_revision_epoch") != spec.revisionEpoch
        ) throw IllegalStateException("FIX20_DELTA_TARGET_MANIFEST_DRIFT")
        // Each flag defaults to true when absent, so a delta must explicitly carry false for all
        // three to pass.
        if (
            s.optBoolean("server_business_write_enabled", true) ||
            s.optBoolean("automatic_production_sync_enabled", true) ||
            s.optBoolean("production_import_enabled", true)
        ) throw IllegalStateException("FIX20_DELTA_UNSAFE_AUTHORITY")
    }

    /**
     * Downloads one domain's snapshot page by page, then asks the server to confirm it. Returns
     * "OK", "STALE" or a failure code string. Signature, binding and integrity failures throw
     * IllegalStateException instead; syncWork and cloudSyncWork do not catch it, so it leaves sync
     * and cloudSync.
     */
    internal suspend fun syncSpec(
        app: Context,
        base: String,
        cookie: String,
        installationId: String,
        userId: Long,
        spec: Spec,
        manifestHash: String,
        emit: suspend (Step) -> Unit,
    ): String {
        // The returned checkpoint's state, fetchedCount, expectedCount and nextCursor drive the
        // loop below. A COMPLETE state returns OK without any network call.
        var checkpoint = UserLocalDataCoreR617Fix18.startHistorySyncSnapshot(
            app,
            userId,
            spec.domain,
            spec.snapshotId,
            spec.maxId,
            spec.expectedCount,
            spec.revisionEpoch,
            manifestHash,
        )
        if (checkpoint.state == "COMPLETE") return "OK"
        // With an expectedCount of 0 no page is requested, and control goes straight to the
        // completeness check and verify.
        while (checkpoint.state == "IN_PROGRESS" && checkpoint.fetchedCount < checkpoint.expectedCount) {
            val cursor = checkpoint.nextCursor
            val page = get(
                base,
                cookie,
                installationId,
                mapOf(
                    "action" to "page",
                    "domain" to spec.domain,
                    "snapshot_id" to spec.snapshotId,
                    "snapshot_max_entity_id" to spec.maxId.toString(),
                    "cursor" to cursor.toString(),
                    "limit" to PAGE_SIZE.toString(),
                ),
            )
            // Turns a server or transport failure into a code. For example, domain "orders" with
            // error "network_timeout" from get gives "FIX24_ORDERS_NETWORK_TIMEOUT".
            if (!page.optBoolean("ok")) return "FIX24_${spec.domain.uppercase(Locale.ROOT)}_${page.optString("error", "FAILED").uppercase(Locale.ROOT)}"
            val receipt = page.optJSONObject("receipt") ?: return "FIX24_PAGE_RECEIPT_MISSING"
            // Nothing from the page is trusted until its receipt verifies. The records array sits
            // outside the signed payload and is bound to it only through the page fingerprint.
            val signed = verifyReceipt(app, receipt)
            // Requires the signed page to be for this exact cursor, so a page signed for another
            // position or snapshot is rejected.
            checkPage(signed, userId, installationId, spec, cursor)
            val records = page.optJSONArray("records") ?: JSONArray()
            // Hashes the unsigned records into a fingerprint and compares it with the signed one.
            // The records' order and content must match what the server signed.
            verifyRecords(records, signed.optString("page_fingerprint"), spec.domain)
            if (records.length() != signed.optInt("count", -1)) return "FIX24_PAGE_COUNT_MISMATCH"
            // A missing next_cursor falls back to the current cursor, which the has_more check
            // below then rejects.
            val nextCursor = signed.optLong("next_cursor", cursor)
            val more = signed.optBoolean("has_more")
            // Example: cursor 500, has_more true, next_cursor 500 returns an error instead of
            // requesting the same page forever. The final page may keep its cursor but may never
            // move it backwards.
            if (more && nextCursor <= cursor) return "FIX24_CURSOR_NOT_ADVANCING_${spec.domain.uppercase(Locale.ROOT)}"
            if (!more && nextCursor < cursor) return "FIX24_CURSOR_REGRESSION_${spec.domain.uppercase(Locale.ROOT)}"
            // The merge returns the updated checkpoint. Its fetchedCount and pageCount feed both
            // the progress step and the loop condition.
            checkpoint = UserLocalDataCoreR617Fix18.mergeHistorySyncPage(
                app,
                userId,
                spec.domain,
                spec.snapshotId,
                cursor,
                nextCursor,
                records,
            )
            // This Int shadows the URL parameter only inside the loop body; the verify request
            // below still uses the URL. Orders map to 5..45 and trips to 50..90. Example: 250 of
            // 1000 orders gives ratio 0.25 and 5 + 10 = 15.
            val base = if (spec.domain == "orders") 5 else 50
            val span = 40
            val ratio = if (spec.expectedCount <= 0L) 1.0 else (checkpoint.fetchedCount.toDouble() / spec.expectedCount.toDouble()).coerceIn(0.0, 1.0)
            val percent = base + (span * ratio).toInt()
            emit(
                Step(
                    percent,
                    historyTitle(spec.domain),
                    "${checkpoint.fetchedCount}/${spec.expectedCount} · trang ${checkpoint.pageCount}",
                    ordersDownloaded = if (spec.domain == "orders") checkpoint.fetchedCount else -1L,
                    ordersExpected = if (spec.domain == "orders") spec.expectedCount else -1L,
                    tripsDownloaded = if (spec.domain == "trips") checkpoint.fetchedCount else -1L,
                    tripsExpected = if (spec.domain == "trips") spec.expectedCount else -1L,
                    ordersPages = if (spec.domain == "orders") checkpoint.pageCount else -1L,
                    tripsPages = if (spec.domain == "trips") checkpoint.pageCount else -1L,
                ),
            )
            // Stops when the server reports no more pages, even if fewer rows arrived than
            // expected. The completeness check below catches that shortfall.
            if (!more) break
        }
        // Re-reads the stored checkpoint rather than the loop variable, so the check also holds
        // when the loop never ran.
        checkpoint = UserLocalDataCoreR617Fix18.historySyncCheckpoint(app, userId, spec.domain)
            ?: return "FIX24_CHECKPOINT_LOST"
        // Example: 998 fetched of 1000 expected orders gives "FIX24_COMPLETENESS_ORDERS_998_1000".
        if (checkpoint.fetchedCount != spec.expectedCount) {
            return "FIX24_COMPLETENESS_${spec.domain.uppercase(Locale.ROOT)}_${checkpoint.fetchedCount}_${spec.expectedCount}"
        }
        // Asks the server to confirm that the snapshot still matches the expected count and
        // revision epoch after all pages arrived.
        val verify = get(
            base,
            cookie,
            installationId,
            mapOf(
                "action" to "verify",
                "domain" to spec.domain,
                "snapshot_id" to spec.snapshotId,
                "snapshot_max_entity_id" to spec.maxId.toString(),
                "expected_count" to spec.expectedCount.toString(),
                "expected_revision_epoch" to spec.revisionEpoch.toString(),
            ),
        )
        if (!verify.optBoolean("ok")) return "FIX24_VERIFY_${verify.optString("error", "FAILED").uppercase(Locale.ROOT)}"
        val receipt = verify.optJSONObject("receipt") ?: return "FIX24_VERIFY_RECEIPT_MISSING"
        val signed = verifyReceipt(app, receipt)
        checkVerify(signed, userId, installationId, spec)
        // A missing "stable" flag counts as unstable. The local snapshot is invalidated and STALE
        // is returned, which syncWork turns into a restart for orders only.
        if (!signed.optBoolean("stable", false)) {
            UserLocalDataCoreR617Fix18.invalidateHistorySyncSnapshot(app, userId, spec.domain, spec.snapshotId)
            return "STALE"
        }
        // A snapshot is marked complete only after a signed, stable verify for the same count and
        // epoch.
        UserLocalDataCoreR617Fix18.completeHistorySyncSnapshot(app, userId, spec.domain, spec.snapshotId)
        return "OK"
    }

    /**
     * Returns null for a failed request or a missing receipt, so callers can retry or fail with a
     * code. Problems inside the signed content throw instead.
     */
    private fun fetchManifest(
        app: Context,
        base: String,
        cookie: String,
        installationId: String,
        userId: Long,
    ): Manifest? {
        val raw = get(base, cookie, installationId, mapOf("action" to "manifest"))
        if (!raw.optBoolean("ok")) return null
        val receipt = raw.optJSONObject("receipt") ?: return null
        val signed = verifyReceipt(app, receipt)
        checkIdentity(signed, "YOREN_APP_HISTORY_SYNC_MANIFEST", installationId)
        if (signed.optLong("user_id") != userId) throw IllegalStateException("FIX24_MANIFEST_USER_MISMATCH")
        val domains = signed.optJSONObject("domains") ?: throw IllegalStateException("FIX24_MANIFEST_DOMAINS_MISSING")
        // Taken from the receipt's payload_hash, which verifyReceipt has already matched against
        // the signed JSON. It identifies this manifest for binding, publishing and the final
        // change check in syncWork.
        val hash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        val orders = manifestSpec(domains, "orders")
        val trips = manifestSpec(domains, "trips")
        return Manifest(hash, orders, trips)
    }

    /**
     * Builds one domain's Spec. The snapshot id is lowercased and must be 64 hex characters.
     * Numeric fields default to 0 when absent, and a count of 0 makes syncSpec skip paging.
     */
    private fun manifestSpec(domains: JSONObject, name: String): Spec {
        val obj = domains.optJSONObject(name)
            ?: throw IllegalStateException("FIX24_MANIFEST_${name.uppercase(Locale.ROOT)}_MISSING")
        val snapshotId = obj.optString("snapshot_id").lowercase(Locale.ROOT)
        if (!snapshotId.matches(Regex("[0-9a-f]{64}"))) {
            throw IllegalStateException("FIX24_SNAPSHOT_ID_INVALID")
        }
        val maxId = obj.optLong("max_entity_id", 0L)
        val count = obj.optLong("count", 0L)
        val revisionEpoch = obj.optLong("revision_epoch", 0L)
        return Spec(name, snapshotId, maxId, count, revisionEpoch)
    }

    /**
     * Shared header check for manifest receipts. It does not check the user, which fetchManifest
     * compares separately.
     */
    private fun checkIdentity(signed: JSONObject, type: String, installationId: String) {
        if (signed.optString("type") != type) throw IllegalStateException("FIX24_SIGNED_TYPE_INVALID")
        if (signed.optString("stage") != STAGE || signed.optInt("schema_version") != SCHEMA_VERSION) {
            throw IllegalStateException("FIX24_SIGNED_STAGE_INVALID")
        }
        if (signed.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) {
            throw IllegalStateException("FIX24_SIGNED_APP_INVALID")
        }
        if (signed.optString("installation_id") != installationId) {
            throw IllegalStateException("FIX24_SIGNED_DEVICE_INVALID")
        }
    }

    /**
     * snapshot_id is compared exactly with the lowercased spec id, so the page payload must carry
     * it in lowercase. The signed cursor must equal the cursor that was requested.
     */
    private fun checkPage(signed: JSONObject, userId: Long, installationId: String, spec: Spec, cursor: Long) {
        if (signed.optString("type") != "YOREN_APP_HISTORY_SYNC_PAGE" || signed.optString("stage") != STAGE || signed.optInt("schema_version") != SCHEMA_VERSION) {
            throw IllegalStateException("FIX24_PAGE_TYPE_INVALID")
        }
        if (signed.optLong("user_id") != userId || signed.optString("installation_id") != installationId || signed.optString("domain") != spec.domain) {
            throw IllegalStateException("FIX24_PAGE_BINDING_INVALID")
        }
        if (signed.optString("snapshot_id") != spec.snapshotId || signed.optLong("snapshot_max_entity_id") != spec.maxId || signed.optLong("cursor") != cursor) {
            throw IllegalStateException("FIX24_PAGE_SNAPSHOT_INVALID")
        }
    }

    /**
     * On top of the page bindings, the verify payload must also echo the expected count and
     * revision epoch from the manifest.
     */
    private fun checkVerify(signed: JSONObject, userId: Long, installationId: String, spec: Spec) {
        if (signed.optString("type") != "YOREN_APP_HISTORY_SYNC_VERIFY" || signed.optString("stage") != STAGE || signed.optInt("schema_version") != SCHEMA_VERSION) {
            throw IllegalStateException("FIX24_VERIFY_TYPE_INVALID")
        }
        if (signed.optLong("user_id") != userId || signed.optString("installation_id") != installationId || signed.optString("domain") != spec.domain) {
            throw IllegalStateException("FIX24_VERIFY_BINDING_INVALID")
        }
        if (signed.optString("snapshot_id") != spec.snapshotId || signed.optLong("snapshot_max_entity_id") != spec.maxId || signed.optLong("expected_count") != spec.expectedCount || signed.optLong("expected_revision_epoch") != spec.revisionEpoch) {
            throw IllegalStateException("FIX24_VERIFY_SNAPSHOT_INVALID")
        }
    }

    /**
     * Checks each record's domain, key, id, deletion state and payload hash, builds one canonical
     * line per record in array order, and requires the SHA-256 of those lines joined by "\n" to
     * equal the signed page fingerprint.
     */
    internal fun verifyRecords(records: JSONArray, expectedFingerprint: String, domain: String) {
        // "orders" maps to "order", and any other domain value maps to "trip".
        val expectedDomain = if (domain == "orders") "order" else "trip"
        val lines = ArrayList<String>(records.length())
        for (i in 0 until records.length()) {
            val r = records.getJSONObject(i)
            val key = r.optString("canonical_key")
            val recordDomain = r.optString("domain")
            val entityId = r.optString("entity_id")
            val storeId = r.optLong("store_id", 0L)
            val deletedEpoch = r.optLong("deleted_epoch", 0L)
            val updatedEpoch = r.optLong("updated_epoch", 0L)
            val payload = r.optString("payload_json")
            val payloadHash = r.optString("payload_sha256").lowercase(Locale.ROOT)
            val expectedKey = if (domain == "orders") "order:" else "trip:"
            // The key must be the prefix followed by the entity id, for example "order:123" for
            // entity_id "123" in the orders domain.
            if (recordDomain != expectedDomain || key != expectedKey + entityId) {
                throw IllegalStateException("FIX24_RECORD_BINDING_INVALID")
            }
            val payloadBytes = payload.toByteArray(Charsets.UTF_8)
            // The entity id must parse as a positive long, a record with a nonzero deleted_epoch
            // is rejected, and payload_sha256 must be the hash of the UTF-8 payload text.
            val ok = (entityId.toLongOrNull() ?: 0L) > 0L &&
                deletedEpoch == 0L &&
                payloadHash.matches(Regex("[0-9a-f]{64}")) &&
                sha256(payloadBytes).equals(payloadHash, ignoreCase = true)
            if (!ok) throw IllegalStateException("FIX24_RECORD_INTEGRITY_FAILED")
            // Field order is fixed. Missing store_id or epoch fields appear as 0 here, so the
            // server must build its fingerprint from the same defaults.
            lines.add("F24_HISTORY_RECORD_V1|$key|$recordDomain|$entityId|$storeId|$deletedEpoch|$updatedEpoch|$payloadHash")
        }
        // No trailing newline is added after the last line.
        val total = sha256(lines.joinToString("\n").toByteArray(Charsets.UTF_8))
        if (!total.equals(expectedFingerprint, ignoreCase = true)) {
            throw IllegalStateException("FIX24_PAGE_FINGERPRINT_MISMATCH")
        }
    }

    /**
     * Performs one GET and returns either the server's JSON or a synthetic {ok:false, error,
     * transport_attempts}. Transport errors never escape the retry loop, but an invalid base URL
     * throws before the loop starts.
     */
    internal fun get(
        base: String,
        cookie: String,
        installationId: String,
        params: Map<String, String>,
    ): JSONObject {
        // Used only in log lines. A blank or missing action is logged as "policy".
        val action = params["action"].orEmpty().ifBlank { "policy" }
        val url = (base + ENDPOINT).toHttpUrl().newBuilder()
            .addQueryParameter("installation_id", installationId)
            .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        val req = Request.Builder()
            .url(url).get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-LK24H-App-Version", "689")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .build()

        // Returned only if the loop ends without any attempt setting a more specific failure.
        var lastFailure = transportFailure("network_io", 0)
        for (attempt in 1..MAX_TRANSPORT_ATTEMPTS) {
            if (attempt > 1) {
                // getOrElse keeps the lookup in range if MAX_TRANSPORT_ATTEMPTS grows past the
                // table, reusing the last delay.
                val backoff = RETRY_BACKOFF_MS.getOrElse(attempt - 1) { RETRY_BACKOFF_MS.last() }
                // Restores the interrupt flag and stops retrying, reporting the attempt that was
                // about to start.
                try { Thread.sleep(backoff) } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return transportFailure("network_interrupted", attempt)
                }
            }
            try {
                http.newCall(req).execute().use { resp ->
                    val code = resp.code
                    // The body is read in full. Any parse failure yields null json instead of an
                    // exception.
                    val body = resp.body?.string().orEmpty()
                    val json = runCatching { body.takeIf { it.isNotBlank() }?.let(::JSONObject) }.getOrNull()
                    // A 2xx response with valid JSON is returned even when it says ok=false. Blank
                    // and unparsable 2xx bodies are retried until the last attempt.
                    if (code in 200..299) {
                        if (body.isBlank()) {
                            lastFailure = transportFailure("empty_response", attempt)
                            if (attempt >= MAX_TRANSPORT_ATTEMPTS) return lastFailure
                            Log.w(TAG, "FIX24 empty response action=$action attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
                        } else if (json != null) {
                            return json
                        } else {
                            lastFailure = transportFailure("invalid_json", attempt)
                            if (attempt >= MAX_TRANSPORT_ATTEMPTS) return lastFailure
                            Log.w(TAG, "FIX24 invalid JSON action=$action attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
                        }
                    } else {
                        // Example: a 404 with an HTML body returns
                        // {"ok":false,"error":"http_404","transport_attempts":1} at once. A JSON
                        // error body is returned as the server sent it.
                        if (!isRetryableHttp(code) || attempt >= MAX_TRANSPORT_ATTEMPTS) {
                            return json ?: transportFailure("http_$code", attempt)
                        }
                        lastFailure = json ?: transportFailure("http_$code", attempt)
                        Log.w(TAG, "FIX24 transient HTTP action=$action code=$code attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
                    }
                }
            } catch (_: SocketTimeoutException) {
                // These handlers come before IOException because SocketTimeoutException and
                // SSLException are both subclasses of it.
                lastFailure = transportFailure("network_timeout", attempt)
                Log.w(TAG, "FIX24 timeout action=$action attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
            } catch (_: SSLException) {
                lastFailure = transportFailure("network_tls", attempt)
                Log.w(TAG, "FIX24 TLS transport failure action=$action attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
            } catch (e: IOException) {
                lastFailure = transportFailure("network_io", attempt)
                Log.w(TAG, "FIX24 I/O transport failure action=$action attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS type=${e.javaClass.simpleName}")
            } catch (e: Throwable) {
                lastFailure = transportFailure("network_exception", attempt)
                Log.w(TAG, "FIX24 unexpected transport failure action=$action attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS type=${e.javaClass.simpleName}")
            }
        }
        // Reached after all attempts have failed; holds the failure from the final attempt.
        return lastFailure
    }

    /**
     * Only timeouts, 425, rate limiting and 5xx are retried. Every other non-2xx code ends the
     * loop on its first response.
     */
    private fun isRetryableHttp(code: Int): Boolean =
        code == 408 || code == 425 || code == 429 || code in 500..599

    /**
     * Matches the ok/error shape of server responses, so callers handle transport and server
     * errors the same way.
     */
    private fun transportFailure(error: String, attempts: Int): JSONObject =
        JSONObject()
            .put("ok", false)
            .put("error", error)
            .put("transport_attempts", attempts)

    /**
     * Checks, in order: RS256 algorithm, payload hash, public-key hash, the pinned verified lease,
     * the key id, and finally the RSA signature. It throws IllegalStateException at the first
     * failure and returns the parsed signed payload.
     */
    internal fun verifyReceipt(context: Context, receipt: JSONObject): JSONObject {
        val keyObj = receipt.optJSONObject("signing_key") ?: throw IllegalStateException("FIX24_SIGNING_KEY_MISSING")
        if (keyObj.optString("algorithm") != "RS256") throw IllegalStateException("FIX24_SIGNING_ALGORITHM_INVALID")
        val payloadJson = receipt.optString("signed_payload_json")
        if (payloadJson.isBlank()) throw IllegalStateException("FIX24_SIGNED_PAYLOAD_MISSING")
        val payloadHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash covers the exact UTF-8 bytes of the payload string, the same bytes the
        // signature is checked over below.
        if (!payloadHash.matches(Regex("[0-9a-f]{64}")) || !sha256(payloadJson.toByteArray(Charsets.UTF_8)).equals(payloadHash, ignoreCase = true)) {
            throw IllegalStateException("FIX24_SIGNED_HASH_MISMATCH")
        }
        val publicPem = keyObj.optString("public_key_pem")
        // pemDer returns an empty array for undecodable input, which is rejected just below.
        val der = pemDer(publicPem)
        if (der.isEmpty()) throw IllegalStateException("FIX24_PUBLIC_KEY_INVALID")
        val keyHash = keyObj.optString("public_key_sha256").lowercase(Locale.ROOT)
        if (!keyHash.matches(Regex("[0-9a-f]{64}")) || !sha256(der).equals(keyHash, true)) {
            throw IllegalStateException("FIX24_SIGNING_KEY_HASH_INVALID")
        }
        // The lease record must exist and must be marked cryptographically verified before any
        // receipt is accepted.
        val pinned = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
        if (pinned == null || !pinned.optBoolean("cryptographically_verified", false)) {
            throw IllegalStateException("FIX24_VERIFIED_LEASE_REQUIRED")
        }
        // The key id must be "r617-" plus the first 24 hex characters of the key's SHA-256, so it pins the key.
        if (pinned.optString("signing_key_id") != keyObj.optString("key_id") || keyObj.optString("key_id") != "r617-${keyHash.take(24)}") {
            throw IllegalStateException("FIX24_SIGNING_KEY_NOT_PINNED")
        }
        val pub = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val sig = Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(pub)
        verifier.update(payloadJson.toByteArray(Charsets.UTF_8))
        if (!verifier.verify(sig)) throw IllegalStateException("FIX24_SIGNATURE_INVALID")
        // Callers read fields only from this object parsed from the signed string, never from
        // unsigned parts of the response.
        return JSONObject(payloadJson)
    }

    /**
     * Records a ready=false status so that isReady turns false after any failure. runCatching
     * keeps a storage error from hiding the failure code that is returned.
     */
    private fun fail(app: Context, userId: Long, code: String): Result {
        runCatching {
            PosOfflineSecureDatabaseR617A3.putSecureJson(app, STATUS_RECORD, JSONObject()
                .put("release", RELEASE)
                .put("stage", STAGE)
                .put("schema_version", SCHEMA_VERSION)
                .put("user_id", userId)
                .put("ready", false)
                .put("code", code)
                .put("updated_wall_ms", System.currentTimeMillis()))
        }
        return Result(false, code, userId)
    }

    /**
     * Strips the PEM header, footer and all whitespace before Base64-decoding.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s+"), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    /**
     * Gives lowercase hex, two characters per byte, so 64 characters for SHA-256. That matches the
     * lowercase hashes compared elsewhere.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * "orders" gets the order label, and any other domain gets the trip label.
     */
    internal fun historyTitle(domain: String) = if (domain == "orders") "Đang tải toàn bộ lịch sử đơn hàng" else "Đang tải toàn bộ lịch sử cuốc xe"

    /**
     * One domain's snapshot as described by the signed manifest. syncSpec and the check methods
     * compare server payloads against these values.
     */
    internal data class Spec(
        val domain: String,
        val snapshotId: String,
        val maxId: Long,
        val expectedCount: Long,
        val revisionEpoch: Long,
    )

    /**
     * hash is the receipt's payload_hash, and it identifies the whole manifest across syncSpec,
     * publishing and status records.
     */
    internal data class Manifest(
        val hash: String,
        val orders: Spec,
        val trips: Spec,
    )

    /**
     * Loops until one manifest's orders and trips are both complete and a fresh manifest still has
     * the same hash, then publishes and writes the ready status. Setting manifest to null forces
     * base, cookie and manifest to be fetched again on the next pass.
     */
    private suspend fun syncWork(context: Context, emit: suspend (Step) -> Unit): Result {
        val app = context.applicationContext
        val installationId = ServerSecurityContract.installationId(app)
        val user = ServerSecurityContract.currentUserIdentity(app)
        emit(Step(1, "Chuẩn bị đồng bộ lịch sử", "Đang khóa hợp đồng an toàn."))
        /**
         * Binds the authenticated user and installation before any network call.
         */
        PosOfflineContractR617A3.bindAuthenticatedUser(
            app,
            user,
            installationId,
            "account_login_local_history_fix24",
        )

        var base: String? = null
        var cookie: String? = null
        var manifest: Manifest? = null
        /**
         * One counter shared by fresh-manifest fetch failures and manifest-changed retries, so
         * together they allow at most two extra passes.
         */
        var manifestFetches = 0
        var orderRestarts = 0

        emit(Step(3, "Ghim hợp đồng đám mây", "Đang xác minh chu kỳ dữ liệu."))
        userIssues@ while (true) {
            if (base == null || cookie == null || manifest == null) {
                base = ServerSecurityContract.validatedBase(app)
                    ?: return fail(app, user, "FIX24_BASE_URL_LOCKED")
                emit(Step(5, "Chụp dữ liệu đến thời điểm đăng nhập", "Đang gọi máy chủ để lấy mốc đơn hàng và cuốc xe."))
                cookie = PosRemoteCookieBridgeR617Fix1.ensureCookieForUser(app, user)
                    ?: return fail(app, user, "FIX24_SESSION_BRIDGE_FAILED")
                manifest = fetchManifest(app, base, cookie, installationId, user)
                    ?: return fail(app, user, "FIX24_MANIFEST_FAILED")
                // Records the manifest hash in the core store before any page is merged under it.
                UserLocalDataCoreR617Fix18.bindHistorySyncManifest(app, user, manifest.hash)
            }
            // Local non-null copies, because the vars may be reassigned inside the loop.
            val activeBase = base ?: return fail(app, user, "FIX24_BASE_URL_LOCKED")
            val activeCookie = cookie ?: return fail(app, user, "FIX24_SESSION_BRIDGE_FAILED")
            val activeManifest = manifest ?: return fail(app, user, "FIX24_MANIFEST_FAILED")

            // Orders sync before trips. A STALE trips result is not restarted.
            for (spec in listOf(activeManifest.orders, activeManifest.trips)) {
                when (
                    syncSpec(
                        app,
                        activeBase,
                        activeCookie,
                        installationId,
                        user,
                        spec,
                        activeManifest.hash,
                        emit,
                    )
                ) {
                    "OK" -> Unit
                    "STALE" -> {
                        // Clearing the manifest makes the next pass fetch base, cookie and
                        // manifest again. Example: orders STALE three times restarts twice and
                        // then fails with FIX24_SNAPSHOT_STALE_ORDERS.
                        manifest = null
                        if (spec.domain == "orders" && orderRestarts < MAX_SNAPSHOT_RESTARTS) {
                            orderRestarts += 1
                            Log.w(TAG, "FIX24 restarts orders snapshot attempt=$orderRestarts")
                            emit(Step(82, "Phiên bản lịch sử thay đổi", "Máy chủ có đơn mới, đang chụp lại toàn bộ đơn hàng."))
                            continue@userIssues
                        }
                        return fail(app, user, "FIX24_SNAPSHOT_STALE_${spec.domain.uppercase(Locale.ROOT)}")
                    }
                    else ->
                        return fail(app, user, "FIX24_${spec.domain.uppercase(Locale.ROOT)}_FAILED")
                }
            }

            // Re-read the manifest so that data added while downloading is not silently missed.
            val freshManifest = fetchManifest(app, activeBase, activeCookie, installationId, user)
                ?: if (manifestFetches < 2) {
                    // Clearing the manifest here makes the next pass run the whole fetch and sync
                    // again before re-checking.
                    manifestFetches += 1
                    manifest = null
                    Log.w(TAG, "FIX24 manifest refresh retry attempt=$manifestFetches")
                    emit(Step(91, "Đang xác nhận mốc dữ liệu", "Đang tải lại phiên bản xác minh để tránh bỏ sót dữ liệu mới."))
                    continue@userIssues
                } else {
                    return fail(app, user, "FIX24_FRESH_MANIFEST_FAILED")
                }
            // Compares the hash the core store recorded for the fetched data with the hash of the
            // manifest just re-read.
            val fetchedHash = UserLocalDataCoreR617Fix18.fetchedHistoryManifestHash(app, user)
            if (fetchedHash != freshManifest.hash) {
                Log.i(TAG, "FIX24 final manifest changed; completing verified orders/trips snapshots before merge")
                // Keeping the fresh manifest instead of null means the next pass pages against the
                // new specs, reusing base and cookie.
                manifest = freshManifest
                if (manifestFetches < 2) {
                    manifestFetches += 1
                    emit(Step(92, "Đang gộp đơn hàng và cuốc xe", "Mốc dữ liệu đã đổi, hệ thống sẽ tải lại phần còn thiếu."))
                    continue@userIssues
                }
                return fail(app, user, "FIX24_MANIFEST_CHANGED")
            }
            // The loop exits only when the final manifest hash equals the fetched hash.
            break@userIssues
        }
        val verifiedManifest = manifest ?: return fail(app, user, "FIX24_MANIFEST_FAILED")

        /**
         * The callback maps publish progress 0..100 onto 93..99. For example, 50 gives 93 + 3 =
         * 96, and 100 gives 100, which is clamped to 99.
         */
        val publish = UserLocalDataCoreR617Fix18.publishVerifiedHistorySync(
            app,
            user,
            verifiedManifest.hash,
        ) { done, progress, label, detail ->
            val publishPercent = 93 + (progress.coerceIn(0, 100) * 7 / 100)
            emit(Step(publishPercent.coerceIn(93, 99), label, detail,
                ordersDownloaded = if (done.domain == "orders") done.rows else -1L,
                ordersExpected = if (done.domain == "orders") done.expected else -1L,
                tripsDownloaded = if (done.domain == "trips") done.rows else -1L,
                tripsExpected = if (done.domain == "trips") done.expected else -1L,
            ))
        }
        /**
         * Both a COMPLETE state and an OK code are required. A blank code is replaced so that the
         * failure always carries a code.
         */
        if (publish.state != "COMPLETE" || publish.code != "OK") {
            val code = publish.code.ifBlank { "FIX24_SNAPSHOT_NOT_PUBLISHED" }
            return fail(app, user, code)
        }

        emit(Step(99, "Lưu trạng thái đã khóa", "Đang niêm phong SQLite."))
        /**
         * isReady reads stage, schema_version, user_id and ready from this record. The
         * installation id is stored only as its SHA-256.
         */
        val json = JSONObject()
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("user_id", user)
            .put("installation_id_sha256", ServerSecurityContract.sha256(installationId))
            .put("app_version_code", EXPECTED_APP_VERSION_CODE)
            .put("ready", true)
            .put("sealed", false)
            .put("background_mutation_forbidden_after_seal", false)
            .put("manifest_payload_hash", verifiedManifest.hash)
            .put("orders", JSONObject()
                .put("snapshot_id", verifiedManifest.orders.snapshotId)
                .put("max_entity_id", verifiedManifest.orders.maxId)
                .put("count", publish.orders)
                .put("revision_epoch", verifiedManifest.orders.revisionEpoch))
            .put("trips", JSONObject()
                .put("snapshot_id", verifiedManifest.trips.snapshotId)
                .put("max_entity_id", verifiedManifest.trips.maxId)
                .put("count", publish.trips)
                .put("revision_epoch", verifiedManifest.trips.revisionEpoch))
            .put("server_business_write_enabled", false)
            .put("production_import_enabled", false)
            .put("created_wall_ms", System.currentTimeMillis())
        /**
         * Written only after publishing succeeds, so ready=true follows a published snapshot.
         */
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, STATUS_RECORD, json)

        Log.i(TAG, "FIX24 history sync verified user=$user orders=${publish.orders} trips=${publish.trips}")
        emit(Step(100, "Đã đồng bộ đầy đủ", "${publish.orders} đơn hàng · ${publish.trips} cuốc xe"))
        return Result(true, "OK", user, publish.orders, publish.trips)
    }

    /**
     * One pass with no restarts and no final manifest re-check. syncSpec codes, "STALE" included,
     * are passed to fail unchanged.
     */
    private suspend fun cloudSyncWork(context: Context, emit: suspend (Step) -> Unit): Result {
        val app = context.applicationContext
        val user = ServerSecurityContract.currentUserIdentity(app)
        val installationId = ServerSecurityContract.installationId(app)

        emit(Step(5, "Kiểm tra kết nối đám mây", "Đang xác minh máy chủ và phiên đăng nhập."))
        PosOfflineContractR617A3.bindAuthenticatedUser(app, user, installationId, "settings_cloud_sync_fix24d")
        val base = ServerSecurityContract.validatedBase(app) ?: return fail(app, user, "FIX24_BASE_URL_LOCKED")
        val cookie = PosRemoteCookieBridgeR617Fix1.ensureCookieForUser(app, user)
            ?: return fail(app, user, "FIX24_SESSION_BRIDGE_FAILED")

        emit(Step(20, "Lấy phiên bản máy chủ", "Đang đồng bộ toàn bộ đơn hàng..."))
        val manifest = fetchManifest(app, base, cookie, installationId, user)
            ?: return fail(app, user, "FIX24_MANIFEST_FAILED")
        // Binds the manifest hash before paging, as syncWork does.
        UserLocalDataCoreR617Fix18.bindHistorySyncManifest(app, user, manifest.hash)
        val orders = manifest.orders
        val trips = manifest.trips
        // Within syncSpec, order progress runs 5..45 and trip progress 50..90, between the fixed
        // steps emitted here.
        val ordersCode = syncSpec(app, base, cookie, installationId, user, orders, manifest.hash, emit)
        if (ordersCode != "OK") return fail(app, user, ordersCode)

        emit(Step(70, "Đồng bộ cuốc xe", "Đang tải cuốc xe."))
        val tripsCode = syncSpec(app, base, cookie, installationId, user, trips, manifest.hash, emit)
        if (tripsCode != "OK") return fail(app, user, tripsCode)

        emit(Step(96, "Hoàn tất", "Đang lưu phiên bản đồng bộ mới."))
        // The empty callback means no progress steps are emitted while publishing on this path.
        val publish = UserLocalDataCoreR617Fix18.publishVerifiedHistorySync(
            app,
            user,
            manifest.hash,
        ) { _, _, _, _ -> }
        if (publish.state != "COMPLETE" || publish.code != "OK") {
            return fail(app, user, publish.code.ifBlank { "FIX24_SNAPSHOT_NOT_PUBLISHED" })
        }
        // Like the syncWork record, but also flags manual_cloud_sync and sets both updated_wall_ms
        // and created_wall_ms.
        val status = JSONObject()
            .put("release", RELEASE).put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
            .put("user_id", user).put("ready", true).put("sealed", false)
            .put("manual_cloud_sync", true).put("updated_wall_ms", System.currentTimeMillis())
            .put("installation_id_sha256", ServerSecurityContract.sha256(installationId))
            .put("app_version_code", EXPECTED_APP_VERSION_CODE)
            .put("manifest_payload_hash", manifest.hash)
            .put("orders", JSONObject().put("snapshot_id", orders.snapshotId).put("max_entity_id", orders.maxId)
                .put("count", publish.orders).put("revision_epoch", orders.revisionEpoch))
            .put("trips", JSONObject().put("snapshot_id", trips.snapshotId).put("max_entity_id", trips.maxId)
                .put("count", publish.trips).put("revision_epoch", trips.revisionEpoch))
            .put("server_business_write_enabled", false).put("production_import_enabled", false)
            .put("created_wall_ms", System.currentTimeMillis())
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, STATUS_RECORD, status)

        Log.i(TAG, "FIX24 cloud sync verified user=$user orders=${publish.orders} trips=${publish.trips}")
        emit(Step(100, "Đã đồng bộ đám mây", "${publish.orders} đơn hàng · ${publish.trips} cuốc xe"))
        // Counts come from the publish result, not from the manifest's expected counts.
        return Result(true, "OK", user, publish.orders, publish.trips)
    }

}
