/*
 * Shows a diagnostics screen for the app's runtime state and offers shortcuts to settings and
 * related screens. onCreate builds a scroll view holding one vertical container. refreshAll then
 * shows a loading view and gathers a local JSON snapshot and a server probe on a daemon thread. It
 * hands both back to the main thread, which stores them and has render rebuild every child view.
 * render turns sub-objects of the snapshots into status cards coloured by an OK, WARN or ERROR
 * state, puts a computed summary card at the top, and ends with action buttons. The refreshing
 * flag, the root container and the two snapshot fields are the shared state; refreshes start again
 * on later resumes, after a permission result, after a push-token fetch and from a button.
 */
package com.evdatra.app

import android.Manifest
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * savedInstanceState is not read anywhere, so recreation simply runs onCreate again and starts a
 * new check from scratch.
 */
class AppHealthActivity : ComponentActivity() {
    /**
     * Severity of a card: statusCard maps it to green, amber or red text for the card's value
     * line, and computeOverallState returns one for the top summary card.
     */
    private enum class State { OK, WARN, ERROR }

    /**
     * Container for all content. renderLoading and render clear and refill it. statusCard only
     * builds views that callers add here, while section and actionButton add themselves, so the
     * order of calls in render is the order on screen.
     */
    private lateinit var root: LinearLayout
    private lateinit var progress: ProgressBar
    /**
     * Prevents overlapping checks; it is set in refreshAll and cleared inside the runOnUiThread
     * block, and also read by onResume and onRequestPermissionsResult before they start a refresh.
     */
    @Volatile private var refreshing = false
    /**
     * Replaced as a whole after each check and not mutated here; while empty, every optX lookup in
     * render falls back to its default value.
     */
    private var localSnapshot = JSONObject()
    /**
     * Starts as ok=false with an error string, so serverDetail and computeOverallState treat the
     * server as unreachable until the first probe result replaces it.
     */
    private var serverSnapshot = JSONObject().put("ok", false).put("error", "not_checked")

    /**
     * Makes the first onResume, which directly follows onCreate's own refreshAll, a no-op; later
     * resumes, for example after returning from a settings screen, run a new check.
     */
    private var firstResumeR674 = true

