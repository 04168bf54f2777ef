/*
 * Shows a release acceptance screen that combines an automated report with a manual checklist.
 * collect runs the collector on a background thread and stores its JSON report in automated.
 * render then rebuilds every view from that report, from the collecting flag and from the manual
 * states held by RuntimeAcceptanceStoreB40. Each manual button and each action writes its change
 * first and calls render again. shareReport puts the latest automated report and a fresh manual
 * snapshot into one JSON text for a share intent.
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
import androidx.activity.ComponentActivity
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * B40 release acceptance: the automated device and server checks of RuntimeAcceptanceCollectorB40
 * next to the manual checklist whose results RuntimeAcceptanceStoreB40 keeps on the device.
 */
class RuntimeAcceptanceActivity : ComponentActivity() {
    /**
     * render rebuilds this layout from scratch. It must be assigned before collect runs, because
     * collect renders at once.
     */
    private lateinit var root: LinearLayout
    /** Null until the first automated run finishes. */
    private var automated: JSONObject? = null
    /**
     * Both collect and the posted result write this flag on the main thread. While it is true,
     * another collect call returns without starting a second thread.
     */
    @Volatile private var collecting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        root = Lk24hScreenLayoutB44(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        setContentView(ScrollView(this).apply { setBackgroundColor(0xFFF6F7F9.toInt()); isFillViewport = true; addView(root, ViewGroup.LayoutParams(-1, -2)) })
        collect()
    }

    /** The collector probes the server, so it runs off the main thread; one run at a time. */
    private fun collect() {
        if (collecting) return
        collecting = true
        render()
        // The daemon flag keeps this thread from holding the process alive.
        thread(isDaemon = true, name = "yoren-runtime-acceptance-b40") {
            // If the collector throws, the report becomes ok false plus the exception's simple
            // class name. Such a report has no summary, so its overview card reads 0 blocking
            // items with every count at zero.
            val report = runCatching { RuntimeAcceptanceCollectorB40.collect(applicationContext) }
                .getOrElse { JSONObject().put("ok", false).put("error", it.javaClass.simpleName) }
            // Views are touched only on the UI thread. The report is still stored when the
            // activity is finishing; only the render is skipped.
            runOnUiThread {
                automated = report
                collecting = false
                if (!isFinishing && !isDestroyed) render()
            }
        }
    }

    private fun render() {
        // The whole screen is rebuilt on every call, so any state change only needs to call render
        // again.
        root.removeAllViews()
        root.addView(TextView(this).apply { text = "Kiểm thử phát hành B40"; textSize = 25f; setTextColor(0xFF1C2027.toInt()); setTypeface(typeface, Typeface.BOLD) })
        root.addView(TextView(this).apply { text = "Kiểm tra tự động và danh sách kiểm thử thủ công trên thiết bị thật"; textSize = 14f; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(5), 0, dp(14)) })

        section("Kiểm tra tự động")
        val report = automated
        // This placeholder appears only before the first run finishes. A rerun leaves the previous
        // report on screen while collecting is true.
        if (report == null) {
            root.addView(card("Đang kiểm tra", "Đang thu thập trạng thái thiết bị và máy chủ…", State.WARN, "Kết quả hiện khi kiểm tra xong"))
        } else {
            val summary = report.optJSONObject("summary") ?: JSONObject()
            // Only ok decides between OK and ERROR; blocking_fail just supplies the count shown.
            root.addView(card(
                "Tổng quan tự động",
                if (report.optBoolean("ok", false)) "Không có mục chặn phát hành" else "${summary.optInt("blocking_fail", 0)} mục chặn phát hành",
                if (report.optBoolean("ok", false)) State.OK else State.ERROR,
                "Đạt ${summary.optInt("pass", 0)} · Cảnh báo ${summary.optInt("warn", 0)} · Lỗi ${summary.optInt("fail", 0)}"
            ))
            val checks = report.optJSONArray("checks") ?: JSONArray()
            for (index in 0 until checks.length()) {
                // Entries that are not JSON objects are skipped.
                val item = checks.optJSONObject(index) ?: continue
                val state = item.optString("state")
                // Only PASS and WARN map to OK and WARN; any other state, including a missing one,
                // shows as an error. blocking defaults to true, so a check without the flag gets
                // no non-blocking note.
                root.addView(card(
                    item.optString("title"),
                    state,
                    when (state) { "PASS" -> State.OK; "WARN" -> State.WARN; else -> State.ERROR },
                    item.optString("detail") + if (item.optBoolean("blocking", true)) "" else " · Không chặn"
                ))
            }
        }

