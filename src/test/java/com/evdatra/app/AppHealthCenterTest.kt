/*
 * Robolectric tests drive the health center screen and the screens it opens, and define awaitTexts
 * and awaitMain, which poll the main looper for results that arrive asynchronously. Each test
 * starts BackendStandIn, resets it and gets a working WorkManager before it runs, then releases
 * that WorkManager afterwards. The tests cover the rendered cards, the target and manifest entry
 * of every button, the web page and launcher shortcut entries, the JSON support report, manual
 * acceptance results and the routing readiness verdict.
 */
package com.evdatra.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.evdatra.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Every activity runs on Robolectric's single main looper, so asynchronous results only show once
 * that looper is idled, which is what awaitTexts and clickButton do.
 */
@RunWith(RobolectricTestRunner::class)
class AppHealthCenterTest {
    /**
     * A getter, so each access reads the application of the test that is running.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // BackendStandIn is started before it is reset, and both run before every test, so
        // requests() only reports this test's calls.
        BackendStandIn.start()
        BackendStandIn.reset()
        // This WorkManager is bound to this application and runs work, and what the app's start
        // queued is cancelled first.
        freshWorkManager(app)
    }

    /**
     * The test's work is cancelled and its threads are drained before the static instances are
     * cleared, so the next test builds its own.
     */
    @After
    fun tearDown() = releaseWorkManager(app)

