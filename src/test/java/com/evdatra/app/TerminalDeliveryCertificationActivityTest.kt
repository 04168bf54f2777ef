package com.evdatra.app

import android.webkit.CookieManager
import com.evdatra.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalDeliveryCertificationActivityTest {
    @Test
    fun aTerminalSignalAckedByTheServerShowsAsADeliverySample() {
        BackendStandIn.start()
        BackendStandIn.reset()
        // Delivering a message can enqueue work, so WorkManager must exist before the service
        // runs.
        Push.initWorkManager()
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, BackendStandIn.signIn("lan@example.com").cookie)
        Push.deliver(
            "type" to "authority_terminal", "terminal_event_group" to "call", "terminal_state" to "ACCEPTED",
            "terminal_event_hash" to "b".repeat(64), "terminal_receipt_id" to "r-2"
        )
        // What the ack worker runs: the queued ack is posted, and the server's OK records the sample.
        assertEquals(1, runBlocking { TerminalSignalAckClientR615A4.flush(Push.app) }.sent)

        val texts = viewTexts(Robolectric.buildActivity(TerminalDeliveryCertificationActivityR615A5::class.java).setup().get().window.decorView)
        assertTrue(texts.toString(), "1 mẫu" in texts)
        // After a single flush of one queued ack, the screen should count one sent, nothing
        // pending and nothing dropped.
        assertTrue(texts.toString(), "ACK đã gửi 1 · Đang chờ 0 · Bị bỏ 0" in texts)
    }
}
