/*
 * Shows the upload queue entries from PosOfflineSyncRecoveryR617A29.snapshot as read-only text,
 * says whether recovery execution is authorized, and lets the operator refresh the recovery
 * policy. Every change on screen goes through render, which throws away and rebuilds the whole
 * view list. The result of the last refresh is held in message, so it appears in the rebuilt list.
 */
package com.evdatra.app

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONArray

// Recovery Center (R617-A29): the upload queue entries with their classification and the action
// an operator should take, and a refresh of the signed recovery policy.
class PosOfflineSyncRecoveryActivityR617A29 : ComponentActivity() {
    private lateinit var root: LinearLayout
    /**
     * Result code of the last policy refresh. It is kept across render calls and shown as a
     * warning line while it is not blank.
     */
    private var message = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        render()
    }

    private fun render() {
        // Clearing first keeps repeated renders from stacking a second copy of every view.
        root.removeAllViews()
        val snapshot = PosOfflineSyncRecoveryR617A29.snapshot(this)
        heading("Trung tâm khôi phục đồng bộ")
        text("R617-A29 · phân loại hàng đợi upload, không tự xóa hay ghi đè đơn", false)
        if (message.isNotBlank()) text(message, true)
        status("Thực thi khôi phục", if (PosOfflineSyncRecoveryR617A29.executionAuthorized(this)) "ĐƯỢC PHÉP" else "KHÓA", PosOfflineSyncRecoveryR617A29.executionAuthorized(this))
        // A snapshot without an entries array is treated as an empty queue.
        val entries = snapshot.optJSONArray("entries") ?: JSONArray()
        if (entries.length() == 0) text("Không có đơn trong hàng đợi upload.", false)
        for (i in 0 until entries.length()) {
            val entry = entries.optJSONObject(i) ?: continue
            // The sequence is zero-padded to six digits, so 42 shows as OFFLINE-000042. A missing
            // sequence reads as 0 and shows as OFFLINE-000000.
            text("OFFLINE-${entry.optLong("device_sequence").toString().padStart(6, '0')} · ${entry.optString("queue_status")} · ${entry.optString("classification")}\n${entry.optString("operator_action")} · lần thử ${entry.optInt("attempt_count")} · ${entry.optString("last_result_code")}", false)
        }
        button("Làm mới chính sách khôi phục") {
            // Runs in lifecycleScope, so if the activity is destroyed before the refresh returns,
            // the refresh is cancelled and the toast and re-render never happen.
            lifecycleScope.launch {
                val result = PosOfflineSyncRecoveryR617A29.refreshPolicy(this@PosOfflineSyncRecoveryActivityR617A29)
                message = result.code
                Toast.makeText(this@PosOfflineSyncRecoveryActivityR617A29, message, Toast.LENGTH_LONG).show()
                render()
            }
        }
        button("Quay lại") { finish() }
    }

    private fun status(label: String, value: String, ok: Boolean) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB16800.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(6)) }) }
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(6) }) }
    /**
     * Converts dp to pixels and truncates: 16 dp at density 2.625 gives 42 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
