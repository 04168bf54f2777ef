/*
 * Builds a scrolling screen from a JSON performance receipt that
 * PerformanceCertificationStoreR614A5.snapshot returns. It shows an overall internal state,
 * startup sample counts and percentiles, dashboard samples and error rate, and renderer and memory
 * counters as cards. render() clears and rebuilds the whole view tree, and onCreate, onResume, the
 * refresh button and the reset button all call it. The only state the activity keeps is root,
 * which onCreate must assign before any render. Other buttons open the dashboard activity, share a
 * receipt file through a FileProvider, reset the store's measuring window, or finish.
 */
package com.evdatra.app

import android.content.Intent
import android.graphics.Color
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
import org.json.JSONObject
import java.util.Locale

class PerformanceCertificationActivityR614A5 : ComponentActivity() {
    /**
     * Parent of every card and button; render empties and refills it on each call.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        root = Lk24hScreenLayoutB44(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and isFillViewport stretches root to at
        // least the screen height.
        setContentView(ScrollView(this).apply { setBackgroundColor(0xFFF6F7F9.toInt()); isFillViewport = true; addView(root, ViewGroup.LayoutParams(-1, -2)) })
        render()
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so the first launch renders twice; later resumes pick up
        // samples recorded while the screen was hidden.
        if (::root.isInitialized) render()
    }

    private fun render() {
        // Without clearing first, each refresh would append a second copy of every card.
        root.removeAllViews()
        val receipt = PerformanceCertificationStoreR614A5.snapshot(this)
        // Missing objects become empty ones, so every opt call below falls back to its default
        // instead of failing.
        val c = receipt.optJSONObject("sample_counts") ?: JSONObject()
        val m = receipt.optJSONObject("metrics") ?: JSONObject()
        // A receipt without a state is treated as not having enough samples, which gives the
        // warning colour and the fallback texts below.
        val state = receipt.optString("internal_state", "NOT_ENOUGH_SAMPLES")
        root.addView(TextView(this).apply { text = "Chứng nhận hiệu năng"; textSize = 25f; setTextColor(0xFF1C2027.toInt()); setTypeface(typeface, Typeface.BOLD) })
        root.addView(TextView(this).apply { text = "R614-A5 · Đo cục bộ trên thiết bị thật"; textSize = 14f; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(5), 0, dp(14)) })
        val internal = stateLabel(state)
        val level = stateFor(state)
        // The else branch covers NOT_ENOUGH_SAMPLES and any unrecognised state string.
        val detail = when (state) {
            "PASS_INTERNAL" -> "Các ngưỡng nội bộ đạt. Vẫn cần chạy bộ đo ADB cold/warm start và memory soak để chứng nhận thiết bị."
            "REVIEW" -> "Có chỉ số vượt mục tiêu nhưng chưa chạm ngưỡng thất bại. Cần xem biên nhận và chạy bộ đo thiết bị."
            "FAIL" -> "Có blocker hiệu năng hoặc renderer crash. Không nên phát hành trước khi xử lý."
            else -> "Cần tối thiểu 5 lần khởi động và 5 lần tải dashboard."
        }
        root.addView(statusCard("Trạng thái nội bộ", internal, level, detail))
        section("Mẫu đo")
        // The colour depends only on the content sample count: 4 samples gives WARN and 5 gives
        // OK. A missing percentile is read as -1, which formatMs shows as "-".
        root.addView(statusCard("Khởi động", "${c.optInt("first_content",0)} mẫu nội dung · ${c.optInt("first_frame",0)} mẫu khung hình", if (c.optInt("first_content",0) >= 5) State.OK else State.WARN, "P50 nội dung ${formatMs(m.optLong("first_content_p50_ms",-1L))} · P95 ${formatMs(m.optLong("first_content_p95_ms",-1L))}"))
        // The error rate is multiplied by 100 before formatting, so a stored 0.125 is shown as
        // 12.5.
        root.addView(statusCard("Dashboard", "${c.optInt("dashboard",0)} mẫu thành công", if (c.optInt("dashboard",0) >= 5) State.OK else State.WARN, "P50 ${formatMs(m.optLong("dashboard_p50_ms",-1L))} · P95 ${formatMs(m.optLong("dashboard_p95_ms",-1L))} · Lỗi ${format1(m.optDouble("dashboard_error_rate",0.0)*100)}%"))
        // The headline checks the crash count before the gone count. Only crashes turn it ERROR,
        // so renderers the system reclaimed with no crash still show as OK.
        root.addView(statusCard("Renderer và bộ nhớ", if (m.optLong("renderer_crash_count",0L) > 0) "Có renderer crash" else if (m.optLong("renderer_gone_count",0L) > 0) "Đã ghi nhận renderer bị hệ thống thu hồi" else "Chưa phát hiện renderer crash", if (m.optLong("renderer_crash_count",0L) > 0) State.ERROR else State.OK, "Khôi phục ${m.optLong("renderer_recovery_count",0L)} · Memory trim ${m.optLong("memory_trim_count",0L)} · PSS gần nhất ${formatKb(m.optLong("last_pss_kb",-1L))}"))
        section("Cách lấy đủ mẫu")
        root.addView(infoCard("1. Mở lại app ít nhất 5 lần\n2. Mở Bảng điều khiển Yoren ít nhất 5 lần\n3. Dùng app bình thường 10–15 phút\n4. Chạy bộ PowerShell R614-A5 để đo cold/warm start và memory soak\n\nỨng dụng không tự gây crash renderer và không tự bật routing push."))
        section("Thao tác")
        button("Mở Bảng điều khiển Yoren") { startActivity(Intent(this, NativeRoleDashboardActivity::class.java)) }
        button("Làm mới số liệu") { render() }
        button("Chia sẻ biên nhận nội bộ") { shareReceipt() }
        // Re-rendering after the reset makes the cleared counts visible at once.
        button("Đặt lại cửa sổ đo") { PerformanceCertificationStoreR614A5.resetWindow(this); Toast.makeText(this, "Đã đặt lại mẫu hiệu năng R614-A5", Toast.LENGTH_LONG).show(); render() }
        button("Quay lại Tình trạng ứng dụng") { finish() }
        root.addView(TextView(this).apply { text = "Biên nhận chỉ chứa phiên bản, model máy và chỉ số kỹ thuật tổng hợp; không chứa tài khoản, device_id, FCM token, URL hoặc nội dung nghiệp vụ."; textSize = 12f; setTextColor(0xFF707680.toInt()); setPadding(0, dp(16), 0, 0) })
    }

    private fun shareReceipt() {
        // Writing the file, resolving the URI and starting the chooser all sit inside runCatching.
        // Any exception becomes a toast naming its class.
        runCatching {
            val file = PerformanceCertificationStoreR614A5.writeReceipt(this)
            // The authority has to match a provider declared as packageName plus ".fileprovider";
            // otherwise getUriForFile throws and the toast appears.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            // The read grant lets whichever app receives the share open the content URI.
            val intent = Intent(Intent.ACTION_SEND).apply { type = "application/json"; putExtra(Intent.EXTRA_SUBJECT, "Yoren R614-A5 internal performance receipt"); putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            startActivity(Intent.createChooser(intent, "Chia sẻ biên nhận hiệu năng"))
        }.onFailure { Toast.makeText(this, "Không tạo được biên nhận: ${it.javaClass.simpleName}", Toast.LENGTH_LONG).show() }
    }

    private fun section(title: String) { root.addView(TextView(this).apply { text = title; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(18), 0, dp(8)) }) }
    /**
     * Builds three stacked texts on a bordered white card. Only the middle value's colour changes
     * with state.
     */
    private fun statusCard(title: String, value: String, state: State, detail: String): View = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(Color.WHITE, 14f, 0xFFE0E3E8.toInt()); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) }; addView(TextView(this@PerformanceCertificationActivityR614A5).apply { text = title; textSize = 14f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) }); addView(TextView(this@PerformanceCertificationActivityR614A5).apply { text = value; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(when(state){State.OK->0xFF167945.toInt(); State.WARN->0xFFB16800.toInt(); State.ERROR->0xFFB71C1C.toInt()}); setPadding(0, dp(4), 0, dp(3)) }); addView(TextView(this@PerformanceCertificationActivityR614A5).apply { text = detail; textSize = 12.5f; setTextColor(0xFF5F6570.toInt()) }) }
    private fun infoCard(value: String): View = TextView(this).apply { text = value; textSize = 13f; setTextColor(0xFF5F6570.toInt()); setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(Color.WHITE, 14f, 0xFFE0E3E8.toInt()); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) } }
    /**
     * Each button is full width and 50dp tall. A stroke of 0 passed to rounded leaves it without a
     * border.
     */
    private fun button(text: String, action: () -> Unit) { root.addView(Button(this).apply { this.text = text; isAllCaps = false; textSize = 14f; setTextColor(Color.WHITE); background = rounded(0xFFC62828.toInt(), 12f, 0); setOnClickListener { action() }; layoutParams = LinearLayout.LayoutParams(-1, dp(50)).apply { bottomMargin = dp(9) } }) }
    private enum class State { OK, WARN, ERROR }
    /**
     * Only PASS_INTERNAL and FAIL get their own levels; REVIEW, NOT_ENOUGH_SAMPLES and unknown
     * values all become WARN.
     */
    private fun stateFor(raw: String): State = when (raw) { "PASS_INTERNAL" -> State.OK; "FAIL" -> State.ERROR; else -> State.WARN }
    private fun stateLabel(raw: String): String = when (raw) { "PASS_INTERNAL" -> "Đạt kiểm tra nội bộ"; "REVIEW" -> "Cần xem lại"; "FAIL" -> "Không đạt"; else -> "Chưa đủ mẫu" }
    /**
     * Negative values mean the metric is missing.
     */
    private fun formatMs(value: Long): String = if (value >= 0L) "$value ms" else "-"
    /**
     * Integer division truncates, so 1536 KB shows as 1 MB and anything under 1024 KB as 0 MB.
     */
    private fun formatKb(value: Long): String = if (value >= 0L) "${value / 1024L} MB" else "-"
    /**
     * Locale.US keeps the decimal separator a dot whatever the device language.
     */
    private fun format1(value: Double): String = String.format(Locale.US, "%.1f", value)
    /**
     * The result truncates toward zero, so 16dp at density 2.625 gives 42 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * The corner radius is converted to pixels here, while the border width goes through dp(1).
     */
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = radiusDp * resources.displayMetrics.density; setColor(fill); if (stroke != 0) setStroke(dp(1), stroke) }
}
