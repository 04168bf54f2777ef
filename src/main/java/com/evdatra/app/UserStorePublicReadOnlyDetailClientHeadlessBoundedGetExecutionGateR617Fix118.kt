/*
 * Defines a headless execution gate that takes a context and three injected collaborators, and
 * reports every outcome as a GateResult value. In the shown code, executeHeadless ends at once
 * with a failed result built by bad, so no collaborator is called and no network step runs.
 */
package com.evdatra.app

import android.content.Context

import java.util.HashSet

class UserStorePublicReadOnlyDetailClientHeadlessBoundedGetExecutionGateR617Fix118(
    context: Context,
    private val fix117: UserStorePublicReadOnlyDetailClientHeadlessExecutionConsumptionAdmissionR617Fix117,
    private val fix114: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114,
    private val fix115: UserStorePublicReadOnlyDetailClientBoundedNetworkExecutorR617Fix115
) {
    /**
     * Keeps the application context rather than the passed context, so holding it does not pin an
     * activity.
     */
    private val app = context.applicationContext
    private val spentFix117 = HashSet<String>()

    // Every headless execution is rejected with a version-mismatch code.
    internal suspend fun executeHeadless(
        currentUserId: Long,
        admission: UserStorePublicReadOnlyDetailClientHeadlessExecutionConsumptionAdmissionR617Fix117.HeadlessConsumptionAdmission,
        nowWallMs: Long = System.currentTimeMillis()
    ): GateResult {
        // None of the parameters are read before returning.
        return bad("FIX118_APP_VERSION_MISMATCH")
    }

    /**
     * Ids and counts default to zero, flags to false and verified to null.
     */
    data class GateResult(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val fix117Consumed: Boolean = false,
        val fix115ExecutionInvoked: Boolean = false,
        val networkAttempted: Boolean = false,
        val responseVerified: Boolean = false,
        val outcomeAmbiguous: Boolean = false,
        val productCount: Int = 0,
        val variantCount: Int = 0,
        val verified: UserStorePublicReadOnlyDetailResponseVerifierR617Fix112.Verified? = null,
        val implicitRetryPerformed: Boolean = false,
        val rawAuthMaterialReturned: Boolean = false,
        val rawResponseReturned: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val businessAuthorityGranted: Boolean = false
    )

    /**
     * For example, bad("X") yields ok=false, code="X", userId=0 and verified=null.
     */
    private fun bad(code: String) = GateResult(ok = false, code = code)
    /**
     * Regex.matches needs the whole string to match, so true means exactly 64 hex digits in either
     * case; 63 characters or an empty string give false.
     */
    private fun validSha(v: String) = Regex("[0-9a-fA-F]{64}").matches(v)
}
