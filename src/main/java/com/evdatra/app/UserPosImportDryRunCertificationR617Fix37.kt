/*
 * Runs a one-shot server dry-run certification for a user's next POS import candidate and saves a
 * report of the signed answers locally. runManual drives the sequence. It checks the policies and
 * the network, loads the candidate and its import envelope, and snapshots a local guard. It then
 * posts the same request three times (baseline, replay, and a retry after a post whose answer is
 * dropped), followed by one altered request. Each observed post goes through postObserved, which
 * calls post, checks the root flags, verifies the signature and binds the receipt to the envelope.
 * The shared running flag lets one run proceed at a time, and both the pass path and the fail path
 * try to save a report from buildReport.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * R617-FIX37
 * Positive and negative dry-run certification only.
 *
 * It verifies the server's dry-run behaviour:
 * - positive candidate returns VALID or exact replay;
 * - exact replay and discarded-response retry do not change the classification;
 * - a one minor unit change to the order total is rejected;
 * - the local import state is unchanged and no business write is reported.
 */
object UserPosImportDryRunCertificationR617Fix37 {

    const val RELEASE = "YOREN_APP_POS_IMPORT_DRY_RUN_CERTIFICATION_R617_FIX37"
    /**
     * Written as the contract field of every report that buildReport produces, whether the run
     * passed or failed.
     */
    const val REPORT_CONTRACT = "yoren.pos.import.certification.report.fix37.v1"

    /**
     * Set by compareAndSet at the start of runManual and cleared in its outer finally, so a
     * concurrent second call returns ALREADY_RUNNING without posting anything.
     */
    private val running = AtomicBoolean(false)

    /**
     * Built on first use and shared by every post. Redirects are not followed, so a 3xx answer
     * reaches post as a non-2xx code and fails that step. The 45 second call timeout caps the
     * whole exchange, including the 30 second read.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Outcome handed to the caller, where code is either the pass code or the failure message. For
     * ALREADY_RUNNING every UUID field is empty, and for QUEUE_EMPTY only runUuid is set.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val runUuid: String = "",
        val operationUuid: String = "",
        val certifiedResult: String = ""
    )

    /**
     * One observed server answer, reduced to the signed payload fields that runManual compares
     * between steps and that stepJson copies into the report. wrapperJson keeps the whole signed
     * receipt as text.
     */
    data class Step(
        val name: String,
        val result: String,
        val resultCode: String,
        val receiptId: String,
        val serverDeviceId: Long,
        val serverEpoch: Long,
        val wrapperJson: String,
        val payloadSha256: String,
        val signingKeyId: String,
        val responseDiscarded: Boolean = false
    )

