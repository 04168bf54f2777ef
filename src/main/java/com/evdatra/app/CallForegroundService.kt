package com.evdatra.app

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

/**
 * Keeps an incoming call ringing while its notification is up, so the ringtone outlives the push
 * callback that started it. The call screen stops it (stopRingtone) as soon as the call is
 * answered, declined or ends.
 */
class CallForegroundService : Service() {

    companion object {
        private const val ACTION_RING = "com.evdatra.app.call.RING"
        private const val EXTRA_NOTIFICATION = "call_notification"
        private const val EXTRA_EVENT_KEY = "ring_event_key"
        private const val EXTRA_DIAGNOSTIC_EVENT_ID = "diagnostic_event_id"
        /** The incoming call notification's id, so the service owns that notification. */
        private const val NOTIFICATION_ID = 1001

        /** Returns false when Android refuses the service; the caller then keeps the sound itself. */
        fun startRinging(context: Context, notification: Notification, eventKey: String, diagnosticEventId: String): Boolean {
            val app = context.applicationContext
            val intent = Intent(app, CallForegroundService::class.java)
                .setAction(ACTION_RING)
                .putExtra(EXTRA_NOTIFICATION, notification)
                .putExtra(EXTRA_EVENT_KEY, eventKey)
                .putExtra(EXTRA_DIAGNOSTIC_EVENT_ID, diagnosticEventId)
            return runCatching { ContextCompat.startForegroundService(app, intent) }.isSuccess
        }

        fun stopRingtone(context: Context) {
            CallRingtoneManager.stop()
            val app = context.applicationContext
            runCatching { app.stopService(Intent(app, CallForegroundService::class.java)) }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val ringTimeout = Runnable { stopRingtone(this) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_NOTIFICATION, Notification::class.java) }
        if (intent?.action != ACTION_RING || notification == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val started = runCatching {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE else 0
            )
        }.isSuccess
        if (!started) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val eventId = intent.getStringExtra(EXTRA_DIAGNOSTIC_EVENT_ID).orEmpty()
        val result = CallRingtoneManager.startIncomingWithResult(this, intent.getStringExtra(EXTRA_EVENT_KEY).orEmpty())
        if (eventId.isNotBlank()) {
            val pass = result == YorenSoundEngineR613A2.Result.ACCEPTED || result == YorenSoundEngineR613A2.Result.ALREADY_PLAYING
            IncomingDiagnosticsStoreR678.recordSound(
                this, eventId, "incoming_call",
                if (pass) IncomingDiagnosticsStoreR678.STATUS_PASS else IncomingDiagnosticsStoreR678.STATUS_BLOCKED,
                "call_service_${result.name.lowercase()}"
            )
        }
        // The service ends with the ringtone's own cap.
        handler.removeCallbacks(ringTimeout)
        handler.postDelayed(ringTimeout, YorenSoundKindR613A2.INCOMING_CALL.maxDurationMs)
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int) {
        stopRingtone(this)
    }

    override fun onDestroy() {
        handler.removeCallbacks(ringTimeout)
        CallRingtoneManager.stop()
        super.onDestroy()
    }
}
