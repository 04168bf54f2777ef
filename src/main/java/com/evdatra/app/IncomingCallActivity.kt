/*
 * Shows an incoming call over the lock screen, lets the user accept or decline it, and then hosts
 * the call page in a WebView inside the same activity. Each launch intent first has to win a
 * coordinator claim. applyIntent then copies its extras into fields that feed both the Compose
 * ring screen and the later server requests, and flipping inCallState swaps the ring screen for
 * the WebView. Accept and decline both wait for a server authority answer before changing local
 * state. A call ends from the page through JS bridge calls, from an end broadcast or status poll,
 * or from a double back press, and ended rooms are stamped in shared preferences so the same room
 * does not ring again for three minutes.
 */
package com.evdatra.app

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evdatra.app.ui.theme.EvdatraTheme
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class IncomingCallActivity : ComponentActivity() {
    companion object {
        /**
         * A computed getter, so every request reads AppConfig.BASE_URL at the moment it is built
         * rather than a copy taken when the class loads.
         */
        private val BASE_URL: String get() = AppConfig.BASE_URL

        const val ACTION_AUTHORITY_TERMINAL = "com.evdatra.app.ACTION_CALL_AUTHORITY_TERMINAL"
        const val ACTION_CALL_ENDED = "com.evdatra.app.ACTION_CALL_ENDED"
        /**
         * Window in which a stamped room still counts as ended: a room stamped 100 s ago is
         * treated as ended, one stamped 200 s ago is not.
         */
        private const val CALL_ENDED_TTL_MS = 180000L
        private const val CHANNEL_ID_ONGOING_CALL = "lk24h_ongoing_call"
        const val EXTRA_ALLOW_SOUND = "allow_sound"
        const val EXTRA_ALLOW_VIBRATION = "allow_vibration"
        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_CALL_TYPE = "call_type"
        const val EXTRA_CALL_URL = "call_url"
        const val EXTRA_DEVICE_ID = "device_id"
        const val EXTRA_DIRECTION = "direction"
        const val EXTRA_PEER_NAME = "peer_name"
        private const val EXTRA_RESUME_IN_CALL = "resume_in_call"
        const val EXTRA_ROOM_KEY = "room_key"
        const val EXTRA_SERVICE_MANAGES_SOUND = "service_manages_sound"
        const val EXTRA_START_DIRECT_IN_WEBVIEW = "start_direct_in_webview"
        const val EXTRA_STORE_NAME = "store_name"
        /**
         * Id of the ringing notification; it is cancelled on every path that accepts, declines,
         * dismisses or ends the call.
         */
        private const val INCOMING_CALL_NOTIFICATION_ID = 1001
        /**
         * Same value as NM_ONGOING_ID, which is the id actually used to post and cancel the
         * ongoing-call notification.
         */
        private const val ONGOING_CALL_NOTIFICATION_ID = 1002
        /**
         * isRoomRecentlyEnded and markRoomEndedLocal use this same preferences name and the key
         * prefix below as literals, so the two must stay equal.
         */
        private const val PREFS_CALL_SYNC = "lk24h_call_sync"
        private const val PREF_CALL_ENDED_PREFIX = "call_ended_room_"
        private const val RC_MEDIA_PERMISSIONS_INCOMING = 1202
        private const val TAG = "IncomingCallActivity"
        /**
         * Same value as CHANNEL_ID_ONGOING_CALL; this is the name the ongoing notification and its
         * channel are built with.
         */
        private const val CHANNEL_ONGOING = "lk24h_ongoing_call"
        private const val NM_ONGOING_ID = 1002
    }


    /**
     * Identifies the call when callId is not positive, builds the fallback page URL, keys the
     * local ended stamps and filters end broadcasts.
     */
    private var roomKey: String? = null
    /**
     * Zero means unknown; the device-release, quality, lifecycle and accept-ack posts all return
     * early unless it is positive.
     */
    private var callId: Long = 0
    private var callerName: String? = null
    private var peerName: String? = null
    private var storeName: String? = null
    private var direction: String? = null
    /**
     * Either the call_url extra or, when that is empty, a URL built from the room key in
     * applyIntent.
     */
    private var callUrl: String? = null
    /**
     * The URL the WebView loads; it starts equal to callUrl and is replaced by the server's URL
     * once an accept is authorized.
     */
    private var resolvedCallUrl: String? = null
    /**
     * Re-entry guard for accept and decline and the busy flag for the buttons; flows that fail set
     * it back to false so the user can try again.
     */
    private var startingCall: Boolean = false
    /**
     * Empty when the intent has no inbox id; markInbox then marks by entity instead, and terminal
     * broadcasts are no longer matched by hash.
     */
    private var inboxEventId: String = ""
    private var callType: String = "audio" // audio | video
    /**
     * Never left blank after applyIntent, which falls back to stableCallDeviceId.
     */
    private var callDeviceId: String = ""
    // Sound/vibration flags passed in the launch Intent.
    private var allowIncomingSound: Boolean = false
    private var allowIncomingVibration: Boolean = false
    /**
     * When true, the page may not start its own ringtone, because the ring is owned elsewhere (see
     * mayStartIncomingRingtoneFromWebView).
     */
    private var serviceManagesIncomingSound: Boolean = false
    // WebView call holder (WebView tham chiếu)
    private var callWebView: WebView? = null
    // ✅ Đồng bộ trạng thái hiển thị connect/reconnect.
    internal val connectionStatus: MutableState<String> = mutableStateOf("")
    // ✅ biết đã chuyển sang màn gọi chưa
    private val inCallState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Set once by finishCallUiFromRemote; it makes a remote end run only once and stops
     * onCallFinishedFromJs from telling the server about an end the server already sent.
     */
    private var remoteEndHandled: Boolean = false
    // ✅ Call ended receiver
    private var callEndedReceiver: BroadcastReceiver? = null
    /**
     * Non-null while a status poll is running; startIncomingDismissSync uses it so that only one
     * poll runs at a time.
     */
    private var callStatusPollJob: Job? = null
    /**
     * Time of the first back press during a call, the start of the 2.5 s window for a second
     * press.
     */
    private var lastInCallBackPressAt: Long = 0
    /**
     * Updated by every lifecycle post, but the 12 s throttle is checked only for heartbeats.
     */
    private var lastLifecycleLogAt: Long = 0
    // ── Trạng thái trong-cuộc-gọi + cắt/bật tiếng loa ──────────
    private var outputMutedLocal: Boolean = false
    /**
     * Volume saved when output is muted, so unmuting can put it back; null when nothing is saved.
     */
    private var prevVoiceCallVolume: Int? = null
    /**
     * Looked up on first use, when the activity already has a context.
     */
    private val audioManager by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
    /**
     * Placeholder until applyIntent computes the real caller label; the same fallback is used when
     * no name is known.
     */
    private var displayName = "Yoren"
    private var secondaryLineUi = "Yoren"
    /**
     * Limits the accept acknowledgement to one per activity instance, even if the accept flow runs
     * again.
     */
    private var acceptAckSent: Boolean = false
    /**
     * Stays blank unless a claim succeeded, so onDestroy releases only a surface this instance
     * actually holds.
     */
    private var coordinatorEventKey: String = ""

    /**
     * Picks the first usable identifier in the order call id, room key, resolved URL, device id;
     * for example callId 0 with a blank room key falls through to the URL.
     */
    private fun activeCallSessionId(): String =
        callId.takeIf { it > 0 }?.toString()
            ?: roomKey?.takeIf { it.isNotBlank() }
            ?: resolvedCallUrl?.takeIf { it.isNotBlank() }
            ?: callDeviceId.ifBlank { stableCallDeviceId() }

    /**
     * Ends only the CALL kind of active session in the foreground controller.
     */
    private fun stopActiveCallForeground() {
        ActiveSessionForegroundControllerB43.endKind(this, ActiveSessionForegroundContractB43.Kind.CALL)
    }

    /**
     * Stops the in-process ringtone and also asks the foreground service to stop its ring, so
     * calling it several times in a row is expected. Main.immediate runs the service stop at once
     * when already on the main thread and posts it otherwise.
     */
    private fun stopRingtoneHard(reason: String) {
        try {
            CallRingtoneManager.stop()
        } catch (_: Exception) {}
        CoroutineScope(Dispatchers.Main.immediate).launch {
            CallForegroundService.stopRingtone(this@IncomingCallActivity)
        }
        Log.d(TAG, "stopRingtoneHard reason=$reason room=$roomKey callId=$callId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        // Keeps the screen lit while ringing and during the call, and lets the activity sit over
        // the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        // From API 27 the activity methods show it when locked and wake the screen; older releases
        // get the same effect through window flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
        // When another call surface holds the claim, this launch stops ringing and closes without
        // showing UI. The claim is made before applyIntent, so a refused call is never recorded as
        // OPENED or displayed.
        if (!claimIncomingSurface(intent)) {
            stopRingtoneHard("r677_deferred")
            finish()
            return
        }
        // Must run before the ended check below, because roomKey is only set here.
        applyIntent(intent)
        // Covers a push that arrives after the call already ended, by stamp or timeout, within the
        // TTL; the ring and notification are cleared without showing anything.
        if (isRoomRecentlyEnded(roomKey)) {
            Log.d(TAG, "Room ended recently -> auto finish incoming UI room=$roomKey")
            stopRingtoneHard("recently_ended_on_create")
            try {
                NotificationManagerCompat.from(this).cancel(INCOMING_CALL_NOTIFICATION_ID)
            } catch (_: Exception) {}
            finish()
            return
        }
        // The URL is built from the room key when missing, so this fails only when there is no
        // room key and no call_url extra.
        if (roomKey.isNullOrEmpty() && resolvedCallUrl.isNullOrEmpty()) {
            Toast.makeText(this, "Thiếu thông tin cuộc gọi", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The action extra comes from notification buttons: "accept" answers at once, "reject"
        // declines and returns before any UI is composed.
        val action = intent.getStringExtra("action") ?: ""
        val resume = intent.getBooleanExtra(EXTRA_RESUME_IN_CALL, false)
        val startDirect = intent.getBooleanExtra(EXTRA_START_DIRECT_IN_WEBVIEW, false)
        val isOneShot = action == "accept"
        Log.d(TAG, "onCreate roomKey=$roomKey callId=$callId caller=$callerName peer=$peerName store=$storeName dir=$direction type=$callType action=$action resume=$resume startDirect=$startDirect")
        if (action == "reject") { handleDecline(); return }
        // Resume and start-direct launches skip the ring screen and go straight into the WebView.
        if (isOneShot) { handleAccept() } else if (resume || startDirect) { startCallInThisActivity() }
        // Reading inCallState and connectionStatus inside composition makes the screen switch and
        // the status line update whenever those values change.
        setContent {
            EvdatraTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    if (!inCallState.value) {
                        IncomingCallScreen(
                            displayName = displayName,
                            secondaryLine = secondaryLineUi,
                            callType = callType,
                            status = connectionStatus.value,
                            busy = startingCall,
                            onAccept = { handleAccept() },
                            onDecline = { handleDecline() }
                        )
                    } else {
                        // startCallInThisActivity refuses a blank URL before it sets inCallState,
                        // so the empty fallback is not expected here.
                        CallWebViewScreen(url = resolvedCallUrl ?: "", activity = this)
                    }
                }
            }
        }
        // Runs for both phases: during a call it only registers the end receiver and returns
        // before polling.
        startIncomingDismissSync()
    }

    /**
     * Reached when the ongoing notification or a new push reuses this instance; a refused claim
     * leaves the current call untouched instead of finishing it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!claimIncomingSurface(intent)) {
            Log.d(TAG, "R677 defer competing call while another call surface is active")
            return
        }
        // Replaces the stored intent so later reads of intent see the new extras.
        setIntent(intent)
        applyIntent(intent)
        if (isRoomRecentlyEnded(roomKey)) {
            Log.d(TAG, "onNewIntent: room ended recently -> finish")
            stopRingtoneHard("recently_ended_on_new_intent")
            try {
                NotificationManagerCompat.from(this).cancel(INCOMING_CALL_NOTIFICATION_ID)
            } catch (_: Exception) {}
            finish()
            return
        }
        val action = intent.getStringExtra("action") ?: ""
        val resume = intent.getBooleanExtra(EXTRA_RESUME_IN_CALL, false)
        val startDirect = intent.getBooleanExtra(EXTRA_START_DIRECT_IN_WEBVIEW, false)
        Log.d(TAG, "onNewIntent action=$action resume=$resume startDirect=$startDirect room=$roomKey callId=$callId")
        // Checked in this order, so an intent carrying both reject and resume extras declines.
        when {
            action == "reject" -> handleDecline()
            action == "accept" -> handleAccept()
            resume || startDirect -> startCallInThisActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        // The in_call flag prints as true or false, which keeps the meta a valid JSON object;
        // nothing is sent while callId is not positive.
        callLifecycleOnServer(
            "native_start",
            """{"source":"IncomingCallActivity","in_call":${inCallState.value}}""",
        )
    }

    override fun onResume() {
        super.onResume()
        callQualityOnServer("native_activity_resume", """{"source":"IncomingCallActivity"}""")
        callLifecycleOnServer(
            "native_resume",
            """{"source":"IncomingCallActivity","in_call":${inCallState.value}}""",
        )
        // Coming back to a running call re-marks the native call as active and re-posts the
        // ongoing notification in case it was dismissed.
        if (inCallState.value) {
            WebMediaGuard.setNativeCallActive(true)
            showOngoingCallNotification()
        }
    }

    override fun onPause() {
        // Logged before super.onPause so the report is sent while the activity still counts as
        // resumed.
        callQualityOnServer("native_activity_pause", """{"source":"IncomingCallActivity"}""")
        callLifecycleOnServer(
            "native_pause",
            """{"source":"IncomingCallActivity","in_call":${inCallState.value}}""",
        )
        super.onPause()
    }

    override fun onStop() {
        callLifecycleOnServer(
            "native_stop",
            """{"source":"IncomingCallActivity","in_call":${inCallState.value}}""",
        )
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        callLifecycleOnServer(
            "native_trim_memory",
            """{"level":$level,"in_call":${inCallState.value}}""",
        )
    }

    // The members below cover teardown in onDestroy,
    // claiming the incoming surface, reading the launch intent, room-ended bookkeeping,
    // media permission handling and the call-ended broadcast receiver.

    override fun onDestroy() {
        // Always silence incoming first.
        stopRingtoneHard("destroy")
        // Puts the speaker, Bluetooth and muted volume back even if the page never changed them.
        resetAudioRouteToNormal()
        WebMediaGuard.setNativeCallActive(false)
        cancelOngoingCallNotification()

        // When the activity is destroyed but not finishing, for example on a configuration change,
        // the foreground session is kept so the call survives.
        if (isFinishing) stopActiveCallForeground()

        // Each teardown step has its own catch so one failure does not skip the rest, and the
        // finally clears the reference so later code sees no WebView.
        try {
            callWebView?.apply {
                try { stopLoading() } catch (_: Exception) {}
                try { loadUrl("about:blank") } catch (_: Exception) {}
                try {
                    clearHistory()
                    removeAllViews()
                    destroy()
                } catch (_: Exception) {}
            }
        } finally {
            callWebView = null
        }

        // The default argument also unregisters the end receiver.
        stopIncomingDismissSync()
        // The claim is released only on a real finish and only when this instance took one.
        if (isFinishing && coordinatorEventKey.isNotBlank()) {
            IncomingEventCoordinatorR677.releaseSurface(
                applicationContext,
                IncomingEventKindR677.CALL,
                coordinatorEventKey,
                "call_activity_finished"
            )
        }
        super.onDestroy()
    }

    /**
     * Derives a coordinator key from the intent and keeps it only when the claim is granted, so a
     * later release uses exactly the key that was claimed.
     */
    private fun claimIncomingSurface(source: Intent): Boolean {
        val coordinatorKey = IncomingEventCoordinatorR677.keyFromIntent(IncomingEventKindR677.CALL, source)
        val claim = IncomingEventCoordinatorR677.claimSurface(
            applicationContext,
            IncomingEventKindR677.CALL,
            coordinatorKey
        )
        if (claim.allowed) coordinatorEventKey = coordinatorKey
        return claim.allowed
    }

    /**
     * Runs on every accepted launch and new intent, so the OPENED receipt and displayed diagnostic
     * are recorded again each time. The literal extra names match the public EXTRA_ constants.
     */
    private fun applyIntent(intent: Intent) {
        roomKey = intent.getStringExtra("room_key")

        inboxEventId = intent.getStringExtra("lk24h_inbox_event_id") ?: ""
        callUrl = intent.getStringExtra("call_url")
        callId = intent.getLongExtra("call_id", 0L)
        // For callId 57 the key is "incoming_call|57"; with callId 0 and room "abc" it is
        // "incoming_call|abc".
        val callKey = if (callId > 0L) "incoming_call|$callId" else "incoming_call|${roomKey.orEmpty()}"
        NotificationReceiptStoreB41.record(this, inboxEventId, "OPENED", "incoming_call", entityKey = callKey)
        IncomingDiagnosticsStoreR678.recordSurfaceDisplayed(this, inboxEventId, "incoming_call")

        // Lowercased so that "VIDEO" matches the "video" comparisons used for titles and the
        // camera policy.
        callType = (intent.getStringExtra("call_type") ?: "audio").lowercase()

        storeName = intent.getStringExtra("store_name")
        direction = (intent.getStringExtra("direction")
            ?: intent.getStringExtra("direction"))?.lowercase()
        // Whitespace-only ids are treated as missing and replaced by the stable device id.
        callDeviceId = (intent.getStringExtra("device_id") ?: "").trim().ifBlank { stableCallDeviceId() }

        // ✅ FLAGS (sound/vibration)
        allowIncomingSound = intent.getBooleanExtra("allow_sound", false)
        allowIncomingVibration = intent.getBooleanExtra("allow_vibration", false)
        serviceManagesIncomingSound = intent.getBooleanExtra("service_manages_sound", false)

        peerName = intent.getStringExtra("peer_name")
            ?: intent.getStringExtra("peer_name")

        callerName = intent.getStringExtra("caller_name")
        if (callerName.isNullOrBlank()) callerName = intent.getStringExtra("caller_name")

        // callUrl fallback
        if (callUrl.isNullOrEmpty()) {
            val rk = roomKey
            if (!rk.isNullOrEmpty()) callUrl = "$BASE_URL/call.php?room=" + Uri.encode(rk)
        }
        // The ongoing notification puts resolvedCallUrl into call_url, so reopening from it keeps
        // the authorized URL.
        resolvedCallUrl = callUrl

        // ✅ tính tên hiển thị 1 lần cho nhất quán
        val caller2 = callerName?.trim().orEmpty()
        val store = storeName?.trim().orEmpty()
        val peer = peerName?.trim().orEmpty()

        displayName =
            if (peer.isNotBlank()) peer
            else when {
                direction == "store_to_user" && store.isNotBlank() -> store
                direction == "user_to_store" && caller2.isNotBlank() -> caller2
                direction == "user_to_user" && caller2.isNotBlank() -> caller2
                caller2.isNotBlank() -> caller2
                store.isNotBlank() -> store
                else -> "Yoren"
            }

        // Shows whichever of store or caller is not already the main label. In the example above
        // it is "Caller"; with peer "P" and store "S" it is "S"; with nothing known it is "Yoren".
        secondaryLineUi =
            if (displayName == store && caller2.isNotBlank()) caller2
            else if (displayName == caller2 && store.isNotBlank()) store
            else if (store.isNotBlank()) store
            else if (caller2.isNotBlank()) caller2
            else "Yoren"
    }

    /**
     * The page may ring only while sound is allowed, no service owns the ring, the call is not yet
     * answered and the activity is not finishing.
     */
    internal fun mayStartIncomingRingtoneFromWebView(): Boolean {
        return allowIncomingSound && !serviceManagesIncomingSound && !inCallState.value && !isFinishing
    }

    internal fun incomingVibrationAllowed(): Boolean = allowIncomingVibration

    /**
     * Looks up the stamp under the prefix plus the trimmed room. 0 means never stamped, and the
     * window includes its end: a stamp exactly 180000 ms old still counts.
     */
    private fun isRoomRecentlyEnded(rk: String?): Boolean {
        val room = rk?.trim().orEmpty()
        if (room.isBlank()) return false
        return try {
            val sp = getSharedPreferences("lk24h_call_sync", MODE_PRIVATE)
            val ts = sp.getLong("call_ended_room_$room", 0L)
            ts > 0L && (System.currentTimeMillis() - ts) <= CALL_ENDED_TTL_MS
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Blank rooms are ignored. apply() writes asynchronously, but later reads in this process
     * already see the new value.
     */
    private fun markRoomEndedLocal(rk: String?, reason: String = "local") {
        val room = rk?.trim().orEmpty()
        if (room.isBlank()) return
        try {
            val sp = getSharedPreferences("lk24h_call_sync", MODE_PRIVATE)
            sp.edit().putLong("call_ended_room_$room", System.currentTimeMillis()).apply()
            android.util.Log.d("IncomingCallActivity", "markRoomEndedLocal reason=$reason room=$room")
        } catch (_: Exception) {}
    }

    fun hasMediaPermissions(): Boolean {
        // Voice-only call must succeed without requesting camera at runtime.
        return CallConnectionPolicyR686.permissionsGranted(callType, isMicGranted(), isCameraGranted())
    }

    fun isCameraGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun isMicGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * The mic is always requested when missing; the camera only when the policy says this call
     * type needs it. With nothing missing, the flow goes straight to the server check, otherwise
     * it resumes in onRequestPermissionsResult.
     */
    private fun requestMediaPermissions() {
        val req = mutableListOf<String>()
        if (!isMicGranted()) req += Manifest.permission.RECORD_AUDIO
        if (CallConnectionPolicyR686.needsCamera(callType) && !isCameraGranted()) req += Manifest.permission.CAMERA

        if (req.isEmpty()) {
            requestServerAuthorityThenStart()
        } else {
            ActivityCompat.requestPermissions(this, req.toTypedArray(), RC_MEDIA_PERMISSIONS_INCOMING)
        }
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31, so older releases count it as
     * granted.
     */
    private fun hasBluetoothConnectPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != RC_MEDIA_PERMISSIONS_INCOMING) return

        // Re-reads the actual permission state instead of grantResults, so the outcome follows the
        // same policy as the first check; a denied camera blocks only when the policy needs it.
        val allGranted = hasMediaPermissions()
        android.util.Log.d("IncomingCallActivity", "onRequestPermissionsResult media allGranted=$allGranted")

        if (allGranted) {
            requestServerAuthorityThenStart()
        } else {
            // Clears the guard so accept can be tapped again after the user grants the
            // permissions.
            startingCall = false
            Toast.makeText(
                this,
                "Bạn cần cấp quyền micro để trả lời cuộc gọi thoại; cuộc gọi video cần thêm camera.",
                Toast.LENGTH_LONG
            ).show()
            connectionStatus.value = "Chưa đủ quyền. Bạn có thể cấp quyền rồi thử lại."
        }
    }

    // ✅ Khi nhận ACTION_CALL_ENDED / ACTION_CALL_AUTHORITY_TERMINAL,
    // đóng màn hình cuộc gọi của phòng hiện tại.
    private fun registerCallEndedReceiverIfNeeded() {
        // Registered at most once per instance; both the ringing phase and the in-call phase rely
        // on this.
        if (callEndedReceiver != null) return

        callEndedReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // A terminal broadcast needs a hash and a known state. When this instance has an
                // inbox id, the coordination hash of that id must equal the broadcast hash;
                // without an inbox id, any broadcast that passes the first check closes the
                // screen.
                if (intent?.action == "com.evdatra.app.ACTION_CALL_AUTHORITY_TERMINAL") {
                    val hash = (intent.getStringExtra("terminal_event_hash") ?: "").lowercase()
                    val stateName = (intent.getStringExtra("terminal_state") ?: "").uppercase()
                    if (
                        hash.isBlank() ||
                        stateName !in ImmediateTerminalSignalContractR615A3.STATES
                    ) return
                    val entityHash = inboxEventId
                        .takeIf { it.isNotBlank() }
                        ?.let { OfflineActionQueueStore.coordinationEntityHash(applicationContext, it) }
                        .orEmpty()
                    if (entityHash.isNotBlank() && entityHash != hash) return
                    stopRingtoneHard("authority_terminal_$stateName")
                    try { NotificationManagerCompat.from(this@IncomingCallActivity).cancel(INCOMING_CALL_NOTIFICATION_ID) } catch (_: Exception) {}
                    markInbox(stateName)
                    // During a call the full remote teardown runs; while ringing the activity just
                    // finishes, and the room is not stamped.
                    if (inCallState.value) finishCallUiFromRemote("authority_terminal_$stateName") else finish()
                    return
                }
                // Rooms are compared only when both sides have one, so a broadcast without a room,
                // or an activity without a room, ends the current call.
                val rk = intent?.getStringExtra("room_key") ?: intent?.getStringExtra("room_key") ?: ""
                // Nếu có roomKey và khác roomKey hiện tại -> bỏ qua để tránh cắt nhầm cuộc gọi khác
                if (rk.isNotBlank() && !roomKey.isNullOrBlank() && rk != roomKey) return
                if (inCallState.value) {
                    finishCallUiFromRemote("push_call_end")
                } else {
                    dismissIncomingUi("push_call_end")
                }
            }
        }

        try {
            val filter = IntentFilter("com.evdatra.app.ACTION_CALL_ENDED").apply {
                addAction("com.evdatra.app.ACTION_CALL_AUTHORITY_TERMINAL")
            }
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. If registration
            // fails, the activity goes on without it and relies on the poll.
            ContextCompat.registerReceiver(
                this,
                callEndedReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            android.util.Log.w("IncomingCallActivity", "registerReceiver ACTION_CALL_ENDED failed", e)
        }
    }


    /**
     * Theo dõi trạng thái cuộc gọi khi đang ở màn hình incoming:
     * - Mỗi 2s hỏi server; nếu cuộc gọi đã kết thúc => đóng màn hình incoming.
     * - Hết 60s mà vẫn ở incoming => timeout local và đóng màn hình.
     * - Nếu đã vào call (inCallState) thì không theo dõi.
     */
    private fun startIncomingDismissSync() {
        // Registered before the in-call check so the end broadcast reaches both phases.
        registerCallEndedReceiverIfNeeded()

        if (inCallState.value) return
        if (isRoomRecentlyEnded(roomKey)) {
            dismissIncomingUi("ended_stamp")
            return
        }

        // A second start while a poll job exists is a no-op.
        if (callStatusPollJob == null) {
            // lifecycleScope cancels the job when the activity is destroyed; IO keeps the blocking
            // HTTP call off the main thread.
            callStatusPollJob = lifecycleScope.launch(Dispatchers.IO) {
                val t0 = System.currentTimeMillis()
                // Each pass waits 2 s and then polls, for 60 s in total. That is at most about 30
                // polls, and fewer when requests are slow, since each can take up to 8 s to
                // connect and 8 s to read.
                while (isActive
                    && !inCallState.value
                    && !isFinishing
                    && (System.currentTimeMillis() - t0 < 60_000)
                ) {
                    try {
                        delay(2000)


                        val st = fetchCallStatusByRoomKey()
                        // A null or blank status means unknown and keeps polling; only a
                        // recognised ended status closes the screen.
                        if (!st.isNullOrBlank() && isEndedStatus(st)) {
                            runOnUiThread { dismissIncomingUi("poll_$st") }
                            break
                        }

                    } catch (_: Exception) {
                        // ignore
                    }
                }

                // Hết 60s mà vẫn ở incoming => timeout local
                if (isActive && !inCallState.value && !isFinishing && !isDestroyed) {
                    runOnUiThread {
                        markRoomEndedLocal(roomKey, "timeout_60s")
                        dismissIncomingUi("timeout_60s")
                    }
                }
            }
        }
    }

    /**
     * Entering a call passes false, which stops the poll but keeps the receiver so remote ends
     * still arrive.
     */
    private fun stopIncomingDismissSync(unregisterReceiverToo: Boolean = true) {
        try { callStatusPollJob?.cancel() } catch (_: Exception) {}
        callStatusPollJob = null

        if (unregisterReceiverToo) {
            try { callEndedReceiver?.let { unregisterReceiver(it) } } catch (_: Exception) {}
            callEndedReceiver = null
        }
    }
    /**
     * While ringing this stamps the room, stops the ring, marks the inbox and finishes; during a
     * call it hands over to the remote teardown.
     */
    private fun dismissIncomingUi(src: String) {
        if (isFinishing || isDestroyed) return
        // Nếu đã vào call webview thì kết thúc UI call.
        if (inCallState.value) {
            finishCallUiFromRemote(src)
            return
        }

        markRoomEndedLocal(roomKey, src)

        Log.d("IncomingCallActivity", "dismissIncomingUi src=$src room=$roomKey callId=${callId}")

        // Dừng nhạc chuông (hard-stop)
        stopRingtoneHard("dismiss_incoming")

        // "timeout_60s", "ended_stamp" and "poll_ended" give ENDED; "push_call_end" and
        // "poll_rejected" give DISMISSED, because neither contains "timeout" or "ended".
        val st = if (src.contains("timeout") || src.contains("ended")) "ENDED" else "DISMISSED"
        markInbox(st)

        // Hủy notification (nếu còn)
        try { NotificationManagerCompat.from(this).cancel(INCOMING_CALL_NOTIFICATION_ID) } catch (_: Exception) {}

        finish()
    }

    /**
     * Does not post call_end, since the end came from outside. The stamp made first stops a
     * re-delivered push for this room from ringing again.
     */
    private fun finishCallUiFromRemote(src: String) {
        if (isFinishing || isDestroyed) return
        if (remoteEndHandled) return
        remoteEndHandled = true

        markRoomEndedLocal(roomKey, src)
        Log.d("IncomingCallActivity", "finishCallUiFromRemote src=$src room=$roomKey callId=${callId}")

        // 0) Phát sự kiện JS kết thúc cuộc gọi (nếu web có lắng nghe)
        try {
            // Dispatched before the page is replaced with about:blank, because after that no
            // listener is left to receive it.
            callWebView?.evaluateJavascript(
                "try{window.dispatchEvent(new CustomEvent('lk24h:remote_call_end',{detail:{source:'android_push'}}));}catch(e){}",
                null
            )
        } catch (_: Exception) {}

        // 1) Dừng mọi thứ trong WebView ngay lập tức
        try { callWebView?.stopLoading() } catch (_: Exception) {}
        try { callWebView?.loadUrl("about:blank") } catch (_: Exception) {}

        // 2) Dừng nhạc chuông
        stopRingtoneHard("finish_remote")

        // 3) Cập nhật inbox
        markInbox("ENDED")
        

        // 3.5) Trả audio về chế độ bình thường
        try { resetAudioRouteToNormal() } catch (_: Exception) {}

// 4) Tắt cờ native call đang hoạt động
        try { WebMediaGuard.setNativeCallActive(false) } catch (_: Exception) {}

// 5) Hủy noti đang ongoing nếu có
        try { NotificationManagerCompat.from(this).cancel(INCOMING_CALL_NOTIFICATION_ID) } catch (_: Exception) {}
        try { cancelOngoingCallNotification() } catch (_: Exception) {}

// 5.5) Dừng FGS ongoing
        stopActiveCallForeground()

// 6) Báo user
        Toast.makeText(this, "Cuộc gọi đã kết thúc", Toast.LENGTH_SHORT).show()

// 7) Đóng UI call
        finish()
    }

    /**
     * Locale.ROOT lowercasing makes "Ended" match; any status outside these six, such as
     * "ringing", keeps the call open.
     */
    private fun isEndedStatus(statusRaw: String): Boolean {
        val s = statusRaw.lowercase(Locale.ROOT)
        // Các trạng thái coi như cuộc gọi đã kết thúc
        return s == "ended" || s == "failed" || s == "cancelled" || s == "timeout" || s == "rejected" || s == "missed"
    }

    /**
     * Blocking network call, run only from the IO poll job. It returns null with no room key, an
     * empty body, ok false, no call object or any exception, and an empty string when the call
     * object has no status.
     */
    private fun fetchCallStatusByRoomKey(): String? {
        val rk = roomKey ?: return null
        return try {
            val u = URL("$BASE_URL/api/apicall.php")
            val conn = (u.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")

                // Gắn cookie của WebView để API nhận session đăng nhập
                try {
                    val cookie = CookieManager.getInstance().getCookie(BASE_URL)
                    if (!cookie.isNullOrEmpty()) {
                        setRequestProperty("Cookie", cookie)
                    }
                } catch (_: Exception) {}
            }

            // A linked map keeps the field order, so the body is
            // "action=call_info&room_key=<encoded room>".
            val params = linkedMapOf(
                "action" to "call_info",
                "room_key" to rk
            )
            val body = params.entries.joinToString("&") {
                "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
            }
            conn.outputStream.use { os ->
                BufferedWriter(OutputStreamWriter(os, Charsets.UTF_8)).use {
                    it.write(body)
                    it.flush()
                }
            }

            val resp = try {
                val code = conn.responseCode
                // Non-2xx responses are read from the error stream, so a JSON error body is still
                // parsed and then rejected by the ok check.
                val input = if (code in 200..299) conn.inputStream else conn.errorStream
                try {
                    input?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { r -> r.readText() } }
                } catch (_: Exception) {
                    ""
                } ?: ""
            } finally {
                conn.disconnect()
            }

            if (resp.isBlank()) return null
            val jo = JSONObject(resp)
            if (!jo.optBoolean("ok", false)) return null
            val call = jo.optJSONObject("call") ?: return null
            call.optString("status", "")
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Gửi form tới API qua POST x-www-form-urlencoded.
     * Kèm cookie lấy từ CookieManager để API dùng được session đăng nhập.
     */
    private fun postFormToApi(params: Map<String, String>) {
        Thread {
            try {
                val url = URL("$BASE_URL/api/apicall.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=utf-8"
                    )
                    // Lấy cookie từ WebView
                    try {
                        val cm = android.webkit.CookieManager.getInstance()
                        val cookie = cm.getCookie(BASE_URL)
                        if (!cookie.isNullOrEmpty()) {
                            setRequestProperty("Cookie", cookie)
                        }
                    } catch (ce: Exception) {
                        Log.w("IncomingCallActivity", "Không lấy được cookie", ce)
                    }
                }

                val body = params.entries.joinToString("&") {
                    "${java.net.URLEncoder.encode(it.key, "UTF-8")}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
                }

                conn.outputStream.use { os ->
                    BufferedWriter(OutputStreamWriter(os, Charsets.UTF_8)).use { bw ->
                        bw.write(body)
                        bw.flush()
                    }
                }

                try {
                    val code = conn.responseCode
                    Log.d("IncomingCallActivity", "postFormToApi action=${params["action"]} HTTP $code")
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.e("IncomingCallActivity", "postFormToApi error", e)
            }
        }.start()
    }

    /**
     * Uses "android_" plus ANDROID_ID; if that is blank or the lookup throws, it uses manufacturer
     * and model with spaces replaced, e.g. "Acme" and "X 1" give "android_Acme_X_1".
     */
    private fun stableCallDeviceId(): String {
        return try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)?.trim().orEmpty()
            if (androidId.isNotBlank()) "android_$androidId" else "android_${Build.MANUFACTURER}_${Build.MODEL}".replace(" ", "_")
        } catch (_: Exception) {
            "android_${Build.MANUFACTURER}_${Build.MODEL}".replace(" ", "_")
        }
    }

    private fun callDeviceReleaseOnServer(reason: String) {
        // Skipped without a positive call id; filterValues drops blank fields before posting.
        if (callId <= 0L) return
        val did = callDeviceId.ifBlank { stableCallDeviceId() }
        val fields = linkedMapOf(
            "action" to "call_device_release",
            "call_id" to callId.toString(),
            "device_id" to did,
            "reason" to reason
        )
        postFormToApi(fields.filterValues { it.isNotBlank() })
    }

    /**
     * Needs only the room key; with callId 0 the call_id value is "" and the filter drops it, so
     * just action, room_key and reason are sent.
     */
    private fun callEndOnServer(reason: String) {
        val room = roomKey ?: return
        val fields = linkedMapOf(
            "action" to "call_end",
            "room_key" to room,
            "reason" to reason,
            "call_id" to if (callId > 0L) callId.toString() else ""
        )
        postFormToApi(fields.filterValues { it.isNotBlank() })
    }

    /**
     * A blank meta is dropped from the form rather than sent empty.
     */
    private fun callQualityOnServer(eventKey: String, meta: String = "") {
        if (callId <= 0L) return
        val fields = linkedMapOf(
            "action" to "call_quality_log",
            "call_id" to callId.toString(),
            "event_key" to eventKey,
            "device" to "android_native",
            "meta" to meta
        )
        postFormToApi(fields.filterValues { it.isNotBlank() })
    }

    fun callLifecycleOnServer(state: String, meta: String = "") {
        if (callId <= 0L) return
        val now = System.currentTimeMillis()
        // Tránh spam heartbeat lên server: tối đa một lần mỗi 12 giây.
        if (state == "native_heartbeat" && now - lastLifecycleLogAt < 12_000L) return
        lastLifecycleLogAt = now
        val fields = linkedMapOf(
            "action" to "call_lifecycle_log",
            "call_id" to callId.toString(),
            "state" to state,
            "client_kind" to "app",
            "platform" to "android",
            "device_id" to callDeviceId.ifBlank { stableCallDeviceId() },
            "surface" to "IncomingCallActivity",
            "meta" to meta
        )
        postFormToApi(fields.filterValues { it.isNotBlank() })
    }

    /**
     * While ringing, back declines. During a call, a second press within 2500 ms of the first ends
     * it; otherwise the press only starts the window, shows a hint and re-posts the ongoing
     * notification. The window start is set only by that first press.
     */
    fun handleInCallBackPressed() {
        val now = System.currentTimeMillis()
        callLifecycleOnServer("native_back_pressed", "{\"in_call\":${inCallState.value}}")
        if (!inCallState.value) {
            handleDecline()
            return
        }
        if (now - lastInCallBackPressAt < 2500L) {
            onCallFinishedFromJs()
        } else {
            lastInCallBackPressAt = now
            Toast.makeText(
                this,
                "Nhấn lần nữa để kết thúc cuộc gọi. Cuộc gọi vẫn đang được giữ.",
                Toast.LENGTH_LONG
            ).show()
            showOngoingCallNotification()
        }
    }

    private fun sendAcceptAckIfPossible() {
        // Sent once per instance and only with a positive call id; the payload is posted without
        // blank filtering.
        if (acceptAckSent || callId <= 0L) return
        acceptAckSent = true
        callQualityOnServer("native_accept_ack", "{\"source\":\"IncomingCallActivity\"}")
        val payload = "{\"kind\":\"accept\"}"
        val fields = linkedMapOf(
            "action" to "signal_push",
            "call_id" to callId.toString(),
            "event_type" to "control",
            "payload" to payload
        )
        postFormToApi(fields)
    }

    /**
     * Marks by inbox event when one is known and by call entity otherwise (call id, or room key
     * when the id is not positive). The receipt key has the same form as the OPENED record in
     * applyIntent.
     */
    private fun markInbox(state: String) {
        val entity = if (callId > 0L) callId.toString() else (roomKey ?: "")
        if (inboxEventId.isNotBlank()) {
            NotificationInboxStore.markEvent(this, inboxEventId, state)
        } else {
            NotificationInboxStore.markByEntity(this, "call", entity, state)
        }
        NotificationReceiptStoreB41.record(
            this,
            inboxEventId,
            state,
            "incoming_call",
            entityKey = "incoming_call|${if (callId > 0L) callId else (roomKey ?: "")}"
        )
    }

    /**
     * The ring stops before the busy-call dialog, so the user is not rung while deciding.
     */
    private fun handleAccept() {
        if (startingCall) return
        startingCall = true
        connectionStatus.value = "Đang kết nối…"
        stopRingtoneHard("accept_pressed")
        callQualityOnServer("native_accept_pressed", "{\"call_type\":\"${callType}\"}")

        // Nếu WebMediaGuard còn ghi nhận một cuộc gọi khác đang active,
        // hỏi người dùng trước khi tiếp tục trả lời.
        if (WebMediaGuard.isNativeCallActive()) {
            AlertDialog.Builder(this)
                .setTitle("Đang có cuộc gọi khác")
                .setMessage("Ứng dụng đang ghi nhận một cuộc gọi Yoren khác đang hoạt động.\n\nNếu cuộc gọi đó đã kết thúc nhưng vẫn bị kẹt, hãy thử đóng tất cả màn hình cuộc gọi rồi thử lại.")
                .setPositiveButton("Vẫn trả lời") { _, _ -> continueAcceptFlow() }
                .setNegativeButton("Đóng") { _, _ ->
                    startingCall = false
                    connectionStatus.value = "Cuộc gọi chưa được trả lời."
                }
                .show()
            return
        }

        continueAcceptFlow()
    }

    /**
     * Permissions come first; the server authority is asked only once the needed media permissions
     * are held.
     */
    private fun continueAcceptFlow() {
        if (hasMediaPermissions()) {
            requestServerAuthorityThenStart()
        } else {
            requestMediaPermissions()
        }
    }


    // Before starting the call in this activity, ask the server whether this accept is authorized.
    private fun requestServerAuthorityThenStart() {
        // Tied to lifecycleScope, so the answer is dropped if the activity is destroyed first.
        // Outcomes: a terminal refusal finishes, a non-terminal refusal stays for retry, an ok
        // answer without a URL stays, and an ok answer with a URL starts the call.
        lifecycleScope.launch {
            val result = CallActionAuthorityClientR615A2(this@IncomingCallActivity).accept(callId, roomKey ?: "", inboxEventId)
            if (!result.ok) {
                startingCall = false
                connectionStatus.value = result.message
                if (result.terminal) {
                    stopRingtoneHard("handled_elsewhere")
                    markInbox(result.state.ifBlank { "ENDED" })
                    Toast.makeText(this@IncomingCallActivity, result.message, Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    Toast.makeText(this@IncomingCallActivity, result.message, Toast.LENGTH_LONG).show()
                }
                return@launch
            }
            val authoritativeUrl = result.callUrl.takeIf { it.isNotBlank() }
            if (authoritativeUrl == null) {
                startingCall = false
                connectionStatus.value = "Máy chủ đã nhận cuộc gọi nhưng chưa trả về đường dẫn hợp lệ."
                Toast.makeText(this@IncomingCallActivity, connectionStatus.value, Toast.LENGTH_LONG).show()
                return@launch
            }
            // The server's URL replaces the one taken from the intent or built from the room key.
            resolvedCallUrl = authoritativeUrl
            markInbox("ACCEPTED")
            stopRingtoneHard("accept_authorized")
            NotificationManagerCompat.from(this@IncomingCallActivity).cancel(INCOMING_CALL_NOTIFICATION_ID)
            sendAcceptAckIfPossible()
            startCallInThisActivity()
        }
    }

    /**
     * Outcomes: a non-terminal failure stays for retry. A state of ACCEPTED means the call was
     * answered elsewhere. A terminal failure with another state marks that state and finishes.
     * Success, or a terminal REJECTED, runs the full local reject. For example, an ok result with
     * a blank state counts as REJECTED.
     */
    private fun handleDecline() {
        if (startingCall) return
        startingCall = true
        connectionStatus.value = "Đang từ chối…"
        stopRingtoneHard("decline_pressed")
        // The server must confirm the decline before the local notification is cleared.
        lifecycleScope.launch {
            val result = CallActionAuthorityClientR615A2(this@IncomingCallActivity).reject(callId, roomKey ?: "", inboxEventId)
            if (!result.ok && !result.terminal) {
                startingCall = false
                connectionStatus.value = result.message
                Toast.makeText(this@IncomingCallActivity, result.message, Toast.LENGTH_LONG).show()
                return@launch
            }
            val state = result.state.ifBlank { "REJECTED" }
            if (state == "ACCEPTED") {
                // Cuộc gọi đã được trả lời ở nơi khác.
                stopRingtoneHard("handled_elsewhere")
                markInbox("ACCEPTED")
                Toast.makeText(this@IncomingCallActivity, result.message, Toast.LENGTH_LONG).show()
                finish()
                return@launch
            }
            if (!result.ok && result.terminal && state != "REJECTED") {
                markInbox(state)
                finish()
                return@launch
            }
            // The room is stamped first so a late push for it is ignored; the release is posted
            // only with a positive call id.
            markRoomEndedLocal(roomKey, "rejected")
            callDeviceReleaseOnServer("rejected")
            NotificationManagerCompat.from(this@IncomingCallActivity).cancel(INCOMING_CALL_NOTIFICATION_ID)
            cancelOngoingCallNotification()
            stopActiveCallForeground()
            stopRingtoneHard("decline_authorized")
            markInbox("REJECTED")
            finish()
        }
    }

    // The members below cover starting a call,
    // handling URLs opened inside the call web view, routing and muting audio, and managing the
    // ongoing-call notification and its channel.

    private fun startCallInThisActivity() {
        val callUrl = resolvedCallUrl
        if (callUrl.isNullOrBlank()) {
            startingCall = false
            connectionStatus.value = "Thiếu URL cuộc gọi. Mở lịch sử cuộc gọi để thử kết nối lại."
            Toast.makeText(this, connectionStatus.value, Toast.LENGTH_LONG).show()
            return
        }

        Log.d("IncomingCallActivity", "startCallInThisActivity callId=$callId type=$callType")
        callQualityOnServer("native_start_webview", "{\"call_type\":\"$callType\"}")
        callLifecycleOnServer("native_in_call_started", "{\"call_type\":\"$callType\"}")
        stopRingtoneHard("start_call")
        WebMediaGuard.setNativeCallActive(true)
        // Stops the poll but keeps the receiver, so a remote end broadcast can still close the
        // call.
        stopIncomingDismissSync(false)
        registerCallEndedReceiverIfNeeded()

        // Flipping inCallState makes the composition swap in the WebView screen, which loads
        // resolvedCallUrl.
        inCallState.value = true; connectionStatus.value = "Đang thiết lập cuộc gọi…"
        showOngoingCallNotification()
    }

    /**
     * Navigation an toàn trong WebView cuộc gọi:
     * - Chỉ cho tải nội dung trong domain tin cậy.
     * - Link ngoài domain tin cậy → mở trình duyệt hệ thống, KHÔNG mở WebView ngầm.
     * - mailto/tel/zalo → mở app hệ điều hành.
     */
    internal fun handleCallWebViewUrl(uri: Uri): Boolean {
        return when ((uri.scheme ?: "").lowercase(Locale.ROOT)) {
            "http", "https" -> {
                val host = uri.host?.lowercase(Locale.ROOT)
                if (TrustedWebOrigin.isTrustedWebOrigin(uri.scheme, host, uri.port)) {
                    false
                } else {
                    val external = TransportSecurityPolicy.externalBrowserHttps(uri.toString()) ?: return true
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(external)))
                    }.onFailure {
                        Log.w("IncomingCallActivity", "Không mở được link ngoài HTTPS", it)
                    }.isSuccess
                }
            }
            "mailto", "tel", "zalo" -> {
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }.onFailure {
                    if (uri.scheme.equals("zalo", ignoreCase = true)) {
                        Toast.makeText(this, "Không tìm thấy Zalo", Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }
            else -> true
        }
    }

    /**
     * The flag makes repeated calls harmless. With volume 5, muting saves 5 and sets 0, and
     * unmuting restores 5. A saved 0, or nothing saved, restores 1, because the restore is clamped
     * to 1..max.
     */
    private fun setOutputMuteLocal(muted: Boolean) {
        // "Cắt tiếng" ở mức hệ thống: hạ âm lượng STREAM_VOICE_CALL về 0 khi cắt loa, trả lại mức cũ khi bật lại.
        try {
            val am = audioManager
            val stream = AudioManager.STREAM_VOICE_CALL
            if (muted) {
                if (!outputMutedLocal) {
                    prevVoiceCallVolume = am.getStreamVolume(stream)
                    am.setStreamVolume(stream, 0, 0)
                    outputMutedLocal = true
                    Log.d("IncomingCallActivity", "setOutputMuteLocal: ON prevVol=$prevVoiceCallVolume")
                }
            } else {
                if (outputMutedLocal) {
                    val max = am.getStreamMaxVolume(stream)
                    val restore = (prevVoiceCallVolume ?: 1).coerceIn(1, max)
                    am.setStreamVolume(stream, restore, 0)
                    outputMutedLocal = false
                    Log.d("IncomingCallActivity", "setOutputMuteLocal: OFF restoreVol=$restore")
                }
            }
        } catch (e: Exception) {
            Log.w("IncomingCallActivity", "setOutputMuteLocal error: ${e.message}")
        }
    }
    /**
     * Unmutes before clearing the saved volume; in the other order the restore would fall back to
     * 1. Then it returns to normal mode with the speaker and SCO off.
     */
    private fun resetAudioRouteToNormal() {
        try {
            val am = audioManager
            // Trả lại âm lượng cuộc gọi & bỏ cờ cắt tiếng.
            setOutputMuteLocal(false)
            prevVoiceCallVolume = null
            if (am.mode != AudioManager.MODE_NORMAL) am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
            if (am.isBluetoothScoOn) { try { am.stopBluetoothSco() } catch (_: Exception) {} ; am.isBluetoothScoOn = false }
            Log.d("IncomingCallActivity", "resetAudioRouteToNormal mode=${am.mode} speaker=${am.isSpeakerphoneOn} btSco=${am.isBluetoothScoOn}")
        } catch (e: Exception) {
            Log.w("IncomingCallActivity", "resetAudioRouteToNormal error: ${e.message}")
        }
    }

    /**
     * Entry point for the page bridge; nothing is sent while callId is not positive.
     */
    fun logCallQualityFromJs(eventKey: String, meta: String = "") {
        callQualityOnServer(eventKey, meta)
    }

    fun setAudioRouteFromJs(modeRaw: String?) {
        // Chế độ: 'speaker' | 'bluetooth' | 'mute'; giá trị khác → loa trong (tắt loa ngoài và SCO).
        val m = (modeRaw ?: "speaker").lowercase(Locale.ROOT)
        try {
            val am = audioManager
            // Communication mode is set first so the speaker and SCO changes below apply to the
            // call stream.
            if (am.mode != AudioManager.MODE_IN_COMMUNICATION) am.mode = AudioManager.MODE_IN_COMMUNICATION
            when (m) {
                "speaker" -> {
                    setOutputMuteLocal(false)
                    am.isSpeakerphoneOn = true
                    if (am.isBluetoothScoOn) { try { am.stopBluetoothSco() } catch (_: Exception) {} ; am.isBluetoothScoOn = false }
                }
                "mute" -> {
                    setOutputMuteLocal(true)
                    am.isSpeakerphoneOn = false
                    if (am.isBluetoothScoOn) { try { am.stopBluetoothSco() } catch (_: Exception) {} ; am.isBluetoothScoOn = false }
                }
                "bluetooth" -> {
                    setOutputMuteLocal(false)
                    // Bắt buộc check quyền trước Bluetooth SCO.
                    if (!hasBluetoothConnectPermission()) {
                        Toast.makeText(this, "Chưa có quyền Bluetooth để dùng tai nghe/Bluetooth.", Toast.LENGTH_SHORT).show()
                        // Without the permission the route falls back to the earpiece, with
                        // speaker and SCO off.
                        am.isSpeakerphoneOn = false
                        if (am.isBluetoothScoOn) { try { am.stopBluetoothSco() } catch (_: Exception) {} ; am.isBluetoothScoOn = false }
                    } else {
                        am.isSpeakerphoneOn = false
                        try {
                            // SCO is started only when it is not already on; a refusal is logged
                            // and the route stays earpiece.
                            if (!am.isBluetoothScoOn) {
                                am.startBluetoothSco()
                                am.isBluetoothScoOn = true
                            }
                        } catch (se: SecurityException) {
                            Log.w("IncomingCallActivity", "Không đủ quyền bật Bluetooth SCO: ${se.message}")
                        } catch (e: Exception) {
                            Log.w("IncomingCallActivity", "Lỗi bật Bluetooth SCO: ${e.message}")
                        }
                    }
                }
                else -> {
                    setOutputMuteLocal(false)
                    am.isSpeakerphoneOn = false
                    if (am.isBluetoothScoOn) { try { am.stopBluetoothSco() } catch (_: Exception) {} ; am.isBluetoothScoOn = false }
                }
            }
            Log.d("IncomingCallActivity", "setAudioRouteFromJs mode=$m speaker=${am.isSpeakerphoneOn} btSco=${am.isBluetoothScoOn} muted=$outputMutedLocal")
        } catch (e: Exception) {
            Log.e("IncomingCallActivity", "setAudioRouteFromJs error", e)
        }
    }

    /**
     * Used by the page's end button and by the double back press. Server end and release are
     * posted only when no remote end was handled; the local cleanup always runs.
     */
    fun onCallFinishedFromJs() {
        Log.d("IncomingCallActivity", "onCallFinishedFromJs -> call_end server, cleanup & finish")

        // Chỉ notify server nếu remote chưa báo kết thúc trước.
        if (!remoteEndHandled) {
            markRoomEndedLocal(roomKey, "local_finished")
            callDeviceReleaseOnServer(reason = "normal")
            callEndOnServer(reason = "normal")
        }

        stopRingtoneHard("js_finished")
        resetAudioRouteToNormal()
        WebMediaGuard.setNativeCallActive(false)
        cancelOngoingCallNotification()
        stopActiveCallForeground()
        finish()
    }

    private fun showOngoingCallNotification() {
        // Ưu tiên foreground service qua B43; nếu không bắt đầu được thì tự hiện notification.
        val started = ActiveSessionForegroundControllerB43.beginCall(
            this,
            activeCallSessionId(),
            displayName.ifBlank { "Cuộc gọi Yoren" },
            resolvedCallUrl.orEmpty(),
            callType.equals("video", true)
        )
        if (started) return

        // From API 33 a notification needs POST_NOTIFICATIONS; without it the fallback is skipped
        // and nothing is shown.
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                Log.w("IncomingCallActivity", "POST_NOTIFICATIONS not granted -> skip ongoing call notification")
                return
            }
        }

        createOngoingCallChannelIfNeeded()

        // resume_in_call makes a reopened instance go straight back into the WebView, and
        // CLEAR_TOP routes the tap to the existing instance through onNewIntent. The inbox id and
        // sound flags are not carried, so a reopened instance marks its inbox by entity.
        val openIntent = Intent(this, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("room_key", roomKey)
            putExtra("call_url", resolvedCallUrl)
            putExtra("call_id", callId)
            putExtra("call_type", callType)
            putExtra("store_name", storeName)
            putExtra("caller_name", callerName)
            putExtra("peer_name", peerName)
            putExtra("direction", direction)
            putExtra("device_id", callDeviceId.ifBlank { stableCallDeviceId() })
            // ✅ Khi user mở lại từ notification, app phải mở đúng màn cuộc gọi đang diễn ra.
            putExtra("resume_in_call", true)
        }

        val pendingUpdateCurrentFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        // Same order of preference as activeCallSessionId: call id, room key, URL, device id.
        val pendingEventKey = (if (callId > 0L) callId else null)?.toString()
            ?: roomKey?.takeIf { it.isNotBlank() }
            ?: resolvedCallUrl?.takeIf { it.isNotBlank() }
            ?: callDeviceId.ifBlank { stableCallDeviceId() }
        val pendingIntent = PendingIntentActionIntegrityB30.activity(
            this,
            pendingEventKey,
            "ongoing_call_open",
            openIntent
        )

        // callType is already lowercased in applyIntent, so an exact "video" match works.
        val title = if (callType == "video") "Cuộc gọi video đang diễn ra" else "Cuộc gọi đang diễn ra"
        val text = (displayName.ifBlank { "Yoren" }) + " • chạm để quay lại màn hình gọi"

        val builder = NotificationCompat.Builder(this, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_yoren_notification_r1)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pendingIntent)
        val notification = builder.applyLockscreenPrivacy(this, CHANNEL_ONGOING).build()

        try {
            // Posting with the same id replaces the earlier notice, and setOnlyAlertOnce keeps
            // repeated posts from onResume and back presses from alerting again.
            NotificationManagerCompat.from(this).notify(NM_ONGOING_ID, notification)
        } catch (se: SecurityException) {
            Log.e("IncomingCallActivity", "SecurityException ongoing call notification", se)
        } catch (e: Exception) {
            Log.e("IncomingCallActivity", "showOngoingCallNotification error", e)
        }
    }

    private fun cancelOngoingCallNotification() {
        try { NotificationManagerCompat.from(this).cancel(NM_ONGOING_ID) } catch (_: Exception) {}
    }

    /**
     * Created once. Low importance with no sound keeps the notice silent, and VISIBILITY_PRIVATE
     * hides its text on a secure lock screen.
     */
    private fun createOngoingCallChannelIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ONGOING,
                    "Cuộc gọi đang diễn ra Yoren",
                    NotificationManager.IMPORTANCE_LOW
                )
                ch.description = "Thông báo trạng thái cuộc gọi đang diễn ra"
                ch.setSound(null, null)
                ch.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                nm.createNotificationChannel(ch)
            }
        }
    }

    // Draws the incoming call screen: the caller's avatar and name, the call type line,
    // and the accept and decline controls.
    @Composable
    private fun IncomingCallScreen(
        displayName: String,
        secondaryLine: String,
        callType: String,
        status: String,
        busy: Boolean,
        onAccept: () -> Unit,
        onDecline: () -> Unit
    ) {
        // Back declines while ringing; it is disabled while an accept or decline is in progress.
        BackHandler(enabled = !busy) { onDecline() }

        val isVideo = callType.lowercase() == "video"
        // A blank label shows "Người gọi"; the initials below are taken from this cleaned name.
        val cleanName = displayName.ifBlank { "Người gọi" }.trim()
        // First letters of up to two words of the name, or "Y" when there are none.
        val initials = cleanName.split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
            .ifBlank { "Y" }

        // SpaceBetween pushes the caller block to the top and the status and buttons to the
        // bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF111827),
                            Color(0xFF172554),
                            Color(0xFF0F172A)
                        )
                    )
                )
                .padding(horizontal = 28.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (isVideo) "CUỘC GỌI VIDEO ĐẾN" else "CUỘC GỌI ĐẾN",
                    color = Color(0xFFBFDBFE),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold
                )

                Spacer(Modifier.height(34.dp))

                Box(
                    modifier = Modifier
                        .size(132.dp)
                        .shadow(18.dp, CircleShape)
                        .background(Color(0xFFF8FAFC), CircleShape)
                        .border(3.dp, Color(0xFF60A5FA), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = initials,
                        color = Color(0xFF1D4ED8),
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                Spacer(Modifier.height(24.dp))
                Text(
                    text = cleanName,
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // Hidden when blank or an em dash, which is treated as no value.
                if (secondaryLine.isNotBlank() && secondaryLine != "—") {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = secondaryLine,
                        color = Color(0xFFCBD5E1),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Spacer(Modifier.height(14.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFF93C5FD)
                    )
                    Text(
                        text = if (isVideo) "Video Yoren • Camera & Micro" else "Thoại Yoren • Micro",
                        color = Color(0xFFBFDBFE),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Chuông sẽ dừng ngay khi bạn nhận hoặc từ chối cuộc gọi.",
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp
                )

                // Shows connectionStatus, such as the connecting or missing-permission messages.
                if (status.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = status,
                        color = Color(0xFFBFDBFE),
                        fontSize = 14.sp
                    )
                }

                Spacer(Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(84.dp)
                                .background(Color(0xFFDC2626), CircleShape)
                                .clickable(enabled = !busy, onClick = onDecline),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Filled.CallEnd,
                                contentDescription = "Từ chối",
                                modifier = Modifier.size(34.dp),
                                tint = Color.White
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "Từ chối",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(84.dp)
                                .background(Color(0xFF16A34A), CircleShape)
                                .clickable(enabled = !busy, onClick = onAccept),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                                contentDescription = "Nghe máy",
                                modifier = Modifier.size(34.dp),
                                tint = Color.White
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "Nghe máy",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                Text(
                    text = "Yoren incoming call",
                    color = Color(0xFF64748B),
                    fontSize = 11.sp
                )
            }
        }
    }

    @Composable
    private fun CallWebViewScreen(url: String, activity: IncomingCallActivity) {
        // Always enabled during a call, so every back press goes through the double-press logic.
        BackHandler(enabled = true) {
            activity.handleInCallBackPressed()
        }

        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).also { wv ->
                    callWebView = wv
                    try {
                        wv.setLayerType(android.view.View.LAYER_TYPE_NONE, null)
                        wv.setBackgroundColor(android.graphics.Color.BLACK)
                    } catch (_: Exception) {
                    }

                    val settings = wv.settings
                    // The call page needs JavaScript and DOM storage. File and content access are
                    // off, mixed content is refused, media may autoplay without a user gesture so
                    // call audio starts, and scripts cannot open windows.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    settings.setSupportZoom(false)
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.allowFileAccessFromFileURLs = false
                    settings.allowUniversalAccessFromFileURLs = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        settings.safeBrowsingEnabled = true
                    }
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    val defaultUa = settings.userAgentString.orEmpty()
                    // Appends a marker to the default user agent so the server and page can tell
                    // the app's call view apart from a browser.
                    settings.userAgentString = "$defaultUa LKAppAndroidCall/1.0"

                    try {
                        val cookieManager = android.webkit.CookieManager.getInstance()
                        // Cookies are accepted so the page session lands in CookieManager, where
                        // the form posts read it for BASE_URL; third-party cookies stay off.
                        cookieManager.setAcceptCookie(true)
                        cookieManager.setAcceptThirdPartyCookies(wv, false)
                    } catch (_: Throwable) {
                        // Cookie policy is optional hardening only.
                    }

                    // The call bridges are exposed only while the top-level URL path is /call.php.
                    val androidCallBridge = IncomingAndroidCallBridge(activity)
                    // One bridge object is exposed under two names. The predicate matches only the
                    // exact path "/call.php": "…/call.php?room=x" matches, "/call.php/" does not,
                    // and a parse failure counts as no match.
                    val scriptController = PrivilegedWebBridgeControllerB47(
                        activity,
                        linkedMapOf(
                            "AndroidCallBridge" to androidCallBridge,
                            "LKCallBridge" to androidCallBridge,
                            "LKMediaGuard" to WebMediaGuard.bridgeObjectB47()
                        ),
                        { candidate: String? ->
                            runCatching {
                                Uri.parse(candidate ?: "").path == "/call.php"
                            }.getOrDefault(false)
                        }
                    )
                    // Sets bridge exposure for the first URL before it loads; later navigations
                    // are handled through the client that receives scriptController.
                    scriptController.updateForTopLevelUrl(wv, url)

                    wv.webChromeClient = CallWebChromeClient(this@IncomingCallActivity, activity)
                    wv.webViewClient = CallWebViewClient(
                        activity,
                        scriptController,
                        this@IncomingCallActivity
                    )
                    wv.loadUrl(url)
                }
            }
        )
    }
}
