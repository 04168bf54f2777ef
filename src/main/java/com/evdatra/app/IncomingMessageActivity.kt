package com.evdatra.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdatra.app.ui.theme.EvdatraTheme

/**
 * App-owned fullscreen "Tin nhắn đến" surface.
 *
 * This activity is **strictly App-owned**:
 *
 * - No `WebView`.
 * - No HTML.
 * - The URL is handed to MainActivity only when the user taps "Mở" or an `open` / `view` action
 *   arrives. Failure to open is a Toast.
 *
 * Lifecycle:
 * - On `onCreate`: claim the incoming slot, then render Compose UI.
 * - On Open: stop ringtone, mark `OPENED` receipt, fire `MainActivity` via an `Intent`, finish this
 *   activity.
 * - On Dismiss: stop ringtone, mark `DISMISSED` receipt, finish.
 * - On back press: treated the same as Dismiss.
 */
class IncomingMessageActivity : ComponentActivity() {

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_URL = "url"
        const val EXTRA_THREAD_ID = "thread_id"
        const val EXTRA_SENDER_NAME = "sender_name"
        private const val NOTIFICATION_ID = 5001
    }

    /**
     * Set by whichever of handleOpen or handleDismiss runs first and never cleared, so later taps,
     * back presses or `action` extras do nothing once one has run.
     */
    @Volatile
    private var acted: Boolean = false

    private val titleState = mutableStateOf("")
    private val bodyState = mutableStateOf("")
    private val senderNameState = mutableStateOf("")
    /**
     * Falls back to BASE_URL when no intent has carried a url or thread id. A later intent with
     * neither keeps the previous target.
     */
    private var urlToOpen: String = AppConfig.BASE_URL
    private var inboxEventId: String = ""
    private var coordinatorEventKey: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        // Claim the incoming slot before the payload can touch UI, receipts, ringtone or navigation
        // state; a suppressed duplicate just closes.
        if (!claimIncomingSurface(intent)) {
            // No claim was granted, so coordinatorEventKey stays blank and onDestroy releases
            // nothing it does not hold.
            finish()
            return
        }
        applyIntent(intent)

        // An optional `action` extra (case-insensitive) opens or dismisses immediately. When it is
        // empty the surface stays visible and the user can act.
        when ((intent?.getStringExtra("action") ?: "").lowercase()) {
            "open", "view" -> { handleOpen(); return }
            "dismiss" -> { handleDismiss(); return }
            else -> { /* render and wait */ }
        }

        setContent {
            val title by titleState
            val body by bodyState
            val senderName by senderNameState
            EvdatraTheme {
                IncomingMessageScreen(
                    title = title,
                    body = body,
                    senderName = senderName,
                    onOpen = ::handleOpen,
                    onDismiss = ::handleDismiss,
                )
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // A replayed delivery must neither replace the payload nor act on the visible surface.
        if (!claimIncomingSurface(intent)) return
        setIntent(intent)
        applyIntent(intent)
        // Dispatch on the new intent's `action` so an OPEN action on an already-visible surface
        // immediately routes to MainActivity.
        when ((intent.getStringExtra("action") ?: "").lowercase()) {
            "open", "view" -> handleOpen()
            "dismiss" -> handleDismiss()
            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Revalidate the claim; if another surface now owns the incoming slot, close this one.
        if (!isFinishing && !claimIncomingSurface(intent)) finish()
    }

    override fun onDestroy() {
        // Released only on a real finish. A configuration-change recreation keeps the slot held
        // for the new instance.
        if (isFinishing && coordinatorEventKey.isNotBlank()) {
            IncomingEventCoordinatorR677.releaseSurface(
                applicationContext,
                IncomingEventKindR677.MESSAGE,
                coordinatorEventKey,
                "message_activity_finished",
            )
        }
        // Safety net: never leave the ringtone running after activity destruction.
        try { MessageRingtoneManager.stop() } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun claimIncomingSurface(source: Intent): Boolean {
        val key = IncomingEventCoordinatorR677.keyFromIntent(IncomingEventKindR677.MESSAGE, source)
        val admission = IncomingEventCoordinatorR677.claimSurface(applicationContext, IncomingEventKindR677.MESSAGE, key)
        // The key is stored only on admission, which makes onDestroy's release tied to a
        // successful claim.
        if (admission.allowed) coordinatorEventKey = key
        return admission.allowed
    }

    private fun applyIntent(source: Intent?) {
        val incoming = source ?: return
        val title = incoming.getStringExtra(EXTRA_TITLE)?.trim().orEmpty()
        val bodyText = incoming.getStringExtra(EXTRA_BODY)?.trim().orEmpty()
        val directUrl = incoming.getStringExtra(EXTRA_URL)?.trim().orEmpty()
        val senderName = incoming.getStringExtra(EXTRA_SENDER_NAME)?.trim().orEmpty()
        inboxEventId = incoming.getStringExtra("lk24h_inbox_event_id").orEmpty()
        // Runs for every admitted intent, so an update through onNewIntent records again under
        // that intent's event id.
        NotificationReceiptStoreB41.record(this, inboxEventId, "OPENED", "incoming_message")
        IncomingDiagnosticsStoreR678.recordSurfaceDisplayed(this, inboxEventId, "incoming_message")
        // Blank fields leave the earlier values in place, so a partial update keeps the previous
        // title, body or sender.
        if (title.isNotBlank()) titleState.value = title
        if (bodyText.isNotBlank()) bodyState.value = bodyText
        if (senderName.isNotBlank()) senderNameState.value = senderName
        urlToOpen = when {
            directUrl.isNotBlank() -> directUrl
            else -> {
                val threadId = incoming.getStringExtra(EXTRA_THREAD_ID)?.trim().orEmpty()
                // For thread id "a b" this gives BASE_URL + "/mess.php?t=a%20b". An explicit url
                // always wins over the thread id.
                if (threadId.isNotBlank()) "${AppConfig.BASE_URL}/mess.php?t=${Uri.encode(threadId)}" else urlToOpen
            }
        }
    }

    private fun cancelNotification() {
        try {
            // Cancels only the fixed id 5001. Errors are swallowed so that acting still records
            // and finishes.
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIFICATION_ID)
        } catch (_: Exception) {}
    }

    private fun handleDismiss() {
        if (acted) return
        acted = true
        // The ringtone is stopped before the receipt and finish so it cannot keep playing if a
        // later step throws.
        try { MessageRingtoneManager.stop() } catch (_: Exception) {}
        cancelNotification()
        NotificationReceiptStoreB41.record(this, inboxEventId, "DISMISSED", "incoming_message")
        finish()
    }

    private fun handleOpen() {
        if (acted) return
        acted = true
        try { MessageRingtoneManager.stop() } catch (_: Exception) {}
        cancelNotification()
        NotificationReceiptStoreB41.record(this, inboxEventId, "OPENED", "incoming_message")
        // The URL is not loaded here; MainActivity receives it and opens the page.
        val finalUrl = urlToOpen.trim().takeIf { it.isNotBlank() } ?: AppConfig.BASE_URL
        try {
            val openMain = InternalIntentIntegrityB29.seal(
                this,
                Intent(this, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse(finalUrl)
                    // NEW_TASK lets MainActivity start from this surface's context. CLEAR_TOP
                    // brings an existing MainActivity forward instead of stacking another.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                "message_open",
            )
            startActivity(openMain)
        } catch (e: Exception) {
            Toast.makeText(this, "Không mở được tin nhắn", Toast.LENGTH_SHORT).show()
        } finally {
            // The surface closes whether or not the launch succeeded. On failure the Toast is
            // shown first.
            finish()
        }
    }

    @Composable
    private fun IncomingMessageScreen(
        title: String,
        body: String,
        senderName: String,
        onOpen: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        // Back press must mean "Dismiss", not "Exit App".
        BackHandler(enabled = true) { onDismiss() }

        LkIncomingScaffoldV2(headerLabel = "Tin nhắn đến") {
            Spacer(modifier = Modifier.height(8.dp))
            // The sender is preferred, then the title, then a generic line. With sender "An" and
            // title "Hi", the card shows "An" with subtitle "Hi". Without a sender, "Hi" is the
            // title and there is no subtitle.
            val primaryName = when {
                senderName.isNotBlank() -> senderName
                title.isNotBlank() -> title
                else -> "Bạn có tin nhắn mới"
            }
            LkIncomingCardV2(
                mediaKind = "mess",
                mediaContentDescription = "Tin nhắn",
                title = primaryName,
                subtitle = if (senderName.isNotBlank() && title.isNotBlank()) title else null,
                trailingBadge = "CHAT",
                body = {
                    if (body.isNotBlank()) {
                        // The body is capped at six lines with an ellipsis so long messages cannot
                        // push the actions off screen.
                        Text(
                            text = body,
                            color = LkIncomingV2.muted,
                            fontSize = 14.sp,
                            maxLines = 6,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                primaryActionLabel = "Mở",
                dismissActionLabel = "Đóng",
                onPrimaryAction = onOpen,
                onDismiss = onDismiss,
                actionTint = LkIncomingV2.brand,
                primaryTint = LkIncomingV2.brand,
            )
        }
    }
}
