/*
 * Lists the current user's offline orders with their sync state from the Fix61 snapshot,
 * rebuilding the page on every onResume. render() stops early with a login notice when no user id
 * is stored. Otherwise it shows network and policy status, the state counts, and one line per
 * order. A sync button appears only for one eligible order. syncSingle() runs the Fix53 manual
 * single-order sync in lifecycleScope, stores a message, shows it as a toast and renders again.
 */
package com.evdatra.app

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

// Sync Center (R617-Fix54, state from Fix61): each offline order with its sync state, and a manual
// sync of the head order through the exact single-order path (Fix48).
class PosOfflineSyncCenterActivityR617Fix54 : ComponentActivity() {
    private lateinit var root: LinearLayout
    /**
     * Holds the last sync outcome; it stays at the top, always in warning colour, until the next
     * sync replaces it.
     */
    private var message = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
    }

    /**
     * Rendering on resume keeps the list current after returning from other screens.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        root.removeAllViews()
        // 0 means no logged-in user.
        val userId = getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)
        heading("Trung tâm đồng bộ POS")
        if (message.isNotBlank()) text(message, true)
        // Without a user, only the notice and a back button are shown.
        if (userId <= 0L) { text("Cần đăng nhập để xem đơn offline.", true); button("Quay lại") { finish() }; return }
        // Passes 200 along with the user id.
        val snapshot = UserPosSyncCenterR617Fix61.snapshot(this, userId, 200)
        status("Mạng", if (snapshot.networkAvailable) "CÓ MẠNG" else "NGOẠI TUYẾN", snapshot.networkAvailable)
        status("Chính sách đồng bộ", if (snapshot.policyReady) "ĐÃ XÁC MINH" else snapshot.code, snapshot.policyReady)
        // Counts come straight from the snapshot.
        text("Tổng ${snapshot.total} · chờ ${snapshot.pending} · đang gửi ${snapshot.sending} · đã nhận ${snapshot.acked} · thử lại ${snapshot.retry} · xung đột ${snapshot.conflict}", false)
        // A line is amber when the item is uncertain. When the action label is blank, the
        // eligibility label is shown instead.
        snapshot.items.forEach { item ->
            text("${item.offlineOrderCode} · ${money(item.totalMinor)} · ${item.stateLabel}\n${item.actionLabel.ifBlank { item.eligibilityLabel }}", item.uncertain)
            // A button appears only when the item can sync, is the head order, and the snapshot
            // reports single mode, so at most the head order gets one.
            if (item.canSync && item.isHead && snapshot.single) button("Đồng bộ đơn ${item.offlineOrderCode}") { syncSingle(item.operationUuid) }
        }
        if (snapshot.items.isEmpty()) text("Không có đơn offline.", false)
        button("Quay lại") { finish() }
    }

    private fun syncSingle(operationUuid: String) {
        lifecycleScope.launch {
            // The result is awaited inside the coroutine before the message and page are updated.
            val result = UserPosFinalSyncSupervisorR617Fix53.runManualSingle(this@PosOfflineSyncCenterActivityR617Fix54, operationUuid)
            // On success it reports how many orders are still pending; otherwise it shows the
            // failure code.
            message = if (result.ok) "Đã nhận ACK production · còn chờ ${result.pending}." else "Không đồng bộ: ${result.code}"
            Toast.makeText(this@PosOfflineSyncCenterActivityR617Fix54, message, Toast.LENGTH_LONG).show()
            render()
        }
    }

    private fun status(label: String, value: String, ok: Boolean) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB16800.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(6)) }) }
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(6) }) }
    /**
     * The minor amount is passed to the formatter unchanged, without any scaling.
     */
    private fun money(minor: Long): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(minor)
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
