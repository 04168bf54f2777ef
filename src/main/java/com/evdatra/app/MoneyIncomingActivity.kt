/*
 * Shows a full-screen Compose alert for a money event, fed by intents that arrive in onCreate or
 * later in onNewIntent. applyIntent merges each intent into the title, body, url and id state,
 * records an OPENED receipt and may start the money sound itself. An action extra of dismiss or
 * view resolves the alert at once; otherwise a 10-second timer dismisses it. handleDismiss and
 * handleView share the acted flag, so only the first of button, timer or action stops the sound,
 * cancels notifications, marks the inbox and finishes.
 */
package com.evdatra.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.evdatra.app.ui.theme.EvdatraTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen overlay cho thông báo nhận tiền.
 * - Tự đóng sau 10 giây nếu user không bấm.
 */
class MoneyIncomingActivity : ComponentActivity() {
    /**
     * Extra keys for the launching intent; applyIntent reads title, body and url by literal
     * strings equal to EXTRA_TITLE, EXTRA_BODY and EXTRA_URL.
     */
    companion object {
        const val EXTRA_ALLOW_SOUND = "allow_sound"
        const val EXTRA_ALLOW_VIBRATION = "allow_vibration"
        const val EXTRA_BODY = "body"
        const val EXTRA_EVENT_KEY = "money_event_key"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_SERVICE_MANAGES_SOUND = "service_manages_sound"
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
        /**
         * Default id used when the intent has no notification_id, and also cancelled alongside any
         * other id in cancelNotification.
         */
        private const val NOTIFICATION_ID = 5002
        private const val TAG = "MoneyIncomingActivity"
    }

    /**
     * Set by whichever of handleDismiss or handleView runs first so later calls return early;
     * scheduleAutoClose resets it to false.
     */
    internal var acted: Boolean = false
    private var allowSound: Boolean = false

    private var serviceManagesSound: Boolean = false
    /**
     * Generation counter for auto-close timers: a timer that captured 1 does nothing once
     * onNewIntent has raised the counter to 2.
     */
    internal var autoCloseSeq: Long = 0L

    private val titleState = mutableStateOf("Nhận tiền")
    private val bodyState = mutableStateOf("")
    /**
     * Starts at the base URL and keeps its last value when an intent supplies a blank url.
     */
    private var urlToOpen: String = AppConfig.BASE_URL

