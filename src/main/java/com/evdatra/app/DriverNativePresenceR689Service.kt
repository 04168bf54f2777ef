/*
 * Runs a foreground service (location-typed from Android Q) that turns a start intent carrying
 * cookie, uid and binding into GPS and network location updates plus one coroutine loop on the
 * main thread. The location listener only stores the newest fix in latest; the loop reads it, asks
 * DriverNativePresenceR689Policy whether it may go out, and pushes it through
 * DriverNativePresenceR689Client. The companion's running flag is both the loop's condition and
 * the guard against a second start. Every stop goes through finish, which clears updates,
 * coroutines and the notification; other code can read running and lastReason but not set them.
 */
package com.evdatra.app

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps the driver's location flowing to the server while the driver takes orders
 * (DriverNativePresenceR689Controller starts it from the dashboard or after a trip is accepted).
 * A foreground service with a GPS notification: it sends a fresh fix every 10 s while the server's
 * authority says the driver is active, re-checks that authority every minute, and stops when the
 * driver goes offline, the session changes or expires, the authority stays unreachable past its
 * grace time, or the driver stops it from the notification. It never restarts itself.
 */
class DriverNativePresenceR689Service : Service() {

    companion object {
        const val ACTION_START = "com.evdatra.app.r689.START"
        const val ACTION_STOP = "com.evdatra.app.r689.STOP"
        private const val CHANNEL_ID = "yoren_driver_presence_r689"
        private const val NOTIFICATION_ID = 68_901

        /**
         * Lives in the companion, so one value is shared by every instance in the process; finish
         * clears it before anything else, which ends the loop's while check.
         */
        @Volatile
        var running: Boolean = false
            private set

        /**
         * Last outcome: idle before any start, running after a good start, sent or send_failed:…
         * from the loop, or the reason passed to finish.
         */
        @Volatile
        var lastReason: String = "idle"
            private set
    }

    private var scope: CoroutineScope? = null
    private var loop: Job? = null
    private var locationManager: LocationManager? = null
    /**
     * Written by the listener and read by the loop, both on the main looper; finish sets it to
     * null so a stopped session leaves no fix behind.
     */
    @Volatile private var latest: DriverNativePresenceR689Policy.Fix? = null
    /**
     * elapsedNs of the last fix the server accepted, handed to policy.fresh on every later check;
     * 0 until the first accepted push.
     */
    private var lastSentNs = 0L
    /**
     * Driver state from the last successful authority read; it stays empty until one succeeds and
     * keeps its old value while reads fail.
     */
    private var state = ""
    /**
     * Session identity from the start intent; every successful authority read must report this
     * same user and binding, or the loop finishes.
     */
    private var userId = 0L
    private var binding = ""

    /**
     * Missing accuracy becomes NaN and missing bearing null, so absence differs from zero;
     * capturedMs is wall-clock time and elapsedNs boot-relative time, the two clocks run hands to
     * fresh.
     */
    private val listener = LocationListener { location: Location ->
        latest = DriverNativePresenceR689Policy.Fix(
            lat = location.latitude,
            lng = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else Double.NaN,
            capturedMs = location.time,
            elapsedNs = location.elapsedRealtimeNanos,
            heading = if (location.hasBearing()) location.bearing.toDouble() else null,
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> begin(intent)
            ACTION_STOP -> finish("stopped_by_driver")
            // A restart by the system carries no intent: GPS does not come back on by itself.
            else -> finish("not_restarted")
        }
        return START_NOT_STICKY
    }

