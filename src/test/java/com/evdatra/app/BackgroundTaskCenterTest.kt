package com.evdatra.app

import android.app.Application
import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.workDataOf
import com.evdatra.backend.BackendStandIn
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTaskCenterTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        freshWorkManager(app)
    }

    @After
    fun tearDown() {
        CookieManager.getInstance().removeAllCookies(null)
        releaseWorkManager(app)
    }

    @Test
    fun workerRunIsListedOnBackgroundTaskScreen() {
        val info = runWorker(OneTimeWorkRequest.Builder(DeviceStorageQuotaWorker::class.java))
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        val texts = screenTexts()
        assertTrue(texts.toString(), "device_storage_quota_maintenance" in texts)
        assertTrue(texts.toString(), texts.any { it.startsWith("SUCCEEDED · CACHE_") })
    }

    @Test
    fun failingWorkerShowsAsFailed() {
        // Nothing is kept at the policy endpoint, so the server answers 404: a client error is final.
        val info = runWorker(OneTimeWorkRequest.Builder(ServerTaskPolicyWorker::class.java))
        assertEquals(WorkInfo.State.FAILED, info.state)
        val texts = screenTexts()
        assertTrue(texts.toString(), "Có tác vụ cần kiểm tra" in texts)
        assertTrue(texts.toString(), "Đồng bộ chính sách app" in texts)
        assertTrue(texts.toString(), "FAILED · HTTP_404" in texts)
    }

    @Test
    fun serverPolicyIsKeptOnlyUnderTheContract() {
        BackendStandIn.keep("/api/app_background_tasks.php", "policy", mapOf("contract_version" to "OTHER_CONTRACT"))
        assertEquals(WorkInfo.State.FAILED, runWorker(OneTimeWorkRequest.Builder(ServerTaskPolicyWorker::class.java)).state)
        assertTrue(BackgroundTaskScheduler.statusJson(app).isNull("server_policy"))

        BackendStandIn.keep("/api/app_background_tasks.php", "policy", mapOf(
            "contract_version" to BackgroundTaskContract.CONTRACT_VERSION,
            "recommended_version_code" to 700,
        ))
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(OneTimeWorkRequest.Builder(ServerTaskPolicyWorker::class.java)).state)
        val policy = BackgroundTaskScheduler.statusJson(app).getJSONObject("server_policy").getJSONObject("data")
        assertEquals(700, policy.getInt("recommended_version_code"))
        // The cached copy is marked as never mutating the server, whatever the server sent.
        assertFalse(policy.getBoolean("server_mutation"))
    }

    @Test
    fun reconcileSignalsWaitForTheWebViewOfTheSignedInAccount() {
        val none = runWorker(OneTimeWorkRequest.Builder(WebReconcileSignalWorker::class.java))
        assertEquals(WorkInfo.State.SUCCEEDED, none.state)
        assertEquals(0, BackgroundTaskScheduler.statusJson(app).getInt("pending_web_signals"))

        signIn(app, 4242L, "device-" + UUID.randomUUID())
        runWorker(OneTimeWorkRequest.Builder(WebReconcileSignalWorker::class.java))
        // A second run reuses the open signals instead of queueing more.
        runWorker(OneTimeWorkRequest.Builder(WebReconcileSignalWorker::class.java))
        assertEquals(2, BackgroundTaskScheduler.statusJson(app).getInt("pending_web_signals"))
        val texts = screenTexts()
        assertTrue(texts.toString(), texts.any { it.endsWith("Chờ WebView 2") })
        assertTrue(texts.toString(), "SUCCEEDED · WEB_SIGNALS_QUEUED" in texts)
        assertTrue(texts.toString(), "SKIPPED · NO_ACCOUNT_SCOPE" in texts)
    }

    @Test
    fun queuedSignalReachesItsPageAndThePageAcksIt() {
        val deviceId = "device-" + UUID.randomUUID()
        signIn(app, 4343L, deviceId)
        runWorker(OneTimeWorkRequest.Builder(WebReconcileSignalWorker::class.java))
        signedInCookie()
        val shell = startShell()
        shell.commit("$PORTAL/store_orders.php")
        shell.webClient.onPageFinished(shell.web, "$PORTAL/store_orders.php")
        val store = BackgroundTaskStore.get(app)
        // Handed to the store page (the script runs the page's reconcile and acks through LKApp).
        settleUntil("the store signal's dispatch") {
            store.pendingSignals(4343L, deviceId, setOf("STORE_INDEXEDDB_RECONCILE")).single().getInt("attempt_count") == 1
        }
        val signalId = store.pendingSignals(4343L, deviceId, setOf("STORE_INDEXEDDB_RECONCILE")).single().getString("signal_id")
        assertEquals(0, store.pendingSignals(4343L, deviceId, setOf("DRIVER_INDEXEDDB_RECONCILE")).single().getInt("attempt_count"))
        shell.commit("$PORTAL/background_tasks.php")
        shell.bridge<LoginBridge>("LKApp")!!.ackBackgroundTaskSignal(signalId, "success")
        assertEquals(1, BackgroundTaskScheduler.statusJson(app).getInt("pending_web_signals"))
    }

    @Test
    fun readReceiptsReachTheServerOnlyWithALiveSession() {
        // Queueing asks for a run once the network is up; the test runs the queue's worker itself.
        fun drained() = runWorker(OneTimeWorkRequest.Builder(OfflineActionQueueWorker::class.java))
        // A session the server no longer knows: the receipt waits for sign-in without losing an attempt.
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, "lk_jwt=expired-session; Path=/")
        val actionId = OfflineActionQueueStore.enqueueNotificationRead(app, "evt-${UUID.randomUUID()}")
        drained()
        assertEquals(1, OfflineActionQueueStore.snapshot(app).getInt("pending"))
        assertTrue(screenTexts().toString(), "SKIPPED · AUTH_REQUIRED_DEFERRED" in screenTexts())

        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, BackendStandIn.signIn("reader@example.com").cookie)
        OfflineActionQueueStore.enqueueNotificationReadAll(app, 77L)
        drained()
        // The deferred receipt stays deferred; the new one is confirmed once, keyed by its id.
        assertEquals(1, OfflineActionQueueStore.snapshot(app).getInt("confirmed"))
        val kept = BackendStandIn.kept("/api/app_offline_action.php").single()
        assertTrue((kept["body"] as Map<*, *>)["action_id"] != actionId)
        assertTrue(screenTexts().toString(), "SUCCEEDED · QUEUE_DRAINED" in screenTexts())
    }

    @Test
    fun runNowQueuesTheWholeBurstPastTheThrottle() {
        BackgroundTaskScheduler.ensureScheduled(app)
        val activity = Robolectric.buildActivity(BackgroundTaskActivity::class.java).setup().get()
        val wm = WorkManager.getInstance(app)
        wm.cancelUniqueWork("lk24h.b4.reconcile.now").result.get()
        clickButton(activity.window.decorView, "Chạy kiểm tra ngay")
        val queued = wm.getWorkInfosForUniqueWork("lk24h.b4.reconcile.now").get()
        assertTrue(queued.toString(), queued.any { it.state != WorkInfo.State.CANCELLED })
    }

    private fun screenTexts(): List<String> {
        val activity = Robolectric.buildActivity(BackgroundTaskActivity::class.java).setup().get()
        return viewTexts(activity.window.decorView)
    }

    private fun runWorker(builder: OneTimeWorkRequest.Builder): WorkInfo =
        runWork(app, builder.setInputData(workDataOf("lk24h_unique_work_name" to "test")).build())
}

