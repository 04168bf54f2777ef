package com.evdatra.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// This file shows part 2 of 7 of the IncomingCallActivity class. It covers teardown in onDestroy,
// claiming the incoming surface, reading the launch intent, room-ended bookkeeping,
// media permission handling and the call-ended broadcast receiver.
// Members used here that are declared in other parts:
// private fun stopActiveCallForeground()
// private fun stopRingtoneHard(reason: String)
// private fun stopIncomingDismissSync() (one optional parameter)
// private fun dismissIncomingUi(src: String)
// private fun finishCallUiFromRemote(src: String)
// private fun stableCallDeviceId(): String
// private fun markInbox(state: String)
// private fun requestServerAuthorityThenStart()
// private fun resetAudioRouteToNormal()
// private fun cancelOngoingCallNotification()
// companion object (BASE_URL)
class IncomingCallActivity : ComponentActivity() {

    private var startingCall = false
    private var roomKey: String? = null

    private var callUrl: String? = null
    private var resolvedCallUrl: String? = null
    private var callId: Long = 0L

    private var callType = "audio"

    private var storeName: String? = null
    private var direction: String? = null
    private var callDeviceId: String = ""

    // Sound/vibration flags passed in the launch Intent.
    private var allowIncomingSound = false
    private var allowIncomingVibration = false
    private var serviceManagesIncomingSound = false

    private var peerName: String? = null

    private var callerName: String? = null
    private var displayName: String = "Yoren"
    private var secondaryLineUi: String = "Yoren"

    private var inboxEventId: String = ""
    private var coordinatorEventKey: String = ""

    // ✅ Call ended receiver
    private var callEndedReceiver: BroadcastReceiver? = null

    // ✅ Đồng bộ trạng thái hiển thị connect/reconnect.
    private val connectionStatus = mutableStateOf("")

    // ✅ biết đã chuyển sang màn gọi chưa
    private val inCallState = mutableStateOf(false)

    // WebView call holder
    private var callWebView: WebView? = null

    override fun onDestroy() {
        // Always silence incoming first.
        stopRingtoneHard("destroy")
        resetAudioRouteToNormal()
        WebMediaGuard.setNativeCallActive(false)
        cancelOngoingCallNotification()

        // isFinishing is false when the activity is recreated for a configuration change, so the
        // call foreground is kept then.
        if (isFinishing) stopActiveCallForeground()

        try {
            callWebView?.apply {
                try { stopLoading() } catch (_: Exception) {}
                // Each WebView step has its own try, so one failure does not skip the rest.
                try { loadUrl("about:blank") } catch (_: Exception) {}
                try {
                    clearHistory()
                    removeAllViews()
                    destroy()
                } catch (_: Exception) {}
            }
        } finally {
            // The reference is cleared even if teardown throws.
            callWebView = null
        }

        stopIncomingDismissSync()
        // Releases only when really finishing (not a configuration-change recreate) and only if
        // this instance won the claim.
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

    private fun claimIncomingSurface(source: Intent): Boolean {
        val coordinatorKey = IncomingEventCoordinatorR677.keyFromIntent(IncomingEventKindR677.CALL, source)
        val claim = IncomingEventCoordinatorR677.claimSurface(
            applicationContext,
            IncomingEventKindR677.CALL,
            coordinatorKey
        )
        // The key is kept only on success, so onDestroy never releases a surface another instance
        // holds.
        if (claim.allowed) coordinatorEventKey = coordinatorKey
        return claim.allowed
    }

    private fun applyIntent(intent: Intent) {
        roomKey = intent.getStringExtra("room_key")

        inboxEventId = intent.getStringExtra("lk24h_inbox_event_id") ?: ""
        callUrl = intent.getStringExtra("call_url")
        callId = intent.getLongExtra("call_id", 0L)
        // Prefers the call id, so callId 42 gives "incoming_call|42". Otherwise room "abc" gives
        // "incoming_call|abc", and with neither set it is "incoming_call|".
        val callKey = if (callId > 0L) "incoming_call|$callId" else "incoming_call|${roomKey.orEmpty()}"
        NotificationReceiptStoreB41.record(this, inboxEventId, "OPENED", "incoming_call", receiptId = callKey)
        IncomingDiagnosticsStoreR678.recordSurfaceDisplayed(this, inboxEventId, "incoming_call")

        callType = (intent.getStringExtra("call_type") ?: "audio").lowercase()

        storeName = intent.getStringExtra("store_name")
        direction = (intent.getStringExtra("direction")
            ?: intent.getStringExtra("direction"))?.lowercase()
        // A missing or whitespace-only extra falls back to stableCallDeviceId().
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
            // The room key is URL-encoded, so "a b" becomes "room=a%20b".
            if (!rk.isNullOrEmpty()) callUrl = "$BASE_URL/call.php?room=" + Uri.encode(rk)
        }
        resolvedCallUrl = callUrl

        // ✅ tính tên hiển thị 1 lần cho nhất quán
        val caller2 = callerName?.trim().orEmpty()
        val store = storeName?.trim().orEmpty()
        val peer = peerName?.trim().orEmpty()

        // A non-blank peer name wins. Then direction chooses store or caller, and otherwise the
        // first non-blank of caller, then store.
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

        // Shows whichever of store or caller is not the display name. With store "S", caller "C"
        // and direction store_to_user, the display is "S" and this line is "C".
        secondaryLineUi =
            if (displayName == store && caller2.isNotBlank()) caller2
            else if (displayName == caller2 && store.isNotBlank()) store
            else if (store.isNotBlank()) store
            else if (caller2.isNotBlank()) caller2
            else "Yoren"
    }

