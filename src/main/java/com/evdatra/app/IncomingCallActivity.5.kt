package com.evdatra.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Locale

// This file holds one section of the IncomingCallActivity class. It covers starting a call,
// handling URLs opened inside the call web view, routing and muting audio, and managing the
// ongoing-call notification and its channel. The members listed below are declared in other sections:
//   private fun getAudioManager(): AudioManager
//   private fun activeCallSessionId(): String
//   private fun stopActiveCallForeground()
//   private fun stopRingtoneHard(reason: String)
//   private fun markRoomEndedLocal(rk: String?, reason: String)
//   private fun hasBluetoothConnectPermission(): Boolean
//   private fun registerCallEndedReceiverIfNeeded()
//   private fun stopIncomingDismissSync(unregisterReceiverToo: Boolean)
//   private fun stableCallDeviceId(): String
//   private fun callDeviceReleaseOnServer(reason: String)
//   private fun callEndOnServer(reason: String)
//   private fun callQualityOnServer(eventKey: String, meta: String)
//   fun callLifecycleOnServer(state: String, meta: String)
class IncomingCallActivity : ComponentActivity() {

    companion object {
        private const val CHANNEL_ONGOING = "lk24h_ongoing_call"
        /**
         * The same id is used to post and to cancel, so only one ongoing-call notification exists
         * at a time.
         */
        private const val NM_ONGOING_ID = 1002
    }

    private var roomKey: String? = null
    private var callId: Long = 0L
    private var callType: String = "audio" // audio | video
    private var callerName: String? = null
    private var peerName: String? = null
    private var storeName: String? = null
    private var direction: String? = null
    private var displayName: String = "Yoren"
    private var resolvedCallUrl: String? = null
    private var callDeviceId: String = ""
    private val connectionStatus = mutableStateOf("")
    private var startingCall = false
    // ── Trạng thái trong-cuộc-gọi + cắt/bật tiếng loa ──────────
    private val inCallState = mutableStateOf(false)
    private var outputMutedLocal = false
    private var prevVoiceCallVolume: Int? = null
    private var remoteEndHandled = false

