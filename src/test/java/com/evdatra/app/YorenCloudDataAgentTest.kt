package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evdatra.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The cloud-data agent: a sync request is shown as queued at once, its worker asks the server
 * (the local stand-in) for the signed history manifest, and without one nothing is marked ready.
 */
@RunWith(RobolectricTestRunner::class)
class YorenCloudDataAgentTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val manifestPath = UserHistoricalCatchupR617Fix24.ENDPOINT

    @Before
    fun setUp() {
        PosOfflineTestKit.setUpDevice(app)
        BackendStandIn.start()
        BackendStandIn.reset()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        val user = BackendStandIn.signIn("cloud@example.com")
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, user.cookie)
        app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit().putLong("retention_user_id", user.userId).commit()
    }

    @Test
    fun aSyncRequestRunsTheWorkerAgainstTheServer() {
        YorenCloudDataAgentR617Build20.scheduleNowInteractive(app)
        assertEquals("QUEUED", YorenCloudDataAgentR617Build20.status(app).state)

        assertTrue(waitFor { BackendStandIn.requests(manifestPath).isNotEmpty() && workFinishedOnce() })
        val asked = BackendStandIn.requests(manifestPath).first()
        assertTrue(asked.toString(), asked.toString().contains("action=manifest"))
        // No signed manifest came back, so the history is not ready and the failure is on record.
        val userId = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)
        assertFalse(UserHistoricalCatchupR617Fix24.isReady(app, userId))
        assertEquals("FIX24_MANIFEST_FAILED", PosOfflineSecureDatabaseR617A3.readSecureJson(app, "fix24_history_sync_status")?.optString("code"))
        assertEquals(0L, UserLocalDataCoreR617Fix18.cloudServerActiveHistoryCount(app, userId, "orders"))
    }

    private fun workFinishedOnce(): Boolean =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("yoren_cloud_data_agent_build20_now").get()
            .any { it.runAttemptCount > 0 || it.state == WorkInfo.State.SUCCEEDED }

    private fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (runCatching(done).getOrDefault(false)) return true
            Thread.sleep(50)
        }
        return done()
    }
}
