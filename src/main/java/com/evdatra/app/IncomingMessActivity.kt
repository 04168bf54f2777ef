/*
 * Shows a screen for an incoming chat message and resolves it exactly once, as either viewed or
 * dismissed. Each intent's extras fill the Compose state and the target URLs, may start the
 * message ringtone, and arm a 25-second auto-dismiss. The view action can come from the button or
 * an "action" extra. The dismiss action can come from the button, back press, the extra or the
 * timeout. Both stop the ringtone, cancel notification 3003, mark the inbox entry and finish. View
 * also opens the thread URL or the list URL.
 */
package com.evdatra.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdatra.app.ui.theme.EvdatraTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IncomingMessActivity : ComponentActivity() {
    companion object {
        private const val TAG = "IncomingMessActivity"
        /**
         * This notification is cancelled on every outcome. It also identifies the inbox entry when
         * the intent carries no inbox event id.
         */
        const val NOTIFICATION_ID = 3003

        const val EXTRA_THREAD_ID = "thread_id"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_PREVIEW = "preview"
        const val EXTRA_URL_THREAD = "url_thread"
        const val EXTRA_URL_LIST = "url_list"
        const val EXTRA_BATCH_COUNT = "batch_count"
        const val EXTRA_PEER_AVATAR = "peer_avatar"
        const val EXTRA_ALLOW_SOUND = "allow_sound"
        const val EXTRA_ALLOW_VIBRATION = "allow_vibration"
        const val EXTRA_SERVICE_MANAGES_SOUND = "service_manages_sound"
    }

    private val scope = MainScope()
    private var timeoutJob: Job? = null

    /**
     * The first of view, dismiss or timeout sets this and blocks the others. Each applyIntent
     * clears it again.
     */
    private var acted: Boolean = false
    private var allowSound: Boolean = false
    /**
     * When true, the intent's sender owns playback, so this activity neither stops nor starts the
     * ringtone when an intent arrives.
     */
    private var serviceManagesSound: Boolean = false

    /**
     * Compose state: assigning to it from onNewIntent recomposes the visible screen.
     */
    private val peerNameState = mutableStateOf("Tin nhắn mới")
    private val previewState = mutableStateOf("")
    private val batchCountState = mutableStateOf(1)

    /**
     * These are the defaults when the intent carries no URL. openUrlForCurrentBatch picks the
     * thread or list URL.
     */
    private var urlThread: String = AppConfig.BASE_URL + "/mess.php"
    private var urlList: String = AppConfig.BASE_URL + "/mess.php"
    private var inboxEventId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)

        // The screen stays on while the activity is shown. Lock-screen display and wake-up are
        // turned off, through the API on 8.1 and later and by clearing the legacy flags.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // This must run before the action checks and setContent, because the handlers read
        // inboxEventId and the URLs it sets.
        applyIntent(intent, resetAck = true)

        val action = (intent.getStringExtra("action") ?: "").lowercase()
        val name = peerNameState.value
        val batch = batchCountState.value
        Log.d(TAG, "onCreate action=$action peer=$name batch=$batch")

        // A notification action can resolve the message without any UI. Returning early skips
        // setContent while the handler finishes the activity.
        if (action == "dismiss") {
            handleDismiss()
            return
        }
        if (action == "view") {
            handleView()
            return
        }

        setContent {
            EvdatraTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    IncomingMessScreen(
                        peerName = peerNameState.value,
                        preview = previewState.value,
                        batchCount = batchCountState.value,
                        onView = { handleView() },
                        onDismiss = { handleDismiss() }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step. The reset lets this new message be resolved even if
        // the instance already handled an earlier one.
        setIntent(intent)
        applyIntent(intent, resetAck = true)

        val action = (intent.getStringExtra("action") ?: "").lowercase()
        val name = peerNameState.value
        val batch = batchCountState.value
        Log.d(TAG, "onNewIntent action=$action peer=$name batch=$batch")

        if (action == "dismiss") {
            handleDismiss()
        } else if (action == "view") {
            handleView()
        }
    }

    override fun onDestroy() {
        // The ringtone is stopped here too, in case the activity is destroyed before any view or
        // dismiss. Cancelling the scope also drops any pending timeout.
        timeoutJob?.cancel()
        super.onDestroy()
        try { MessRingtoneManager.stop() } catch (_: Exception) {}
        try { scope.cancel() } catch (_: Exception) {}
    }

    private fun applyIntent(intent: Intent, resetAck: Boolean) {
        // This flag decides below whether the previous ringtone may be stopped.
        val incomingServiceManagesSound = intent.getBooleanExtra(EXTRA_SERVICE_MANAGES_SOUND, false)
        if (resetAck) {
            acted = false
            timeoutJob?.cancel()
            if (!incomingServiceManagesSound) {
                try { MessRingtoneManager.stop() } catch (_: Exception) {}
            }
        }

        val peerNameFromIntent = intent.getStringExtra(EXTRA_PEER_NAME)?.trim()
        val previewFromIntent = intent.getStringExtra(EXTRA_PREVIEW)?.trim()
        val urlThreadFromIntent = intent.getStringExtra(EXTRA_URL_THREAD)?.trim()
        val urlListFromIntent = intent.getStringExtra(EXTRA_URL_LIST)?.trim()
        // The default is 1, and zero or negative values leave the previous count in place.
        val batchFromIntent = intent.getIntExtra(EXTRA_BATCH_COUNT, 1)

        // This is replaced on every intent and becomes empty when the extra is absent. An empty
        // value switches marking to the notification id.
        inboxEventId = intent.getStringExtra("lk24h_inbox_event_id").orEmpty()

        // Blank extras keep the earlier values, so a sparse follow-up intent does not wipe the
        // screen. Lengths are capped at 120, 360 and 800 characters.
        if (!peerNameFromIntent.isNullOrBlank()) peerNameState.value = peerNameFromIntent.take(120)
        if (!previewFromIntent.isNullOrBlank()) previewState.value = previewFromIntent.take(360)
        if (!urlThreadFromIntent.isNullOrBlank()) urlThread = urlThreadFromIntent.take(800)
        if (!urlListFromIntent.isNullOrBlank()) urlList = urlListFromIntent.take(800)
        if (batchFromIntent > 0) batchCountState.value = batchFromIntent

        serviceManagesSound = incomingServiceManagesSound
        allowSound = intent.getBooleanExtra(EXTRA_ALLOW_SOUND, false)

        // Playback starts only when sound is allowed and the service does not own it. Failures
        // from the ringtone manager are swallowed.
        if (allowSound && !serviceManagesSound) {
            runCatching { MessRingtoneManager.start(applicationContext) }
        }

        // Dismiss automatically if the user does not react within 25 seconds
        timeoutJob = scope.launch {
            delay(25_000)
            // Handlers cancel this job, but the check still stops a late wake-up from dismissing
            // after the user acted or while the activity is closing.
            if (acted || isFinishing) return@launch
            Log.d(TAG, "auto-timeout -> dismiss")
            handleDismiss()
        }
    }

    /**
     * A batch count of 1 opens the thread URL, while a count of 3, for example, opens the list
     * URL.
     */
    private fun openUrlForCurrentBatch(): String {
        return if (batchCountState.value > 1) urlList else urlThread
    }

    /**
     * Order of work: stop sound, cancel the notification, mark the inbox entry DISMISSED by event
     * id or else by NOTIFICATION_ID, then finish.
     */
    private fun handleDismiss() {
        if (acted) return
        acted = true
        timeoutJob?.cancel()
        try { MessRingtoneManager.stop() } catch (_: Exception) {}
        cancelNotification()
        if (inboxEventId.isNotBlank()) {
            NotificationInboxStore.markEvent(this, inboxEventId, "DISMISSED")
        } else {
            NotificationInboxStore.markByNotificationId(this, NOTIFICATION_ID, "DISMISSED")
        }
        finish()
    }

    /**
     * This follows the same sequence as handleDismiss but marks the entry VIEWED and opens the
     * batch URL. A blank URL falls back to mess.php under BASE_URL.
     */
    private fun handleView() {
        if (acted) return
        acted = true
        timeoutJob?.cancel()
        try { MessRingtoneManager.stop() } catch (_: Exception) {}
        cancelNotification()
        if (inboxEventId.isNotBlank()) {
            NotificationInboxStore.markEvent(this, inboxEventId, "VIEWED")
        } else {
            NotificationInboxStore.markByNotificationId(this, NOTIFICATION_ID, "VIEWED")
        }

        val targetUrl = openUrlForCurrentBatch().trim().ifBlank { AppConfig.BASE_URL + "/mess.php" }
        // A failed launch only shows a toast, and finally makes sure the activity still closes.
        try {
            startActivity(NotificationOpenHelper.buildOpenIntent(this, targetUrl))
        } catch (_: Exception) {
            Toast.makeText(this, "Không mở được tin nhắn", Toast.LENGTH_SHORT).show()
        } finally {
            finish()
        }
    }

    /**
     * Failures are ignored so that view and dismiss always carry on to marking and finishing.
     */
    private fun cancelNotification() {
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIFICATION_ID)
        } catch (_: Exception) {
        }
    }

}

