/*
 * Builds a scrolling screen that shows the device's local terminal-delivery certification receipt,
 * read as JSON from TerminalDeliveryCertificationStoreR615A5.snapshot. render throws away and
 * rebuilds the whole view tree under root. It runs on create, on every resume, and after the
 * refresh and reset buttons. Each card's value colour comes from the receipt's internal_state, or
 * from comparing a count or p95 metric with limits in TerminalDeliveryCertificationContractR615A5.
 * Sharing asks the store to write the receipt to a file and passes it to a chooser through
 * FileProvider, while reset clears the store and then re-renders.
 */
package com.evdatra.app

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import java.util.Locale
import org.json.JSONObject

class TerminalDeliveryCertificationActivityR615A5 : ComponentActivity() {
    /**
     * Only container that render fills; it is lateinit, so it must be assigned in onCreate before
     * any render call.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(-591879)
        }
        root = Lk24hScreenLayoutB44(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(18), dp(16), dp(32))
        }
        // WRAP_CONTENT height combined with isFillViewport lets short content still stretch to the
        // viewport while long content scrolls.
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        render()
    }

    override fun onResume() {
        super.onResume()
        // onResume follows onCreate, so the first launch renders twice; later resumes pick up
        // samples recorded while the screen was hidden.
        if (::root.isInitialized) render()
    }

    private fun render() {
        // Every helper below appends to root, so without this clear each refresh would stack a
        // second copy of every card.
        root.removeAllViews()
        val receipt = TerminalDeliveryCertificationStoreR615A5.snapshot(this)
        // A missing metrics object becomes an empty one, so every opt read below falls back to its
        // default (0 or -1).
        val metrics = receipt.optJSONObject("metrics") ?: JSONObject()
        // A missing state reads as NOT_ENOUGH_SAMPLES, which takes the else branches: label "Chưa
        // đủ mẫu" and State.WARN.
        val state = receipt.optString("internal_state", "NOT_ENOUGH_SAMPLES")
        root.addView(TextView(this).apply {
            text = "Chứng nhận delivery đa thiết bị"
            textSize = 25f
            setTextColor(-14933977)
            setTypeface(typeface, Typeface.BOLD)
        })
        root.addView(TextView(this).apply {
            text = "R615-A5 · Terminal signal → xử lý → ACK"
            textSize = 14f
            setTextColor(-10525328)
            setPadding(0, dp(5), 0, dp(14))
        })
        val status = stateLabel(state)
        // Any state string other than the three named ones is shown exactly like the
        // not-enough-samples case.
        root.addView(card("Trạng thái nội bộ", status, stateFor(state), when (state) {
            "PASS_INTERNAL" -> "Thiết bị đạt ngưỡng nội bộ. Cần ghép với báo cáo server và kiểm thử điện thoại/POS để chứng nhận end-to-end."
            "REVIEW" -> "Có độ trễ, retry hoặc ACK đang chờ cần kiểm tra."
            "FAIL" -> "Có ACK bị bỏ hoặc độ trễ vượt ngưỡng thất bại."
            else -> "Cần tối thiểu 4 tín hiệu terminal đã gửi ACK thành công."
        }))

        section("Số liệu cục bộ")
        // The value turns green only when sample_count is at least MIN_SAMPLES; for example, one
        // sample below the minimum shows WARN.
        root.addView(card("Mẫu delivery", "${receipt.optInt("sample_count", 0)} mẫu", if (receipt.optInt("sample_count", 0) >= TerminalDeliveryCertificationContractR615A5.MIN_SAMPLES) State.OK else State.WARN, "ACK đã gửi ${metrics.optInt("sent_count", 0)} · Đang chờ ${metrics.optInt("pending_count", 0)} · Bị bỏ ${metrics.optInt("dropped_count", 0)}"))
        // The displayed p95 defaults to -1, but the threshold check defaults to 0. A receipt with
        // no processing_p95_ms therefore shows "-" and is still coloured OK.
        root.addView(card("Xử lý tín hiệu", "P50 ${formatMs(metrics.optLong("processing_p50_ms", -1L))} · P95 ${formatMs(metrics.optLong("processing_p95_ms", -1L))}", if (metrics.optLong("processing_p95_ms", 0L) <= TerminalDeliveryCertificationContractR615A5.PROCESSING_P95_REVIEW_MS) State.OK else State.WARN, "Khớp panel ${metrics.optInt("matched_active_count", 0)} · Hủy notification ${metrics.optInt("notification_cancelled_count", 0)} · Inbox ${metrics.optInt("applied_inbox_total", 0)}"))
        // retry_ratio is treated as a fraction: 0.25 becomes 25.0 and is shown as "25.0%".
        root.addView(card("Từ nhận tín hiệu đến ACK server", "P50 ${formatMs(metrics.optLong("ack_total_p50_ms", -1L))} · P95 ${formatMs(metrics.optLong("ack_total_p95_ms", -1L))}", if (metrics.optLong("ack_total_p95_ms", 0L) <= TerminalDeliveryCertificationContractR615A5.ACK_TOTAL_P95_REVIEW_MS) State.OK else State.WARN, "Tỷ lệ mẫu có retry ${format1(metrics.optDouble("retry_ratio", 0.0) * 100.0)}% · Server không tự resend"))

        section("Kiểm thử hai thiết bị")
        root.addView(info("1. Cài cùng bản 625 trên điện thoại chính và POS/tài xế.\n2. Mở cùng một cuộc gọi hoặc cuốc trên hai máy.\n3. Xử lý trên máy A; máy B phải dừng chuông/panel và gửi ACK.\n4. Tắt mạng máy B để kiểm tra snapshot fallback khi mạng trở lại.\n5. Xuất biên nhận từ cả hai máy và chạy gói r615a5cert trên VPS.\n\nKhông có bước nào tự nhận cuộc gọi/cuốc hoặc bật routing push."))

        section("Thao tác")
        actionButton("Làm mới số liệu") { render() }
        actionButton("Chia sẻ biên nhận thiết bị") { shareReceipt() }
        // Toast and re-render follow the reset so the screen shows the emptied window at once.
        actionButton("Đặt lại cửa sổ chứng nhận") { TerminalDeliveryCertificationStoreR615A5.reset(this); Toast.makeText(this, "Đã đặt lại mẫu R615-A5", Toast.LENGTH_LONG).show(); render() }
        actionButton("Quay lại Tình trạng ứng dụng") { finish() }
        root.addView(TextView(this).apply {
            text = "Biên nhận không chứa tài khoản, device_id, FCM token, ID cuộc gọi/cuốc hoặc payload nghiệp vụ."
            textSize = 12f
            setTextColor(-9406848)
            setPadding(0, dp(16), 0, 0)
        })
    }

    /**
     * Any Throwable from writing the file, building the URI or starting the chooser is caught.
     * Only the exception's class name is shown in a toast.
     */
    private fun shareReceipt() {
        try {
            val file = TerminalDeliveryCertificationStoreR615A5.writeReceipt(this)
            // The authority must match a provider declared as packageName plus ".fileprovider".
            // getUriForFile rejects a file outside that provider's configured paths.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_SUBJECT, "Nexlo R615-A5 terminal delivery receipt")
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, "Chia sẻ biên nhận delivery"))
        } catch (error: Throwable) {
            Toast.makeText(this, "Không tạo được biên nhận: ${error.javaClass.simpleName}", Toast.LENGTH_LONG).show()
        }
    }

    private fun section(value: String) { root.addView(TextView(this).apply { text = value; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(-14933977); setPadding(0, dp(18), 0, dp(8)) }) }
    /**
     * Three stacked texts (title, coloured value, grey detail) inside a rounded, bordered panel
     * with a 9dp gap below.
     */
    private fun card(title: String, value: String, state: State, detail: String): View = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(-1, 14f, -2038808); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) }; addView(TextView(context).apply { text = title; textSize = 14f; setTypeface(typeface, Typeface.BOLD); setTextColor(-14933977) }); addView(TextView(context).apply { text = value; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(when (state) { State.OK -> -15304379; State.WARN -> -5150720; State.ERROR -> -4776932 }); setPadding(0, dp(4), 0, dp(3)) }); addView(TextView(context).apply { text = detail; textSize = 12.5f; setTextColor(-10525328) }) }
    private fun info(value: String): View = TextView(this).apply { text = value; textSize = 13f; setTextColor(-10525328); setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(-1, 14f, -2038808); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) } }
    /**
     * Buttons are appended in call order, each full width and 50dp tall; the click runs the passed
     * lambda.
     */
    private fun actionButton(label: String, action: () -> Unit) { root.addView(Button(this).apply { text = label; isAllCaps = false; textSize = 14f; setTextColor(-1); background = rounded(-3790808, 12f, 0); setOnClickListener { action() }; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(9) } }) }
    /**
     * Everything except PASS_INTERNAL and FAIL, including REVIEW and unknown values, maps to WARN.
     */
    private fun stateFor(value: String): State = if (value == "PASS_INTERNAL") State.OK else if (value == "FAIL") State.ERROR else State.WARN
    private fun stateLabel(value: String): String = when (value) { "PASS_INTERNAL" -> "Đạt kiểm tra nội bộ"; "REVIEW" -> "Cần xem lại"; "FAIL" -> "Không đạt"; else -> "Chưa đủ mẫu" }
    // Negative values mean the metric is missing.
    private fun formatMs(value: Long): String = if (value >= 0L) "$value ms" else "-"
    /**
     * Locale.US fixes the decimal separator to a point whatever the device language, so 12.34
     * becomes "12.3".
     */
    private fun format1(value: Double): String = String.format(Locale.US, "%.1f", value)
    private enum class State { OK, WARN, ERROR }
    /**
     * Truncates rather than rounds: 16 at density 2.625 gives 42.0 and returns 42.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * A stroke of 0 means no border, as action buttons pass; the corner radius is scaled by
     * density without truncation.
     */
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = radiusDp * resources.displayMetrics.density; setColor(fill); if (stroke != 0) setStroke(dp(1), stroke) }
}