    /**
     * Runs on the IO dispatcher because post makes blocking OkHttp calls. The inner try turns
     * every failure, including the coded exceptions thrown below, into a Result with ok false. The
     * outer finally releases running on every exit, including the early queue-empty return.
     */
    suspend fun runManual(context: Context, userId: Long): Result = withContext(Dispatchers.IO) {
        if (!running.compareAndSet(false, true)) {
            return@withContext Result(false, "FIX37_CERTIFICATION_ALREADY_RUNNING")
        }
        try {
            val app = context.applicationContext
            // Created before any check so that failures and the empty-queue result can still be
            // tied to this run.
            val runUuid = UUID.randomUUID().toString()
                .lowercase(Locale.ROOT)
            val steps = JSONArray()
            var operationUuid = ""
            // Stays null until the guard is read further down. The fail path writes a report only
            // when both operationUuid and before are set, so a failure before that read saves
            // nothing.
            var before: UserLocalDataCoreR617Fix18.PosImportCertificationGuard? = null
            return@withContext try {
                if (userId <= 0L) throw IllegalArgumentException("FIX37_USER_INVALID")
                // A null from either policy lookup stops the run before any local import data is
                // read or any request is sent.
                UserPosImportCertificationPolicyR617Fix37.verifiedPolicy(app, userId)
                    ?: throw IllegalStateException("FIX37_POLICY_NOT_READY")
                UserPosImportSandboxPolicyR617Fix36.verifiedRecord(app, userId)
                    ?: throw IllegalStateException("FIX37_FIX36_POLICY_NOT_READY")
                if (!YorenLoginFirstR617Fix17.isNetworkAvailable(app))
                    throw IllegalStateException("FIX37_NETWORK_REQUIRED")

                // The current time is passed in seconds. A null candidate ends the run with
                // QUEUE_EMPTY instead of throwing, so no failure report is written.
                val candidate = UserLocalDataCoreR617Fix18.nextPosImportCandidate(
                    app, userId, System.currentTimeMillis() / 1000L
                ) ?: return@withContext Result(false, "FIX37_CERTIFICATION_QUEUE_EMPTY", runUuid)

                operationUuid = candidate.operationUuid
                val envelope = UserLocalDataCoreR617Fix18
                    .posServerImportEnvelope(app, userId, operationUuid)
                    ?: throw IllegalStateException("FIX37_IMPORT_ENVELOPE_MISSING")
                UserPosServerImportContractR617Fix34.validateImportEnvelope(envelope)
                // The hash is compared case-insensitively. This ties the envelope that will be
                // posted to the exact candidate that was queued.
                if (!envelope.optString("import_envelope_sha256").equals(
                        candidate.importEnvelopeSha256, true
                    )
                ) throw IllegalStateException("FIX37_IMPORT_HASH_MISMATCH")

                // Snapshot of the local import, ack and receipt counters, compared later to prove
                // that the server calls left local state untouched.
                before = UserLocalDataCoreR617Fix18
                    .posImportCertificationGuard(app, userId, operationUuid)

                // One UUID is shared by the baseline, the replay and the retry so the server sees
                // the same request each time, and validateReceipt requires it to be echoed back.
                val requestUuid = UUID.randomUUID().toString()
                    .lowercase(Locale.ROOT)
                // Serialised once, so all three posts send byte-identical bodies.
                val requestJson = buildRequest(requestUuid, envelope).toString()

                val baseline = postObserved(
                    app, userId, envelope, requestUuid, requestJson,
                    "BASELINE_SIGNED_VALIDATION", expectSuccess = true
                )
                steps.put(baseline.stepJson())
                if (baseline.result !in setOf("VALID", "REPLAY_EXACT"))
                    throw IllegalStateException("FIX37_BASELINE_NOT_POSITIVE")

                val replay = postObserved(
                    app, userId, envelope, requestUuid, requestJson,
                    "EXACT_REPLAY_SAME_REQUEST", expectSuccess = true
                )
                steps.put(replay.stepJson())
                // Only the result and the server device id must match the baseline. Receipt id and
                // server time may differ and are just recorded in the steps.
                if (replay.result != baseline.result ||
                    replay.serverDeviceId != baseline.serverDeviceId
                ) throw IllegalStateException(
                    "FIX37_EXACT_REPLAY_CLASSIFICATION_CHANGED"
                )

                // Sends the same body and closes the response unread, as if the answer had been
                // lost. The following retry must still classify the request as the baseline did.
                postDiscard(app, userId, requestJson)
                val lostRetry = postObserved(
                    app, userId, envelope, requestUuid, requestJson,
                    "LOST_RESPONSE_RETRY_SAME_REQUEST", expectSuccess = true
                )
                steps.put(lostRetry.stepJson())
                if (lostRetry.result != baseline.result ||
                    lostRetry.serverDeviceId != baseline.serverDeviceId
                ) throw IllegalStateException("FIX37_LOST_RESPONSE_RETRY_CHANGED")

                // Reparsing makes a deep copy, so the original envelope stays intact for the
                // report. For example, total_minor 1999 becomes 2000 while the stored
                // import_envelope_sha256 is left unchanged, so the server should reject it. At
                // Long.MAX_VALUE addExact throws ArithmeticException, which ends up in the catch
                // block.
                val tampered = JSONObject(envelope.toString())
                val tamperedOrder = tampered.getJSONObject("order")
                tamperedOrder.put(
                    "total_minor",
                    Math.addExact(tamperedOrder.getLong("total_minor"), 1L)
                )
                // A fresh UUID makes the server treat the altered body as a distinct request
                // rather than a replay of the first one.
                val tamperUuid = UUID.randomUUID().toString()
                    .lowercase(Locale.ROOT)
                val tamperRequest = buildRequest(tamperUuid, tampered).toString()
                // Because postObserved throws whenever the root ok is false, the rejection has to
                // arrive as a signed REJECT receipt inside an ok response.
                val tamper = postObserved(
                    app, userId, tampered, tamperUuid, tamperRequest,
                    "TAMPER_HASH_REJECT", expectSuccess = false
                )
                steps.put(tamper.stepJson())
                if (tamper.result != "REJECT")
                    throw IllegalStateException("FIX37_TAMPER_NOT_REJECTED")

                val after = UserLocalDataCoreR617Fix18.posImportCertificationGuard(
                    app, userId, operationUuid
                )
                // Compared with equals, so any change between the two snapshots fails the run even
                // though every server step passed.
                if (before != after)
                    throw IllegalStateException("FIX37_LOCAL_AUTHORITY_STATE_CHANGED")

                // The run is certified with the baseline's result and device id, which the replay
                // and the retry have already been shown to match.
                val report = buildReport(
                    runUuid, userId, candidate, envelope, before, after,
                    steps, pass = true, certifiedResult = baseline.result,
                    serverDeviceId = baseline.serverDeviceId, error = ""
                )
                UserLocalDataCoreR617Fix18.savePosImportCertificationRun(
                    app, userId, report
                )
                Result(
                    true, "FIX37_CERTIFICATION_PASS", runUuid,
                    operationUuid, baseline.result
                )
            } catch (e: Throwable) {
                // The exception message becomes the Result code, for example
                // FIX37_TAMPER_NOT_REJECTED. A message-less exception falls back to the generic
                // code.
                val error = e.message ?: "FIX37_CERTIFICATION_FAILED"
                // Best-effort read: a failure here yields null instead of replacing the original
                // error.
                val after = runCatching {
                    if (operationUuid.isBlank()) null
                    else UserLocalDataCoreR617Fix18.posImportCertificationGuard(
                        app, userId, operationUuid
                    )
                }.getOrNull()
                // Any exception while rebuilding or saving the failure report is swallowed, so the
                // caller still receives the original error.
                runCatching {
                    if (operationUuid.isNotBlank() && before != null) {
                        // The candidate is read again here and kept only while it is still this
                        // run's operation, so it may be null. buildReport then takes identity
                        // fields from the envelope.
                        val candidate = UserLocalDataCoreR617Fix18
                            .nextPosImportCandidate(
                                app, userId, System.currentTimeMillis() / 1000L
                            )?.takeIf { it.operationUuid == operationUuid }
                        val envelope = UserLocalDataCoreR617Fix18
                            .posServerImportEnvelope(
                                app, userId, operationUuid
                            )
                        // Without an envelope, buildReport would have no identity fields to fall
                        // back on, so no failure report is saved.
                        if (envelope != null) {
                            val report = buildReport(
                                runUuid, userId, candidate, envelope,
                                before, after, steps, pass = false,
                                certifiedResult = "", serverDeviceId = 0L,
                                error = error
                            )
                            UserLocalDataCoreR617Fix18
                                .savePosImportCertificationRun(
                                    app, userId, report
                                )
                        }
                    }
                }
                Result(false, error, runUuid, operationUuid)
            }
        } finally {
            running.set(false)
        }
    }