    private fun begin(intent: Intent) {
        val cookie = intent.getStringExtra("cookie").orEmpty()
        val uid = intent.getLongExtra("uid", 0L)
        val sessionBinding = intent.getStringExtra("binding").orEmpty()
        // Enters the foreground before any check, so even a duplicate or rejected start has posted
        // the notification before it returns or finishes.
        startForeground()
        // A start while already running ends here and keeps the first session's uid, binding and
        // cookie; the new extras are ignored.
        if (running) return
        if (cookie.isBlank() || uid <= 0L || sessionBinding.isBlank()) {
            finish("invalid_start")
            return
        }
        userId = uid
        binding = sessionBinding
        running = true
        lastReason = "running"
        if (!requestLocation()) {
            finish("location_unavailable")
            return
        }
        val client = DriverNativePresenceR689Client(cookie)
        val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scope = it }
        loop = serviceScope.launch { run(client) }
    }

    /** Authority first, then a fix every GPS_SEND_MS; the authority is re-read every AUTHORITY_POLL_MS. */
    private suspend fun run(client: DriverNativePresenceR689Client) {
        val policy = DriverNativePresenceR689Policy
        val startedElapsed = SystemClock.elapsedRealtime()
        var lastAuthorityOk = startedElapsed
        // Zero makes the first pass read the authority at once.
        var nextAuthorityAt = 0L
        while (running) {
            val now = SystemClock.elapsedRealtime()
            if (policy.expired(startedElapsed, now)) return finish("session_expired")
            if (now >= nextAuthorityAt) {
                nextAuthorityAt = now + policy.AUTHORITY_POLL_MS
                val auth = runCatching { client.parseAuthority(client.authority()) }.getOrNull()
                if (auth == null) {
                    // Grace counts from the last success, or from loop start before any; were the
                    // grace 120 000 ms, a failure 119 999 ms after the last success is tolerated
                    // and one at 120 000 ms stops the service.
                    if (now - lastAuthorityOk >= policy.AUTHORITY_GRACE_MS) return finish("authority_unavailable")
                } else {
                    lastAuthorityOk = now
                    if (auth.userId != userId || auth.binding != binding || !auth.enabled) return finish("session_changed")
                    if (policy.shouldStop(auth.state, auth.activeJob)) return finish("driver_offline")
                    state = auth.state
                }
            }
            val fix = latest
            if (fix != null && policy.maySend(state) &&
                policy.fresh(fix, System.currentTimeMillis(), SystemClock.elapsedRealtimeNanos(), lastSentNs)
            ) {
                val reply = runCatching { client.push(fix) }.getOrNull()
                if (reply?.ok == true) {
                    // Only an ok reply advances the mark; on failure it stays, so fresh judges the
                    // same fix against the older mark on the next pass.
                    lastSentNs = fix.elapsedNs
                    lastReason = "sent"
                } else {
                    // A null reply or null error gives network; a blank error gives the HTTP
                    // status, e.g. a blank error with http 503 gives send_failed:http_503.
                    lastReason = "send_failed:" + (reply?.error?.ifBlank { "http_${reply.http}" } ?: "network")
                }
            }
            delay(policy.GPS_SEND_MS)
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestLocation(): Boolean {
        val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        locationManager = manager
        // Registers the same listener for each enabled provider, so latest holds whichever fix
        // arrived last; returns true if at least one registration did not throw, e.g. with GPS off
        // and network on only network is registered.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) return false
        return providers.map { provider ->
            runCatching {
                manager.requestLocationUpdates(provider, 5_000L, 0f, listener, Looper.getMainLooper())
            }.isSuccess
        }.any { it }
    }

    private fun startForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "GPS nhận đơn", NotificationManager.IMPORTANCE_LOW))
        }
        // The notification's stop button delivers ACTION_STOP back to onStartCommand.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, DriverNativePresenceR689Service::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_yoren_notification_r1)
            .setContentTitle("Yoren đang chia sẻ vị trí")
            .setContentText("GPS nền đang bật để nhận đơn và theo dõi chuyến.")
            .setOngoing(true)
            .addAction(0, "Dừng chia sẻ", stop)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * When the loop itself calls finish, cancelling loop and scope cancels that same coroutine;
     * run returns right after the call, so the rest of that pass never runs.
     */
    private fun finish(reason: String) {
        lastReason = reason
        running = false
        runCatching { locationManager?.removeUpdates(listener) }
        loop?.cancel()
        loop = null
        scope?.cancel()
        scope = null
        latest = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // A normal stop has already cleared running, so this only fires when the service is
        // destroyed mid-session.
        if (running) finish("destroyed")
        super.onDestroy()
    }
}
