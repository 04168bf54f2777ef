/*
 * Checks that catalogue snapshots are kept only after they verify against a lease the device
 * already holds. Each test first stores a signed lease through lease(), then builds a snapshot for
 * it with PosOfflineTestKit and hands the signed response to the A4 or A5 store. The tests then
 * look at what the read-only screen lists and how the shell's web client handles POS links and a
 * lost connection. They also check the codes returned for a forged signature, a different server
 * key, a validity that outlives the lease and a foreign store.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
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
import org.robolectric.shadows.ShadowToast

/** The server-signed catalogue snapshot (read-only R617-A4, order-capable R617-A5). */
@RunWith(RobolectricTestRunner::class)
class PosOfflineSnapshotTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun device() = PosOfflineTestKit.setUpDevice(app)

    /**
     * Returns the lease payload itself rather than the signed response, so snapshotPayload can
     * copy its ids, stage and issue time. The test fails with the store's refusal code as the
     * message if the lease does not verify.
     */
    private fun lease(readOnly: Boolean) = PosOfflineTestKit.leasePayload(app, readOnly = readOnly).also {
        val verified = PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, PosOfflineTestKit.leaseResponse(it))
        assertTrue(verified.code, verified.ok)
    }

    @Test
    fun verifiedReadOnlySnapshotIsBrowsedOffline() {
        // Two products go in, so productCount must be 2; verified.code is the failure message, so
        // a refusal shows its reason.
        val snapshot = PosOfflineTestKit.snapshotPayload(lease(readOnly = true), Triple(11L, "Cà phê sữa", 25000L), Triple(12L, "Trà đào", 30000L))
        val verified = PosOfflineSnapshotStoreR617A4.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(snapshot))
        assertEquals(verified.code, 2, verified.productCount)

        val screen = Robolectric.buildActivity(PosOfflineReadOnlyActivityR617A4::class.java).setup().get()
        val texts = viewTexts(screen.window.decorView)
        assertTrue(texts.toString(), "Snapshot: ĐÃ XÁC MINH" in texts)
        // Only the start and end of the row are pinned, so whatever the screen puts between the
        // name and the category may change freely; the category text comes from category 1, the
        // only one snapshotPayload writes.
        assertTrue(texts.toString(), texts.any { it.startsWith("Cà phê sữa · ") && it.endsWith(" · Đồ uống") })
        assertTrue(texts.toString(), texts.any { it.startsWith("Trà đào · ") })
    }

    /** yoren-pos-readonly:// and yoren-pos-offline:// links tapped in the page open the screen the held snapshot allows. */
    @Test
    fun pagePosLinksOpenTheOfflineScreenTheVerifiedSnapshotAllows() {
        val shell = startShell()
        // Drains every activity the shell started while launching, so later nextStartedActivity
        // calls see only what a link opens.
        while (shadowOf(shell).nextStartedActivity != null) Unit
        // Clears earlier toasts so the latest toast can only come from the link below.
        ShadowToast.reset()
        // With no verified snapshot the link is still consumed (true), but it only toasts and
        // starts nothing.
        assertTrue(shell.webClient.shouldOverrideUrlLoading(shell.web, request("yoren-pos-offline://open")))
        assertEquals("Chưa có snapshot POS đã xác minh trên thiết bị.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(shell).nextStartedActivity)

        val readOnly = PosOfflineTestKit.snapshotPayload(lease(readOnly = true), Triple(11L, "Cà phê sữa", 25000L))
        assertTrue(PosOfflineSnapshotStoreR617A4.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(readOnly)).ok)
        assertTrue(shell.webClient.shouldOverrideUrlLoading(shell.web, request("yoren-pos-readonly://open")))
        assertEquals(PosOfflineReadOnlyActivityR617A4::class.java.name, shadowOf(shell).nextStartedActivity.component?.className)

        // An order-capable (A5) snapshot takes precedence, and the centre says why it opened.
        val orders = PosOfflineTestKit.snapshotPayload(lease(readOnly = false), Triple(11L, "Cà phê sữa", 25000L))
        // Once an A5 snapshot is stored, the same read-only link opens the order screen instead of
        // the A4 screen.
        assertTrue(PosOfflineSnapshotStoreR617A5.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(orders)).ok)
        assertTrue(shell.webClient.shouldOverrideUrlLoading(shell.web, request("yoren-pos-readonly://open")))
        val opened = shadowOf(shell).nextStartedActivity
        val centre = Robolectric.buildActivity(PosOfflineOrderActivityR617A5::class.java, opened).setup().get()
        assertTrue("Mất kết nối máy chủ · đang dùng dữ liệu POS đã xác minh trên thiết bị." in viewTexts(centre.window.decorView))
    }

    /** A signed snapshot that names no store: the shell's offline page gives the default label, not "null". */
    @Test
    fun offlinePageShowsTheDefaultLabelForASnapshotWithoutAStoreName() {
        val shell = startShell()
        val snapshot = PosOfflineTestKit.snapshotPayload(lease(readOnly = true), Triple(11L, "Cà phê sữa", 25000L))
        // The store object is removed before snapshotResponse signs payload.toString(), so the
        // missing name is part of the signed text and the signature still verifies.
        snapshot.getJSONObject("dataset").remove("store")
        assertTrue(PosOfflineSnapshotStoreR617A4.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(snapshot)).ok)
        // A host-lookup failure stands for a lost connection, which makes the client load its own
        // offline page.
        val lost = object : WebResourceError() {
            override fun getErrorCode(): Int = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "offline"
        }
        shell.webClient.onReceivedError(shell.web, request("$PORTAL/orders.php"), lost)
        // The HTML the shell loaded in place of the failed page.
        val page = shadowOf(shell.web).lastLoadDataWithBaseURL.data
        assertTrue(page, "<b>Cửa hàng</b>" in page)
    }

    @Test
    fun snapshotWithABadSignatureIsRefusedAndNothingIsKept() {
        val snapshot = PosOfflineTestKit.snapshotPayload(lease(readOnly = false), Triple(11L, "Cà phê sữa", 25000L))
        // A second, freshly generated RSA key unrelated to the kit's server key.
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val forged = PosOfflineTestKit.snapshotResponse(snapshot).apply {
            // Only the signature is swapped; signing_key still describes the server key, so the
            // signature cannot verify against the key that is named.
            getJSONObject("snapshot").put("signature_base64", PosOfflineTestKit.rsaSign(snapshot.toString(), other))
        }
        assertEquals("SNAPSHOT_SIGNATURE_INVALID", PosOfflineSnapshotStoreR617A5.verifyAndStore(app, forged).code)
        assertFalse(PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(app))

        // Signed by another server key than the one the verified lease was signed with.
        assertEquals("SNAPSHOT_KEY_DOES_NOT_MATCH_LEASE", PosOfflineSnapshotStoreR617A5.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(snapshot, other)).code)
        assertFalse(PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(app))
    }

    @Test
    fun snapshotCannotOutliveItsLeaseOrBelongToAnotherStore() {
        val lease = lease(readOnly = false)
        val tooLong = PosOfflineTestKit.snapshotPayload(lease, Triple(11L, "Cà phê sữa", 25000L))
            .put("valid_until_epoch", lease.optLong("offline_deadline_epoch") + 1L)
        assertEquals("SNAPSHOT_TIME_RANGE_INVALID", PosOfflineSnapshotStoreR617A5.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(tooLong)).code)

        // 42 differs from the kit's STORE_ID of 41, which the lease was issued for.
        val otherStore = PosOfflineTestKit.snapshotPayload(lease, Triple(11L, "Cà phê sữa", 25000L)).put("store_id", 42L)
        assertEquals("SNAPSHOT_STORE_MISMATCH", PosOfflineSnapshotStoreR617A5.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(otherStore)).code)

        // The same lease with an untouched payload is accepted, showing that the earlier refusals
        // came only from the edited fields.
        val good = PosOfflineSnapshotStoreR617A5.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(PosOfflineTestKit.snapshotPayload(lease, Triple(11L, "Cà phê sữa", 25000L))))
        assertEquals("LOCAL_JOURNAL_SNAPSHOT_VERIFIED", good.code)
        val status = PosOfflineSnapshotStoreR617A5.snapshot(app)
        assertTrue(status.toString(), status.optBoolean("lease_binding_matches") && !status.optBoolean("stale"))
    }
}
