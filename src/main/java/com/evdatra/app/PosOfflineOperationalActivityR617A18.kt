/*
 * Runs the offline cashier flow, and the screen has no state beyond this activity's fields. render
 * rebuilds every view from the verified A5 dataset, the A17 operational profile and the clock
 * guard. checkout copies the cart and marks a checkout in flight, then runs checkpoint, base
 * order, tender, receipt and finalize on the IO dispatcher. Back on the main thread it clears the
 * flag, and on success it empties the cart and opens the success activity. Between onStart and
 * onStop a default-network callback feeds handleNetworkFix10, which reports cart and checkout
 * state and keeps at most one return-to-online wait running. Cart and in-flight changes are also
 * mirrored to PosOfflineFailoverR617A27.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The native POS cashier screen (R617-A18): sell from the signed A5 snapshot, take cash or a
// pending transfer, write the base order, tender and receipt on the device, queue the upload and
// open the success screen. It returns to the online POS page once the network has stayed
// validated and no cart or checkout is open.
class PosOfflineOperationalActivityR617A18 : ComponentActivity() {
    /**
     * Emptied and refilled by every render.
     */
    private lateinit var root: LinearLayout
    /**
     * The spinners and text fields are replaced on every render, so selections and typed discount,
     * note and cash values go back to their defaults after any re-render.
     */
    private lateinit var tableSpinner: Spinner
    private lateinit var customerSpinner: Spinner
    private lateinit var paymentSpinner: Spinner
    private lateinit var discountType: Spinner
    internal lateinit var discountValue: EditText
    internal lateinit var discountNote: EditText
    internal lateinit var orderNote: EditText
    private lateinit var cashReceived: EditText
    internal var voucherIntentCodeFix60 = ""
    internal var fulfillmentModeFix60 = "pickup"
    internal var shippingAddressFix60 = ""
    /**
     * Display order is cart order, and each row's remove button deletes by the position it had at
     * render time.
     */
    internal val cart = ArrayList<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>()
    internal var message = ""
    /**
     * Blocks a second checkout, disables the checkout button, and tells the seamless runtime a
     * checkout is open.
     */
    internal var checkoutInFlightFix10 = false
    /**
     * A spinner position p above 0 maps to index p-1, because position 0 is the placeholder entry.
     */
    private var tables: List<JSONObject> = emptyList()
    private var customers: List<JSONObject> = emptyList()
    /**
     * Non-null only while a registration has succeeded, so onStop unregisters only what was
     * registered.
     */
    private var networkCallback: NetworkChangeCallback? = null
    /**
     * The single pending stable-return wait; null or inactive when none is running.
     */
    private var returnJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(16), dp(14), dp(30)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        // The read-only browse extra takes precedence over the fallback extras.
        message = when {
            intent.getBooleanExtra("fix24_read_only_browse", false) -> "Chế độ xem: quyền bán offline chưa sẵn sàng trên thiết bị."
            intent.getBooleanExtra("fix6_from_startup_gate", false) || intent.getBooleanExtra("a17_from_pos_fallback", false) -> "Mất kết nối /pos.php · đã chuyển sang POS ngoại tuyến."
            else -> ""
        }
        PosOfflineSeamlessRuntimeR617Fix10.onOfflineNativeStarted(this, intent.getStringExtra("a27_online_pos_url"))
        render()
    }

    override fun onStart() {
        super.onStart()
        val callback = NetworkChangeCallback(this)
        // A registration that throws is ignored, and the callback is then not stored.
        runCatching { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
    }

    override fun onStop() {
        networkCallback?.let { callback -> runCatching { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback) } }
        networkCallback = null
        // Cancelling stops a pending return from navigating while the screen is not visible.
        returnJob?.cancel()
        super.onStop()
    }

    internal fun networkValidated(): Boolean = runCatching {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, no capabilities, or any exception counts as not validated.
        val caps = manager.getNetworkCapabilities(manager.activeNetwork ?: return@runCatching false) ?: return@runCatching false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    /**
     * Called from the network callback thread. A validated network starts one stable-return wait
     * toward the exact online POS page; losing it cancels that wait.
     */
    internal fun handleNetworkFix10() {
        // Callbacks arrive on another thread, so every field and view is touched only on the UI
        // thread.
        runOnUiThread {
            val validated = networkValidated()
            PosOfflineSeamlessRuntimeR617Fix10.onValidatedNetworkChanged(this, validated, cart.isNotEmpty(), checkoutInFlightFix10)
            if (validated) PosOfflineFailoverR617A27.markNetworkRestored(this) else PosOfflineFailoverR617A27.markNetworkLost(this)
            // The intent's online URL is used first, then the failover store's; a blank result
            // means no return is attempted.
            val url = intent.getStringExtra("a27_online_pos_url").orEmpty().ifBlank { PosOfflineFailoverR617A27.onlinePosUrl(this) }
            // Losing validation, or having no URL, cancels any wait in progress.
            if (!validated || url.isBlank()) { returnJob?.cancel(); returnJob = null; return@runOnUiThread }
            // An active wait is left running, so repeated callbacks do not restart the
            // stable-network timer.
            if (returnJob?.isActive == true) return@runOnUiThread
            val stable = PosOfflineFailoverR617A27.evaluate(this, url).stableReturnSeconds
            // The wait length comes from the failover evaluation for this URL.
            returnJob = lifecycleScope.launch { returnOnlineA27(stable, url) }
        }
    }

    internal fun render() {
        root.removeAllViews()
        val dataset = PosOfflineSnapshotStoreR617A5.verifiedPayload(this)?.optJSONObject("dataset")
        val profile = PosOfflineOperationalProfileStoreR617A17.payload(this)
        val timeState = PosOfflineClockGuardR617A3.evaluate(this)
        // Checkout needs a ready profile and a verified snapshot, and is never allowed in
        // read-only browse mode.
        val checkoutReady = PosOfflineOperationalProfileStoreR617A17.ready(this, true) && PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(this) &&
            !intent.getBooleanExtra("fix24_read_only_browse", false)
        heading("POS ngoại tuyến")
        text("A18 · bán hàng → thanh toán → hóa đơn → in bill → đồng bộ khi có mạng", false)
        // The message turns the warning colour when it contains any of the three words, ignoring
        // case.
        if (message.isNotBlank()) text(message, message.contains("không", true) || message.contains("lỗi", true) || message.contains("chưa", true))
        val timeOk = timeState.trusted && !timeState.revalidationRequired && timeState.remainingSeconds > 0L
        // Example: 5400 remaining seconds are shown as 1h 30m.
        status("Thời gian", if (timeOk) "Còn ${timeState.remainingSeconds / 3600L}h ${(timeState.remainingSeconds % 3600L) / 60L}m" else "CẦN XÁC THỰC LẠI", timeOk)
        // The profile shows one of three states: not loaded, ready, or installed but not armed for
        // checkout.
        status("Operational profile", if (profile == null) "CHƯA TẢI" else if (checkoutReady) "SẴN SÀNG" else "INSTALLED · DISARMED", checkoutReady)
        // Without a dataset only the preparation link is drawn, and the return skips the cart,
        // payment and product sections.
        if (dataset == null) {
            text("Chưa có signed snapshot A5. Hãy nhận lease + tải snapshot khi có mạng.", true)
            button("Mở chuẩn bị POS Offline") { startActivity(Intent(this, PosOfflineOrderActivityR617A5::class.java)) }
            return
        }
        tables = dataset.optJSONArray("tables").toObjectList()
        customers = profile?.optJSONArray("customers").toObjectList()
        heading("Bàn / khách hàng")
        tableSpinner = spinner(mutableListOf("Mang đi / không bàn").apply { tables.forEach { add(it.optString("name", "Bàn #${it.optLong("id")}")) } })
        // Customers who are not selectable are still listed with a prefix; checkout rejects them.
        customerSpinner = spinner(mutableListOf("Khách lẻ").apply { customers.forEach { add((if (it.optBoolean("selectable", false)) "" else "[Khóa] ") + it.optString("name", "Khách #${it.optLong("id")}")) } })
        heading("Giỏ hàng")
        if (cart.isEmpty()) text("Chưa có sản phẩm.", false) else cart.forEachIndexed { index, item ->
            val product = findProduct(dataset, item.productId)
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(this).apply { text = "${product?.optString("name") ?: "#${item.productId}"} · SL ${item.quantity}" + if (item.variantId > 0) " · variant" else ""; setTextColor(0xFF1C2027.toInt()) }, LinearLayout.LayoutParams(0, dp(48), 1f))
            // Removal re-renders at once so every row's captured index matches the cart again.
            row.addView(Button(this).apply { text = "Xóa"; isAllCaps = false; setOnClickListener { cart.removeAt(index); PosOfflineFailoverR617A27.markCartState(this@PosOfflineOperationalActivityR617A18, cart.isNotEmpty()); render() } }, LinearLayout.LayoutParams(dp(76), dp(48)))
            root.addView(row)
        }
        // The selected label itself is passed to checkout as the discount kind.
        discountType = spinner(listOf("none", "percent", "amount"))
        discountValue = EditText(this).apply { hint = "Giảm giá (% hoặc số tiền)"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        discountNote = EditText(this).apply { hint = "Ghi chú giảm giá" }
        orderNote = EditText(this).apply { hint = "Ghi chú đơn"; filters = arrayOf(InputFilter.LengthFilter(200)) }
        root.addView(discountValue); root.addView(discountNote); root.addView(orderNote)
        heading("Thanh toán")
        // Position 0 maps to cash and any other position maps to transfer.
        paymentSpinner = spinner(listOf("Tiền mặt", "Chuyển khoản · chờ đối soát"))
        cashReceived = EditText(this).apply { hint = "Tiền khách đưa (tiền mặt)"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        root.addView(cashReceived)
        // Enabled only when checkout is ready, the cart is not empty, and no checkout is running.
        button("Thanh toán & mở hóa đơn offline") { checkout() }.isEnabled = checkoutReady && cart.isNotEmpty() && !checkoutInFlightFix10
        heading("Sản phẩm")
        renderProducts(dataset, checkoutReady)
        heading("Kỹ thuật / đối chiếu")
        button("Mở trung tâm A16/A15") { startActivity(Intent(this, PosOfflineOrderActivityR617A5::class.java)) }
    }

    /**
     * Checkpoint first (A22), then the base order, the tender and the receipt, each marked on the
     * checkpoint; finalizeCheckout queues the upload. The cart is cleared only when all of them
     * succeed; a failure after the base keeps that order for recovery.
     */
    private fun checkout() {
        // Guards against a second tap arriving before the button is redrawn as disabled.
        if (checkoutInFlightFix10) return
        // Example: position 2 selects tables[1]'s id; position 0 or an index out of range gives 0.
        val table = if (tableSpinner.selectedItemPosition > 0) tables.getOrNull(tableSpinner.selectedItemPosition - 1)?.optLong("id", 0L) ?: 0L else 0L
        val customer = if (customerSpinner.selectedItemPosition > 0) customers.getOrNull(customerSpinner.selectedItemPosition - 1) else null
        // A locked customer stops checkout before any flag or record is written.
        if (customer != null && !customer.optBoolean("selectable", false)) { Toast.makeText(this, "Khách hàng này đang bị khóa.", Toast.LENGTH_LONG).show(); return }
        val customerId = customer?.optLong("id", 0L) ?: 0L
        val method = if (paymentSpinner.selectedItemPosition == 0) "cash" else "transfer"
        val discountKind = discountType.selectedItem?.toString() ?: "none"
        val cash = cashReceived.text.toString()
        // Working on a copy keeps cart edits made during the checkout out of the order being
        // written.
        val copied = cart.toList()
        // The flag is set before the coroutine starts, so a network callback in between already
        // sees a checkout in flight.
        checkoutInFlightFix10 = true
        PosOfflineFailoverR617A27.markCheckoutInFlight(this, true)
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                val activity = this@PosOfflineOperationalActivityR617A18
                val checkpoint = beginCheckout(activity, copied, table, customerId, method, cash, discountKind)
                // A failed checkpoint means nothing was written, so only the message is returned.
                if (!checkpoint.ok) return@withContext false to "Không bắt đầu được thanh toán: ${checkpoint.code}"
                val base = createCheckoutBase(activity, copied, discountKind, table, checkpoint, customerId)
                if (!base.ok) {
                    // The abort is recorded against the checkpoint's uuid, because no base order
                    // exists.
                    PosOfflineRecoveryR617A22.markStage(activity, checkpoint.offlineOrderUuid, PosOfflineRecoveryR617A22.STAGE_ABORTED_NO_BASE, base.code)
                    return@withContext false to "Không lưu được đơn: ${base.code}"
                }
                PosOfflineRecoveryR617A22.markStage(activity, base.offlineOrderUuid, PosOfflineRecoveryR617A22.STAGE_BASE_COMMITTED, base.code)
                val tender = attachTender(activity, base, method, cash, customerId)
                // A failed tender leaves the order marked base-committed for recovery, and the
                // cart is kept.
                if (!tender.ok) return@withContext false to "Đơn nền được giữ an toàn nhưng thanh toán chưa hoàn tất: ${tender.code}"
                PosOfflineRecoveryR617A22.markStage(activity, tender.offlineOrderUuid, PosOfflineRecoveryR617A22.STAGE_TENDER_COMMITTED, tender.code)
                val receipt = createReceipt(activity, tender)
                if (!receipt.ok) return@withContext false to "Đơn đã thanh toán nhưng chưa dựng được hóa đơn: ${receipt.code}"
                PosOfflineRecoveryR617A22.markStage(activity, tender.offlineOrderUuid, PosOfflineRecoveryR617A22.STAGE_RECEIPT_COMMITTED, receipt.code)
                // finalizeCheckout's result is not checked; reaching this line counts as success
                // and returns the order uuid.
                finalizeCheckout(activity, tender)
                true to tender.offlineOrderUuid
            }
            // Runs on the main thread after every outcome, so the flag and the failover mirror
            // always reset.
            checkoutInFlightFix10 = false
            PosOfflineFailoverR617A27.markCheckoutInFlight(this@PosOfflineOperationalActivityR617A18, false)
            // On failure the cart stays intact so the cashier can retry or correct it.
            if (!outcome.first) {
                message = outcome.second
                Toast.makeText(this@PosOfflineOperationalActivityR617A18, message, Toast.LENGTH_LONG).show()
                render()
                return@launch
            }
            cart.clear()
            PosOfflineFailoverR617A27.markCartState(this@PosOfflineOperationalActivityR617A18, false)
            message = ""
            // The success screen receives the uuid returned by the tender step.
            startActivity(Intent(this@PosOfflineOperationalActivityR617A18, PosOfflineOrderSuccessActivityR617A18::class.java).putExtra(PosOfflineOrderSuccessActivityR617A18.EXTRA_UUID, outcome.second))
            render()
        }
    }

    /**
     * Only products of kind main become buttons, and at most 250 are drawn.
     */
    private fun renderProducts(dataset: JSONObject, enabled: Boolean) {
        val products = dataset.optJSONArray("products") ?: JSONArray()
        var shown = 0
        for (index in 0 until products.length()) {
            val product = products.optJSONObject(index) ?: continue
            if (product.optString("kind", "main") != "main") continue
            // A button is disabled when checkout is not ready or the product is out of stock.
            root.addView(Button(this).apply { text = "${product.optString("name")} · ${money(product.optDouble("price"))}"; isAllCaps = false; isEnabled = enabled && !product.optBoolean("out_of_stock", false); setOnClickListener { configureProduct(product) } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { bottomMargin = dp(5) })
            shown += 1
            if (shown >= 250) break
        }
        if (shown == 0) text("Không có sản phẩm.", false)
    }

    private fun configureProduct(product: JSONObject) {
        val variants = product.optJSONObject("configuration")?.optJSONArray("variants") ?: JSONArray()
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(6), dp(10), dp(6)) }
        val quantity = EditText(this).apply { hint = "Số lượng"; setText("1"); inputType = InputType.TYPE_CLASS_NUMBER }; form.addView(quantity)
        val lineNote = EditText(this).apply { hint = "Ghi chú món (tối đa 240 ký tự)"; filters = arrayOf(InputFilter.LengthFilter(240)) }; form.addView(lineNote)
        // Entry 0 is the no-variant choice with id 0, so a spinner position indexes variantIds
        // directly.
        val variantIds = mutableListOf(0L); val labels = mutableListOf("Không chọn biến thể")
        for (index in 0 until variants.length()) { val variant = variants.optJSONObject(index) ?: continue; variantIds.add(variant.optLong("id")); labels.add(variant.optString("variant_label", "Variant") + if (variant.optBoolean("is_stock_tracked", false)) " · cần online" else "") }
        val variantSpinner = Spinner(this).apply { adapter = ArrayAdapter(this@PosOfflineOperationalActivityR617A18, android.R.layout.simple_spinner_dropdown_item, labels) }
        // Without variants the spinner is not added, and its position 0 then resolves to variant
        // 0.
        if (variants.length() > 0) form.addView(variantSpinner)
        AlertDialog.Builder(this).setTitle(product.optString("name")).setView(ScrollView(this).apply { addView(form) }).setNegativeButton("Hủy", null).setPositiveButton("Thêm") { _, _ ->
            val item = PosOfflineOrderJournalR617A5.AdvancedRequestedItem(product.optLong("id"), quantity.text.toString().toIntOrNull() ?: 0, variantIds.getOrElse(variantSpinner.selectedItemPosition) { 0L }, lineNote = lineNote.text.toString())
            // Pricing is used only as a check here: a throw shows its message and the cart is left
            // unchanged.
            val resolved = runCatching { PosOfflineAdvancedPricingR617A14.resolve(product, PosOfflineAdvancedPricingR617A14.Request(item.productId, item.quantity, item.variantId, item.selectedOptionIds, item.customValues)) }
            if (resolved.isFailure) Toast.makeText(this, "Không thêm: ${resolved.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
            else { cart.add(item); PosOfflineFailoverR617A27.markCartState(this, true); render() }
        }.show()
    }

    /**
     * A linear scan that returns the first product with a matching id, or null.
     */
    private fun findProduct(dataset: JSONObject, id: Long): JSONObject? { val products = dataset.optJSONArray("products") ?: return null; for (i in 0 until products.length()) { val item = products.optJSONObject(i); if (item?.optLong("id") == id) return item }; return null }
    /**
     * Entries that are not objects are skipped, and a null array gives an empty list.
     */
    private fun JSONArray?.toObjectList(): List<JSONObject> { if (this == null) return emptyList(); return buildList { for (i in 0 until this@toObjectList.length()) { val item = this@toObjectList.optJSONObject(i); if (item != null) add(item) } } }
    private fun spinner(values: List<String>): Spinner = Spinner(this).apply { adapter = ArrayAdapter(this@PosOfflineOperationalActivityR617A18, android.R.layout.simple_spinner_dropdown_item, values) }.also { root.addView(it) }
    private fun status(label: String, value: String, ok: Boolean) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB16800.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(6)) }) }
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(6) }) }
    /**
     * Formats with the vi-VN currency format.
     */
    private fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(value)
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
