/*
 * Runs a local self-test of the incoming-event alert path for one event kind, without real data.
 * It refuses while the coordinator reports a live event. Otherwise it writes diagnostics for each
 * stage under a fresh event reference: the handler call, the notification permission gate, the
 * sound preview, full-screen eligibility and the final notify. It then posts a high-priority
 * notification and opens IncomingSelfTestSurfaceActivityR678 through the same intent. Every early
 * return and failure still hands back the event reference, so callers can look up the recorded
 * blocker.
 */
package com.evdatra.app

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.UUID

object IncomingSelfTestRuntimeR678 {
    /**
     * These extras are put on the surface activity intent, and that activity reads them back to
     * identify the test event and its notification.
     */
    const val EXTRA_EVENT_REF = "r678_self_test_event_ref"
    const val EXTRA_KIND = "r678_self_test_kind"
    const val EXTRA_NOTIFICATION_ID = "r678_self_test_notification_id"

    /**
     * The eventRef stays empty only when start refuses because a real event is active, since that
     * check runs before any reference exists.
     */
    data class StartResult(
        val ok: Boolean,
        val message: String,
        val eventRef: String = "",
    )

    /**
     * Returns null for a null or unknown wire value; otherwise returns the first entry whose wire
     * matches exactly.
     */
    fun kindFromWire(raw: String?): IncomingEventKindR677? =
        IncomingEventKindR677.entries.firstOrNull { it.wire == raw }

    fun labelFor(kind: IncomingEventKindR677): String = when (kind) {
        IncomingEventKindR677.MESSAGE -> "tin nhắn"
        IncomingEventKindR677.CALL -> "cuộc gọi"
        IncomingEventKindR677.DRIVER_OFFER -> "cuốc tài xế"
        IncomingEventKindR677.STORE_ORDER -> "đơn Store"
    }

    /**
     * The route tags every diagnostics record for this run and also picks the lock-screen privacy
     * rule in applyRouteLockscreenPrivacy.
     */
    fun routeFor(kind: IncomingEventKindR677): String = when (kind) {
        IncomingEventKindR677.MESSAGE -> "incoming_message"
        IncomingEventKindR677.CALL -> "incoming_call"
        IncomingEventKindR677.DRIVER_OFFER -> "driver_offer"
        IncomingEventKindR677.STORE_ORDER -> "order_new"
    }

