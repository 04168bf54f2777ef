/*
 * Shows a live room read from the room endpoint: title, a status line with viewer and reaction
 * counts, the cover image, comments, and follow and manage buttons. A loop tied to the lifecycle
 * refreshes the room every POLL_MS while the activity is at least started. Comment, reaction and
 * follow post to the same endpoint. Comment and reaction then refresh on success, while follow
 * only updates its button. Ids passed in as zero are filled from the first successful read and
 * used by later calls. The manage action asks the session endpoint to start and opens
 * NativeLivePublishActivity on the returned channel.
 */
package com.evdatra.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The native live room opened for a live room URL with native_room=1: the live's title, status and
 * cover, its comments, and the viewer's actions (comment, reaction, follow the store). The store's
 * own staff can start a managed live from here. The room is read from /api/live_room.php and
 * polled while the screen is shown.
 */
class NativeLiveRoomActivity : ComponentActivity() {

    /**
     * Same shape as the publisher's result with the status named httpCode; okBody accepts only 2xx
     * with ok true.
     */
    data class JsonResult(val httpCode: Int, val body: JSONObject?, val raw: String)

    private var liveId = 0
    private var storeId = 0
    private var roomUrl = ""
    /**
     * Holds the last server answer; toggleFollow sends the opposite of this value.
     */
    private var following = false
    /**
     * Set on each successful refresh from can_manage; startManagedLive does nothing while it is
     * false.
     */
    private var canManage = false

    private lateinit var titleView: TextView
    private lateinit var statusView: TextView
    private lateinit var coverView: ImageView
    private lateinit var commentsView: LinearLayout
    private lateinit var commentInput: EditText
    private lateinit var followButton: Button
    private lateinit var manageButton: Button

    private val roomApi: String get() = AppConfig.BASE_URL.trimEnd('/') + "/api/live_room.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        roomUrl = intent.getStringExtra("extra_room_url").orEmpty()
        liveId = intent.getIntExtra("extra_live_id", 0)
        storeId = intent.getIntExtra("extra_store_id", 0)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        titleView = TextView(this).apply { textSize = 20f; text = "Phòng live" }
        statusView = TextView(this).apply { textSize = 14f; text = "Đang tải phòng live…" }
        coverView = ImageView(this).apply { adjustViewBounds = true }
        commentsView = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        commentInput = EditText(this).apply {
            hint = "Viết bình luận…"
            imeOptions = EditorInfo.IME_ACTION_SEND
            setSingleLine()
        }
        followButton = Button(this).apply { text = "Theo dõi" }
        // Hidden until a refresh shows the user can manage and the live is not already live.
        manageButton = Button(this).apply { text = "Bắt đầu live của cửa hàng"; visibility = android.view.View.GONE }
        val sendButton = Button(this).apply { text = "Gửi" }
        val reactButton = Button(this).apply { text = "❤ Thả tim" }
        val refreshButton = Button(this).apply { text = "Làm mới" }
        val retryButton = Button(this).apply { text = "Tải lại phòng" }
        // The list order is the on-screen order from top to bottom.
        listOf(titleView, statusView, coverView, followButton, reactButton, manageButton, commentsView, commentInput, sendButton, refreshButton, retryButton)
            .forEach { root.addView(it) }
        setContentView(ScrollView(this).apply { addView(root) }, ViewGroup.LayoutParams(-1, -1))

