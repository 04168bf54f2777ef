/*
 * Shows the locally stored POS snapshot's status, lets the user enter store and sale-point IDs to
 * fetch a new snapshot, and lists products and tables from the verified payload. render() clears
 * and rebuilds the whole view tree from the snapshot store each time it runs. download() reads the
 * two ID fields from the latest render and calls the client inside lifecycleScope. It then saves
 * the result message, shows it as a toast and calls render() again. The query and message fields
 * persist between renders, so the product filter and the last outcome stay on screen after each
 * rebuild.
 */
package com.evdatra.app

import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Read-only POS catalogue (R617-A4): downloads the server-signed snapshot and lets the cashier
// browse products, categories and tables while offline. It never creates orders.
class PosOfflineReadOnlyActivityR617A4 : ComponentActivity() {
    /**
     * Lazy, so the client is only built the first time a download is started.
     */
    private val client by lazy { PosOfflineSnapshotClientR617A4(this) }
    private lateinit var root: LinearLayout
    private lateinit var storeIdField: EditText
    private lateinit var salePointIdField: EditText
    /**
     * Kept across renders: render() puts it back into the search box and filters the product list
     * by it.
     */
    private var query = ""
    /**
     * Shown at the top of every render, in warning colour when it contains "không" or "lỗi",
     * ignoring case.
     */
    private var message = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        // Preset the notice when the caller marks this screen as opened from the offline fallback;
        // the first render shows it.
        if (intent.getBooleanExtra("opened_from_offline_fallback_r617a4", false)) {
            message = "Mất kết nối máy chủ · đang xem dữ liệu POS chỉ đọc đã xác minh."
        }
        render()
    }

    private fun render() {
        root.removeAllViews()
        // Status and dataset come from separate store calls, so the dataset can be null even when
        // a status object exists.
        val status = PosOfflineSnapshotStoreR617A4.snapshot(this)
        val dataset = PosOfflineSnapshotStoreR617A4.verifiedPayload(this)?.optJSONObject("dataset")
        val verified = status.optBoolean("cryptographically_verified", false)
        heading("POS ngoại tuyến chỉ đọc")
        text("R617-A4 · snapshot có chữ ký server · không tạo đơn, không thanh toán", false)
        if (message.isNotBlank()) text(message, message.contains("không", true) || message.contains("lỗi", true))
        // Three outcomes: not verified shows as missing; verified but stale shows as expired, and
        // a missing "stale" key counts as stale; only verified and not stale is shown green.
        status("Snapshot", if (!verified) "CHƯA CÓ" else if (status.optBoolean("stale", true)) "ĐÃ HẾT HẠN · CẦN TẢI LẠI" else "ĐÃ XÁC MINH", verified && !status.optBoolean("stale", true))
        // A null store_name falls back to a generic store label, and missing counts read as 0.
        if (verified) text("${if (status.isNull("store_name")) "Cửa hàng" else status.optString("store_name")} · ${status.optInt("product_count")} sản phẩm · ${status.optInt("category_count")} danh mục · ${status.optInt("table_count")} bàn", false)

        heading("Tải snapshot")
        // Uses the snapshot's store_id when it is positive, otherwise the one from the A2 shadow
        // store; numberField leaves the box empty for 0 or less.
        storeIdField = numberField("Store ID", status.optLong("store_id", 0L).takeIf { it > 0L } ?: PosOfflineShadowStoreR617A2.snapshot(this).optLong("store_id"))
        salePointIdField = numberField("Điểm bán ID", status.optLong("sale_point_id", 0L))
        root.addView(storeIdField)
        root.addView(salePointIdField)
        button("Tải và xác minh snapshot chỉ đọc") { download() }

        if (dataset != null) {
            heading("Sản phẩm")
            val search = EditText(this).apply { hint = "Tìm sản phẩm"; setText(query); isSingleLine = true }
            root.addView(search)
            // Trims the typed text and rebuilds the page; a blank query lists every product, up to
            // the cap.
            button("Lọc") { query = search.text.toString().trim(); render() }
            // Maps category id to name; if an id repeats, the later name wins.
            val categories = HashMap<Long, String>()
            (dataset.optJSONArray("categories") ?: JSONArray()).forEachObject { categories[it.optLong("id")] = it.optString("name") }
            var shown = 0
            (dataset.optJSONArray("products") ?: JSONArray()).forEachObject { product ->
                if (shown >= 250) return@forEachObject
                // Case-insensitive substring match on the name, so "ca" matches "Cà phê" only if
                // the letters match apart from case.
                if (query.isNotBlank() && !product.optString("name").contains(query, ignoreCase = true)) return@forEachObject
                // An unknown or missing category_id adds no category suffix.
                val category = categories[product.optLong("category_id")]?.let { " · $it" }.orEmpty()
                val stock = if (product.optBoolean("out_of_stock", false)) " · hết hàng" else ""
                text("${product.optString("name")} · ${money(product.optDouble("price"))}$category$stock", false)
                shown += 1
            }
            // Also shown when the dataset has no products array at all.
            if (shown == 0) text("Không có sản phẩm phù hợp.", false)
            val tables = dataset.optJSONArray("tables") ?: JSONArray()
            if (tables.length() > 0) {
                heading("Bàn")
                // The fallback label "Bàn #<id>" is used when a table object has no "name" key.
                tables.forEachObject { text(it.optString("name", "Bàn #${it.optLong("id")}"), false) }
            }
        }
        button("Quay lại") { finish() }
    }

    private fun download() {
        // Empty or non-numeric input becomes 0 and is passed to the client as is.
        val storeId = storeIdField.text.toString().toLongOrNull() ?: 0L
        val salePointId = salePointIdField.text.toString().toLongOrNull() ?: 0L
        lifecycleScope.launch {
            // Any throwable is turned into a failed Result, so the code below always has a message
            // or code to show.
            val result = try {
                client.downloadReadOnlySnapshot(storeId, salePointId)
            } catch (error: Throwable) {
                PosOfflineSnapshotClientR617A4.Result(false, "UNEXPECTED_ERROR", "Không tải được snapshot: ${error.javaClass.simpleName}")
            }
            // Falls back to the result code when the message is blank.
            message = result.message.ifBlank { result.code }
            Toast.makeText(this@PosOfflineReadOnlyActivityR617A4, message, Toast.LENGTH_LONG).show()
            render()
        }
    }

    /**
     * Skips array entries that are not JSON objects.
     */
    private inline fun JSONArray.forEachObject(block: (JSONObject) -> Unit) { for (i in 0 until length()) optJSONObject(i)?.let(block) }
    private fun numberField(hintValue: String, initial: Long) = EditText(this).apply { hint = hintValue; inputType = InputType.TYPE_CLASS_NUMBER; if (initial > 0L) setText(initial.toString()) }
    private fun status(label: String, value: String, ok: Boolean) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB16800.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(6)) }) }
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(6) }) }
    /**
     * Formats a price given as a Double in the vi-VN currency format.
     */
    private fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(value)
    /**
     * Converts dp to pixels using the screen density, truncating toward zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
