/*
 * Runs a native publish screen for one live. It reads the live and store ids, ingest URL, stream
 * key and title from intent extras and shows them in fields. It calls the session endpoint with
 * parameters built by sessionParams. Start reads the current status first, then asks to start, and
 * on an "already" error asks the server once to recover the channel before starting again. The
 * streaming flag blocks a second start and decides whether stopping needs a confirmation dialog.
 * Network calls run on the IO dispatcher inside lifecycleScope coroutines, so the UI updates after
 * them happen back on the main thread.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import android.webkit.CookieManager
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The native live publisher opened by LKLiveApp.startNativePublisher. It holds the live's ingest
 * URL and stream key and runs the live session on the server (/api/live_session.php): start takes
 * the publish lock, a channel the server still holds is recovered and started again, stop ends
 * the session. The camera encoder is a device and is not part of this screen.
 */
class NativeLivePublishActivity : ComponentActivity() {

    /**
     * HTTP status, parsed body (may be null) and raw text of one request; liveOf and
     * startStreaming accept a result only when the code is 2xx and the body has ok true.
     */
    data class JsonResult(val code: Int, val body: JSONObject?, val raw: String)

    /**
     * Zero means unknown; startStreaming refuses only when both ids are zero or less, so a store
     * id alone is enough to ask for a start.
     */
    internal var currentLiveId: Int = 0
    internal var currentStoreId: Int = 0
    /**
     * Set only from the answer to end, true when the server replied 2xx with ok true; a successful
     * start resets it to false.
     */
    internal var sessionEndedOnServer = false
    /**
     * True from a successful start until stopStreamingAndEndSession; it makes a second start a
     * no-op and decides whether leaving needs a confirmation dialog.
     */
    internal var streaming = false
    /**
     * Limits channel recovery to one try per activity instance; it is never reset, so an "already"
     * error after the recovery ends with the failure message.
     */
    private var recoverAttempted = false
    private var roomUrl = ""

    internal lateinit var ingestInput: EditText
    internal lateinit var keyInput: EditText
    internal lateinit var playbackView: TextView
    private lateinit var titleInput: EditText
    private lateinit var fullUrlView: TextView
    internal lateinit var statusView: TextView
    private lateinit var startButton: Button

    /**
     * Built on each read; a trailing slash on BASE_URL is trimmed so the path is not joined with a
     * double slash.
     */
    private val sessionUrl: String get() = AppConfig.BASE_URL.trimEnd('/') + "/api/live_session.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        // Missing extras default to 0 or an empty string; the ids are checked later in
        // startStreaming, not here.
        currentLiveId = intent.getIntExtra("extra_live_id", 0)
        currentStoreId = intent.getIntExtra("extra_store_id", 0)
        roomUrl = intent.getStringExtra("extra_room_url").orEmpty()

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        root.addView(TextView(this).apply { text = "Phát live"; textSize = 22f })
        statusView = TextView(this).apply { text = "Sẵn sàng phát"; textSize = 15f }
        root.addView(statusView)
        titleInput = EditText(this).apply { hint = "Tiêu đề live"; setText(intent.getStringExtra("extra_title").orEmpty()) }
        ingestInput = EditText(this).apply { hint = "Máy chủ (rtmp://…)"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; setText(intent.getStringExtra("extra_ingest_url").orEmpty()) }
        keyInput = EditText(this).apply { hint = "Stream key"; setText(intent.getStringExtra("extra_stream_key").orEmpty()) }
        fullUrlView = TextView(this).apply { textSize = 13f }
        playbackView = TextView(this).apply { textSize = 13f; text = intent.getStringExtra("extra_playback_url").orEmpty() }
        listOf(titleInput, ingestInput, keyInput, fullUrlView, playbackView).forEach { root.addView(it) }
        startButton = Button(this).apply {
            text = "Bắt đầu phát"
            setOnClickListener { lifecycleScope.launch { startStreaming() } }
        }
        root.addView(startButton)
        root.addView(Button(this).apply {
            text = "Kết thúc live"
            setOnClickListener { lifecycleScope.launch { confirmStopLiveWithoutExit() } }
        })
        root.addView(Button(this).apply {
            text = "Thoát"
            setOnClickListener { lifecycleScope.launch { confirmStopLive(true) } }
        })
        // -1 is MATCH_PARENT for both dimensions; the ScrollView lets the column scroll on small
        // screens.
        setContentView(ScrollView(this).apply { addView(root) }, ViewGroup.LayoutParams(-1, -1))
        // Called once after the fields are filled; it is not tied to text changes here, so later
        // edits to the ingest or key fields show only when it runs again.
        refreshFullUrl()

