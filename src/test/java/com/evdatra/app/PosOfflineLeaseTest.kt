/*
 * Checks that a lease is stored only when its signature, payload hash, time range, requested hours
 * and device key all hold, and that a stored lease drives the offline clock. Each test starts from
 * setUpDevice, builds a lease payload with the test kit and passes the kit's signed response to
 * verifyAndStoreLease. The result code of that call names the outcome. Once a lease is stored,
 * PosOfflineClockGuardR617A3.evaluate reports a trusted clock, while refused leases leave it
 * untrusted. One test walks App Health's buttons and builds each started screen from its intent.
 */
package com.evdatra.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
import com.evdatra.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device key and the server-signed lease that anchors the offline clock (R617-A2/A3). */
@RunWith(RobolectricTestRunner::class)
class PosOfflineLeaseTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun device() = PosOfflineTestKit.setUpDevice(app)

    @Test
    fun verifiedLeaseShowsOnTheDeviceLeaseScreenAndStartsTheOfflineClock() {
        val payload = PosOfflineTestKit.leasePayload(app)
        val result = PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, PosOfflineTestKit.leaseResponse(payload))
        // result.code doubles as the message, so a refusal shows its own code.
        assertEquals(result.code, "LOCAL_JOURNAL_LEASE_VERIFIED", result.code)

        val clock = PosOfflineClockGuardR617A3.evaluate(app)
        assertTrue(clock.state, clock.trusted && !clock.revalidationRequired)
        assertEquals(payload.optString("lease_id"), clock.leaseId)
        // The window is the 120 hours of the lease, never more.
        assertTrue(clock.remainingSeconds in (119L * 3600L)..(120L * 3600L))

        val screen = Robolectric.buildActivity(PosOfflineDeviceLeaseActivityR617A2::class.java).setup().get()
        val texts = viewTexts(screen.window.decorView)
        assertTrue(texts.toString(), "Đã có khóa Android Keystore" in texts)
        assertTrue(texts.toString(), "Đã xác minh chữ ký server" in texts)
    }

    /** App Health's POS buttons: foundation (A1), lease (A2), security (A3), read-only (A4) and the A5 centre. */
    @Test
    fun appHealthOpensTheOfflinePosScreens() {
        BackendStandIn.start()
        val health = Robolectric.buildActivity(AppHealthActivity::class.java).setup().get()
        val root = health.window.decorView
        awaitTexts(root) { "Kiểm tra lại" in it }
        val screens = listOf(
            Triple("Mở nền POS Offline R617-A1", PosOfflineFoundationActivityR617A1::class.java, "Nền POS Offline"),
            Triple("Mở thiết bị & lease POS Offline R617-A2", PosOfflineDeviceLeaseActivityR617A2::class.java, "Đã có khóa Android Keystore"),
            Triple("Mở bảo mật POS Offline R617-A3", PosOfflineSecurityActivityR617A3::class.java, "Bảo mật POS Offline"),
            Triple("Mở POS ngoại tuyến chỉ đọc R617-A4", PosOfflineReadOnlyActivityR617A4::class.java, null),
            Triple("Mở POS ngoại tuyến / Soak R617-A10", PosOfflineOrderActivityR617A5::class.java, "POS ngoại tuyến R617-A5"),
        )
        for ((label, screen, title) in screens) {
            clickButton(root, label)
            // Each click must start exactly the matching screen, and the intent is popped before
            // the next button is clicked.
            val started = shadowOf(health).nextStartedActivity
            assertEquals(label, screen.name, started.component?.className)
            val texts = viewTexts(Robolectric.buildActivity(screen, started).setup().get().window.decorView)
            assertTrue("$label: $texts", if (title == null) texts.isNotEmpty() else title in texts)
        }
    }

    @Test
    fun leaseIsRefusedUnlessTheServerKeySignedItsExactText() {
        val payload = PosOfflineTestKit.leasePayload(app)
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val forged = PosOfflineTestKit.leaseResponse(payload).apply {
            // Signed by another key than the one the response names.
            getJSONObject("lease").put("signature_base64", PosOfflineTestKit.rsaSign(payload.toString(), other))
        }
        assertEquals("LEASE_SIGNATURE_INVALID", PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, forged).code)

        val edited = PosOfflineTestKit.leaseResponse(payload).apply {
            // The response was built from the original payload, so the edited text no longer
            // matches its recorded hash. put also changes payload itself.
            getJSONObject("lease").put("signed_payload_json", payload.put("requested_hours", 119).toString())
        }
        assertEquals("LEASE_PAYLOAD_HASH_MISMATCH", PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, edited).code)
        // Neither refused lease was stored, so the clock stays untrusted.
        assertFalse(PosOfflineClockGuardR617A3.evaluate(app).trusted)
    }

    @Test
    fun leaseMayNotOutliveTheSubscriptionOrTheFiveDayWindow() {
        val pastSubscription = PosOfflineTestKit.leasePayload(app).apply {
            // The subscription ends one second before the offline deadline, so the lease would
            // outlive it.
            put("subscription_valid_to_epoch", optLong("offline_deadline_epoch") - 1L)
        }
        assertEquals("LEASE_TIME_RANGE_INVALID", PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, PosOfflineTestKit.leaseResponse(pastSubscription)).code)

        val sixDays = PosOfflineTestKit.leasePayload(app).apply {
            // 121 hours is one past the 120-hour limit. Deadline and hours agree, so the refusal
            // comes from the hour count alone.
            put("offline_deadline_epoch", optLong("issued_at_epoch") + 121L * 3600L)
            put("requested_hours", 121)
        }
        assertEquals("LEASE_REQUESTED_HOURS_INVALID", PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, PosOfflineTestKit.leaseResponse(sixDays)).code)
        assertFalse(PosOfflineClockGuardR617A3.evaluate(app).trusted)
    }

    @Test
    fun leaseForAnotherDeviceKeyIsRefused() {
        // leaseResponse signs this altered payload, so signature and hash pass and only the
        // device-key binding can refuse it.
        val payload = PosOfflineTestKit.leasePayload(app).put("device_public_key_fingerprint", "0".repeat(64))
        assertEquals("LEASE_DEVICE_KEY_MISMATCH", PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, PosOfflineTestKit.leaseResponse(payload)).code)
    }
}
