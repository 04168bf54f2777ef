/*
 * Runs a synthetic regression suite on demand and keeps a sealed receipt of the latest run in the
 * secure store. Both summary and runSuite start the same way. They reject a non-positive user id,
 * fetch the verified payload from PosOfflineSnapshotStoreR617A5, and ask the policy object for
 * status using the payload's store_id and sale_point_id. runSuite then runs the kernel, validates
 * it, writes an envelope under LATEST_KEY, reads it back through latestReceipt and records an
 * event. latestReceipt is the only reader of that envelope, and it returns null when any check
 * fails.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object UserPosAutomatedRegressionR617Fix64 {
    const val STAGE = "R617-FIX64"
    const val CONTRACT = "yoren.pos.automated_regression_runtime.fix64.v1"
    const val RELEASE = "YOREN_APP_POS_AUTOMATED_REGRESSION_RUNTIME_R617_FIX64"
    /**
     * runSuite writes to this key and latestReceipt reads from it, so every run addresses the same
     * single envelope.
     */
    private const val LATEST_KEY = "fix64.regression.latest"

    /**
     * Returned by summary: the policy's readiness and code, plus the last receipt that passed
     * validation, or null.
     */
    data class Summary(
        val policyReady: Boolean,
        val code: String,
        val latest: LatestReceipt?
    ) {
        /**
         * When latest is null, the receipt fields fall back to an empty string or zero. The
         * capability flags, manual_only and the suite hash are literals here and are not read from
         * any state.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("ok", policyReady)
            .put("code", code)
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("contract", CONTRACT)
            .put("manual_only", true)
            .put("synthetic_fixture_only", true)
            .put("scenario_count", UserPosAutomatedRegressionPolicyR617Fix64.expectedScenarios.size)
            .put("suite_definition_sha256", "ab02922a42bd8d7a8e51894f2ff9c58210bafd33d3e3bde992db1a3341f408a2")
            .put("latest_result_sha256", latest?.resultSha256 ?: "")
            .put("latest_passed", latest?.passedCount ?: 0)
            .put("latest_failed", latest?.failedCount ?: 0)
            .put("latest_ran_at_ms", latest?.ranAtMs ?: 0L)
            .put("production_business_data_read", false)
            .put("network_enabled", false)
            .put("server_upload_enabled", false)
            .put("remote_trigger_enabled", false)
            .put("business_database_write", false)
            .put("local_order_mutation", false)
            .put("queue_mutation", false)
            .put("retry_trigger", false)
            .put("production_import", false)
            .put("single_order_write_path", "FIX48_ONLY")
    }

    /**
     * Built only after every latestReceipt check passes, so both hashes are 64-character lowercase
     * hex and passedCount plus failedCount equals scenarioCount.
     */
    data class LatestReceipt(
        val resultSha256: String,
        val suiteDefinitionSha256: String,
        val scenarioCount: Int,
        val passedCount: Int,
        val failedCount: Int,
        val ranAtMs: Long
    )

    /**
     * On an aborted run only ok=false and a sanitized code are set, and the other fields keep
     * their zero or empty defaults.
     */
    data class RunResult(
        val ok: Boolean,
        val code: String,
        val resultSha256: String = "",
        val passedCount: Int = 0,
        val failedCount: Int = 0,
        val runtimeMs: Long = 0L
    )

    /**
     * Reports status without running the suite. An invalid user returns no receipt, but a missing
     * payload still attaches latestReceipt so that a past run stays visible.
     */
    fun summary(context: Context, userId: Long): Summary {
        if (userId <= 0L) return Summary(false, "FIX64_USER_INVALID", null)
        val app = context.applicationContext
        /**
         * optLong gives 0 for an absent store_id or sale_point_id, so in that case the policy
         * receives 0.
         */
        val a5 = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
            ?: return Summary(false, "FIX64_A5_PAYLOAD_REQUIRED", latestReceipt(app))
        val policy = UserPosAutomatedRegressionPolicyR617Fix64.status(
            app,
            userId,
            a5.optLong("store_id"),
            a5.optLong("sale_point_id")
        )
        return Summary(
            policyReady = policy.ready,
            code = policy.code,
            latest = latestReceipt(app)
        )
    }

    /**
     * Synchronized on the object so that two runs cannot interleave their write and read-back of
     * the LATEST_KEY envelope. Every require, check and error below throws inside runCatching, and
     * its message becomes the returned code after sanitize.
     */
    @Synchronized
    fun runSuite(context: Context, userId: Long): RunResult {
        return runCatching {
            require(userId > 0L) { "FIX64_USER_INVALID" }
            val app = context.applicationContext
            val a5 = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
                ?: error("FIX64_A5_PAYLOAD_REQUIRED")
            val policy = UserPosAutomatedRegressionPolicyR617Fix64.status(
                app,
                userId,
                a5.optLong("store_id"),
                a5.optLong("sale_point_id")
            )
            // A policy that is not ready aborts the run, and the policy's own code becomes the
            // failure code.
            check(policy.ready) { policy.code }
            // elapsedRealtime does not follow wall-clock changes, and coerceAtLeast keeps
            // runtimeMs from going below zero.
            val started = SystemClock.elapsedRealtime()
            val result = PosOfflineSyntheticRegressionKernelR617Fix64.runAll()
            val runtimeMs = (SystemClock.elapsedRealtime() - started).coerceAtLeast(0L)
            // The bound is checked only after runAll returns, so a slow suite still finishes, but
            // it then stores no receipt and yields FIX64_RUNTIME_BOUND_EXCEEDED.
            check(runtimeMs <= policy.maxRuntimeMs) { "FIX64_RUNTIME_BOUND_EXCEEDED" }
            // Both the reported count and the actual list size must equal policy.maxScenarios.
            check(result.scenarioCount == policy.maxScenarios && result.results.size == policy.maxScenarios) {
                "FIX64_SCENARIO_COUNT_INVALID"
            }
            // List equality compares ids position by position, so the same ids in a different
            // order fail.
            check(result.results.map { it.id } == UserPosAutomatedRegressionPolicyR617Fix64.expectedScenarios) {
                "FIX64_SCENARIO_ORDER_INVALID"
            }
            check(result.suiteDefinitionSha256 == "ab02922a42bd8d7a8e51894f2ff9c58210bafd33d3e3bde992db1a3341f408a2") {
                "FIX64_SUITE_DEFINITION_INVALID"
            }
            // Only exactly 64 lowercase hex characters pass, so an uppercase digest is rejected
            // here.
            check(result.resultSha256.matches(Regex("[0-9a-f]{64}"))) { "FIX64_RESULT_HASH_INVALID" }
            // The envelope stores runId in plain form, but the event log gets only its SHA-256.
            val runId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            // Wall-clock time is saved as ran_at_ms, and the read-back later requires it to match
            // exactly.
            val ranAt = System.currentTimeMillis()
            // The receipt is frozen to a string before hashing, so receiptSha covers these exact
            // bytes, and latestReceipt rehashes the same stored string.
            val receipt = JSONObject()
                .put("type", "YOREN_FIX64_SYNTHETIC_REGRESSION_RESULT")
                .put("stage", STAGE)
                .put("contract", CONTRACT)
                .put("fixture_revision", "FIX64_SYNTHETIC_V1")
                .put("state", if (result.passed) "PASS" else "FAIL")
                .put("suite_definition_sha256", result.suiteDefinitionSha256)
                .put("result_sha256", result.resultSha256)
                .put("scenario_count", result.scenarioCount)
                .put("passed_count", result.passedCount)
                .put("failed_count", result.failedCount)
                .put("runtime_ms", runtimeMs)
                .put(
                    "results",
                    JSONArray().also { array ->
                        result.results.forEach { scenario ->
                            array.put(
                                JSONObject()
                                    .put("scenario_id", scenario.id)
                                    .put("passed", scenario.passed)
                                    .put("code", scenario.code)
                                    .put("evidence_sha256", scenario.evidenceSha256)
                            )
                        }
                    }
                )
                .put("synthetic_fixture_only", true)
                .put("contains_business_payload", false)
                .put("contains_pii", false)
                .put("contains_raw_business_identifier", false)
                .put("production_business_data_read", false)
                .put("network_enabled", false)
                .put("server_upload_enabled", false)
                .put("remote_trigger_enabled", false)
                .put("business_database_write", false)
                .put("local_order_mutation", false)
                .put("queue_mutation", false)
                .put("retry_trigger", false)
                .put("production_import", false)
                .toString()
            val receiptSha = sha256(receipt)
            // The envelope's type, stage, state and boundary flags are the values latestReceipt
            // requires. Any change here must be matched there, or every later read returns null.
            PosOfflineSecureDatabaseR617A3.putSecureJson(
                app,
                LATEST_KEY,
                JSONObject()
                    .put("type", "YOREN_FIX64_ENCRYPTED_LOCAL_REGRESSION_RECEIPT")
                    .put("stage", STAGE)
                    .put("state", "SEALED_SYNTHETIC_RESULT")
                    .put("run_id", runId)
                    .put("receipt_json", receipt)
                    .put("receipt_sha256", receiptSha)
                    .put("result_sha256", result.resultSha256)
                    .put("suite_definition_sha256", result.suiteDefinitionSha256)
                    .put("scenario_count", result.scenarioCount)
                    .put("passed_count", result.passedCount)
                    .put("failed_count", result.failedCount)
                    .put("ran_at_ms", ranAt)
                    .put("encrypted_device_local_only", true)
                    .put("contains_business_payload", false)
                    .put("contains_pii", false)
                    .put("contains_raw_business_identifier", false)
                    .put("server_upload_enabled", false)
                    .put("runtime_business_authority", false)
            )
            // Read the stored receipt back to confirm it was persisted intact.
            val readBack = latestReceipt(app)
                ?: error("FIX64_RECEIPT_READBACK_FAILED")
            // Compares every field latestReceipt returns. The envelope may already be stored when
            // this fails, so ok=false does not mean that nothing was written.
            check(
                readBack.resultSha256 == result.resultSha256 &&
                    readBack.suiteDefinitionSha256 == result.suiteDefinitionSha256 &&
                    readBack.scenarioCount == result.scenarioCount &&
                    readBack.passedCount == result.passedCount &&
                    readBack.failedCount == result.failedCount &&
                    readBack.ranAtMs == ranAt
            ) { "FIX64_RECEIPT_READBACK_MISMATCH" }
            // The event is recorded only after the read-back succeeds, and it carries counts and
            // hashes but not the receipt itself.
            PosOfflineSecureDatabaseR617A3.recordEvent(
                app,
                "FIX64_SYNTHETIC_REGRESSION_RUN",
                JSONObject()
                    .put("run_id_sha256", sha256(runId))
                    .put("result_sha256", result.resultSha256)
                    .put("scenario_count", result.scenarioCount)
                    .put("passed_count", result.passedCount)
                    .put("failed_count", result.failedCount)
                    .put("synthetic_fixture_only", true)
                    .put("contains_business_payload", false)
                    .put("contains_pii", false)
            )
            // ok follows result.passed. A completed run with failing scenarios therefore returns
            // ok=false with the kernel's code and full counts, unlike an aborted run.
            RunResult(
                ok = result.passed,
                code = result.code,
                resultSha256 = result.resultSha256,
                passedCount = result.passedCount,
                failedCount = result.failedCount,
                runtimeMs = runtimeMs
            )
        }.getOrElse { error ->
            RunResult(false, sanitize(error.message ?: "FIX64_SYNTHETIC_E2E_FAILED"))
        }
    }

    /**
     * A missing key returns null directly. Any failed check or parse error is turned into null by
     * getOrNull, so callers cannot tell these cases apart.
     */
    private fun latestReceipt(context: Context): LatestReceipt? {
        return runCatching {
            val app = context.applicationContext
            val envelope = PosOfflineSecureDatabaseR617A3.readSecureJson(app, LATEST_KEY) ?: return null
            check(
                envelope.optString("type") == "YOREN_FIX64_ENCRYPTED_LOCAL_REGRESSION_RECEIPT" &&
                    envelope.optString("stage") == STAGE &&
                    envelope.optString("state") == "SEALED_SYNTHETIC_RESULT"
            ) { "FIX64_RECEIPT_TYPE_INVALID" }
            // The negated flags default to true, so an envelope that lacks any of them is rejected
            // rather than accepted.
            check(
                envelope.optBoolean("encrypted_device_local_only") &&
                    !envelope.optBoolean("contains_business_payload", true) &&
                    !envelope.optBoolean("contains_pii", true) &&
                    !envelope.optBoolean("contains_raw_business_identifier", true) &&
                    !envelope.optBoolean("server_upload_enabled", true) &&
                    !envelope.optBoolean("runtime_business_authority", true)
            ) { "FIX64_RECEIPT_BOUNDARY_INVALID" }
            val receipt = envelope.optString("receipt_json")
            // The stored hash is lowercased before the comparison because sha256 always emits
            // lowercase hex.
            val receiptSha = envelope.optString("receipt_sha256").lowercase(Locale.ROOT)
            check(receipt.isNotBlank() && receiptSha.matches(Regex("[0-9a-f]{64}")) && sha256(receipt) == receiptSha) {
                "FIX64_RECEIPT_HASH_INVALID"
            }
            val payload = JSONObject(receipt)
            check(
                payload.optString("stage") == STAGE &&
                    payload.optString("fixture_revision") == "FIX64_SYNTHETIC_V1"
            ) { "FIX64_RECEIPT_PAYLOAD_INVALID" }
            check(
                payload.optBoolean("synthetic_fixture_only") &&
                    !payload.optBoolean("contains_business_payload", true) &&
                    !payload.optBoolean("contains_pii", true) &&
                    !payload.optBoolean("contains_raw_business_identifier", true)
            ) { "FIX64_RECEIPT_REDACTION_INVALID" }
            // The result hash only has to look like a digest, but the suite hash must equal the
            // fixed constant that runSuite also checks.
            val resultSha = payload.optString("result_sha256").lowercase(Locale.ROOT)
            val suiteSha = payload.optString("suite_definition_sha256").lowercase(Locale.ROOT)
            check(
                resultSha.matches(Regex("[0-9a-f]{64}")) &&
                    suiteSha == "ab02922a42bd8d7a8e51894f2ff9c58210bafd33d3e3bde992db1a3341f408a2"
            ) { "FIX64_RECEIPT_RESULT_INVALID" }
            val total = payload.optInt("scenario_count")
            val passed = payload.optInt("passed_count")
            val failed = payload.optInt("failed_count")
            // optInt gives 0 for missing counts. For example, if 10 scenarios were expected,
            // counts of 7 passed and 3 failed are accepted, while 7 and 2 are rejected.
            check(
                total == UserPosAutomatedRegressionPolicyR617Fix64.expectedScenarios.size &&
                    passed + failed == total
            ) { "FIX64_RECEIPT_COUNT_INVALID" }
            // The copies of the hashes in the envelope must agree with those inside the hashed
            // receipt, ignoring case.
            check(
                envelope.optString("result_sha256").equals(resultSha, ignoreCase = true) &&
                    envelope.optString("suite_definition_sha256").equals(suiteSha, ignoreCase = true)
            ) { "FIX64_RECEIPT_ENVELOPE_MISMATCH" }
            // ranAtMs comes from the envelope because the receipt JSON has no timestamp field.
            LatestReceipt(
                resultSha256 = resultSha,
                suiteDefinitionSha256 = suiteSha,
                scenarioCount = total,
                passedCount = passed,
                failedCount = failed,
                ranAtMs = envelope.optLong("ran_at_ms")
            )
        }.getOrNull()
    }

    /**
     * Formats each digest byte with %02x, which gives 64 lowercase characters, the form the regex
     * checks expect.
     */
    private fun sha256(raw: String): String =
        MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Turns an error message into a code. For example, "Bad value: 3" becomes "BAD VALUE: 3", then
     * "BAD_VALUE__3", and outer underscores are trimmed. Messages made only of symbols fall back
     * to FIX64_SYNTHETIC_E2E_FAILED.
     */
    private fun sanitize(raw: String): String =
        raw.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_")
            .trim('_')
            .take(120)
            .ifBlank { "FIX64_SYNTHETIC_E2E_FAILED" }
}
