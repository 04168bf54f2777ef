/*
 * Runs a manually triggered production import of exactly one offline POS order through a server
 * endpoint. It also keeps the signed import policy stored on the device and checks it before any
 * network call. refresh checks the stored policy and reports whether it is ready. The run entry
 * points all end in importSingleOrder, which requires several records already held in the secure
 * database: a verified token-consume wrapper, an envelope bundle, a payment observation, a
 * credential and the policy record. Only then does it save a lasting request identity and post one
 * signed payload. The server reply is mapped to a Result, and a per-operation result record lets a
 * later call reconcile without posting again.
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
import org.json.JSONObject

/**
 * Stateless apart from the lazily built HTTP client; every check re-reads records from
 * PosOfflineSecureDatabaseR617A3, so calls see the latest stored policy and receipts.
 */
object UserPosSingleOrderImportPolicyR617Fix48 {
    const val RELEASE = "YOREN_APP_POS_SINGLE_ORDER_IMPORT_R617_FIX48"
    const val STAGE = "R617-FIX48"
    /**
     * Must equal the policy's "contract" field in validateRules and is sent as "policy_contract"
     * in the payload.
     */
    const val POLICY_CONTRACT = "yoren.pos.import.single_order_control.fix48.v1"
    const val EXECUTION_CONTRACT = "yoren.pos.import.single_order_execution.fix48.v1"
    /**
     * Signed control receipts must carry this value in "contract" for validateControlReceipt to
     * accept them.
     */
    const val CONTROL_RECEIPT_CONTRACT = "yoren.pos.import.single_order_receipt.fix48.v1"
    /**
     * Default path, used by post only when the policy record has a blank "endpoint".
     */
    const val ENDPOINT = "/api/app_local_pos_import_single_order_fix48.php"
    /**
     * Secure-database key for the policy record; verifiedPolicyRecord, serverSyncAllowed and
     * adminRetentionStatus all read this single slot.
     */
    const val POLICY_RECORD = "fix48.pos.import.single_order.policy"
    /**
     * Secure-database key of the consume wrapper that verifiedConsumeWrapper reads and
     * markConsumeBound rewrites in place.
     */
    const val FIX47_CONSUME_WRAPPER_RECORD = "fix47.pos.import.token.consume.receipt"
    /**
     * Followed by the first 40 hex characters of sha256("operation|token") to form one
     * request-identity slot per operation and token pair.
     */
    const val REQUEST_RECORD_PREFIX = "fix62.fix48.request."
    /**
     * Followed by the normalised operation UUID, giving one stored server-acknowledged result per
     * operation.
     */
    const val RESULT_RECORD_PREFIX = "fix48.pos.import.single_order.result."
    const val EXPECTED_APP_VERSION_CODE = 670
    const val IMPORT_RELEASE = "R617-FIX48-SINGLE-ORDER"
    const val MODE = "SINGLE_ORDER_CONTROLLED_PRODUCTION_IMPORT_MANUAL_ONLY"
    const val PURPOSE = "IMPORT_EXACTLY_ONE_TOKEN_BOUND_OFFLINE_POS_ORDER_WITHOUT_BATCH_OR_AUTOSYNC"
    const val ACTIVATION_RELEASE_ID = "YOREN-R617-FIX46-AR1"
    /**
     * Sent as "schema_version" in the payload, and a control receipt must carry this same number.
     */
    const val SCHEMA_VERSION = 48

