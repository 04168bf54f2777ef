/*
 * Runs the checkout recovery worker through WorkManager on a fresh device and checks that it
 * succeeds with nothing recovered and nothing blocked. It then opens the certification screen and
 * follows its two buttons into the recovery and health screens, checking that both start locked or
 * stopped. Each test begins from a cleared in-memory Keystore and a fresh WorkManager, so no keys
 * or queued work carry over from an earlier test.
 */
package com.evdatra.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The A22 checkout recovery worker, and the recovery (A29) and health (A30) centres of A31. */
@RunWith(RobolectricTestRunner::class)
class PosOfflineRecoveryTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun device() {
        // Clears the shared in-memory Keystore map and reinstalls the test provider, so keys made
        // in one test are never seen by the next.
        PosOfflineTestKit.setUpDevice(app)
        freshWorkManager(app)
    }

    /**
     * Only Button instances are kept, so the clicks below can pick a button by its text alone.
     */
    private fun buttons(view: View): List<Button> = allViews(view).filterIsInstance<Button>()

    @Test
    fun recoveryKickRunsTheWorkerOverTheCheckpointIndex() {
        PosOfflineRecoverySchedulerR617A22.kick(app)
        val wm = WorkManager.getInstance(app)
        var info: WorkInfo? = null
        // Polls up to 400 times, idling the main looper and then sleeping 25 ms, which gives at
        // most about 10 s of sleep. return@repeat only ends the current pass. Once the work has
        // finished, later passes still idle and re-read the info, but they no longer sleep.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // singleOrNull gives null when no work, or more than one piece of work, carries the
            // tag, and the assertion below then fails.
            info = wm.getWorkInfosByTag("YOREN_POS_OFFLINE_CRASH_REBOOT_CLOCK_STORAGE_RECOVERY_R617_A22").get().singleOrNull()
            if (info?.state?.isFinished == true) return@repeat
            Thread.sleep(25)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info?.state)
        // A fresh device has no interrupted checkout: nothing recovered, nothing blocked.
        val last = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "a22.recovery.last")!!
        assertEquals(0, last.optInt("blocked_protected"))
        assertEquals(0, last.optInt("completed"))
    }

    @Test
    fun finalLiveCertificationOpensTheRecoveryAndHealthCentres() {
        val a31 = Robolectric.buildActivity(PosOfflineFinalLiveCertificationActivityR617A31::class.java).setup().get()
        assertTrue(viewTexts(a31.window.decorView).toString(), "Certification: NOT CERTIFIED / DISARMED" in viewTexts(a31.window.decorView))

        buttons(a31.window.decorView).first { it.text == "Mở Recovery Center A29" }.performClick()
        // nextStartedActivity is the intent the click just launched; building from it hands the
        // screen whatever extras the certification screen put in.
        val recovery = Robolectric.buildActivity(PosOfflineSyncRecoveryActivityR617A29::class.java, shadowOf(a31).nextStartedActivity).setup().get()
        val recoveryTexts = viewTexts(recovery.window.decorView)
        assertTrue(recoveryTexts.toString(), "Thực thi khôi phục: KHÓA" in recoveryTexts)
        assertTrue(recoveryTexts.toString(), "Không có đơn trong hàng đợi upload." in recoveryTexts)

        buttons(a31.window.decorView).first { it.text == "Mở Health Center A30" }.performClick()
        val health = Robolectric.buildActivity(PosOfflineObservabilityActivityR617A30::class.java, shadowOf(a31).nextStartedActivity).setup().get()
        val healthTexts = viewTexts(health.window.decorView)
        assertTrue(healthTexts.toString(), "Trung tâm sức khỏe POS Offline" in healthTexts)
        // Before any clean health scan the offline POS stays stopped.
        assertTrue(healthTexts.toString(), "POS Offline: ĐANG DỪNG" in healthTexts && "Chưa có lần quét nào." in healthTexts)
    }
}
