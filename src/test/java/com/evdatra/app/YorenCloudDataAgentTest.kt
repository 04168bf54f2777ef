package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.evdatra.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The cloud-data agent: a sync request is shown as queued at once and leaves network-bound work
 * for its worker; the sync that worker runs asks the server (the local stand-in) for the signed
 * history manifest, and without one nothing is marked ready.
 */
@RunWith(RobolectricTestRunner::class)
class YorenCloudDataAgentTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private var userId = 0L

    @Before
    fun setUp() {
        PosOfflineTestKit.setUpDevice(app)
        BackendStandIn.start()
        BackendStandIn.reset()
        // WorkManager for this test's application, with its default executors.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
        val user = BackendStandIn.signIn("cloud@example.com")
        userId = user.userId
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, user.cookie)
        app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit().putLong("retention_user_id", userId).commit()
    }

    @Test
    fun aSyncRequestIsQueuedAndItsSyncAsksTheServerForTheHistoryManifest() {
        YorenCloudDataAgentR617Build20.scheduleNowInteractive(app)
        assertEquals("QUEUED", YorenCloudDataAgentR617Build20.status(app).state)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("yoren_cloud_data_agent_build20_now").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)

        // What YorenCloudDataWorkerR617Build20 runs once the network is there.
        val result = runBlocking { UserHistoricalCatchupR617Fix24.cloudSync(app) { } }

        assertFalse(result.ok)
        assertEquals("FIX24_MANIFEST_FAILED", result.code)
        val asked = BackendStandIn.requests(UserHistoricalCatchupR617Fix24.ENDPOINT)
        assertTrue(asked.toString(), asked.any { (it["query"] as Map<*, *>)["action"] == "manifest" })
        // No signed manifest came back: the history is not ready, the failure is on record, and
        // nothing was written to the local history.
        assertFalse(UserHistoricalCatchupR617Fix24.isReady(app, userId))
        assertEquals("FIX24_MANIFEST_FAILED", PosOfflineSecureDatabaseR617A3.readSecureJson(app, "fix24_history_sync_status")?.optString("code"))
        assertEquals(0L, UserLocalDataCoreR617Fix18.cloudServerActiveHistoryCount(app, userId, "orders"))
    }
}
