/*
 * Shows the health of the offline POS runtime and runs its manual steps, all through
 * PosOfflineObservabilityR617A30. render clears one vertical container and refills it from the
 * current state: whether the runtime may run, whether an automatic abort is latched, and the code
 * of the latest scan. Each of the three actions stores its result text in message and calls render
 * again, so the outcome appears under the subtitle on the next draw. Only the policy refresh is
 * suspending and runs in lifecycleScope; the scan and the clear run directly on the main thread.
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

// Health Center (R617-A30): the last health scan of the offline POS runtime, whether an automatic
// abort is latched, and the manual steps (refresh policy, scan, clear after a clean scan).
class PosOfflineObservabilityActivityR617A30 : ComponentActivity() {
    /**
     * The single container that render empties and rebuilds on every call.
     */
    private lateinit var root: LinearLayout
    /**
     * Kept across renders and shown as a warning line whenever it is not blank.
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
        // Clearing first keeps repeated renders from stacking a second copy of the screen.
        root.removeAllViews()
        val health = PosOfflineObservabilityR617A30.latestHealth(this)
        heading("Trung tâm sức khỏe POS Offline")
        text("R617-A30 · quét sức khỏe, tự dừng khi có bất thường", false)
        if (message.isNotBlank()) text(message, true)
        val allowed = PosOfflineObservabilityR617A30.offlineRuntimeAllowed(this)
        status("POS Offline", if (allowed) "ĐƯỢC CHẠY" else "ĐANG DỪNG", allowed)
        // The latch is shown green only when it is not latched.
        status("Tự dừng", if (PosOfflineObservabilityR617A30.autoAbortLatched(this)) "ĐÃ CHỐT" else "KHÔNG", !PosOfflineObservabilityR617A30.autoAbortLatched(this))
        // An empty health object means no scan has been stored yet; a scan without a code shows
        // "-".
        text(if (health.length() == 0) "Chưa có lần quét nào." else "Lần quét gần nhất: ${health.optString("code", "-")}", false)
        button("Làm mới chính sách") {
            // refreshPolicy suspends, so it runs in lifecycleScope and is cancelled if the
            // activity is destroyed before it returns.
            lifecycleScope.launch {
                message = PosOfflineObservabilityR617A30.refreshPolicy(this@PosOfflineObservabilityActivityR617A30).code
                Toast.makeText(this@PosOfflineObservabilityActivityR617A30, message, Toast.LENGTH_LONG).show()
                render()
            }
        }
        // The scan runs synchronously on the main thread, and its code becomes the message.
        button("Quét sức khỏe") { message = PosOfflineObservabilityR617A30.scan(this).optString("code"); render() }
        // Only the text half of the returned pair is shown.
        button("Bỏ chốt sau lần quét sạch") { message = PosOfflineObservabilityR617A30.clearAbortAfterCleanHealth(this).second; render() }
        button("Quay lại") { finish() }
    }

    private fun status(label: String, value: String, ok: Boolean) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB16800.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(6)) }) }
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(6) }) }
    /**
     * Converts dp to pixels and truncates, e.g. 18 dp at density 2.75 gives 49 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