    private fun startCallInThisActivity() {
        val callUrl = resolvedCallUrl
        // A blank URL returns before any server event, ringtone stop or notification, and leaves
        // the message in connectionStatus.
        if (callUrl.isNullOrBlank()) {
            startingCall = false
            connectionStatus.value = "Thiếu URL cuộc gọi. Mở lịch sử cuộc gọi để thử kết nối lại."
            Toast.makeText(this, connectionStatus.value, Toast.LENGTH_LONG).show()
            return
        }

        Log.d("IncomingCallActivity", "startCallInThisActivity callId=$callId type=$callType")
        callQualityOnServer("native_start_webview", "{\"call_type\":\"$callType\"}")
        callLifecycleOnServer("native_in_call_started", "{\"call_type\":\"$callType\"}")
        // The ringtone stops before the in-call state and the ongoing notification are set.
        stopRingtoneHard("start_call")
        WebMediaGuard.setNativeCallActive(true)
        stopIncomingDismissSync(false)
        registerCallEndedReceiverIfNeeded()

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
        // A missing scheme becomes empty and falls to the else branch. True means this method
        // handled the URL and the web view must not load it. Only trusted http(s) origins return
        // false.
        return when ((uri.scheme ?: "").lowercase(Locale.ROOT)) {
            "http", "https" -> {
                val host = uri.host?.lowercase(Locale.ROOT)
                if (TrustedWebOrigin.isTrustedWebOrigin(uri.scheme, host, uri.port)) {
                    false
                } else {
                    // Null from the policy means the link may not open outside either, so it is
                    // dropped.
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
                // Always true, even when no app can open the link. Only a failure for the zalo
                // scheme shows a toast.
                true
            }
            else -> true
        }
    }

    private fun setOutputMuteLocal(muted: Boolean) {
        // "Cắt tiếng" ở mức hệ thống: hạ âm lượng STREAM_VOICE_CALL về 0 khi cắt loa, trả lại mức cũ khi bật lại.
        try {
            val am = getAudioManager()
            val stream = AudioManager.STREAM_VOICE_CALL
            if (muted) {
                // Only the first mute saves the level, so a repeated mute call cannot overwrite
                // the saved volume with 0.
                if (!outputMutedLocal) {
                    prevVoiceCallVolume = am.getStreamVolume(stream)
                    am.setStreamVolume(stream, 0, 0)
                    outputMutedLocal = true
                    Log.d("IncomingCallActivity", "setOutputMuteLocal: ON prevVol=$prevVoiceCallVolume")
                }
            } else {
                // Volume changes only when this class did the muting, so a level the user set is
                // left alone.
                if (outputMutedLocal) {
                    val max = am.getStreamMaxVolume(stream)
                    // Example: a saved level of 0 comes back as 1, so unmuting is always audible;
                    // a saved 9 with a max of 7 comes back as 7.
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
    private fun resetAudioRouteToNormal() {
        try {
            val am = getAudioManager()
            // Trả lại âm lượng cuộc gọi & bỏ cờ cắt tiếng.
            setOutputMuteLocal(false)
            // Cleared so the next mute saves the current level, not one from an earlier call.
            prevVoiceCallVolume = null
            if (am.mode != AudioManager.MODE_NORMAL) am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
            if (am.isBluetoothScoOn) { try { am.stopBluetoothSco() } catch (_: Exception) {} ; am.isBluetoothScoOn = false }
            Log.d("IncomingCallActivity", "resetAudioRouteToNormal mode=${am.mode} speaker=${am.isSpeakerphoneOn} btSco=${am.isBluetoothScoOn}")
        } catch (e: Exception) {
            Log.w("IncomingCallActivity", "resetAudioRouteToNormal error: ${e.message}")
        }
    }

    fun logCallQualityFromJs(eventKey: String, meta: String = "") {
        callQualityOnServer(eventKey, meta)
    }

    fun setAudioRouteFromJs(modeRaw: String?) {
        // Chế độ: 'speaker' | 'bluetooth' | 'mute'; giá trị khác → loa trong (tắt loa ngoài và SCO).
        val m = (modeRaw ?: "speaker").lowercase(Locale.ROOT)
        try {
            val am = getAudioManager()
            // Every route first switches to communication mode. resetAudioRouteToNormal switches
            // back to normal mode at call end.
            if (am.mode != AudioManager.MODE_IN_COMMUNICATION) am.mode = AudioManager.MODE_IN_COMMUNICATION
            when (m) {
                "speaker" -> {
                    setOutputMuteLocal(false)
                    am.isSpeakerphoneOn = true
                    if (am.isBluetoothScoOn) { try { am.stopBluetoothSco() } catch (_: Exception) {} ; am.isBluetoothScoOn = false }
                }
                "mute" -> {
                    // Mute lowers the voice-call stream to 0 and sends output to the earpiece with
                    // SCO off.
                    setOutputMuteLocal(true)
                    am.isSpeakerphoneOn = false
                    if (am.isBluetoothScoOn) { try { am.stopBluetoothSco() } catch (_: Exception) {} ; am.isBluetoothScoOn = false }
                }
                "bluetooth" -> {
                    setOutputMuteLocal(false)
                    // Bắt buộc check quyền trước Bluetooth SCO.
                    if (!hasBluetoothConnectPermission()) {
                        Toast.makeText(this, "Chưa có quyền Bluetooth để dùng tai nghe/Bluetooth.", Toast.LENGTH_SHORT).show()
                        am.isSpeakerphoneOn = false
                        if (am.isBluetoothScoOn) { try { am.stopBluetoothSco() } catch (_: Exception) {} ; am.isBluetoothScoOn = false }
                    } else {
                        am.isSpeakerphoneOn = false
                        try {
                            // SCO starts only if it is not already on, so a repeated bluetooth
                            // request does not restart it.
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

    fun onCallFinishedFromJs() {
        Log.d("IncomingCallActivity", "onCallFinishedFromJs -> call_end server, cleanup & finish")

        // Chỉ notify server nếu remote chưa báo kết thúc trước.
        if (!remoteEndHandled) {
            markRoomEndedLocal(roomKey, "local_finished")
            callDeviceReleaseOnServer(reason = "normal")
            callEndOnServer(reason = "normal")
        }

        // All audio, notification and foreground cleanup runs before finish(), whichever side
        // ended the call.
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
        // When the foreground controller starts, it owns the call notification, and this method
        // posts none of its own.
        if (started) return

        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            // From API 33, notifications need a runtime permission. Without it, no notification is
            // posted and the call goes on.
            if (!granted) {
                Log.w("IncomingCallActivity", "POST_NOTIFICATIONS not granted -> skip ongoing call notification")
                return
            }
        }

        createOngoingCallChannelIfNeeded()

        val openIntent = Intent(this, IncomingCallActivity::class.java).apply {
            // CLEAR_TOP reuses an existing instance in the task and removes activities above it,
            // rather than stacking a second call screen.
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

        // Picks the first usable key: callId if positive, otherwise a non-blank roomKey, otherwise
        // the call URL, otherwise the device id. Example: callId 0 and a blank roomKey fall
        // through to the URL.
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

    private fun createOngoingCallChannelIfNeeded() {
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only once. Android ignores later importance or sound changes
            // for an existing channel id.
            if (nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ONGOING,
                    "Cuộc gọi đang diễn ra Yoren",
                    NotificationManager.IMPORTANCE_LOW
                )
                ch.description = "Thông báo trạng thái cuộc gọi đang diễn ra"
                // The channel is silent, and the builder's setOnlyAlertOnce keeps updates quiet
                // too.
                ch.setSound(null, null)
                ch.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                nm.createNotificationChannel(ch)
            }
        }
    }
}