        refreshButton.setOnClickListener { lifecycleScope.launch { onRefreshClick() } }
        retryButton.setOnClickListener { lifecycleScope.launch { onRetryClick() } }
        sendButton.setOnClickListener { lifecycleScope.launch { onSendClick() } }
        // Only the send action is consumed by returning true; other editor actions return false so
        // their default handling applies.
        commentInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEND) return@setOnEditorActionListener false
            lifecycleScope.launch { onSendImeAction() }
            true
        }
        reactButton.setOnClickListener { lifecycleScope.launch { onReactClick() } }
        followButton.setOnClickListener { lifecycleScope.launch { onFollowClick() } }
        manageButton.setOnClickListener { lifecycleScope.launch { onManageClick() } }

        // The room is refreshed at once and then every few seconds while the screen is visible.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop when the activity drops below STARTED and
            // relaunches it on return, so polling pauses in the background and restarts with an
            // immediate refresh.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    pollerRefresh()
                    // The delay comes after each refresh, so the gap between requests is POLL_MS
                    // plus the request time.
                    delay(POLL_MS)
                }
            }
        }
    }

    internal fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** The bytes at [url], or null on any failure. */
    internal fun requestBytes(url: String): ByteArray? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 9000
        conn.readTimeout = 14000
        try {
            // A non-2xx status gives null without reading the body, and disconnect runs in every
            // case. Exceptions, including a malformed URL, are turned into null by runCatching.
            if (conn.responseCode !in 200..299) null else conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * Every room call, GET or POST, goes to roomApi on the IO dispatcher and resumes on the
     * caller's dispatcher.
     */
    private suspend fun call(method: String, params: Map<String, String>): JsonResult? =
        withContext(Dispatchers.IO) { requestJsonBody(method, params, roomApi) }

    /**
     * Reads the current ids, so calls after the first refresh carry ids learned from the server.
     */
    private fun roomParams(action: String) = linkedMapOf("action" to action, "live_id" to liveId.toString(), "store_id" to storeId.toString())

    private fun okBody(result: JsonResult?): JSONObject? =
        result?.body?.takeIf { result.httpCode in 200..299 && it.optBoolean("ok") }

    /** Reads the room; a refresh the user asked for reports failures, the poller stays quiet. */
    internal suspend fun refreshRoom(userAction: Boolean) {
        val result = call("GET", roomParams("state"))
        val body = okBody(result)
        if (body == null) {
            // Failures are shown when the user asked, or while the comment list is empty;
            // otherwise a quiet poll failure keeps the last status line. A null result leaves out
            // the HTTP code.
            if (userAction || commentsView.childCount == 0) {
                statusView.text = "Không tải được phòng live" + (result?.let { " (HTTP ${it.httpCode})" } ?: "")
            }
            return
        }
        val live = body.optJSONObject("live") ?: JSONObject()
        // Ids are only filled when the intent gave none; a known id is never replaced.
        if (liveId <= 0) liveId = live.optInt("id", 0)
        if (storeId <= 0) storeId = live.optInt("store_id", 0)
        titleView.text = live.optString("title").ifBlank { "Phòng live" }
        // Compared ignoring case; any other value, including a missing status, shows as not
        // started.
        val status = when (live.optString("status").lowercase()) {
            "live" -> "Đang live"
            "ended" -> "Đã kết thúc"
            else -> "Chưa bắt đầu"
        }
        // Example: status live, viewer_count 12, reaction_count 3 gives "Đang live · 12 người xem
        // · 3 ❤".
        statusView.text = "$status · ${live.optInt("viewer_count", 0)} người xem · ${live.optInt("reaction_count", 0)} ❤"
        following = body.optBoolean("following", false)
        followButton.text = if (following) "Đang theo dõi" else "Theo dõi"
        canManage = body.optBoolean("can_manage", false)
        manageButton.visibility = if (canManage && !live.optString("status").equals("live", true)) android.view.View.VISIBLE else android.view.View.GONE
        val cover = live.optString("cover_url").trim()
        // The view tag remembers the last loaded cover, so polling reloads the image only when the
        // URL changes; a blank URL keeps the previous image.
        if (cover.isNotBlank() && coverView.tag != cover) {
            coverView.tag = cover
            loadImageInto(coverView, cover)
        }
        val comments = body.optJSONArray("comments")
        // Rebuilt from scratch on each refresh. Entries that are not objects are skipped, and a
        // blank user name shows the guest label.
        commentsView.removeAllViews()
        for (i in 0 until (comments?.length() ?: 0)) {
            val c = comments?.optJSONObject(i) ?: continue
            commentsView.addView(TextView(this).apply { text = "${c.optString("user_name").ifBlank { "Khách" }}: ${c.optString("message")}" })
        }
    }

    internal suspend fun sendComment() {
        val message = commentInput.text?.toString()?.trim().orEmpty()
        // Empty or whitespace-only text sends nothing.
        if (message.isBlank()) return
        if (okBody(call("POST", roomParams("comment") + ("message" to message))) == null) {
            statusView.text = "Chưa gửi được bình luận"
            return
        }
        // Cleared only after the server accepts the comment, so a failed send keeps the text for
        // another try.
        commentInput.setText("")
        refreshRoom(true)
    }

    internal suspend fun sendReaction() {
        if (okBody(call("POST", roomParams("react") + ("reaction" to "heart"))) == null) {
            statusView.text = "Chưa thả tim được"
            return
        }
        // Refreshes as a user action, so a failed reload after the reaction is reported.
        refreshRoom(true)
    }

    internal suspend fun toggleFollow() {
        // Sends "0" to unfollow when following is true, "1" otherwise.
        val body = okBody(call("POST", roomParams("follow") + ("follow" to if (following) "0" else "1")))
        if (body == null) {
            statusView.text = "Chưa cập nhật được theo dõi"
            return
        }
        // Uses the server's following value when present; otherwise assumes the toggle took
        // effect.
        following = body.optBoolean("following", !following)
        followButton.text = if (following) "Đang theo dõi" else "Theo dõi"
    }

    /** Starts the store's managed live on the server and opens the publisher on its channel. */
    internal suspend fun startManagedLive() {
        // Needs manage rights and a known store id; liveId may still be 0 here.
        if (!canManage || storeId <= 0) return
        val sessionUrl = AppConfig.BASE_URL.trimEnd('/') + "/api/live_session.php"
        val params = linkedMapOf("live_id" to liveId.toString(), "store_id" to storeId.toString())
        // Same order as the publisher: status read first, then start. The status live is used only
        // when start answered 2xx with ok true but carried no live.
        val current = okBody(withContext(Dispatchers.IO) { requestJsonBody("GET", params + ("action" to "status"), sessionUrl) })?.optJSONObject("live")
        val started = okBody(withContext(Dispatchers.IO) { requestJsonBody("POST", params + ("action" to "start"), sessionUrl) })
        val live = started?.optJSONObject("live") ?: current?.takeIf { started != null }
        if (live == null) {
            statusView.text = "Không bắt đầu được live"
            return
        }
        startActivity(Intent(this, NativeLivePublishActivity::class.java)
            .putExtra("extra_ingest_url", live.optString("ingest_url"))
            .putExtra("extra_stream_key", live.optString("stream_key"))
            .putExtra("extra_playback_url", live.optString("playback_url"))
            .putExtra("extra_title", live.optString("title"))
            .putExtra("extra_room_url", roomUrl.ifBlank { Uri.parse(AppConfig.BASE_URL).buildUpon().path("/live/room.php").appendQueryParameter("live_id", live.optInt("id", liveId).toString()).build().toString() })
            .putExtra("extra_live_id", live.optInt("id", liveId))
            .putExtra("extra_store_id", storeId))
        // A quiet refresh after opening the publisher so the room picks up the new status; its
        // failure is shown only while no comments are displayed.
        refreshRoom(false)
    }

    companion object {
        /**
         * Five seconds from the end of one poll refresh to the start of the next.
         */
        private const val POLL_MS = 5_000L
    }
}
