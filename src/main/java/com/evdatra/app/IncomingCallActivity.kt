package com.evdatra.app

import android.content.BroadcastReceiver
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.evdatra.app.ui.theme.EvdatraTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class IncomingCallActivity : ComponentActivity() {

    companion object {
        /**
         * A getter rather than a stored value, so every access reads the current
         * AppConfig.BASE_URL instead of a copy taken when the class loads.
         */
        private val BASE_URL: String get() = AppConfig.BASE_URL

        const val ACTION_AUTHORITY_TERMINAL = "com.evdatra.app.ACTION_CALL_AUTHORITY_TERMINAL"
        const val ACTION_CALL_ENDED = "com.evdatra.app.ACTION_CALL_ENDED"
        /**
         * 180000 ms is 3 minutes.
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
        private const val INCOMING_CALL_NOTIFICATION_ID = 1001
        private const val ONGOING_CALL_NOTIFICATION_ID = 1002
        private const val PREFS_CALL_SYNC = "lk24h_call_sync"
        private const val PREF_CALL_ENDED_PREFIX = "call_ended_room_"
        private const val RC_MEDIA_PERMISSIONS_INCOMING = 1202
        private const val TAG = "IncomingCallActivity"
    }

    private var roomKey: String? = null
    private var callId: Long = 0
    private var callerName: String? = null
    private var peerName: String? = null
    private var storeName: String? = null
    private var direction: String? = null
    private var callUrl: String? = null
    private var resolvedCallUrl: String? = null
    private var startingCall: Boolean = false
    private var inboxEventId: String = ""
    private var callType: String = "audio"
    private var callDeviceId: String = ""
    private var allowIncomingSound: Boolean = false
    private var allowIncomingVibration: Boolean = false
    private var serviceManagesIncomingSound: Boolean = false
    private var callWebView: WebView? = null
    internal val connectionStatus: MutableState<String> = mutableStateOf("")
    private val inCallState: MutableState<Boolean> = mutableStateOf(false)
    private var remoteEndHandled: Boolean = false
    private var callEndedReceiver: BroadcastReceiver? = null
    private var callStatusPollJob: Job? = null
    private var lastInCallBackPressAt: Long = 0
    private var lastLifecycleLogAt: Long = 0
    private var outputMutedLocal: Boolean = false
    private var prevVoiceCallVolume: Int? = null
    /**
     * Lazy because getSystemService needs an attached context, which a property initialiser would
     * run before.
     */
    private val audioManager by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
    private var displayName = "Yoren"
    private var secondaryLineUi = "Yoren"
    private var acceptAckSent: Boolean = false
    private var coordinatorEventKey: String = ""

    /**
     * Fallback order is callId when positive, then a non-blank roomKey, then a non-blank resolved
     * URL, then the device id. For example, callId 0 with a blank roomKey gives the resolved URL.
     */
    private fun activeCallSessionId(): String =
        callId.takeIf { it > 0 }?.toString()
            ?: roomKey?.takeIf { it.isNotBlank() }
            ?: resolvedCallUrl?.takeIf { it.isNotBlank() }
            ?: callDeviceId.ifBlank { stableCallDeviceId() }

    private fun stopActiveCallForeground() {
        ActiveSessionForegroundControllerB43.endKind(this, ActiveSessionForegroundContractB43.Kind.CALL)
    }

    /**
     * The local ringtone stop runs synchronously and its failure is ignored. The service stop is
     * only launched, so the log line does not mean it has finished.
     */
    private fun stopRingtoneHard(reason: String) {
        try {
            CallRingtoneManager.stop()
        } catch (_: Exception) {}
        lifecycleScope.launch {
            CallForegroundService.stopRingtone(this@IncomingCallActivity)
        }
        Log.d(TAG, "stopRingtoneHard reason=$reason room=$roomKey callId=$callId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        // FLAG_DISMISS_KEYGUARD is added here on every API level, not only in the pre-O_MR1
        // branch.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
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
        // applyIntent must run first, because the checks below read roomKey and resolvedCallUrl
        // that it fills in.
        applyIntent(intent)
        // An ended room is checked before missing info, so a stale launch finishes silently
        // without the toast.
        if (isRoomRecentlyEnded(roomKey)) {
            Log.d(TAG, "Room ended recently -> auto finish incoming UI room=$roomKey")
            stopRingtoneHard("recently_ended_on_create")
            try {
                // 1001 is INCOMING_CALL_NOTIFICATION_ID.
                NotificationManagerCompat.from(this).cancel(1001)
            } catch (_: Exception) {}
            finish()
            return
        }
        if (roomKey.isNullOrEmpty() && resolvedCallUrl.isNullOrEmpty()) {
            Toast.makeText(this, "Thiếu thông tin cuộc gọi", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // When another call surface holds the claim, this launch stops ringing and closes without
        // showing UI.
        if (!claimIncomingSurface(intent)) {
            stopRingtoneHard("r677_deferred")
            finish()
            return
        }
        val action = intent.getStringExtra("action") ?: ""
        val resume = intent.getBooleanExtra(EXTRA_RESUME_IN_CALL, false)
        val startDirect = intent.getBooleanExtra(EXTRA_START_DIRECT_IN_WEBVIEW, false)
        val isOneShot = action == "accept"
        Log.d(TAG, "onCreate roomKey=$roomKey callId=$callId caller=$callerName peer=$peerName store=$storeName dir=$direction type=$callType action=$action resume=$resume startDirect=$startDirect")
        // Reject returns before setContent, so no call screen is ever composed for it.
        if (action == "reject") { handleDecline(); return }
        // Accept takes priority. Resume and start-direct both open the call in this activity,
        // while a plain launch just shows the ringing screen.
        if (isOneShot) { handleAccept() } else if (resume || startDirect) { startCallInThisActivity() }
        setContent {
            EvdatraTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Recomposes when inCallState changes, swapping the ringing screen for the
                    // call WebView.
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
                        // A null resolved URL is passed as an empty string.
                        CallWebViewScreen(url = resolvedCallUrl ?: "", activity = this)
                    }
                }
            }
        }
        startIncomingDismissSync()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The claim is checked before setIntent and applyIntent, so a competing call cannot
        // overwrite the current call's fields.
        if (!claimIncomingSurface(intent)) {
            Log.d(TAG, "R677 defer competing call while another call surface is active")
            return
        }
        setIntent(intent)
        applyIntent(intent)
        // Unlike onCreate, there is no missing-info check here, so an intent without a room keeps
        // the previous values.
        if (isRoomRecentlyEnded(roomKey)) {
            Log.d(TAG, "onNewIntent: room ended recently -> finish")
            stopRingtoneHard("recently_ended_on_new_intent")
            try {
                NotificationManagerCompat.from(this).cancel(1001)
            } catch (_: Exception) {}
            finish()
            return
        }
        val action = intent.getStringExtra("action") ?: ""
        val resume = intent.getBooleanExtra(EXTRA_RESUME_IN_CALL, false)
        val startDirect = intent.getBooleanExtra(EXTRA_START_DIRECT_IN_WEBVIEW, false)
        Log.d(TAG, "onNewIntent action=$action resume=$resume startDirect=$startDirect room=$roomKey callId=$callId")
        when {
            action == "reject" -> handleDecline()
            action == "accept" -> handleAccept()
            resume || startDirect -> startCallInThisActivity()
        }
    }

    override fun onStart() {
        super.onStart()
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
        // Re-asserts the native-call flag and ongoing notification each time an active call
        // returns to the foreground.
        if (inCallState.value) {
            WebMediaGuard.setNativeCallActive(true)
            showOngoingCallNotification()
        }
    }

    override fun onPause() {
        // Reported before super.onPause so the event is sent while the activity is still in its
        // resumed state.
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
}
