/*
 * Schedules a periodic and a one-off sync worker through WorkManager, both needing a connected
 * network, and keeps an in-memory UI state in an atomic reference that the worker updates through
 * the note methods. schedule enqueues the periodic work with KEEP and then calls scheduleNow.
 * scheduleNow only sets a QUEUED state when no state exists and keeps any pending one-off request,
 * while scheduleNowInteractive overwrites the state and replaces the pending request. Both return
 * early while the state is DOWNLOADING. The worker is expected to call noteWorkerStarted, then
 * noteWorkerProgress, then noteWorkerFinished, and status lays that live state over the persisted
 * status.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Cloud Data Agent: lên lịch worker đồng bộ dữ liệu và giữ trạng thái tải tạm thời cho UI.
 */
object YorenCloudDataAgentR617Build20 {
    /**
     * Used as the tag on both the periodic and the one-off request.
     */
    const val RELEASE = "YOREN_CLOUD_DATA_AGENT_R617_BUILD20_BUILD23_EXACT_PROGRESS_UI"

    /**
     * The periodic and one-off work use separate unique names, so replacing the one-off request
     * never touches the periodic schedule.
     */
    private const val UNIQUE_PERIODIC = "yoren_cloud_data_agent_build20_periodic"
    private const val UNIQUE_NOW = "yoren_cloud_data_agent_build20_now"
    /**
     * Null means no run is known to this process, and status then returns the persisted status
     * unchanged; the value lives only in memory and starts as null in a new process.
     */
    private val runtimeUi = AtomicReference<RuntimeUi?>(null)

    private data class RuntimeUi(
        val state: String,
        val progress: Int,
        val title: String,
        val detail: String
    )

    private fun constraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Each call builds a new request; failed runs retry with exponential backoff starting at 20
     * seconds.
     */
    private fun nowRequest(): OneTimeWorkRequest = OneTimeWorkRequestBuilder<YorenCloudDataWorkerR617Build20>()
        .setConstraints(constraints())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS)
        .addTag(RELEASE)
        .build()

    fun schedule(context: Context) {
        val appContext = context.applicationContext
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val periodic = PeriodicWorkRequestBuilder<YorenCloudDataWorkerR617Build20>(
            15,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(RELEASE)
            .build()
        // KEEP leaves an existing periodic schedule with this name as it is, so calling schedule
        // on every start does not reset its timer.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            periodic
        )
        scheduleNow(appContext)
    }

    fun scheduleNow(context: Context) {
        if (runtimeUi.get()?.state == "DOWNLOADING") return
        // Bấm cập nhật không được tự chế progress. Nếu worker đã báo progress thật thì giữ nguyên
        // nguồn sự thật đó để vòng tròn đi liên tục theo worker/API khi có event mới.
        runtimeUi.compareAndSet(
            null,
            RuntimeUi(
                state = "QUEUED",
                progress = 0,
                title = "Chuẩn bị tải dữ liệu",
                detail = "Đang chờ Cloud Data Agent"
            )
        )
        // KEEP leaves a pending or running one-off request in place, so repeated calls do not
        // stack extra runs.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_NOW,
            ExistingWorkPolicy.KEEP,
            nowRequest()
        )
    }

    /** Đồng bộ ngay, thay thế yêu cầu đang chờ; bỏ qua nếu đang tải. */
    fun scheduleNowInteractive(context: Context) {
        val alreadyDownloading = runtimeUi.get()?.state == "DOWNLOADING"
        if (alreadyDownloading) return
        // Overwrites any existing QUEUED state, so the detail text changes to the "request
        // recorded" message even if a request was already waiting.
        runtimeUi.set(
            RuntimeUi(
                state = "QUEUED",
                progress = 0,
                title = "Chuẩn bị tải dữ liệu",
                detail = "Yêu cầu đồng bộ ngay đã được ghi nhận"
            )
        )
        // REPLACE cancels the waiting one-off request with this name and enqueues a new one,
        // unlike the KEEP used in scheduleNow.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_NOW,
            ExistingWorkPolicy.REPLACE,
            nowRequest()
        )
    }

    /**
     * Once DOWNLOADING is set, both scheduleNow variants return early until noteWorkerFinished
     * clears the state.
     */
    internal fun noteWorkerStarted() {
        runtimeUi.set(
            RuntimeUi(
                state = "DOWNLOADING",
                progress = 0,
                title = "Đang kết nối dữ liệu",
                detail = "Đang kiểm tra dữ liệu mới trên Yoren"
            )
        )
    }

    /**
     * The percent is clamped, so 130 becomes 100 and -5 becomes 0; a blank title falls back to a
     * default text.
     */
    internal fun noteWorkerProgress(step: UserHistoricalCatchupR617Fix24.Step) {
        runtimeUi.set(
            RuntimeUi(
                state = "DOWNLOADING",
                progress = step.percent.coerceIn(0, 100),
                title = step.title.ifBlank { "Đang tải dữ liệu" },
                detail = step.detail
            )
        )
    }

    /**
     * With null, status falls back to the persisted status, and scheduleNow's compareAndSet can
     * set a QUEUED state again.
     */
    internal fun noteWorkerFinished() {
        runtimeUi.set(null)
    }

    /**
     * Title, detail and state always come from the live value when one exists. The progress field
     * uses the persisted progress only when a real total is known. Example: totalExpected 0 with
     * live 40 gives progress 40; totalExpected 500 with base progress 12 and live 40 gives
     * progress 12 and transferProgress 40.
     */
    fun status(context: Context): UserHistoricalCatchupR617Fix24.CloudUiStatus {
        val base = UserHistoricalCatchupR617Fix24.cloudUiStatus(context.applicationContext)
        val live = runtimeUi.get() ?: return base
        val realTotal = base.totalExpected
        return base.copy(
            state = live.state,
            progress = if (realTotal > 0L) base.progress else live.progress.coerceIn(0, 100),
            title = live.title,
            detail = live.detail,
            transferProgress = live.progress.coerceIn(0, 100)
        )
    }
}