    /**
     * Wraps the envelope as a nested object under a fixed request contract. The request UUID set
     * here is the one validateReceipt expects to see echoed in the receipt.
     */
    private fun buildRequest(
        requestUuid: String,
        envelope: JSONObject
    ): JSONObject = JSONObject()
        .put("contract", "yoren.pos.import.dry_run.request.fix36.v1")
        .put("stage", "R617-FIX36")
        .put("schema_version", 36)
        .put("dry_run_request_uuid", requestUuid)
        .put("import_envelope", envelope)

    private fun postObserved(
        context: Context,
        userId: Long,
        envelope: JSONObject,
        requestUuid: String,
        requestJson: String,
        name: String,
        expectSuccess: Boolean
    ): Step {
        // The sandbox record is read again for every post, and its csrf value is sent in the
        // request header.
        val record = UserPosImportSandboxPolicyR617Fix36.verifiedRecord(
            context, userId
        ) ?: throw IllegalStateException("FIX37_FIX36_RECORD_MISSING")
        val root = post(context, record, requestJson, returnBody = true)
            ?: throw IllegalStateException("FIX37_RESPONSE_MISSING")
        // A server error string is uppercased into the thrown code. For example, invalid_request
        // becomes FIX37_INVALID_REQUEST, and a missing error field becomes FIX37_FAILED.
        if (!root.optBoolean("ok")) {
            val code = root.optString("error", "FAILED").uppercase(Locale.ROOT)
            throw IllegalStateException("FIX37_$code")
        }
        // The root flags are checked before the receipt is touched, so an answer that claims write
        // capability fails even if its receipt is well formed.
        checkSafeRoot(root)
        val wrapper = root.optJSONObject("receipt")
            ?: throw IllegalStateException("FIX37_RECEIPT_MISSING")
        val payload = UserPosImportSandboxPolicyR617Fix36.verifySigned(
            context, wrapper
        )
        validateReceipt(
            payload, envelope, userId, requestUuid, expectSuccess
        )
        // Taken from the wrapper rather than the payload and lowercased first, so an uppercase hex
        // hash passes, while any length other than 64 fails.
        val payloadHash = wrapper.optString("payload_hash").lowercase(Locale.ROOT)
        if (!Regex("[0-9a-f]{64}").matches(payloadHash))
            throw IllegalStateException("FIX37_RECEIPT_HASH_INVALID")
        // The opt getters turn missing fields into empty strings or 0. Positive steps have already
        // been checked in validateReceipt to carry a device id above zero.
        return Step(
            name = name,
            result = payload.optString("result"),
            resultCode = payload.optString("result_code"),
            receiptId = payload.optString("receipt_id"),
            serverDeviceId = payload.optLong("server_device_id"),
            serverEpoch = payload.optLong("server_time_epoch"),
            wrapperJson = wrapper.toString(),
            payloadSha256 = payloadHash,
            signingKeyId = wrapper.optJSONObject("signing_key")
                ?.optString("key_id").orEmpty()
        )
    }

