/*
 * Drives the point-of-sale offline startup run. provision switches to the IO dispatcher, and
 * runProvisioning then walks a fixed chain of stages. Each stage reports through phaseStep, which
 * stores a status record in the secure database and passes a Progress to the caller's emit
 * callback. A bootstrap request sent with the WebView session cookie names the user, store and
 * sale point. If an earlier ready record and a verified lease shadow match those ids, the run
 * stops early. Otherwise the local bundle, eleven sync gates and the import policy stages run in
 * order. The first stage that fails writes a terminal record and returns its Result, and failure
 * codes of a transport type are retried with backoff.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Offline point-of-sale provisioning flow run at startup.
object PosOfflineUnifiedProvisioningR617Fix16 {
    /**
     * writeStatus stores this stage in every record, and canUseWarmReady accepts an earlier record
     * only if it carries this same value.
     */
    const val STAGE = "R617-FIX16"
    /**
     * Stored under the release key of each status record; nothing in this object reads it back.
     */
    const val RELEASE = "YOREN_POS_OFFLINE_FIX16_UNIFIED_STARTUP_PROVISIONING"
    /**
     * Same path as the literal that fetchBootstrap appends to the base URL.
     */
    const val ENDPOINT = "/api/pos_offline_bootstrap_fix16.php"
    /**
     * Secure-database key of the status record; runProvisioning and writeStatus use the same
     * literal.
     */
    const val RECORD_STATUS = "fix16.provisioning.status"
    /**
     * Written as schema_version in each status record; canUseWarmReady accepts an earlier record
     * only when it holds 16.
     */
    const val SCHEMA_VERSION = 16
    /**
     * Passed as the expected app version to every cached-policy check, and equal to the
     * issued_for_app_version that canUseWarmReady requires in the lease payload.
     */
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * Built on first use and shared by every bootstrap call. Redirects are not followed, so a 3xx
     * response reaches fetchBootstrap as it is and its body is parsed like any other. The
     * 55-second call timeout bounds the whole request, including connect, write and read.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(55, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    // Failure codes that count as a transport problem, so a cached verified policy may be used.
    private val STARTUP_POLICY_TRANSPORT_FAILURES = setOf(
        "FIX19_NETWORK_ERROR", "FIX20_NETWORK_ERROR", "FIX21_NETWORK_ERROR", "FIX22_NETWORK_ERROR",
        "FIX23_NETWORK_ERROR", "FIX25_NETWORK_ERROR", "FIX26_NETWORK_ERROR", "FIX27_NETWORK_ERROR",
        "FIX28_NETWORK_ERROR", "FIX29_NETWORK_ERROR", "FIX30_NETWORK_ERROR", "FIX31_NETWORK_ERROR",
        "FIX32_NETWORK_ERROR", "FIX33_NETWORK_ERROR", "FIX34_NETWORK_ERROR", "FIX35_NETWORK_ERROR",
        "FIX36_NETWORK_ERROR", "FIX37_NETWORK_ERROR", "FIX38_NETWORK_ERROR", "FIX39_NETWORK_ERROR",
        "FIX40_NETWORK_ERROR", "FIX41_NETWORK_ERROR", "FIX42_NETWORK_ERROR", "FIX43_NETWORK_ERROR",
        "FIX44_NETWORK_ERROR", "FIX45_NETWORK_ERROR", "FIX46_NETWORK_ERROR", "FIX47_HTTP_0",
        "FIX48_HTTP_0", "FIX53_HTTP_0"
    )

    /**
     * Public entry point. Every stage does blocking disk and network work, so the whole run moves
     * to Dispatchers.IO. emit is therefore invoked on an IO thread, and the caller must switch
     * threads before touching any view. force skips the warm-ready shortcut.
     */
    suspend fun provision(
        context: Context,
        force: Boolean = false,
        emit: suspend (Progress) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        runProvisioning(context, force, emit)
    }

    @JvmName("clientForCalls")
    private fun getClient(): OkHttpClient = client

    // Status record as it stood before the current run wrote any progress.
    @Volatile
    private var startupStatus: JSONObject? = null

    // One sync policy stage (Fix19 to Fix30): a server refresh, or the cached verified policy
    // when only the transport failed.
    private class SyncGate(
        val label: String,
        val stage: String,
        val schemaVersion: Int,
        val refresh: suspend (Context) -> Pair<Boolean, String>,
        val cached: (Context, Long) -> JSONObject?
    )

    /**
     * runProvisioning runs these in list order, and index i reports progress 72 + 2i, so FIX19
     * shows 72 and FIX30 shows 92. Each refresh lambda reduces the policy's outcome to (ok, code).
     * Each cached lambda loads that policy's stored verified copy for the given user.
     */
    private val SYNC_GATES = listOf(
        SyncGate("FIX19", "R617-FIX19", 19, { c -> UserLocalFirstPolicyR617Fix19.refresh(c).let { it.ok to it.code } }, { c, u -> UserLocalFirstPolicyR617Fix19.verifiedPolicy(c, u) }),
        SyncGate("FIX20", "R617-FIX20", 20, { c -> UserCommunicationsPolicyR617Fix20.refresh(c).let { it.ok to it.code } }, { c, u -> UserCommunicationsPolicyR617Fix20.verifiedPolicy(c, u) }),
        SyncGate("FIX21", "R617-FIX21", 21, { c -> UserTransactionsPolicyR617Fix21.refresh(c).let { it.ok to it.code } }, { c, u -> UserTransactionsPolicyR617Fix21.verifiedPolicy(c, u) }),
        SyncGate("FIX22", "R617-FIX22", 22, { c -> UserTransactionsPolicyR617Fix22.refresh(c).let { it.ok to it.code } }, { c, u -> UserTransactionsPolicyR617Fix22.verifiedPolicy(c, u) }),
        SyncGate("FIX23", "R617-FIX23", 23, { c -> UserDurableHistoryPolicyR617Fix23.refresh(c).let { it.ok to it.code } }, { c, u -> UserDurableHistoryPolicyR617Fix23.verifiedPolicy(c, u) }),
        SyncGate("FIX25", "R617-FIX25", 25, { c -> UserCanonicalPreprocessingPolicyR617Fix25.refresh(c).let { it.ok to it.code } }, { c, u -> UserCanonicalPreprocessingPolicyR617Fix25.verifiedPolicy(c, u) }),
        SyncGate("FIX26", "R617-FIX26", 26, { c -> UserOutboundContractPolicyR617Fix26.refresh(c).let { it.ok to it.code } }, { c, u -> UserOutboundContractPolicyR617Fix26.verifiedPolicy(c, u) }),
        SyncGate("FIX27", "R617-FIX27", 27, { c -> UserOutboundReceiptPolicyR617Fix27.refresh(c).let { it.ok to it.code } }, { c, u -> UserOutboundReceiptPolicyR617Fix27.verifiedPolicy(c, u) }),
        SyncGate("FIX28", "R617-FIX28", 28, { c -> UserBoundedDispatcherPolicyR617Fix28.refresh(c).let { it.ok to it.code } }, { c, u -> UserBoundedDispatcherPolicyR617Fix28.verifiedPolicy(c, u) }),
        SyncGate("FIX29", "R617-FIX29", 29, { c -> UserOutboundRecoveryPolicyR617Fix29.refresh(c).let { it.ok to it.code } }, { c, u -> UserOutboundRecoveryPolicyR617Fix29.verifiedPolicy(c, u) }),
        SyncGate("FIX30", "R617-FIX30", 30, { c -> UserMultiDeviceReconciliationPolicyR617Fix30.refresh(c).let { it.ok to it.code } }, { c, u -> UserMultiDeviceReconciliationPolicyR617Fix30.verifiedPolicy(c, u) })
    )

    /**
     * Common failure exit. It builds a terminal, not-ready Progress whose detail and code are both
     * the failure code, stores and reports it, and returns a Result with ready false. Percent is
     * clamped to 0..99 so a failed run never shows 100; a caller passing 120 would store 99.
     */
    private suspend fun failProvisioning(app: Context, emit: suspend (Progress) -> Unit, percent: Int, title: String, code: String, auth: Boolean = false): Result {
        val progress = Progress(percent.coerceIn(0, 99), title, code, true, false, auth, code)
        writeStatus(app, progress)
        emit(progress)
        return Result(true, false, auth, code)
    }

    // The startup run after login: session, device key, the bootstrap that names the user, store
    // and sale point, then either the warm ready state or the signed local bundle (Fix18), the
    // sync policy stages and the POS import foundation. Each stage ends the run on failure.
    private suspend fun runProvisioning(context: Context, force: Boolean, emit: suspend (Progress) -> Unit): Result {
        val app = context.applicationContext
        // This snapshot is taken before the phaseStep below overwrites the same record with 2%.
        // canUseWarmReady reads only this snapshot, so moving this line after the first phaseStep
        // would hide the earlier ready state from the warm path. A read failure leaves it null,
        // which disables the warm path.
        startupStatus = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "fix16.provisioning.status") }.getOrNull()
        phaseStep(app, emit, 2, "Đang kiểm tra phiên đăng nhập")
        val base = AppConfig.BASE_URL.trimEnd('/')
        // The session cookie that WebView holds for the base URL is forwarded as it is to the
        // bootstrap call. A missing cookie and a CookieManager failure both become an empty
        // string.
        val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull()?.trim().orEmpty()
        if (cookie.isBlank()) return failProvisioning(app, emit, 2, "Phiên đăng nhập cần xác thực lại", "FIX16_AUTH_REQUIRED", true)
        // The descriptor supplies the installation id that ties the bootstrap query, the
        // warm-ready check and the cached policies to this install.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
            ?: return failProvisioning(app, emit, 4, "Không đọc được khóa thiết bị", "FIX16_DEVICE_KEY_UNAVAILABLE")
        phaseStep(app, emit, 8, "Đang nhận cấu hình POS Offline", code = "FIX16_BOOTSTRAP")
        val bootstrap = fetchBootstrap(base, cookie, descriptor.installationId)
        // fetchBootstrap never throws; transport and parse failures arrive here as ok=false with
        // an error string.
        if (!bootstrap.optBoolean("ok", false)) {
            val error = bootstrap.optString("error", "bootstrap_failed")
            // Only these three server error strings count as an expired session, and authRequired
            // lets the caller send the user to log in again.
            val auth = error == "unauthorized" || error == "session_missing" || error == "auth_required"
            // Turns the server error into a code. For "session missing!", uppercasing gives
            // "SESSION MISSING!", each run of other characters becomes one underscore
            // ("SESSION_MISSING_"), the edge underscores are trimmed, and the result is
            // FIX16_SESSION_MISSING. take(64) caps the part after the prefix at 64 characters.
            val code = "FIX16_" + error.uppercase().replace(Regex("[^A-Z0-9]+"), "_").trim('_').take(64)
            return failProvisioning(app, emit, 8, if (auth) "Phiên đăng nhập cần xác thực lại" else "Không nhận được cấu hình POS Offline", code, auth)
        }
        // Missing ids read as 0. Only user_id must be positive; the store and sale point ids are
        // only compared in canUseWarmReady.
        val userId = bootstrap.optLong("user_id", 0L)
        val storeId = bootstrap.optLong("store_id", 0L)
        val salePointId = bootstrap.optLong("sale_point_id", 0L)
        if (userId <= 0L) return failProvisioning(app, emit, 8, "Cấu hình POS Offline không hợp lệ", "FIX16_BOOTSTRAP_USER_INVALID")
        // The warm path needs force to be false and every check in canUseWarmReady to pass. It
        // skips the bundle, the sync gates and the import stages entirely.
        if (!force && canUseWarmReady(app, userId, descriptor.installationId, storeId, salePointId)) {
            val ready = Progress(100, "POS Offline đã sẵn sàng", "", true, true, false, "FIX16_WARM_READY")
            writeStatus(app, ready)
            emit(ready)
            return Result(true, true, false, ready.code)
        }
        // Fix18 steps report 0..100 of their own; they fill 20..70 here.
        val bundle = com.evdatra.app.provision(app) { step -> phaseStep(app, emit, 20 + step.percent.coerceIn(0, 100) / 2, step.title, step.detail) }
        // A bundle failure counts as an auth failure when its code contains AUTH_REQUIRED in any
        // letter case.
        if (!bundle.ok) return failProvisioning(app, emit, 70, "Không tải được gói dữ liệu cục bộ", bundle.code, bundle.code.contains("AUTH_REQUIRED", true))
        SYNC_GATES.forEachIndexed { index, gate ->
            phaseStep(app, emit, 72 + index * 2, "Đang xác minh chính sách đồng bộ ${gate.label}")
            // A whole gate attempt, the refresh plus any cached fallback, is retried as one unit
            // while its failure code looks like a transport error.
            val phase = retrySyncPolicyPhase {
                val refreshed = gate.refresh(app)
                // A gate passes if the refresh succeeded or the stored verified policy is accepted
                // for this failure. Acceptance also emits its own 99% step, so the next gate's
                // percent then drops back down.
                if (refreshed.first || acceptCachedVerifiedPolicyOnTransportFailure(app, userId, refreshed.second, gate.cached(app, userId), gate.stage, gate.schemaVersion, EXPECTED_APP_VERSION_CODE, gate.label, emit)) {
                    SyncPolicyPhase(null, gate.label)
                } else {
                    // Auth is inferred from the code text in any letter case; other failures end
                    // the run without asking for a new login.
                    val auth = refreshed.second.contains("AUTH_REQUIRED", true) || refreshed.second.contains("UNAUTHORIZED", true)
                    SyncPolicyPhase(Result(true, false, auth, refreshed.second), gate.label)
                }
            }
            // This return leaves runProvisioning itself, because forEachIndexed is inline, so
            // later gates and the import stages never run. The failure is reported at the same
            // percent as the gate's own step.
            phase.failure?.let { return failProvisioning(app, emit, 72 + index * 2, "Không thể xác minh chính sách ${phase.gateLabel}", it.code, it.authRequired) }
        }
        // The whole import sequence is retried as one block, so a transport failure at a later
        // stage repeats every earlier refresh and backfill. A null result means every stage
        // passed.
        retryNullablePolicyPhase { verifyPosImportFoundation(app, userId, emit) }?.let { return it }
        // FIX16_READY marks a full run, unlike the FIX16_WARM_READY shortcut. Both write a ready
        // record that the next run can use for its warm path.
        val ready = Progress(100, "POS Offline đã sẵn sàng", "", true, true, false, "FIX16_READY")
        writeStatus(app, ready)
        emit(ready)
        return Result(true, true, false, ready.code)
    }

    /**
     * Decides whether a failed policy refresh may fall back to the stored verified policy. It
     * needs a failure code from the listed transport set, a positive user id, a readable device
     * descriptor and a stored policy. The policy must also carry the same stage, schema version,
     * app version, user and installation id as this run.
     */
    private suspend fun acceptCachedVerifiedPolicyOnTransportFailure(
        app: Context,
        userId: Long,
        failureCode: String,
        signedPolicy: JSONObject?,
        stage: String,
        schemaVersion: Int,
        expectedAppVersion: Int,
        policyCode: String,
        emit: suspend (Progress) -> Unit,
    ): Boolean {
        // Codes that match only a suffix rule in isStartupTransportFailure, such as
        // FIX31_NETWORK_TIMEOUT, are retried but stop here.
        if (failureCode !in STARTUP_POLICY_TRANSPORT_FAILURES) return false
        if (expectedAppVersion != 689 || userId <= 0L) return false

        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull() ?: return false
        val signed = signedPolicy ?: return false
        // Fields are read with optString, optInt and optLong, so a missing field reads as empty or
        // 0 and cannot match a positive user id or a real stage.
        val sameBinding = signed.optString("stage") == stage &&
            signed.optInt("schema_version") == schemaVersion &&
            signed.optInt("expected_app_version_code") == expectedAppVersion &&
            signed.optLong("user_id") == userId &&
            signed.optString("installation_id") == descriptor.installationId

        if (!sameBinding) return false
        // Reported at 99 with code FIX10_<label>_CACHED_NETWORK_FALLBACK, for example
        // FIX10_FIX19_CACHED_NETWORK_FALLBACK; the detail names the policy and the failure code.
        phaseStep(app, emit, 99, "Mạng policy tạm thời; dùng bản đã xác minh trên thiết bị", "$policyCode · $failureCode · same user/install", "FIX10_${policyCode}_CACHED_NETWORK_FALLBACK")
        return true
    }

    /**
     * Non-terminal step: the stored record and the emitted Progress both carry terminal and ready
     * as false, so a run stopped midway leaves a record that canUseWarmReady rejects. Percent is
     * clamped to 0..100.
     */
    private suspend fun phaseStep(app: Context, emit: suspend (Progress) -> Unit, percent: Int, title: String, detail: String = "", code: String = "") {
        val progress = Progress(percent.coerceIn(0, 100), title, detail, code = code)
        writeStatus(app, progress)
        emit(progress)
    }

    /**
     * Passed to emit and copied field by field into the status record by writeStatus. terminal
     * marks the last report of a run, and ready is true only on the two success paths.
     */
    data class Progress(
        val percent: Int,
        val title: String,
        val detail: String = "",
        val terminal: Boolean = false,
        val ready: Boolean = false,
        val authRequired: Boolean = false,
        val code: String = ""
    )

    /**
     * completed is true in every Result built here, including failures; ready tells whether the
     * run succeeded, and code carries the failure or ready code.
     */
    data class Result(
        val completed: Boolean,
        val ready: Boolean,
        val authRequired: Boolean,
        val code: String
    )

    /**
     * Outcome of one gate attempt: failure is null when the gate passed, and gateLabel names the
     * gate in the failure title.
     */
    private data class SyncPolicyPhase(val failure: Result?, val gateLabel: String)

    /**
     * Returns the parsed JSON body whatever the HTTP status. Otherwise it returns a made-up object
     * with ok=false: error empty_response for a blank body, or network_error for any thrown
     * failure, including a body that is not valid JSON.
     */
    private fun fetchBootstrap(base: String, cookie: String, installationId: String): JSONObject {
        /**
         * installation_id is added as an encoded query parameter, so the id needs no escaping
         * here.
         */
        val url = "$base/api/pos_offline_bootstrap_fix16.php"
            .toHttpUrl().newBuilder().addQueryParameter("installation_id", installationId).build()
        val req = Request.Builder()
            .url(url).get().header("Cookie", cookie).header("Accept", "application/json")
            .header("X-LK24H-App-Version", "689")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1").build()
        /**
         * use closes the response once the body has been read.
         */
        return runCatching { getClient().newCall(req).execute().use { r -> val s = r.body?.string().orEmpty(); if (s.isBlank()) JSONObject().put("ok", false).put("error", "empty_response") else JSONObject(s) } }
            .getOrElse { JSONObject().put("ok", false).put("error", "network_error") }
    }

    /**
     * Overwrites the single status record under the same key on every call. Any storage error is
     * swallowed, so progress reporting goes on even when the record cannot be written. Both
     * enabled flags are always written as false.
     */
    private fun writeStatus(context: Context, progress: Progress) {
        runCatching {
            PosOfflineSecureDatabaseR617A3.putSecureJson(
                context,
                "fix16.provisioning.status",
                JSONObject()
                    .put("release", "YOREN_POS_OFFLINE_FIX16_UNIFIED_STARTUP_PROVISIONING")
                    .put("stage", "R617-FIX16")
                    .put("schema_version", SCHEMA_VERSION)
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

    /**
     * Runs the POS import policy stages in a fixed order, stopping at the first stage that fails.
     * Progress stays at 99 for every step and every failure.
     */
    // Each policy stage refreshes from the server; on failure a cached verified policy may still be
    // accepted. Returns null once every stage passes, otherwise the failing stage's outcome.
    suspend fun verifyPosImportFoundation(
        app: Context,
        userId: Long,
        emit: suspend (Progress) -> Unit
    ): Result? {
        // Title used for every policy failure whose code looks like an auth failure.
        val authMessage = "Phiên đăng nhập cần xác thực lại"

        phaseStep(app, emit, 99, "Đang xác minh POS Offline cục bộ")

        // Stages run strictly in order from Fix31 to Fix37. Each refresh failure goes through the
        // same cached fallback as the sync gates, and a failure builds a terminal 99% record whose
        // detail and code are the refresh code.
        val r31 = UserPosOfflineWritePolicyR617Fix31.refresh(app)
        if (!r31.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r31.code, UserPosOfflineWritePolicyR617Fix31.verifiedPolicy(app, userId), "R617-FIX31", 31, EXPECTED_APP_VERSION_CODE, "FIX31", emit)) {
            val auth = r31.code.contains("AUTH_REQUIRED", true) || r31.code.contains("UNAUTHORIZED", true)
            val progress = Progress(
                99,
                if (auth) authMessage else "Không thể xác minh chính sách POS Offline",
                r31.code,
                true,
                false,
                auth,
                r31.code
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, auth, progress.code)
        }

        val r32 = UserPosOfflineUiPolicyR617Fix32.refresh(app)
        if (!r32.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r32.code, UserPosOfflineUiPolicyR617Fix32.verifiedPolicy(app, userId), "R617-FIX32", 32, EXPECTED_APP_VERSION_CODE, "FIX32", emit)) {
            val auth = r32.code.contains("AUTH_REQUIRED", true) || r32.code.contains("UNAUTHORIZED", true)
            val progress = Progress(
                99,
                if (auth) authMessage else "Không thể xác minh giao diện POS Offline",
                r32.code,
                true,
                false,
                auth,
                r32.code
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, auth, progress.code)
        }

        phaseStep(app, emit, 99, "Đang hợp nhất đơn POS local vào lịch sử lâu dài")
        val r33 = UserPosLocalHistoryPolicyR617Fix33.refresh(app)
        if (!r33.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r33.code, UserPosLocalHistoryPolicyR617Fix33.verifiedPolicy(app, userId), "R617-FIX33", 33, EXPECTED_APP_VERSION_CODE, "FIX33", emit)) {
            val auth = r33.code.contains("AUTH_REQUIRED", true) || r33.code.contains("UNAUTHORIZED", true)
            val progress = Progress(
                99,
                if (auth) authMessage else "Không thể xác minh lịch sử POS local",
                r33.code,
                true,
                false,
                auth,
                r33.code
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, auth, progress.code)
        }
        // The history backfill runs only after Fix33 passes. An exception becomes the failure,
        // with its message as the code, or FIX33_BACKFILL_FAILED when the message is null, and it
        // is never treated as auth.
        val backfill = runCatching { UserLocalDataCoreR617Fix18.ensurePosOfflineHistoryBackfill(app, userId) }
        backfill.exceptionOrNull()?.let { error ->
            val progress = Progress(
                99,
                "Không thể hợp nhất lịch sử POS local",
                error.message ?: "FIX33_BACKFILL_FAILED",
                true,
                false,
                false,
                error.message ?: "FIX33_BACKFILL_FAILED"
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, false, progress.code)
        }

        phaseStep(app, emit, 99, "Đang chuẩn bị hợp đồng nhập đơn POS lên server")
        val r34 = UserPosServerImportPolicyR617Fix34.refresh(app)
        if (!r34.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r34.code, UserPosServerImportPolicyR617Fix34.verifiedPolicy(app, userId), "R617-FIX34", 34, EXPECTED_APP_VERSION_CODE, "FIX34", emit)) {
            val auth = r34.code.contains("AUTH_REQUIRED", true) || r34.code.contains("UNAUTHORIZED", true)
            val progress = Progress(
                99,
                if (auth) authMessage else "Không thể xác minh hợp đồng nhập POS",
                r34.code,
                true,
                false,
                auth,
                r34.code
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, auth, progress.code)
        }
        // Handled like the history backfill but runs after Fix34, with FIX34_BACKFILL_FAILED as
        // the fallback code.
        val serverBackfill = runCatching { UserLocalDataCoreR617Fix18.ensurePosServerImportEnvelopeBackfill(app, userId) }
        serverBackfill.exceptionOrNull()?.let { error ->
            val progress = Progress(
                99,
                "Không thể chuẩn bị dữ liệu nhập POS",
                error.message ?: "FIX34_BACKFILL_FAILED",
                true,
                false,
                false,
                error.message ?: "FIX34_BACKFILL_FAILED"
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, false, progress.code)
        }

        phaseStep(app, emit, 99, "Đang xác minh transport nhập POS an toàn")
        val r35 = UserPosImportTransportPolicyR617Fix35.refresh(app)
        if (!r35.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r35.code, UserPosImportTransportPolicyR617Fix35.verifiedPolicy(app, userId), "R617-FIX35", 35, EXPECTED_APP_VERSION_CODE, "FIX35", emit)) {
            val auth = r35.code.contains("AUTH_REQUIRED", true) || r35.code.contains("UNAUTHORIZED", true)
            val progress = Progress(
                99,
                if (auth) authMessage else "Không thể xác minh transport nhập POS",
                r35.code,
                true,
                false,
                auth,
                r35.code
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, auth, progress.code)
        }
        UserLocalDataCoreR617Fix18.posImportTransportStats(app, userId)
        // inspectNext checks the next queued import entry. A non-ok result fails the run with its
        // code and no auth flag, and the cached-policy fallback does not apply to it.
        val inspect = UserPosImportTransportR617Fix35.inspectNext(app, userId)
        if (!inspect.ok) {
            val progress = Progress(
                99,
                "Không thể kiểm tra hàng đợi nhập POS",
                inspect.code,
                true,
                false,
                false,
                inspect.code
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, false, progress.code)
        }

        phaseStep(app, emit, 99, "Đang xác minh sandbox kiểm thử nhập POS")
        val r36 = UserPosImportSandboxPolicyR617Fix36.refresh(app)
        if (!r36.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r36.code, UserPosImportSandboxPolicyR617Fix36.verifiedPolicy(app, userId), "R617-FIX36", 36, EXPECTED_APP_VERSION_CODE, "FIX36", emit)) {
            val auth = r36.code.contains("AUTH_REQUIRED", true) || r36.code.contains("UNAUTHORIZED", true)
            val progress = Progress(
                99,
                if (auth) authMessage else "Không thể xác minh sandbox nhập POS",
                r36.code,
                true,
                false,
                auth,
                r36.code
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, auth, progress.code)
        }
        UserLocalDataCoreR617Fix18.posImportDryRunStats(app, userId)

        phaseStep(app, emit, 99, "Đang xác minh harness chứng nhận dry-run POS")
        val r37 = UserPosImportCertificationPolicyR617Fix37.refresh(app)
        if (!r37.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r37.code, UserPosImportCertificationPolicyR617Fix37.verifiedPolicy(app, userId), "R617-FIX37", 37, EXPECTED_APP_VERSION_CODE, "FIX37", emit)) {
            val auth = r37.code.contains("AUTH_REQUIRED", true) || r37.code.contains("UNAUTHORIZED", true)
            val progress = Progress(
                99,
                if (auth) authMessage else "Không thể xác minh harness chứng nhận POS",
                r37.code,
                true,
                false,
                auth,
                r37.code
            )
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, auth, progress.code)
        }
        UserLocalDataCoreR617Fix18.posImportCertificationStats(app, userId)

        // null tells retryNullablePolicyPhase and runProvisioning that every import stage passed.
        return null
    }

    /**
     * Broader than the fallback set: besides the listed codes, any code ending in
     * _NETWORK_TIMEOUT, _NETWORK_TLS, _NETWORK_IO, _NETWORK_ERROR or _HTTP_0 is retried.
     * FIX35_NETWORK_IO, for example, is retried but cannot use the cached policy.
     */
    private fun isStartupTransportFailure(code: String): Boolean =
        code in STARTUP_POLICY_TRANSPORT_FAILURES ||
            code.endsWith("_NETWORK_TIMEOUT") ||
            code.endsWith("_NETWORK_TLS") ||
            code.endsWith("_NETWORK_IO") ||
            code.endsWith("_NETWORK_ERROR") ||
            code.endsWith("_HTTP_0")

    // Runs the phase up to three times while it fails with a transport error, backing off between attempts.
    private suspend fun retryNullablePolicyPhase(
        block: suspend () -> Result?,
    ): Result? {
        // At most three attempts. A transport failure waits 700 ms after attempt 1 and 2000 ms
        // after attempt 2, so the worst case adds 2.7 s of waiting. A null result or a
        // non-transport failure returns at once.
        var last = block()
        var attempt = 1
        while (last != null && isStartupTransportFailure(last.code) && attempt < 3) {
            delay(when (attempt) {
                1 -> 700L
                else -> 2000L
            })
            attempt += 1
            last = block()
        }
        return last
    }

    /**
     * Applies the retry rule of retryNullablePolicyPhase to one sync gate, and returns the last
     * attempt's outcome whether or not it passed.
     */
    private suspend fun retrySyncPolicyPhase(
        block: suspend () -> SyncPolicyPhase,
    ): SyncPolicyPhase {
        var last = block()
        var attempt = 1
        while (last.failure != null && isStartupTransportFailure(last.failure.code) && attempt < 3) {
            delay(when (attempt) {
                1 -> 700L
                else -> 2000L
            })
            attempt += 1
            last = block()
        }
        return last
    }

    /**
     * True only when every check passes; any exception inside, including from head or the secure
     * read, gives false. It compares the earlier status snapshot, the local bundle head and the
     * verified lease shadow against the ids from this run's bootstrap.
     */
    private fun canUseWarmReady(
        context: Context,
        userId: Long,
        installationId: String,
        storeId: Long,
        salePointId: Long,
    ): Boolean {
        return runCatching {
            // return false inside runCatching returns from canUseWarmReady directly, because
            // runCatching is inline.
            val lastState = startupStatus ?: return false
            if (!(
                    lastState.optBoolean("ready", false) &&
                        lastState.optInt("schema_version", 0) == 16 &&
                        lastState.optString("stage") == "R617-FIX16"
                    )
            ) return false
            // The bundle head must be ready for this user, with an active bundle and a fingerprint
            // of exactly 64 lowercase hex characters; uppercase hex fails the regex.
            val head = UserLocalDataCoreR617Fix18.head(context, userId)
            if (!(
                    head.ready && head.userId == userId &&
                        head.activeBundleId.isNotBlank() && head.bundleFingerprint.matches(Regex("[0-9a-f]{64}"))
                    )
            ) return false
            val verified = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow") ?: return false
            if (!(
                    verified.optBoolean("cryptographically_verified", false) &&
                        verified.optBoolean("shadow_only", false)
                    )
            ) return false
            // A missing business_write_allowed defaults to true and also rejects the warm path, so
            // the key must be present and false.
            if (verified.optBoolean("business_write_allowed", true)) return false
            val payload = verified.optJSONObject("verified_payload") ?: return false
            // The payload must match this run's installation, user, store and sale point exactly.
            // Missing ids read as 0 on both sides, so a store or sale point id missing from both
            // the payload and the bootstrap still compares equal.
            payload.optString("installation_id") == installationId &&
                payload.optLong("user_id", 0L) == userId &&
                payload.optLong("store_id", 0L) == storeId &&
                payload.optLong("sale_point_id", 0L) == salePointId &&
                payload.optInt("issued_for_app_version", 0) == 670
        }.getOrDefault(false)
    }
}
