package com.evdatra.app

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Schedules the automatic device archive backup: the next run of the saved policy's cadence (daily,
 * every N days or weekly, at the start of its window, Vietnam time) as one unique WorkManager job,
 * which reschedules itself after each run; and the run a user asks for now.
 */
object DeviceArchiveAutomationSchedulerR15 {
    private val ZONE = ZoneId.of("Asia/Ho_Chi_Minh")

    /** Schedules the saved policy's next run when automation is on and none is pending. */
    fun ensureScheduled(context: Context) {
        val policy = DeviceArchiveAutomationPolicyStoreR15(context).readPolicy() ?: return
        if (policy.optBoolean("enabled", false)) scheduleNext(context, policy, System.currentTimeMillis(), true)
    }

    /**
     * Schedules the run after [nowMs]. With [keepPending] a run already scheduled stays as it is
     * (after a run the user asked for); otherwise it is replaced (after a scheduled run).
     */
    fun scheduleNext(context: Context, policy: JSONObject, nowMs: Long, keepPending: Boolean): String {
        val next = nextRunAt(policy, nowMs)
        val request = OneTimeWorkRequestBuilder<DeviceArchiveAutomationWorkerR15>()
            .setInitialDelay((next.toInstant().toEpochMilli() - nowMs).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setInputData(workDataOf(DeviceArchiveAutomationContractR15.INPUT_REASON to DeviceArchiveAutomationContractR15.REASON_SCHEDULED))
            .addTag(DeviceArchiveAutomationContractR15.WORK_TAG)
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            DeviceArchiveAutomationContractR15.WORK_SCHEDULED,
            if (keepPending) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.REPLACE,
            request,
        )
        val nextIso = next.toInstant().toString()
        DeviceArchiveAutomationPolicyStoreR15(context).markScheduled(nextIso)
        return nextIso
    }

    fun runNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<DeviceArchiveAutomationWorkerR15>()
            .setInputData(workDataOf(DeviceArchiveAutomationContractR15.INPUT_REASON to DeviceArchiveAutomationContractR15.REASON_USER))
            .addTag(DeviceArchiveAutomationContractR15.WORK_TAG)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(DeviceArchiveAutomationContractR15.WORK_RUN_NOW, ExistingWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(DeviceArchiveAutomationContractR15.WORK_SCHEDULED)
    }

    /**
     * The first window start after [nowMs], on or after the cadence's start date: any day for
     * "daily", every interval_days counted from the start date for "interval", and the given weekday
     * (0 = Sunday) for "weekly".
     */
    fun nextRunAt(policy: JSONObject, nowMs: Long): ZonedDateTime {
        val cadence = policy.optJSONObject("cadence") ?: throw IllegalStateException("automation_cadence_missing")
        val now = Instant.ofEpochMilli(nowMs).atZone(ZONE)
        val at = LocalTime.parse(cadence.optString("window_start", "02:00"))
        val start = cadence.optString("start_date", "").takeIf { it.isNotBlank() }?.let(LocalDate::parse) ?: now.toLocalDate()
        val interval = cadence.optInt("interval_days", 1).coerceIn(1, 30).toLong()
        var day = maxOf(start, now.toLocalDate())
        while (true) {
            val candidate = day.atTime(at).atZone(ZONE)
            val due = when (cadence.optString("type")) {
                "interval" -> java.time.temporal.ChronoUnit.DAYS.between(start, day) % interval == 0L
                "weekly" -> day.dayOfWeek.value % 7 == cadence.optInt("weekday", 1)
                else -> true
            }
            if (due && candidate.isAfter(now)) return candidate
            day = day.plusDays(1)
        }
    }
}
