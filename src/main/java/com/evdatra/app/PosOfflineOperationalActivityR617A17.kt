/*
 * Runs an offline point-of-sale screen: it builds the whole UI in code from a verified snapshot
 * dataset and an operational profile, keeps a local cart, and turns a checkout into a saved base
 * order plus an attached tender. Each user action changes a few fields on the activity and then
 * calls render(), which clears the root layout and redraws everything from the stores and those
 * fields. Products go into the cart only through a configuration dialog whose choices pass a
 * pricing check first. Profile refresh and pending-order import run in lifecycleScope coroutines
 * and redraw with their result message.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the UI state between redraws: the cart, the table and customer lists shown in the
 * spinners, the product filter and the last status message; the view fields are reassigned on
 * every render.
 */
class PosOfflineOperationalActivityR617A17 : ComponentActivity() {
    private lateinit var root: LinearLayout
    private lateinit var tableSpinner: Spinner
    private lateinit var customerSpinner: Spinner
    private lateinit var paymentSpinner: Spinner
    private lateinit var discountType: Spinner
    private lateinit var discountValue: EditText
    private lateinit var discountNote: EditText
    private lateinit var cashReceived: EditText
    /**
     * Filled only by the configuration dialog after pricing accepts an item, and emptied only
     * after a checkout whose base order and tender both succeed.
     */
    private val cart = ArrayList<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>()
    /**
     * Replaced on every render; entry i here is spinner position i + 1, because position 0 is the
     * no-table entry.
     */
    private var tables: List<JSONObject> = emptyList()
    /**
     * Comes from the profile, not the snapshot; entry i matches customer spinner position i + 1,
     * including locked customers, so indexes stay aligned.
     */
    private var customers: List<JSONObject> = emptyList()
    /**
     * Stored only when the filter button is tapped, so typed text not yet applied is lost on the
     * next redraw.
     */
    private var productQuery = ""
    /**
     * Zero means no category filter; renderProducts resets it to zero if the id is no longer among
     * the main categories.
     */
    private var productCategoryId = 0L
    /**
     * Shown near the top of each render; render picks the warning colour by case-insensitive
     * substring checks on this text.
     */
    private var message = ""
    // The cart and base order uuid of a checkout whose tender failed: checking out that same cart
    // again attaches the tender to that base order instead of writing a second one.
    private var tenderRetryBase: Pair<List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>, String>? = null
    /**
     * Both clients are created on first use, so building the screen never constructs them.
     */
    private val profileClient by lazy { PosOfflineOperationalProfileClientR617A17(this) }
    private val importClient by lazy { PosOfflineImportProductionClientR617A17(this) }