    /** notification_id từ intent (EXTRA_NOTIFICATION_ID). */
    private var notificationId: Int = NOTIFICATION_ID
    private var eventKey: String = ""
    /**
     * Empty when the intent has no inbox event id; the handlers then mark the inbox by
     * notificationId instead.
     */
    private var inboxEventId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)

        // Keep screen on only while ringing alert is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases rely only on the
        // window flags cleared below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Không can thiệp màn hình khoá.
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }

        // Xoá các flag hiện trên màn hình khoá / bật màn hình / bỏ keyguard.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        // Must run before the action check and setContent so the handlers and the screen see this
        // intent's values.
        applyIntent(intent)

        // Compared in lowercase; a missing action becomes empty and falls through to the normal
        // alert.
        val action = intent.getStringExtra("action")?.lowercase().orEmpty()
        Log.d(TAG, "onCreate action=$action title=${titleState.value}")

        // These returns skip setContent, so the activity finishes without ever drawing its screen.
        if (action == "dismiss") { handleDismiss(); return }
        if (action == "view") { handleView(); return }

        scheduleAutoClose()

        // The screen reads titleState and bodyState, so a later intent that changes them
        // recomposes it.
        setContent {
            EvdatraTheme(darkTheme = false, dynamicColor = false) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    MoneyIncomingScreen(
                        title = titleState.value,
                        body = bodyState.value,
                        onReceivedMoney = { handleView() },
                        onStop = { handleDismiss() }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one that created the activity.
        setIntent(intent)
        applyIntent(intent)

        val action = intent.getStringExtra("action")?.lowercase().orEmpty()
        // Any other action restarts the 10-second window; the earlier timer is voided through
        // autoCloseSeq.
        if (action == "dismiss") handleDismiss()
        else if (action == "view") handleView()
        else scheduleAutoClose()
    }

    override fun onDestroy() {
        // Stop the money sound even when the activity closes without a button press; a
        // recreation leaves the service's sound playing.
        if (isFinishing || !serviceManagesSound) {
            // Stop errors are swallowed so super.onDestroy still runs.
            try { MoneyRingtoneManager.stop() } catch (e: Exception) {}
        }
        super.onDestroy()
    }

    /**
     * A blank or missing title, body, url or event key keeps the previous value. notificationId
     * and inboxEventId are replaced on every intent, falling back to 5002 and an empty string.
     */
    private fun applyIntent(intent: Intent) {
        val t = intent.getStringExtra("title")?.trim()
        val b = intent.getStringExtra("body")?.trim()
        val u = intent.getStringExtra("url")?.trim()
        val ek = intent.getStringExtra(EXTRA_EVENT_KEY)?.trim()

        if (!t.isNullOrBlank()) titleState.value = t
        if (!b.isNullOrBlank()) bodyState.value = b
        if (!u.isNullOrBlank()) urlToOpen = u
        if (!ek.isNullOrBlank()) eventKey = ek

        notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID)
        inboxEventId = intent.getStringExtra("lk24h_inbox_event_id").orEmpty()
        // Records OPENED for every delivered intent, even one whose action is dismiss, which then
        // records DISMISSED as well.
        NotificationReceiptStoreB41.record(this, inboxEventId, "OPENED", "money_incoming", notificationId)

        // Khi cờ này bật, service tự phát nhạc.
        serviceManagesSound = intent.getBooleanExtra(EXTRA_SERVICE_MANAGES_SOUND, false)
        allowSound = intent.getBooleanExtra(EXTRA_ALLOW_SOUND, false)

        // Fallback: Activity tự phát chỉ khi service KHÔNG quản lý âm.
        if (allowSound && !serviceManagesSound) {
            // runCatching keeps a failed sound start from aborting onCreate or onNewIntent.
            runCatching {
                MoneyRingtoneManager.start(applicationContext)
            }
        }
    }

    /**
     * Resets acted so a re-delivered alert can be resolved again; the coroutine runs on
     * lifecycleScope, which is cancelled when the activity is destroyed.
     */
    private fun scheduleAutoClose() {
        acted = false
        autoCloseSeq += 1L
        val seq = autoCloseSeq
        lifecycleScope.launch {
            delay(10_000)
            // Fires only if this timer is still the newest, nothing was pressed, and the activity
            // is not already finishing.
            if (seq == autoCloseSeq && !acted && !isFinishing) {
                handleDismiss()
            }
        }
    }

    private fun cancelNotification() {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notificationId)
            // With id 7 both 7 and 5002 are cancelled; with id 5002 one cancel is enough.
            if (notificationId != NOTIFICATION_ID) nm.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {}
    }

    internal fun handleDismiss() {
        // Guard shared with handleView so a second tap, the timer or a later action cannot run the
        // teardown twice.
        if (acted) return
        acted = true
        try { MoneyRingtoneManager.stop() } catch (e: Exception) {}
        cancelNotification()
        // The inbox entry is located by event id when present, otherwise by notification id.
        if (inboxEventId.isNotBlank()) {
            NotificationInboxStore.markEvent(this, inboxEventId, "DISMISSED")
        } else {
            NotificationInboxStore.markByNotificationId(this, notificationId, "DISMISSED")
        }
        NotificationReceiptStoreB41.record(this, inboxEventId, "DISMISSED", "money_incoming", notificationId)
        finish()
    }

    private fun handleView() {
        if (acted) return
        acted = true
        try { MoneyRingtoneManager.stop() } catch (e: Exception) {}
        cancelNotification()
        if (inboxEventId.isNotBlank()) {
            NotificationInboxStore.markEvent(this, inboxEventId, "VIEWED")
        } else {
            NotificationInboxStore.markByNotificationId(this, notificationId, "VIEWED")
        }
        // The receipt store records OPENED here, while the inbox entry is marked VIEWED.
        NotificationReceiptStoreB41.record(this, inboxEventId, "OPENED", "money_incoming", notificationId)

        // Falls back to the base URL if the stored value is blank after trimming.
        val safe = urlToOpen.trim().ifBlank { AppConfig.BASE_URL }
        try {
            startActivity(NotificationOpenHelper.buildOpenIntent(this, safe))
        } catch (e: Exception) {
            Toast.makeText(this, "Không mở được nội dung", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs whether the open intent started or the failure toast was shown, so the overlay
            // closes in both cases.
            finish()
        }
    }
}