/**
 * The back press counts as dismiss. A batch count above 1 switches the subtitle, the secondary
 * line and the button label to list wording. A blank peer name falls back to the default title,
 * and the preview shows only when non-blank, cut to six lines with an ellipsis.
 */
@Composable
private fun IncomingMessScreen(
  peerName: String,
  preview: String,
  batchCount: Int,
  onView: () -> Unit,
  onDismiss: () -> Unit,
) {
  BackHandler { onDismiss() }
  val subtitle = if (batchCount > 1) "Bạn có $batchCount tin nhắn mới" else "Tin nhắn đến"
  LkIncomingScaffoldV2(subtitle) {
    Spacer(Modifier.height(8.dp))
    val secondaryLine = if (batchCount > 1) "Có nhiều cuộc chat mới trong cùng thời điểm" else null
    LkIncomingCardV2(
      mediaKind = "mess",
      mediaContentDescription = "Tin nhắn",
      title = peerName.ifBlank { "Tin nhắn mới" },
      subtitle = secondaryLine,
      trailingBadge = "Yoren",
      body = {
        if (preview.isNotBlank()) {
          Text(text = preview, color = LkIncomingV2.muted, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 6)
        }
      },
      primaryActionLabel = if (batchCount > 1) "Mở danh sách chat" else "Mở tin nhắn",
      dismissActionLabel = "Đóng",
      onPrimaryAction = onView,
      onDismiss = onDismiss,
    )
  }
}