    /**
     * The scroll view and root layout are built once here; all content inside root comes from
     * render().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(16), dp(14), dp(30)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        // A caller that sets this extra gets an explanatory message on the first render.
        if (intent.getBooleanExtra(EXTRA_FROM_POS_FALLBACK, false)) {
            message = "Mất kết nối /pos.php · đã chuyển sang POS ngoại tuyến A17."
        }
        render()
    }

    /**
     * Rebuilds the whole screen from scratch, so every action that changes state must call it to
     * show the change.
     */
    private fun render() {
        root.removeAllViews()
        val dataset = PosOfflineSnapshotStoreR617A5.verifiedPayload(this)?.optJSONObject("dataset")
        val profile = PosOfflineOperationalProfileStoreR617A17.payload(this)
        val caps = profile?.optJSONObject("capabilities") ?: JSONObject()
        val timeState = PosOfflineClockGuardR617A3.evaluate(this)
        // Checkout needs both a ready profile and a verified snapshot; this flag enables the
        // checkout button and every product button.
        val checkoutReady = PosOfflineOperationalProfileStoreR617A17.ready(this, true) && PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(this)
        heading("POS ngoại tuyến")
        text("A17 · bán hàng → thanh toán → hóa đơn → in bill → đồng bộ khi có mạng và còn retention", false)
        if (message.isNotBlank()) text(message, message.contains("không", true) || message.contains("lỗi", true) || message.contains("DISARMED", true))
        // Hours and minutes come from remainingSeconds; for example 9000 seconds gives 9000 / 3600
        // = 2 hours and (9000 % 3600) / 60 = 30 minutes.
        status("Thời gian", if (timeState.trusted && !timeState.revalidationRequired && timeState.remainingSeconds > 0L) "Còn ${timeState.remainingSeconds / 3600L}h ${(timeState.remainingSeconds % 3600L) / 60L}m" else "CẦN XÁC THỰC LẠI", timeState.trusted && !timeState.revalidationRequired && timeState.remainingSeconds > 0L)
        status("Operational profile", if (profile == null) "CHƯA TẢI" else if (checkoutReady) "SẴN SÀNG" else "INSTALLED · DISARMED", checkoutReady)
        profile?.optJSONObject("retention")?.let { text("Retention authority: ${it.optString("effective_retention_code", "-")} · server revalidate trước import. Voucher OFF · tracked-variant stock OFF.", false) }
        button("Cập nhật dữ liệu POS offline khi đang online") { refreshProfile() }
        // Without a dataset the method returns before the spinners and inputs are created, and
        // checkout is never drawn, so checkout() is reachable only after a full render.
        if (dataset == null) { text("Chưa có signed snapshot A5. Hãy nhận lease + tải snapshot khi có mạng.", true); button("Mở chuẩn bị POS Offline") { startActivity(Intent(this, PosOfflineOrderActivityR617A5::class.java)) }; return }
        tables = dataset.optJSONArray("tables").toObjectList()
        customers = profile?.optJSONArray("customers").toObjectList()
        heading("Bàn / khách hàng")
        // Table names fall back to a label built from the id when the name field is missing.
        tableSpinner = Spinner(this).apply { adapter = ArrayAdapter(this@PosOfflineOperationalActivityR617A17, android.R.layout.simple_spinner_dropdown_item, mutableListOf("Mang đi / không bàn").apply { tables.forEach { add(it.optString("name", "Bàn #${it.optLong("id")}")) } }) }
        root.addView(tableSpinner)
        // Locked customers (selectable false) are still listed with a prefix, keeping indexes
        // aligned with customers; checkout() refuses them.
        customerSpinner = Spinner(this).apply { adapter = ArrayAdapter(this@PosOfflineOperationalActivityR617A17, android.R.layout.simple_spinner_dropdown_item, mutableListOf("Khách lẻ").apply { customers.forEach { add((if (it.optBoolean("selectable", false)) "" else "[Khóa] ") + it.optString("name", "Khách #${it.optLong("id")}") + (it.optString("phone").takeIf { value -> value.isNotBlank() }?.let { " · $it" } ?: "")) } }) }
        root.addView(customerSpinner)
        heading("Giỏ hàng")
        // Each remove button captures its row index; removing redraws the screen, so the rows are
        // rebuilt with fresh indexes.
        if (cart.isEmpty()) text("Chưa có sản phẩm.", false) else cart.forEachIndexed { index, item ->
            val product = findProduct(dataset, item.productId); val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Looks the product up in the current dataset; an item whose product has gone falls
            // back to showing its id.
            row.addView(TextView(this).apply { text = "${product?.optString("name") ?: "#${item.productId}"} · SL ${item.quantity}" + if (item.variantId > 0) " · variant" else ""; setTextColor(0xFF1C2027.toInt()) }, LinearLayout.LayoutParams(0, dp(48), 1f))
            row.addView(Button(this).apply { this.text = "Xóa"; isAllCaps = false; setOnClickListener { cart.removeAt(index); render() } }, LinearLayout.LayoutParams(dp(76), dp(48))); root.addView(row)
        }
        // The chosen entry text is passed to the order journal as the discount kind; the value and
        // note fields are passed as raw text.
        discountType = Spinner(this).apply { adapter = ArrayAdapter(this@PosOfflineOperationalActivityR617A17, android.R.layout.simple_spinner_dropdown_item, listOf("none", "percent", "amount")) }
        discountValue = EditText(this).apply { hint = "Giảm giá (% hoặc số tiền)"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        discountNote = EditText(this).apply { hint = "Ghi chú giảm giá" }
        root.addView(discountType); root.addView(discountValue); root.addView(discountNote)
        heading("Thanh toán")
        // Position 0 maps to cash in checkout(); any other position maps to transfer.
        paymentSpinner = Spinner(this).apply { adapter = ArrayAdapter(this@PosOfflineOperationalActivityR617A17, android.R.layout.simple_spinner_dropdown_item, listOf("Tiền mặt", "Chuyển khoản · chờ đối soát")) }
        cashReceived = EditText(this).apply { hint = "Tiền khách đưa (tiền mặt)"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        root.addView(paymentSpinner); root.addView(cashReceived)
        text("Tiền mặt: PAID_LOCAL và in bill ngay. Chuyển khoản: chỉ hiển thị/in thông tin chuyển khoản; trạng thái CHỜ ĐỐI SOÁT, không tự xác nhận ngân hàng khi offline.", false)
        // The button returned by button() is kept just long enough to set its enabled state.
        button("Thanh toán & mở hóa đơn offline") { checkout() }.isEnabled = checkoutReady && cart.isNotEmpty()
        heading("Sản phẩm")
        // Product buttons share the checkout readiness flag, so nothing can be added to the cart
        // while checkout is disabled.
        renderProducts(dataset, checkoutReady)
        heading("Kỹ thuật / đối chiếu")
        button("Mở trung tâm A16/A15") { startActivity(Intent(this, PosOfflineOrderActivityR617A5::class.java)) }
        val journal = PosOfflineOrderJournalR617A5.snapshot(this)
        // Counts are read from the journal snapshot on every render, so they update after each
        // checkout or import.
        text("Pending local: ${journal.optInt("pending_local_order_count")} · ACK server: ${journal.optInt("acked_server_receipt_count")} · A17 import ${if (caps.optBoolean("server_import_enabled", false)) "profile báo bật" else "DISARMED"}.", false)
        // Enabled only when the profile's capabilities set server_import_enabled; a missing flag
        // counts as off.
        button("Đồng bộ đơn A17 pending khi có mạng") { syncPendingA17() }.isEnabled = caps.optBoolean("server_import_enabled", false)
    }

    /**
     * Reads store and sale point ids from the snapshot; a store id of zero or below stops early
     * with a message. Otherwise the refresh runs in lifecycleScope, so it is cancelled if the
     * activity is destroyed, and on completion its message is stored, toasted and redrawn.
     */
    private fun refreshProfile() { val snapshot = PosOfflineSnapshotStoreR617A5.snapshot(this); val store = snapshot.optLong("store_id", 0L); val sale = snapshot.optLong("sale_point_id", 0L); if (store <= 0L) { message = "Chưa có snapshot/Store hợp lệ."; render(); return }; lifecycleScope.launch { val result = profileClient.refresh(store, sale); message = result.message; Toast.makeText(this@PosOfflineOperationalActivityR617A17, result.message, Toast.LENGTH_LONG).show(); render() } }
    /**
     * Same guard and flow as refreshProfile, but delegates one import call to importClient; each
     * tap makes one call.
     */
    private fun syncPendingA17() { val snapshot = PosOfflineSnapshotStoreR617A5.snapshot(this); val store = snapshot.optLong("store_id", 0L); val sale = snapshot.optLong("sale_point_id", 0L); if (store <= 0L) { message = "Chưa có snapshot/Store hợp lệ."; render(); return }; lifecycleScope.launch { val result = importClient.importOldestPendingProduction(store, sale); message = result.message; Toast.makeText(this@PosOfflineOperationalActivityR617A17, result.message, Toast.LENGTH_LONG).show(); render() } }
    /**
     * The order of steps matters here. Spinner values are read before launching, and position 0 of
     * each spinner is the "Mang đi" or "Khách lẻ" placeholder, so list index is position minus 1.
     * The cart is copied so later edits can't change the saved order. The base order is written
     * first and the tender attached second. The cart is cleared only when both succeed, so a
     * tender failure keeps the base order and the cart for another try, which reuses that base
     * order while the cart is unchanged.
     */
    private fun checkout() { val table = if (tableSpinner.selectedItemPosition > 0) tables.getOrNull(tableSpinner.selectedItemPosition - 1)?.optLong("id", 0L) ?: 0L else 0L; val customer = if (customerSpinner.selectedItemPosition > 0) customers.getOrNull(customerSpinner.selectedItemPosition - 1) else null; if (customer != null && !customer.optBoolean("selectable", false)) { Toast.makeText(this, "Khách hàng này đang bị khóa.", Toast.LENGTH_LONG).show(); return }; val customerId = customer?.optLong("id", 0L) ?: 0L; val method = if (paymentSpinner.selectedItemPosition == 0) "cash" else "transfer"; val discountKind = discountType.selectedItem?.toString() ?: "none"; val items = cart.toList(); lifecycleScope.launch { val base = withContext(Dispatchers.IO) { PosOfflineOrderJournalR617A5.createAdvancedA14(this@PosOfflineOperationalActivityR617A17, items, discountKind, discountValue.text.toString(), discountNote.text.toString(), "", table, table > 0L, true, offlineOrderUuidOverrideA22 = tenderRetryBase?.takeIf { it.first == items }?.second, storeCustomerIdFix59 = customerId) }; if (!base.ok) { message = "Không lưu được đơn: ${base.code}"; Toast.makeText(this@PosOfflineOperationalActivityR617A17, message, Toast.LENGTH_LONG).show(); render(); return@launch }; val tender = withContext(Dispatchers.IO) { PosOfflineOperationalTenderR617A17.attach(this@PosOfflineOperationalActivityR617A17, base.offlineOrderUuid, method, cashReceived.text.toString(), customerId) }; if (!tender.ok) { tenderRetryBase = items to base.offlineOrderUuid; message = "Đơn nền được giữ an toàn nhưng tender A17 chưa hoàn tất: ${tender.code}. Server sẽ từ chối import nếu thiếu tender."; Toast.makeText(this@PosOfflineOperationalActivityR617A17, message, Toast.LENGTH_LONG).show(); render(); return@launch }; tenderRetryBase = null; cart.clear(); startActivity(Intent(this@PosOfflineOperationalActivityR617A17, PosOfflineOrderSuccessActivityR617A17::class.java).putExtra("a17_offline_order_uuid", tender.offlineOrderUuid)); render() } }
    /**
     * Draws the filter controls and then up to 250 product buttons that pass the stored kind,
     * category and name filters.
     */
    private fun renderProducts(dataset: JSONObject, enabled: Boolean) {
        val products = dataset.optJSONArray("products") ?: JSONArray(); val categories = dataset.optJSONArray("categories") ?: JSONArray()
        val filterRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }; val search = EditText(this).apply { hint = "Tìm sản phẩm"; setText(productQuery); isSingleLine = true }; filterRow.addView(search, LinearLayout.LayoutParams(0, dp(50), 1f))
        val category = Spinner(this); val categoryIds = mutableListOf(0L); val labels = mutableListOf("Tất cả danh mục")
        // Only categories whose kind is main, with a missing kind counted as main, are offered;
        // categoryIds[i] and labels[i] stay paired, with index 0 meaning all.
        for (index in 0 until categories.length()) { val item = categories.optJSONObject(index) ?: continue; if (item.optString("kind", "main") != "main") continue; categoryIds.add(item.optLong("id")); labels.add(item.optString("name", "Danh mục")) }
        // If the remembered category is no longer in the dataset, both the filter and the
        // spinner fall back to "all" at position 0.
        if (productCategoryId !in categoryIds) productCategoryId = 0L
        category.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels); category.setSelection(categoryIds.indexOf(productCategoryId).takeIf { it >= 0 } ?: 0)
        // Filters apply only on this tap: the query is trimmed and the spinner position is mapped
        // back to a category id, zero if out of range.
        root.addView(filterRow); root.addView(category); button("Lọc sản phẩm") { productQuery = search.text.toString().trim(); productCategoryId = categoryIds.getOrElse(category.selectedItemPosition) { 0L }; render() }
        var shown = 0
        for (index in 0 until products.length()) {
            // Products with any kind other than main are skipped; a missing kind counts as main.
            val product = products.optJSONObject(index) ?: continue; if (product.optString("kind", "main") != "main") continue
            val categoryId = product.optLong("category_id", 0L); if (productCategoryId > 0L && categoryId != productCategoryId) continue
            // Name matching is a case-insensitive substring test, so the query "ca" matches both
            // "Cà phê" and "Bánh CA".
            if (productQuery.isNotBlank() && !product.optString("name").contains(productQuery, ignoreCase = true)) continue
            // A product is disabled either because checkout is not ready or because its
            // out_of_stock flag is set; price text uses money().
            root.addView(Button(this).apply { text = "${product.optString("name")} · ${money(product.optDouble("price"))}"; isAllCaps = false; isEnabled = enabled && !product.optBoolean("out_of_stock", false); setOnClickListener { configureProduct(product) } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { bottomMargin = dp(5) })
            // The loop stops after 250 buttons; with 300 matches, the last 50 stay hidden until
            // the filter is narrowed.
            shown += 1; if (shown >= 250) break
        }
        if (shown == 0) text("Không có sản phẩm phù hợp bộ lọc.", false)
    }

    /**
     * Builds a dialog from the product's configuration groups and variants, turns the answers into
     * a requested item, and adds it to the cart only if pricing resolves it.
     */
    private fun configureProduct(product: JSONObject) {
        val config = product.optJSONObject("configuration") ?: JSONObject(); val groups = config.optJSONArray("groups") ?: JSONArray(); val variants = config.optJSONArray("variants") ?: JSONArray()
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(6), dp(10), dp(6)) }
        // The field accepts digits only; empty or unparsable text becomes quantity 0 when the item
        // is built.
        val quantity = EditText(this).apply { hint = "Số lượng"; setText("1"); inputType = InputType.TYPE_CLASS_NUMBER }; form.addView(quantity)
        // The length filter caps the note at 240 characters as it is typed.
        val lineNote = EditText(this).apply { hint = "Ghi chú món (tối đa 240 ký tự)"; filters = arrayOf(InputFilter.LengthFilter(240)); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }; form.addView(lineNote)
        // Index 0 in variantIds is 0 for no variant, so spinner positions map straight onto this
        // list.
        val variantSpinner = Spinner(this); val variantIds = mutableListOf(0L); val labels = mutableListOf("Không chọn biến thể")
        // Stock-tracked variants are still selectable; only their label is marked.
        for (index in 0 until variants.length()) { val variant = variants.optJSONObject(index) ?: continue; variantIds.add(variant.optLong("id")); labels.add(variant.optString("variant_label", "Variant") + if (variant.optBoolean("is_stock_tracked", false)) " · cần online" else "") }
        variantSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels); form.addView(variantSpinner)
        // Insertion-ordered maps keyed by group id, so selected option ids and custom values
        // follow the order of groups in the configuration.
        val singleSpinners = LinkedHashMap<Long, Pair<Spinner, MutableList<Long>>>(); val multiChecks = LinkedHashMap<Long, MutableList<Pair<CheckBox, Long>>>(); val customViews = LinkedHashMap<Long, View>()
        for (groupIndex in 0 until groups.length()) {
            // The required star is only a label; this dialog itself does not check that a required
            // group was answered.
            val group = groups.optJSONObject(groupIndex) ?: continue; val groupId = group.optLong("id"); form.addView(TextView(this).apply { text = group.optString("name") + if (group.optBoolean("is_required", false)) " *" else ""; setTypeface(typeface, android.graphics.Typeface.BOLD) })
            // A group without input_type is treated as single choice.
            val options = group.optJSONArray("items") ?: JSONArray(); val inputType = group.optString("input_type", "single")
            // Single uses a spinner with 0 as its empty choice, toggle a checkbox, multiple one
            // checkbox per option, and any other type a free text field.
            when (inputType) {
                "single" -> { val optionLabels = mutableListOf("— Không chọn —"); val optionIds = mutableListOf(0L); for (i in 0 until options.length()) { val option = options.optJSONObject(i) ?: continue; optionIds.add(option.optLong("id")); optionLabels.add(option.optString("name")) }; val spinner = Spinner(this); spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, optionLabels); form.addView(spinner); singleSpinners[groupId] = spinner to optionIds }
                "toggle" -> { val checkbox = CheckBox(this).apply { text = group.optString("placeholder", "Bật") }; form.addView(checkbox); customViews[groupId] = checkbox }
                "multiple" -> { val checks = mutableListOf<Pair<CheckBox, Long>>(); for (i in 0 until options.length()) { val option = options.optJSONObject(i) ?: continue; val checkbox = CheckBox(this).apply { text = option.optString("name") }; form.addView(checkbox); checks.add(checkbox to option.optLong("id")) }; multiChecks[groupId] = checks }
                else -> { val edit = EditText(this).apply { hint = group.optString("placeholder", "Nhập"); this.inputType = InputType.TYPE_CLASS_TEXT }; form.addView(edit); customViews[groupId] = edit }
            }
        }
        // The positive button gathers every answer when tapped; cancelling discards the form
        // without touching the cart.
        AlertDialog.Builder(this).setTitle(product.optString("name")).setView(ScrollView(this).apply { addView(form) }).setNegativeButton("Hủy", null).setPositiveButton("Thêm") { _, _ ->
            val selected = mutableListOf<Long>(); singleSpinners.values.forEach { (spinner, ids) -> val value = ids.getOrElse(spinner.selectedItemPosition) { 0L }; if (value > 0L) selected.add(value) }; multiChecks.values.forEach { pairs -> pairs.forEach { if (it.first.isChecked) selected.add(it.second) } }
            // Toggles are stored as "1" or "0"; text fields are stored exactly as typed, including
            // empty text.
            val custom = linkedMapOf<Long, String>(); customViews.forEach { (groupId, view) -> custom[groupId] = when (view) { is CheckBox -> if (view.isChecked) "1" else "0"; is EditText -> view.text.toString(); else -> "" } }
            // The variant id comes from the spinner position, with 0 if that position is out of
            // range.
            val item = PosOfflineOrderJournalR617A5.AdvancedRequestedItem(product.optLong("id"), quantity.text.toString().toIntOrNull() ?: 0, variantIds.getOrElse(variantSpinner.selectedItemPosition) { 0L }, selected, custom, lineNote.text.toString())
            // The pricing result is not kept; resolve only acts as a check, and any exception it
            // throws rejects the item.
            val resolved = runCatching { PosOfflineAdvancedPricingR617A14.resolve(product, PosOfflineAdvancedPricingR617A14.Request(item.productId, item.quantity, item.variantId, item.selectedOptionIds, item.customValues)) }
            // On failure the exception message is shown and the cart is unchanged; on success the
            // unpriced item is added and the screen redrawn.
            if (resolved.isFailure) Toast.makeText(this, "Không thêm: ${resolved.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show() else { cart.add(item); render() }
        }.show()
    }

