package com.evdatra.app

import android.content.Context

/**
 * Runs the POS import policy stages in a fixed order, stopping at the first stage that fails.
 * Progress stays at 99 for every step and every failure.
 */
object PosOfflineUnifiedProvisioningR617Fix16 {

    // Each policy stage refreshes from the server; on failure a cached verified policy may still be
    // accepted. Returns null once every stage passes, otherwise the failing stage's outcome.
    suspend fun verifyPosImportFoundation(
        app: Context,
        userId: Long,
        emit: suspend (Progress) -> Unit
    ): Result? {
        // Shared by every policy stage whose failure code points to an authentication problem.
        val authMessage = "Phiên đăng nhập cần xác thực lại"

        phaseStep(app, emit, 99, "Đang xác minh POS Offline cục bộ")

        // A stage fails only when the refresh is not ok and the cached-policy check also returns
        // false. If either succeeds, the next stage runs.
        val r31 = UserPosOfflineWritePolicyR617Fix31.refresh(app)
        if (!r31.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r31.code, UserPosOfflineWritePolicyR617Fix31.verifiedPolicy(app, userId), "R617-FIX31", 31, 670, "FIX31", emit)) {
            // A case-insensitive substring match, so any code containing AUTH_REQUIRED or
            // UNAUTHORIZED counts as an auth failure. That flag picks the re-login message and is
            // passed into the Progress and the Result.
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
            // The status is written before it is emitted, and the same code is returned, so the
            // stored status, the listeners and the caller all see one failure code.
            writeStatus(app, progress)
            emit(progress)
            return Result(true, false, auth, progress.code)
        }

        val r32 = UserPosOfflineUiPolicyR617Fix32.refresh(app)
        if (!r32.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r32.code, UserPosOfflineUiPolicyR617Fix32.verifiedPolicy(app, userId), "R617-FIX32", 32, 670, "FIX32", emit)) {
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
        if (!r33.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r33.code, UserPosLocalHistoryPolicyR617Fix33.verifiedPolicy(app, userId), "R617-FIX33", 33, 670, "FIX33", emit)) {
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
        // Runs only after the local history policy has passed, either freshly or from cache. Any
        // thrown exception becomes a failure. If the exception has no message,
        // FIX33_BACKFILL_FAILED is used as the code. The auth flag is always false here.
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
        if (!r34.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r34.code, UserPosServerImportPolicyR617Fix34.verifiedPolicy(app, userId), "R617-FIX34", 34, 670, "FIX34", emit)) {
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
        // Runs only after the server import policy has passed. A thrown exception without a
        // message is reported as FIX34_BACKFILL_FAILED.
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
        if (!r35.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r35.code, UserPosImportTransportPolicyR617Fix35.verifiedPolicy(app, userId), "R617-FIX35", 35, 670, "FIX35", emit)) {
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
        // Unlike the policy stages, a failed queue inspection has no cached fallback, so any
        // non-ok result stops the run.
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

        // The sandbox and certification stages come after transport inspection, so they run only
        // when the queue check is ok.
        phaseStep(app, emit, 99, "Đang xác minh sandbox kiểm thử nhập POS")
        val r36 = UserPosImportSandboxPolicyR617Fix36.refresh(app)
        if (!r36.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r36.code, UserPosImportSandboxPolicyR617Fix36.verifiedPolicy(app, userId), "R617-FIX36", 36, 670, "FIX36", emit)) {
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
        if (!r37.ok && !acceptCachedVerifiedPolicyOnTransportFailure(app, userId, r37.code, UserPosImportCertificationPolicyR617Fix37.verifiedPolicy(app, userId), "R617-FIX37", 37, 670, "FIX37", emit)) {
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

        // Null means every stage passed. Any non-null Result carries the code of the one stage
        // that failed.
        return null
    }
}
