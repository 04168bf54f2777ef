/*
 * Builds a scrolling status screen for the offline POS security layer entirely in code, and lets
 * the operator initialize the protected local store or send a readiness report. render() rebuilds
 * every view from scratch on each call, reading snapshots from the secure database, the clock
 * guard and the shadow store, so it is the one path that refreshes what is shown. Both background
 * actions disable the registered buttons through setBusy and run in lifecycleScope, then re-enable
 * the buttons, show a toast and call render with the outcome message. The typed store and sale
 * point IDs are saved to prefs only when a report is attempted with a valid store ID.
 */
package com.evdatra.app

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PosOfflineSecurityActivityR617A3 : ComponentActivity() {
    /**
     * UI-only preferences that remember the last IDs entered; lazy because the Activity has no
     * usable context while it is being constructed.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("yoren_pos_offline_r617a3_ui", MODE_PRIVATE) }
    private val client by lazy { PosOfflineSecurityClientR617A3(this) }
    private lateinit var root: LinearLayout
    private lateinit var storeIdField: EditText
    private lateinit var salePointIdField: EditText
    private lateinit var resultText: TextView
    /**
     * Refilled by actionButton on every render, so setBusy only reaches buttons that are currently
     * on screen.
     */
    private val buttons = mutableListOf<Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(0xFFF6F7F9.toInt())
        }
        root = Lk24hScreenLayoutB44(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(18), dp(16), dp(32))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column fills the width and grows
        // vertically inside the scroll view.
        scroll.addView(root, ViewGroup.LayoutParams(-1, -2))
        setContentView(scroll)
        render()
    }

    /**
     * A blank message makes resultText fall back to its default explanation; a non-blank one
     * replaces it.
     */
    private fun render(message: String = "") {
        // Views and the button list are cleared together so that the list never holds buttons from
        // an earlier render.
        root.removeAllViews()
        buttons.clear()
        val secure = PosOfflineSecureDatabaseR617A3.snapshot(this)
        val clock = PosOfflineClockGuardR617A3.snapshot(this)
        val shadow = PosOfflineShadowStoreR617A2.snapshot(this)

        title("Bảo mật POS Offline")
        subtitle("R617-A3 · DB được bảo vệ + clock guard SHADOW")
        // Missing snapshot keys fall back to defaults, so the card still renders before the store
        // exists. The binding hash is cut to 24 characters and followed by an ellipsis.
        root.addView(statusCard(
            "Kho POS cục bộ",
            if (secure.optBoolean("local_db_ready", false)) "Sẵn sàng SHADOW" else secure.optString("local_db_state", "Chưa sẵn sàng"),
            secure.optBoolean("local_db_ready", false),
            "${secure.optString("field_encryption", "AES-256-GCM")} · khóa DB được bọc bởi Android Keystore\nBinding: ${secure.optString("binding_hash", "—").take(24)}… · No-backup: ${if (secure.optBoolean("database_path_no_backup", false)) "Đúng" else "Chưa xác nhận"}"
        ))
        // A missing key reads as NO_VERIFIED_LEASE, and any value other than SHADOW_CLOCK_VALID is
        // drawn in red.
        val clockState = clock.optString("clock_guard_state", "NO_VERIFIED_LEASE")
        root.addView(statusCard(
            "Đồng hồ tin cậy",
            clockState,
            clockState == "SHADOW_CLOCK_VALID",
            buildString {
                append("Boot count: ${clock.optInt("boot_count", -1)} · Drift: ${clock.optLong("wall_clock_drift_ms", 0)} ms")
                val deadline = clock.optLong("offline_deadline_epoch", 0)
                // The deadline is stored in epoch seconds and is multiplied by 1000 for Date, so
                // 1700000000 becomes 1700000000000 ms. A value of zero or below adds no lease
                // line.
                if (deadline > 0) append("\nHạn lease: ${DateFormat.getDateTimeInstance().format(Date(deadline * 1000))}")
                append("\nReboot khi offline hoặc đổi giờ/múi giờ sẽ yêu cầu xác thực online lại.")
            }
        ))
        // The green or red colour comes from the contract's safeShadowState(), while the value and
        // detail text are fixed strings.
        root.addView(statusCard(
            "Khóa nghiệp vụ",
            "OFF · fail-closed",
            PosOfflineSecurityContractR617A3.safeShadowState(),
            "Tạo đơn OFF · Snapshot OFF · Import OFF · Thanh toán OFF · Kill switch ON · Driver không thay đổi"
        ))

        section("Báo cáo SHADOW lên máy chủ")
        // Start-up value order is the last saved pref, then the shadow store's value, then 0.
        // numberField leaves the field empty for 0 so that the hint shows.
        storeIdField = numberField("Store ID", prefs.getLong("store_id", shadow.optLong("store_id", 0L)))
        salePointIdField = numberField("Điểm bán ID", prefs.getLong("sale_point_id", shadow.optLong("sale_point_id", 0L)))
        root.addView(storeIdField)
        root.addView(salePointIdField)
        resultText = TextView(this).apply {
            text = message.ifBlank { "Báo cáo chỉ gửi trạng thái kỹ thuật và chữ ký thiết bị; không gửi đơn, sản phẩm, khách hàng hoặc dữ liệu Driver." }
            textSize = 13f
            setTextColor(0xFF5F6570.toInt())
            setPadding(dp(14), dp(13), dp(14), dp(13))
            background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt())
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
        }
        root.addView(resultText)
        actionButton("Khởi tạo/kiểm tra kho bảo mật") { initializeSecureStore() }
        actionButton("Gửi báo cáo bảo mật SHADOW") { reportShadow() }
        actionButton("Làm mới trạng thái") { render() }
        actionButton("Quay lại") { finish() }

        section("Giới hạn A3")
        root.addView(infoCard("A3 mới dựng nền bảo vệ dữ liệu cục bộ và đồng hồ monotonic. Lease hợp lệ vẫn không mở POS offline. Sau reboot trong lúc mất mạng, hệ thống khóa tạo giao dịch mới đến khi nhận thời gian server đáng tin cậy. Snapshot sản phẩm/giá/tồn sẽ được bổ sung ở R617-A4."))
    }

    private fun initializeSecureStore() {
        setBusy(true)
        lifecycleScope.launch {
            // Only initialize runs on the IO dispatcher; the code after it resumes on
            // lifecycleScope's main dispatcher, where views may be touched.
            val state = withContext(Dispatchers.IO) { PosOfflineSecureDatabaseR617A3.initialize(this@PosOfflineSecurityActivityR617A3) }
            setBusy(false)
            val message = if (state.ok) "Kho POS cục bộ đã sẵn sàng ở chế độ SHADOW." else "Kho bảo mật bị khóa: ${state.code}"
            Toast.makeText(this@PosOfflineSecurityActivityR617A3, message, Toast.LENGTH_LONG).show()
            // Rebuilding re-reads the secure database snapshot, so the store card reflects the
            // result of initialization.
            render(message)
        }
    }

    private fun reportShadow() {
        // An invalid store ID returns here before setBusy, so the buttons stay enabled.
        val values = valuesOrWarn() ?: return
        setBusy(true)
        // This text stays visible only while the request runs, because render replaces resultText
        // when it finishes.
        resultText.text = "Đang xác minh thiết bị và gửi trạng thái kỹ thuật…"
        lifecycleScope.launch {
            // Any exception becomes a failed Result with code UNEXPECTED_ERROR and the exception's
            // class name. The code after it then still runs, so the buttons are re-enabled.
            val result = runCatching { client.reportShadowReadiness(values.first, values.second) }
                .getOrElse { PosOfflineSecurityClientR617A3.Result(false, "UNEXPECTED_ERROR", "Không hoàn tất được kiểm tra: ${it.javaClass.simpleName}") }
            setBusy(false)
            Toast.makeText(this@PosOfflineSecurityActivityR617A3, result.message, Toast.LENGTH_LONG).show()
            render(result.message)
        }
    }

    private fun valuesOrWarn(): Pair<Long, Long>? {
        // Empty or non-numeric text reads as 0. Only the store ID must be positive; a sale point
        // ID of 0 is accepted and saved.
        val storeId = storeIdField.text.toString().toLongOrNull() ?: 0L
        val salePointId = salePointIdField.text.toString().toLongOrNull() ?: 0L
        if (storeId <= 0) {
            Toast.makeText(this, "Vui lòng nhập Store ID hợp lệ.", Toast.LENGTH_LONG).show()
            return null
        }
        // The IDs are persisted before the report is sent, so they are kept even if the report
        // fails. apply() writes asynchronously.
        prefs.edit().putLong("store_id", storeId).putLong("sale_point_id", salePointId).apply()
        return storeId to salePointId
    }

    /**
     * The disabled buttons are the only thing that stops a second tap from starting a parallel
     * action.
     */
    private fun setBusy(value: Boolean) { buttons.forEach { it.isEnabled = !value } }
    private fun title(value: String) = root.addView(TextView(this).apply { text = value; textSize = 24f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) })
    private fun subtitle(value: String) = root.addView(TextView(this).apply { text = value; textSize = 14f; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(5), 0, dp(14)) })
    private fun section(value: String) = root.addView(TextView(this).apply { text = value; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(18), 0, dp(8)) })
    /**
     * Numeric input restricts the keyboard to digits, but valuesOrWarn still parses defensively.
     */
    private fun numberField(hintValue: String, initial: Long): EditText = EditText(this).apply {
        hint = hintValue; inputType = InputType.TYPE_CLASS_NUMBER; if (initial > 0) setText(initial.toString()); setTextColor(0xFF1C2027.toInt()); setHintTextColor(0xFF707680.toInt())
        background = rounded(0xFFFFFFFF.toInt(), 12f, 0xFFE0E3E8.toInt()); setPadding(dp(14), 0, dp(14), 0); layoutParams = LinearLayout.LayoutParams(-1, dp(52)).apply { bottomMargin = dp(9) }
    }
    /**
     * Each button is appended to buttons as well as to root, which is how setBusy can later
     * disable it.
     */
    private fun actionButton(label: String, action: () -> Unit) { val button = Button(this).apply { text = label; isAllCaps = false; textSize = 14f; setTextColor(0xFFFFFFFF.toInt()); background = rounded(0xFFC62828.toInt(), 12f, Color.TRANSPARENT); setOnClickListener { action() }; layoutParams = LinearLayout.LayoutParams(-1, dp(50)).apply { bottomMargin = dp(9) } }; buttons.add(button); root.addView(button) }
    private fun statusCard(title: String, value: String, ok: Boolean, detail: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt())
        addView(TextView(this@PosOfflineSecurityActivityR617A3).apply { text = title; textSize = 14f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) })
        // The value line is green when ok is true and red otherwise. The title and detail lines
        // keep neutral colours.
        addView(TextView(this@PosOfflineSecurityActivityR617A3).apply { text = value; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB71C1C.toInt()); setPadding(0, dp(4), 0, dp(3)) })
        addView(TextView(this@PosOfflineSecurityActivityR617A3).apply { text = detail; textSize = 12.5f; setTextColor(0xFF5F6570.toInt()) })
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) }
    }
    private fun infoCard(value: String): View = TextView(this).apply { text = value; textSize = 13f; setTextColor(0xFF5F6570.toInt()); setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt()) }
    /**
     * The scaled value is truncated toward zero, so 16 dp at density 2.625 gives 42 px rather than
     * 42.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * Corner radius is scaled by density like dp(). A TRANSPARENT stroke skips the border
     * entirely, which is how buttons get no outline.
     */
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = radiusDp * resources.displayMetrics.density; setColor(fill); if (stroke != Color.TRANSPARENT) setStroke(dp(1), stroke) }
}