    /**
     * applyWindow runs before buildShell, and buildShell must run before refreshAll because
     * renderLoading writes into root immediately.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        buildShell()
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        // Skipping this first resume avoids a second check right after the one onCreate started;
        // refreshAll's guard would drop it anyway while that first check is still running.
        if (firstResumeR674) {
            firstResumeR674 = false
            return
        }
        // isInitialized guards against touching root before buildShell, and the refreshing check
        // keeps a pending probe from being restarted.
        if (this::root.isInitialized && !refreshing) {
            refreshAll()
        }
    }

    /**
     * fillViewport stretches the container to at least the screen height; all padding goes through
     * dp so it scales with screen density.
     */
    private fun buildShell() {
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(0xFFF6F7F9.toInt())
        }
        root = Lk24hScreenLayoutB44(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(18), dp(16), dp(32))
        }
        // MATCH_PARENT width with WRAP_CONTENT height lets the container grow taller than the
        // screen and scroll.
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
    }

    /**
     * Runs one full check. It returns at once if a check is in progress. Otherwise it marks
     * refreshing, swaps the screen to the loading view and does the slow collection off the main
     * thread.
     */
    private fun refreshAll() {
        if (refreshing) return
        refreshing = true
        renderLoading()
        // A daemon thread does not keep the process alive. collectLocal and probe run on it one
        // after the other, so the wait is the sum of both.
        thread(isDaemon = true, name = "lk24h-app-health-probe") {
            // The local snapshot gets a "yoren_distribution" entry from
            // YorenDistributionIdentity.snapshot before it is published; render reads that entry
            // for the distribution card.
            val local = AppHealthCollector.collectLocal(applicationContext).apply {
                put("yoren_distribution", YorenDistributionIdentity.snapshot(applicationContext))
            }
            val server = AppHealthServerProbe.probe(applicationContext)
            // Storing both snapshots, clearing the flag and rendering happen in one main-thread
            // block, so render always sees a matching pair and all view work stays on the UI
            // thread.
            runOnUiThread {
                localSnapshot = local
                serverSnapshot = server
                // Cleared before render so that a refresh asked for afterwards, such as by the
                // check-again button, is accepted instead of ignored.
                refreshing = false
                render()
            }
        }
    }

    /**
     * Placeholder shown while a check runs: the same bold title as render, an indeterminate
     * ProgressBar 54dp high and a grey hint line.
     */
    private fun renderLoading() {
        root.removeAllViews()
        val title = TextView(this).apply {
            text = "Tình trạng ứng dụng"
            textSize = 25f
            setTextColor(0xFF1C2027.toInt())
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        root.addView(title)
        val bar = ProgressBar(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54))
        }
        root.addView(bar)
        val hint = TextView(this).apply {
            text = "Đang kiểm tra phiên bản, thông báo, mạng và dữ liệu thiết bị…"
            textSize = 14f
            setTextColor(0xFF5F6570.toInt())
            setPadding(0, dp(8), 0, 0)
        }
        root.addView(hint)
    }

    /**
     * Rebuilds the whole screen from localSnapshot and serverSnapshot. Each card reads one
     * sub-object with optJSONObject and falls back to an empty JSONObject, so a missing section
     * never throws. A missing section shows each field's default, which usually lands on WARN or
     * ERROR. Cards are grouped under section headers in the order added, followed by the action
     * buttons.
     */
    private fun render() {
        // Clearing first is required because render runs after every check; without it each
        // refresh would stack a new set of cards below the old ones.
        root.removeAllViews()
        val title = TextView(this).apply {
            text = "Tình trạng ứng dụng"
            textSize = 25f
            setTextColor(0xFF1C2027.toInt())
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        root.addView(title)
        root.addView(TextView(this).apply {
            text = "Kiểm tra phiên bản, thông báo, mạng và dữ liệu thiết bị"
            textSize = 14f
            setTextColor(0xFF5F6570.toInt())
            setPadding(0, dp(5), 0, dp(14))
        })

        // The Triple's parts map directly onto statusCard's value, state and detail arguments.
        val overall = computeOverallState(localSnapshot, serverSnapshot)
        root.addView(statusCard("Tổng quan", overall.first, overall.second, overall.third))

        // Added right after the summary card, so this button appears before the first section
        // header.
        actionButton("Mở kiểm thử phát hành B40") {
            startActivity(Intent(this@AppHealthActivity, RuntimeAcceptanceActivity::class.java))
        }

        section("Ứng dụng")
        // play_managed alone decides both text and colour: true gives OK, while false or a missing
        // key gives WARN. installer_package falls back to "unknown" in the detail.
        val app = localSnapshot.optJSONObject("app") ?: JSONObject()
        root.addView(statusCard(
            "Phiên bản ${app.optString("version_name", "-")}",
            if (app.optBoolean("play_managed", false)) "Được Google Play quản lý" else "Cài ngoài Google Play",
            if (app.optBoolean("play_managed", false)) State.OK else State.WARN,
            "Nguồn cài: ${app.optString("installer_package", "unknown")}"
        ))

        // The card is OK only when both "ok" and "dual_distribution_ready" are true. The channel
        // text treats anything other than "google_play", including a missing key, as a direct APK
        // install.
        val yorenDistribution = localSnapshot.optJSONObject("yoren_distribution") ?: JSONObject()
        val dualDistributionReady = yorenDistribution.optBoolean("dual_distribution_ready", false)
        val signerOk = yorenDistribution.optBoolean("ok", false)
        root.addView(statusCard(
            "Kênh phát hành Yoren",
            if (yorenDistribution.optString("channel", "direct_apk") == "google_play") "Cài từ Google Play" else "APK cài trực tiếp",
            if (signerOk && dualDistributionReady) State.OK else State.WARN,
            "Chữ ký hiện tại: ${if (signerOk) "hợp lệ" else "chưa khớp"} · APK ${yorenDistribution.optInt("direct_apk_expected_count", 0)} chứng chỉ · Play ${yorenDistribution.optInt("play_expected_count", 0)} chứng chỉ"
        ))

        // Reachability comes only from the probe's "ok" flag; false or missing shows ERROR, with
        // serverDetail supplying the error string.
        val serverOk = serverSnapshot.optBoolean("ok", false)
        root.addView(statusCard(
            "Máy chủ Yoren",
            if (serverOk) "Đang kết nối" else "Chưa kết nối được",
            if (serverOk) State.OK else State.ERROR,
            serverDetail(serverSnapshot)
        ))

        // Reads a nested "backend_hot_path" object from the probe's response body and compares its
        // contract_version with one fixed string; any other value, or no body at all, gives WARN
        // and the compatibility text.
        val serverBody = serverSnapshot.optJSONObject("body") ?: JSONObject()
        val backendHotPath = serverBody.optJSONObject("backend_hot_path") ?: JSONObject()
        val backendHotPathOk =
            backendHotPath.optString("contract_version", "") ==
                "LK24H_BACKEND_HOT_PATH_CONTRACT_V1"
        root.addView(statusCard(
            "Đường xử lý máy chủ",
            if (backendHotPathOk) "Đã tối ưu B12" else "Chưa xác nhận B12",
            if (backendHotPathOk) State.OK else State.WARN,
            if (backendHotPathOk) {
                "Không dò metadata trên hot path đã khóa · Push lỗi dùng phản hồi recoverable"
            } else {
                "App vẫn giữ tương thích với máy chủ cũ"
            }
        ))

        // -1 marks a missing timing. Example: first_content_ms 1800 shows "1800 ms" and OK, 3000
        // shows WARN, and -1 shows the no-data text with WARN. The first-frame value only feeds
        // the detail line and prints "-" when missing.
        val startup = localSnapshot.optJSONObject("startup") ?: JSONObject()
        val firstFrameMs = startup.optLong("first_frame_ms", -1L)
        val firstContentMs = startup.optLong("first_content_ms", -1L)
        root.addView(statusCard(
            "Khởi động ứng dụng",
            if (firstContentMs >= 0L) "Nội dung đầu tiên ${firstContentMs} ms" else "Chưa có số liệu",
            if (firstContentMs < 0L) State.WARN else if (firstContentMs <= 2500L) State.OK else State.WARN,
            "Khung hình đầu: ${if (firstFrameMs >= 0L) "$firstFrameMs ms" else "-"} · Đo cục bộ trên thiết bị"
        ))

        // The value text follows a precedence: abnormal exits, then renderer-gone counts, then
        // general errors. Example: exits 0, renderer gone 2 and errors 5 shows the renderer text
        // with ERROR; errors 5 alone gives WARN.
        val observability = localSnapshot.optJSONObject("production_observability") ?: JSONObject()
        val observabilityErrors = observability.optInt("errors_24h", 0)
        val unhandledExits = observability.optInt("abnormal_exits_24h", 0)
        val renderGone = observability.optInt("webview_renderer_gone_24h", 0)
        root.addView(statusCard(
            "Chẩn đoán vận hành B13",
            when {
                unhandledExits > 0 -> "${unhandledExits} lần thoát bất thường trong 24 giờ"
                renderGone > 0 -> "${renderGone} lần WebView renderer dừng"
                observabilityErrors > 0 -> "${observabilityErrors} sự kiện cần kiểm tra"
                else -> "Không phát hiện lỗi nghiêm trọng gần đây"
            },
            if (unhandledExits > 0 || renderGone > 0) State.ERROR else if (observabilityErrors > 0) State.WARN else State.OK,
            "${observability.optInt("last_24h", 0)} sự kiện/24h · ${observability.optInt("notification_duplicates_blocked_24h", 0)} thông báo trùng đã chặn · Chỉ lưu cục bộ"
        ))


        // Failed receipts outrank pending ones. Failed 1 with pending 4 shows the failed count and
        // ERROR; pending alone gives WARN; both zero give OK.
        val offlineActionQueue = localSnapshot.optJSONObject("offline_action_queue") ?: JSONObject()
        val offlineActionPending = offlineActionQueue.optInt("pending", 0)
        val offlineActionFailed = offlineActionQueue.optInt("failed", 0)
        root.addView(statusCard(
            "Hàng đợi thao tác an toàn B14",
            when {
                offlineActionFailed > 0 -> "${offlineActionFailed} receipt cần kiểm tra"
                offlineActionPending > 0 -> "${offlineActionPending} receipt đang chờ mạng"
                else -> "Đã đồng bộ hết receipt an toàn"
            },
            if (offlineActionFailed > 0) State.ERROR else if (offlineActionPending > 0) State.WARN else State.OK,
            "Chỉ trạng thái thông báo · Không nhận cuốc, thanh toán, xóa server hoặc đổi quyền"
        ))

        // The state is fixed at OK; reduced_motion only changes the wording. The detail shows
        // bounded_content_reveal_ms, with 180 when missing.
        val uiMotionPerformance = localSnapshot.optJSONObject("ui_motion_performance") ?: JSONObject()
        val reducedMotion = uiMotionPerformance.optBoolean("reduced_motion", false)
        root.addView(statusCard(
            "Chuyển động giao diện B15",
            if (reducedMotion) "Đang tôn trọng chế độ giảm chuyển động" else "Skeleton và phản hồi nhấn đang hoạt động",
            State.OK,
            "Chuyển cảnh tối đa ${uiMotionPerformance.optLong("bounded_content_reveal_ms", 180L)} ms · Không thay đổi nghiệp vụ"
        ))


        // Any rejected image turns the card WARN. The detail shows cache_kb against max_cache_kb,
        // falling back to 0 and 24576.
        val mediaMapPerformance = localSnapshot.optJSONObject("media_map_image_performance") ?: JSONObject()
        val mediaRejected = mediaMapPerformance.optLong("rejected", 0L)
        root.addView(statusCard(
            "Ảnh, bản đồ và media B16",
            if (mediaRejected > 0L) "${mediaRejected} ảnh quá lớn hoặc không hợp lệ đã bị chặn" else "Đang giới hạn decode và tái sử dụng ảnh trong bộ nhớ",
            if (mediaRejected > 0L) State.WARN else State.OK,
            "Cache ${mediaMapPerformance.optInt("cache_kb", 0)}/${mediaMapPerformance.optInt("max_cache_kb", 24576)} KB · Map preview local-only · Không lưu payload ảnh xuống đĩa"
        ))

        // notifications is fetched once here and reused by the incoming-call, message-screen,
        // app-alert and channel cards further down.
        section("Thông báo và âm thanh")
        val notifications = localSnapshot.optJSONObject("notifications") ?: JSONObject()
        root.addView(statusCard(
            "Quyền thông báo",
            if (notifications.optBoolean("enabled", false)) "Đang bật" else "Đang tắt",
            if (notifications.optBoolean("enabled", false)) State.OK else State.ERROR,
            "Chế độ máy: ${notifications.optString("ringer_mode", "UNKNOWN")} · DND: ${notifications.optString("dnd_filter", "UNKNOWN")}"
        ))
        // The fallback depends on the OS level. With the key missing, SDK levels below 34 count as
        // allowed and 34 or higher as not allowed; the detail text switches on the same level.
        val callNotificationAllowed = notifications.optBoolean("full_screen_allowed", Build.VERSION.SDK_INT < 34)
        root.addView(statusCard(
            "Màn hình cuộc gọi đến",
            if (callNotificationAllowed) "Được phép mở toàn màn hình" else "Dùng CallStyle và thông báo nổi",
            if (callNotificationAllowed) State.OK else State.WARN,
            if (Build.VERSION.SDK_INT >= 34) {
                "Android 14+ yêu cầu special access cho cuộc gọi toàn màn hình; cuốc/đơn vẫn giữ heads-up + data HIGH dự phòng"
            } else {
                "Cuộc gọi dùng full-screen; cuốc/đơn dùng incoming surface + thông báo HIGH"
            }
        ))

        // Two flags give three outcomes: both true is OK, critical_ready alone is WARN, and
        // critical_ready false is ERROR whatever recommended_ready says. The detail marks each
        // channel flag with a tick or an exclamation mark.
        val realtimeR674 = localSnapshot.optJSONObject("realtime_readiness_r674") ?: JSONObject()
        val criticalReadyR674 = realtimeR674.optBoolean("critical_ready", false)
        val recommendedReadyR674 = realtimeR674.optBoolean("recommended_ready", false)
        root.addView(
            statusCard(
                "Sẵn sàng nhận realtime R674",
                when {
                    criticalReadyR674 && recommendedReadyR674 -> "Đã sẵn sàng đầy đủ"
                    criticalReadyR674 -> "Đã sẵn sàng; còn khuyến nghị tối ưu nền"
                    else -> "Còn thiết lập quan trọng cần bật"
                },
                when {
                    criticalReadyR674 && recommendedReadyR674 -> State.OK
                    criticalReadyR674 -> State.WARN
                    else -> State.ERROR
                },
                "Cuộc gọi ${if (realtimeR674.optBoolean("call_channels_ready", false)) "✓" else "!"} · Cuốc ${if (realtimeR674.optBoolean("driver_channels_ready", false)) "✓" else "!"} · Đơn ${if (realtimeR674.optBoolean("order_channels_ready", false)) "✓" else "!"} · Toàn màn hình ${if (realtimeR674.optBoolean("full_screen_call_allowed", false)) "✓" else "!"}"
            )
        )
        // Reuses the realtime object: battery_unrestricted picks OK or WARN, while
        // oem_background_settings_available only picks which explanatory sentence is shown.
        root.addView(
            statusCard(
                "Hoạt động nền",
                if (realtimeR674.optBoolean("battery_unrestricted", false)) "Không bị Doze hạn chế" else "Đang dùng tối ưu pin của Android",
                if (realtimeR674.optBoolean("battery_unrestricted", false)) State.OK else State.WARN,
                if (realtimeR674.optBoolean("oem_background_settings_available", false)) {
                    "Thiết bị có trang quản lý nền/tự khởi động riêng. Android không cung cấp API đáng tin cậy để Yoren tự xác nhận trạng thái OEM này."
                } else {
                    "FCM HIGH vẫn là đường chính; chế độ Không hạn chế có thể tăng độ ổn định trên thiết bị quản lý nền nghiêm ngặt."
                }
            )
        )

        // Counts from three separate snapshot entries are joined into one value line; only
        // real_fcm_count decides the colour, OK when above zero.
        val incomingDiagnosticsR678 = localSnapshot.optJSONObject("incoming_diagnostics_r678") ?: JSONObject()
        val incomingDeliveryR679 = localSnapshot.optJSONObject("incoming_delivery_evidence_r679") ?: JSONObject()
        val incomingRecoveryR679 = localSnapshot.optJSONObject("incoming_recovery_r679") ?: JSONObject()
        root.addView(
            statusCard(
                "Incoming reliability R681",
                "${incomingDiagnosticsR678.optInt("real_fcm_count", 0)} FCM thật · " +
                    "${incomingDeliveryR679.optInt("event_count", 0)} evidence chain · " +
                    "${incomingRecoveryR679.optInt("eligible_count", 0)} recovery eligible",
                if (incomingDiagnosticsR678.optInt("real_fcm_count", 0) > 0) State.OK else State.WARN,
                "R678 self-test + R679 delivery/recovery + R680 modularized runtime + R681 resource build hardening; không lưu payload riêng tư trong diagnostics/evidence."
            )
        )

        // optString without a default returns an empty string for a missing key, so the card is
        // WARN unless "release" matches the fixed value exactly.
        val notificationR612 = localSnapshot.optJSONObject("notification_ux_r612") ?: JSONObject()
        val r612Active = notificationR612.optString("release") == "YOREN_612_NOTIFY_UX_R1"
        root.addView(
            statusCard(
                "Trình bày thông báo Yoren 612",
                if (r612Active) "Đang dùng chính sách chuyên nghiệp" else "Chưa xác nhận chính sách R612",
                if (r612Active) State.OK else State.WARN,
                "CallStyle cho cuộc gọi · MessagingStyle cho tin nhắn · Heads-up cho đơn/cuốc/tiền · Ẩn payload trên màn hình khóa"
            )
        )

        // Only a sync_state of exactly "synced" gives OK. Each mode in the detail falls back to
        // "alert" when missing.
        val deviceR613 = localSnapshot.optJSONObject("device_notification_profile_r613") ?: JSONObject()
        val deviceSynced = deviceR613.optString("sync_state", "") == "synced"
        root.addView(
            statusCard(
                "Hồ sơ thông báo thiết bị R613",
                "${deviceR613.optString("profile_label", "Điện thoại chính")} · ${if (deviceSynced) "đã đồng bộ" else "đang dùng cục bộ"}",
                if (deviceSynced) State.OK else State.WARN,
                "Cuộc gọi ${deviceR613.optString("call_mode", "alert")} · Đơn ${deviceR613.optString("order_mode", "alert")} · Cuốc ${deviceR613.optString("job_mode", "alert")} · Routing máy chủ vẫn OFF"
            )
        )
        // This button sits among the notification cards rather than in the final action section,
        // so it appears directly under the R613 card.
        actionButton("Mở Thiết bị và thông báo R613") {
            startActivity(Intent(this@AppHealthActivity, DeviceNotificationSettingsActivityR613::class.java))
        }
        // This flag and system_alert_enabled default to true, so a missing key reads as enabled
        // and OK. The main "enabled" flag above works the opposite way and defaults to false.
        root.addView(statusCard(
            "Màn hình tin nhắn đến",
            if (notifications.optBoolean("message_incoming_screen_enabled", true)) "Đang bật" else "Đang tắt",
            if (notifications.optBoolean("message_incoming_screen_enabled", true)) State.OK else State.WARN,
            "Tin nhắn thường vẫn dùng kênh Tin nhắn Yoren; màn hình đến chỉ mở khi người dùng không ở trong đoạn chat"
        ))
        root.addView(statusCard(
            "Thông báo từ ứng dụng",
            if (notifications.optBoolean("system_alert_enabled", true)) "Đang bật" else "Đang tắt",
            if (notifications.optBoolean("system_alert_enabled", true)) State.OK else State.WARN,
            "R13 dùng kênh Thông báo từ Yoren riêng, không còn phụ thuộc kênh im lặng cũ"
        ))

        // registered_with_server outranks token_present. Registered gives OK, a token without
        // registration gives WARN, and neither gives ERROR. The detail shows only the
        // token_fingerprint field.
        val push = localSnapshot.optJSONObject("push") ?: JSONObject()
        root.addView(statusCard(
            "Kết nối thông báo đẩy",
            when {
                push.optBoolean("registered_with_server", false) -> "Đã đăng ký"
                push.optBoolean("token_present", false) -> "Có mã thiết bị, đang chờ đồng bộ"
                else -> "Chưa có mã thiết bị"
            },
            if (push.optBoolean("registered_with_server", false)) State.OK else if (push.optBoolean("token_present", false)) State.WARN else State.ERROR,
            "Mã kiểm tra: ${push.optString("token_fingerprint", "-")}"
        ))

        // A closed inbox database outranks the counts: db_open false gives ERROR and replaces the
        // count text; otherwise any unread item gives WARN.
        val inbox = localSnapshot.optJSONObject("notification_inbox") ?: JSONObject()
        root.addView(statusCard(
            "Hộp thư thông báo",
            if (!inbox.optBoolean("db_open", false)) "Không mở được hộp thư"
            else "${inbox.optInt("unread", 0)} chưa đọc · ${inbox.optInt("actionable", 0)} đang hiệu lực",
            if (!inbox.optBoolean("db_open", false)) State.ERROR else if (inbox.optInt("unread", 0) > 0) State.WARN else State.OK,
            "Tổng ${inbox.optInt("total", 0)} thông báo được lưu trên thiết bị"
        ))

        // The text checks ok, failed, retry and running in that order. The state is ERROR when ok
        // is false or any task failed, and WARN on retries or pending_web_signals above zero.
        // Otherwise it is OK, so running tasks alone stay OK.
        val backgroundTasks = localSnapshot.optJSONObject("background_tasks") ?: JSONObject()
        val taskFailed = backgroundTasks.optInt("failed", 0)
        val taskRetry = backgroundTasks.optInt("retry", 0)
        val taskRunning = backgroundTasks.optInt("running", 0)
        root.addView(statusCard(
            "Tác vụ nền",
            when {
                !backgroundTasks.optBoolean("ok", false) -> "Không đọc được trạng thái"
                taskFailed > 0 -> "${taskFailed} tác vụ cần kiểm tra"
                taskRetry > 0 -> "${taskRetry} tác vụ đang chờ thử lại"
                taskRunning > 0 -> "${taskRunning} tác vụ đang chạy"
                else -> "Đang hoạt động"
            },
            if (!backgroundTasks.optBoolean("ok", false) || taskFailed > 0) State.ERROR else if (taskRetry > 0 || backgroundTasks.optInt("pending_web_signals", 0) > 0) State.WARN else State.OK,
            "Chờ WebView: ${backgroundTasks.optInt("pending_web_signals", 0)} · WorkManager B4"
        ))

        // Counts channels that exist and are disabled. Example: entries {exists true, enabled
        // false}, {exists false} and {exists true, enabled true} give 1. A non-object entry
        // becomes an empty object and is not counted.
        val channels = notifications.optJSONArray("channels") ?: JSONArray()
        var disabledChannels = 0
        for (i in 0 until channels.length()) {
            val item = channels.optJSONObject(i) ?: JSONObject()
            if (item.optBoolean("exists", false) && !item.optBoolean("enabled", false)) {
                disabledChannels += 1
            }
        }
        root.addView(statusCard(
            "Kênh thông báo",
            if (disabledChannels == 0) "Không phát hiện kênh bị tắt" else "$disabledChannels kênh đang bị tắt",
            if (disabledChannels == 0) State.OK else State.WARN,
            "Cuộc gọi, tin nhắn, cuốc xe, đơn hàng, thông báo ứng dụng và nhận tiền"
        ))

        // The text follows current_device_seen while the colour follows queued, so an unseen
        // device with nothing queued still shows OK.
        val multiDevice = localSnapshot.optJSONObject("multi_device_state") ?: JSONObject()
        root.addView(statusCard(
            "Đồng bộ nhiều thiết bị B17",
            if (multiDevice.optBoolean("current_device_seen", false)) "Thiết bị hiện tại đã được hệ thống nhận diện" else "Đang chờ đối soát thiết bị",
            if (multiDevice.optInt("queued", 0) > 0) State.WARN else State.OK,
            "Thiết bị hoạt động: ${multiDevice.optInt("active_devices", 0)} · Chờ gửi: ${multiDevice.optInt("queued", 0)} · Không xóa archive trên thiết bị khác"
        ))

        // contract_match alone decides OK or WARN; both counters in the detail default to 0.
        val multiDeviceCoordinationR615 = localSnapshot.optJSONObject("multi_device_event_coordination_r615") ?: JSONObject()
        val multiDeviceContractOk = multiDeviceCoordinationR615.optBoolean("contract_match", false)
        root.addView(statusCard(
            "Biên nhận sự kiện đa thiết bị R615",
            if (multiDeviceContractOk) "Đang đối soát trạng thái hiển thị giữa các thiết bị" else "Đang chờ snapshot R615 đầu tiên",
            if (multiDeviceContractOk) State.OK else State.WARN,
            "Nhận gần nhất: ${multiDeviceCoordinationR615.optInt("last_remote_receipt_count", 0)} · Áp dụng cục bộ: ${multiDeviceCoordinationR615.optInt("last_applied_local_count", 0)} · Đồng bộ hiển thị; thao tác cuộc gọi/cuốc do máy chủ quyết định, không phát lại offline"
        ))

        // The last receipt state is read through a nullable chain, so a missing last_receipt
        // object prints an empty string instead of failing.
        val serverActionAuthorityR615A2 = localSnapshot.optJSONObject("server_action_authority_r615_a2") ?: JSONObject()
        val serverActionContractOk = serverActionAuthorityR615A2.optBoolean("contract_match", false)
        root.addView(statusCard(
            "Quyền quyết định cuộc gọi và cuốc R615-A2",
            if (serverActionContractOk) "Máy chủ đang xác nhận thao tác cuối cùng" else "Đang chờ snapshot authority đầu tiên",
            if (serverActionContractOk) State.OK else State.WARN,
            "Receipt gần nhất: ${serverActionAuthorityR615A2.optJSONObject("last_receipt")?.optString("state", "") ?: ""} · Đồng bộ: ${serverActionAuthorityR615A2.optInt("last_remote_receipt_count", 0)} · Không phát lại thao tác khi offline"
        ))

        // The state is fixed at OK; received_count only changes the wording and the detail.
        val terminalSignalR615A3 = localSnapshot.optJSONObject("immediate_terminal_signal_r615_a3") ?: JSONObject()
        val terminalSignalCount = terminalSignalR615A3.optInt("received_count", 0)
        root.addView(statusCard(
            "Tín hiệu dừng tức thời R615-A3",
            if (terminalSignalCount > 0) "Đã nhận tín hiệu terminal từ thiết bị khác" else "Sẵn sàng nhận tín hiệu dừng tức thời",
            State.OK,
            "Đã nhận: $terminalSignalCount · Khớp panel đang mở: ${terminalSignalR615A3.optInt("matched_active_count", 0)} · Snapshot định kỳ vẫn là lớp dự phòng · Không phát lại thao tác nghiệp vụ"
        ))

        // Exactly zero pending ACKs gives OK; any positive count gives WARN and is shown in the
        // text.
        val terminalAckR615A4 = localSnapshot.optJSONObject("terminal_signal_ack_r615_a4") ?: JSONObject()
        val terminalAckPending = terminalAckR615A4.optInt("pending_count", 0)
        root.addView(statusCard(
            "Biên nhận tín hiệu terminal R615-A4",
            if (terminalAckPending == 0) "Không có ACK đang chờ gửi" else "Có $terminalAckPending ACK đang chờ mạng",
            if (terminalAckPending == 0) State.OK else State.WARN,
            "Đã gửi: ${terminalAckR615A4.optInt("sent_count", 0)} · Retry: ${terminalAckR615A4.optInt("retry_count", 0)} · Server không tự phát lại tín hiệu; snapshot vẫn là fallback"
        ))

        // internal_state picks both text and colour: PASS_INTERNAL is OK, FAIL is ERROR, and
        // REVIEW, the NOT_ENOUGH_SAMPLES fallback or any unknown value is WARN. Missing P95
        // metrics print as -1 ms.
        val deliveryCertR615A5 = localSnapshot.optJSONObject("terminal_delivery_certification_r615_a5") ?: JSONObject()
        val deliveryMetricsR615A5 = deliveryCertR615A5.optJSONObject("metrics") ?: JSONObject()
        val deliveryStateR615A5 = deliveryCertR615A5.optString("internal_state", "NOT_ENOUGH_SAMPLES")
        root.addView(statusCard(
            "Chứng nhận delivery R615-A5",
            when (deliveryStateR615A5) {
                "PASS_INTERNAL" -> "Đạt kiểm tra nội bộ trên thiết bị"
                "REVIEW" -> "Có chỉ số cần xem lại"
                "FAIL" -> "Không đạt kiểm tra nội bộ"
                else -> "Chưa đủ mẫu delivery"
            },
            if (deliveryStateR615A5 == "PASS_INTERNAL") State.OK else if (deliveryStateR615A5 == "FAIL") State.ERROR else State.WARN,
            "Mẫu ${deliveryCertR615A5.optInt("sample_count", 0)} · P95 xử lý ${deliveryMetricsR615A5.optLong("processing_p95_ms", -1L)} ms · P95 ACK ${deliveryMetricsR615A5.optLong("ack_total_p95_ms", -1L)} ms · Routing vẫn OFF"
        ))

        // Same pattern as the delivery card: READY_FOR_SERVER_REVIEW is OK, FAIL is ERROR, and
        // every other local_state, including the NOT_READY fallback, is WARN.
        val routingCanaryReadinessR616A1 = localSnapshot.optJSONObject("device_routing_canary_readiness_r616_a1") ?: JSONObject()
        val routingReadinessState = routingCanaryReadinessR616A1.optString("local_state", "NOT_READY")
        root.addView(statusCard(
            "Sẵn sàng canary routing R616-A1",
            when (routingReadinessState) {
                "READY_FOR_SERVER_REVIEW" -> "Sẵn sàng chạy gate read-only trên VPS"
                "PROFILE_READY" -> "Profile đã sẵn sàng; delivery chưa đủ"
                "REVIEW" -> "Có chỉ số cần xem lại"
                "FAIL" -> "Không đạt điều kiện cục bộ"
                else -> "Chưa sẵn sàng"
            },
            if (routingReadinessState == "READY_FOR_SERVER_REVIEW") State.OK else if (routingReadinessState == "FAIL") State.ERROR else State.WARN,
            "Profile ready ${routingCanaryReadinessR616A1.optBoolean("profile_ready", false)} · Delivery ready ${routingCanaryReadinessR616A1.optBoolean("delivery_ready", false)} · Routing eligibility luôn NO ở R616-A1"
        ))

        // fail_closed true gives OK; false or missing gives ERROR. max_offline_hours falls back to
        // 120 in the detail.
        val posOfflineFoundationR617A1 = localSnapshot.optJSONObject("pos_offline_foundation_r617_a1") ?: JSONObject()
        val posFoundationOk = posOfflineFoundationR617A1.optBoolean("fail_closed", false)
        root.addView(statusCard(
            "Nền POS Offline R617-A1",
            if (posFoundationOk) "Đã cài nền an toàn; tính năng vẫn OFF" else "Không đạt trạng thái fail-closed",
            if (posFoundationOk) State.OK else State.ERROR,
            "Lease OFF · Snapshot OFF · Import OFF · Kill switch ON · Trần thiết kế ${posOfflineFoundationR617A1.optInt("max_offline_hours", 120)} giờ"
        ))

        // safe_shadow_state alone sets the colour. The text checks shadow_lease_verified before
        // device_registered_shadow. The keystore label reads READY only for a non-blank
        // device_public_key_fingerprint, and a missing key yields an empty string, so MISSING.
        val posOfflineDeviceLeaseR617A2 = localSnapshot.optJSONObject("pos_offline_device_lease_r617_a2") ?: JSONObject()
        val posLeaseOk = posOfflineDeviceLeaseR617A2.optBoolean("safe_shadow_state", false)
        root.addView(statusCard(
            "Thiết bị & lease POS Offline R617-A2",
            when {
                !posLeaseOk -> "Không đạt cấu hình fail-closed"
                posOfflineDeviceLeaseR617A2.optBoolean("shadow_lease_verified", false) -> "Đã xác minh lease SHADOW"
                posOfflineDeviceLeaseR617A2.optBoolean("device_registered_shadow", false) -> "Thiết bị SHADOW đã đăng ký; chưa có lease"
                else -> "Sẵn sàng đăng ký SHADOW"
            },
            if (posLeaseOk) State.OK else State.ERROR,
            "Keystore ${if (posOfflineDeviceLeaseR617A2.optString("device_public_key_fingerprint").isNotBlank()) "READY" else "MISSING"} · Lease production OFF · Tạo đơn OFF · Kill switch ON"
        ))

        val posOfflineSecurityR617A3 = localSnapshot.optJSONObject("pos_offline_security_r617_a3") ?: JSONObject()
        // Comparing with true turns a missing secure_database object, where the safe call yields
        // null, into false.
        val posDbReady = posOfflineSecurityR617A3.optJSONObject("secure_database")?.optBoolean("local_db_ready", false) == true
        // With the database ready, the value shows the clock-guard state; otherwise it shows the
        // database state. Each nested lookup falls back to its own default string when its object
        // is missing.
        root.addView(statusCard(
            "DB bảo mật & clock guard R617-A3",
            if (posDbReady) {
                posOfflineSecurityR617A3.optJSONObject("clock_guard")?.optString("clock_guard_state", "NO_VERIFIED_LEASE")
                    ?: "NO_VERIFIED_LEASE"
            } else posOfflineSecurityR617A3.optJSONObject("secure_database")?.optString("local_db_state", "NOT_READY")
                ?: "NOT_READY",
            if (posDbReady) State.OK else State.ERROR,
            "AES-256-GCM · Keystore wrapping · đổi giờ không kéo dài lease · reboot/clone fail-closed"
        ))

        // The safety flag sets the colour. The text checks safety, then verification, then
        // staleness, so an unverified snapshot is reported before any stale flag.
        val posOfflineSnapshotR617A4 = localSnapshot.optJSONObject("pos_offline_read_only_snapshot_r617_a4") ?: JSONObject()
        val snapshotLoadSafe = posOfflineSnapshotR617A4.optBoolean("safe_read_only_state", false)
        val snapshotVerified = posOfflineSnapshotR617A4.optBoolean("cryptographically_verified", false)
        root.addView(statusCard(
            "Snapshot POS chỉ đọc R617-A4",
            when {
                !snapshotLoadSafe -> "Không đạt cấu hình fail-closed"
                !snapshotVerified -> "Sẵn sàng tải snapshot đã ký"
                posOfflineSnapshotR617A4.optBoolean("stale", false) -> "Snapshot đã xác minh nhưng quá hạn"
                else -> "Snapshot đã xác minh và còn hiệu lực đọc-only"
            },
            if (snapshotLoadSafe) State.OK else State.ERROR,
            "Sản phẩm ${posOfflineSnapshotR617A4.optInt("product_count", 0)} · Danh mục ${posOfflineSnapshotR617A4.optInt("category_count", 0)} · Bàn ${posOfflineSnapshotR617A4.optInt("table_count", 0)} · Tạo đơn/Import/Thanh toán OFF"
        ))

        val posOfflineJournalR617A5 = localSnapshot.optJSONObject("pos_offline_local_order_journal_r617_a5") ?: JSONObject()
        val posJournalSnapshot = posOfflineJournalR617A5.optJSONObject("snapshot") ?: JSONObject()
        val posJournalReceipt = posOfflineJournalR617A5.optJSONObject("journal") ?: JSONObject()
        // Both the snapshot's safe_local_journal_state and the journal's safe flag must be true.
        // stale defaults to true here, so a missing flag counts as expired and gives WARN even
        // when both safety flags hold.
        val posJournalSafe =
            posJournalSnapshot.optBoolean("safe_local_journal_state", false) &&
                posJournalReceipt.optBoolean("safe", false)
        root.addView(statusCard(
            "Journal đơn POS cục bộ R617-A5",
            when {
                !posJournalSafe -> "Chưa sẵn sàng hoặc chưa có lease/snapshot A5"
                posJournalSnapshot.optBoolean("stale", true) -> "Snapshot/lease A5 đã hết hiệu lực"
                else -> "Sẵn sàng tạo đơn PENDING_LOCAL_ONLY"
            },
            if (posJournalSafe && !posJournalSnapshot.optBoolean("stale", true)) State.OK else State.WARN,
            "Đơn chờ cục bộ ${posJournalReceipt.optInt("pending_local_order_count", 0)} · AES-256-GCM + ECDSA · Production import/Thanh toán OFF · Kill switch ON"
        ))

        // The text depends on last_state being IMPORT_SHADOW_VALIDATED and the colour on
        // safe_shadow_state; the three counters in the detail default to 0.
        val posOfflineImportShadowR617A6 = localSnapshot.optJSONObject("pos_offline_import_shadow_r617_a6") ?: JSONObject()
        val posShadowSafe = posOfflineImportShadowR617A6.optBoolean("safe_shadow_state", false)
        root.addView(statusCard(
            "Import/idempotency shadow R617-A6",
            if (posOfflineImportShadowR617A6.optString("last_state", "NOT_RUN") == "IMPORT_SHADOW_VALIDATED")
                "Đã đối chiếu shadow, chưa ghi order production"
            else "Sẵn sàng đối chiếu journal khi online",
            if (posShadowSafe) State.OK else State.WARN,
            "WOULD_ACCEPT ${posOfflineImportShadowR617A6.optInt("would_accept_count", 0)} · WOULD_REJECT ${posOfflineImportShadowR617A6.optInt("would_reject_count", 0)} · DUPLICATE ${posOfflineImportShadowR617A6.optInt("duplicate_count", 0)} · Order/Payment/Inventory write OFF"
        ))

        val posOfflineCanaryR617A7 = localSnapshot.optJSONObject("pos_offline_import_canary_r617_a7") ?: JSONObject()
        val posCanarySafe = posOfflineCanaryR617A7.optBoolean("safe_client_state", false)
        // A receipt counts as verified only when last_server_order_id is positive and
        // last_journal_ack contains the fixed marker; the "NONE" fallback never passes. The colour
        // depends only on safe_client_state.
        val posCanaryReceiptVerified = posOfflineCanaryR617A7.optLong("last_server_order_id", 0L) > 0L &&
            posOfflineCanaryR617A7.optString("last_journal_ack", "NONE").contains("ACKED_SERVER_RECEIPT_A7")
        root.addView(statusCard(
            "Production import canary R617-A7",
            if (posCanaryReceiptVerified) "Đã xác minh receipt server và ACK journal" else "Canary mặc định OFF; chỉ mở theo Store + thiết bị + thời hạn",
            if (posCanarySafe) State.OK else State.WARN,
            "Mỗi lần 1 đơn · cần A6 WOULD_ACCEPT · receipt RS256 trước ACK · Payment OFF · Đơn gắn bàn deferred · server order #${posOfflineCanaryR617A7.optLong("last_server_order_id", 0L)}"
        ))

        // Auto-abort comes first in the text and also forces WARN. Otherwise the text checks
        // receipt verification, then a last_state starting with "RECONCILIATION".
        val posOfflineReconciliationR617A8 = localSnapshot.optJSONObject("pos_offline_reconciliation_r617_a8") ?: JSONObject()
        val posReconciliationSafe = posOfflineReconciliationR617A8.optBoolean("safe_client_state", false)
        val posAutoAborted = posOfflineReconciliationR617A8.optBoolean("canary_auto_aborted", false)
        val posRecoveryReceiptVerified = posOfflineReconciliationR617A8.optLong("last_server_order_id", 0L) > 0L &&
            posOfflineReconciliationR617A8.optString("last_journal_ack", "NONE").contains("ACKED_SERVER_RECEIPT_A8")
        root.addView(statusCard(
            "Post-import reconciliation R617-A8",
            when {
                posAutoAborted -> "Invariant violation: canary đã tự đóng"
                posRecoveryReceiptVerified -> "Durable order đã đối chiếu và recovery receipt được ACK"
                posOfflineReconciliationR617A8.optString("last_state", "NOT_RUN").startsWith("RECONCILIATION") -> "Đã chạy reconciliation"
                else -> "Sẵn sàng recovery từ durable core order"
            },
            if (posReconciliationSafe && !posAutoAborted) State.OK else State.WARN,
            "Không ghi business data · receipt A8 RS256 không phụ thuộc evidence 24h · inventory=${posOfflineReconciliationR617A8.optString("last_inventory_state", "UNKNOWN")} · Payment OFF · server order #${posOfflineReconciliationR617A8.optLong("last_server_order_id", 0L)}"
        ))

        // canary_auto_aborted is checked first for the text and also blocks OK. promotion_eligible
        // comes next, then a last_state of CERTIFICATION_BLOCKED.
        val posOfflineCertificationR617A9 = localSnapshot.optJSONObject("pos_offline_certification_r617_a9") ?: JSONObject()
        val posCertificationSafe = posOfflineCertificationR617A9.optBoolean("safe_client_state", false)
        val posPromotionEligible = posOfflineCertificationR617A9.optBoolean("promotion_eligible", false)
        root.addView(statusCard(
            "Real canary certification R617-A9",
            when {
                posOfflineCertificationR617A9.optBoolean("canary_auto_aborted", false) -> "Certification phát hiện invariant: canary đã tự đóng"
                posPromotionEligible -> "Đủ điều kiện để xem xét promotion; không tự promotion"
                posOfflineCertificationR617A9.optString("last_state", "NOT_RUN") == "CERTIFICATION_BLOCKED" -> "Certification chưa đạt promotion gate"
                else -> "Chưa chạy chứng nhận real-canary"
            },
            if (posCertificationSafe && !posOfflineCertificationR617A9.optBoolean("canary_auto_aborted", false)) State.OK else State.WARN,
            "READ-ONLY · Auto promotion OFF · real canary=${posOfflineCertificationR617A9.optInt("real_canary_order_count", 0)} · replay probes=${posOfflineCertificationR617A9.optInt("idempotent_replay_probe_count", 0)} · Payment/Table/Live import OFF"
        ))

        // Abort comes first, then eligibility, then a SOAK_HOLD state. Counters in the detail that
        // the other cards default to 0 fall back to -1 here, so a missing key prints -1 rather
        // than 0.
        val posOfflineSoakR617A10 = localSnapshot.optJSONObject("pos_offline_soak_r617_a10") ?: JSONObject()
        val posSoakSafe = posOfflineSoakR617A10.optBoolean("safe_client_state", false)
        val posSoakEligible = posOfflineSoakR617A10.optBoolean("promotion_review_eligible", false)
        val posSoakAutoAbort = posOfflineSoakR617A10.optBoolean("auto_abort_triggered", false)
        root.addView(statusCard(
            "Multi-order soak & promotion controller R617-A10",
            when {
                posSoakAutoAbort -> "Soak vượt ngưỡng an toàn: canary đã tự đóng"
                posSoakEligible -> "Soak PASS; chỉ đề xuất ${posOfflineSoakR617A10.optString("recommended_level", "promotion review")}"
                posOfflineSoakR617A10.optString("last_state", "NOT_RUN") == "SOAK_HOLD" -> "Soak chưa đủ tất cả gate"
                else -> "Chưa chạy soak A10"
            },
            if (posSoakSafe && !posSoakAutoAbort) State.OK else State.WARN,
            "Orders=${posOfflineSoakR617A10.optInt("orders", 0)} · sessions=${posOfflineSoakR617A10.optInt("sessions", 0)} · reconnects=${posOfflineSoakR617A10.optInt("reconnects", 0)} · reboots=${posOfflineSoakR617A10.optInt("reboots", 0)} · recovery=${posOfflineSoakR617A10.optInt("recovery_receipts", 0)} · retry=${posOfflineSoakR617A10.optInt("retry_probes", 0)} · duplicate=${posOfflineSoakR617A10.optInt("duplicate_count", -1)} · invariant=${posOfflineSoakR617A10.optInt("invariant_count", -1)} · unresolved=${posOfflineSoakR617A10.optInt("unresolved_attempts", -1)} · ACK fail=${posOfflineSoakR617A10.optInt("local_ack_failures", -1)} · evidence overflow=${posOfflineSoakR617A10.optInt("evidence_overflow_count", -1)} · cert replay=${posOfflineSoakR617A10.optInt("certification_replay_probes", 0)} · error=${posOfflineSoakR617A10.optInt("error_rate_bps", -1)} bps · pending evidence=${posOfflineSoakR617A10.optInt("pending_events", 0)} · Auto promotion OFF"
        ))

        val posOfflineActuatorR617A11 = localSnapshot.optJSONObject("pos_offline_promotion_r617_a11") ?: JSONObject()
        val posActuatorSafe = posOfflineActuatorR617A11.optBoolean("safe_client_state", false)
        // Active needs both the exact last_state and cryptographic verification. While inactive,
        // the state is OK whenever safe_client_state holds. While active, it is OK only if scope
        // is also SINGLE_DEVICE; for example, active with scope "STORE" gives WARN.
        val posActuatorActive = posOfflineActuatorR617A11.optString("last_state") == "PROMOTION_ACTIVE_BOUNDED" &&
            posOfflineActuatorR617A11.optBoolean("cryptographically_verified", false)
        root.addView(statusCard(
            "Bounded promotion actuator R617-A11",
            when {
                posActuatorActive -> "Grant giới hạn đang ACTIVE cho đúng thiết bị"
                else -> "Promotion đang DISARMED / chưa có grant active"
            },
            if (posActuatorSafe && (!posActuatorActive || posOfflineActuatorR617A11.optString("scope") == "SINGLE_DEVICE")) State.OK else State.WARN,
            "POS app không có ACTIVATE · 2-phase super-admin · scope=${posOfflineActuatorR617A11.optString("scope", "NONE")} · grant=${posOfflineActuatorR617A11.optString("grant_id", "")} · expiry=${posOfflineActuatorR617A11.optString("expires_at_utc", "")} · daily=${posOfflineActuatorR617A11.optInt("daily_order_limit", 0)} · max=${posOfflineActuatorR617A11.optDouble("max_order_total", 0.0)} · Auto promotion/Payment/Table/Live import OFF"
        ))

        val posOfflineRolloutR617A12 = localSnapshot.optJSONObject("pos_offline_rollout_r617_a12") ?: JSONObject()
        val posRolloutSafe = posOfflineRolloutR617A12.optBoolean("safe_client_state", false)
        // Same shape as the actuator card, but an active member is OK only when its level is
        // contained in PosOfflineRolloutContractR617A12.ALLOWED_LEVELS.
        val posRolloutActive = posOfflineRolloutR617A12.optString("last_state") == "ROLLOUT_ACTIVE_MEMBER" &&
            posOfflineRolloutR617A12.optBoolean("cryptographically_verified", false)
        root.addView(statusCard(
            "Controlled rollout R617-A12",
            when {
                posRolloutActive ->
                    "Thiết bị đang thuộc rollout ${posOfflineRolloutR617A12.optString("level", "")}"
                else -> "Rollout DISARMED / thiết bị không phải member"
            },
            if (posRolloutSafe && (!posRolloutActive || PosOfflineRolloutContractR617A12.ALLOWED_LEVELS.contains(posOfflineRolloutR617A12.optString("level")))) State.OK else State.WARN,
            "POS app không có PREPARE/ACTIVATE/COMPLETE/ROLLBACK · per-device A10 PASS · no-skip LEVEL_1→2→3→4 · Store-level abort · rollout=${posOfflineRolloutR617A12.optString("rollout_id", "")} · member=${posOfflineRolloutR617A12.optString("member_state", "")} · store=${posOfflineRolloutR617A12.optString("store_state", "")} · Auto promotion/Payment/Table/Live import OFF"
        ))

        // contract_version must equal one fixed string for OK. The detail falls back to "8.13" and
        // ReleaseTrainContract.TARGET_SDK when fields are missing.
        val releaseTrain = localSnapshot.optJSONObject("release_train") ?: JSONObject()
        val releaseContractOk = releaseTrain.optString("contract_version") ==
            "LK24H_AUTOMATED_RELEASE_TRAIN_CONTRACT_V1"
        root.addView(statusCard(
            "Chuỗi phát hành B18",
            if (releaseContractOk) "Đã khóa quy trình phát hành" else "Chưa xác nhận contract phát hành",
            if (releaseContractOk) State.OK else State.WARN,
            "Gradle ${releaseTrain.optString("gradle", "8.13")} · SDK ${releaseTrain.optInt("target_sdk", ReleaseTrainContract.TARGET_SDK)} · Bắt buộc APK/AAB ký, R8 và kiểm thử cài đè"
        ))

        // Unknown or missing states fall through to the else branches, which give OK, so this card
        // never shows ERROR; below-minimum and update-available both give WARN.
        val rolloutCompatibility = localSnapshot.optJSONObject("release_rollout_compatibility") ?: JSONObject()
        val rolloutState = rolloutCompatibility.optString("state", "UNKNOWN_FAIL_OPEN")
        root.addView(statusCard(
            "Tương thích phiên bản B19",
            when (rolloutState) {
                "BELOW_MINIMUM_ADVISORY" ->
                    "Phiên bản dưới mức tương thích tối thiểu"
                "UPDATE_AVAILABLE" ->
                    "Có phiên bản mới được khuyến nghị"
                "CURRENT" ->
                    "Phiên bản hiện tại phù hợp chính sách"
                else -> "Không có chính sách mới; app tiếp tục hoạt động"
            },
            when (rolloutState) {
                "BELOW_MINIMUM_ADVISORY" -> State.WARN
                "UPDATE_AVAILABLE" -> State.WARN
                "CURRENT" -> State.OK
                else -> State.OK
            },
            "Hiện tại ${rolloutCompatibility.optInt("current_version_code", 689)} · Tối thiểu ${rolloutCompatibility.optInt("min_supported_version_code", 0)} · Khuyến nghị ${rolloutCompatibility.optInt("recommended_version_code", 0)} · Fail-open, không khóa nghiệp vụ"
        ))

        // The colour depends only on pending_upgrade_restore; last_restore_mode only picks the
        // text.
        val runtimeContinuity = localSnapshot.optJSONObject("runtime_continuity") ?: JSONObject()
        val lastRestoreMode = runtimeContinuity.optString("last_restore_mode", "NONE")
        root.addView(statusCard(
            "Phục hồi trạng thái B20",
            when (lastRestoreMode) {
                "SAVED_INSTANCE_SAFE_ROUTE" ->
                    "Đã phục hồi tuyến an toàn sau khi tiến trình được tạo lại"
                "POST_UPDATE_SAFE_ROUTE" ->
                    "Đã phục hồi tuyến an toàn sau cập nhật"
                else -> "Đã sẵn sàng phục hồi an toàn"
            },
            if (runtimeContinuity.optBoolean("pending_upgrade_restore", false)) State.WARN else State.OK,
            "Không lưu query/token · Không replay nghiệp vụ · Package replaced: ${if (runtimeContinuity.optBoolean("package_replaced_seen", false)) "đã ghi nhận" else "chưa ghi nhận"}"
        ))

        // validated outranks connected: validated gives OK, connected but unvalidated gives WARN,
        // and no connection gives ERROR. The transport name is appended to the connected text.
        section("Mạng và dữ liệu thiết bị")
        val network = localSnapshot.optJSONObject("network") ?: JSONObject()
        root.addView(statusCard(
            "Kết nối mạng",
            if (network.optBoolean("connected", false)) "Đang kết nối ${network.optString("transport", "")}" else "Không có mạng",
            if (network.optBoolean("validated", false)) State.OK else if (network.optBoolean("connected", false)) State.WARN else State.ERROR,
            if (network.optBoolean("validated", false)) "Internet đã được hệ điều hành xác minh" else "Kết nối chưa được xác minh"
        ))


        // The state is fixed at OK; a positive renderer_gone_count only changes the wording.
        val rendererRecoveryB23 =
            localSnapshot.optJSONObject("webview_renderer_recovery") ?: JSONObject()
        root.addView(statusCard(
            "Phục hồi WebView B23",
            if (rendererRecoveryB23.optLong("renderer_gone_count", 0L) > 0L) {
                "Đã tự phục hồi WebView bị Android thu hồi"
            } else {
                "WebView renderer đang ổn định"
            },
            State.OK,
            "Phục hồi ${rendererRecoveryB23.optLong("recovery_committed_count", 0L)} lần · Chỉ tải lại route HTTPS an toàn · Không replay query/form/nghiệp vụ"
        ))

        val secureTransportB25 =
            localSnapshot.optJSONObject("secure_transport_external_navigation") ?: JSONObject()
        // Defaults to true, so a missing key is treated as cleartext allowed and shows WARN.
        val cleartextAllowed = secureTransportB25.optBoolean("cleartext_traffic_allowed", true)
        root.addView(statusCard(
            "Kết nối HTTPS B25",
            if (cleartextAllowed) "Cleartext vẫn đang được cho phép" else "Ứng dụng chỉ dùng HTTPS cho kết nối mạng",
            if (cleartextAllowed) State.WARN else State.OK,
            "HTTP nội bộ được nâng lên HTTPS khi an toàn · Liên kết HTTP ngoài bị chặn · Không pin chứng thư để tránh khóa nhầm khi thay chứng thư"
        ))

        val fileTransferB26 =
            localSnapshot.optJSONObject("secure_file_transfer") ?: JSONObject()
        // The state is fixed at OK; rejected_count only switches the text, and max_selected_items
        // falls back to 20.
        root.addView(statusCard(
            "Tệp tải lên/xuống B26",
            if (fileTransferB26.optLong("rejected_count", 0L) > 0L) {
                "Đã chặn tệp hoặc liên kết không đạt chính sách"
            } else {
                "Biên tệp đang hoạt động an toàn"
            },
            State.OK,
            "Tối đa ${fileTransferB26.optInt("max_selected_items", 20)} tệp · File:// bị chặn · Cookie phiên chỉ gửi cho HTTPS Yoren · Không xóa tệp từ xa"
        ))

        val notificationPrivacyB27 =
            localSnapshot.optJSONObject("notification_privacy") ?: JSONObject()
        val publicChannelCount = notificationPrivacyB27.optInt("public_channel_count", 0)
        // Any positive public_channel_count gives WARN and is quoted in the text.
        root.addView(statusCard(
            "Riêng tư màn hình khóa B27",
            if (publicChannelCount > 0) {
                "Có $publicChannelCount kênh cũ đang để công khai theo cài đặt Android"
            } else {
                "Nội dung notification mặc định được ẩn trên màn hình khóa"
            },
            if (publicChannelCount > 0) State.WARN else State.OK,
            "Public version theo từng loại không chứa số tiền, người gọi, nội dung tin nhắn, địa chỉ đơn hoặc điểm đón · Chỉ cuộc gọi có thể mở toàn màn hình"
        ))

        val sensitiveSurfaceB28 =
            localSnapshot.optJSONObject("sensitive_surface_privacy") ?: JSONObject()
        // A missing key counts as debugging on, giving WARN. The clear delay is shown in whole
        // seconds through integer division: 60000 ms gives 60, and 90500 gives 90.
        val webDebugEnabledB28 =
            sensitiveSurfaceB28.optBoolean("webview_debugging_enabled", true)
        root.addView(statusCard(
            "Clipboard và màn hình nhạy cảm B28",
            if (webDebugEnabledB28) {
                "WebView debugging đang bật trên bản cài hiện tại"
            } else {
                "Bề mặt debug và clipboard nhạy cảm đang được bảo vệ"
            },
            if (webDebugEnabledB28) State.WARN else State.OK,
            "RTMP/stream key được đánh dấu nhạy cảm và tự xóa sau ${sensitiveSurfaceB28.optLong("sensitive_clipboard_clear_ms", 60000L) / 1000L} giây · Màn hình phát live chặn chụp/ghi màn hình · Không đọc clipboard từ xa"
        ))

        val entryIntegrityB29 =
            localSnapshot.optJSONObject("exported_entry_intent_integrity") ?: JSONObject()
        // A missing key counts as allowed, giving WARN. The TTL is shown in whole minutes: 600000
        // ms divided by 60000 gives 10.
        val externalExtrasAllowed =
            entryIntegrityB29.optBoolean("external_extras_allowed", true)
        root.addView(statusCard(
            "Biên Intent exported B29",
            if (externalExtrasAllowed) {
                "External extras chưa được khóa"
            } else {
                "Extra ngoài ứng dụng đã bị loại bỏ"
            },
            if (externalExtrasAllowed) State.WARN else State.OK,
            "Intent nội bộ dùng chữ ký HMAC theo cài đặt, TTL ${entryIntegrityB29.optLong("seal_ttl_ms", 600_000L) / 60_000L} phút · App-link ngoài chỉ nhận đúng 3 tuyến HTTPS · Không replay nghiệp vụ"
        ))

        val pendingIntentIntegrityB30 =
            localSnapshot.optJSONObject("pending_intent_action_integrity") ?: JSONObject()
        // A missing key counts as true, giving WARN.
        val pendingExtrasAllowed =
            pendingIntentIntegrityB30.optBoolean("extras_used_as_identity", true)
        root.addView(statusCard(
            "PendingIntent B30",
            if (pendingExtrasAllowed) {
                "PendingIntent vẫn phụ thuộc extras"
            } else {
                "Action notification được tách theo sự kiện"
            },
            if (pendingExtrasAllowed) State.WARN else State.OK,
            "Request code băm SHA-256 theo target + event + action · Immutable · Không dùng request code cố định · Không replay nghiệp vụ"
        ))

        val uriPermissionBoundaryB31 =
            localSnapshot.optJSONObject("fileprovider_uri_grant_boundary") ?: JSONObject()
        // -1 marks an unreadable count. 0 gives OK; a positive number gives WARN with the count;
        // -1 or any other negative value gives WARN with the unreadable text.
        val persistedUriGrants =
            uriPermissionBoundaryB31.optInt("legacy_persisted_grants_remaining", -1)
        root.addView(statusCard(
            "FileProvider và quyền URI B31",
            when {
                persistedUriGrants == 0 -> "Không còn quyền đọc tài liệu dài hạn ngoài ý muốn"
                persistedUriGrants > 0 -> "Còn $persistedUriGrants quyền tài liệu legacy cần thu hồi"
                else -> "Chưa đọc được trạng thái quyền tài liệu"
            },
            if (persistedUriGrants == 0) State.OK else State.WARN,
            "Chỉ chia sẻ web_chooser và device_local_downloads · Không chia sẻ toàn bộ files/external-files/cache · Upload chỉ dùng quyền tạm thời"
        ))

        val backupIsolationB32 =
            localSnapshot.optJSONObject("backup_device_transfer_isolation") ?: JSONObject()
        // Both flags default to true, so the card is OK only when both keys are present and false.
        val backupLocked =
            !backupIsolationB32.optBoolean("cloud_backup_allowed", true) &&
                !backupIsolationB32.optBoolean("device_transfer_allowed", true)
        root.addView(statusCard(
            "Backup và chuyển máy B32",
            if (backupLocked) "Dữ liệu app được giữ riêng trên thiết bị" else "Backup/chuyển máy chưa được khóa hoàn toàn",
            if (backupLocked) State.OK else State.WARN,
            "Native Archive, export, session, database, WebView storage, proof và download đều bị loại khỏi backup/restore · Không xóa dữ liệu hiện có"
        ))

        val secretStorageB33 =
            localSnapshot.optJSONObject("sensitive_local_secrets_at_rest") ?: JSONObject()
        // -1 means unknown. OK needs exactly zero legacy values plus key_alias_present true. A
        // positive count gets its own text, while -1 or a missing alias falls to the unconfirmed
        // text. Every outcome other than OK is WARN.
        val legacyPlaintextSecretCount =
            secretStorageB33.optInt("legacy_plaintext_secret_count", -1)
        val keystoreSecretOk =
            legacyPlaintextSecretCount == 0 && secretStorageB33.optBoolean("key_alias_present", false)
        root.addView(statusCard(
            "Mã hóa dữ liệu nhạy cảm B33",
            when {
                keystoreSecretOk -> "Token và khóa cục bộ đã được bảo vệ bằng Android Keystore"
                legacyPlaintextSecretCount > 0 -> "Còn $legacyPlaintextSecretCount giá trị legacy chờ migration an toàn"
                else -> "Chưa xác nhận được trạng thái Android Keystore"
            },
            if (keystoreSecretOk) State.OK else State.WARN,
            "AES-256-GCM · Không xuất secret value · Không ghi plaintext mới · Migration chỉ xóa legacy sau encrypted commit thành công"
        ))

        val sessionHandoffB34 =
            localSnapshot.optJSONObject("auth_session_handoff_logout") ?: JSONObject()
        // Both flags default to false and must both be true for OK.
        val sessionBoundaryB34 =
            sessionHandoffB34.optBoolean("one_time_login_url_required", false) &&
                sessionHandoffB34.optBoolean("push_unregister_session_bound", false)
        root.addView(statusCard(
            "Phiên đăng nhập và đăng xuất B34",
            if (sessionBoundaryB34) "Phiên native dùng one-time handoff và logout gắn session" else "Chưa xác nhận biên phiên đăng nhập",
            if (sessionBoundaryB34) State.OK else State.WARN,
            "Không log OAuth/JWT · Cookie fallback Secure + HttpOnly + SameSite=Lax · Unregister push dùng phiên đã chụp trước khi xóa cookie"
        ))

        val oneTimeTokenB35 =
            localSnapshot.optJSONObject("one_time_login_token_integrity") ?: JSONObject()
        // server_token_storage must equal "sha256" and server_atomic_consume must be true; a
        // missing value fails either test.
        val tokenBoundaryB35 =
            oneTimeTokenB35.optString("server_token_storage") == "sha256" &&
                oneTimeTokenB35.optBoolean("server_atomic_consume", false)
        root.addView(statusCard(
            "Token đăng nhập một lần B35",
            if (tokenBoundaryB35) "Token server được băm và chỉ tiêu thụ đúng một lần" else "Chưa xác nhận hash-at-rest/atomic consume",
            if (tokenBoundaryB35) State.OK else State.WARN,
            "Raw token không lưu/log trong app · SHA-256 tại server · Row lock + used_at · Không migration schema"
        ))

        val logoutTeardownB36 =
            localSnapshot.optJSONObject("authenticated_logout_session_teardown") ?: JSONObject()
        // Both the awaited cookie-clear callback and the session-storage clear must be reported
        // true.
        val logoutTeardownB36Ready =
            logoutTeardownB36.optBoolean("cookie_clear_callback_awaited", false) &&
                logoutTeardownB36.optBoolean("session_storage_cleared", false)
        root.addView(statusCard(
            "Đăng xuất an toàn B36",
            if (logoutTeardownB36Ready) "Phiên server, cookie và sessionStorage được dọn theo đúng thứ tự" else "Chưa xác nhận teardown phiên đăng xuất",
            if (logoutTeardownB36Ready) State.OK else State.WARN,
            "Server logout + push unregister có giới hạn · Chờ callback xóa cookie · Giữ LocalStorage, IndexedDB và Native Archive"
        ))

        val postBodyLoginB37 =
            localSnapshot.optJSONObject("post_body_login_handoff") ?: JSONObject()
        // raw_token_in_url_allowed defaults to true, so OK needs it present and false, together
        // with token_digest_domain_separated true.
        val postBodyLoginB37Ready =
            !postBodyLoginB37.optBoolean("raw_token_in_url_allowed", true) &&
                postBodyLoginB37.optBoolean("token_digest_domain_separated", false)
        root.addView(statusCard(
            "Đăng nhập POST body B37",
            when {
                postBodyLoginB37Ready -> "Token đăng nhập không nằm trong URL"
                else -> "Chưa xác nhận POST body handoff"
            },
            if (postBodyLoginB37Ready) State.OK else State.WARN,
            "POST HTTPS chính xác · Digest tách miền · Không hạ cấp GET/JWT"
        ))

        val popupIsolationB38 =
            localSnapshot.optJSONObject("webview_popup_navigation_isolation") ?: JSONObject()
        // OK needs the gesture requirement true and unknown_top_level_scheme_allowed present and
        // false.
        val popupIsolationB38Ready =
            popupIsolationB38.optBoolean("popup_user_gesture_required", false) &&
                !popupIsolationB38.optBoolean("unknown_top_level_scheme_allowed", true)
        root.addView(statusCard(
            "Popup và điều hướng WebView B38",
            if (popupIsolationB38Ready) {
                "Popup chỉ từ thao tác người dùng và scheme lạ bị chặn"
            } else {
                "Chưa xác nhận ranh giới popup"
            },
            if (popupIsolationB38Ready) State.OK else State.WARN,
            "WebView tạm không JS/DOM/file/content · External HTTPS mở ngoài · data/file/javascript/blob bị chặn"
        ))

        val webViewPermissionOriginB39 =
            localSnapshot.optJSONObject("webview_permission_origin_binding") ?: JSONObject()
        // Both origin flags default to false and must both be true.
        val webViewPermissionB39Ready =
            webViewPermissionOriginB39.optBoolean("exact_top_level_origin_required", false) &&
                webViewPermissionOriginB39.optBoolean("pending_request_canceled_on_navigation", false)
        root.addView(statusCard(
            "Quyền WebView theo origin B39",
            if (webViewPermissionB39Ready) {
                "Vị trí, camera và micro chỉ cấp cho đúng origin trang chính"
            } else {
                "Chưa xác nhận ràng buộc origin quyền WebView"
            },
            if (webViewPermissionB39Ready) State.OK else State.WARN,
            "HTTPS Yoren cùng origin · Hủy request chờ khi điều hướng · Iframe khác origin bị từ chối"
        ))

        val specializedTrustB24 =
            localSnapshot.optJSONObject("specialized_webview_trust_boundary") ?: JSONObject()
        // One flag, defaulting to false, decides both text and colour.
        val callPermissionOriginBound =
            specializedTrustB24.optBoolean("call_permission_origin_bound", false)
        root.addView(statusCard(
            "Biên tin cậy WebView B24",
            if (callPermissionOriginBound) {
                "Camera/micro chỉ cấp cho origin HTTPS tin cậy"
            } else {
                "Chưa xác nhận biên quyền WebView"
            },
            if (callPermissionOriginBound) State.OK else State.WARN,
            "Third-party cookie, mixed content và file access đều tắt trên WebView cuộc gọi/live · Không replay nghiệp vụ"
        ))

        val backgroundNetworkB22 =
            localSnapshot.optJSONObject("adaptive_background_network") ?: JSONObject()
        // The state is fixed at OK; auth_deferred_count only changes the wording, and the backoff
        // falls back to 60 seconds.
        root.addView(statusCard(
            "Mạng nền và pin B22",
            if (backgroundNetworkB22.optLong("auth_deferred_count", 0L) > 0L) {
                "Đã hoãn retry khi phiên đăng nhập hết hạn"
            } else {
                "Tác vụ mạng nền đang dùng chính sách tiết kiệm"
            },
            State.OK,
            "I/O chạy trên Dispatchers.IO · Backoff ${backgroundNetworkB22.optLong("work_backoff_seconds", 60L)} giây · Lỗi xác thực không làm mất lượt retry"
        ))

        val storageQuotaB21 =
            localSnapshot.optJSONObject("device_storage_quota") ?: JSONObject()
        // Reads the nested last_result. Delete errors outrank deleted bytes, and only errors give
        // WARN. Deleted bytes go through formatBytes, so 5242880 shows as 5.0 MB.
        val storageQuotaB21Result =
            storageQuotaB21.optJSONObject("last_result") ?: JSONObject()
        root.addView(statusCard(
            "Tự bảo vệ dung lượng B21",
            when {
                storageQuotaB21Result.optInt("delete_errors", 0) > 0 -> "Có cache tạm chưa dọn được"
                storageQuotaB21Result.optLong("deleted_bytes", 0L) > 0L ->
                    "Đã tự dọn ${formatBytes(storageQuotaB21Result.optLong("deleted_bytes", 0L))} cache tạm"
                else -> "Cache tạm trong giới hạn an toàn"
            },
            if (storageQuotaB21Result.optInt("delete_errors", 0) > 0) State.WARN else State.OK,
            "Chỉ dọn cache · Không xóa đơn/cuốc, downloads, proofs, database hoặc WebView storage"
        ))

        val storage = localSnapshot.optJSONObject("storage") ?: JSONObject()
        // The state string maps "OK" to OK and "LOW" to WARN; anything else, including the UNKNOWN
        // fallback, is ERROR. Each size gets an estimate marker appended when its scan_truncated
        // flag is set.
        root.addView(statusCard(
            "Dung lượng lưu trữ",
            "Còn ${formatBytes(storage.optLong("free_bytes", 0L))}",
            when (storage.optString("state", "UNKNOWN")) { "OK" -> State.OK; "LOW" -> State.WARN; else -> State.ERROR },
            "Dữ liệu app: ${formatBytes(storage.optLong("app_files_bytes", 0L))}${if (storage.optBoolean("app_files_scan_truncated", false)) " (ước tính)" else ""} · Cache: ${formatBytes(storage.optLong("cache_bytes", 0L))}${if (storage.optBoolean("cache_scan_truncated", false)) " (ước tính)" else ""}"
        ))

        // db_open false gives ERROR in both text and colour. Otherwise corrupt_count or
        // open_recovery_count above zero gives WARN. readiness_state comes from a nested object
        // and defaults to NOT_CHECKED.
        val archive = localSnapshot.optJSONObject("native_archive") ?: JSONObject()
        val readiness = archive.optJSONObject("readiness") ?: JSONObject()
        root.addView(statusCard(
            "Dữ liệu đơn hàng và chuyến đi",
            if (!archive.optBoolean("db_open", false)) "Không mở được kho dữ liệu" else if (archive.optInt("corrupt_count", 0) > 0) "Có dữ liệu cần phục hồi" else "Kho dữ liệu đang hoạt động",
            if (!archive.optBoolean("db_open", false)) State.ERROR else if (archive.optInt("corrupt_count", 0) > 0 || archive.optInt("open_recovery_count", 0) > 0) State.WARN else State.OK,
            "Đã lưu: ${archive.optInt("record_count", 0)} · Lỗi: ${archive.optInt("corrupt_count", 0)} · Trạng thái: ${readiness.optString("readiness_state", "NOT_CHECKED")}"
        ))

        val unifiedDesign = localSnapshot.optJSONObject("unified_native_design_system")
            ?: JSONObject()
        // The same contract comparison is written twice, once for the text and once for the state,
        // so both must change together.
        root.addView(statusCard(
            "Giao diện native thống nhất B44",
            if (
                unifiedDesign.optString("contract_version") ==
                    "LK24H_UNIFIED_NATIVE_DESIGN_SYSTEM_CONTRACT_V1"
            ) {
                "Đang sử dụng thiết kế Yoren thống nhất"
            } else {
                "Chưa xác nhận contract B44"
            },
            if (
                unifiedDesign.optString("contract_version") ==
                    "LK24H_UNIFIED_NATIVE_DESIGN_SYSTEM_CONTRACT_V1"
            ) State.OK else State.WARN,
            "Màu đỏ Yoren · Chạm tối thiểu 48dp · Material 3 · Chỉ thay đổi trình bày"
        ))

        // sourceOptimization is read here but used only by the source-structure card, which is
        // added after the two performance cards.
        val sourceOptimization = localSnapshot.optJSONObject("source_modularization_apk_size") ?: JSONObject()
        val performanceStabilityB46 = localSnapshot.optJSONObject("production_performance_stability") ?: JSONObject()
        // crash_markers outranks main_thread_stalls: any crash marker gives ERROR, and stalls
        // alone give WARN.
        root.addView(statusCard(
            "Hiệu năng và ổn định production B46",
            when {
                performanceStabilityB46.optInt("crash_markers", 0) > 0 ->
                    "${performanceStabilityB46.optInt("crash_markers", 0)} dấu hiệu crash cục bộ cần kiểm tra"
                performanceStabilityB46.optInt("main_thread_stalls", 0) > 0 ->
                    "${performanceStabilityB46.optInt("main_thread_stalls", 0)} lần main thread bị chậm"
                else -> "Baseline Profile và giám sát cục bộ đã sẵn sàng"
            },
            if (performanceStabilityB46.optInt("crash_markers", 0) > 0) State.ERROR
            else if (performanceStabilityB46.optInt("main_thread_stalls", 0) > 0) State.WARN
            else State.OK,
            "TTID/TTFD + frame timing đo bằng Macrobenchmark · Không gửi dữ liệu lên server"
        ))

        // internal_state decides text and colour with NOT_ENOUGH_SAMPLES as the fallback; only
        // PASS_INTERNAL is OK and only FAIL is ERROR. Sample counts come from a nested object and
        // print 0 when it is missing.
        val performanceCertificationR614A5 = localSnapshot.optJSONObject("performance_certification_r614_a5") ?: JSONObject()
        root.addView(statusCard(
            "Chứng nhận hiệu năng thiết bị R614-A5",
            when (performanceCertificationR614A5.optString("internal_state", "NOT_ENOUGH_SAMPLES")) {
                "PASS_INTERNAL" -> "Đạt kiểm tra nội bộ"
                "REVIEW" -> "Có chỉ số cần xem lại"
                "FAIL" -> "Có blocker hiệu năng"
                else -> "Chưa đủ mẫu đo"
            },
            when (performanceCertificationR614A5.optString("internal_state", "NOT_ENOUGH_SAMPLES")) {
                "PASS_INTERNAL" -> State.OK
                "FAIL" -> State.ERROR
                else -> State.WARN
            },
            "Khởi động ${performanceCertificationR614A5.optJSONObject("sample_counts")?.optInt("first_content", 0) ?: 0} mẫu · Dashboard ${performanceCertificationR614A5.optJSONObject("sample_counts")?.optInt("dashboard", 0) ?: 0} mẫu · Cần receipt ADB để chứng nhận thiết bị thật"
        ))

        // Same duplicated contract comparison as the design card; logical_boundary_count defaults
        // to 0 in the detail.
        root.addView(statusCard(
            "Cấu trúc source và dung lượng B45",
            if (
                sourceOptimization.optString("contract_version") ==
                    "LK24H_SOURCE_MODULARIZATION_APK_SIZE_CONTRACT_V1"
            ) {
                "Đã bật biên source và tối ưu release"
            } else {
                "Chưa xác nhận contract B45"
            },
            if (
                sourceOptimization.optString("contract_version") ==
                    "LK24H_SOURCE_MODULARIZATION_APK_SIZE_CONTRACT_V1"
            ) State.OK else State.WARN,
            "${sourceOptimization.optInt("logical_boundary_count", 0)} biên logic · R8 full mode · Resource shrinking · 66 cầu nối JS được giữ nguyên"
        ))

        // Buttons are appended below the cards in the order written. Each lambda runs later on
        // click and reads the activity's state at that moment.
        section("Thao tác")
        // Goes through refreshAll, so a tap while a check is running is ignored.
        actionButton("Kiểm tra lại") { refreshAll() }
        actionButton("Mở Hộp thư thông báo") { startActivity(Intent(this@AppHealthActivity, NotificationInboxActivity::class.java)) }
        actionButton("Mở Bảng điều khiển Yoren") { startActivity(Intent(this@AppHealthActivity, NativeRoleDashboardActivity::class.java)) }
        actionButton("Mở Tác vụ nền") { startActivity(Intent(this@AppHealthActivity, BackgroundTaskActivity::class.java)) }
        actionButton("Kiểm tra cập nhật trên Google Play") { PlayUpdateCompatibility.openPlayListing(this@AppHealthActivity) }
        actionButton("Cài đặt thông báo") { openNotificationSettings() }

        // The issue list is computed during render, so it reflects the device at the last rebuild;
        // a later check is needed to update these buttons. Each issue yields one button labelled
        // with its action label and title.
        for (issueR674 in RealtimeReadinessOrchestratorR674.issues(this, true)) {
            actionButton("${issueR674.actionLabel}: ${issueR674.title}") {
                openRealtimeIssueR674(issueR674)
            }
        }
        // The button is added only when hasOemBackgroundSettings is true. A false result from
        // openOemBackgroundSettings shows a long toast instead of doing nothing.
        if (RealtimeReadinessOrchestratorR674.hasOemBackgroundSettings(this)) {
            actionButton("Mở cài đặt tự khởi động / hoạt động nền của máy") {
                if (!RealtimeReadinessOrchestratorR674.openOemBackgroundSettings(this)) {
                    Toast.makeText(
                        this,
                        "Thiết bị không cho mở trực tiếp trang quản lý nền",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        actionButton("Cài đặt ứng dụng") { openAppSettings() }
        // refreshFcm starts a new check when the token request completes, so the push card updates
        // after the attempt.
        actionButton("Đăng ký lại thông báo đẩy") { refreshFcm() }
        // post returns a message string, which is shown as a long toast.
        actionButton("Gửi thông báo thử trên thiết bị") {
            val result = NotificationSelfTestR612.post(this@AppHealthActivity)
            Toast.makeText(this@AppHealthActivity, result, Toast.LENGTH_LONG).show()
        }
        actionButton("Mở kiểm thử incoming R681") { startActivity(Intent(this, IncomingSelfTestCenterActivityR678::class.java)) }
        actionButton("Mở chứng nhận hiệu năng R614-A5") { startActivity(Intent(this, PerformanceCertificationActivityR614A5::class.java)) }
        actionButton("Mở chứng nhận delivery R615-A5") { startActivity(Intent(this, TerminalDeliveryCertificationActivityR615A5::class.java)) }
        actionButton("Mở sẵn sàng canary routing R616-A1") { startActivity(Intent(this, DeviceRoutingCanaryReadinessActivityR616A1::class.java)) }
        actionButton("Mở nền POS Offline R617-A1") { startActivity(Intent(this, PosOfflineFoundationActivityR617A1::class.java)) }
        actionButton("Mở thiết bị & lease POS Offline R617-A2") { startActivity(Intent(this, PosOfflineDeviceLeaseActivityR617A2::class.java)) }
        actionButton("Mở bảo mật POS Offline R617-A3") { startActivity(Intent(this, PosOfflineSecurityActivityR617A3::class.java)) }
        actionButton("Mở POS ngoại tuyến chỉ đọc R617-A4") { startActivity(Intent(this, PosOfflineReadOnlyActivityR617A4::class.java)) }
        actionButton("Mở POS ngoại tuyến / Soak R617-A10") { startActivity(Intent(this, PosOfflineOrderActivityR617A5::class.java)) }
        actionButton("Chia sẻ nhật ký hiệu năng B46") { sharePerformanceBreadcrumbsB46() }
        actionButton("Chia sẻ báo cáo hỗ trợ") { shareReport() }

        // Footer note added last, below every button.
        root.addView(TextView(this).apply {
            text = "Báo cáo chỉ chứa trạng thái kỹ thuật, không chứa nội dung đơn hàng, chuyến đi, tin nhắn hoặc mã FCM đầy đủ."
            textSize = 12f
            setTextColor(0xFF707680.toInt())
            setPadding(0, dp(16), 0, 0)
        })
    }

    /**
     * Section header with extra top padding, added directly to root at the current position.
     */
    private fun section(title: String) {
        root.addView(TextView(this).apply {
            text = title
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(0xFF1C2027.toInt())
            setPadding(0, dp(18), 0, dp(8))
        })
    }

    /**
     * Builds one card without attaching it; callers pass the result to root.addView. Title,
     * coloured value and grey detail are stacked in a rounded white box with a light border, and
     * the bottom margin spaces consecutive cards.
     */
    private fun statusCard(title: String, value: String, state: State, detail: String): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(13), dp(14), dp(13))
            background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt())
        }
        box.addView(TextView(this).apply {
            text = title
            textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(0xFF1C2027.toInt())
        })
        box.addView(TextView(this).apply {
            text = value
            textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // The when over the enum is exhaustive, so a new State value needs a colour here.
            setTextColor(when (state) {
                State.OK -> 0xFF167945.toInt()
                State.WARN -> 0xFFB16800.toInt()
                State.ERROR -> 0xFFB71C1C.toInt()
            })
            setPadding(0, dp(4), 0, dp(3))
        })
        box.addView(TextView(this).apply {
            text = detail
            textSize = 12.5f
            setTextColor(0xFF5F6570.toInt())
        })
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.bottomMargin = dp(9)
        box.layoutParams = lp
        return box
    }

    /**
     * Unlike statusCard, this attaches the button itself, so it must run after render has cleared
     * root. The action lambda runs on the main thread on every click.
     */
    private fun actionButton(label: String, action: () -> Unit) {
        val view = Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            setTextColor(0xFFFFFFFF.toInt())
            background = rounded(0xFFC62828.toInt(), 12f, 0)
            setOnClickListener { action() }
        }
        // Fixed 50dp height at full width, with the same 9dp bottom margin as the cards.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50))
        lp.bottomMargin = dp(9)
        view.layoutParams = lp
        root.addView(view)
    }

    /**
     * Collects blocking and warning labels from a subset of checks, and any blocking label wins.
     * Example: server not ok plus an unvalidated network gives ERROR listing only the server,
     * because warnings are dropped once something blocks.
     */
    private fun computeOverallState(local: JSONObject, server: JSONObject): Triple<String, State, String> {
        val blocking = ArrayList<String>()
        val warnings = ArrayList<String>()
        // An unreachable server, disabled notifications and a closed archive database are the only
        // blocking conditions; every other check here only warns.
        if (!server.optBoolean("ok", false)) blocking.add("máy chủ")
        val notifications = local.optJSONObject("notifications") ?: JSONObject()
        if (!notifications.optBoolean("enabled", false)) blocking.add("thông báo")
        val push = local.optJSONObject("push") ?: JSONObject()
        if (!push.optBoolean("token_present", false)) warnings.add("FCM")
        val network = local.optJSONObject("network") ?: JSONObject()
        if (!network.optBoolean("validated", false)) warnings.add("mạng")
        val bgTasks = local.optJSONObject("background_tasks") ?: JSONObject()
        // Mirrors the background-task card's ERROR condition but only warns; retries and pending
        // web signals are not counted here.
        if (!bgTasks.optBoolean("ok", false) || bgTasks.optInt("failed", 0) > 0) warnings.add("tác vụ nền")
        val observabilityB13 = local.optJSONObject("production_observability") ?: JSONObject()
        if (
            observabilityB13.optInt("abnormal_exits_24h", 0) > 0 ||
            observabilityB13.optInt("webview_renderer_gone_24h", 0) > 0
        ) warnings.add("chẩn đoán vận hành")
        val archive = local.optJSONObject("native_archive") ?: JSONObject()
        if (!archive.optBoolean("db_open", false)) blocking.add("kho dữ liệu")
        if (archive.optInt("corrupt_count", 0) > 0 || archive.optInt("open_recovery_count", 0) > 0) warnings.add("phục hồi dữ liệu")
        // Labels are joined with ", " in the order they were added, so the text order follows the
        // order of checks above.
        return when {
            blocking.isNotEmpty() -> Triple("Cần xử lý", State.ERROR, "Đang kẹt: ${blocking.joinToString(", ")}")
            warnings.isNotEmpty() -> Triple("Hoạt động, có cảnh báo", State.WARN, "Cần kiểm tra: ${warnings.joinToString(", ")}")
            else -> Triple("Đang hoạt động tốt", State.OK, "Các thành phần chính đã sẵn sàng")
        }
    }



    /**
     * On success the latency and contract version are joined with a separator and trimmed. On
     * failure the probe's error string is shown, or "server_unavailable" when the probe gives
     * none.
     */
    private fun serverDetail(server: JSONObject): String {
        val contract = server.optJSONObject("body")?.optString("contract_version", "") ?: ""
        return if (server.optBoolean("ok", false)) "${server.optLong("latency_ms", 0L)} ms · $contract".trim() else server.optString("error", "server_unavailable")
    }

    /**
     * Shares the text from RuntimeBreadcrumbStoreB46.exportText as plain text through the system
     * chooser.
     */
    private fun sharePerformanceBreadcrumbsB46() {
        val text = RuntimeBreadcrumbStoreB46.exportText(this)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Yoren B46 performance breadcrumbs")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(intent, "Chia sẻ nhật ký hiệu năng"))
    }

    private fun refreshFcm() {
        // Fetches the current FCM token asynchronously; the listener runs once the task completes.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A null or blank result is skipped. A usable token is saved first and then
                // registered with the fixed tag string.
                task.result?.takeIf { it.isNotBlank() }?.let {
                    LkPushRegistrationHelper.saveLatestToken(this, it)
                    LkPushRegistrationHelper.registerKnownTokenIfPossible(this, it, "689.0-driver-native-presence-r1")
                }
            }
            // Runs whether or not the fetch succeeded, so the screen always rechecks after the
            // attempt; refreshAll drops it if a check is already running.
            refreshAll()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for request code 674, the code used in openRealtimeIssueR674, start a
        // refresh, and only when the view exists and no check is running.
        if (
            requestCode == 674 &&
            this::root.isInitialized &&
            !refreshing
        ) {
            refreshAll()
        }
    }

    /**
     * Handles the notification-permission issue itself on Android 13 and later. Every other issue
     * goes to RealtimeReadinessOrchestratorR674.openIssue, with a toast when that returns false.
     */
    private fun openRealtimeIssueR674(issue: RealtimeReadinessOrchestratorR674.Issue) {
        if (
            issue.code == "notification_runtime" &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            val prefs = getSharedPreferences("lk24h_prefs", MODE_PRIVATE)
            val askedBefore = prefs.getBoolean(
                "notification_permission_requested_v1",
                false
            )
            val showRationale = shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS
            )
            // After an earlier request, a false rationale result generally means the system will
            // not show the dialog again, so the settings page opens instead. Before any request
            // the rationale is also false, which is why the stored flag is needed to tell the two
            // cases apart.
            if (askedBefore && !showRationale) {
                openNotificationSettings()
            } else {
                // The flag is written before the request, so even a dismissed dialog sends the
                // next tap through the rationale check.
                prefs.edit()
                    .putBoolean("notification_permission_requested_v1", true)
                    .apply()
                // runCatching catches exceptions from requestPermissions and falls back to the
                // settings page. A normal result arrives in onRequestPermissionsResult with code
                // 674.
                val requested = runCatching {
                    requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        674
                    )
                }
                if (requested.isFailure) openNotificationSettings()
            }
            return
        }
        // A false result means openIssue could not open any screen for this issue.
        if (!RealtimeReadinessOrchestratorR674.openIssue(this, issue)) {
            Toast.makeText(
                this,
                "Không mở được cài đặt này trên thiết bị",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun openNotificationSettings() {
        // From API 26 this opens the app's notification settings page. Older versions open the
        // general app details page for the package.
        val intent = if (Build.VERSION.SDK_INT >= 26) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        }
        // runCatching swallows a failure to start the activity, so a device without the page
        // simply does nothing.
        runCatching { startActivity(intent) }
    }

    private fun openFullScreenIntentSettings() {
        if (Build.VERSION.SDK_INT < 34) return
        runCatching {
            val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        }.onFailure { openAppSettings() }
    }

    /**
     * Opens the system app details page for this package; any failure to start it is swallowed.
     */
    private fun openAppSettings() {
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    /**
     * Builds a JSON report indented by 2 from a fixed release label and the two stored snapshots,
     * and shares it as plain text through the chooser. The button exists only after render, so the
     * snapshots come from a completed check.
     */
    private fun shareReport() {
        val report = JSONObject()
            .put("release", "LK24H_APP_ACTIVE_SESSION_FOREGROUND_RUNTIME_B43_R1_FIXED_R1")
            .put("local", localSnapshot)
            .put("server", serverSnapshot)
            .toString(2)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Yoren App Health 689.0-driver-native-presence-r1")
            putExtra(Intent.EXTRA_TEXT, report)
        }
        startActivity(Intent.createChooser(intent, "Chia sẻ báo cáo hỗ trợ"))
    }

    /**
     * Builds the rounded background used by cards and buttons. The radius is truncated to an
     * integer before dp scaling, so 14.5f would act as 14. A stroke colour of 0 means no border,
     * which is how buttons get none.
     */
    private fun rounded(color: Int, radiusDp: Float, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp.toInt()).toFloat()
            if (stroke != 0) setStroke(dp(1), stroke)
        }

    /**
     * Converts dp to pixels by multiplying by density and truncating. Example: at density 2.75,
     * dp(16) is 44 and dp(9) is 24, since 24.75 is truncated.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Uses 1024-based units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB", and
     * 1048576 gives "1.0 MB". String.format uses the default locale, so the decimal separator
     * follows the device locale.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024L * 1024L -> String.format("%.1f GB", bytes.toDouble() / (1024.0 * 1024.0 * 1024.0))
        bytes >= 1024L * 1024L -> String.format("%.1f MB", bytes.toDouble() / (1024.0 * 1024.0))
        bytes >= 1024L -> String.format("%.1f KB", bytes.toDouble() / 1024.0)
        else -> "$bytes B"
    }
}