        section("Kiểm thử thủ công")
        val manual = RuntimeAcceptanceStoreB40.snapshot(this)
        val manualSummary = manual.optJSONObject("summary") ?: JSONObject()
        val outstanding = manualSummary.optInt("required_outstanding", 0)
        // One failed item makes this card an error even when no required item is outstanding.
        root.addView(card(
            "Tiến độ thủ công",
            if (outstanding == 0) "Đã đạt mọi mục bắt buộc" else "Còn $outstanding mục bắt buộc",
            if (manualSummary.optInt("failed", 0) > 0) State.ERROR else if (outstanding == 0) State.OK else State.WARN,
            "Đạt ${manualSummary.optInt("passed", 0)} · Lỗi ${manualSummary.optInt("failed", 0)} · Chưa thử ${manualSummary.optInt("not_tested", 0)} · Không áp dụng ${manualSummary.optInt("not_applicable", 0)}"
        ))
        var lastSection = ""
        for (check in RuntimeAcceptanceContractB40.MANUAL_CHECKS) {
            // A heading is added whenever the section differs from the previous check's. Checks of
            // one section must therefore be adjacent in MANUAL_CHECKS to share a single heading.
            if (check.section != lastSection) {
                lastSection = check.section
                root.addView(TextView(this).apply { text = check.section; textSize = 14f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(10), 0, dp(6)) })
            }
            val state = RuntimeAcceptanceStoreB40.getState(this, check.id)
            root.addView(card(
                check.title + if (check.required) "" else " (tùy chọn)",
                stateLabel(state),
                when (state) {
                    // Not applicable counts as done, like a pass; an unset or unknown stored value
                    // falls to WARN.
                    RuntimeAcceptanceContractB40.STATUS_PASS, RuntimeAcceptanceContractB40.STATUS_NOT_APPLICABLE -> State.OK
                    RuntimeAcceptanceContractB40.STATUS_FAIL -> State.ERROR
                    else -> State.WARN
                },
                check.detail
            ))
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) } }
            // The three buttons have width 0 and weight 1, so they share the row equally.
            listOf(
                "Đạt" to RuntimeAcceptanceContractB40.STATUS_PASS,
                "Lỗi" to RuntimeAcceptanceContractB40.STATUS_FAIL,
                "Không áp dụng" to RuntimeAcceptanceContractB40.STATUS_NOT_APPLICABLE,
            ).forEach { (label, value) ->
                row.addView(Button(this).apply {
                    text = label; isAllCaps = false; textSize = 13f
                    // This writes the chosen state, then rebuilds the screen so the card above
                    // shows it.
                    setOnClickListener { RuntimeAcceptanceStoreB40.setState(this@RuntimeAcceptanceActivity, check.id, value); render() }
                }, LinearLayout.LayoutParams(0, dp(44), 1f))
            }
            root.addView(row)
        }

        section("Thao tác")
        // The label follows collecting as of the last render. Tapping during a run does nothing,
        // because collect returns early.
        actionButton(if (collecting) "Đang kiểm tra…" else "Chạy lại kiểm tra tự động") { collect() }
        actionButton("Chia sẻ báo cáo kiểm thử") { shareReport() }
        // The manual states are cleared first, so the rebuilt checklist shows every item as not
        // tested.
        actionButton("Đặt lại kiểm thử thủ công") { RuntimeAcceptanceStoreB40.reset(this); render() }
        actionButton("Quay lại Tình trạng ứng dụng") { finish() }
    }

    private fun shareReport() {
        // automated becomes JSONObject.NULL before the first run, so the key is always present.
        // The manual part is read fresh at share time.
        val report = JSONObject()
            .put("contract_version", RuntimeAcceptanceContractB40.CONTRACT_VERSION)
            .put("release", RuntimeAcceptanceContractB40.RELEASE)
            .put("automated", automated ?: JSONObject.NULL)
            .put("manual", RuntimeAcceptanceStoreB40.snapshot(this))
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Yoren B40 runtime acceptance")
            // The report is sent as JSON text indented by two spaces.
            putExtra(Intent.EXTRA_TEXT, report.toString(2))
        }
        startActivity(Intent.createChooser(intent, "Chia sẻ báo cáo kiểm thử"))
    }

    /**
     * Unset or unknown states read as not tested, matching the WARN color chosen for them in
     * render.
     */
    private fun stateLabel(state: String): String = when (state) {
        RuntimeAcceptanceContractB40.STATUS_PASS -> "Đạt"
        RuntimeAcceptanceContractB40.STATUS_FAIL -> "Lỗi"
        RuntimeAcceptanceContractB40.STATUS_NOT_APPLICABLE -> "Không áp dụng"
        else -> "Chưa kiểm thử"
    }

    private enum class State { OK, WARN, ERROR }
    private fun section(title: String) { root.addView(TextView(this).apply { text = title; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(18), 0, dp(8)) }) }
    /**
     * Only the middle value line takes its color from state; the title and detail colors are
     * fixed.
     */
    private fun card(title: String, value: String, state: State, detail: String): View = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt()); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) }; addView(TextView(context).apply { text = title; textSize = 14f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) }); addView(TextView(context).apply { text = value; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(when (state) { State.OK -> 0xFF167945.toInt(); State.WARN -> 0xFFB16800.toInt(); State.ERROR -> 0xFFB71C1C.toInt() }); setPadding(0, dp(4), 0, dp(3)) }); addView(TextView(context).apply { text = detail; textSize = 12.5f; setTextColor(0xFF5F6570.toInt()) }) }
    private fun actionButton(label: String, action: () -> Unit) { root.addView(Button(this).apply { text = label; isAllCaps = false; textSize = 14f; setTextColor(0xFFFFFFFF.toInt()); background = rounded(0xFFC62828.toInt(), 12f, 0); setOnClickListener { action() }; layoutParams = LinearLayout.LayoutParams(-1, dp(50)).apply { bottomMargin = dp(9) } }) }
    /**
     * The product is truncated toward zero, so at density 2.75, dp(18) gives 49.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * A stroke of 0 means no border; otherwise the border is 1 dp wide in the given color.
     */
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = radiusDp * resources.displayMetrics.density; setColor(fill); if (stroke != 0) setStroke(dp(1), stroke) }
}
