/*
 * Drives the POS page's local-transactions bridge in a signed-in shell and checks which native
 * centre screens it opens and which requests it refuses. posPage stores the local user id, signs
 * in and loads a portal path. It then drains whatever the shell started by itself, so the
 * started-activity queue afterwards holds only what the bridge opens. Each bridge call answers
 * with JSON, and opened pops one started intent after settling. Every open must therefore be
 * followed by exactly one opened before the next, or an intent would be checked against the wrong
 * screen. screen then builds the expected activity from that intent and reads its texts.
 */
package com.evdatra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The POS sync, conflict and support centres, opened by the POS page through its
 * LKLocalTransactions bridge on the main WebView.
 */
@RunWith(RobolectricTestRunner::class)
class PosOfflineCentresTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun device() = PosOfflineTestKit.setUpDevice(app)

    @After
    fun clearCookies() {
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** The shell on [path] of the portal, signed in as the POS user. */
    private fun posPage(path: String = "/pos.php", userId: Long = PosOfflineTestKit.USER_ID): Pair<MainActivity, UserTransactionsBridgeR617Fix22> {
        // commit writes the id synchronously, so it is in place before the shell starts. Passing 0
        // leaves no local user, which the last test relies on.
        app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit().putLong("retention_user_id", userId).commit()
        signedInCookie()
        val activity = startShell()
        // The path given here is the page the bridge's route checks see, as the booking-page test
        // shows.
        activity.web.loadUrl("$PORTAL$path")
        activity.commit("$PORTAL$path")
        // What the shell itself started (the post-login permission prompt) is not the centres'.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        return activity to activity.bridge<UserTransactionsBridgeR617Fix22>("LKLocalTransactions")!!
    }

    private fun MainActivity.opened(): Intent? {
        settle()
        // Returns null when nothing was started, which the refusal tests assert.
        return shadowOf(this).nextStartedActivity
    }

    private fun <T : Activity> screen(intent: Intent, type: Class<T>): List<String> {
        // Fails on the component class before any activity is built, so an intent for a different
        // screen is reported plainly.
        assertEquals(type.name, intent.component?.className)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // More than two texts is taken as the point where the screen has rendered its content.
        settleUntil("the screen to render") { viewTexts(activity.window.decorView).size > 2 }
        return viewTexts(activity.window.decorView)
    }

    @Test
    fun posPageOpensTheSyncConflictAndSupportCentres() {
        val (activity, pos) = posPage()

        val sync = JSONObject(pos.posSyncCenterJson())
        // Without a verified A5 snapshot the sync policy is not ready and nothing is queued.
        assertEquals("FIX61_A5_PAYLOAD_REQUIRED", sync.optString("code"))
        assertEquals("HEALTHY_EMPTY", sync.optString("queue_health"))
        // Each open answers opened=true and leaves one intent, which the next line consumes.
        assertTrue(JSONObject(pos.openPosSyncCenter()).optBoolean("opened"))
        val syncTexts = screen(activity.opened()!!, PosOfflineSyncCenterActivityR617Fix54::class.java)
        assertTrue(syncTexts.toString(), "Trung tâm đồng bộ POS" in syncTexts)
        assertTrue(syncTexts.toString(), "Chính sách đồng bộ: FIX61_A5_PAYLOAD_REQUIRED" in syncTexts)
        assertTrue(syncTexts.toString(), "Không có đơn offline." in syncTexts)

        assertTrue(JSONObject(pos.openPosConflictResolutionCenter()).optBoolean("opened"))
        val conflictTexts = screen(activity.opened()!!, PosOfflineConflictResolutionActivityR617Fix62::class.java)
        assertTrue(conflictTexts.toString(), "Xử lý xung đột đơn offline" in conflictTexts)
        assertTrue(conflictTexts.toString(), "Không có xung đột cần xử lý." in conflictTexts)

        assertTrue(JSONObject(pos.openPosSupportDiagnostics()).optBoolean("opened"))
        val supportTexts = screen(activity.opened()!!, PosOfflineSupportDiagnosticsActivityR617Fix63::class.java)
        assertTrue(supportTexts.toString(), "Hỗ trợ & chẩn đoán POS" in supportTexts)
        assertTrue(supportTexts.toString(), "Tạo snapshot chẩn đoán" in supportTexts)
    }

    /** The page's own cash order (Fix31) and its success screen (Fix32) wait for the verified local policies. */
    @Test
    fun pageCashOrderIsRefusedUntilTheLocalPoliciesAreVerified() {
        val (activity, pos) = posPage()
        val order = JSONObject().put("store_id", PosOfflineTestKit.STORE_ID).put("payment_method", "cash")
            .put("items", org.json.JSONArray().put(JSONObject().put("product_id", 11).put("qty", 1)))
        // A cash order for one unit of product 11 in the test store. It is refused because this
        // set-up stores no verified snapshot or local policy.
        val refused = JSONObject(pos.commitPosOfflineCashOrder(order.toString()))
        assertFalse(refused.optBoolean("ok"))
        assertEquals("FIX31_POLICY_NOT_READY", refused.optString("error"))

        // "order-1" is not in UUID form, so the success screen is refused on its id and no
        // activity is started.
        val badId = JSONObject(pos.openPosOfflineOrderSuccess("order-1"))
        assertEquals("FIX32_OPERATION_UUID_INVALID", badId.optString("error"))
        assertNull(activity.opened())
    }

    @Test
    fun centresStayClosedOffThePosPagesAndWithoutASignedInUser() {
        val (activity, pos) = posPage(path = "/booking.php")
        val refused = JSONObject(pos.openPosSyncCenter())
        assertFalse(refused.optBoolean("ok"))
        // The refusal code sits somewhere in the JSON, so the whole text is searched rather than
        // one field.
        assertTrue(refused.toString(), refused.toString().contains("FIX22_ROUTE_NOT_ALLOWED"))
        assertNull(activity.opened())

        // A fresh shell with stored user id 0 counts as no signed-in local user, and the sync
        // centre JSON names that refusal.
        val (_, anonymous) = posPage(userId = 0L)
        assertTrue(anonymous.posSyncCenterJson(), anonymous.posSyncCenterJson().contains("FIX22_LOCAL_USER_REQUIRED"))
    }
}
