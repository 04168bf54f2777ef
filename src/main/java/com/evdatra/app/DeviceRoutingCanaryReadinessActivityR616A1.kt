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
import org.json.JSONArray
import org.json.JSONObject

/**
 * R616-A1 routing canary readiness: whether this device's notification profile and terminal
 * delivery evidence are good enough for a server-side review. Local and read-only; routing stays
 * off whatever it shows.
 */
class DeviceRoutingCanaryReadinessActivityR616A1 : ComponentActivity() {
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        root = Lk24hScreenLayoutB44(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        setContentView(ScrollView(this).apply { setBackgroundColor(0xFFF6F7F9.toInt()); isFillViewport = true; addView(root, ViewGroup.LayoutParams(-1, -2)) })
        render()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the delivery screen refreshes the inputs.
        if (::root.isInitialized) render()
    }

    private fun render() {
        root.removeAllViews()
        val receipt = DeviceRoutingCanaryReadinessStoreR616A1.snapshot(this)
        val state = receipt.optString("local_state", "NOT_READY")
        val profile = receipt.optJSONObject("profile") ?: JSONObject()
        val delivery = receipt.optJSONObject("terminal_delivery") ?: JSONObject()
        root.addView(TextView(this).apply { text = "Sẵn sàng canary routing"; textSize = 25f; setTextColor(0xFF1C2027.toInt()); setTypeface(typeface, Typeface.BOLD) })
        root.addView(TextView(this).apply { text = "R616-A1 · Hồ sơ thiết bị + delivery đa thiết bị"; textSize = 14f; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(5), 0, dp(14)) })
        root.addView(card("Trạng thái cục bộ", stateLabel(state), stateFor(state), when (state) {
            "READY_FOR_SERVER_REVIEW" -> "Thiết bị đủ điều kiện cục bộ. Cần chạy gate read-only trên VPS với biên nhận từ hai thiết bị."
            "PROFILE_READY" -> "Hồ sơ thông báo đã đồng bộ; cần đủ mẫu delivery R615-A5 đạt nội bộ."
            "REVIEW" -> "Tỷ lệ retry ACK vượt ngưỡng cần xem lại."
            "FAIL" -> "Có ACK bị bỏ hoặc delivery nội bộ không đạt."
            else -> "Hồ sơ thông báo thiết bị chưa được lưu và đồng bộ."
        }))

        section("Đầu vào")
        root.addView(card(
            "Hồ sơ thông báo R613",
            if (receipt.optBoolean("profile_ready", false)) "Đã sẵn sàng" else "Chưa sẵn sàng",
            if (receipt.optBoolean("profile_ready", false)) State.OK else State.WARN,
            "Phiên bản ${profile.optInt("version", 0)} · ${profile.optString("sync_state", "not_synced")} · Cuộc gọi ${profile.optString("call_mode", "alert")} · Đơn ${profile.optString("order_mode", "alert")} · Cuốc ${profile.optString("job_mode", "alert")}"
        ))
        root.addView(card(
            "Delivery R615-A5",
            if (receipt.optBoolean("delivery_ready", false)) "Đã sẵn sàng" else "Chưa sẵn sàng",
            if (receipt.optBoolean("delivery_ready", false)) State.OK else State.WARN,
            "${delivery.optString("internal_state", "NOT_ENOUGH_SAMPLES")} · ${delivery.optInt("sample_count", 0)} mẫu · Chờ ${delivery.optInt("pending_count", 0)} · Bỏ ${delivery.optInt("dropped_count", 0)}"
        ))
        val blockers = receipt.optJSONArray("blockers") ?: JSONArray()
        val warnings = receipt.optJSONArray("warnings") ?: JSONArray()
        root.addView(card(
            "Chặn và cảnh báo",
            if (blockers.length() > 0) "${blockers.length()} mục chặn" else if (warnings.length() > 0) "${warnings.length()} cảnh báo" else "Không có",
            if (blockers.length() > 0) State.ERROR else if (warnings.length() > 0) State.WARN else State.OK,
            (List(blockers.length()) { blockers.optString(it) } + List(warnings.length()) { warnings.optString(it) }).joinToString("\n").ifBlank { "-" }
        ))

        section("Thao tác")
        actionButton("Làm mới") { render() }
        actionButton("Mở chứng nhận delivery R615-A5") { startActivity(Intent(this, TerminalDeliveryCertificationActivityR615A5::class.java)) }
        actionButton("Chia sẻ biên nhận sẵn sàng") { shareReceipt() }
        actionButton("Quay lại Tình trạng ứng dụng") { finish() }
        root.addView(TextView(this).apply { text = "Routing eligibility luôn NO ở R616-A1. Biên nhận không chứa tài khoản, device_id, FCM token hoặc payload nghiệp vụ."; textSize = 12f; setTextColor(0xFF707680.toInt()); setPadding(0, dp(16), 0, 0) })
    }

    private fun shareReceipt() {
        runCatching {
            val file = DeviceRoutingCanaryReadinessStoreR616A1.writeReceipt(this)
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_SUBJECT, "Yoren R616-A1 routing canary readiness")
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, "Chia sẻ biên nhận sẵn sàng"))
        }.onFailure { Toast.makeText(this, "Không tạo được biên nhận: ${it.javaClass.simpleName}", Toast.LENGTH_LONG).show() }
    }

    private enum class State { OK, WARN, ERROR }
    private fun stateFor(value: String): State = when (value) { "READY_FOR_SERVER_REVIEW" -> State.OK; "FAIL" -> State.ERROR; else -> State.WARN }
    private fun stateLabel(value: String): String = when (value) {
        "READY_FOR_SERVER_REVIEW" -> "Sẵn sàng chạy gate read-only trên VPS"
        "PROFILE_READY" -> "Profile đã sẵn sàng; delivery chưa đủ"
        "REVIEW" -> "Có chỉ số cần xem lại"
        "FAIL" -> "Không đạt điều kiện cục bộ"
        else -> "Chưa sẵn sàng"
    }
    private fun section(title: String) { root.addView(TextView(this).apply { text = title; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(18), 0, dp(8)) }) }
    private fun card(title: String, value: String, state: State, detail: String): View = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt()); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) }; addView(TextView(context).apply { text = title; textSize = 14f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) }); addView(TextView(context).apply { text = value; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(when (state) { State.OK -> 0xFF167945.toInt(); State.WARN -> 0xFFB16800.toInt(); State.ERROR -> 0xFFB71C1C.toInt() }); setPadding(0, dp(4), 0, dp(3)) }); addView(TextView(context).apply { text = detail; textSize = 12.5f; setTextColor(0xFF5F6570.toInt()) }) }
    private fun actionButton(label: String, action: () -> Unit) { root.addView(Button(this).apply { text = label; isAllCaps = false; textSize = 14f; setTextColor(0xFFFFFFFF.toInt()); background = rounded(0xFFC62828.toInt(), 12f, 0); setOnClickListener { action() }; layoutParams = LinearLayout.LayoutParams(-1, dp(50)).apply { bottomMargin = dp(9) } }) }
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = radiusDp * resources.displayMetrics.density; setColor(fill); if (stroke != 0) setStroke(dp(1), stroke) }
}