    /**
     * Linear scan that returns the first product whose id matches, or null if the array is missing
     * or has no match.
     */
    private fun findProduct(dataset: JSONObject, id: Long): JSONObject? { val products = dataset.optJSONArray("products") ?: return null; for (i in 0 until products.length()) { val item = products.optJSONObject(i); if (item?.optLong("id") == id) return item }; return null }
    /**
     * Null arrays become an empty list and entries that are not objects are skipped, so indexes
     * can shift against the raw array.
     */
    private fun JSONArray?.toObjectList(): List<JSONObject> { if (this == null) return emptyList(); return buildList { for (i in 0 until this@toObjectList.length()) { val item = this@toObjectList.optJSONObject(i); if (item != null) add(item) } } }
    /**
     * Green when ok, amber otherwise; every helper below appends to root, so call order in
     * render() is screen order.
     */
    private fun status(label: String, value: String, ok: Boolean) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB16800.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(6)) }) }
    /**
     * Returns the added button so callers can set its enabled state after creation.
     */
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(6) }) }
    /**
     * Formats with the Vietnamese locale currency format; a new formatter is made on each call.
     */
    private fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(value)
    /**
     * Converts dp to pixels by truncation; at density 2.75, 14 dp gives 38 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * Key of the boolean extra read in onCreate to show the fallback message.
     */
    companion object { const val EXTRA_FROM_POS_FALLBACK = "a17_from_pos_fallback" }
}
