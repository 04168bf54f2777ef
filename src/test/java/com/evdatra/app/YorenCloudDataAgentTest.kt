package com.evdatra.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The cloud-data agent: a sync request is shown as queued at once and leaves network-bound work;
 * once the network is there WorkManager runs the agent's worker, whose sync asks the server (the
 * local stand-in) for the signed history manifest, and without one nothing is marked ready.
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
        // WorkManager as the app initialises it, for this test's application (BackgroundTaskCenterTest).
        freshWorkManager(app)
        val user = BackendStandIn.signIn("cloud@example.com")
        userId = user.userId
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, user.cookie)
        app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit().putLong("retention_user_id", userId).commit()
    }

    @Test
    fun aSyncRequestWaitsForTheNetworkThenItsWorkerAsksTheServerForTheHistoryManifest() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCallbacksEnabled(true)
        YorenCloudDataAgentR617Build20.scheduleNowInteractive(app)
        assertEquals("QUEUED", YorenCloudDataAgentR617Build20.status(app).state)
        assertEquals(NetworkType.CONNECTED, work().constraints.requiredNetworkType)
        // Without a validated network the work stays queued.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals(0, work().runAttemptCount)

        // The device reports a validated network (Robolectric reports none until told): WorkManager
        // runs the agent's worker, whose sync fails without a signed manifest and asks for a retry.
        val validated = ShadowNetworkCapabilities.newInstance().also { caps ->
            listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN)
                .forEach { shadowOf(caps).addCapability(it) }
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        val end = System.currentTimeMillis() + 20_000
        while (!(work().runAttemptCount > 0 && work().state == WorkInfo.State.ENQUEUED) && System.currentTimeMillis() < end) {
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(1, work().runAttemptCount)
        assertEquals(WorkInfo.State.ENQUEUED, work().state)

        val asked = BackendStandIn.requests(UserHistoricalCatchupR617Fix24.ENDPOINT)
        assertTrue(asked.toString(), asked.any { (it["query"] as Map<*, *>)["action"] == "manifest" })
        // No signed manifest came back: the history is not ready, the failure is on record, nothing
        // was written to the local history, and the indicator no longer shows the request queued.
        assertFalse(UserHistoricalCatchupR617Fix24.isReady(app, userId))
        assertEquals("FIX24_MANIFEST_FAILED", PosOfflineSecureDatabaseR617A3.readSecureJson(app, "fix24_history_sync_status")?.optString("code"))
        assertEquals(0L, UserLocalDataCoreR617Fix18.cloudServerActiveHistoryCount(app, userId, "orders"))
        assertEquals("IDLE", YorenCloudDataAgentR617Build20.status(app).state)
    }

    private fun work(): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("yoren_cloud_data_agent_build20_now").get().single()
}
