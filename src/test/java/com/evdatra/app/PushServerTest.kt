package com.evdatra.app

import android.webkit.CookieManager
import com.evdatra.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The push jobs that reach the backend (the local stand-in): token registration and delivery receipts. */
@RunWith(RobolectricTestRunner::class)
class PushServerTest {
    private lateinit var user: BackendStandIn.SignedIn

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        Push.initWorkManager()
        user = BackendStandIn.signIn("lan@example.com")
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, user.cookie)
    }

    @Test
    fun aNewTokenIsRegisteredForTheSignedInUser() {
        Robolectric.setupService(LkFirebaseMessagingService::class.java).onNewToken("fcm-token-1")

        // Polls until the token is listed for this user.
        assertTrue(Push.waitFor { "fcm-token-1" in BackendStandIn.pushTokens(user.userId) })
    }

    @Test
    fun aDisplayedReceiptReachesTheServerAndIsConfirmed() {
        Push.deliver("type" to "driver_offer", "job_id" to "81", "event_id" to "evt-81", "title" to "Cuốc 81")

        // Draining sends the queued receipts; confirmed counts those the server accepted.
        val drained = runBlocking { OfflineActionQueueClient(Push.app).drain() }

        assertTrue(drained.confirmed >= 1)
        val states = BackendStandIn.kept("/api/app_offline_action.php").map { (it["body"] as Map<*, *>)["state"] }
        assertTrue(states.toString(), "DISPLAYED" in states)
        val stages = IncomingDiagnosticsStoreR678.snapshot(Push.app).toString()
        assertTrue(stages, stages.contains(IncomingDiagnosticsStoreR678.STAGE_RECEIPT_CONFIRMED))
        // The receipt is stored under the signed-in user's id.
        assertEquals(user.userId, BackendStandIn.kept("/api/app_offline_action.php").first()["user_id"])
    }
}
