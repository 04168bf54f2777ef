/*
 * Decides what a driver may do with cached job data offline, using only the flags passed in. It
 * also maps raw job status strings to Vietnamese display labels. It reads no Android state, so
 * results depend solely on the arguments.
 */
package com.evdatra.app

import java.util.Locale

/** Pure, context-less driver continuity policy. */
object YorenDriverOfflinePolicyR617Build43 {
    const val BUILD = 43
    const val VERSION_CODE = 670
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX43_DRIVER_OFFLINE_FOUNDATION"

    /**
     * READ_ONLY_LKG still allows browsing and dialing, but it marks the data as needing
     * revalidation.
     */
    enum class Readiness { READY_VERIFIED, READ_ONLY_LKG, BLOCKED }

    /**
     * Every verdict built below leaves mutation and upload at their false defaults.
     */
    data class Verdict(
        val readiness: Readiness,
        val canBrowse: Boolean,
        val canDialCachedContact: Boolean,
        val canMutateDriverWorkflow: Boolean = false,
        val canUploadToServer: Boolean = false,
        val code: String,
    )

    fun evaluate(
        currentUserId: Long,
        accountId: Long,
        driverUserId: Long,
        sameDevice: Boolean,
        payloadHashVerified: Boolean,
        coverageVerified: Boolean,
        proofAcked: Boolean,
        locallyDeleted: Boolean,
        serverDeleted: Boolean,
    ): Verdict {
        /**
         * Checks run in a fixed order and the first failure wins. For example, user 5, account 5
         * and driver 7 returns an account-scope mismatch even if the device also differs.
         */
        if (currentUserId <= 0L || accountId != currentUserId || driverUserId != currentUserId)
            return Verdict(Readiness.BLOCKED, false, false, code = "DRIVER_ACCOUNT_SCOPE_MISMATCH")
        if (!sameDevice)
            return Verdict(Readiness.BLOCKED, false, false, code = "DRIVER_DEVICE_SCOPE_MISMATCH")
        if (locallyDeleted || serverDeleted)
            return Verdict(Readiness.BLOCKED, false, false, code = "DRIVER_RECORD_DELETED")
        if (!payloadHashVerified || !coverageVerified)
            return Verdict(Readiness.BLOCKED, false, false, code = "DRIVER_VERIFICATION_INCOMPLETE")
        /**
         * Once all checks pass, only the proof acknowledgement decides between full readiness and
         * last-known-good.
         */
        return if (proofAcked)
            Verdict(Readiness.READY_VERIFIED, true, true, code = "DRIVER_VERIFIED_READY")
        else Verdict(
            Readiness.READ_ONLY_LKG,
            true,
            true,
            code = "DRIVER_VERIFIED_LKG_REVALIDATE_WHEN_ONLINE",
        )
    }

    /**
     * Input is trimmed and uppercased first, so " accepted " matches. An unknown status is
     * returned trimmed, and a blank status gets the fallback label.
     */
    fun statusLabel(status: String): String = when (status.trim().uppercase(Locale.ROOT)) {
        "PENDING", "SEARCHING", "OFFERING" -> "Đang chờ tài xế"
        "ACCEPTED" -> "Đã nhận cuốc"
        "STARTED", "IN_PROGRESS" -> "Đang thực hiện"
        "PICKUP_ARRIVED" -> "Đã tới điểm đón"
        "COMPLETED", "CLOSED" -> "Hoàn tất"
        "CANCELED", "CANCELLED" -> "Đã hủy"
        "DELIVERED" -> "Hoàn tất"
        else -> status.trim().ifBlank { "Không rõ trạng thái" }
    }
}
