/*
 * Shows a full-screen alert built from intent extras, may play a ringtone, and resolves it at most
 * once per session as viewed or dismissed. applyIntent loads the title, body, URL, notification id
 * and inbox event id into fields, starts sound only when the service is not already handling it,
 * and arms a 25-second timeout. handleView and handleDismiss share the acted flag, so whichever
 * comes first wins: a button, a back press, an intent action or the timeout. Both stop the
 * ringtone, cancel the notification, record the outcome in NotificationInboxStore and finish.
 */
package com.evdatra.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.evdatra.app.ui.theme.EvdatraTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Màn hình alert.
 * Nhạc phát qua AlertRingtoneManager.
 * Mở / Đóng / timeout → dừng chuông.
 */
class IncomingAlertActivity : ComponentActivity() {

    /**
     * Compose state, so the screen recomposes when a later intent replaces the title or body.
     */
    private val titleState = mutableStateOf("Thông báo hệ thống")
    private val bodyState = mutableStateOf("")
    /**
     * Starts as AppConfig.BASE_URL and keeps its last non-blank value across intents that omit the
     * URL.
     */
    private var urlToOpen: String = AppConfig.BASE_URL

    /**
     * applyIntent overwrites this on every intent and falls back to NOTIFICATION_ID when the extra
     * is absent.
     */
    private var notificationId: Int = NOTIFICATION_ID
    /**
     * When empty, outcomes are recorded by notification id instead of by inbox event.
     */
    private var inboxEventId: String = ""
    /** true khi service đã quản lý chuông (tránh phát lại / dừng nhầm). */
    private var serviceManagesSound: Boolean = false
    private var allowSound: Boolean = false
    /**
     * Auto-dismiss coroutine; it is cancelled before each new session so only the latest timer can
     * fire.
     */
    private var timeoutJob: Job? = null
    /**
     * Lets only the first of handleView or handleDismiss run; it is cleared only when applyIntent
     * starts a new session.
     */
    private var acted = false

