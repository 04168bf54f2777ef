package com.evdatra.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * The one foreground service of B43's active sessions (call, live, active trip, upload, print).
 *
 * It holds no session data of its own: every start is a RECONCILE that reads the live records of
 * ActiveSessionForegroundStoreB43, shows the highest-priority one in its notification with the
 * foreground types the sessions need, and stops once no session is left or the last one expires.
 */
class ActiveSessionForegroundServiceB43 : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val reconcileTask = Runnable { reconcile() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        reconcile()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(reconcileTask)
        super.onDestroy()
    }

    private fun reconcile() {
        handler.removeCallbacks(reconcileTask)
        val now = System.currentTimeMillis()
        val active = ActiveSessionForegroundStoreB43.active(this, now)
        val top = active.firstOrNull()
        if (top == null) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        ensureChannel()
        val others = active.size - 1
        val text = if (others > 0) "${top.kind.title} · thêm $others phiên khác" else top.kind.title
        val open = if (top.kind != ActiveSessionForegroundContractB43.Kind.CALL && top.returnUrl.isNotBlank()) {
            NotificationOpenHelper.buildOpenIntent(this, top.returnUrl)
        } else {
            packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, MainActivity::class.java)
        }
        val notification = NotificationCompat.Builder(this, ActiveSessionForegroundContractB43.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_yoren_notification_r1)
            .setContentTitle(top.label)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(PendingIntentActionIntegrityB30.activity(this, top.key, "active_session_open", open))
            .applyLockscreenPrivacy(this, ActiveSessionForegroundContractB43.CHANNEL_ID)
            .build()
        val started = runCatching {
            ServiceCompat.startForeground(this, ActiveSessionForegroundContractB43.NOTIFICATION_ID, notification, serviceTypes(active))
        }
        if (started.isFailure) {
            ActiveSessionForegroundStoreB43.recordError(this, "start_foreground_failed", started.exceptionOrNull()?.message)
            stopSelf()
            return
        }
        // Looks again when the next session expires, and at least every poll interval.
        val nextExpiry = active.minOf { it.expiresAtMs } - now
        handler.postDelayed(reconcileTask, nextExpiry.coerceIn(1_000L, ActiveSessionForegroundContractB43.POLL_INTERVAL_MS))
    }

    /** Camera and microphone for calls and live, location for a trip, data sync for an upload, connected device for printing. */
    private fun serviceTypes(active: List<ActiveSessionForegroundStoreB43.Record>): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        var types = 0
        active.forEach { record ->
            if (record.usesCamera) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            if (record.usesMicrophone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            types = types or when (record.kind) {
                ActiveSessionForegroundContractB43.Kind.ACTIVE_TRIP -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                ActiveSessionForegroundContractB43.Kind.UPLOAD -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                ActiveSessionForegroundContractB43.Kind.PRINT -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                else -> 0
            }
        }
        return types
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(ActiveSessionForegroundContractB43.CHANNEL_ID) != null) return
        val channel = NotificationChannel(ActiveSessionForegroundContractB43.CHANNEL_ID, "Phiên đang hoạt động Yoren", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Cuộc gọi, Live, cuốc xe, tải tệp hoặc lệnh in đang chạy"
        channel.setSound(null, null)
        manager.createNotificationChannel(channel)
    }
}
