/*
 * Prepares and inspects the offline POS. It shows the signed A5 snapshot state, builds simple
 * local orders into the encrypted journal, and runs the server steps that follow them. render
 * rebuilds the whole screen on every change, but first reads the typed store, sale point and table
 * values so they survive the rebuild. Each server step goes through action, which checks the store
 * id, disables the action buttons, runs the step in lifecycleScope and shows its result. Local
 * orders go through createLocalOrder, which writes on the IO dispatcher and clears the cart only
 * on success.
 */
package com.evdatra.app

import android.content.Intent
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// POS offline preparation and technical centre (R617-A5 to A12): the signed A5 snapshot, simple
// local orders into the encrypted journal, and the server steps that follow them (shadow
// validation, canary import, reconciliation, certification, soak, promotion and rollout status).
class PosOfflineOrderActivityR617A5 : ComponentActivity() {
    /**
     * Each client is created on first use and reused for the life of this activity instance.
     */
    internal val snapshotClient by lazy { PosOfflineSnapshotClientR617A5(this) }
    internal val importShadowClient by lazy { PosOfflineImportShadowClientR617A6(this) }
    internal val importCanaryClient by lazy { PosOfflineImportCanaryClientR617A7(this) }
    internal val reconciliationClient by lazy { PosOfflineReconciliationClientR617A8(this) }
    internal val certificationClient by lazy { PosOfflineCertificationClientR617A9(this) }
    internal val soakClient by lazy { PosOfflineSoakClientR617A10(this) }
    internal val promotionStatusClient by lazy { PosOfflinePromotionStatusClientR617A11(this) }
    internal val rolloutStatusClient by lazy { PosOfflineRolloutStatusClientR617A12(this) }
    /**
     * Maps product id to quantity; insertion order fixes both the display order and the order of
     * the journal items.
     */
    private val cart = LinkedHashMap<Long, Int>()
    /**
     * Refilled by each render, and setBusy enables or disables only these buttons.
     */
    private val actionButtons = mutableListOf<Button>()
    private lateinit var root: LinearLayout
    private lateinit var storeIdField: EditText
    private lateinit var salePointIdField: EditText
    private lateinit var tableIdField: EditText
    private var message = ""
    /**
     * Stops a second local-order write from starting while one is running.
     */
    private var creatingLocalOrder = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        if (intent.getBooleanExtra("opened_from_offline_fallback_r617a5", false)) {
            message = "Mất kết nối máy chủ · đang dùng dữ liệu POS đã xác minh trên thiết bị."
        }
        render()
    }

    private fun render() {
        // The typed text is read before the views are removed; on the first render the fields are
        // not initialised yet, so empty strings are used.
        val typedStoreId = if (::storeIdField.isInitialized) storeIdField.text.toString() else ""
        val typedSalePointId = if (::salePointIdField.isInitialized) salePointIdField.text.toString() else ""
        val typedTableId = if (::tableIdField.isInitialized) tableIdField.text.toString() else ""
        root.removeAllViews()
        actionButtons.clear()
        val snapshot = PosOfflineSnapshotStoreR617A5.snapshot(this)
        val dataset = PosOfflineSnapshotStoreR617A5.verifiedPayload(this)?.optJSONObject("dataset")
        val clock = PosOfflineClockGuardR617A3.evaluate(this)
        val journal = PosOfflineOrderJournalR617A5.snapshot(this)
        heading("POS ngoại tuyến R617-A5")
        text("Snapshot đã ký · đơn cục bộ mã hóa · nhập server qua shadow → canary → production", false)
        if (message.isNotBlank()) text(message, message.contains("không", true) || message.contains("lỗi", true))
        val timeOk = clock.trusted && !clock.revalidationRequired && clock.remainingSeconds > 0L
        // The snapshot counts as ready only when it is verified and not stale; a missing stale
        // flag counts as stale.
        status("Snapshot A5", if (snapshot.optBoolean("cryptographically_verified") && !snapshot.optBoolean("stale", true)) "ĐÃ XÁC MINH" else "CHƯA SẴN SÀNG", snapshot.optBoolean("cryptographically_verified") && !snapshot.optBoolean("stale", true))
        status("Thời gian", if (timeOk) "Còn ${clock.remainingSeconds / 3600L}h ${(clock.remainingSeconds % 3600L) / 60L}m" else "CẦN XÁC THỰC LẠI · ${clock.state}", timeOk)
        text("Đơn chờ: ${journal.optInt("pending_local_order_count")} · ACK server: ${journal.optInt("acked_server_receipt_count")}", false)

        heading("Cửa hàng")
        val shadow = PosOfflineShadowStoreR617A2.snapshot(this)
        // Prefills from the snapshot, else from the shadow store; a value of 0 leaves the field
        // empty, e.g. snapshot 0 and shadow 12 gives 12.
        storeIdField = numberField("Store ID", snapshot.optLong("store_id", 0L).takeIf { it > 0L } ?: shadow.optLong("store_id"))
        salePointIdField = numberField("Điểm bán ID", snapshot.optLong("sale_point_id", 0L).takeIf { it > 0L } ?: shadow.optLong("sale_point_id"))
        // Text the user typed overrides the prefill.
        if (typedStoreId.isNotBlank()) storeIdField.setText(typedStoreId)
        if (typedSalePointId.isNotBlank()) salePointIdField.setText(typedSalePointId)
        root.addView(storeIdField)
        root.addView(salePointIdField)
        // The result's message is shown, or its code when the message is blank.
        action("Tải snapshot A5 đã ký") { values -> PosOfflineOrderActivityR617A5DownloadA5SnapshotResult(this, values)().let { it.ok to it.message.ifBlank { it.code } } }

        heading("Đơn cục bộ")
        if (dataset == null) {
            text("Chưa có snapshot A5. Hãy nhận lease rồi tải snapshot khi có mạng.", true)
        } else {
            renderCart(dataset)
            // The table field exists only when a dataset is present, and createLocalOrder is
            // reachable only then.
            tableIdField = numberField("Bàn ID (bỏ trống nếu mang đi)", 0L)
            if (typedTableId.isNotBlank()) tableIdField.setText(typedTableId)
            root.addView(tableIdField)
            // This button is not in actionButtons, so setBusy leaves it alone; creatingLocalOrder
            // blocks the repeat instead.
            button("Tạo đơn cục bộ") { createLocalOrder() }.isEnabled = cart.isNotEmpty()
            renderProducts(dataset)
        }

        heading("Đồng bộ với máy chủ")
        action("Kiểm tra shadow A6") { values -> validateImportShadowResult(this, values).let { it.ok to it.message.ifBlank { it.code } } }
        action("Nhập canary A7") { values -> PosOfflineOrderActivityR617A5ImportProductionCanaryResult(this, values)().let { it.ok to it.message.ifBlank { it.code } } }
        action("Đối soát sau nhập A8") { values -> PosOfflineOrderActivityR617A5ReconcilePostImportResult(this, values)().let { it.ok to it.message.ifBlank { it.code } } }
        action("Chứng nhận canary A9") { values -> PosOfflineOrderActivityR617A5CertifyRealCanaryResult(this, values)().let { it.ok to it.message.ifBlank { it.code } } }
        action("Đánh giá soak A10") { values -> PosOfflineOrderActivityR617A5EvaluateSoakA10Result(this, values)().let { it.ok to it.message.ifBlank { it.code } } }
        action("Trạng thái promotion A11") { values -> PosOfflineOrderActivityR617A5RefreshPromotionStatusA11Result(this, values)().let { it.ok to it.message.ifBlank { it.code } } }
        action("Trạng thái rollout A12") { values -> PosOfflineOrderActivityR617A5RefreshRolloutStatusA12Result(this, values)().let { it.ok to it.message.ifBlank { it.code } } }
        // The centre the A17/A18 cashiers open as "trung tâm A16/A15".
        button("Mở bàn ngoại tuyến A15") { startActivity(Intent(this, PosOfflineTableOrderActivityR617A15::class.java)) }
        button("Mở Final Certification A16") { startActivity(Intent(this, PosOfflineFinalCertificationActivityR617A16::class.java)) }
        button("Quay lại") { finish() }
    }

    private fun renderCart(dataset: JSONObject) {
        if (cart.isEmpty()) { text("Chưa có sản phẩm.", false); return }
        cart.forEach { (productId, qty) ->
            val product = findProduct(dataset, productId)
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(this).apply { text = "${product?.optString("name") ?: "#$productId"} · SL $qty"; setTextColor(0xFF1C2027.toInt()) }, LinearLayout.LayoutParams(0, dp(48), 1f))
            row.addView(Button(this).apply { text = "Xóa"; isAllCaps = false; setOnClickListener { cart.remove(productId); render() } }, LinearLayout.LayoutParams(dp(76), dp(48)))
            root.addView(row)
        }
    }

    /**
     * Only products with a positive id and of kind main are drawn, capped at 250; selling_price is
     * used first, then price.
     */
    private fun renderProducts(dataset: JSONObject) {
        val products = dataset.optJSONArray("products") ?: JSONArray()
        var shown = 0
        for (index in 0 until products.length()) {
            val product = products.optJSONObject(index) ?: continue
            val id = product.optLong("id")
            if (id <= 0L || product.optString("kind", "main") != "main") continue
            root.addView(Button(this).apply {
                text = "${product.optString("name")} · ${money(product.optDouble("selling_price", product.optDouble("price")))}"
                isAllCaps = false
                isEnabled = !product.optBoolean("out_of_stock", false)
                // Each tap adds one unit.
                setOnClickListener { cart[id] = (cart[id] ?: 0) + 1; render() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { bottomMargin = dp(5) })
            shown += 1
            if (shown >= 250) break
        }
        if (shown == 0) text("Snapshot không có sản phẩm bán được.", false)
    }

    private fun createLocalOrder() {
        if (creatingLocalOrder) return
        creatingLocalOrder = true
        val items = cart.map { (productId, qty) -> PosOfflineOrderJournalR617A5.RequestedItem(productId, qty) }
        // A blank or non-numeric table id becomes 0, which the hint describes as takeaway.
        val tableId = tableIdField.text.toString().toLongOrNull() ?: 0L
        setBusy(true)
        lifecycleScope.launch {
            // The journal write runs on the IO dispatcher; the lines after it run back on the main
            // thread.
            val result = withContext(Dispatchers.IO) { PosOfflineOrderActivityR617A5CreateLocalOrderResult(this@PosOfflineOrderActivityR617A5, items, tableId)() }
            creatingLocalOrder = false
            setBusy(false)
            message = if (result.ok) "Đã lưu đơn cục bộ #${result.deviceSequence} · tổng ${result.total} · chờ đồng bộ." else "Không lưu được đơn: ${result.code}"
            // A failed write keeps the cart and table for a retry.
            if (result.ok) { cart.clear(); tableIdField.text.clear() }
            Toast.makeText(this@PosOfflineOrderActivityR617A5, message, Toast.LENGTH_LONG).show()
            render()
        }
    }

    /**
     * Store ID must be positive; a sale point of 0 is passed through. Every action button is
     * disabled while the call runs, and a thrown error becomes a failed message.
     */
    private fun action(label: String, call: suspend (Pair<Long, Long>) -> Pair<Boolean, String>) {
        val button = button(label) {
            val storeId = storeIdField.text.toString().toLongOrNull() ?: 0L
            val salePointId = salePointIdField.text.toString().toLongOrNull() ?: 0L
            // A store id that is blank, not a number, or 0 or less stops the call before anything
            // is disabled.
            if (storeId <= 0L) {
                Toast.makeText(this, "Vui lòng nhập Store ID hợp lệ.", Toast.LENGTH_LONG).show()
                return@button
            }
            setBusy(true)
            lifecycleScope.launch {
                // Cancellation is rethrown so the coroutine ends with the lifecycle; any other
                // error becomes a failed result naming the error class.
                val result = try { call(storeId to salePointId) } catch (error: CancellationException) { throw error } catch (error: Throwable) { false to "Lỗi: ${error.javaClass.simpleName}" }
                setBusy(false)
                message = result.second
                Toast.makeText(this@PosOfflineOrderActivityR617A5, message, Toast.LENGTH_LONG).show()
                render()
            }
        }
        actionButtons += button
    }

    /**
     * Busy disables every action button and idle enables them; render's rebuilt buttons start
     * enabled anyway.
     */
    private fun setBusy(value: Boolean) { actionButtons.forEach { it.isEnabled = !value } }
    private fun findProduct(dataset: JSONObject, id: Long): JSONObject? { val products = dataset.optJSONArray("products") ?: return null; for (i in 0 until products.length()) { val item = products.optJSONObject(i); if (item?.optLong("id") == id) return item }; return null }
    /**
     * An initial value of 0 or less leaves the field empty, so the hint shows.
     */
    private fun numberField(hintValue: String, initial: Long) = EditText(this).apply { hint = hintValue; inputType = InputType.TYPE_CLASS_NUMBER; if (initial > 0L) setText(initial.toString()) }
    private fun status(label: String, value: String, ok: Boolean) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB16800.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(6)) }) }
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(6) }) }
    private fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(value)
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