        // Back goes through the same confirmation as the exit button, so leaving while streaming
        // asks before ending the session.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                lifecycleScope.launch { confirmStopLive(true) }
            }
        })
        if (intent.getBooleanExtra("extra_auto_start", false)) lifecycleScope.launch { startStreaming() }
    }

    internal fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Returns the stored cookies for url, falling back to those for BASE_URL. Returns an empty
     * string when CookieManager cannot be obtained or either lookup throws.
     */
    internal fun buildCookieHeader(url: String): String {
        val manager = runCatching { CookieManager.getInstance() }.getOrNull() ?: return ""
        return runCatching { manager.getCookie(url) ?: manager.getCookie(AppConfig.BASE_URL) }.getOrNull().orEmpty()
    }

    /** The full publish URL is the ingest URL and the stream key joined by a slash. */
    internal fun refreshFullUrl() {
        // Example: ingest " server/app/ " and key "k1" trim to "server/app" and "k1", giving
        // "server/app/k1" with no double slash. A blank ingest or key shows the placeholder text
        // instead.
        val ingest = ingestInput.text?.toString()?.trim().orEmpty().trimEnd('/')
        val key = keyInput.text?.toString()?.trim().orEmpty()
        fullUrlView.text = if (ingest.isNotBlank() && key.isNotBlank()) "$ingest/$key" else "Chưa có máy chủ hoặc stream key"
    }

    /**
     * The start button stays disabled while live is true, which also covers the connecting and
     * recovering states, not only actual streaming.
     */
    internal fun updateStatus(message: String, live: Boolean) {
        statusView.text = message
        startButton.isEnabled = !live
    }

    /**
     * linkedMapOf keeps insertion order. The title is read from the field at call time, so edits
     * made before start are included.
     */
    private fun sessionParams(action: String): Map<String, String> = linkedMapOf(
        "action" to action,
        "live_id" to currentLiveId.toString(),
        "store_id" to currentStoreId.toString(),
        "title" to titleInput.text?.toString()?.trim().orEmpty(),
    )

    /**
     * Extra entries are added after the base ones; with Kotlin's map plus, a duplicate key in
     * extra replaces the base value.
     */
    private suspend fun session(action: String, extra: Map<String, String> = emptyMap()): JsonResult? =
        withContext(Dispatchers.IO) { requestJsonBody("POST", sessionParams(action) + extra, sessionUrl) }

    /**
     * Gives the "live" object only for a 2xx answer whose body has ok true; a null result, another
     * code, ok false or a missing live all give null.
     */
    private fun liveOf(result: JsonResult?): JSONObject? =
        result?.body?.takeIf { result.code in 200..299 && it.optBoolean("ok") }?.optJSONObject("live")

    /** Takes the publish lock: the server marks the live as publishing and hands back its channel. */
    internal suspend fun startStreaming() {
        if (streaming) return
        if (currentLiveId <= 0 && currentStoreId <= 0) {
            updateStatus("Thiếu thông tin live hoặc cửa hàng", false)
            return
        }
        // Disables the start button before the network calls, so the button cannot start a second
        // attempt while this one is in flight.
        updateStatus("Đang kết nối máy chủ live…", true)
        // As the web studio does: the live's current channel first, then the start, whose answer
        // wins when it carries the channel.
        val current = liveOf(withContext(Dispatchers.IO) { requestJsonBody("GET", sessionParams("status"), sessionUrl) })
        val result = session("start")
        // Example: start answers 200 with ok true but no live object, so the live from the status
        // read is used. If start failed or returned ok false, the status live is ignored even when
        // present.
        val live = liveOf(result) ?: current?.takeIf { result != null && result.code in 200..299 && result.body?.optBoolean("ok") == true }
        if (live != null) {
            applyPublishLockResult(
                live.optInt("id", 0), live.optInt("store_id", 0),
                live.optString("ingest_url"), live.optString("stream_key"), live.optString("playback_url"),
            )
            streaming = true
            sessionEndedOnServer = false
            updateStatus("Đang phát live", true)
            return
        }
        // Empty when there is no body or no error field, which makes the final branch show the
        // HTTP code.
        val error = result?.body?.optString("error").orEmpty()
        when {
            // A null result takes the connection-failure path with the reason "connection_failed".
            // Any error containing "already", in any case, goes to recovery with the error text as
            // its reason.
            result == null -> recoverAndRetryOnConnectionFailed("connection_failed")
            error.contains("already", ignoreCase = true) -> recoverChannelAlreadyAndRetry(error)
            else -> updateStatus("Không bắt đầu được live: ${error.ifBlank { "HTTP ${result.code}" }}", false)
        }
    }

    /**
     * The server still holds the channel (a previous session did not end, or the connection
     * dropped): ask it to hand the channel back, then start once more. Tried once per screen.
     */
    internal suspend fun recoverChannelAlreadyAndRetry(reason: String) {
        if (recoverAttempted) {
            updateStatus("Không khôi phục được kênh live ($reason)", false)
            return
        }
        // Set before the request, so even a failed recover call uses up the single attempt.
        recoverAttempted = true
        updateStatus("Kênh live đang bận, đang xin cấp lại…", true)
        // The reason is sent alongside the base session parameters.
        val live = liveOf(session("recover", mapOf("reason" to reason)))
        if (live == null) {
            updateStatus("Không khôi phục được kênh live ($reason)", false)
            return
        }
        applyRecoveredChannel(
            live.optInt("id", 0), live.optInt("store_id", 0),
            live.optString("stream_key"), live.optString("ingest_url"), live.optString("playback_url"),
        )
        // Clearing streaming keeps the guard at the top of startStreaming from returning early.
        // Because recoverAttempted is already set, a second "already" error in this retry stops
        // with a message instead of recursing.
        streaming = false
        startStreaming()
    }

    /**
     * With nothing streaming there is no session to end: exitAfter finishes at once, otherwise
     * only the state is reported. While streaming, the dialog's positive button hands off to
     * stopStreamingAfterConfirm in a new coroutine.
     */
    internal suspend fun confirmStopLive(exitAfter: Boolean) {
        if (!streaming) {
            if (exitAfter) finish() else updateStatus("Live chưa bắt đầu", false)
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Kết thúc live?")
            .setMessage("Người xem sẽ không xem tiếp được buổi live này.")
            .setPositiveButton("Kết thúc") { _, _ -> lifecycleScope.launch { stopStreamingAfterConfirm(exitAfter) } }
            .setNegativeButton("Tiếp tục phát", null)
            .show()
    }

    /** Ends the session on the server; the screen closes afterwards when asked to. */
    internal suspend fun stopStreamingAndEndSession(exitAfter: Boolean) {
        // Cleared before the request, so the screen no longer counts as live even if the end call
        // fails.
        streaming = false
        val result = session("end")
        // Only a 2xx answer with ok true counts as ended; a null result or ok false leaves it
        // false, and the status says the server has not confirmed.
        sessionEndedOnServer = result != null && result.code in 200..299 && result.body?.optBoolean("ok") == true
        updateStatus(if (sessionEndedOnServer) "Đã kết thúc live" else "Đã dừng phát, máy chủ chưa xác nhận kết thúc", false)
        // finish runs whether or not the server confirmed the end.
        if (exitAfter) finish()
    }
}
