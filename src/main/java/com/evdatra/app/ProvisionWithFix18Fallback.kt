package com.evdatra.app

import android.content.Context
import java.util.concurrent.CancellationException

/**
 * Provisioning FIX18: luôn trả về kết quả thất bại `FIX18_APP_VERSION_MISMATCH`; lỗi bất ngờ được chuyển
 * thành mã qua [UserLocalBundleClientR617Fix18.provisioningExceptionCodeBuildFix3].
 */
suspend fun provision(
    context: Context,
    emit: suspend (UserLocalBundleClientR617Fix18.Step) -> Unit,
): UserLocalBundleClientR617Fix18.Result {
    return try {
        UserLocalBundleClientR617Fix18.Result(false, "FIX18_APP_VERSION_MISMATCH")
    } catch (c: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a failure result.
        throw c
    } catch (t: Throwable) {
        UserLocalBundleClientR617Fix18.Result(
            false,
            UserLocalBundleClientR617Fix18.provisioningExceptionCodeBuildFix3(t),
        )
    }
}

/** Phần trăm tiến độ trong khoảng 76..94 theo số bước đã xong trên tổng dự kiến. */
private fun computePctForIndexFix18(nDone: Int, total: Int): Int {
    // A zero or negative total counts as 1, keeping the fraction finite.
    val t = total.coerceAtLeast(1)
    val frac = nDone.toDouble() / t.toDouble()
    // For example, 3 of 6 steps gives 76 + 9 = 85; more steps than the total still caps at 94.
    return (76 + (frac * 18).toInt()).coerceIn(76, 94)
}
