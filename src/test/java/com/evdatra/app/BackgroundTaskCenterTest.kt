package com.evdatra.app

import android.app.Application
import android.content.Context
import android.os.Looper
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
 * WorkManager would take for a secondary process that runs no work.
 */
internal fun freshWorkManager(context: Context) {
    context.applicationInfo.processName = context.packageName
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    WorkManager.getInstance(context)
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