    /**
     * Built on first use and shared by all posts. Redirects are not followed, so a 3xx reply comes
     * back to post and is then rejected there by its status check. The 60-second call timeout caps
     * the whole exchange.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Outcome returned by every entry point. Failures fill only ok, code, userId and sometimes
     * operationUuid, so a zero orderId and empty orderCode mean no order is known. writePerformed
     * is true only on a committed server reply, and replay marks an answer taken from a stored or
     * server-replayed acknowledgement.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val operationUuid: String = "",
        val orderId: Long = 0L,
        val orderCode: String = "",
        val appliedState: String = "",
        val writePerformed: Boolean = false,
        val replay: Boolean = false
    )

    /**
     * Makes no network call. It checks only the stored signed policy for the current user. A user
     * id of 0 or less fails the local gate first. Because validateRules requires
     * single_order_controlled_import_enabled to be true, and adminRetentionPolicyValid requires
     * that flag to equal (retention_code == FOREVER), READY is returned only under a FOREVER
     * retention policy.
     */
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val user = userId(app)
        if (user <= 0L) return@withContext Result(false, "FIX48_LOCAL_GATE", user)
        val signed = verifiedPolicy(app, user) ?: return@withContext Result(false, "FIX48_POLICY_NOT_VERIFIED", user)
        if (!validateRules(signed) || !safePolicy(signed) || !adminRetentionPolicyValid(signed)) {
            return@withContext Result(false, "FIX48_SERVER_POLICY_UNSAFE", user)
        }
        Result(true, "FIX48_POLICY_READY", user)
    }

    /**
     * R617-FIX53 bắt buộc có grant batch hiện tại và vẫn dùng cùng engine
     * một-đơn của FIX48.
     */
    suspend fun runAuthorizedBatch(context: Context, operationUuid: String): Result {
        // A missing gate (null) and a gate with batch off are reported with different codes; both
        // return before any import work starts.
        val user = userId(context.applicationContext)
        val gate = UserPosFinalSyncPolicyR617Fix53.gate(context.applicationContext, user)
            ?: return Result(false, "FIX53_POLICY_NOT_READY", user, operationUuid)
        if (!gate.batch) return Result(false, "FIX53_BATCH_GATE_OFF", user, operationUuid)
        // Goes through runManual, so an authorised batch imports one order per call, the same as a
        // manual run.
        return runManual(context, operationUuid)
    }

    /**
     * Allowed only when the FIX53 gate has automatic on and its kill switch off; in that case it
     * runs the same single-order path as runManual.
     */
    suspend fun runAuthorizedAutomation(context: Context, operationUuid: String): Result {
        val user = userId(context.applicationContext)
        val gate = UserPosFinalSyncPolicyR617Fix53.gate(context.applicationContext, user)
            ?: return Result(false, "FIX53_POLICY_NOT_READY", user, operationUuid)
        if (!gate.automatic || gate.killSwitch) return Result(false, "FIX53_AUTO_GATE_OFF", user, operationUuid)
        return runManual(context, operationUuid)
    }

    /**
     * Thin wrapper kept as the common target of the two authorised runners; it adds nothing beyond
     * importSingleOrder.
     */
    suspend fun runManual(context: Context, operationUuid: String): Result = withContext(Dispatchers.IO) { importSingleOrder(context, operationUuid) }

    /**
     * Each step can end the run with its own code, and all checks run before the request identity
     * is saved and the network is used. Order: local gates, governed-pending lock, stored result
     * replay, consume wrapper, envelope binding, payment observation, mapping, credential, policy.
     * Then the request identity is saved, the exact facts are remembered, the payload is posted
     * and the server error code is mapped. The compat helper's soft offline block can replace the
     * plain failure at several of these points.
     */
    suspend fun importSingleOrder(context: Context, operationUuid: String): Result = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // Normalised so the UUID check, the result-record key and every binding comparison below
        // use one lowercase form; for example " ABC…" and "abc…" name the same operation.
        val op = operationUuid.trim().lowercase(Locale.ROOT)
        val user = userId(app)
        // Invalid UUIDs, unknown users and a device that PosFix33SecurityCore does not report
        // ready all share one code, with nothing written before this point.
        if (!uuid(op) || user <= 0L || !PosFix33SecurityCore.localReady(app, user)) return@withContext Result(false, "FIX48_LOCAL_GATE", user, op)
        PosFix34ForensicRuntimeR617Fix49.ensure(app)
        // When a FIX61-governed pending item exists, the direct call is recorded as blocked and
        // refused, so this path cannot run alongside that recovery.
        if (PosOfflineSecurePendingRecoveryR617Fix62.hasFix61GovernedPending(app, user)) {
            PosOfflineSecurePendingRecoveryR617Fix62.recordBlocked(app, user, "FIX48_DIRECT_CALL_BLOCKED")
            return@withContext Result(false, "FIX61_GOVERNED_PENDING_LOCK", user, op)
        }
        // A stored acknowledged result for this operation wins over everything else. The answer is
        // rebuilt from it with writePerformed false and replay true, and nothing is sent to the
        // server.
        val evidence = verifiedResult(app, user, op)
        if (evidence != null) return@withContext Result(true, "RECONCILED_EXACT_SERVER_ACK", user, op, evidence.optLong("order_id"), evidence.optString("order_code"), "SERVER_IMPORT_ACKED", false, true)
        // Without a verified consume wrapper there is no token to import with. The compat helper
        // may still supply a soft offline block result when its exact single gate holds.
        val consume = verifiedConsumeWrapper(app, user)
            ?: run {
                if (
                    PosFix62FullTransactionVariantCompat24ProductionImport.localExactSingleGate(app, user, op) &&
                        PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, null) != null
                ) return@withContext PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, null)!!
                return@withContext Result(false, "FIX48_NO_CONSUMED_TOKEN", user, op)
            }
        val cs = consume.optJSONObject("signed_receipt")
            ?: return@withContext Result(false, "FIX48_RECEIPT_INVALID", user, op)
        val consumeId = cs.optString("consume_id")
        val tokenId = cs.optString("token_id")
        val bound = consume.optString("fix48_bound_operation_uuid")
        // A wrapper already bound to a different operation cannot serve this one; an unbound
        // (blank) wrapper passes.
        if (bound.isNotBlank() && bound != op) return@withContext Result(false, "FIX48_CONSUME_BOUND_ANOTHER_OP", user, op)
        val envelopeBundle = PosFullImportEnvelopeV5R617Fix29.verifiedBundle(app, user, op)
            ?: return@withContext Result(false, "FIX48_ENVELOPE_MISSING", user, op)
        val env = envelopeBundle.optJSONObject("signed_envelope")
            ?: return@withContext Result(false, "FIX48_ENVELOPE_INVALID", user, op)
        val envHash = envelopeBundle.optString("envelope_sha256")
        // The bundle's hash must match the one inside the signed envelope, ignoring case. The
        // envelope must name this stage, enable controlled import, and set none of the batch,
        // background or automatic flags.
        if (env.optString("import_envelope_sha256").equals(envHash, ignoreCase = true).not() ||
            env.optString("stage") != "R617-FIX48" || env.optBoolean("controlled_import_enabled").not() ||
            env.optBoolean("batch_import") || env.optBoolean("background_import") ||
            env.optBoolean("automatic_production_sync")) return@withContext Result(false, "FIX48_ENVELOPE_BINDING", user, op)
        val fix47 = envelopeBundle.optJSONObject("fix47_concurrent_facts")
            ?: return@withContext Result(false, "FIX48_FIX47_FACTS_MISSING", user, op)
        // The consume and token ids from the signed receipt must match both the envelope's FIX47
        // facts and the envelope itself, so all three records describe the same single
        // consumption.
        if (fix47.optString("consume_id") != consumeId || fix47.optString("token_id") != tokenId ||
            env.optString("consume_id") != consumeId || env.optString("token_id") != tokenId) return@withContext Result(false, "FIX48_FIX47_BINDING", user, op)
        // The payment observation is looked up by the envelope hash, so it is tied to this exact
        // envelope and not only to the operation.
        val payment = PosFinancialSignatureExactEnvelopeR617Fix50.paymentVerifiedForEnvelope(app, user, op, envHash)
            ?: return@withContext Result(false, "FIX48_PAYMENT_OBSERVATION_INVALID", user, op)
        // Only a MATCHED_NO_IMPORT observation for this same operation may proceed; any other
        // state ends here, as a soft offline block or as an invalid observation.
        if (payment.optString("state") != "MATCHED_NO_IMPORT" || payment.optString("operation_uuid") != op) {
            if (
                PosFix62FullTransactionVariantCompat24ProductionImport.localExactSingleGate(app, user, op) &&
                    PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, payment) != null
            ) return@withContext PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, payment)!!
            return@withContext Result(false, "FIX48_PAYMENT_OBSERVATION_INVALID", user, op)
        }
        // A missing mapping and an empty one ("{}") are both rejected; any non-empty certified
        // payment mapping lets the run continue.
        if (env.optJSONObject("certified_payment_mapping")?.toString()?.takeIf { it != "{}" } == null) return@withContext Result(false, "FIX48_MAPPING_MISSING", user, op)
        // The installation id and secret hash sent in the payload come from this credential.
        val credential = PosFix33SecurityCore.credential(app, user, true)
            ?: if (
                PosFix62FullTransactionVariantCompat24ProductionImport.localExactSingleGate(app, user, op) &&
                    PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, payment) != null
            ) return@withContext PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, payment)!!
            else return@withContext Result(false, "FIX48_LOCAL_CREDENTIAL_MISSING", user, op)
        val policy = verifiedPolicyRecord(app, user)
        // This checks the full record, not just signed_policy, because post reads origin, endpoint
        // and csrf from the record. safeRoot then requires its sync flags to agree with
        // offline_pos_server_sync_allowed.
        if (policy == null || !safePolicy(policy) || !safeRoot(policy)) {
            if (
                PosFix62FullTransactionVariantCompat24ProductionImport.localExactSingleGate(app, user, op) &&
                    PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, payment) != null
            ) return@withContext PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, payment)!!
            return@withContext Result(false, "FIX48_SERVER_POLICY_UNSAFE", user, op)
        }
        // Saved before any network call. A retry after a timeout or crash gets the same
        // import_request_uuid back, and the server's replay handling depends on that.
        val request = durableRequestIdentity(app, user, op, consumeId, tokenId, envHash)
        val requestUuid = request.optString("import_request_uuid")
        // Facts are remembered before the soft-block check and the post, and are cleared only on
        // an ok outcome, so a failed or uncertain attempt leaves them in place for recovery.
        PosFix62FullTransactionVariantCompat24ProductionImport.rememberExactFacts(
            app, user, op, consumeId, tokenId, envHash, requestUuid
        )
        if (
            PosFix62FullTransactionVariantCompat24ProductionImport.localExactSingleGate(app, user, op) &&
                PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, payment) != null
        ) return@withContext PosFix62FullTransactionVariantCompat24ProductionImport.softOfflineBlockResult(app, user, payment)!!
        // Every capability flag is sent explicitly, with max_imports 1 and batch, automatic,
        // generic, legacy, stock, delete and trust requests all false; none of these can be set by
        // the caller.
        val payload = JSONObject().put("schema_version", SCHEMA_VERSION).put("release", RELEASE)
            .put("stage", STAGE).put("user_id", user)
            .put("installation_id", credential.optString("installation_id"))
            .put("secret_sha256", credential.optString("secret_sha256"))
            .put("app_version_code", EXPECTED_APP_VERSION_CODE).put("policy_contract", POLICY_CONTRACT)
            .put("purpose", PURPOSE).put("operation_uuid", op).put("consume_id", consumeId)
            .put("token_id", tokenId).put("import_envelope_sha256", envHash)
            .put("import_request_uuid", requestUuid)
            .put("max_imports", 1).put("batch_requested", false).put("automatic_import_requested", false)
            .put("generic_production_import_requested", false).put("legacy_import_requested", false)
            .put("base_stock_import_allowed", false).put("hard_delete_allowed", false)
            .put("client_can_trusted_true", false)
        // The payload goes through SingleOrderImportAttemptSubmitR617Fix53.bind before posting,
        // and post uses the verified record for origin, endpoint and CSRF.
        val r = post(app, policy, SingleOrderImportAttemptSubmitR617Fix53.bind(app, user, payload, requestUuid, policy, false))
        // The server's "error" field selects the outcome. Only FIX48_SINGLE_IMPORT_COMMITTED can
        // be ok, and then only when ackArrivalBound accepts the control receipt. For example, a
        // committed reply with result "REPLAY" gives code REPLAY_EXACT_STORED_ACK, writePerformed
        // true and replay true. Local failures from post, such as FIX48_HTTP_500 or
        // FIX62_SERVER_RESPONSE_UNCERTAIN, fall to the else branch and require reconciliation.
        val outcome = when (r.optString("error")) {
            "FIX48_SINGLE_IMPORT_COMMITTED" -> Result(
                PosFix62FullTransactionVariantCompat24ProductionImport.ackArrivalBound(app, r, r.optString("control_receipt")),
                if (r.optString("result") == "REPLAY") "REPLAY_EXACT_STORED_ACK" else "SERVER_IMPORT_ACKED", user, op,
                r.optLong("order_id"), r.optString("order_code"), "SERVER_IMPORT_ACKED", true, r.optString("result") == "REPLAY",
            )
            "FIX48_EXACT_KERNEL_REQUIRED", "FIX48_KERNEL_ARMED_FORBIDDEN",
            "FIX40_CERTIFIED_ATOMIC_KERNEL_REQUIRED", "FIX40_KERNEL_REVISION_CHANGED" -> Result(false, "BLOCKED_BEFORE_ATOMIC_KERNEL_EXECUTION_BOUND_ACK", user, op)
            "FIX48_CONSUME_EXACT_FACTS_CHANGED" -> Result(false, "CLIENT_STATE_CONFLICT_FIX45_RECEIPT_TUPLE_CHANGED", user, op)
            "FIX53_ATTEMPT_BINDING_INVALID", "FIX62_ATTEMPT_SENT_REQUIRES_EXACT_RECOVERY" -> Result(false, "FIX62_SENT_ATTEMPT_RECOVERY_REQUIRED_BEFORE_IMPORT", user, op)
            "FIX46_ENGINE_MISSING_OR_UNLOCKED", "FIX40_CERTIFIED_ATOMIC_KERNEL_ABSENT" -> Result(false, "DOWNLOADED_RUNTIME_UNAVAILABLE_NO_PRODUCTION_WRITE", user, op)
            "FIX40_KERNEL_EXCEPTION_ROLLEDBACK" -> Result(false, "KERNEL_EXCEPTION_ROLLED_BACK_NO_ACK", user, op)
            "FIX48_INTERNAL_ERROR_ROLLEDBACK" -> Result(false, "NO_COMMIT_NO_ACK_RECONCILIATION_REQUIRED_BEFORE_RETRY", user, op)
            else -> Result(false, "RECONCILIATION_REQUIRED_NO_LOCAL_SYNCED_WITHOUT_SERVER_ACK", user, op)
        }
        // Remembered facts are kept on every failure so a later reconciliation can still match the
        // same request.
        if (outcome.ok) PosFix62FullTransactionVariantCompat24ProductionImport.clearExactFacts(app, user, op)
        outcome
    }


    /**
     * Absent flags are read in the rejecting direction: authorizes_production_import defaults to
     * true, so a wrapper without that key fails. The signed receipt must be a FIX47 consume in
     * CONSUMED_NO_IMPORT for the same user.
     */
    internal fun verifiedConsumeWrapper(context: Context, userId: Long): JSONObject? =
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, FIX47_CONSUME_WRAPPER_RECORD)?.takeIf {
            it.optBoolean("verified") && it.optLong("user_id") == userId &&
                it.optBoolean("authorizes_production_import", true).not() &&
                it.optJSONObject("signed_receipt")?.let { r ->
                    r.optString("contract") == "yoren.pos.import.activation_token_consume.fix47.v1" &&
                        r.optString("consume_state") == "CONSUMED_NO_IMPORT" && r.optLong("user_id") == userId
                } == true
        }

    /**
     * Throws IllegalStateException through error() instead of returning a status. Binding is
     * idempotent: rebinding the same operation only refreshes the stage and timestamp. Because the
     * stored value is lowercased before comparing, callers must pass a lowercase operation UUID or
     * the check sees a conflict.
     */
    internal fun markConsumeBound(context: Context, userId: Long, tokenId: String, operationUuid: String) {
        val wrapper = verifiedConsumeWrapper(context, userId) ?: error("FIX48_CONSUME_WRAPPER_MISSING")
        val receipt = wrapper.optJSONObject("signed_receipt") ?: error("FIX48_CONSUME_RECEIPT_MISSING")
        // The token id comparison ignores case, so a receipt id in upper case still matches the id
        // the caller passes.
        if (!receipt.optString("token_id").equals(tokenId, true)) error("FIX48_CONSUME_TOKEN_BINDING_CHANGED")
        val bound = wrapper.optString("fix48_bound_operation_uuid").lowercase(Locale.ROOT)
        if (bound.isNotBlank() && bound != operationUuid) error("FIX48_CONSUME_ALREADY_BOUND")
        wrapper.put("fix48_bound_operation_uuid", operationUuid)
            .put("fix48_bound_stage", STAGE).put("fix48_bound_at_ms", System.currentTimeMillis())
        PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, FIX47_CONSUME_WRAPPER_RECORD, wrapper)
    }

    /**
     * Same checks as verifiedPolicyRecord, returning only the signed_policy part, or null when the
     * record fails or has no such object.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? =
        verifiedPolicyRecord(context, userId)?.optJSONObject("signed_policy")

    /**
     * Trả bản ghi gốc (kèm csrf), không chỉ signed_policy.
     */
    fun verifiedPolicyRecord(context: Context, userId: Long): JSONObject? =
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, POLICY_RECORD)?.takeIf {
            // The record must be verified and for this stage and user, and must carry a CSRF
            // token. Negated flags default to true, so a record missing, say, batch_import_enabled
            // is refused.
            it.optBoolean("verified") && it.optString("stage") == STAGE && it.optLong("user_id") == userId &&
                it.optBoolean("single_order_controlled_import_enabled") &&
                it.optBoolean("single_order_manual_confirmation_required") &&
                it.optBoolean("generic_production_import_enabled", true).not() &&
                it.optBoolean("batch_import_enabled", true).not() &&
                it.optBoolean("automatic_production_sync_enabled", true).not() && it.optString("csrf").isNotBlank()
        }

    /**
     * A result counts only if it is verified and names this stage, user and operation, with a
     * positive order id and SERVER_IMPORT_ACKED; otherwise null is returned and importSingleOrder
     * continues with a fresh attempt.
     */
    fun verifiedResult(context: Context, userId: Long, operationUuid: String): JSONObject? {
        val op = operationUuid.trim().lowercase(Locale.ROOT)
        return PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, "$RESULT_RECORD_PREFIX$op")
            ?.takeIf {
                it.optBoolean("verified") && it.optString("stage") == STAGE && it.optLong("user_id") == userId &&
                    it.optString("operation_uuid") == op && it.optLong("order_id") > 0L && it.optString("applied_state") == "SERVER_IMPORT_ACKED"
            }
    }

    /**
     * c is the signed control receipt and e is the import envelope. single holds the order id and
     * code the receipt must repeat. store_id, client_request_uuid and device_sequence are taken
     * from the envelope's order, idempotency and ordering objects.
     */
    internal fun validateControlReceipt(
        c: JSONObject,
        uid: Long,
        installation: String,
        op: String,
        requestUuid: String,
        consumeId: String,
        tokenId: String,
        e: JSONObject,
        single: JSONObject,
        allowHistoricalRequestRecovery: Boolean = false
    ): Boolean {
        // An envelope missing any of the three nested objects fails at once, before any receipt
        // field is read.
        val idem = e.optJSONObject("idempotency") ?: return false
        val ordering = e.optJSONObject("ordering") ?: return false
        val order = e.optJSONObject("order") ?: return false
        // Every field must match, so the receipt binds user, installation, store, operation,
        // request, consume, token, envelope hash, activation release and order together. It must
        // also show result ACK, a single-order limit of 1, batch and automatic flags off (absent
        // counts as on) and a positive server time.
        return c.optString("type") == "YOREN_APP_POS_SINGLE_ORDER_IMPORT_RECEIPT" &&
            c.optString("contract") == CONTROL_RECEIPT_CONTRACT && c.optString("stage") == STAGE &&
            c.optInt("schema_version") == SCHEMA_VERSION &&
            (
                // Khi khôi phục lịch sử chỉ cần import_request_uuid đã ký là UUID hợp lệ.
                if (allowHistoricalRequestRecovery) uuid(c.optString("import_request_uuid"))
                else c.optString("import_request_uuid") == requestUuid
            ) &&
            uuid(c.optString("run_id")) && uuid(c.optString("control_receipt_id")) &&
            c.optString("consume_id") == consumeId && c.optString("token_id") == tokenId &&
            c.optLong("user_id") == uid && c.optString("installation_id") == installation &&
            c.optLong("store_id") == order.optLong("store_id") &&
            c.optString("operation_uuid") == op && c.optString("client_request_uuid") == idem.optString("client_request_uuid") &&
            c.optLong("device_sequence") == ordering.optLong("device_sequence") &&
            c.optString("import_envelope_sha256").equals(e.optString("import_envelope_sha256"), true) &&
            c.optString("activation_release_id") == ACTIVATION_RELEASE_ID &&
            hash64(c.optString("fix40_kernel_revision")) && c.optString("result") == "ACK" &&
            c.optLong("order_id") == single.optLong("order_id") && c.optString("order_code") == single.optString("order_code") &&
            c.optInt("single_order_limit") == 1 && c.optBoolean("batch_import_enabled", true).not() &&
            c.optBoolean("automatic_production_sync_enabled", true).not() && c.optBoolean("automatic_dispatch_enabled", true).not() &&
            c.optBoolean("fix40_hard_disarm_remains") && c.optLong("server_time_epoch") > 0L
    }

    /** Lưu danh tính request trước khi gửi mạng để lần gửi lại dùng cùng import_request_uuid. */
    internal fun durableRequestIdentity(
        context: Context,
        userId: Long,
        operationUuid: String,
        consumeId: String,
        tokenId: String,
        envelopeHash: String
    ): JSONObject {
        // The key hashes "operation|token", so a new token for the same operation gets a new slot
        // and a new request UUID.
        val app = context.applicationContext
        val key = REQUEST_RECORD_PREFIX + UserCanonicalPreprocessorR617Fix25
            .sha256("$operationUuid|$tokenId".toByteArray(Charsets.UTF_8))
            .take(40)
        // An existing identity is reused only if every binding still matches. A change in consume
        // id or envelope hash throws, and a second request UUID is not minted.
        PosOfflineSecureDatabaseR617A3.readSecureJson(app, key)?.let {
            val valid = it.optString("type") == "YOREN_FIX48_DURABLE_REQUEST_IDENTITY" &&
                it.optLong("user_id") == userId && it.optString("operation_uuid") == operationUuid &&
                it.optString("consume_id") == consumeId && it.optString("token_id") == tokenId &&
                it.optString("import_envelope_sha256").equals(envelopeHash, true) &&
                uuid(it.optString("import_request_uuid"))
            if (!valid) error("FIX62_FIX48_REQUEST_BINDING_INVALID")
            return it
        }
        val request = JSONObject()
            .put("type", "YOREN_FIX48_DURABLE_REQUEST_IDENTITY")
            .put("stage", "R617-FIX62")
            .put("user_id", userId)
            .put("operation_uuid", operationUuid)
            .put("consume_id", consumeId)
            .put("token_id", tokenId)
            .put("import_envelope_sha256", envelopeHash)
            .put("import_request_uuid", UUID.randomUUID().toString().lowercase(Locale.ROOT))
            .put("created_wall_ms", System.currentTimeMillis())
            .put("durable_before_network", true)
        // The new identity is written, then read back and compared field by field. A lost write or
        // mismatch throws before any network use, so no request is sent under an identity that was
        // not stored.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, key, request)
        val readback = PosOfflineSecureDatabaseR617A3.readSecureJson(app, key)
            ?: error("FIX62_FIX48_REQUEST_READBACK_FAILED")
        val equivalent = readback.optString("type") == "YOREN_FIX48_DURABLE_REQUEST_IDENTITY" &&
            readback.optLong("user_id") == userId &&
            readback.optString("operation_uuid") == operationUuid &&
            readback.optString("consume_id") == consumeId &&
            readback.optString("token_id") == tokenId &&
            readback.optString("import_envelope_sha256").equals(envelopeHash, true) &&
            readback.optString("import_request_uuid") == request.optString("import_request_uuid") &&
            readback.optBoolean("durable_before_network")
        if (!equivalent) error("FIX62_FIX48_REQUEST_READBACK_MISMATCH")
        // The event log gets only SHA-256 hashes of the operation and request UUIDs, and no
        // business payload.
        PosOfflineSecureDatabaseR617A3.recordEvent(app, "FIX62_FIX48_REQUEST_IDENTITY_DURABLE", JSONObject()
            .put("operation_uuid_sha256", UserCanonicalPreprocessorR617Fix25.sha256(operationUuid.toByteArray(Charsets.UTF_8)))
            .put("request_uuid_sha256", UserCanonicalPreprocessorR617Fix25.sha256(request.optString("import_request_uuid").toByteArray(Charsets.UTF_8)))
            .put("contains_business_payload", false)
            .put("durable_before_network", true)
            .put("business_write_path", "FIX48_ONLY"))
        // Returns the read-back copy, so the caller uses exactly what the database holds.
        return readback
    }

    /**
     * Khôi phục danh tính request đã lưu trước khi gửi bằng import_request_uuid
     * đã ký; không tạo request mới.
     */
    internal fun persistRecoveredRequestIdentity(
        context: Context,
        request: JSONObject,
        signedRequestUuid: String
    ) {
        // Throws instead of storing an identity whose request UUID is not a valid UUID.
        if (!uuid(signedRequestUuid)) error("FIX62_RECOVERED_REQUEST_UUID_INVALID")
        // Same key derivation as durableRequestIdentity, so the recovered record overwrites the
        // slot a later durableRequestIdentity call reads. Its other bindings must still match
        // there, or that call throws.
        val key = REQUEST_RECORD_PREFIX + UserCanonicalPreprocessorR617Fix25
            .sha256("${request.optString("operation_uuid")}|${request.optString("token_id")}"
                .toByteArray(Charsets.UTF_8))
            .take(40)
        // Built by re-parsing request.toString(), so the caller's object is not changed when the
        // signed UUID and recovery markers are added.
        val recovered = JSONObject(request.toString())
            .put("import_request_uuid", signedRequestUuid)
            .put("historical_request_identity_recovered", true)
            .put("recovered_wall_ms", System.currentTimeMillis())
        val app = context.applicationContext
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, key, recovered)
        PosOfflineSecureDatabaseR617A3.recordEvent(
            app,
            "FIX62_FIX48_HISTORICAL_REQUEST_IDENTITY_RECOVERED",
            JSONObject()
                .put("operation_uuid_sha256", UserCanonicalPreprocessorR617Fix25
                    .sha256(request.optString("operation_uuid").toByteArray(Charsets.UTF_8)))
                .put("request_uuid_sha256", UserCanonicalPreprocessorR617Fix25
                    .sha256(signedRequestUuid.toByteArray(Charsets.UTF_8)))
                .put("contains_business_payload", false)
                .put("server_business_write", false)
                .put("stored_ack_replay_only", true)
        )
    }

    /**
     * Checks the signed policy only. Required capability flags default to false and forbidden ones
     * default to true, so a policy that omits any listed key is rejected either way.
     */
    private fun validateRules(r: JSONObject): Boolean = r.optString("contract") == POLICY_CONTRACT &&
        r.optString("execution_contract") == EXECUTION_CONTRACT &&
        r.optString("control_receipt_contract") == CONTROL_RECEIPT_CONTRACT &&
        r.optString("mode") == MODE && r.optString("purpose") == PURPOSE &&
        r.optInt("required_app_version_code") == EXPECTED_APP_VERSION_CODE &&
        r.optString("required_fix47_policy_contract") == "yoren.pos.import.token_control.fix47.v1" &&
        r.optString("required_fix47_consume_contract") == "yoren.pos.import.activation_token_consume.fix47.v1" &&
        r.optString("required_fix46_release_id") == ACTIVATION_RELEASE_ID &&
        r.optString("required_fix40_kernel_contract") == "yoren.pos.import.certified_kernel.fix40.v1" &&
        r.optString("required_fix39_mapping_contract") == "yoren.pos.production_order_payment_mapping.fix39.v1" &&
        listOf(
            "single_order_controlled_import_enabled", "single_order_manual_confirmation_required",
            "single_order_endpoint_installed", "single_order_endpoint_can_write_exactly_one_order",
            "exact_one_import_envelope_per_request", "fix47_consumed_token_required",
            "consume_id_unique_per_import", "token_id_unique_per_import", "operation_uuid_unique_per_import",
            "device_sequence_unique_per_import", "exact_import_envelope_sha256_required",
            "exact_user_device_installation_store_binding_required", "fresh_server_verified_evidence_required",
            "exact_fix46_activation_release_binding_required", "exact_fix40_kernel_revision_required",
            "fix40_certified_mapping_reused", "fix40_certified_order_sql_reused",
            "fix40_certified_item_sql_reused", "fix40_hard_disarm_remains",
            "transaction_atomic_order_items_control_ledger", "idempotent_exact_replay_ack",
            "duplicate_key_race_exact_replay_only",
            "signed_fix48_control_receipt_required", "signed_fix34_compatible_ack_required",
            "untracked_stock_only", "legacy_production_import_must_remain_disarmed",
            "device_archive_independent", "admin_retention_forever_required_for_server_import",
            "normal_retention_offline_pos_device_only", "unknown_retention_policy_fail_closed", "existing_committed_ack_replay_read_only_allowed", "server_to_device_download_independent", "device_archive_backup_source_local",
        ).all { r.optBoolean(it, false) } && listOf(
            "fix40_execute_import_called", "inventory_write_enabled", "standalone_payment_row_write",
            "batch_import_enabled", "automatic_production_sync_enabled", "automatic_dispatch_enabled",
            "background_import_enabled", "generic_production_import_enabled",
        ).all { r.optBoolean(it, true).not() }

    /**
     * Three checks must pass. The stored revision must be a 64-hex SHA-256 of the canonical JSON
     * of the retention object with policy_revision_sha256 removed, and equal to the top-level
     * revision. The flags must then match the code. With D30, forever is false:
     * server_data_permanent defaults to true, so it must be present and false. With FOREVER it
     * must be present and true. UNKNOWN skips the table-ready checks, but its import flags must
     * still be false.
     */
    private fun adminRetentionPolicyValid(value: JSONObject): Boolean {
        val p = value.optJSONObject("admin_retention_policy") ?: return false
        val retentionCode = p.optString("retention_code").uppercase(Locale.ROOT)
        if (retentionCode !in setOf("D1", "D7", "D30", "D180", "D365", "CUSTOM", "FOREVER", "UNKNOWN")) return false
        val revision = p.optString("policy_revision_sha256").lowercase(Locale.ROOT)
        if (!hash64(revision) || !value.optString("admin_retention_policy_revision").equals(revision, true)) return false
        // The revision field is removed from a copy before hashing because the hash cannot cover
        // itself; p keeps the field.
        val core = JSONObject(p.toString()).apply { remove("policy_revision_sha256") }
        val oracleHash = UserCanonicalPreprocessorR617Fix25
            .sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(core).toByteArray(Charsets.UTF_8))
        if (!oracleHash.equals(revision, true)) return false
        val forever = retentionCode == "FOREVER"
        if (
            retentionCode != "UNKNOWN" &&
            (!p.optBoolean("policy_table_ready") || !p.optBoolean("policy_read_ok"))
        ) return false
        if (
            forever &&
            (!p.optBoolean("policy_table_ready") || !p.optBoolean("policy_read_ok"))
        ) return false
        // Import enablement is tied to retention: single-order import and the one-order endpoint
        // must be on exactly when the code is FOREVER and off for every other code.
        return p.optBoolean("server_data_permanent", !forever) == forever &&
            p.optBoolean("offline_pos_server_sync_allowed", !forever) == forever &&
            value.optBoolean("server_data_permanent", !forever) == forever &&
            value.optBoolean("offline_pos_server_sync_allowed", !forever) == forever &&
            p.optBoolean("server_to_device_download_required") &&
            p.optBoolean("device_archive_backup_source_local") &&
            p.optBoolean("unknown_policy_fail_closed") &&
            value.optBoolean("single_order_controlled_import_enabled", false) == forever &&
            value.optBoolean("single_order_endpoint_can_write_exactly_one_order", false) == forever
    }

    /**
     * Applied both to signed_policy in refresh and to the stored root record in importSingleOrder,
     * so both must carry these readiness and disarm flags.
     */
    private fun safePolicy(p: JSONObject): Boolean = p.optBoolean("fix47_token_issue_schema_ready") &&
        p.optBoolean("fix45_consume_ledger_schema_ready") && p.optBoolean("fix48_run_schema_ready") &&
        p.optBoolean("fix48_runtime_safe") && p.optBoolean("single_order_manual_confirmation_required") &&
        p.optBoolean("single_order_endpoint_installed") && p.optBoolean("fix40_hard_disarm_still_required") &&
        p.optBoolean("fix40_execute_import_called", true).not() && p.optBoolean("generic_production_import_enabled", true).not() &&
        p.optBoolean("batch_import_enabled", true).not() && p.optBoolean("automatic_production_sync_enabled", true).not() &&
        p.optBoolean("automatic_dispatch_enabled", true).not() && p.optBoolean("background_import_enabled", true).not() &&
        p.optBoolean("legacy_production_import_must_remain_disarmed") && p.optBoolean("device_archive_independent") &&
        p.optBoolean("server_to_device_download_independent") && p.optBoolean("device_archive_backup_source_local")

    /**
     * Works on the root record. When offline_pos_server_sync_allowed is false,
     * server_data_permanent, import enablement and the one-order write flag must all be false or
     * absent. Since verifiedPolicyRecord already demands import enablement, a record that passes
     * both has sync allowed true.
     */
    internal fun safeRoot(o: JSONObject): Boolean {
        if (!(o.optBoolean("single_order_manual_confirmation_required", false) &&
                o.optBoolean("single_order_endpoint_installed", false) &&
                o.optBoolean("fix40_hard_disarm_still_required", false) &&
                o.optBoolean("legacy_production_import_must_remain_disarmed", false) &&
                !o.optBoolean("generic_production_import_enabled", true) &&
                !o.optBoolean("batch_import_enabled", true) &&
                !o.optBoolean("automatic_production_sync_enabled", true) &&
                !o.optBoolean("automatic_dispatch_enabled", true) && !o.optBoolean("background_import_enabled", true))
        ) return false
        // Các cờ đồng bộ/ghi trên bản ghi gốc phải cùng giá trị với offline_pos_server_sync_allowed.
        val allowed = o.optBoolean("offline_pos_server_sync_allowed", false)
        return o.optBoolean("server_data_permanent", false) == allowed &&
            o.optBoolean("single_order_controlled_import_enabled", false) == allowed &&
            o.optBoolean("single_order_endpoint_can_write_exactly_one_order", false) == allowed &&
            hash64(o.optString("admin_retention_policy_revision"))
    }

    /** Chỉ cho phép đồng bộ lên server khi chính sách lưu trữ của admin là FOREVER. */
    fun serverSyncAllowed(context: Context, userId: Long = this.userId(context.applicationContext)): Boolean {
        if (userId <= 0L) return false
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, POLICY_RECORD)
            ?: return false
        if (!record.optBoolean("verified", false) || record.optLong("user_id") != userId) return false
        val policy = record.optJSONObject("signed_policy") ?: return false
        return adminRetentionPolicyValid(policy) &&
            policy.optBoolean("offline_pos_server_sync_allowed", false) &&
            policy.optBoolean("server_data_permanent", false)
    }

    /**
     * Returns null when no valid retention policy exists for the user; otherwise a summary for
     * display, with device_archive_backup_source_local always set to true.
     */
    fun adminRetentionStatus(
        context: Context,
        userId: Long = this.userId(context.applicationContext)
    ): JSONObject? {
        if (userId <= 0L) return null
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, POLICY_RECORD)
            ?: return null
        if (!record.optBoolean("verified", false) || record.optLong("user_id") != userId) return null
        val policy = record.optJSONObject("signed_policy") ?: return null
        if (!adminRetentionPolicyValid(policy)) return null
        val retentionPolicy = policy.optJSONObject("admin_retention_policy")
        return JSONObject()
            .put("retention_code", retentionPolicy?.optString("retention_code").orEmpty())
            .put("policy_revision", policy.optString("admin_retention_policy_revision"))
            .put("server_data_permanent", policy.optBoolean("server_data_permanent", false))
            .put("offline_pos_server_sync_allowed", policy.optBoolean("offline_pos_server_sync_allowed", false))
            .put("device_archive_backup_source_local", true)
    }

    /**
     * Failures come back as JSON with success false and an error code, never as exceptions, so
     * importSingleOrder maps them through its else branch. The origin must be https with no user
     * info, and the endpoint must sit under /api/.
     */
    internal suspend fun post(app: Context, policy: JSONObject, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val failure = { code: String ->
            JSONObject().put("success", false).put("error", code)
        }
        val base = policy.optString("origin")
        if (!base.startsWith("https://")) return@withContext failure("FIX48_SERVER_HTTPS_REQUIRED")
        if (android.net.Uri.parse(base).userInfo != null) {
            return@withContext failure("FIX48_SERVER_USERINFO_REJECTED")
        }
        val endpoint = policy.optString("endpoint").ifBlank { ENDPOINT }
        if (!endpoint.startsWith("/api/")) return@withContext failure("FIX48_ENDPOINT_SCHEMA")
        // CSRF comes from the policy record and cookies from the WebView cookie store for the same
        // origin, so the post relies on the WebView's server session.
        val request = Request.Builder().url(base + endpoint).post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Accept", "application/json")
            .header("X-CSRF-Token", policy.optString("csrf"))
            .header("X-Requested-With", "com.evdatra.app").header("Origin", base).header("Referer", base + endpoint)
            .header("Cookie", cookie(base)).build()
        val (status, raw) = httpText(request)
        // Checked before status: a network failure arrives as (0, ""), and an empty body on any
        // status is reported as uncertain, not as an HTTP error.
        if (raw.isBlank()) return@withContext failure("FIX62_SERVER_RESPONSE_UNCERTAIN")
        val ack = runCatching { JSONObject(raw) }.getOrNull()
            ?: return@withContext failure("FIX48_SERVER_RESPONSE_INVALID")
        // A non-2xx reply with a JSON body becomes FIX48_HTTP_<status>, for example
        // FIX48_HTTP_409; a 2xx reply with non-JSON text was already rejected as invalid.
        if (status !in 200..299) return@withContext failure("FIX48_HTTP_$status")
        ack
    }

    /** Trả (mã HTTP, nội dung); lỗi mạng trả (0, ""). */
    internal fun httpText(req: Request): Pair<Int, String> = runCatching {
        http.newCall(req).execute().use { response -> response.code to (response.body?.string() ?: "") }
    }.getOrElse { 0 to "" }

    internal fun uuid(v: String) = runCatching { UUID.fromString(v); true }.getOrDefault(false)
    /**
     * Accepts exactly 64 hex digits in either case, since the value is lowercased before matching.
     */
    internal fun hash64(v: String) = v.lowercase(Locale.ROOT).matches(Regex("[0-9a-f]{64}"))
    /**
     * CookieManager returns null when no cookie is stored; orEmpty turns that into an empty Cookie
     * header.
     */
    internal fun cookie(base: String) = CookieManager.getInstance().getCookie(base).orEmpty()
    /**
     * Reads the user id from private shared preferences; 0 when unset, which every entry point
     * treats as no user.
     */
    internal fun userId(context: Context) = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)

}
