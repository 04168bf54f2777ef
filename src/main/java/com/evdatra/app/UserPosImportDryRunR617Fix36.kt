/*
 * Sends the next queued local POS import envelope to the server's sandbox endpoint as a dry run,
 * then checks the signed receipt that comes back and stores it locally. dryRunNext first needs a
 * verified sandbox policy record, which supplies the CSRF token. It then takes a due candidate,
 * loads and validates its envelope, posts it with the WebView session cookie and checks the
 * server's safety flags. The receipt is verified through the policy object, checked by
 * validateReceipt and then applied to local storage. Each failure comes back as a Result with
 * ok=false and the thrown message as its code.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object UserPosImportDryRunR617Fix36 {
    const val RELEASE = "YOREN_APP_POS_IMPORT_DRY_RUN_R617_FIX36"

    /**
     * A non-empty queue that fails yields ok=false with only code set. An empty queue yields
     * ok=true, code FIX36_DRY_RUN_QUEUE_EMPTY and blank other fields.
     */
    data class Result(
        val ok:Boolean,
        val code:String,
        val operationUuid:String="",
        val result:String="",
        val persistedState:String=""
    )

    /**
     * Carries the verified payload together with the raw wrapper JSON, the payload hash and the
     * signing key id, so storage gets both the checked content and its signed form.
     */
    data class VerifiedDryRun(
        val payload:JSONObject,
        val wrapperJson:String,
        val payloadSha256:String,
        val signingKeyId:String
    )

    /**
     * Built once on first use and shared by every call. Redirects are off, so a 3xx reply is not
     * followed and fails the 2xx check as, for example, FIX36_HTTP_302.
     */
    private val http:OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12,TimeUnit.SECONDS)
            .readTimeout(30,TimeUnit.SECONDS)
            .callTimeout(45,TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    suspend fun dryRunNext(context:Context,userId:Long):Result=withContext(Dispatchers.IO){
        try{
            require(userId>0L){"FIX36_USER_INVALID"}
            val policy=UserPosImportSandboxPolicyR617Fix36.verifiedRecord(context,userId)
                ?: throw IllegalStateException("FIX36_POLICY_NOT_READY")
            // The current time is passed in epoch seconds. A null result means no candidate is
            // due, which counts as success rather than an error.
            val candidate=UserLocalDataCoreR617Fix18.nextPosImportCandidate(
                context,
                userId,
                System.currentTimeMillis()/1000L
            ) ?: return@withContext Result(true,"FIX36_DRY_RUN_QUEUE_EMPTY")
            val envelope=UserLocalDataCoreR617Fix18.posServerImportEnvelope(
                context,
                userId,
                candidate.operationUuid
            ) ?: throw IllegalStateException("FIX36_IMPORT_ENVELOPE_MISSING")
            UserPosServerImportContractR617Fix34.validateImportEnvelope(envelope)
            // The hashes are compared case-insensitively, so hex digests differing only in letter
            // case still match.
            check(
                envelope.optString("import_envelope_sha256")
                    .equals(candidate.importEnvelopeSha256,true)
            ){"FIX36_IMPORT_HASH_MISMATCH"}
            // A fresh id is made for each call and must come back in the receipt, tying the
            // receipt to this exact request.
            val requestUuid=UUID.randomUUID().toString().lowercase()
            val request=JSONObject()
                .put("contract","yoren.pos.import.dry_run.request.fix36.v1")
                .put("stage","R617-FIX36")
                .put("schema_version",36)
                .put("dry_run_request_uuid",requestUuid)
                .put("import_envelope",envelope)
            val base=AppConfig.BASE_URL.trimEnd('/')
            val cookie=CookieManager.getInstance().getCookie(base).orEmpty().trim()
            // A blank cookie for the base URL stops the call before any network traffic.
            check(cookie.isNotBlank()){"FIX36_AUTH_REQUIRED"}
            val requestHttp=Request.Builder()
                .url("$base/api/app_local_pos_import_sandbox_fix36.php")
                .post(request.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Cookie",cookie)
                .header("Accept","application/json")
                .header("Content-Type","application/json")
                .header("X-CSRF-Token",policy.optString("csrf"))
                .header("X-LK24H-App-Version","689")
                .header(
                    "X-Yoren-Pos-Offline-Contract",
                    "YOREN_POS_OFFLINE_CONTRACT_V1"
                )
                .build()
            // The body is read before the status check so that use() closes the response on both
            // paths. A 403, for example, throws FIX36_HTTP_403.
            val body=http.newCall(requestHttp).execute().use{response->
                val text=response.body?.string().orEmpty()
                if(response.code !in 200..299) throw IllegalStateException("FIX36_HTTP_${response.code}")
                text
            }
            check(body.isNotBlank()){"FIX36_EMPTY_RESPONSE"}
            val response=JSONObject(body)
            // The server's error text becomes the code: {"ok":false,"error":"rate_limited"} gives
            // FIX36_RATE_LIMITED, and a missing error gives FIX36_FAILED.
            check(response.optBoolean("ok")){"FIX36_${response.optString("error","FAILED").uppercase()}"}
            // The server must confirm that it is in dry-run mode with every business write disabled.
            val productionDisabled=!response.optBoolean("server_business_write_enabled",true) &&
                !response.optBoolean("production_import_enabled",true)
            check(productionDisabled &&
                response.optBoolean("post_endpoint_installed",false) &&
                response.optString("post_mode")=="DRY_RUN_ONLY" &&
                !response.optBoolean("business_write_performed",true)){"FIX36_UNSAFE_RESPONSE_FLAGS"}
            val wrapper=response.optJSONObject("receipt")
                ?: throw IllegalStateException("FIX36_RECEIPT_MISSING")
            val verified=UserPosImportSandboxPolicyR617Fix36.verifySigned(context,wrapper)
            validateReceipt(verified,envelope,userId,requestUuid)
            val dry=VerifiedDryRun(
                payload=verified,
                wrapperJson=wrapper.toString(),
                payloadSha256=wrapper.optString("payload_hash")
                    .ifBlank{UserPosImportSandboxPolicyR617Fix36.sha256(verified.toString().toByteArray())},
                signingKeyId=wrapper.optJSONObject("signing_key")?.optString("key_id").orEmpty()
            )
            // The string returned by storage is passed back to the caller as persistedState.
            val committed=UserLocalDataCoreR617Fix18.applyVerifiedPosImportDryRun(
                context,
                userId,
                dry.copy(payloadSha256=dry.payloadSha256.lowercase())
            )
            return@withContext Result(
                ok=true,
                code="FIX36_DRY_RUN_RECEIPT_PERSISTED",
                operationUuid=candidate.operationUuid,
                result=verified.optString("result"),
                persistedState=committed
            )
        }catch(error:Throwable){
            // A throwable with a null message, such as one from a !! in validateReceipt, is
            // reported as FIX36_DRY_RUN_FAILED.
            return@withContext Result(false,error.message ?: "FIX36_DRY_RUN_FAILED")
        }
    }

    // Checks the verified receipt's exact field set, contract and binding to the sent envelope.
    private fun validateReceipt(
        receipt:JSONObject,
        envelope:JSONObject,
        userId:Long,
        requestUuid:String
    ){
        val exact=setOf(
            "contract","stage","schema_version","receipt_id","dry_run_request_uuid","user_id","installation_id",
            "server_device_id","store_id","operation_uuid","client_request_uuid","device_sequence",
            "import_envelope_sha256","result","result_code","server_time_epoch","existing_order",
            "catalog_stale_reasons","dry_run_only","business_write_performed","production_import_performed"
        )
        // Any extra or missing key fails here, so the later checks run only on receipts with
        // exactly these fields.
        check(receipt.keys().asSequence().toSet()==exact){"FIX36_RECEIPT_FIELDS"}
        check(
            receipt.optString("contract")=="yoren.pos.import.dry_run.receipt.fix36.v1" &&
                receipt.optString("stage")=="R617-FIX36" &&
                receipt.optInt("schema_version")==36
        ){"FIX36_RECEIPT_CONTRACT"}
        // If a section is absent, the !! throws a NullPointerException. It is caught in dryRunNext
        // and reported with the generic failure code.
        val identity=envelope.optJSONObject("identity")!!
        val ordering=envelope.optJSONObject("ordering")!!
        val idempotency=envelope.optJSONObject("idempotency")!!
        val order=envelope.optJSONObject("order")!!
        // The receipt's operation_uuid is matched against the envelope's idempotency
        // offline_origin_uuid. server_device_id only has to be positive because the envelope has
        // nothing to compare it with.
        check(
            receipt.optString("dry_run_request_uuid")==requestUuid &&
                receipt.optLong("user_id")==userId &&
                receipt.optString("installation_id")==identity.optString("installation_id") &&
                receipt.optLong("server_device_id")>0L &&
                receipt.optLong("store_id")==order.optLong("store_id") &&
                receipt.optString("operation_uuid")==idempotency.optString("offline_origin_uuid") &&
                receipt.optString("client_request_uuid")==idempotency.optString("client_request_uuid") &&
                receipt.optLong("device_sequence")==ordering.optLong("device_sequence") &&
                receipt.optString("import_envelope_sha256")
                    .equals(envelope.optString("import_envelope_sha256"),true)
        ){"FIX36_RECEIPT_BINDING"}
        // The result must be one of the five listed outcomes, and the receipt must declare itself
        // dry-run only, with neither write flag set.
        check(
            receipt.optString("result") in setOf(
                "VALID","REPLAY_EXACT","CONFLICT","REJECT","STALE_AUTHORITY"
            ) &&
                receipt.optString("result_code").isNotBlank() &&
                receipt.optLong("server_time_epoch")>0L &&
                receipt.optBoolean("dry_run_only") &&
                !receipt.optBoolean("business_write_performed",true) &&
                !receipt.optBoolean("production_import_performed",true)
        ){"FIX36_RECEIPT_RESULT"}
    }
}