/**
 * A WorkManager bound to this test's application (the app initialises it through its
 * Configuration.Provider). Robolectric leaves the application's process name unset, which
 * WorkManager takes for a secondary process that runs no work: the work the app's start queued is
 * cancelled there first, then (when [runsWork]) an instance of the default process takes over.
 */
internal fun freshWorkManager(context: Context, runsWork: Boolean = true) {
    // The start's own instance finishes queueing before another one opens the same database.
    WorkManager.getInstance(context).cancelAllWork().result.get()
    resetWorkManager(context, null)
    WorkManager.getInstance(context).cancelAllWork().result.get()
    if (runsWork) resetWorkManager(context, context.packageName)
    WorkManager.getInstance(context)
}

/** Stops this test's work before its database closes, and leaves no instance to the next test. */
internal fun releaseWorkManager(context: Context) {
    val wm = WorkManager.getInstance(context) as WorkManagerImpl
    wm.cancelAllWork().result.get()
    awaitMain { !wm.processor.hasWork() }
    // The processor's last callbacks write to the database on WorkManager's task thread.
    repeat(2) {
        val drained = java.util.concurrent.CountDownLatch(1)
        wm.workTaskExecutor.executeOnTaskThread { drained.countDown() }
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS)
    }
    resetWorkManager(context, null)
}

private fun resetWorkManager(context: Context, processName: String?) {
    context.applicationInfo.processName = processName
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

/** Enqueues [request] and idles the main looper until WorkManager reports it finished. */
internal fun runWork(context: Context, request: androidx.work.WorkRequest, timeoutMs: Long = 20_000): WorkInfo {
    val wm = WorkManager.getInstance(context)
    wm.enqueue(request).result.get()
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        val info = wm.getWorkInfoById(request.id).get()
        // A retry goes back to ENQUEUED with a run attempt count above zero.
        if (info != null && (info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0))) return info
        Thread.sleep(20)
    }
    error("work ${request.id} did not finish")
}

internal fun signIn(context: Context, accountId: Long, deviceId: String) {
    context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit()
        .putLong("retention_user_id", accountId)
        .putString("device_id", deviceId)
        .commit()
}

internal fun clickButton(root: android.view.View, label: String) {
    fun find(v: android.view.View): android.widget.Button? = when (v) {
        is android.widget.Button -> v.takeIf { it.text.toString() == label }
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    val button = find(root) ?: error("no button \"$label\" in ${viewTexts(root)}")
    button.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