    /**
     * Reads the same sandbox record as postObserved but ignores the answer entirely. Only HTTP or
     * auth failures inside post can make this step fail.
     */
    private fun postDiscard(
        context: Context,
        userId: Long,
        requestJson: String
    ) {
        val record = UserPosImportSandboxPolicyR617Fix36.verifiedRecord(
            context, userId
        ) ?: throw IllegalStateException("FIX37_FIX36_RECORD_MISSING")
        post(context, record, requestJson, returnBody = false)
    }

    private fun post(
        context: Context,
        record: JSONObject,
        requestJson: String,
        returnBody: Boolean
    ): JSONObject? {
        // Trailing slashes are trimmed so the cookie lookup and the endpoint URL use the same base
        // with no doubled slash.
        val base = AppConfig.BASE_URL.trimEnd('/')
        val cookie = CookieManager.getInstance().getCookie(base)
            .orEmpty().trim()
        // Fails before any network call when the WebView cookie store holds no session for the
        // base URL.
        if (cookie.isBlank()) throw IllegalStateException("FIX37_AUTH_REQUIRED")
        val request = Request.Builder()
            .url("$base/api/app_local_pos_import_sandbox_fix36.php")
            .post(
                requestJson.toRequestBody(
                    "application/json; charset=utf-8".toMediaType()
                )
            )
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("X-CSRF-Token", record.optString("csrf"))
            .header("X-LK24H-App-Version", "689")
            .header(
                "X-Yoren-Pos-Offline-Contract",
                "YOREN_POS_OFFLINE_CONTRACT_V1"
            )
            .build()
        // use closes the response on every path. A non-2xx status throws with its number, for
        // example FIX37_HTTP_403.
        http.newCall(request).execute().use { response ->
            if (response.code !in 200..299)
                throw IllegalStateException("FIX37_HTTP_${response.code}")
            // For the discard post, the body is closed without being read and null is returned.
            if (!returnBody) {
                response.body?.close()
                return null
            }
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) throw IllegalStateException("FIX37_EMPTY_RESPONSE")
            // The JSONObject constructor throws when the body is not a JSON object, for example
            // when it is an array or HTML. That exception fails the step.
            return JSONObject(body)
        }
    }

    /**
     * The defaults are chosen so that a missing flag counts as unsafe. A missing write or dispatch
     * flag reads as true, and a missing post_endpoint_installed reads as false.
     */
    private fun checkSafeRoot(root: JSONObject) {
        if (root.optBoolean("server_business_write_enabled", true) ||
            root.optBoolean("production_import_enabled", true) ||
            !root.optBoolean("post_endpoint_installed", false) ||
            root.optString("post_mode") != "DRY_RUN_ONLY" ||
            root.optBoolean("business_write_performed", true) ||
            root.optBoolean("automatic_dispatch_enabled", true) ||
            root.optBoolean("transport_armed", true)
        ) throw IllegalStateException("FIX37_UNSAFE_RESPONSE_FLAGS")
    }

    /**
     * Checks a signed payload against the posted envelope and the expected outcome, throwing a
     * distinct code for each kind of mismatch.
     */
    private fun validateReceipt(
        payload: JSONObject,
        envelope: JSONObject,
        userId: Long,
        requestUuid: String,
        expectSuccess: Boolean
    ) {
        val allowed = setOf(
            "contract", "stage", "schema_version", "receipt_id",
            "dry_run_request_uuid", "user_id", "installation_id",
            "server_device_id", "store_id",
            "operation_uuid", "client_request_uuid", "device_sequence",
            "import_envelope_sha256", "result", "result_code",
            "server_time_epoch", "existing_order",
            "catalog_stale_reasons", "dry_run_only",
            "business_write_performed", "production_import_performed"
        )
        // Requires exactly this key set, so one extra or one missing key fails the receipt.
        if (payload.keys().asSequence().toSet() != allowed)
            throw IllegalStateException("FIX37_RECEIPT_FIELDS")
        if (payload.optString("contract") !=
            "yoren.pos.import.dry_run.receipt.fix36.v1" ||
            payload.optString("stage") != "R617-FIX36" ||
            payload.optInt("schema_version") != 36
        ) throw IllegalStateException("FIX37_RECEIPT_CONTRACT")
        val identity = envelope.optJSONObject("identity")
            ?: throw IllegalStateException("FIX37_IDENTITY_MISSING")
        val ordering = envelope.optJSONObject("ordering")
            ?: throw IllegalStateException("FIX37_ORDERING_MISSING")
        val idempotency = envelope.optJSONObject("idempotency")
            ?: throw IllegalStateException("FIX37_IDEMPOTENCY_MISSING")
        val order = envelope.optJSONObject("order")
            ?: throw IllegalStateException("FIX37_ORDER_MISSING")
        // operation_uuid is matched against the envelope's idempotency offline_origin_uuid, not a
        // field of the same name. Only the envelope hash is compared case-insensitively.
        if (payload.optString("dry_run_request_uuid") != requestUuid ||
            payload.optLong("user_id") != userId ||
            payload.optString("installation_id") !=
            identity.optString("installation_id") ||
            payload.optLong("store_id") != order.optLong("store_id") ||
            payload.optString("operation_uuid") !=
            idempotency.optString("offline_origin_uuid") ||
            payload.optString("client_request_uuid") !=
            idempotency.optString("client_request_uuid") ||
            payload.optLong("device_sequence") !=
            ordering.optLong("device_sequence") ||
            !payload.optString("import_envelope_sha256")
                .equals(
                    envelope.optString("import_envelope_sha256"),
                    true
                )
        ) throw IllegalStateException("FIX37_RECEIPT_BINDING")
        // A missing business_write_performed or production_import_performed reads as true and
        // fails, and dry_run_only must be present and true.
        if (payload.optString("result_code").isBlank() ||
            payload.optLong("server_time_epoch") <= 0L ||
            !payload.optBoolean("dry_run_only") ||
            payload.optBoolean("business_write_performed", true) ||
            payload.optBoolean("production_import_performed", true)
        ) throw IllegalStateException("FIX37_RECEIPT_SAFETY")
        // Positive steps also require a device id above zero, which the replay and retry
        // comparisons then rely on.
        if (expectSuccess) {
            if (payload.optString("result") !in setOf(
                    "VALID", "REPLAY_EXACT"
                ) ||
                payload.optLong("server_device_id") <= 0L
            ) throw IllegalStateException("FIX37_POSITIVE_RECEIPT_INVALID")
        } else if (payload.optString("result") != "REJECT") {
            throw IllegalStateException("FIX37_NEGATIVE_RECEIPT_INVALID")
        }
    }

    /**
     * The wrapper text is parsed again so the report nests the signed receipt as an object instead
     * of an escaped string.
     */
    private fun Step.stepJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("result", result)
        .put("result_code", resultCode)
        .put("receipt_id", receiptId)
        .put("server_device_id", serverDeviceId)
        .put("server_time_epoch", serverEpoch)
        .put("payload_sha256", payloadSha256)
        .put("signing_key_id", signingKeyId)
        .put("response_discarded", responseDiscarded)
        .put("signed_receipt_wrapper", JSONObject(wrapperJson))

    /**
     * Returns JSONObject.NULL for a null guard, so the report still contains before_guard or
     * after_guard, with a JSON null value.
     */
    private fun guardJson(
        guard: UserLocalDataCoreR617Fix18.PosImportCertificationGuard?
    ): Any = if (guard == null) JSONObject.NULL else JSONObject()
        .put("import_state", guard.importState)
        .put("ack_state", guard.ackState)
        .put("dry_run_state", guard.dryRunState)
        .put(
            "import_envelope_sha256",
            guard.importEnvelopeSha256
        )
        .put(
            "durable_history_rows",
            guard.durableHistoryRows
        )
        .put(
            "production_ack_receipts",
            guard.productionAckReceipts
        )
        .put(
            "dry_run_receipts",
            guard.dryRunReceipts
        )

    /**
     * Identity fields prefer the candidate and fall back to the envelope when the fail path found
     * no matching candidate. The error is cut to 300 characters, and the four write flags are
     * always written as false.
     */
    private fun buildReport(
        runUuid: String,
        userId: Long,
        candidate: UserPosImportTransportR617Fix35.Candidate?,
        envelope: JSONObject,
        before: UserLocalDataCoreR617Fix18.PosImportCertificationGuard?,
        after: UserLocalDataCoreR617Fix18.PosImportCertificationGuard?,
        steps: JSONArray,
        pass: Boolean,
        certifiedResult: String,
        serverDeviceId: Long,
        error: String
    ): JSONObject = JSONObject()
        .put("contract", REPORT_CONTRACT)
        .put("stage", "R617-FIX37")
        .put("schema_version", 37)
        .put("run_uuid", runUuid)
        .put("user_id", userId)
        .put(
            "operation_uuid",
            candidate?.operationUuid
                ?: envelope.optJSONObject("idempotency")
                    ?.optString(
                        "offline_origin_uuid"
                    ).orEmpty()
        )
        .put(
            "installation_id",
            candidate?.installationId
                ?: envelope.optJSONObject("identity")
                    ?.optString("installation_id").orEmpty()
        )
        .put(
            "device_sequence",
            candidate?.deviceSequence
                ?: envelope.optJSONObject("ordering")
                    ?.optLong("device_sequence") ?: 0L
        )
        .put(
            "import_envelope_sha256",
            candidate?.importEnvelopeSha256
                ?: envelope.optString("import_envelope_sha256")
        )
        .put("result", if (pass) "PASS" else "FAIL")
        .put("positive_result", certifiedResult)
        .put("server_device_id", serverDeviceId)
        .put("steps", steps)
        .put("before_guard", guardJson(before))
        .put("after_guard", guardJson(after))
        .put("error", error.take(300))
        .put("server_business_write", false)
        .put("production_import", false)
        .put("authoritative_order_apply", false)
        .put("history_collapse", false)
        .put("completed_wall_ms", System.currentTimeMillis())
}
