package com.evdatra.app

import android.app.AlertDialog
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class IncomingCallActivity : ComponentActivity() {

    private var roomKey: String? = null
    private var callType: String = "audio"
    private var callDeviceId: String = ""
    private var callId: Long = 0L
    private var inboxEventId: String = ""
    private var resolvedCallUrl: String? = null
    private var startingCall: Boolean = false
    private var acceptAckSent: Boolean = false
    val connectionStatus = mutableStateOf("")
    private val inCallState = mutableStateOf(false)

    private fun stableCallDeviceId(): String {
        return try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)?.trim().orEmpty()
            // Spaces are replaced only in the manufacturer and model fallback, not in the
            // ANDROID_ID form.
            if (androidId.isNotBlank()) "android_$androidId" else "android_${Build.MANUFACTURER}_${Build.MODEL}".replace(" ", "_")
        } catch (_: Exception) {
            "android_${Build.MANUFACTURER}_${Build.MODEL}".replace(" ", "_")
        }
    }

    private fun callDeviceReleaseOnServer(reason: String) {
        if (callId <= 0L) return
        val did = callDeviceId.ifBlank { stableCallDeviceId() }
        val fields = linkedMapOf(
            "action" to "call_device_release",
            "call_id" to callId.toString(),
            "device_id" to did,
            "reason" to reason
        )
        // Blank values are dropped, so an empty device id or reason is not sent at all.
        postFormToApi(fields.filterValues { it.isNotBlank() })
    }

    private fun callEndOnServer(reason: String) {
        val room = roomKey ?: return
        val fields = linkedMapOf(
            "action" to "call_end",
            "room_key" to room,
            "reason" to reason,
            "call_id" to if (callId > 0L) callId.toString() else ""
        )
        // call_id is omitted when it is not positive, because blank fields are filtered out.
        postFormToApi(fields.filterValues { it.isNotBlank() })
    }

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

    private var lastLifecycleLogAt: Long = 0L

    fun callLifecycleOnServer(state: String, meta: String = "") {
        if (callId <= 0L) return
        val now = System.currentTimeMillis()
        // Tránh spam heartbeat lên server: tối đa một lần mỗi 12 giây.
        if (state == "native_heartbeat" && now - lastLifecycleLogAt < 12_000L) return
        // Every log sent, not only heartbeats, restarts the 12 s window. For example, a log at 0 s
        // suppresses a heartbeat at 5 s, but a heartbeat at 13 s goes out.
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

    private var lastInCallBackPressAt: Long = 0L

    fun handleInCallBackPressed() {
        val now = System.currentTimeMillis()
        callLifecycleOnServer("native_back_pressed", "{\"in_call\":${inCallState.value}}")
        // Before the call is connected, Back acts as decline.
        if (!inCallState.value) {
            handleDecline()
            return
        }
        // Two presses within 2500 ms end the call. A slower second press only restarts the window
        // and shows the hint again.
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
        if (acceptAckSent || callId <= 0L) return
        // The flag is set before posting, so the ack is sent at most once per activity even if the
        // post fails.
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

    private fun markInbox(state: String) {
        // Falls back to roomKey when callId is not positive, and to an empty string when both are
        // missing.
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

    private fun handleAccept() {
        // One flag guards both accept and decline, so neither can start while the other is in
        // progress.
        if (startingCall) return
        startingCall = true
        connectionStatus.value = "Đang kết nối…"
        stopRingtoneHard("accept_pressed")
        callQualityOnServer("native_accept_pressed", "{\"call_type\":\"${callType}\"}")

        // Nếu WebMediaGuard còn ghi nhận một cuộc gọi khác đang active,
        // hỏi người dùng trước khi tiếp tục trả lời.
        if (WebMediaGuard.isNativeCallActive()) {
            // Choosing Close clears the startingCall guard so accept can be pressed again. The
            // ringtone stays stopped.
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

    private fun continueAcceptFlow() {
        if (hasMediaPermissions()) {
            requestServerAuthorityThenStart()
        } else {
            requestMediaPermissions()
        }
    }


    // Before starting the call in this activity, ask the server whether this accept is authorized.
    private fun requestServerAuthorityThenStart() {
        lifecycleScope.launch {
            val result = CallActionAuthorityClientR615A2(this@IncomingCallActivity).accept(callId, roomKey ?: "", inboxEventId)
            if (!result.ok) {
                startingCall = false
                connectionStatus.value = result.message
                // A terminal result means the call can no longer be accepted here. The inbox is
                // marked, with ENDED when no state is given, and the screen closes. Otherwise the
                // screen stays open for a retry.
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
            // A success without a call URL is treated as a failure that can be retried.
            if (authoritativeUrl == null) {
                startingCall = false
                connectionStatus.value = "Máy chủ đã nhận cuộc gọi nhưng chưa trả về đường dẫn hợp lệ."
                Toast.makeText(this@IncomingCallActivity, connectionStatus.value, Toast.LENGTH_LONG).show()
                return@launch
            }
            // The URL is stored before startCallInThisActivity runs. The accept ack goes out only
            // after the server has authorized.
            resolvedCallUrl = authoritativeUrl
            markInbox("ACCEPTED")
            stopRingtoneHard("accept_authorized")
            NotificationManagerCompat.from(this@IncomingCallActivity).cancel(1001)
            sendAcceptAckIfPossible()
            startCallInThisActivity()
        }
    }

    private fun handleDecline() {
        if (startingCall) return
        startingCall = true
        connectionStatus.value = "Đang từ chối…"
        stopRingtoneHard("decline_pressed")
        // The server must confirm the decline before the local notification is cleared.
        lifecycleScope.launch {
            val result = CallActionAuthorityClientR615A2(this@IncomingCallActivity).reject(callId, roomKey ?: "", inboxEventId)
            // Only a non-terminal failure keeps the screen open for a retry. Terminal failures
            // continue below.
            if (!result.ok && !result.terminal) {
                startingCall = false
                connectionStatus.value = result.message
                Toast.makeText(this@IncomingCallActivity, result.message, Toast.LENGTH_LONG).show()
                return@launch
            }
            // A blank state is taken as a successful rejection.
            val state = result.state.ifBlank { "REJECTED" }
            if (state == "ACCEPTED") {
                // Cuộc gọi đã được trả lời ở nơi khác.
                stopRingtoneHard("handled_elsewhere")
                markInbox("ACCEPTED")
                Toast.makeText(this@IncomingCallActivity, result.message, Toast.LENGTH_LONG).show()
                finish()
                return@launch
            }
            // Other terminal states close the screen without releasing the device or ending the
            // room locally.
            if (!result.ok && result.terminal && state != "REJECTED") {
                markInbox(state)
                finish()
                return@launch
            }
            // Full local teardown runs only for a confirmed rejection.
            markRoomEndedLocal(roomKey, "rejected")
            callDeviceReleaseOnServer("rejected")
            NotificationManagerCompat.from(this@IncomingCallActivity).cancel(1001)
            cancelOngoingCallNotification()
            stopActiveCallForeground()
            stopRingtoneHard("decline_authorized")
            markInbox("REJECTED")
            finish()
        }
    }

}
