/*
 * Uploads the latest passed POS import certification held on the device to the server for
 * verification, then stores the server's signed verification locally, while checking that nothing
 * in the exchange turns on activation or production writes. uploadLatestPassedCertification drives
 * the whole path. It reads the user id from shared preferences and the stored policy record
 * through verifiedPolicyRecord. It then checks the local evidence, its import envelope and the
 * device identity, and posts them with the WebView session cookie. Each failed check returns a
 * Result with ok false and a code string instead of throwing. On success the record it writes is
 * what verifiedEvidence reads back, and refresh only returns a fixed failure.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object UserPosImportEvidenceVerificationR617Fix42 {
    const val RELEASE = "YOREN_APP_POS_IMPORT_EVIDENCE_VERIFICATION_R617_FIX42"
    const val STAGE = "R617-FIX42"
    const val SCHEMA_VERSION = 42
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_CONTRACT = "yoren.pos.import.evidence_verification.fix42.v1"
    const val UPLOAD_CONTRACT = "yoren.pos.import.live_certification.upload.fix42.v1"
    const val VERIFICATION_CONTRACT = "yoren.pos.import.live_certification.verification.fix42.v1"
    const val MODE = "SERVER_VERIFY_EVIDENCE_ONLY_NO_ACTIVATION"
    const val ENDPOINT = "/api/app_local_pos_import_evidence_fix42.php"
    const val POLICY_RECORD = "fix42.pos.import.evidence.policy"
    const val VERIFIED_EVIDENCE_RECORD = "fix42.pos.import.evidence.server_verified"
    /**
     * Built on first use. Redirects are off, so a 3xx reply falls into the non-2xx branch below
     * and the Cookie and CSRF headers are never sent on to another location. callTimeout caps the
     * whole call, including reading the body, at 60 seconds.
     */
    internal val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * ok is true only on the single success path of the upload. Failures keep the default zero and
     * empty ids, so callers should read code first.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val evidenceId: String = "",
        val certRunUuid: String = ""
    )

    /**
     * Runs on the IO dispatcher but reads no storage and makes no network call.
     */
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        // This build's app version is not the one the policy expects, so refresh always reports a mismatch.
        Result(false, "FIX42_APP_VERSION_MISMATCH")
    }

    /**
     * Steps run from cheapest to costliest: local storage and hash checks, then the cookie, then
     * the network, then the receipt. The first failing step decides the returned code, and nothing
     * is persisted unless every check passes.
     */
    suspend fun uploadLatestPassedCertification(context: Context): Result = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val uid = userId(app)
        // retention_user_id defaults to 0 when absent, so a device with no stored user stops here.
        if (uid <= 0L) return@withContext Result(false, "FIX42_LOCAL_USER_REQUIRED")
        // The policy record must pass every filter in verifiedPolicyRecord, including a non-blank
        // csrf value that is later sent as the X-CSRF-Token header.
        val policy = verifiedPolicyRecord(app, uid) ?: return@withContext Result(false, "FIX42_POLICY_NOT_READY")
        // There are three outcomes. An exception returns its message, or a fallback code if the
        // message is null. A null result means no passed evidence exists. Anything else is the
        // evidence used for every later binding check.
        val evidence = runCatching { UserLocalDataCoreR617Fix18.latestPassedPosImportCertificationEvidence(app, uid) }
            .getOrElse { return@withContext Result(false, it.message ?: "FIX42_LOCAL_EVIDENCE_READ_FAILED") }
            ?: return@withContext Result(false, "FIX42_FIX37_PASS_EVIDENCE_REQUIRED")
        // The envelope is looked up by the evidence's operationUuid, so it belongs to the same
        // operation the certification covered.
        val envelope = UserLocalDataCoreR617Fix18.posServerImportEnvelope(app, uid, evidence.operationUuid)
            ?: return@withContext Result(false, "FIX42_IMPORT_ENVELOPE_MISSING")
        // Only the thrown exception matters here; the return value is discarded, and any throw
        // stops the upload.
        runCatching { UserPosServerImportContractR617Fix34.validateImportEnvelope(envelope) }
            .getOrElse { return@withContext Result(false, it.message ?: "FIX42_IMPORT_ENVELOPE_INVALID") }
        // The comparison ignores case, so a hex digest stored in upper case still matches the same
        // digest in lower case.
        if (!envelope.optString("import_envelope_sha256").equals(evidence.importEnvelopeSha256, true)) return@withContext Result(false, "FIX42_IMPORT_ENVELOPE_HASH_MISMATCH")
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }
            .getOrElse { return@withContext Result(false, "FIX42_DEVICE_IDENTITY_FAILED") }
        // Evidence recorded under a different installation id than the current device descriptor
        // is refused.
        if (evidence.installationId != descriptor.installationId) return@withContext Result(false, "FIX42_EVIDENCE_INSTALLATION_MISMATCH")
        // A parse exception becomes null through getOrDefault, which the elvis turns into
        // REPORT_JSON_INVALID.
        val report = runCatching { JSONObject(evidence.reportJson) }.getOrDefault(null) ?: return@withContext Result(false, "FIX42_REPORT_JSON_INVALID")
        // The steps array must hold exactly 4 entries. A missing array gives null, which is not 4
        // and so fails.
        if (report.optString("result") != "PASS" || report.optJSONArray("steps")?.length() != 4) return@withContext Result(false, "FIX42_REPORT_NOT_PASS")
        val kernelRevision = policy.optString("fix40_kernel_revision").lowercase(Locale.ROOT)
        // matches needs the whole string to be hex. A 64-character upper-case digest passes after
        // the lowercase call above, while 63 characters or any non-hex character fails.
        if (!Regex("[0-9a-f]{64}").matches(kernelRevision)) return@withContext Result(false, "FIX42_KERNEL_REVISION_INVALID")
        // A fresh lower-case random UUID goes into every call, so each upload attempt carries a
        // distinct request id.
        val clientRequest = JSONObject()
            .put("contract", UPLOAD_CONTRACT).put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
            .put("evidence_request_uuid", UUID.randomUUID().toString().lowercase(Locale.ROOT))
            .put("installation_id", descriptor.installationId).put("fix40_kernel_revision", kernelRevision)
            .put("report_sha256", evidence.reportSha256).put("report_json", evidence.reportJson)
            .put("import_envelope", envelope)
        // Trailing slashes are removed so that joining it with ENDPOINT, which starts with '/',
        // leaves a single slash.
        val base = AppConfig.BASE_URL.trimEnd('/')
        val cookieHeader = cookie(base)
        // The cookie is checked only after all local checks pass. A blank value means no session,
        // and nothing is sent.
        if (cookieHeader.isBlank()) return@withContext Result(false, "FIX42_AUTH_REQUIRED")
        val body = clientRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("$base$ENDPOINT").post(body)
            .header("Cookie", cookieHeader).header("Accept", "application/json")
            .header("Content-Type", "application/json").header("X-CSRF-Token", policy.optString("csrf"))
            .header("X-LK24H-App-Version", "689")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .build()
        // A non-2xx status yields an empty string, reported below as an empty response. Timeouts
        // and IO exceptions become a network error. use closes the response in both cases.
        val text = runCatching {
            http.newCall(request).execute().use { response ->
                if (response.code in 200..299) response.body?.string().orEmpty() else ""
            }
        }.getOrElse { return@withContext Result(false, "FIX42_UPLOAD_NETWORK_ERROR") }
        if (text.isBlank()) return@withContext Result(false, "FIX42_UPLOAD_EMPTY_RESPONSE")
        val root = runCatching { JSONObject(text) }.getOrDefault(null) ?: return@withContext Result(false, "FIX42_UPLOAD_RESPONSE_JSON_INVALID")
        // The server's error text is upper-cased and prefixed. For example, "rate_limited" becomes
        // FIX42_RATE_LIMITED, and a missing error gives FIX42_UPLOAD_FAILED.
        if (!root.optBoolean("ok")) return@withContext Result(false, "FIX42_" + root.optString("error", "UPLOAD_FAILED").uppercase(Locale.ROOT))
        // With verified true, the reply must say the certification is server-verified. Every risk
        // flag must be present and false, because missing flags default to true.
        if (!safeRoot(root, verified = true)) return@withContext Result(false, "FIX42_UPLOAD_UNSAFE_SERVER_FLAGS")
        val receipt = root.optJSONObject("receipt") ?: return@withContext Result(false, "FIX42_VERIFICATION_RECEIPT_MISSING")
        // Any exception from the signature check rejects the receipt. Only the returned payload is
        // trusted for the checks that follow.
        val signed = runCatching { UserPosImportSandboxPolicyR617Fix36.verifySigned(app, receipt) }
            .getOrElse { return@withContext Result(false, it.message ?: "FIX42_VERIFICATION_SIGNATURE_INVALID") }
        // Every field must echo what was sent or what the local evidence holds. Hash fields
        // compare ignoring case and all others compare exactly, so a receipt for another user,
        // run, operation or device fails.
        if (signed.optString("type") != "YOREN_APP_POS_IMPORT_LIVE_CERTIFICATION_VERIFICATION" ||
            signed.optString("contract") != VERIFICATION_CONTRACT || signed.optString("stage") != STAGE ||
            signed.optInt("schema_version") != SCHEMA_VERSION || signed.optLong("user_id") != uid ||
            signed.optString("installation_id") != descriptor.installationId ||
            signed.optString("cert_run_uuid") != evidence.runUuid ||
            !signed.optString("cert_report_sha256").equals(evidence.reportSha256, true) ||
            signed.optString("operation_uuid") != evidence.operationUuid ||
            signed.optLong("device_sequence") != evidence.deviceSequence ||
            !signed.optString("import_envelope_sha256").equals(evidence.importEnvelopeSha256, true) ||
            !signed.optString("fix40_kernel_revision").equals(kernelRevision, true)
        ) return@withContext Result(false, "FIX42_VERIFICATION_BINDING_INVALID")
        // Risk flags default to true, so a receipt that omits one is rejected. The receipt count
        // must be exactly 4, matching the four report steps, and the hard-disarm flag must be
        // present and true.
        if (!signed.optBoolean("server_verified_live_certification") ||
            signed.optString("verification_state") != "SERVER_VERIFIED" ||
            signed.optInt("verified_fix36_receipt_count") != 4 ||
            signed.optBoolean("activation_ready", true) || signed.optBoolean("activation_token_issued", true) ||
            signed.optBoolean("server_order_write_enabled", true) || signed.optBoolean("server_business_write_enabled", true) ||
            signed.optBoolean("production_import_enabled", true) ||
            signed.optBoolean("automatic_production_sync_enabled", true) ||
            signed.optBoolean("transport_armed", true) ||
            !signed.optBoolean("fix40_hard_disarm_still_required")
        ) return@withContext Result(false, "FIX42_VERIFICATION_SAFETY_INVALID")
        val evidenceId = signed.optString("evidence_id")
        if (evidenceId.isBlank()) return@withContext Result(false, "FIX42_EVIDENCE_ID_MISSING")
        // Stored under the fixed key VERIFIED_EVIDENCE_RECORD. verified, stage, user_id and the
        // false activation flags are written so that verifiedEvidence accepts this record.
        // verified_at_ms is wall-clock time.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, VERIFIED_EVIDENCE_RECORD, JSONObject()
            .put("release", RELEASE).put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
            .put("user_id", uid).put("installation_id", descriptor.installationId)
            .put("evidence_id", evidenceId).put("cert_run_uuid", evidence.runUuid)
            .put("cert_report_sha256", evidence.reportSha256).put("operation_uuid", evidence.operationUuid)
            .put("device_sequence", evidence.deviceSequence).put("import_envelope_sha256", evidence.importEnvelopeSha256)
            .put("fix40_kernel_revision", kernelRevision).put("server_verified_live_certification", true)
            .put("activation_ready", false).put("activation_token_issued", false)
            .put("signed_verification", signed).put("verified", true)
            .put("verified_at_ms", System.currentTimeMillis()))
        // This is the only ok result. It carries the user, the server's evidence id and the
        // certification run uuid.
        Result(true, "FIX42_SERVER_EVIDENCE_VERIFIED_ACTIVATION_STILL_BLOCKED", uid, evidenceId, evidence.runUuid)
    }

    /**
     * Returns null unless every condition holds. The risk flags default to true, so a record that
     * lacks any of them counts as enabled and is rejected, as is a record for another user or
     * another stage.
     */
    fun verifiedPolicyRecord(context: Context, userId: Long): JSONObject? =
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, POLICY_RECORD)?.takeIf {
            it.optBoolean("verified") && it.optString("stage") == STAGE && it.optInt("schema_version") == SCHEMA_VERSION &&
                it.optLong("user_id") == userId && it.optBoolean("evidence_upload_endpoint_installed") &&
                !it.optBoolean("provisioning_auto_upload_enabled", true) && !it.optBoolean("activation_ready", true) &&
                !it.optBoolean("activation_token_issuance_enabled", true) && !it.optBoolean("production_import_enabled", true) &&
                it.optString("csrf").isNotBlank()
        }
    /**
     * Yields null if the record fails the filters above or has no signed_policy object.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? = verifiedPolicyRecord(context, userId)?.optJSONObject("signed_policy")
    /**
     * A looser filter than the policy one: schema_version is not checked, but the server-verified
     * flag must be present and true, and the evidence id must be non-blank.
     */
    fun verifiedEvidence(context: Context, userId: Long): JSONObject? =
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, VERIFIED_EVIDENCE_RECORD)?.takeIf {
            it.optBoolean("verified") && it.optString("stage") == STAGE && it.optLong("user_id") == userId &&
                it.optBoolean("server_verified_live_certification", false) &&
                !it.optBoolean("activation_ready", true) && !it.optBoolean("activation_token_issued", true) &&
                it.optString("evidence_id").isNotBlank()
        }

    @Suppress("unused")
    private fun validateRules(r: JSONObject): Boolean =
        r.optString("contract") == POLICY_CONTRACT && r.optString("upload_contract") == UPLOAD_CONTRACT &&
            r.optString("verification_contract") == VERIFICATION_CONTRACT && r.optString("mode") == MODE &&
            r.optInt("required_app_version_code") == EXPECTED_APP_VERSION_CODE && r.optString("required_fix37_report_contract") == "yoren.pos.import.certification.report.fix37.v1" &&
            r.optString("required_fix37_result") == "PASS" && r.optInt("required_fix37_step_count") == 4 &&
            r.optString("required_fix36_receipt_contract") == "yoren.pos.import.dry_run.receipt.fix36.v1" &&
            r.optString("required_fix40_kernel_contract") == "yoren.pos.import.certified_kernel.fix40.v1" &&
            listOf("full_fix34_import_envelope_required", "exact_fix34_import_hash_required", "exact_fix37_report_hash_required",
                "four_signed_fix36_receipts_required", "receipt_signature_rs256_required", "receipt_signing_key_must_be_server_trusted",
                "receipt_signing_key_must_match_bound_lease_key_id", "receipt_server_time_must_fit_bound_lease_window",
                "device_mapping_exact_required", "store_binding_exact_required", "kernel_revision_exact_required",
                "authority_guard_unchanged_required", "server_verified_evidence_record_enabled", "evidence_upload_endpoint_installed",
                "evidence_upload_manual_only", "fix40_kernel_hard_disarm_required", "device_archive_independent"
            ).all { r.optBoolean(it, false) } &&
            listOf("provisioning_auto_upload_enabled", "activation_ready_after_server_verification", "activation_token_issuance_enabled",
                "activation_endpoint_installed", "server_order_write_enabled", "server_business_write_enabled", "production_import_enabled",
                "automatic_production_sync_enabled", "transport_armed", "automatic_dispatch_enabled", "authoritative_order_apply_enabled",
                "history_collapse_enabled"
            ).all { !r.optBoolean(it, true) } && r.optInt("max_upload_bytes") == 1048576
    @Suppress("unused")
    private fun safePolicy(o: JSONObject): Boolean =
        !o.optBoolean("server_order_write_enabled", true) && !o.optBoolean("server_business_write_enabled", true) &&
            !o.optBoolean("production_import_enabled", true) && !o.optBoolean("automatic_production_sync_enabled", true) &&
            !o.optBoolean("transport_armed", true) && !o.optBoolean("activation_ready", true) &&
            !o.optBoolean("activation_token_issuance_enabled", true) && !o.optBoolean("activation_endpoint_installed", true) &&
            o.optBoolean("device_archive_independent", false)
    /**
     * The verified argument flips only the last test. With true,
     * server_verified_live_certification must be present and true. With false, it must be present
     * and false, since a missing key defaults to true and is then negated to a rejection.
     */
    internal fun safeRoot(o: JSONObject, verified: Boolean): Boolean =
        !o.optBoolean("server_order_write_enabled", true) && !o.optBoolean("server_business_write_enabled", true) &&
            !o.optBoolean("production_import_enabled", true) && !o.optBoolean("automatic_production_sync_enabled", true) &&
            !o.optBoolean("transport_armed", true) && !o.optBoolean("activation_ready", true) &&
            !o.optBoolean("activation_token_issuance_enabled", true) && !o.optBoolean("activation_endpoint_installed", true) &&
            (if (verified) o.optBoolean("server_verified_live_certification", false) else !o.optBoolean("server_verified_live_certification", true))
    internal fun userId(context: Context): Long = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)
    /**
     * A null cookie, or any exception from the cookie manager, yields an empty string, which the
     * caller treats as not signed in.
     */
    internal fun cookie(base: String): String = runCatching { CookieManager.getInstance().getCookie(base).orEmpty() }.getOrDefault("").trim()
    @Suppress("unused") private fun canonicalJson(v: Any?): String = when (v) { null, JSONObject.NULL -> "null"
        is JSONObject -> v.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { k -> JSONObject.quote(k)+":"+canonicalJson(v.opt(k)) }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonicalJson(v.opt(it)) }
        is String -> JSONObject.quote(v); is Number, is Boolean -> v.toString(); else -> JSONObject.quote(v.toString()) }
}