    companion object {
        private const val TAG = "IncomingAlertActivity"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_URL = "url"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_ALERT_ID = "alert_id"
        const val EXTRA_ALLOW_VIBRATION = "allow_vibration"
        const val EXTRA_ALLOW_SOUND = "allow_sound"
        const val EXTRA_SERVICE_MANAGES_SOUND = "service_manages_sound"
        /**
         * cancelNotification also cancels this id whenever a different one was supplied.
         */
        private const val NOTIFICATION_ID = 3001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Lk24hNativeDesignSystemB44.applyWindow(this)
        
        // Keeps the display on while the alert is visible.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Both are set false and the legacy flags are cleared below, so the alert neither shows
        // over the lock screen nor turns the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        window.clearFlags(
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        // Loads extras before any action runs, so handleView and handleDismiss see this intent's
        // URL and ids.
        applyIntent(intent, resetSession = true)

        // Lower-casing makes "VIEW" match "view"; a missing extra becomes empty and falls through
        // to showing the screen.
        val action = intent.getStringExtra("action")
            ?.lowercase().orEmpty()
        Log.d(TAG, "onCreate action=$action title=${titleState.value}")

        // Action intents resolve and return before setContent, so no screen is drawn.
        when (action) {
            "dismiss" -> { handleDismiss(); return }
            "view" -> { handleView(); return }
        }

        setContent {
            EvdatraTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    IncomingAlertScreen(
                        title = titleState.value,
                        body = bodyState.value,
                        onView = { handleView() },
                        onDismiss = { handleDismiss() },
                    )
                }
            }
        }
    }

    /**
     * Starts a fresh session: acted is reset, so an alert that was already handled can be handled
     * again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so later reads see the new extras.
        setIntent(intent)
        applyIntent(intent, resetSession = true)

        val action = intent.getStringExtra("action")
            ?.lowercase().orEmpty()
        Log.d(TAG, "onNewIntent action=$action title=${titleState.value}")

        when (action) {
            "dismiss" -> handleDismiss()
            "view" -> handleView()
        }
        // Chuỗi mở (không dismiss/view) giữ UI hiện tại
    }

    /**
     * Leaves the ringtone alone when the service manages it, so closing the screen does not
     * silence the service's sound.
     */
    override fun onDestroy() {
        timeoutJob?.cancel()
        if (!serviceManagesSound) {
            try { AlertRingtoneManager.stop() } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    /**
     * Example: with EXTRA_ALLOW_SOUND true and EXTRA_SERVICE_MANAGES_SOUND false, any current
     * ringtone is stopped and then started again; with the service flag true, neither the stop nor
     * the start runs.
     */
    private fun applyIntent(intent: Intent, resetSession: Boolean) {
        val incomingServiceManaged = intent.getBooleanExtra(EXTRA_SERVICE_MANAGES_SOUND, false)
        if (resetSession) {
            acted = false
            timeoutJob?.cancel()
            if (!incomingServiceManaged) {
                try { AlertRingtoneManager.stop() } catch (_: Exception) {}
            }
        }

        // Missing or blank values keep the previous text, so a follow-up intent without a body
        // keeps the old one.
        intent.getStringExtra(EXTRA_TITLE)?.trim()?.takeIf { it.isNotBlank() }?.let { titleState.value = it }
        intent.getStringExtra(EXTRA_BODY)?.trim()?.takeIf { it.isNotBlank() }?.let { bodyState.value = it }
        intent.getStringExtra(EXTRA_URL)?.trim()?.takeIf { it.isNotBlank() }?.let { urlToOpen = it }
        notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID)

        // A missing extra yields an empty id, which routes marking through markByNotificationId.
        inboxEventId = intent.getStringExtra("lk24h_inbox_event_id") ?: ""

        serviceManagesSound = incomingServiceManaged
        allowSound = intent.getBooleanExtra(EXTRA_ALLOW_SOUND, false)

        // runCatching swallows start failures, so a ringtone error does not stop the alert from
        // showing.
        if (allowSound && !serviceManagesSound) {
            // Activity tự phát chuông khi service không quản lý âm thanh
            runCatching { AlertRingtoneManager.start(applicationContext) }
        }

        // After 25,000 ms without a decision the alert dismisses itself; the isFinishing check
        // skips an activity that is already closing.
        timeoutJob = lifecycleScope.launch {
            delay(25_000L)
            if (!acted && !isFinishing) {
                Log.d(TAG, "auto-timeout -> dismiss")
                handleDismiss()
            }
        }
    }

    /**
     * Failures are swallowed. Example: with notificationId 42, both 42 and 3001 are cancelled;
     * with 3001, only one cancel runs.
     */
    private fun cancelNotification() {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notificationId)
            if (notificationId != NOTIFICATION_ID) {
                nm.cancel(NOTIFICATION_ID)
            }
        } catch (_: Exception) {}
    }

    /**
     * acted is set first, so the timeout or a second tap returns early; then the sound stops, the
     * notification clears, DISMISSED is recorded and the activity finishes.
     */
    private fun handleDismiss() {
        if (acted) return
        acted = true
        timeoutJob?.cancel()
        // Unlike onDestroy, this stops the ringtone even when serviceManagesSound is true.
        try { AlertRingtoneManager.stop() } catch (_: Exception) {}
        cancelNotification()
        if (inboxEventId.isNotBlank()) {
            NotificationInboxStore.markEvent(this, inboxEventId, "DISMISSED")
        } else {
            NotificationInboxStore.markByNotificationId(this, notificationId, "DISMISSED")
        }
        finish()
    }

    /**
     * Follows the same sequence as handleDismiss, but records VIEWED and then opens the target.
     */
    private fun handleView() {
        if (acted) return
        acted = true
        timeoutJob?.cancel()
        try { AlertRingtoneManager.stop() } catch (_: Exception) {}
        cancelNotification()
        if (inboxEventId.isNotBlank()) {
            NotificationInboxStore.markEvent(this, inboxEventId, "VIEWED")
        } else {
            NotificationInboxStore.markByNotificationId(this, notificationId, "VIEWED")
        }
        // Example: a urlToOpen of "  " becomes AppConfig.BASE_URL.
        val target = urlToOpen.trim().ifBlank { AppConfig.BASE_URL }
        // The finally block closes the activity whether the launch succeeds or fails and shows the
        // toast.
        try {
            startActivity(NotificationOpenHelper.buildOpenIntent(this, target))
        } catch (_: Exception) {
            Toast.makeText(this, "Không mở được nội dung thông báo", Toast.LENGTH_SHORT).show()
        } finally {
            finish()
        }
    }

    // region UI Alert screen
    @Composable
    private fun IncomingAlertScreen(title: String, body: String, onView: () -> Unit, onDismiss: () -> Unit) {
        // System back acts like the Đóng button and records DISMISSED.
        BackHandler(true) { onDismiss() }

        LkIncomingScaffoldV2("Thông báo hệ thống") {
            Spacer(Modifier.height(8.dp))
            // A blank title is replaced by a generic headline.
            LkIncomingCardV2(
                mediaKind = "alert",
                mediaContentDescription = "Thông báo",
                title = title.ifBlank { "Bạn có thông báo mới" },
                subtitle = null,
                trailingBadge = "Yoren",
                body = {
                    if (body.isNotBlank()) {
                        // Long bodies are cut to eight lines with an ellipsis.
                        Text(
                            body,
                            color = LkIncomingV2.muted,
                            fontSize = 14.sp,
                            maxLines = 8,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else {
                        // Shown when the body is blank; it points to the Mở button, which calls
                        // onView.
                        Text(
                            "Nhấn “Mở” để xem chi tiết.",
                            color = LkIncomingV2.muted,
                            fontSize = 14.sp
                        )
                    }
                },
                primaryActionLabel = "Mở",
                dismissActionLabel = "Đóng",
                onPrimaryAction = onView,
                onDismiss = onDismiss,
                primaryTint = LkIncomingV2.brand,
                actionTint = LkIncomingV2.brand
            )
        }
    }
    // endregion
}
