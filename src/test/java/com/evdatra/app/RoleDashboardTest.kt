package com.evdatra.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evdatra.backend.BackendStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoleDashboardTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The id that both the sign-in and the payload's account carry, and the key the cache is saved
     * and read under.
     */
    private val accountId = 5151L

    @Before
    fun setUp() {
        BackendStandIn.start()
        // Cleared each time so that no answer kept by an earlier test is served.
        BackendStandIn.reset()
        freshWorkManager(app)
        signIn(app, accountId, "dashboard-device")
    }

    /**
     * Only the title changes between calls, so a test can tell the server's answer (Quán Phở 24)
     * from the saved one (Bản đã lưu).
     */
    private fun dashboard(title: String) = mapOf(
        "contract_version" to NativeRoleDashboardContract.CONTRACT_VERSION,
        "account" to mapOf("id" to accountId),
        "roles" to listOf(mapOf(
            "code" to "store",
            "label" to "Cửa hàng",
            "workspace" to mapOf(
                "title" to title,
                "state_label" to "Đang mở cửa",
                "quick_actions" to listOf(mapOf("id" to "orders", "title" to "Đơn mới", "value" to "3", "route" to "/store_orders.php")),
            ),
        )),
    )

    @After
    fun tearDown() = releaseWorkManager(app)

    @Test
    fun dashboardShowsTheServerWorkspaceAndOpensItsRoutes() {
        BackendStandIn.keep("/api/native_role_dashboard.php", "dashboard", dashboard("Quán Phở 24"))
        val activity = Robolectric.buildActivity(NativeRoleDashboardActivity::class.java).setup().get()
        val root = activity.window.decorView
        awaitTexts(root) { "Quán Phở 24" in it }
        assertTrue(viewTexts(root).toString(), "Đang mở cửa" in viewTexts(root))
        // The quick action's button reads as a bullet, its title and its value.
        clickButton(root, "• Đơn mới 3")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // The route opens in MainActivity, resolved against the base URL with its trailing slashes
        // dropped, so the two never join with a double slash.
        assertEquals(AppConfig.BASE_URL.trimEnd('/') + "/store_orders.php", opened.dataString)
        // The answer is cached for the account, so the next visit shows it before the network.
        assertEquals("Quán Phở 24", NativeRoleDashboardCache.load(app, accountId)!!.body
            .getJSONArray("roles").getJSONObject(0).getJSONObject("workspace").getString("title"))
    }

    @Test
    fun cachedDashboardStaysOnScreenWhenTheServerFails() {
        NativeRoleDashboardCache.save(app, accountId, JSONObject(dashboard("Bản đã lưu")))
        // Nothing kept at the endpoint: the server answers 404.
        val activity = Robolectric.buildActivity(NativeRoleDashboardActivity::class.java).setup().resume().get()
        val root = activity.window.decorView
        // Waits until the saved-data banner no longer ends with the refreshing note, which means
        // the failed refresh has finished.
        awaitTexts(root) { texts -> texts.any { it.startsWith("Đang hiển thị dữ liệu đã lưu trên thiết bị.") && !it.endsWith("Đang làm mới…") } }
        assertTrue(viewTexts(root).toString(), "Bản đã lưu" in viewTexts(root))
    }

    @Test
    fun aRetryThatAPauseStoppedRunsWhenTheScreenResumes() {
        NativeRoleDashboardCache.save(app, accountId, JSONObject(dashboard("Bản đã lưu")))
        // The controller is kept so that the same screen can be paused and later resumed.
        val screen = Robolectric.buildActivity(NativeRoleDashboardActivity::class.java).setup()
        val root = screen.get().window.decorView
        awaitTexts(root) { texts -> texts.any { it.startsWith("Đang hiển thị dữ liệu đã lưu trên thiết bị.") && !it.endsWith("Đang làm mới…") } }
        // The screen goes to the background with its retry pending; the server answers meanwhile.
        screen.pause()
        BackendStandIn.keep("/api/native_role_dashboard.php", "dashboard", dashboard("Quán Phở 24"))
        // Resuming must restart the stopped retry, and the answer kept while the screen was paused
        // is what it now shows.
        screen.resume()
        awaitTexts(root) { "Quán Phở 24" in it }
    }

    @Test
    fun dashboardWithoutCacheReportsTheFailure() {
        val activity = Robolectric.buildActivity(NativeRoleDashboardActivity::class.java).setup().get()
        val root = activity.window.decorView
        awaitTexts(root) { texts -> texts.any { it.startsWith("Không tải được bảng điều khiển") } }
    }

    @Test
    fun dashboardLoadsFeedThePerformanceCertification() {
        // Clears the window so the count starts at 0, whatever earlier tests recorded.
        PerformanceCertificationStoreR614A5.resetWindow(app)
        BackendStandIn.keep("/api/native_role_dashboard.php", "dashboard", dashboard("Quán Phở 24"))
        val before = Robolectric.buildActivity(PerformanceCertificationActivityR614A5::class.java).setup().get()
        assertTrue(viewTexts(before.window.decorView).toString(), "0 mẫu thành công" in viewTexts(before.window.decorView))
        repeat(2) { Robolectric.buildActivity(NativeRoleDashboardActivity::class.java).setup() }
        // Each of the two screens above loads once, so the dashboard count reaches 2.
        awaitMain { PerformanceCertificationStoreR614A5.snapshot(app).getJSONObject("sample_counts").getInt("dashboard") == 2 }
        val after = Robolectric.buildActivity(PerformanceCertificationActivityR614A5::class.java).setup().get()
        assertTrue(viewTexts(after.window.decorView).toString(), "2 mẫu thành công" in viewTexts(after.window.decorView))
        clickButton(after.window.decorView, "Mở Bảng điều khiển Yoren")
        assertEquals(NativeRoleDashboardActivity::class.java.name, shadowOf(after).nextStartedActivity.component?.className)
    }
}
