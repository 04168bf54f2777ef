/*
 * Tests check what YorenApplication.onCreate schedules: eight periodic unique works plus a one-off
 * burst, which a preferences file throttles. The global device data worker is run twice. Without a
 * cookie it ends with code NO_SESSION. With a session on a plain-http backend it retries and sends
 * nothing.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evdatra.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Typed as YorenApplication so the tests can call onCreate on it directly.
     */
    private val app: YorenApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
    }

    @After
    fun tearDown() = releaseWorkManager(app)

    @Test
    fun appStartInitialisesWorkManagerAndSchedulesTheBackgroundWorkers() {
        // An instance that only queues: the test reads what the start scheduled.
        freshWorkManager(app, runsWork = false)
        // A first start: the throttle of the one-off burst starts empty.
        app.getSharedPreferences("lk24h_b4_scheduler", Context.MODE_PRIVATE).edit().clear().commit()
        // The start is called by hand on the running application, after the preferences and
        // WorkManager are prepared.
        app.onCreate()
        val wm = WorkManager.getInstance(app)
        for (name in listOf(
            "lk24h.b4.fcm.periodic", "lk24h.b4.policy.periodic", "lk24h.b4.archive.periodic", "lk24h.b4.inbox.periodic",
            "lk24h.b4.reconcile.periodic", "lk24h.b14.offline_action.periodic", "lk24h.b17.multi_device.periodic",
            "lk24h.b21.storage.periodic",
        )) {
            // A state that is not finished is enqueued, running or blocked, so the work is still
            // scheduled.
            assertTrue(name, wm.getWorkInfosForUniqueWork(name).get().any { !it.state.isFinished })
        }
        // The first start also queues the one-off burst; a second start within six hours does not.
        val burst = wm.getWorkInfosForUniqueWork("lk24h.b4.reconcile.now").get().map { it.id }
        assertEquals(1, burst.size)
        // A cancelled work keeps its record under the unique name.
        wm.cancelUniqueWork("lk24h.b4.reconcile.now").result.get()
        app.onCreate()
        // The id list must stay the same: the cancelled burst's id only, with nothing new queued
        // by the second start.
        assertEquals(burst, wm.getWorkInfosForUniqueWork("lk24h.b4.reconcile.now").get().map { it.id })
    }

    @Test
    fun globalDeviceDataAgentNeedsASessionAndASecureOrigin() {
        freshWorkManager(app)
        CookieManager.getInstance().removeAllCookies(null)
        // runWork waits until the state is finished or the work has been retried.
        val anonymous = runWork(app, OneTimeWorkRequest.Builder(AppGlobalDeviceDataWorkerB49::class.java).build())
        assertEquals(WorkInfo.State.SUCCEEDED, anonymous.state)
        assertEquals("NO_SESSION", anonymous.outputData.getString("code"))

        // With a session the agent still never sends its cookie to a plain-http backend: it retries later.
        val session = BackendStandIn.signIn("agent@example.com")
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, session.cookie)
        val signedIn = runWork(app, OneTimeWorkRequest.Builder(AppGlobalDeviceDataWorkerB49::class.java).build())
        // ENQUEUED after one attempt means the worker asked for a retry.
        assertEquals(WorkInfo.State.ENQUEUED, signedIn.state)
        assertEquals(1, signedIn.runAttemptCount)
        assertTrue(BackendStandIn.requests("/api/global_device_data").isEmpty())
    }
}
