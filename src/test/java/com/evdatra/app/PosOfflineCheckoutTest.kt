/*
 * Exercises the offline cashier screen over a verified lease, A5 snapshot and A17 operational
 * profile, and the key checks that guard the profile. The set-up stores the three in that order,
 * because the snapshot is built from the lease and the profile response from both. Helpers find
 * buttons by text prefix, tap only enabled ones and idle the main looper. pay types the cash, taps
 * checkout and polls until a started screen or a toast appears, since checkout runs off the main
 * thread. The profile tests call the store directly with responses signed by a fresh RSA key, and
 * the last test hands sealed intents to the shell.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * The A18 cashier over the signed A5 snapshot and the signed A17 operational profile: the cart,
 * the A22 checkout gate, and the offline window that closes the screen.
 */
@RunWith(RobolectricTestRunner::class)
class PosOfflineCheckoutTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Kept for the profile tests, which build further responses from the same lease and snapshot.
     */
    private lateinit var lease: JSONObject
    private lateinit var snapshot: JSONObject

    @Before
    fun operationalStore() {
        PosOfflineTestKit.setUpDevice(app)
        // 1 GB free where the journal lives (the A22 storage guard asks for 64 MB).
        ShadowStatFs.registerStats(app.noBackupFilesDir, 262144, 262144, 262144)
        lease = PosOfflineTestKit.leasePayload(app)
        // Each store's ok is asserted, so a failed set-up shows here and not as an odd screen
        // later.
        assertTrue(PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, PosOfflineTestKit.leaseResponse(lease)).ok)
        snapshot = PosOfflineTestKit.snapshotPayload(lease, Triple(11L, "Cà phê sữa", 25000L), Triple(12L, "Trà đào", 30000L))
        assertTrue(PosOfflineSnapshotStoreR617A5.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(snapshot)).ok)
        // profile.code is the assertion message, so a refusal names its code.
        val profile = PosOfflineOperationalProfileStoreR617A17.verifyAndStore(app, PosOfflineTestKit.profileResponse(app, lease, snapshot))
        assertTrue(profile.code, profile.ok)
    }

    private fun cashier() = Robolectric.buildActivity(PosOfflineOperationalActivityR617A18::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun android.app.Activity.button(prefix: String): Button =
        allViews(window.decorView).filterIsInstance<Button>().first { it.text.startsWith(prefix) }

    private fun android.app.Activity.tap(prefix: String) {
        val button = button(prefix)
        // Asserting isEnabled makes a tap on a disabled control fail instead of silently doing
        // nothing.
        assertTrue(button.text.toString(), button.isEnabled)
        button.performClick()
        idle()
    }

    /** Taps the product and confirms its dialog (quantity 1, no variant). */
    private fun PosOfflineOperationalActivityR617A18.add(product: String) {
        tap(product)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Pays in cash, waits for the checkout run off the main thread; the screen it opened, if any. */
    private fun PosOfflineOperationalActivityR617A18.pay(cash: String): Intent? {
        allViews(window.decorView).filterIsInstance<EditText>().first { it.hint == "Tiền khách đưa (tiền mặt)" }.setText(cash)
        // Clearing toasts keeps an older toast from ending the wait below on its first round.
        ShadowToast.reset()
        tap("Thanh toán & mở hóa đơn offline")
        // Waits up to 200 rounds of 25 ms, about 5 seconds, before giving up with null.
        repeat(200) {
            idle()
            // peek leaves the intent queued; only when one exists is it popped and returned.
            shadowOf(this).peekNextStartedActivity()?.let { return shadowOf(this).nextStartedActivity }
            if (ShadowToast.getLatestToast() != null) return null
            Thread.sleep(25)
        }
        return null
    }

    @Test
    fun cashierRefusesCheckoutOnLowStorageAndKeepsTheCart() {
        // 10 MB free: under the A22 storage guard's 64 MB.
        ShadowStatFs.registerStats(app.noBackupFilesDir, 2560, 2560, 2560)
        val cashier = cashier()
        cashier.add("Cà phê sữa")
        cashier.add("Trà đào")
        // No screen opens; the refusal arrives only as the toast checked next.
        assertEquals(null, cashier.pay("100000"))
        assertEquals("Không bắt đầu được thanh toán: A22_CHECKOUT_SAFETY_GATE_CLOSED", ShadowToast.getTextOfLatestToast())
        val texts = viewTexts(cashier.window.decorView)
        // The cart still holds one of each product after the refusal, and checkout stays enabled,
        // so the cashier can retry.
        assertTrue(texts.toString(), "Cà phê sữa · SL 1" in texts && "Trà đào · SL 1" in texts)
        assertTrue(cashier.button("Thanh toán & mở hóa đơn offline").isEnabled)
    }

    @Test
    fun expiredOfflineWindowBlocksTheCashierScreen() {
        // 121 hours is one hour past the 120-hour lease window, so the clock is already expired
        // when the screen is built.
        ShadowSystemClock.advanceBy(Duration.ofHours(121))
        val cashier = cashier()
        val texts = viewTexts(cashier.window.decorView)
        assertTrue(texts.toString(), "Thời gian: CẦN XÁC THỰC LẠI" in texts)
        // Both the product and checkout buttons are disabled, so no cart can be started.
        assertFalse(cashier.button("Cà phê sữa").isEnabled)
        assertFalse(cashier.button("Thanh toán & mở hóa đơn offline").isEnabled)
    }

    @Test
    fun profileSignedByAKeyTheLeaseDidNotPinIsRefused() {
        // A new 2048-bit RSA pair that the lease never named, so its public key cannot match the
        // one the lease pins.
        val other = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val result = PosOfflineOperationalProfileStoreR617A17.verifyAndStore(app, PosOfflineTestKit.profileResponse(app, lease, snapshot, other))
        assertEquals("A17_PROFILE_KEY_NOT_PINNED", result.code)
    }

    @Test
    fun profileSignedByANewKeyUnderTheLeasesKeyIdIsRefused() {
        val other = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val response = PosOfflineTestKit.profileResponse(app, lease, snapshot, other)
        // Copies the lease key's id onto the new key's record. The id now matches but the key
        // material does not, and that case yields a different code from the unpinned one.
        response.getJSONObject("profile").getJSONObject("signing_key").put("key_id", PosOfflineTestKit.signingKey().optString("key_id"))
        assertEquals("A17_PROFILE_KEY_INVALID", PosOfflineOperationalProfileStoreR617A17.verifyAndStore(app, response).code)
    }

    @Test
    fun historicalProfileSignedByANewKeyUnderTheLeasesKeyIdIsRefused() {
        val other = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val record = PosOfflineTestKit.profileResponse(app, lease, snapshot, other).getJSONObject("profile")
        record.getJSONObject("signing_key").put("key_id", PosOfflineTestKit.signingKey().optString("key_id"))
        // A copy of the lease plus the snapshot id and a creation time 60 seconds after issue, so
        // only the signing key is out of place.
        val base = JSONObject(lease.toString()).put("snapshot_id", snapshot.optString("snapshot_id")).put("created_estimated_server_epoch", lease.optLong("issued_at_epoch") + 60L)
        // The historical check returns null for a record it refuses.
        assertNull(PosOfflineOperationalProfileStoreR617A17.verifyHistoricalRecordA22(app, record, record.optString("payload_hash"), base))
    }

    @Test
    fun successScreensHandOverToTheShellsPrinterChooserAndAReceiptWithNoOrderIsRefused() {
        // Seals an intent to the shell under the given purpose string, so the shell takes it as an
        // internal hand-over.
        fun sealed(purpose: String, fill: Intent.() -> Unit) =
            InternalIntentIntegrityB29.seal(app, Intent(app, MainActivity::class.java).apply(fill), purpose)
        startShell() // the shell's device set-up first: it makes the secret that seals the hand-over
        // The extra asks the shell to open printer settings, and after settling the chooser dialog
        // with that title must be among the shown dialogs.
        startShell(sealed("a18_printer_settings") { putExtra(PosOfflineOrderSuccessActivityR617A18.EXTRA_OPEN_PRINTER_SETTINGS, true) })
        settle(100)
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .any { shadowOf(it).title == "Chọn loại máy in / cài đặt" })
        // A well-formed operation UUID that no journalled order carries, on K80 paper, so no print
        // payload can be built and a toast says so.
        startShell(sealed("fix32_pos_local_receipt_print") {
            putExtra(PosOfflineOrderSuccessActivityR617Fix32.EXTRA_PRINT_OPERATION_UUID, "0f8c2a4e-1b2d-4c3e-8f9a-0b1c2d3e4f50")
            putExtra(PosOfflineOrderSuccessActivityR617Fix32.EXTRA_PRINT_PAPER, "K80")
        })
        settleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Không dựng được payload in." }
        // Closes the shells started here so they do not carry into other tests.
        closeShells()
    }
}
