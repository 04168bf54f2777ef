/*
 * Builds a list of offline orders that have a stored receipt, one button per order, and rebuilds
 * it on every onResume. Because of that, print counts are fresh again after the user returns from
 * a success screen. Each order is checked against the receipt parity store and summed through the
 * print ledger. The order then becomes a two-line button that opens the order success screen for
 * its UUID.
 */
package com.evdatra.app

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.text.NumberFormat
import java.util.Locale

// Offline receipt history (Build40): the orders in the local journal that have a receipt, newest
// first, with how often each was printed; a row opens its success screen to print again.
class PosOfflineReceiptHistoryActivityR617Build40 : ComponentActivity() {
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
    }

    /**
     * Re-rendering here, not in onCreate, picks up prints made on the success screen.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        root.removeAllViews()
        heading("Lịch sử hóa đơn offline")
        // Any failure while reading the journal becomes null; the screen then shows only an error
        // and a back button.
        val orders = runCatching { PosOfflineOrderJournalR617A5.list(this, 100) }.getOrNull()
        if (orders == null) { text("Không đọc được journal cục bộ.", true); button("Quay lại") { finish() }; return }
        var shown = 0
        for (i in 0 until orders.length()) {
            // Skips entries that are not JSON objects.
            val order = orders.optJSONObject(i) ?: continue
            val uuid = order.optString("offline_order_uuid")
            // Orders without a receipt parity record are left out entirely.
            if (PosOfflineReceiptParityR617A18.read(this, uuid) == null) continue
            val payload = order.optJSONObject("payload")
            val prints = PosOfflinePrintLedgerR617Build40.aggregateSummary(this, uuid)
            val synced = order.optBoolean("server_ack_trusted", false)
            // The sequence is zero-padded to six digits, e.g. 42 becomes OFFLINE-000042. A missing
            // or unparsable total_price shows as 0, and a blank table name shows the takeaway
            // label.
            button("OFFLINE-${order.optLong("device_sequence").toString().padStart(6, '0')} · ${money(payload?.optString("total_price")?.toDoubleOrNull() ?: 0.0)}\n" +
                "${payload?.optString("table_name_snapshot", "")?.ifBlank { null } ?: "Mang đi"} · ${if (synced) "đã đồng bộ" else "chờ đồng bộ"} · in ${prints.optInt("success_count")} lần") {
                // Passes only the UUID; the success screen looks the order up itself.
                startActivity(Intent(this, PosOfflineOrderSuccessActivityR617A18::class.java).putExtra(PosOfflineOrderSuccessActivityR617A18.EXTRA_UUID, uuid))
            }
            shown += 1
        }
        // Also covers a readable journal where no order has a receipt.
        if (shown == 0) text("Chưa có hóa đơn offline.", false)
        button("Quay lại") { finish() }
    }

    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(6)) }) }
    /**
     * Unlike the other screens, the height wraps content so the two-line labels fit.
     */
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) }) }
    private fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(value)
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
