package com.evdatra.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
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

        val stop = shadowOf(notification.actions.single { it.title.toString() == "Dừng chia sẻ" }.actionIntent).savedIntent
        controller.withIntent(stop).startCommand(0, 2)
        assertFalse(DriverNativePresenceR689Service.running)
        assertEquals("stopped_by_driver", DriverNativePresenceR689Service.lastReason)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun startWithoutSessionOrRestartedBySystemDoesNotRun() {
        val service = Robolectric.buildService(DriverNativePresenceR689Service::class.java, start("")).create().startCommand(0, 1).get()
        assertFalse(DriverNativePresenceR689Service.running)
        assertEquals("invalid_start", DriverNativePresenceR689Service.lastReason)
        assertTrue(shadowOf(service).isStoppedBySelf)

        Robolectric.buildService(DriverNativePresenceR689Service::class.java, null).create().startCommand(0, 1)
        assertFalse(DriverNativePresenceR689Service.running)
        assertEquals("not_restarted", DriverNativePresenceR689Service.lastReason)
    }
}
