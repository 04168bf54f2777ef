/*
 * Checks the driver offline screens under Robolectric. The offline home composable, hosted in a
 * bare ComponentActivity, must start DriverOfflineFoundationActivityR617Build43 when its local-job
 * entry is clicked. When only a stored retention user id exists and no verified driver data, the
 * foundation and workflow activities must show zero verified jobs and a not-found message instead
 * of a job.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverOfflineScreensTest {
    @Test
    fun theOfflineHomeOpensTheDriverOfflineJobs() {
        // A plain ComponentActivity is enough as host because the composable gets all its data and
        // callbacks as parameters; the callbacks are empty because only the activity launch is
        // asserted.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent {
            YorenOfflineHomeR617Build37(
                decision = null,
                cloudStatus = UserHistoricalCatchupR617Fix24.CloudUiStatus("IDLE", 41L, 0, "Dữ liệu đám mây", "", 0L, 0L, 0L, 0L, 0L, "IDLE"),
                certification = YorenOfflineRouterR617Build37.CertificationGate(verified = true),
                onOpenPos = {}, onOpenDeviceData = {}, onOpenNotifications = {}, onRetryOnline = {},
            )
        }
        // None of the four passed callbacks is involved here; the click must start an activity on
        // the host, which its shadow records as the next started activity.
        Push.clickText(host, "Đơn local cần khôi phục")
        assertEquals(DriverOfflineFoundationActivityR617Build43::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
    }

    @Test
    fun driverOfflineScreensFailClosedWithoutVerifiedDriverData() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Only the retention user id 41 is stored, with no driver payload, so the screens have a
        // user but nothing verified to show.
        app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit().putLong("retention_user_id", 41L).apply()

        val foundation = Robolectric.buildActivity(DriverOfflineFoundationActivityR617Build43::class.java).setup().get()
        idleUntil { "Danh sách cuốc đã lưu" in viewTexts(foundation.window.decorView) }
        val texts = viewTexts(foundation.window.decorView)
        assertTrue(texts.toString(), "Cuốc đã xác minh: 0 · Bị chặn: 0" in texts)
        assertTrue(texts.toString(), texts.any { it.startsWith("Chưa có Driver payload role=driver đã verify") })

        // Job 7001 is asked for explicitly although nothing was verified, so the workflow screen
        // must answer with its not-found text rather than open a job.
        val workflow = Robolectric.buildActivity(
            DriverOfflineWorkflowActivityR617Build44::class.java,
            Intent(app, DriverOfflineWorkflowActivityR617Build44::class.java).putExtra("job_id", 7001L),
        ).setup().get()
        idleUntil { "Không tìm thấy cuốc đã xác minh trên thiết bị này." in viewTexts(workflow.window.decorView) }
    }
}