    @Test
    fun healthCenterShowsItsChecksAndOpensEveryDiagnosticScreen() {
        // setup() takes the activity through create, start and resume before its views are read.
        val activity = Robolectric.buildActivity(AppHealthActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Waits until that label is among the texts. After the 20 s default the wait fails and
        // lists the texts it saw.
        awaitTexts(root) { "Kiểm tra lại" in it }
        val texts = viewTexts(root)
        // `in` on the list needs each card title to be one whole text, not part of a longer one.
        for (card in listOf("Tổng quan", "Tác vụ nền", "Máy chủ Yoren", "Chuyển động giao diện B15", "Ảnh, bản đồ và media B16", "Sẵn sàng canary routing R616-A1")) {
            assertTrue("$card in $texts", card in texts)
        }
        // Each button label is paired with the activity class its click must start.
        val screens = listOf(
            "Mở kiểm thử phát hành B40" to RuntimeAcceptanceActivity::class.java,
            "Mở Bảng điều khiển Yoren" to NativeRoleDashboardActivity::class.java,
            "Mở Tác vụ nền" to BackgroundTaskActivity::class.java,
            "Mở kiểm thử incoming R681" to IncomingSelfTestCenterActivityR678::class.java,
            "Mở chứng nhận hiệu năng R614-A5" to PerformanceCertificationActivityR614A5::class.java,
            "Mở chứng nhận delivery R615-A5" to TerminalDeliveryCertificationActivityR615A5::class.java,
            "Mở sẵn sàng canary routing R616-A1" to DeviceRoutingCanaryReadinessActivityR616A1::class.java,
        )
        for ((label, screen) in screens) {
            clickButton(root, label)
            // nextStartedActivity removes the oldest recorded start, so each pass reads the intent
            // from its own click. If nothing was started, the next line fails on null.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(label, screen.name, started.component?.className)
            // Declared in the app's manifest, so the system can start it; and it starts.
            assertNotNull(label, app.packageManager.resolveActivity(Intent(app, screen), 0))
            // The target is started with the exact intent the button sent, so a crash while
            // creating it fails this test.
            Robolectric.buildActivity(screen, started).setup()
        }
        // The other parts' screens it opens are declared too.
        for (label in listOf("Mở Hộp thư thông báo", "Mở Thiết bị và thông báo R613", "Mở nền POS Offline R617-A1",
            "Mở thiết bị & lease POS Offline R617-A2", "Mở bảo mật POS Offline R617-A3", "Mở POS ngoại tuyến chỉ đọc R617-A4",
            "Mở POS ngoại tuyến / Soak R617-A10")) {
            // For these buttons only the manifest resolution is checked, not the target class.
            clickButton(root, label)
            assertNotNull(label, app.packageManager.resolveActivity(shadowOf(activity).nextStartedActivity, 0))
        }
    }

    @Test
    fun pageAndShortcutEntriesOpenTheHealthScreens() {
        // A session cookie is set before the shell loads the page, so the bridge acts for a
        // signed-in user.
        signedInCookie()
        val shell = startShell()
        shell.commit("$PORTAL/app_health.php")
        val lk = shell.bridge<LoginBridge>("LKApp")!!
        // Starts recorded while the shell loaded are cleared, so the checks below see only the
        // bridge calls.
        shadowOf(shell).clearNextStartedActivities()
        lk.openAppHealthCenter()
        // settle() runs before each check, so a start that a bridge call posts to the looper is
        // also seen.
        settle()
        assertEquals(AppHealthActivity::class.java.name, shadowOf(shell).nextStartedActivity.component?.className)
        lk.openBackgroundTasks()
        settle()
        assertEquals(BackgroundTaskActivity::class.java.name, shadowOf(shell).nextStartedActivity.component?.className)
        // The status string must parse as JSON and carry the pending_web_signals key.
        assertTrue(org.json.JSONObject(lk.getBackgroundTaskStatus()).has("pending_web_signals"))
        // The page has no right to the role dashboard; the launcher shortcut has.
        lk.openRoleDashboard()
        settle()
        // Null means the call started no activity at all.
        assertEquals(null, shadowOf(shell).nextStartedActivity)
        CookieManager.getInstance().removeAllCookies(null)
        // A launcher shortcut is copied here: the action is ACTION_OPEN and MainActivity is the
        // target, with no cookie present.
        val viaShortcut = startShell(Intent(NativeRoleDashboardContract.ACTION_OPEN).setClass(app, MainActivity::class.java))
        assertEquals(NativeRoleDashboardActivity::class.java.name, shadowOf(viaShortcut).nextStartedActivity.component?.className)
    }

    @Test
    fun supportReportCarriesTheLocalAndServerSnapshots() {
        val activity = Robolectric.buildActivity(AppHealthActivity::class.java).setup().get()
        val root = activity.window.decorView
        awaitTexts(root) { "Chia sẻ báo cáo hỗ trợ" in it }
        clickButton(root, "Chia sẻ báo cáo hỗ trợ")
        // The share goes through a chooser, and the real send intent is carried in its
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The report text must be valid JSON. A parse error fails the test.
        val report = org.json.JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)!!)
        assertTrue(report.getJSONObject("local").has("background_tasks"))
        assertTrue(report.getJSONObject("local").has("yoren_distribution"))
        assertTrue(report.has("server"))
        // The probe reached the stand-in.
        assertTrue(BackendStandIn.requests("/api/app_health.php").isNotEmpty())
    }

    @Test
    fun runtimeAcceptanceRecordsManualResults() {
        // Buttons are found depth first, so the first "Đạt" button belongs to the first manual
        // check.
        val activity = Robolectric.buildActivity(RuntimeAcceptanceActivity::class.java).setup().get()
        val root = activity.window.decorView
        awaitTexts(root) { "Tổng quan tự động" in it }
        val first = RuntimeAcceptanceContractB40.MANUAL_CHECKS.first()
        // A fresh store starts every check at STATUS_NOT_TESTED.
        assertEquals(RuntimeAcceptanceContractB40.STATUS_NOT_TESTED, RuntimeAcceptanceStoreB40.getState(app, first.id))
        clickButton(root, "Đạt")
        assertEquals(RuntimeAcceptanceContractB40.STATUS_PASS, RuntimeAcceptanceStoreB40.getState(app, first.id))
        // The remaining count is the number of required checks minus one. For example, with 5
        // required checks the screen must show "Còn 4 mục bắt buộc".
        assertTrue(viewTexts(root).toString(), "Còn ${RuntimeAcceptanceContractB40.MANUAL_CHECKS.count { it.required } - 1} mục bắt buộc" in viewTexts(root))
        clickButton(root, "Đặt lại kiểm thử thủ công")
        // The reset button takes the check back to STATUS_NOT_TESTED.
        assertEquals(RuntimeAcceptanceContractB40.STATUS_NOT_TESTED, RuntimeAcceptanceStoreB40.getState(app, first.id))
    }

    @Test
    fun routingReadinessWaitsForASyncedProfile() {
        // The texts are read straight after setup, with no wait, so the not-ready verdict must be
        // there from the first layout when no synced profile is stored.
        val activity = Robolectric.buildActivity(DeviceRoutingCanaryReadinessActivityR616A1::class.java).setup().get()
        val texts = viewTexts(activity.window.decorView)
        assertTrue(texts.toString(), "Chưa sẵn sàng" in texts)
        assertTrue(texts.toString(), "Hồ sơ thông báo thiết bị chưa được lưu và đồng bộ." in texts)
        clickButton(activity.window.decorView, "Mở chứng nhận delivery R615-A5")
        assertEquals(TerminalDeliveryCertificationActivityR615A5::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}

/** Idles the main looper until the texts under [root] satisfy [done]. */
internal fun awaitTexts(root: android.view.View, timeoutMs: Long = 20_000, done: (List<String>) -> Boolean) =
    awaitMain(timeoutMs, { "texts: ${viewTexts(root)}" }) { done(viewTexts(root)) }

/** Idles the main looper until [done] holds. */
internal fun awaitMain(timeoutMs: Long = 20_000, what: () -> String = { "condition" }, done: () -> Boolean) {
    // The deadline is wall-clock time. With the 20 000 ms default and a 20 ms sleep, there are at
    // most about 1000 passes.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        // Each pass first runs every task queued on the main looper, so results posted from
        // background threads are applied before the check.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The pause lets background threads make progress between passes.
        Thread.sleep(20)
    }
    // what() is only called on timeout, so building its message costs nothing while the wait
    // succeeds.
    error("timed out; " + what())
}