    internal fun mayStartIncomingRingtoneFromWebView(): Boolean {
        // Rings from the WebView only when sound is allowed, the service is not handling sound,
        // the call is not yet in progress and the activity is not finishing.
        return allowIncomingSound && !serviceManagesIncomingSound && !inCallState.value && !isFinishing
    }

    internal fun incomingVibrationAllowed(): Boolean = allowIncomingVibration

    private fun isRoomRecentlyEnded(rk: String?): Boolean {
        val room = rk?.trim().orEmpty()
        if (room.isBlank()) return false
        return try {
            val sp = getSharedPreferences("lk24h_call_sync", MODE_PRIVATE)
            val ts = sp.getLong("call_ended_room_$room", 0L)
            // A room counts as recently ended only when a timestamp was stored and is at most
            // 180,000 ms (3 minutes) old. If it was stored at t, a check at t+179,999 ms gives
            // true and one at t+180,001 ms gives false. A missing key reads as 0 and gives false.
            ts > 0L && (System.currentTimeMillis() - ts) <= 180_000L
        } catch (_: Exception) {
            false
        }
    }

    private fun markRoomEndedLocal(rk: String?, reason: String = "local") {
        val room = rk?.trim().orEmpty()
        if (room.isBlank()) return
        try {
            val sp = getSharedPreferences("lk24h_call_sync", MODE_PRIVATE)
            // Writes the same per-room key that isRoomRecentlyEnded reads from this preferences
            // file. A blank room returns early, so no entry is ever written under an empty room
            // name.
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

    private fun requestMediaPermissions() {
        val req = mutableListOf<String>()
        if (!isMicGranted()) req += Manifest.permission.RECORD_AUDIO
        // The microphone is always required. The camera is required only when the policy says this
        // call type needs it.
        if (CallConnectionPolicyR686.needsCamera(callType) && !isCameraGranted()) req += Manifest.permission.CAMERA

        if (req.isEmpty()) {
            requestServerAuthorityThenStart()
        } else {
            ActivityCompat.requestPermissions(this, req.toTypedArray(), 1202)
        }
    }

    private fun hasBluetoothConnectPermission(): Boolean {
        // Before Android 12 (S) there is no runtime BLUETOOTH_CONNECT permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 1202) return

        // Re-checks through the call-type policy rather than grantResults, so a voice call
        // proceeds with the camera denied.
        val allGranted = hasMediaPermissions()
        android.util.Log.d("IncomingCallActivity", "onRequestPermissionsResult media allGranted=$allGranted")

        if (allGranted) {
            requestServerAuthorityThenStart()
        } else {
            // Clearing this lets the user try answering again after granting.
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
        // Prevents a second receiver from being registered for the same activity.
        if (callEndedReceiver != null) return

        callEndedReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action == "com.evdatra.app.ACTION_CALL_AUTHORITY_TERMINAL") {
                    val hash = (intent.getStringExtra("terminal_event_hash") ?: "").lowercase()
                    val stateName = (intent.getStringExtra("terminal_state") ?: "").uppercase()
                    // Signals without a hash, or with a state outside the contract's set, are
                    // dropped before the ringtone or notification is touched.
                    if (
                        hash.isBlank() ||
                        stateName !in ImmediateTerminalSignalContractR615A3.STATES
                    ) return
                    val entityHash = inboxEventId
                        .takeIf { it.isNotBlank() }
                        ?.let { OfflineActionQueueStore.coordinationEntityHash(applicationContext, it) }
                        .orEmpty()
                    // When this screen has an inbox event id, the broadcast hash must match its
                    // coordination hash, and any other hash is ignored. With no inbox id, every
                    // valid terminal signal closes the screen.
                    if (entityHash.isNotBlank() && entityHash != hash) return
                    stopRingtoneHard("authority_terminal_$stateName")
                    try { NotificationManagerCompat.from(this@IncomingCallActivity).cancel(1001) } catch (_: Exception) {}
                    markInbox(stateName)
                    // Once the call screen is active, teardown goes through
                    // finishCallUiFromRemote. Before that, finishing the activity is enough.
                    if (inCallState.value) finishCallUiFromRemote("authority_terminal_$stateName") else finish()
                    return
                }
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
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to this
            // receiver.
            ContextCompat.registerReceiver(
                this,
                callEndedReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            // A failed registration is only logged, and this screen then never reacts to end
            // broadcasts.
            android.util.Log.w("IncomingCallActivity", "registerReceiver ACTION_CALL_ENDED failed", e)
        }
    }

}
