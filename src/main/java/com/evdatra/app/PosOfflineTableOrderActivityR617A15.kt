/*
 * Shows each table from the stored offline snapshot and lets staff act on it. Each action (saving
 * a checkout to the journal, importing the oldest pending order, reconciling a table with the
 * server) runs in lifecycleScope, stores its outcome in message, shows a toast and calls render.
 * render discards every view under root and rebuilds the screen from the snapshot, with the last
 * outcome at the top.
 */
package com.evdatra.app

import android.content.Intent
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class PosOfflineTableOrderActivityR617A15 : ComponentActivity() {
    private lateinit var root: LinearLayout
    /**
     * Created on first use, which happens on a button tap, not at activity start.
     */
    private val importer by lazy { PosOfflineImportProductionClientR617A15(this) }
    private val reconciler by lazy { PosOfflineTableReconciliationClientR617A15(this) }
    /**
     * Outcome of the latest action; it is empty until one finishes and is kept across renders.
     */
    private var message = ""
    /**
     * root must be assigned before render runs, because render adds every view to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); Lk24hNativeDesignSystemB44.applyWindow(this); root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(36)) }; setContentView(ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xfff6f7f9.toInt()); addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }); render() }
    private fun render() {
        // A message gets the warning colour if it contains CONFLICT or, ignoring case, "không" or
        // "lỗi". For example, "Không lưu checkout bàn: …" is flagged, while "Đã lưu … chưa ghi
        // server." is not. With no payload or no dataset, only a notice and a back button are
        // drawn.
        root.removeAllViews(); heading("POS ngoại tuyến · bàn A15"); text("Signed table snapshot · optimistic version/hash · checkout atomic · conflict không ghi đè · Payment OFF", true); if (message.isNotBlank()) text(message, message.contains("CONFLICT") || message.contains("không", ignoreCase = true) || message.contains("lỗi", ignoreCase = true)); val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(this); val dataset = payload?.optJSONObject("dataset"); if (payload == null || dataset == null) { text("Chưa có signed snapshot A5/A15. Khi online hãy tải snapshot trước.", true); button("Quay lại") { finish() }; return }
        // Missing ids fall back to 0 and a missing array to an empty one, so the header and import
        // button still appear.
        val storeId = payload.optLong("store_id", 0L); val salePointId = payload.optLong("sale_point_id", 0L); val tables = dataset.optJSONArray("tables") ?: JSONArray(); text("Store #$storeId · điểm bán #$salePointId · ${tables.length()} bàn trong snapshot", false); button("Đồng bộ 1 đơn bàn pending A15") { importOne(storeId, salePointId) }
        for (i in 0 until tables.length()) { val table = tables.optJSONObject(i) ?: continue; renderTable(table, storeId, salePointId) }
        if (tables.length() == 0) text("Snapshot không có bàn active cho điểm bán này.", true); button("Làm mới hiển thị") { render() }; button("Quay lại") { finish() }
    }
    /**
     * Tables with an id of 0 or less are skipped, and negative counts are clamped to 0. The hash
     * preview keeps 12 characters plus an ellipsis; a hash shorter than 12 is labelled invalid.
     * Checkout needs both version and item count to be positive; otherwise the table is treated as
     * empty and a new A14 order opens with table_id. Reconcile needs exactly 64 characters, so a
     * hash of 12 to 63 characters is previewed but cannot be reconciled.
     */
    private fun renderTable(table: JSONObject, storeId: Long, salePointId: Long) { val tableId = table.optLong("id", 0L); if (tableId <= 0L) return; val tableName = table.optString("name", "Bàn #$tableId"); val draft = table.optJSONObject("draft") ?: JSONObject(); val baseVersion = draft.optInt("version", 0).coerceAtLeast(0); val hash = draft.optString("cart_hash", "").lowercase(); val itemCount = draft.optInt("item_count", 0).coerceAtLeast(0); val subtotal = draft.optDouble("subtotal_vnd", 0.0).coerceAtLeast(0.0); heading("$tableName · v$baseVersion"); text("$itemCount dòng · ${money(subtotal)} · hash ${if (hash.length >= 12) hash.take(12) + "…" else "không hợp lệ"}", false); if (baseVersion > 0 && itemCount > 0) { text("Checkout chỉ được tạo từ đúng toàn bộ draft đã ký. Draft có addon/config không đủ provenance sẽ SAFE-DEFERRED.", false); button("Lưu checkout snapshot bàn ngoại tuyến") { checkout(tableId) } } else { text("Bàn trống trong snapshot: có thể tạo đơn advanced A14 mới, nhưng server vẫn kiểm tra base version/hash khi import.", false); button("Tạo đơn mới trên bàn trống") { startActivity(Intent(this, PosOfflineAdvancedOrderActivityR617A14::class.java).putExtra("table_id", tableId)) } }; if (hash.length == 64) button("Đối chiếu trạng thái bàn với server · READ-ONLY") { reconcile(storeId, salePointId, tableId, baseVersion, hash) } }
    /**
     * The journal write runs on Dispatchers.IO, and the toast and render run after it on the
     * scope's main dispatcher. A success message shows the device sequence; a failure message
     * shows only the code.
     */
    private fun checkout(tableId: Long) { lifecycleScope.launch { val result = withContext(Dispatchers.IO) { PosOfflineOrderJournalR617A5.createTableCheckoutA15(this@PosOfflineTableOrderActivityR617A15, tableId) }; message = if (result.ok) "Đã lưu checkout bàn #$tableId vào journal · seq ${result.deviceSequence} · chưa ghi server." else "Không lưu checkout bàn: ${result.code}"; Toast.makeText(this@PosOfflineTableOrderActivityR617A15, message, Toast.LENGTH_LONG).show(); render() } }
    private fun importOne(storeId: Long, salePointId: Long) { lifecycleScope.launch { val result = importer.importOldestPendingProduction(storeId, salePointId); message = result.message; Toast.makeText(this@PosOfflineTableOrderActivityR617A15, result.message, Toast.LENGTH_LONG).show(); render() } }
    /**
     * The stored message includes the code, so a CONFLICT code is shown as a warning after render,
     * while the toast shows only the text.
     */
    private fun reconcile(storeId: Long, salePointId: Long, tableId: Long, baseVersion: Int, hash: String) { lifecycleScope.launch { val result = reconciler.reconcile(storeId, salePointId, tableId, baseVersion, hash); message = "${result.code}: ${result.message}"; Toast.makeText(this@PosOfflineTableOrderActivityR617A15, result.message, Toast.LENGTH_LONG).show(); render() } }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 18f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xff1c2027.toInt()); setPadding(0, dp(12), 0, dp(5)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xffb16800.toInt() else 0xff5f6570.toInt()); setPadding(0, dp(3), 0, dp(5)) }) }
    private fun button(label: String, action: () -> Unit): Button = Button(this).apply { text = label; isAllCaps = false; setOnClickListener { action() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(7) }) }
    /**
     * Builds a new vi-VN currency formatter on each call.
     */
    private fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(value)
    /**
     * Multiplies by screen density and truncates: 18 dp at density 2.625 gives 47.25, which
     * becomes 47 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
