/*
 * Runs one automated archive backup as a WorkManager coroutine worker and decides whether
 * WorkManager should mark it as succeeded, failed or to be retried. It loads the policy from the
 * policy store, then checks the policy, the target URI, the target permission and the stored
 * password before handing the runner a copy of the policy with runtime fields added. The runner's
 * JSON result chooses the path: each outcome is written to the store, and the user is notified and
 * the next run is scheduled. Some failures instead return retry for at most three attempts.
 * Exceptions thrown inside the try block take the same record, retry and notify path, with a code
 * built from the exception class.
 */
package com.evdatra.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject

class DeviceArchiveAutomationWorkerR15(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val store = DeviceArchiveAutomationPolicyStoreR15(applicationContext)
        val policy = store.readPolicy() ?: return Result.success()
        // A missing or blank "reason" counts as "scheduled". Any other reason is a manual run: it
        // skips the enabled check below and passes true as the last scheduleNext argument.
        val reason = inputData.getString("reason").orEmpty().ifBlank { "scheduled" }
        // A disabled policy stops only scheduled runs, and a run with no stored policy at all ends
        // as success without recording anything.
        if (reason == "scheduled" && !policy.optBoolean("enabled", false)) return Result.success()
        return try {
            store.validatePolicy(policy)
            val target = store.targetUri() ?: error("automation_target_missing")
            if (!store.targetReady()) throw IllegalArgumentException("automation_target_permission_missing")
            if (!DeviceArchiveAutomationSecretStoreR15.hasPassword(applicationContext)) throw IllegalArgumentException("automation_password_missing")
            val status = store.statusJson()
            // The runtime fields go into a fresh parse of the policy, so the policy object that
            // reschedule later reads stays without them.
            val runtimePolicy = JSONObject(policy.toString())
                .put("runtime_last_run_at", status.optString("last_run_at", ""))
                .put("runtime_reason", reason)
            // The run is marked started only after every precondition has passed. A missing
            // target, permission or password therefore reaches the catch block without a start
            // mark.
            store.markRunStarted()
            val password = DeviceArchiveAutomationSecretStoreR15.readPassword(applicationContext)
            val result = DeviceArchiveAutomationRunnerR15.run(applicationContext, runtimePolicy, target, password)
            if (result.optBoolean("ok", false)) {
                store.markRunSuccess(result)
                notifyResult(true, "Sao lưu tự động hoàn tất", "Đã cập nhật ${store.targetName()} và kiểm tra lại nội dung tệp.")
                reschedule(policy, reason)
                Result.success()
            } else {
                val code = result.optString("code", "AUTOMATION_FAILED")
                val error = result.optString("error", "automation_failed")
                store.markRunFailure(code, error)
                // Only codes matched by shouldRetry are retried, and only while runAttemptCount is
                // 0 to 2. The early return skips the notification and rescheduling, leaving
                // WorkManager to run this same work again.
                if (shouldRetry(policy, code) && runAttemptCount < 3) return Result.retry()
                notifyResult(false, "Sao lưu tự động chưa hoàn tất", humanMessage(code, error))
                if (error.contains("permission", true) || error.contains("open_output", true)) store.markTargetUnavailable(error)
                reschedule(policy, reason)
                Result.failure()
            }
        } catch (error: Throwable) {
            // For example, the IllegalArgumentException thrown above becomes
            // AUTOMATION_ILLEGALARGUMENTEXCEPTION, and error(...) throws IllegalStateException,
            // which becomes AUTOMATION_ILLEGALSTATEEXCEPTION.
            val code = "AUTOMATION_${error.javaClass.simpleName.uppercase()}"
            val message = error.message ?: "automation_runtime_failed"
            store.markRunFailure(code, message)
            // Unlike the result path, every exception is retried whenever retry_enabled is absent
            // or true, whatever its code.
            val retry = policy.optJSONObject("constraints")?.optBoolean("retry_enabled", true) ?: true
            if (retry && runAttemptCount < 3) Result.retry() else {
                notifyResult(false, "Sao lưu tự động chưa hoàn tất", humanMessage(code, message))
                // The thrown messages automation_target_missing and
                // automation_target_permission_missing both match here.
                if (message.contains("target", true) || message.contains("permission", true)) store.markTargetUnavailable(message)
                reschedule(policy, reason)
                Result.failure()
            }
        }
    }

    private fun reschedule(policy: JSONObject, reason: String) {
        // With a disabled policy nothing is scheduled, even after a manual run.
        if (!policy.optBoolean("enabled", false)) return
        // runCatching keeps a scheduling failure from changing this run's Result.
        runCatching { DeviceArchiveAutomationSchedulerR15.scheduleNext(applicationContext, policy, System.currentTimeMillis(), reason != "scheduled") }
    }

    private fun shouldRetry(policy: JSONObject, code: String): Boolean {
        val retryEnabled = policy.optJSONObject("constraints")?.optBoolean("retry_enabled", true) ?: true
        // Matching is case-insensitive and by substring, so a code such as UPLOAD_WRITE_FAILED
        // qualifies. A missing constraints object or key counts as retry enabled.
        return retryEnabled && (code.contains("WEBVIEW", true) || code.contains("NETWORK", true) || code.contains("TIMEOUT", true) || code.contains("WRITE_FAILED", true))
    }

    /**
     * The code is checked first, so an AUTH code wins even when the message mentions permission.
     * Any other case shows the code cut to 80 characters.
     */
    private fun humanMessage(code: String, message: String): String = when {
        code.contains("AUTH", true) -> "Phiên đăng nhập đã hết hạn. Mở App và đăng nhập lại để tiếp tục lịch sao lưu."
        message.contains("permission", true) || message.contains("target", true) -> "Tệp đích không còn quyền truy cập. Hãy chọn lại tệp sao lưu."
        else -> "Mã lỗi: ${code.take(80)}"
    }

    private fun notifyResult(ok: Boolean, title: String, text: String) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created on every notification on API 26 and above. The same CHANNEL_ID is
        // reused each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Sao lưu dữ liệu Yoren", NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Trạng thái sao lưu tự động trên thiết bị hoặc Google Drive" })
        // On API 33 and above without POST_NOTIFICATIONS, the notification is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(if (ok) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_notify_error)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // A fixed id makes each result replace the previous notification.
        manager.notify(DeviceArchiveAutomationContractR15.NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "lk24h_device_archive_backup"
    }
}
