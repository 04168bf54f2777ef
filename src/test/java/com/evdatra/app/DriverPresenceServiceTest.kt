/*
 * Drives DriverNativePresenceR689Service, the foreground service that shares the driver's GPS
 * position, through its start and stop intents. Before each test, setUp starts BackendStandIn,
 * grants fine location and enables the GPS provider on the shadow LocationManager. Assertions read
 * the companion flags running and lastReason, which outlive the service instance, along with the
 * shadow's foreground notification and GPS listener list. The second test follows the whole path:
 * dashboard page, consent dialog, captured service intent, simulated fix, and the sample stored on
 * the server.
 */
package com.evdatra.app

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DriverPresenceServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        BackendStandIn.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Builds an ACTION_START intent with user id 41, a 64-character binding, the given cookie and
     * an online epoch; passing an empty cookie produces the invalid-start case below.
     */
    private fun start(cookie: String) = Intent(app, DriverNativePresenceR689Service::class.java)
        .setAction(DriverNativePresenceR689Service.ACTION_START)
        .putExtra("uid", 41L).putExtra("binding", "ab".repeat(32))
        .putExtra("cookie", cookie).putExtra("online_epoch", 1_700_000_000L)

    @Test
    fun gpsRunsInTheForegroundUntilStoppedFromItsNotification() {
        val controller = Robolectric.buildService(DriverNativePresenceR689Service::class.java, start("lk_jwt=driver")).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(DriverNativePresenceR689Service.running)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Yoren đang chia sẻ vị trí", shadowOf(notification).contentTitle.toString())
        assertTrue(shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty())

        // The stop command is taken from the notification's own button, so this checks that the
        // button's PendingIntent carries the stop; its saved intent is replayed into the same
        // controller.
        val stop = shadowOf(notification.actions.single { it.title.toString() == "Dừng chia sẻ" }.actionIntent).savedIntent
        controller.withIntent(stop).startCommand(0, 2)
        assertFalse(DriverNativePresenceR689Service.running)
        assertEquals("stopped_by_driver", DriverNativePresenceR689Service.lastReason)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // An empty listener list shows the stop also removed the GPS request, not only the
        // foreground state.
        assertTrue(shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun theDashboardStartsGpsUnderTheServersAuthorityAndItsFixesReachTheServer() {
        BackendStandIn.reset()
        val driver = BackendStandIn.signIn("driver@example.com", "Tài xế")
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, driver.cookie)
        // The server keeps presence state ONLINE_IDLE with active vehicle 5 for this driver; under
        // the server's authority this record is what permits the start.
        BackendStandIn.keep("/driver/web_api.php", "presence:${driver.userId}", mapOf("state" to "ONLINE_IDLE", "active_vehicle_id" to 5L), driver.userId)
        val main = startShell()
        main.web.loadUrl("$PORTAL/driver/dashboard.php")
        main.commit("$PORTAL/driver/dashboard.php")
        // What the dashboard's {"action":"start"} message to YorenDriverPresenceR689 does.
        main.startDriverNativePresenceR689()
        fun prompt() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() }
        // A consent dialog has to appear first; the service intent is only started after its
        // positive button is clicked.
        idleUntil { prompt() == "Duy trì GPS khi nhận đơn" }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(DriverNativePresenceR689Service.ACTION_START, start.action)
        assertEquals(driver.userId, start.getLongExtra("uid", 0L))

        // The captured start intent is fed to a real service instance, so the uid and extras
        // checked above are exactly those the service runs with.
        val controller = Robolectric.buildService(DriverNativePresenceR689Service::class.java, start).create().startCommand(0, 1)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // One fix with accuracy 8 and bearing 90, stamped with the current wall and elapsed
        // clocks; the stored sample must read latitude back as "10.7769" and heading as "90".
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 10.7769; longitude = 106.7009; accuracy = 8f; bearing = 90f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idleUntil { DriverNativePresenceR689Service.lastReason == "sent" }
        val sample = BackendStandIn.kept("/driver/web_api.php", "location:${driver.userId}")!!["body"] as Map<*, *>
        assertEquals("10.7769", sample["lat"])
        assertEquals("90", sample["heading"])
        // Stopping at the end keeps the companion's running flag from being left set for the next
        // test.
        controller.withIntent(Intent(app, DriverNativePresenceR689Service::class.java).setAction(DriverNativePresenceR689Service.ACTION_STOP)).startCommand(0, 2)
    }

    @Test
    fun startWithoutSessionOrRestartedBySystemDoesNotRun() {
        // An empty cookie means no session: the service refuses, records invalid_start and stops
        // itself.
        val service = Robolectric.buildService(DriverNativePresenceR689Service::class.java, start("")).create().startCommand(0, 1).get()
        assertFalse(DriverNativePresenceR689Service.running)
        assertEquals("invalid_start", DriverNativePresenceR689Service.lastReason)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // A null intent is what the system delivers when it restarts a sticky service; the service
        // must not resume sharing without a fresh start.
        Robolectric.buildService(DriverNativePresenceR689Service::class.java, null).create().startCommand(0, 1)
        assertFalse(DriverNativePresenceR689Service.running)
        assertEquals("not_restarted", DriverNativePresenceR689Service.lastReason)
    }
}
