/*
 * Decides whether a user's point-of-sale setup passes a source-level certification gate. It reads
 * store and sale-point ids from the verified offline snapshot, then requires several policy
 * statuses and the local schema to be ready. Any failure yields an uncertified Result whose code
 * is taken from the exception message.
 */
package com.evdatra.app

import android.content.Context

internal object UserPosLocalPlatformCertificationR617Fix72 {
    const val RELEASE = "YOREN_APP_LOCAL_PLATFORM_FINAL_CERTIFICATION_FREEZE_R617_FIX72"

    data class Result(
        val sourceCertified: Boolean,
        val code: String,
        val deviceEvidenceVerified: Boolean = false,
        val deviceEvidenceStatus: String = "NOT_VERIFIED",
    )

    /**
     * Each error call throws into getOrElse, so the first failed check in order sets the code.
     * That message is uppercased, every character outside A-Z, 0-9 and underscore becomes an
     * underscore, and it is cut to 120 characters; for example "fix72-x" becomes "FIX72_X".
     */
    fun evaluate(context: Context, userId: Long): Result = runCatching {
        val app = context.applicationContext
        val scope = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
            ?: error("FIX72_A5_BINDING_REQUIRED")
        val storeId = scope.optLong("store_id"); val salePointId = scope.optLong("sale_point_id")
        val fix72 = UserPosLocalPlatformCertificationPolicyR617Fix72.status(app, userId, storeId, salePointId)
        if (!fix72.ready) error(fix72.code)
        if (!UserPosCanonicalRuntimeOraclePolicyR617Fix68.status(app, userId, storeId, salePointId).ready) error("FIX72_FIX68_POLICY_REQUIRED")
        if (!UserPosShadowDualReadPolicyR617Fix69.status(app, userId, storeId, salePointId).ready) error("FIX72_FIX69_POLICY_REQUIRED")
        if (!UserPosControlledRuntimeCutoverPolicyR617Fix70.status(app, userId, storeId, salePointId).ready) error("FIX72_FIX70_POLICY_REQUIRED")
        if (!UserPosRuntimeRecoveryPolicyR617Fix71.status(app, userId, storeId, salePointId).ready) error("FIX72_FIX71_POLICY_REQUIRED")
        val schema = UserLocalDataCoreR617Fix18.runtimeRecoverySchemaProbeFix71(app, userId)
        /**
         * The probe must report a current schema and exactly version 17, so any other version also
         * fails.
         */
        if (!schema.currentSchemaReady || schema.dbVersion != 17) error("FIX72_LOCAL_CORE_V17_SCHEMA_REQUIRED")
        /**
         * Even on success, device evidence stays unverified.
         */
        Result(true, "FIX72_SOURCE_DETERMINISTIC_FREEZE_CERTIFIED_DEVICE_EVIDENCE_PENDING", false, "NOT_VERIFIED_BY_SOURCE_GATE")
    }.getOrElse { Result(false, (it.message ?: "FIX72_CERTIFICATION_FAILED").uppercase().replace(Regex("[^A-Z0-9_]"), "_").take(120), false, "NOT_VERIFIED_BY_SOURCE_GATE") }
}
