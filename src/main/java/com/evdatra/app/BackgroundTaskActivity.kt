/*
 * Shows a scrollable background-task status screen built entirely in code. onCreate styles the
 * window, puts a vertical layout inside a ScrollView and calls render. render rebuilds every child
 * from BackgroundTaskScheduler.statusJson: an overview card, up to twelve recent run cards, and
 * three action buttons. section and button add their views to root directly, while card returns a
 * view that the caller adds. Because render first removes all views, the refresh buttons can call
 * it again at any time.
 */
package com.evdatra.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BackgroundTaskActivity : ComponentActivity() {
    /**
     * Refilled on every render; lateinit, so it must be assigned in onCreate before render or any
     * helper touches it.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        title = "Tác vụ nền"
        root = Lk24hScreenLayoutB44(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(28))
            setBackgroundColor(0xFFF6F7F9.toInt())
        }
        setContentView(ScrollView(this).apply { addView(root) })
        render()
    }

    private fun render() {
        // Clearing first lets render be called repeatedly; without it, each refresh would append a
        // second copy of the screen.
        root.removeAllViews()
        root.addView(TextView(this).apply { text = "Tác vụ nền"; textSize = 25f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) })
        root.addView(TextView(this).apply {
            text = "Đồng bộ bền vững khi app đóng hoặc mạng tạm gián đoạn"
            textSize = 14f; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(5), 0, dp(14))
        })
        // If reading status throws, counts fall back to 0 and the overview shows the read failure
        // in red.
        val statusRead = runCatching { BackgroundTaskScheduler.statusJson(this) }
        val status = statusRead.getOrElse { JSONObject().put("ok", false).put("error", it.message ?: "status_failed") }
        // Defaults of 0 mean a missing key, or the fallback error object, reads as zero tasks.
        val failed = status.optInt("failed", 0)
        val retry = status.optInt("retry", 0)
        val running = status.optInt("running", 0)
        val webPending = status.optInt("pending_web_signals", 0)
        // The first matching branch wins, so failures outrank retries and retries outrank running;
        // for example, failed 1 with running 3 shows the needs-check text.
        val overall = when {
            statusRead.isFailure -> "Không đọc được trạng thái"
            failed > 0 -> "Có tác vụ cần kiểm tra"
            retry > 0 -> "Đang chờ thử lại"
            running > 0 -> "Đang chạy"
            else -> "Hoạt động bình thường"
        }
        // Color follows a different rule from the text: pending WebView signals alone turn it
        // amber while the text still says normal, and running tasks with no retry or pending
        // signals stay green.
        val overallColor = when {
            statusRead.isFailure || failed > 0 -> 0xFFB71C1C.toInt()
            retry <= 0 && webPending <= 0 -> 0xFF167945.toInt()
            else -> 0xFFB16800.toInt()
        }
        root.addView(card("Tổng quan", overall, "Đang chạy $running · Thử lại $retry · Lỗi $failed · Chờ WebView $webPending", overallColor))

        section("Lịch sử gần nhất")
        // A missing latest_runs array counts as empty and leads to the placeholder card.
        val runs = status.optJSONArray("latest_runs") ?: JSONArray()
        if (runs.length() == 0) {
            root.addView(card("Chưa có lượt chạy", "Tác vụ sẽ tự chạy theo lịch", "Có thể bấm Chạy kiểm tra ngay", 0xFF5F6570.toInt()))
        } else {
            // Looks at no more than the first 12 array slots. Entries that are not objects are
            // skipped without a replacement, so fewer cards may appear.
            for (i in 0 until runs.length().coerceAtMost(12)) {
                val item = runs.optJSONObject(i) ?: continue
                val state = item.optString("state","UNKNOWN")
                // Known task names map to fixed labels; an unknown name is shown as is, and a
                // missing one reads as empty, misses every case, and falls back to the generic
                // label.
                val title = when(item.optString("task_name")) {
                    "native_archive_maintenance" -> "Kiểm tra dữ liệu thiết bị"
                    "web_reconcile_signal" -> "Yêu cầu đồng bộ WebView"
                    "server_policy_sync" -> "Đồng bộ chính sách app"
                    "notification_inbox_maintenance" -> "Dọn hộp thư thông báo"
                    "fcm_registration" -> "Đăng ký thông báo đẩy"
                    else -> item.optString("task_name", "Tác vụ")
                }
                // SUCCEEDED and SKIPPED are green, RETRY and RUNNING amber, and any other state,
                // including the UNKNOWN default, red.
                val color = when(state) { "SUCCEEDED" -> 0xFF167945.toInt(); "RETRY" -> 0xFFB16800.toInt(); "RUNNING" -> 0xFFB16800.toInt(); "SKIPPED" -> 0xFF167945.toInt(); else -> 0xFFB71C1C.toInt() }
                // Prefers completed_at_ms, then started_at_ms, then 0, which formatTime shows as
                // not finished.
                val at = item.optLong("completed_at_ms", item.optLong("started_at_ms", 0L))
                root.addView(card(title, "$state · ${item.optString("result_code","")}", formatTime(at), color))
            }
        }

        section("Thao tác")
        // runAllNow only schedules work, so the screen re-renders after 1200 ms to pick up
        // changes; each press posts its own delayed render.
        button("Chạy kiểm tra ngay") { BackgroundTaskScheduler.runAllNow(this); Toast.makeText(this, "Đã xếp lịch tác vụ", Toast.LENGTH_SHORT).show(); root.postDelayed({ render() }, 1200) }
        button("Làm mới trạng thái") { render() }
        button("Mở Tình trạng ứng dụng") { startActivity(Intent(this, AppHealthActivity::class.java)) }
        root.addView(TextView(this).apply {
            text = "Tác vụ nền không xóa đơn hàng, chuyến đi hoặc dữ liệu server. Một số đồng bộ IndexedDB chỉ được thực hiện khi bạn mở đúng trang Store/Driver trong app."
            textSize = 12f; setTextColor(0xFF707680.toInt()); setPadding(0, dp(14), 0, 0)
        })
    }

    private fun section(text: String) { root.addView(TextView(this).apply { this.text = text; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(18), 0, dp(8)) }) }
    /**
     * Returns the card unattached, with full width and wrapped height; callers must pass it to
     * root.addView.
     */
    private fun card(title: String, value: String, detail: String, valueColor: Int): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(13), dp(14), dp(13))
        background = GradientDrawable().apply { setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(14).toFloat(); setStroke(dp(1), 0xFFE0E3E8.toInt()) }
        addView(TextView(this@BackgroundTaskActivity).apply { text = title; textSize = 14f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) })
        addView(TextView(this@BackgroundTaskActivity).apply { text = value; textSize = 14.5f; setTypeface(typeface, Typeface.BOLD); setTextColor(valueColor); setPadding(0, dp(4), 0, dp(3)) })
        addView(TextView(this@BackgroundTaskActivity).apply { text = detail; textSize = 12.5f; setTextColor(0xFF5F6570.toInt()) })
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) }
    }
    /**
     * Unlike card, this adds itself to root as a side effect, so buttons appear in the order they
     * are created.
     */
    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; textSize = 14f; setTextColor(0xFFFFFFFF.toInt())
        background = GradientDrawable().apply { setColor(Color.rgb(0xC6, 0x28, 0x28)); cornerRadius = dp(12).toFloat() }
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(-1, dp(50)).apply { bottomMargin = dp(9) }
        root.addView(this)
    }
    /**
     * Non-positive timestamps get the not-finished label; otherwise the time shows as day/month
     * and 24-hour time in the device's default zone and locale.
     */
    private fun formatTime(ms: Long) = if (ms <= 0L) "Chưa hoàn tất" else SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(ms))
    /**
     * Converts dp to pixels by truncation; for example, 18 dp at density 2.75 gives 49.5, stored
     * as 49 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
