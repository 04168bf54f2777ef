/*
 * Keeps the app's background WorkManager jobs registered and pushes pending reconcile signals into
 * a WebView. ensureScheduled registers periodic jobs under fixed unique names and then calls
 * bootstrapIfDue. That method enqueues one-time runs of the same workers through enqueueUnique, at
 * most once per throttle window recorded in private preferences. Every request carries its own
 * unique name as input data via workIdentity. dispatchPendingWebSignals reads the account and
 * device from "lk24h_prefs" and fetches pending signals from BackgroundTaskStore on an IO scope.
 * It marks each signal dispatched and then evaluates generated JavaScript on the main thread, but
 * only if the view is still attached.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object BackgroundTaskScheduler {
    /**
     * Private preferences file holding only the bootstrap timestamp, kept apart from
     * "lk24h_prefs", where account and device ids are read.
     */
    private const val PREFS = "lk24h_b4_scheduler"
    private const val PREF_LAST_BOOTSTRAP = "last_bootstrap_ms"
    /**
     * SupervisorJob keeps one failed dispatch from cancelling the scope for later ones. The IO
     * dispatcher covers the preference and store reads. The scope is never cancelled, so it lives
     * as long as the process.
     */
    private val webSignalDispatchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With ExistingPeriodicWorkPolicy.UPDATE, repeated calls change an existing job's spec in
     * place instead of stacking duplicates, so this can run on every app start.
     * foregroundFcmHandled is passed through as bootstrapIfDue's deferFcmFallback.
     */
    fun ensureScheduled(context: Context, foregroundFcmHandled: Boolean = false) {
        // The application context is used for WorkManager and preferences so no Activity is held
        // by queued work.
        val app = context.applicationContext
        val wm = WorkManager.getInstance(app)
        wm.enqueueUniquePeriodicWork(
            "lk24h.b4.fcm.periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<FcmRegistrationWorker>(6, TimeUnit.HOURS)
                .setInputData(workIdentity("lk24h.b4.fcm.periodic"))
                .setConstraints(networkConnected())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
                .build()
        )
        wm.enqueueUniquePeriodicWork(
            "lk24h.b4.policy.periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ServerTaskPolicyWorker>(12, TimeUnit.HOURS)
                .setInputData(workIdentity("lk24h.b4.policy.periodic"))
                .setConstraints(networkConnected())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
                .build()
        )
        // Unlike the FCM and policy jobs, archive maintenance needs no network and sets no backoff
        // criteria, so WorkManager's default backoff applies to its retries.
        wm.enqueueUniquePeriodicWork(
            "lk24h.b4.archive.periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<NativeArchiveMaintenanceWorker>(24, TimeUnit.HOURS)
                .setInputData(workIdentity("lk24h.b4.archive.periodic"))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
                .build()
        )
        wm.enqueueUniquePeriodicWork(
            "lk24h.b4.inbox.periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<NotificationInboxMaintenanceWorker>(24, TimeUnit.HOURS)
                .setInputData(workIdentity("lk24h.b4.inbox.periodic"))
                .setConstraints(Constraints.Builder().setRequiresStorageNotLow(true).build())
                .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
                .build()
        )
        // Reconcile has no constraints at all and runs whenever its interval comes due.
        wm.enqueueUniquePeriodicWork(
            "lk24h.b4.reconcile.periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<WebReconcileSignalWorker>(12, TimeUnit.HOURS)
                .setInputData(workIdentity("lk24h.b4.reconcile.periodic"))
                .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
                .build()
        )
        // Intervals for the b14, b17 and b21 jobs come from their contract objects, so changing a
        // constant reschedules the job on the next UPDATE.
        wm.enqueueUniquePeriodicWork(
            "lk24h.b14.offline_action.periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<OfflineActionQueueWorker>(OfflineActionQueueContract.PERIODIC_INTERVAL_HOURS, TimeUnit.HOURS)
                .setInputData(workIdentity("lk24h.b14.offline_action.periodic"))
                .setConstraints(networkConnected())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .addTag("LK24H_APP_OFFLINE_ACTION_QUEUE_B14_R1_FIXED_R1")
                .build()
        )
        wm.enqueueUniquePeriodicWork(
            "lk24h.b17.multi_device.periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<MultiDeviceStateWorker>(MultiDeviceStateContract.PERIODIC_HOURS, TimeUnit.HOURS)
                .setInputData(workIdentity("lk24h.b17.multi_device.periodic"))
                .setConstraints(networkConnected())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .addTag("LK24H_APP_MULTI_DEVICE_STATE_RECONCILIATION_B17_R1_FIXED_R1")
                .build()
        )
        wm.enqueueUniquePeriodicWork(
            "lk24h.b21.storage.periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<DeviceStorageQuotaWorker>(DeviceStorageQuotaContract.PERIODIC_HOURS, TimeUnit.HOURS)
                .setInputData(workIdentity("lk24h.b21.storage.periodic"))
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .addTag("LK24H_APP_DEVICE_STORAGE_QUOTA_SELF_HEALING_B21_R1_FIXED_R1")
                .build()
        )
        // Passes force=false, so frequent ensureScheduled calls only trigger the one-time runs
        // when the throttle window has passed.
        bootstrapIfDue(app, false, foregroundFcmHandled)
    }

    /**
     * force bypasses the throttle. deferFcmFallback only delays the FCM run. Storage always gets
     * its bootstrap delay.
     */
    fun bootstrapIfDue(context: Context, force: Boolean = false, deferFcmFallback: Boolean = false) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(PREF_LAST_BOOTSTRAP, 0L)
        // A stored 0 means never bootstrapped, so the first call always proceeds. Otherwise it
        // returns while now - last is under BOOTSTRAP_THROTTLE_MS. If the clock moved back, the
        // difference is negative and runs stay skipped until now reaches last + throttle.
        if (!force && last > 0L && now - last < BackgroundTaskContract.BOOTSTRAP_THROTTLE_MS) return
        // The timestamp is written, asynchronously via apply, before anything is enqueued, so a
        // failure while enqueuing still counts as a bootstrap for throttling.
        prefs.edit().putLong(PREF_LAST_BOOTSTRAP, now).apply()
        enqueuePolicyNow(app)
        // A delay of 0 makes the FCM registration eligible immediately. Otherwise it waits
        // FCM_WORKER_FALLBACK_DELAY_MS.
        enqueueFcmNow(app, if (deferFcmFallback) StartupSmoothnessContract.FCM_WORKER_FALLBACK_DELAY_MS else 0L)
        enqueueInboxNow(app)
        enqueueArchiveNow(app)
        enqueueReconcileNow(app)
        enqueueOfflineActionsNow(app)
        enqueueMultiDeviceNow(app)
        enqueueDeviceStorageNow(app, DeviceStorageQuotaContract.BOOTSTRAP_DELAY_MS)
    }

    /**
     * Through enqueueUnique's KEEP policy, a call while "lk24h.b4.fcm.now" is still pending or
     * running is dropped, including its delay. Negative delays are clamped to 0.
     */
    fun enqueueFcmNow(context: Context, initialDelayMs: Long = 0L) = enqueueUnique(
        context,
        "lk24h.b4.fcm.now",
        OneTimeWorkRequestBuilder<FcmRegistrationWorker>()
            .setInputData(workIdentity("lk24h.b4.fcm.now"))
            .setConstraints(networkConnected())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
            .setInitialDelay(initialDelayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .build()
    )

    fun enqueuePolicyNow(context: Context) = enqueueUnique(
        context,
        "lk24h.b4.policy.now",
        OneTimeWorkRequestBuilder<ServerTaskPolicyWorker>()
            .setInputData(workIdentity("lk24h.b4.policy.now"))
            .setConstraints(networkConnected())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
            .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .build()
    )

    fun enqueueArchiveNow(context: Context) = enqueueUnique(
        context,
        "lk24h.b4.archive.now",
        OneTimeWorkRequestBuilder<NativeArchiveMaintenanceWorker>()
            .setInputData(workIdentity("lk24h.b4.archive.now"))
            .setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .setRequiresStorageNotLow(true)
                    .build()
            )
            .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .build()
    )

    fun enqueueInboxNow(context: Context) = enqueueUnique(
        context,
        "lk24h.b4.inbox.now",
        OneTimeWorkRequestBuilder<NotificationInboxMaintenanceWorker>()
            .setInputData(workIdentity("lk24h.b4.inbox.now"))
            .setConstraints(Constraints.Builder().setRequiresStorageNotLow(true).build())
            .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .build()
    )

    /**
     * Like the periodic reconcile job, this has no constraints.
     */
    fun enqueueReconcileNow(context: Context) = enqueueUnique(
        context,
        "lk24h.b4.reconcile.now",
        OneTimeWorkRequestBuilder<WebReconcileSignalWorker>()
            .setInputData(workIdentity("lk24h.b4.reconcile.now"))
            .addTag("LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .build()
    )


    fun enqueueOfflineActionsNow(context: Context) = enqueueUnique(
        context,
        "lk24h.b14.offline_action.now",
        OneTimeWorkRequestBuilder<OfflineActionQueueWorker>()
            .setInputData(workIdentity("lk24h.b14.offline_action.now"))
            .setConstraints(networkConnected())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
            .addTag("LK24H_APP_OFFLINE_ACTION_QUEUE_B14_R1_FIXED_R1")
            .build()
    )

    fun enqueueMultiDeviceNow(context: Context) = enqueueUnique(
        context,
        "lk24h.b17.multi_device.now",
        OneTimeWorkRequestBuilder<MultiDeviceStateWorker>()
            .setInputData(workIdentity("lk24h.b17.multi_device.now"))
            .setConstraints(networkConnected())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
            .addTag("LK24H_APP_MULTI_DEVICE_STATE_RECONCILIATION_B17_R1_FIXED_R1")
            .build()
    )

    /**
     * The delay works as for FCM: clamped at 0, and ignored when a run of the same name is already
     * queued.
     */
    fun enqueueDeviceStorageNow(context: Context, initialDelayMs: Long = 0L) = enqueueUnique(
        context,
        "lk24h.b21.storage.now",
        OneTimeWorkRequestBuilder<DeviceStorageQuotaWorker>()
            .setInputData(workIdentity("lk24h.b21.storage.now"))
            .setInitialDelay(initialDelayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
            .addTag("LK24H_APP_DEVICE_STORAGE_QUOTA_SELF_HEALING_B21_R1_FIXED_R1")
            .build()
    )

    /**
     * Forces only the one-time runs. Periodic jobs are not re-registered, and queued runs are kept
     * rather than replaced.
     */
    fun runAllNow(context: Context) = bootstrapIfDue(context.applicationContext, force = true)

    @Throws(JSONException::class)
    fun statusJson(context: Context): JSONObject {
        // Missing values fall back to 0 and "", and are passed to the store as they are, with no
        // guard here.
        val prefs = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
        val accountId = prefs.getLong("retention_user_id", 0L)
        val deviceId = prefs.getString("device_id", "") ?: ""
        return BackgroundTaskStore.get(context).statusJson(accountId, deviceId)
    }

    /**
     * Returns quietly when there is no view, the URL is not an approved https page, or the path
     * allows no signal type.
     */
    fun dispatchPendingWebSignals(context: Context, webView: WebView?, rawUrl: String?) {
        if (webView == null) return
        // A weak reference lets the coroutine finish without keeping a closed WebView alive.
        val viewRef = WeakReference(webView)
        val url = runCatching { Uri.parse(rawUrl.orEmpty()) }.getOrNull() ?: return
        if (!isApprovedWebOrigin(url)) return
        // Trailing slashes are trimmed, so "/driver/orders.php/" and "/driver/orders.php" both map
        // to DRIVER_INDEXEDDB_RECONCILE.
        val path = url.path.orEmpty().trimEnd('/')
        val allowedTypes = when (path) {
            "/order_history.php", "/store_orders.php", "/order_success.php" -> setOf("STORE_INDEXEDDB_RECONCILE")
            "/driver/orders.php" -> setOf("DRIVER_INDEXEDDB_RECONCILE")
            else -> emptySet()
        }
        if (allowedTypes.isEmpty()) return
        val app = context.applicationContext
        webSignalDispatchScope.launch {
            val prefs = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            val accountId = prefs.getLong("retention_user_id", 0L)
            val deviceId = prefs.getString("device_id", "") ?: ""
            // Nothing is fetched or marked without a positive account id and a non-blank device
            // id.
            if (accountId <= 0L || deviceId.isBlank()) return@launch
            val store = BackgroundTaskStore.get(app)
            val signals = store.pendingSignals(accountId, deviceId, allowedTypes, 2)
            val scripts = mutableListOf<String>()
            for (signal in signals) {
                val signalId = signal.optString("signal_id")
                val type = signal.optString("signal_type")
                // The string "null" marks an unknown type. Such signals are skipped and, unlike
                // handled ones, never marked dispatched.
                val fn = when (type) {
                    "STORE_INDEXEDDB_RECONCILE" -> "window.LK24HNativeStoreDualWriteA3&&window.LK24HNativeStoreDualWriteA3.runNow"
                    "DRIVER_INDEXEDDB_RECONCILE" -> "window.LK24HNativeDriverArchiveA5&&window.LK24HNativeDriverArchiveA5.runNow"
                    else -> "null"
                }
                if (fn == "null") continue
                // The script returns 'not_ready' if the page function is missing. Otherwise it
                // wraps the call in a Promise and reports SUCCESS or FAILED through
                // LKApp.ackBackgroundTaskSignal, when that bridge exists. signalId is escaped for
                // the single-quoted literals.
                val js = """
                    (function(){
                      try{
                        var f=$fn;
                        if(typeof f!=='function') return 'not_ready';
                        Promise.resolve(f()).then(function(r){
                          try{if(window.LKApp&&typeof LKApp.ackBackgroundTaskSignal==='function')LKApp.ackBackgroundTaskSignal('${signalId.escapeJs()}','SUCCESS');}catch(_){ }
                        }).catch(function(){
                          try{if(window.LKApp&&typeof LKApp.ackBackgroundTaskSignal==='function')LKApp.ackBackgroundTaskSignal('${signalId.escapeJs()}','FAILED');}catch(_){ }
                        });
                        return 'dispatched';
                      }catch(e){return 'error';}
                    })();
                """.trimIndent()
                // Marking happens here on the IO thread, before the main-thread evaluation below,
                // and that evaluation's return value is not read (null callback).
                store.markSignalDispatched(signalId)
                scripts += js
            }
            if (scripts.isEmpty()) return@launch
            // WebView methods must run on the main thread, so only script building and store
            // access stay on IO.
            withContext(Dispatchers.Main) {
                val live = viewRef.get() ?: return@withContext
                // Each live view is checked again here, because it may have been detached or
                // collected while signals were loaded.
                if (!live.isAttachedToWindow) return@withContext
                scripts.forEach { js ->
                    runCatching { live.evaluateJavascript(js, null) }
                }
            }
        }
    }

    /**
     * The scheme comparison ignores case, and the host is lowercased before TrustedWebOrigin
     * checks it. A null host becomes "".
     */
    private fun isApprovedWebOrigin(uri: Uri): Boolean =
        uri.scheme.equals("https", ignoreCase = true) && TrustedWebOrigin.isTrustedHost(uri.host.orEmpty().lowercase())

    /**
     * KEEP leaves an existing pending or running request of the same name untouched and discards
     * the new one.
     */
    private fun enqueueUnique(context: Context, name: String, request: OneTimeWorkRequest) {
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
    }

    private fun networkConnected(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Stores the unique work name in the request's input data under "lk24h_unique_work_name".
     */
    private fun workIdentity(name: String) = Data.Builder()
        .putString("lk24h_unique_work_name", name)
        .build()

    /**
     * Backslashes are doubled first so the escapes added for quotes are not doubled again: a'b
     * becomes a\'b, and a\b becomes a\\b. Newlines are removed rather than escaped.
     */
    private fun String.escapeJs(): String =
        replace("\\", "\\\\").replace("'", "\\'").replace("\n", "")
}
