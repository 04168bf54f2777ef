/*
 * Builds the A5 order screen over a verified lease and a snapshot with two products and one table,
 * taps through it and reads the encrypted journal back. Orders are written off the main thread, so
 * awaitText idles and sleeps until a wanted text shows. On timeout it returns the last texts, so a
 * failing assertion prints them. The journal's list is what each test checks after the screen
 * reports. Other tests follow the centre's buttons into the table, advanced-order and
 * certification screens, and one calls create directly once the five-day window has passed.
 */
package com.evdatra.app

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Offline orders taken on the A5 screen into the encrypted order journal (R617-A5). */
@RunWith(RobolectricTestRunner::class)
class PosOfflineOrderTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun offlineStore() {
        PosOfflineTestKit.setUpDevice(app)
        val lease = PosOfflineTestKit.leasePayload(app)
        assertTrue(PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, PosOfflineTestKit.leaseResponse(lease)).ok)
        val snapshot = PosOfflineTestKit.snapshotPayload(lease, Triple(11L, "Cà phê sữa", 25000L), Triple(12L, "Trà đào", 30000L))
        // The table is added and its count set before snapshotResponse signs the snapshot, so the
        // signature covers table 5.
        snapshot.getJSONObject("dataset").put("tables", JSONArray().put(JSONObject().put("id", 5).put("name", "Bàn 5"))).getJSONObject("counts").put("tables", 1)
        assertTrue(PosOfflineSnapshotStoreR617A5.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(snapshot)).ok)
    }

    private fun screen() = Robolectric.buildActivity(PosOfflineOrderActivityR617A5::class.java).setup().get()

    private fun PosOfflineOrderActivityR617A5.tap(prefix: String) {
        // Matching by prefix finds a product button by its name whatever else its label carries.
        val button = allButtons(window.decorView).first { it.text.startsWith(prefix) }
        // A disabled button fails the test here instead of being clicked silently.
        assertTrue(button.text.toString(), button.isEnabled)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun allButtons(view: android.view.View): List<Button> = allViews(view).filterIsInstance<Button>()

    /** Waits for the order written off the main thread to reach the screen. */
    private fun PosOfflineOrderActivityR617A5.awaitText(part: String): List<String> {
        // Up to 200 rounds of 25 ms, about 5 seconds.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val texts = viewTexts(window.decorView)
            if (texts.any { part in it }) return texts
            Thread.sleep(25)
        }
        return viewTexts(window.decorView)
    }

    @Test
    fun twoOrdersAreJournalledShownAsPendingAndListed() {
        val screen = screen()
        screen.tap("Cà phê sữa")
        screen.tap("Trà đào")
        screen.tap("Tạo đơn cục bộ")
        val texts = screen.awaitText("Đã lưu đơn cục bộ")
        // 25000 + 30000 = 55000 for the first cart, shown with two decimals.
        assertTrue(texts.toString(), "Đã lưu đơn cục bộ #1 · tổng 55000.00 · chờ đồng bộ." in texts)

        // The cart is empty after saving, so this second order holds only the 30000 product.
        screen.tap("Trà đào")
        screen.tap("Tạo đơn cục bộ")
        val second = screen.awaitText("#2")
        // Two pending orders and no server acknowledgements, since nothing has synced.
        assertTrue(second.toString(), "Đã lưu đơn cục bộ #2 · tổng 30000.00 · chờ đồng bộ." in second && "Đơn chờ: 2 · ACK server: 0" in second)
        // The journal lists both signed orders, newest first.
        val listed = PosOfflineOrderJournalR617A5.list(app)
        assertEquals(2, listed.length())
        // Index 0 is the later 30000 order, and index 1 is the first order with both items.
        assertEquals("30000.00", listed.getJSONObject(0).getJSONObject("payload").getString("total_price"))
        assertEquals(2, listed.getJSONObject(1).getJSONObject("payload").getJSONArray("items").length())
    }

    /** A second tap while the first write runs journals nothing more. */
    @Test
    fun aDoubleTapJournalsTheCartOnce() {
        val screen = screen()
        screen.tap("Cà phê sữa")
        val create = allButtons(screen.window.decorView).first { it.text == "Tạo đơn cục bộ" }
        // The two clicks come with no idling between them, so the second lands while the first
        // write is still pending.
        create.performClick()
        create.performClick()
        screen.awaitText("Đã lưu đơn cục bộ")
        // The extra wait lets any second write finish before the journal is counted.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, PosOfflineOrderJournalR617A5.list(app).length())
    }

    /** A table id typed before the next product is added is kept, and the order is saved on that table. */
    @Test
    fun typedTableIdStaysWhenAProductIsAdded() {
        val screen = screen()
        screen.tap("Cà phê sữa")
        // The id is typed between two product taps, so the check is that adding a product does not
        // clear the field.
        allViews(screen.window.decorView).filterIsInstance<EditText>().first { it.hint == "Bàn ID (bỏ trống nếu mang đi)" }.setText("5")
        screen.tap("Trà đào")
        screen.tap("Tạo đơn cục bộ")
        screen.awaitText("Đã lưu đơn cục bộ")
        // The saved name comes from the snapshot's table with id 5.
        assertEquals("Bàn 5", PosOfflineOrderJournalR617A5.list(app).getJSONObject(0).getJSONObject("payload").optString("table_name_snapshot"))
    }

    /** The centre the cashier opens as "A16/A15": an empty table starts an advanced (A14) order; A16 checks the final status. */
    @Test
    fun centreOpensTheTableScreenAndTheFinalCertification() {
        val centre = screen()
        centre.tap("Mở bàn ngoại tuyến A15")
        val tablesIntent = shadowOf(centre).nextStartedActivity
        assertEquals(PosOfflineTableOrderActivityR617A15::class.java.name, tablesIntent.component?.className)
        val tables = Robolectric.buildActivity(PosOfflineTableOrderActivityR617A15::class.java, tablesIntent).setup().get()
        // Table 5 from the snapshot is listed at version 0.
        assertTrue(viewTexts(tables.window.decorView).toString(), "Bàn 5 · v0" in viewTexts(tables.window.decorView))
        allButtons(tables.window.decorView).first { it.text == "Tạo đơn mới trên bàn trống" }.performClick()
        val advancedIntent = shadowOf(tables).nextStartedActivity
        // The table's id reaches the advanced screen as the table_id extra.
        assertEquals(5L, advancedIntent.getLongExtra("table_id", 0L))
        val advanced = Robolectric.buildActivity(PosOfflineAdvancedOrderActivityR617A14::class.java, advancedIntent).setup().get()
        val texts = viewTexts(advanced.window.decorView)
        assertTrue(texts.toString(), "POS ngoại tuyến · bàn #5 · A15" in texts)

        centre.tap("Mở Final Certification A16")
        val finalIntent = shadowOf(centre).nextStartedActivity
        val certification = Robolectric.buildActivity(PosOfflineFinalCertificationActivityR617A16::class.java, finalIntent).setup().get()
        // single() fails unless the certification screen has exactly one button.
        allButtons(certification.window.decorView).single().performClick()
        // Polls up to 200 times, 25 ms apart, until the first text no longer holds the marker it
        // starts with, which means the check has answered.
        for (i in 0 until 200) { if (!viewTexts(certification.window.decorView).first().contains("FIXED_R11")) break; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        // No signed-in session: the read-only status is not asked for.
        assertTrue(viewTexts(certification.window.decorView).toString(), "\n\nSESSION_MISSING: Phiên đăng nhập đã hết.\n\n" in viewTexts(certification.window.decorView).first())
    }

    @Test
    fun afterFiveDaysOfflineNoOrderIsWritten() {
        // 121 hours is one hour past the lease's 120-hour window.
        ShadowSystemClock.advanceBy(Duration.ofHours(121))
        val result = PosOfflineOrderJournalR617A5.create(app, listOf(PosOfflineOrderJournalR617A5.RequestedItem(11L, 1)))
        assertFalse(result.ok)
        assertEquals("BUILD47_5DAY_AUTHORITY_EXPIRED_READ_ONLY", result.code)
        // The refused create left the journal empty.
        assertEquals(0, PosOfflineOrderJournalR617A5.list(app).length())
    }
}
