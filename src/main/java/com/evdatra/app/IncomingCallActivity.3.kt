package com.evdatra.app

import android.content.BroadcastReceiver
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class IncomingCallActivity : ComponentActivity() {

    // WebView tham chiếu
    private var callWebView: WebView? = null

    private val inCallState = mutableStateOf(false)

    

    private var callStatusPollJob: Job? = null
    private var remoteEndHandled = false
    private var callEndedReceiver: BroadcastReceiver? = null
    private var roomKey: String? = null

    private var callId: Long = 0

    /**
     * Theo dõi trạng thái cuộc gọi khi đang ở màn hình incoming:
     * - Mỗi 2s hỏi server; nếu cuộc gọi đã kết thúc => đóng màn hình incoming.
     * - Hết 60s mà vẫn ở incoming => timeout local và đóng màn hình.
     * - Nếu đã vào call (inCallState) thì không theo dõi.
     */
    private fun startIncomingDismissSync() {
        // Registered before the in-call check, so an ended-call broadcast is still received after
        // the call is answered.
        registerCallEndedReceiverIfNeeded()

        if (inCallState.value) return
        if (isRoomRecentlyEnded(roomKey)) {
            dismissIncomingUi("ended_stamp")
            return
        }

        // Only one poll loop runs at a time; calling again while a job exists does nothing.
        if (callStatusPollJob == null) {
            callStatusPollJob = lifecycleScope.launch(Dispatchers.IO) {
                val t0 = System.currentTimeMillis()
                // The 60s window counts from job start, and the first poll comes after 2s. A slow
                // request can add up to 8s connect plus 8s read, so the loop can run past 60s.
                while (isActive
                    && !inCallState.value
                    && !isFinishing
                    && (System.currentTimeMillis() - t0 < 60_000)
                ) {
                    // The catch also takes the cancellation thrown by delay; the loop then stops
                    // because isActive is false.
                    try {
                        delay(2000)


                        val st = fetchCallStatusByRoomKey()
                        if (!st.isNullOrBlank() && isEndedStatus(st)) {
                            // The job runs on Dispatchers.IO, so UI work and finish() are posted
                            // to the main thread.
                            runOnUiThread { dismissIncomingUi("poll_$st") }
                            break
                        }

                    } catch (_: Exception) {
                        // ignore
                    }
                }

                // Hết 60s mà vẫn ở incoming => timeout local
                if (isActive && !inCallState.value && !isFinishing && !isDestroyed) {
                    // Reached also when the loop stops for other reasons; the guard above keeps a
                    // timeout from firing after the call was answered or the screen closed.
                    runOnUiThread {
                        markRoomEndedLocal(roomKey, "timeout_60s")
                        dismissIncomingUi("timeout_60s")
                    }
                }
            }
        }
    }

    private fun stopIncomingDismissSync(unregisterReceiverToo: Boolean = true) {
        try { callStatusPollJob?.cancel() } catch (_: Exception) {}
        // Clearing the reference lets startIncomingDismissSync launch a new job later.
        callStatusPollJob = null

        if (unregisterReceiverToo) {
            try { callEndedReceiver?.let { unregisterReceiver(it) } } catch (_: Exception) {}
            callEndedReceiver = null
        }
    }
    private fun dismissIncomingUi(src: String) {
        // Guards against a second dismiss when the poll and the broadcast both report the end.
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

        // "timeout_60s", "ended_stamp" and "poll_ended" give ENDED; "poll_missed" or
        // "poll_rejected" give DISMISSED.
        val st = if (src.contains("timeout") || src.contains("ended")) "ENDED" else "DISMISSED"
        markInbox(st)

        // Hủy notification (nếu còn)
        try { NotificationManagerCompat.from(this).cancel(1001) } catch (_: Exception) {}

        finish()
    }

    private fun finishCallUiFromRemote(src: String) {
        if (isFinishing || isDestroyed) return
        // One-shot: later remote-end signals are ignored.
        if (remoteEndHandled) return
        remoteEndHandled = true

        markRoomEndedLocal(roomKey, src)
        Log.d("IncomingCallActivity", "finishCallUiFromRemote src=$src room=$roomKey callId=${callId}")

        // 0) Phát sự kiện JS kết thúc cuộc gọi (nếu web có lắng nghe)
        try {
            // Sent before the page is replaced with about:blank, which would drop any listener.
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
        try { NotificationManagerCompat.from(this).cancel(1001) } catch (_: Exception) {}
        try { cancelOngoingCallNotification() } catch (_: Exception) {}

// 5.5) Dừng FGS ongoing
        stopActiveCallForeground()

// 6) Báo user
        Toast.makeText(this, "Cuộc gọi đã kết thúc", Toast.LENGTH_SHORT).show()

// 7) Đóng UI call
        finish()
    }

    private fun isEndedStatus(statusRaw: String): Boolean {
        // Locale.ROOT keeps the comparison independent of the device language.
        val s = statusRaw.lowercase(Locale.ROOT)
        // Các trạng thái coi như cuộc gọi đã kết thúc
        return s == "ended" || s == "failed" || s == "cancelled" || s == "timeout" || s == "rejected" || s == "missed"
    }

    private fun fetchCallStatusByRoomKey(): String? {
        // Without a room key there is nothing to ask; null counts as "not ended".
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

            // linkedMapOf keeps "action" first in the body, e.g. action=call_info&room_key=<key>.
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

            val code = conn.responseCode
            // errorStream can be null; the response then becomes "" and the method returns null.
            val input = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = try {
                input?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() }
            } catch (_: Exception) {
                ""
            } ?: ""
            conn.disconnect()

            if (resp.isBlank()) return null
            val jo = JSONObject(resp)
            // Any reply without ok=true is treated as unknown status, not as ended.
            if (!jo.optBoolean("ok", false)) return null
            val call = jo.optJSONObject("call") ?: return null
            // A missing status gives "", which the caller ignores as blank.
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
        // Runs on a plain thread because network I/O is not allowed on the main thread.
        // Fire-and-forget: the response body is never read and failures are only logged.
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

                // Reading responseCode sends the request and waits for the reply.
                val code = conn.responseCode
                Log.d("IncomingCallActivity", "postFormToApi action=${params["action"]} HTTP $code")
                conn.disconnect()
            } catch (e: Exception) {
                Log.e("IncomingCallActivity", "postFormToApi error", e)
            }
        }.start()
    }

    
}