    /**
     * Steps run in a fixed order: guard, diagnostics, permission gate, sound, full-screen
     * decision, notify. Each stage is recorded before the next one is tried, so a failed run still
     * shows how far it got.
     */
    fun start(context: Context, kind: IncomingEventKindR677): StartResult {
        val app = context.applicationContext
        // A live realtime event takes priority, so nothing is recorded or played while it exists.
        if (IncomingEventCoordinatorR677.snapshot(app) != null) {
            return StartResult(
                false,
                "Đang có một sự kiện realtime thật chiếm màn hình. Hãy kết thúc sự kiện đó trước khi tự kiểm tra.",
            )
        }
        // The random UUID keeps each run's diagnostics separate, even when the same kind is tested
        // repeatedly.
        val eventRef = "r678-selftest-${kind.wire}-${UUID.randomUUID()}"
        val route = routeFor(kind)
        IncomingDiagnosticsStoreR678.record(
            app,
            eventRef,
            route,
            "LOCAL_SELF_TEST",
            "NATIVE_HANDLER_INVOKED",
            "PASS",
            "local_safe_dispatch",
        )
        // Channels must exist before notify, or posting to the channel ids from channelFor would
        // not alert.
        NotificationChannelsR13.ensureAll(app)
        // Below Android 13 there is no runtime notification permission, so that half of the check
        // counts as granted.
        val runtimeGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        val appNotificationsEnabled = NotificationManagerCompat.from(app).areNotificationsEnabled()
        // When both checks fail, the reason recorded is the missing runtime permission, because it
        // is tested first.
        if (!runtimeGranted || !appNotificationsEnabled) {
            IncomingDiagnosticsStoreR678.record(
                app,
                eventRef,
                route,
                "LOCAL_SELF_TEST",
                "NOTIFICATION_PRESENTED",
                "BLOCKED",
                if (!runtimeGranted) "runtime_permission_missing" else "app_notifications_disabled",
            )
            return StartResult(false, "Android đang chặn thông báo. R678 đã ghi đúng blocker, không giả PASS.", eventRef)
        }

        // The sound preview is capped at 2500 ms.
        val sound = YorenSoundEngineR613A2.preview(app, soundKind(kind), 2_500L)
        // An already playing sound counts as PASS, so back-to-back runs are not marked as blocked.
        val soundStatus = if (sound == YorenSoundEngineR613A2.Result.ACCEPTED || sound == YorenSoundEngineR613A2.Result.ALREADY_PLAYING) {
            "PASS"
        } else {
            "BLOCKED"
        }
        IncomingDiagnosticsStoreR678.recordSound(
            app,
            eventRef,
            route,
            soundStatus,
            "engine_${sound.name.lowercase()}",
        )

        // Each kind gets a fixed id; a kind with priority 2 gets 67_802, so a rerun of that kind
        // replaces its earlier notification.
        val notificationId = 67_800 + kind.priority
        val intent = Intent(app, IncomingSelfTestSurfaceActivityR678::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_EVENT_REF, eventRef)
            putExtra(EXTRA_KIND, kind.wire)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
        // Using notificationId as the request code keeps one PendingIntent per kind.
        // FLAG_UPDATE_CURRENT swaps in the new eventRef extra on a rerun.
        val pending = PendingIntent.getActivity(
            app,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val channel = channelFor(kind)
        val builder = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_yoren_notification_r1)
            .setContentTitle(titleFor(kind))
            .setContentText("R678 local self-test · không có dữ liệu thật")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "Kiểm tra cục bộ phần thông báo, âm thanh, eligibility và surface. Stage FCM_RECEIVED chỉ được ghi bởi FCM thật.",
                ),
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(
                when (kind) {
                    IncomingEventKindR677.CALL -> NotificationCompat.CATEGORY_CALL
                    else -> NotificationCompat.CATEGORY_EVENT
                },
            )
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
        // The privacy-adjusted builder is the one that is built and posted, so later changes must
        // go through privateBuilder.
        val privateBuilder = builder.applyRouteLockscreenPrivacy(app, channel, route)
        // This is null for non-call kinds, so diagnostics can tell "not applicable" apart from
        // "not allowed".
        val fullScreenEligible = if (kind == IncomingEventKindR677.CALL) canUseFullScreenIntent(app) else null
        if (kind == IncomingEventKindR677.CALL && fullScreenEligible == true) {
            privateBuilder.setFullScreenIntent(pending, true)
        }
        val fullScreenShown = kind == IncomingEventKindR677.CALL && fullScreenEligible == true
        IncomingDiagnosticsStoreR678.recordFullScreen(
            app,
            eventRef,
            route,
            fullScreenEligible,
            fullScreenShown,
        )
        return try {
            NotificationManagerCompat.from(app).notify(notificationId, privateBuilder.build())
            IncomingDiagnosticsStoreR678.recordNotificationPresented(
                app,
                eventRef,
                route,
                notificationId,
            )
            // A failed activity launch is swallowed, because the notification was already posted
            // and the run still reports ok.
            runCatching { app.startActivity(intent) }
            StartResult(
                true,
                "Đã chạy self-test ${labelFor(kind)}. FCM thật vẫn được theo dõi riêng.",
                eventRef,
            )
        } catch (_: SecurityException) {
            // SecurityException is caught before Throwable so a refused notify gets its own reason
            // code.
            IncomingDiagnosticsStoreR678.record(
                app,
                eventRef,
                route,
                "LOCAL_SELF_TEST",
                "NOTIFICATION_PRESENTED",
                "BLOCKED",
                "security_exception",
            )
            StartResult(false, "Android từ chối đăng thông báo self-test.", eventRef)
        } catch (_: Throwable) {
            // Any other notify failure is recorded under a general reason.
            IncomingDiagnosticsStoreR678.record(
                app,
                eventRef,
                route,
                "LOCAL_SELF_TEST",
                "NOTIFICATION_PRESENTED",
                "BLOCKED",
                "notify_error",
            )
            StartResult(false, "Không thể hoàn tất self-test cục bộ.", eventRef)
        }
    }

    private fun titleFor(kind: IncomingEventKindR677): String = when (kind) {
        IncomingEventKindR677.MESSAGE -> "Kiểm tra tin nhắn Yoren"
        IncomingEventKindR677.CALL -> "Kiểm tra cuộc gọi Yoren"
        IncomingEventKindR677.DRIVER_OFFER -> "Kiểm tra cuốc tài xế Yoren"
        IncomingEventKindR677.STORE_ORDER -> "Kiểm tra đơn Store Yoren"
    }

    private fun channelFor(kind: IncomingEventKindR677): String = when (kind) {
        IncomingEventKindR677.MESSAGE -> "lk24h_incoming_messages_v2"
        IncomingEventKindR677.CALL -> "lk24h_incoming_calls_v2"
        IncomingEventKindR677.DRIVER_OFFER -> "lk24h_driver_offers_r686"
        IncomingEventKindR677.STORE_ORDER -> "lk24h_incoming_orders_r686"
    }

    /**
     * Maps each kind to the sound played by the preview in start.
     */
    private fun soundKind(kind: IncomingEventKindR677): YorenSoundKindR613A2 = when (kind) {
        IncomingEventKindR677.MESSAGE -> YorenSoundKindR613A2.CHAT
        IncomingEventKindR677.CALL -> YorenSoundKindR613A2.INCOMING_CALL
        IncomingEventKindR677.DRIVER_OFFER -> YorenSoundKindR613A2.JOB
        IncomingEventKindR677.STORE_ORDER -> YorenSoundKindR613A2.ORDER
    }

    private fun canUseFullScreenIntent(context: Context): Boolean {
        // Before Android 14 there is no per-app full-screen permission to check, so it is assumed
        // allowed. On newer versions any error counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return runCatching {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.canUseFullScreenIntent()
        }.getOrDefault(false)
    }
}
