/*
 * Builds an offline POS order screen from a signed product snapshot and saves the finished order
 * into the encrypted offline journal. render() throws away and rebuilds the whole view tree from
 * the shared fields cart, message, boundTableId and saving, then re-reads the snapshot, read
 * authority and both policies. configureProduct() turns one product's variant, option groups and
 * custom fields into a requested line, checks it with advanced pricing, and only then appends it
 * to the cart. saveAdvanced() copies the cart and discount inputs, writes them on the IO
 * dispatcher, then drops the saved lines and renders again.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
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
 * Every field below is read and changed only on the main thread. Callbacks, the dialog and the
 * coroutine resume in saveAdvanced all run there.
 */
class PosOfflineAdvancedOrderActivityR617A14 : ComponentActivity() {
    private lateinit var root: LinearLayout
    private lateinit var discountType: Spinner
    private lateinit var discountValue: EditText
    private lateinit var discountNote: EditText

    /**
     * Holds requested lines in the order they were added. It lives only in memory until
     * saveAdvanced writes it, and the delete buttons remove lines by position.
     */
    private val cart = mutableListOf<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>()
    /**
     * Shown near the top on the next render. configureProduct sets it after a line is added and
     * saveAdvanced sets it with the save result.
     */
    private var message = ""
    /**
     * A value of 0 means no table. Any positive id switches the headings to the table variant and
     * is passed to the journal on save.
     */
    private var boundTableId = 0L
    /**
     * Set for the duration of a save. It makes saveAdvanced return early and disables the save
     * button whenever render runs meanwhile.
     */
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        // A missing or negative extra becomes 0, so it is treated as an order with no table.
        boundTableId = intent.getLongExtra("table_id", 0L).coerceAtLeast(0L)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(36)) }
        // Only root is cleared and refilled by render; the ScrollView wrapper is created once
        // here.
        setContentView(ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()); addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) })
        render()
    }

    /**
     * Rebuilds everything from scratch, so views created here must not be kept across calls. The
     * order of additions matters because the eligibility line is located as the last child right
     * after it is added.
     */
    private fun render() {
        root.removeAllViews()
        val state = PosOfflineSnapshotStoreR617A5.snapshot(this)
        val readAuthorityFix56 = UserPosReadAuthorityR617Fix56.resolve(this)
        val dataset = readAuthorityFix56.dataset
        // A missing stored id gives 0, which is passed unchanged to both policy lookups.
        val userId = getSharedPreferences("lk24h_prefs", MODE_PRIVATE).getLong("retention_user_id", 0L)
        val checkoutPolicy = UserPosCheckoutPolicyR617Fix58.status(this, userId, state.optLong("store_id"), state.optLong("sale_point_id"))
        val localDraftPolicy = UserPosLocalDraftPolicyR617Fix59.status(this, userId, state.optLong("store_id"), state.optLong("sale_point_id"))
        heading(
            if (boundTableId > 0L) "POS ngoại tuyến · bàn #$boundTableId · A15"
            else "POS ngoại tuyến · sản phẩm nâng cao A14"
        )
        text(
            if (boundTableId > 0L)
                "Đơn mới trên bàn trống từ signed snapshot A15 · optimistic table version/hash · Payment OFF"
            else "Variant / tùy chọn / giá bậc / giảm giá thủ công · Voucher SAFE-DEFERRED · Payment OFF",
            true,
        )
        text(
            "FIX57 read parity: " +
                (if (readAuthorityFix56.localDataCoreSelected) "Local Data Core runtime exact-match" else "signed A5 safe fallback") +
                " · " +
                readAuthorityFix56.code +
                ". Permission/availability/table chỉ cutover khi khớp tuyệt đối; lease/journal/FIX48 không đổi.",
            warn = !readAuthorityFix56.ready,
        )
        text(
            "FIX58 checkout policy: " +
                (if (checkoutPolicy.ready) "READY · " + checkoutPolicy.roleCode else "FAIL-CLOSED") +
                " · " +
                checkoutPolicy.code +
                ". A14/A18 production client đã retire; Sync Center chỉ gửi immutable FIX34 envelope đủ điều kiện qua FIX48.",
            warn = !checkoutPolicy.ready,
        )
        text(
            "FIX59 local draft parity: " +
                (if (localDraftPolicy.ready) "READY · line/order note local" else "FAIL-CLOSED") +
                " · " +
                localDraftPolicy.code +
                ". Ghi chú chỉ nằm trong journal mã hóa; không cấp quyền import production.",
            warn = !localDraftPolicy.ready,
        )
        if (message.isNotBlank()) text(message, false)
        val clock = PosOfflineClockGuardR617A3.evaluate(this)
        // Shows the remaining lease only when the clock is trusted, needs no revalidation and has
        // time left. For example, 9000 seconds gives 9000/3600 = 2 hours and (9000%3600)/60 = 30
        // minutes, so "2h 30m" is shown; otherwise the fail-closed text appears.
        text(if (clock.trusted && !clock.revalidationRequired && clock.remainingSeconds > 0) "Thời hạn còn ${clock.remainingSeconds / 3600}h ${(clock.remainingSeconds % 3600) / 60}m" else "FAIL-CLOSED: cần xác thực lại lease 120 giờ", false)
        heading("Giỏ nâng cao")
        // Each summary uses the product name from the dataset, falling back to "#" plus the id
        // when the product is not found there.
        if (cart.isEmpty()) text("Chưa có dòng hàng.", false) else cart.forEachIndexed { index, item ->
            val product = findProduct(dataset, item.productId)
            val summary = buildString {
                append(product?.optString("name") ?: "#" + item.productId)
                append(" · SL ").append(item.quantity)
                if (item.variantId > 0L) append(" · variant ").append(item.variantId)
                if (item.selectedOptionIds.isNotEmpty()) append(" · ").append(item.selectedOptionIds.size).append(" option")
                if (item.lineNote.isNotBlank()) append("\nGhi chú: ").append(item.lineNote)
            }
            root.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(TextView(this@PosOfflineAdvancedOrderActivityR617A14).apply { text = summary; setTextColor(0xFF1C2027.toInt()) }, LinearLayout.LayoutParams(0, dp(48), 1f))
                // The index is captured when the row is built. Each removal calls render again, so
                // the remaining rows get fresh indices that match the cart.
                addView(Button(this@PosOfflineAdvancedOrderActivityR617A14).apply { text = "Xóa"; isAllCaps = false; setOnClickListener { cart.removeAt(index); render() } }, LinearLayout.LayoutParams(dp(80), dp(48)))
            })
        }
        // The discount views are recreated on every render, so anything typed into them is lost
        // when a line is added or removed. The selected string ("none", "percent" or "amount") is
        // what saveAdvanced sends to the journal.
        discountType = Spinner(this).apply { adapter = ArrayAdapter(this@PosOfflineAdvancedOrderActivityR617A14, android.R.layout.simple_spinner_dropdown_item, listOf("none", "percent", "amount")) }
        discountValue = EditText(this).apply { hint = "Giá trị giảm (% hoặc số tiền)"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        discountNote = EditText(this).apply { hint = "Ghi chú giảm giá thủ công (tối đa 160 ký tự)" }
        root.addView(discountType); root.addView(discountValue); root.addView(discountNote)
        // If the policy allows overrides, no numeric caps are shown. Otherwise the server-supplied
        // percent and VND maximums are printed.
        val discountLimits = if (checkoutPolicy.canOverrideLimits) "override theo quyền quản lý" else "metadata server: tối đa " + checkoutPolicy.maxManualDiscountPct + "% / " + checkoutPolicy.maxManualDiscountVnd + "đ"
        text(
            "Giảm giá thủ công được lưu trên hóa đơn local (" +
                discountLimits +
                "), không cấp quyền import production. Voucher và shipping vẫn cần server revalidate/reprice.",
            true,
        )
        // Whether any cart line carries a variant, options or non-blank custom values
        val hasRichConfig = cart.any { it.variantId > 0L || it.selectedOptionIds.isNotEmpty() || it.customValues.values.any(String::isNotBlank) }
        // hasRichConfig is fixed at render time, but the discount flag is read from the spinner on
        // every call. This lets the eligibility text follow discount changes without rebuilding
        // the screen.
        fun draftEligibilityText(): String {
            val draftEligibility = UserPosCheckoutPolicyR617Fix58.evaluateA14Draft(hasRichConfig, discountType.selectedItem?.toString() != "none")
            return "FIX48 eligibility: " + draftEligibility.label + " · " + draftEligibility.code
        }
        text(draftEligibilityText(), true)
        // The cast works because text() has just appended a TextView as root's last child. Adding
        // any view between these two lines would pick up the wrong child.
        val eligibilityView = root.getChildAt(root.childCount - 1) as TextView
        // Only the eligibility TextView is updated here, with no call to render. This keeps the
        // values in the discount fields intact.
        discountType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                eligibilityView.text = draftEligibilityText()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Saving needs a non-empty cart, the snapshot's offline-create flag, and both the checkout
        // and local-draft policies reporting ready, and no save already running.
        button("Lưu đơn A14 vào journal mã hóa") { saveAdvanced() }.isEnabled =
            cart.isNotEmpty() && state.optBoolean("offline_order_create_allowed") && checkoutPolicy.ready && localDraftPolicy.ready && !saving
        // Clears every unsaved line, including ones not yet written by a pending save.
        button("Xóa giỏ chưa lưu") { cart.clear(); render() }.isEnabled = cart.isNotEmpty()
        heading("Sản phẩm từ signed snapshot")
        // Without a read-authority dataset no products are listed, so nothing new can be added to
        // the cart.
        if (dataset == null) text("Chưa có authority dataset POS hợp lệ.", true) else renderProducts(dataset)
        button("Quay lại") { finish() }
    }

    /**
     * Lists products from the dataset in array order. It skips entries that are not JSON objects
     * and any whose kind is not "main"; a missing kind counts as "main". It stops after 200
     * products have been shown.
     */
    private fun renderProducts(dataset: JSONObject) {
        val products = dataset.optJSONArray("products") ?: JSONArray()
        var shown = 0
        for (i in 0 until products.length()) {
            val product = products.optJSONObject(i) ?: continue
            if (product.optString("kind", "main") != "main") continue
            val configuration = product.optJSONObject("configuration") ?: JSONObject()
            val groups = configuration.optJSONArray("groups")?.length() ?: 0
            val variants = configuration.optJSONArray("variants")?.length() ?: 0
            val tiers = configuration.optJSONArray("tiers")?.length() ?: 0
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(10))
                addView(TextView(this@PosOfflineAdvancedOrderActivityR617A14).apply { text = product.optString("name"); setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) })
                // The counts show only how many variants, option groups and price tiers exist.
                // Pricing itself is left to PosOfflineAdvancedPricingR617A14 when a line is added.
                addView(TextView(this@PosOfflineAdvancedOrderActivityR617A14).apply { text = "Giá gốc " + money(product.optDouble("price")) + " · $variants variant · $groups group · $tiers tier"; setTextColor(0xFF5F6570.toInt()) })
                addView(Button(this@PosOfflineAdvancedOrderActivityR617A14).apply {
                    // Out-of-stock products stay visible, but their configure button is disabled.
                    text = "Cấu hình & thêm"; isAllCaps = false; isEnabled = !product.optBoolean("out_of_stock")
                    setOnClickListener { configureProduct(product) }
                })
            }
            root.addView(box)
            // Only listed products count toward the 200 limit, so skipped entries do not use it
            // up.
            shown++
            if (shown >= 200) return
        }
    }

    /**
     * Builds a dialog form for one product, adding a line note, a variant picker and one control
     * per option group. Pressing "Thêm" collects the chosen values into an AdvancedRequestedItem.
     */
    private fun configureProduct(product: JSONObject) {
        val configuration = product.optJSONObject("configuration") ?: JSONObject()
        val groups = configuration.optJSONArray("groups") ?: JSONArray()
        val variants = configuration.optJSONArray("variants") ?: JSONArray()
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(6), dp(12), dp(6)) }
        // Empty or unparsable text becomes quantity 0 further down. That value is still sent to
        // pricing, which decides whether it is accepted.
        val qty = EditText(this).apply { hint = "Số lượng"; setText("1"); inputType = InputType.TYPE_CLASS_NUMBER }
        form.addView(qty)
        val lineNote = EditText(this).apply {
            hint = "Ghi chú món (tối đa 240 ký tự)"
            filters = arrayOf(InputFilter.LengthFilter(240))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        form.addView(lineNote)
        val variantSpinner = Spinner(this)
        // variantIds and variantLabels are parallel lists indexed by spinner position. Position 0
        // means no variant and maps to id 0.
        val variantIds = mutableListOf(0L)
        val variantLabels = mutableListOf("Không chọn biến thể")
        for (i in 0 until variants.length()) {
            val variant = variants.optJSONObject(i) ?: continue
            variantIds += variant.optLong("id")
            // A stock-tracked variant is only labelled as needing online stock. It can still be
            // selected here.
            val tracked = if (variant.optBoolean("is_stock_tracked")) " · cần online (tồn variant)" else ""
            variantLabels += variant.optString("variant_label", "Variant #" + variant.optLong("id")) + tracked
        }
        variantSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, variantLabels)
        form.addView(variantSpinner)
        // All three maps are keyed by group id, so a repeated id replaces the earlier group's
        // controls. Only the last of them is read back.
        val singleSpinners = mutableMapOf<Long, Pair<Spinner, MutableList<Long>>>()
        val multipleChecks = mutableMapOf<Long, MutableList<Pair<CheckBox, Long>>>()
        val customFields = mutableMapOf<Long, Pair<String, View>>()
        for (i in 0 until groups.length()) {
            val group = groups.optJSONObject(i) ?: continue
            val groupId = group.optLong("id"); val inputType = group.optString("input_type", "single")
            form.addView(TextView(this).apply { text = group.optString("name") + if (group.optBoolean("is_required")) " *" else ""; setTypeface(typeface, Typeface.BOLD) })
            val items = group.optJSONArray("items") ?: JSONArray()
            // "single" gets a spinner whose first entry is id 0, meaning none. "multiple" gets one
            // checkbox per item, and "toggle" gets a checkbox stored as a custom field. Any other
            // type becomes a text field, with a decimal keyboard only for "number".
            when (inputType) {
                "single" -> {
                    val labels = mutableListOf("— Không chọn —"); val ids = mutableListOf(0L)
                    for (l in 0 until items.length()) { val item = items.optJSONObject(l) ?: continue; ids += item.optLong("id"); labels += item.optString("name") + priceDelta(item.optDouble("price_delta")) }
                    Spinner(this).also { it.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels); form.addView(it); singleSpinners[groupId] = it to ids }
                }
                "toggle" -> CheckBox(this).also { it.text = group.optString("placeholder", "Bật"); form.addView(it); customFields[groupId] = inputType to it }
                "multiple" -> {
                    val checks = mutableListOf<Pair<CheckBox, Long>>()
                    for (l in 0 until items.length()) {
                        val item = items.optJSONObject(l) ?: continue
                        CheckBox(this).also { it.text = item.optString("name") + priceDelta(item.optDouble("price_delta")); form.addView(it); checks += it to item.optLong("id") }
                    }
                    multipleChecks[groupId] = checks
                }
                else -> EditText(this).also { it.hint = group.optString("placeholder", if (inputType == "number") "Nhập số" else "Nhập nội dung"); it.inputType = if (inputType == "number") InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT; form.addView(it); customFields[groupId] = inputType to it }
            }
        }
        AlertDialog.Builder(this).setTitle(product.optString("name")).setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("Hủy", null).setPositiveButton("Thêm") { _, _ ->
                val requestedQty = qty.text.toString().toIntOrNull() ?: 0
                // Single groups contribute their chosen id only when it is greater than 0, so the
                // "none" entry adds nothing. Multiple groups contribute every checked item.
                val selected = buildList {
                    singleSpinners.values.forEach { pair -> val index = pair.first.selectedItemPosition; if (index in pair.second.indices && pair.second[index] > 0) add(pair.second[index]) }
                    multipleChecks.values.flatten().forEach { pair -> if (pair.first.isChecked) add(pair.second) }
                }
                // Text fields give their raw text, which may be blank. Toggles give "1" or "0",
                // and these become the line's custom values.
                val custom = customFields.mapValues { entry ->
                    val view = entry.value.second
                    when (view) {
                        is EditText -> view.text.toString(); is CheckBox -> if (view.isChecked) "1" else "0"; else -> ""
                    }
                }
                // A negative spinner position is clamped to 0. An index past the list falls back
                // to id 0, so the line is saved without a variant.
                val requested = PosOfflineOrderJournalR617A5.AdvancedRequestedItem(product.optLong("id"), requestedQty, variantIds.getOrElse(variantSpinner.selectedItemPosition.coerceAtLeast(0)) { 0L }, selected, custom, lineNote.text.toString())
                // The line is only added to the cart once advanced pricing has accepted it.
                val pricingProof = runCatching {
                    // Any exception thrown while pricing is captured as a failure instead of
                    // crashing the dialog callback.
                    PosOfflineAdvancedPricingR617A14.resolve(
                        product = product,
                        request = PosOfflineAdvancedPricingR617A14.Request(
                            productId = requested.productId,
                            quantity = requested.quantity,
                            variantId = requested.variantId,
                            selectedOptionIds = requested.selectedOptionIds,
                            customValues = requested.customValues,
                        ),
                    )
                }
                // On failure the dialog closes, the cart is unchanged, and the toast shows the
                // exception's message.
                if (pricingProof.isFailure) {
                    Toast.makeText(
                        this@PosOfflineAdvancedOrderActivityR617A14,
                        "Không thêm được: " + pricingProof.exceptionOrNull()?.message,
                        Toast.LENGTH_LONG,
                    ).show()
                    return@setPositiveButton
                }
                cart += requested
                // The unit price shown comes from the pricing result, not from the product's base
                // price.
                message = "Đã thêm " + product.optString("name") + " · " + pricingProof.getOrThrow().optString("unit_price") + "/đơn vị"
                render()
            }.show()
    }

    /**
     * All inputs are read on the main thread before the coroutine starts, so later edits or a
     * render cannot change what is being saved.
     */
    private fun saveAdvanced() {
        if (saving) return
        saving = true
        val discountType = this.discountType.selectedItem?.toString() ?: "none"
        val discountValue = this.discountValue.text.toString()
        val discountNote = this.discountNote.text.toString()
        // A shallow copy gives the journal a fixed list while the user may keep adding or deleting
        // lines. The same object references are used afterwards to find which lines were saved.
        val snapshotItems = cart.toList()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { PosOfflineOrderJournalR617A5.createAdvancedA14(this@PosOfflineAdvancedOrderActivityR617A14, snapshotItems, discountType, discountValue, discountNote, "", boundTableId, false) }
            // lifecycleScope resumes on the main thread, so the shared state can be changed and
            // render called directly here.
            saving = false
            message = if (result.ok) "Đã lưu A14 #${result.deviceSequence} · tổng ${result.total}. Chưa ghi server." else "Không lưu được: ${result.code}"
            // The saved lines are removed only after a successful save. On failure the lines stay so the
            // user can retry.
            if (result.ok) cart.removeAll { item -> snapshotItems.any { it === item } }
            Toast.makeText(this@PosOfflineAdvancedOrderActivityR617A14, message, Toast.LENGTH_LONG).show()
            render()
        }
    }

    /**
     * Does a linear scan and returns the first product whose id matches. It returns null for a
     * null dataset, a missing products array or no match.
     */
    private fun findProduct(dataset: JSONObject?, productId: Long): JSONObject? {
        val products = dataset?.optJSONArray("products") ?: return null
        for (i in 0 until products.length()) products.optJSONObject(i)?.takeIf { it.optLong("id") == productId }?.let { return it }
        return null
    }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(12), 0, dp(6)) }) }
    /**
     * The warn flag only switches the text colour to amber; it does not block anything.
     */
    private fun text(value: String, warn: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warn) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(4), 0, dp(6)) }) }
    /**
     * Returns the Button, so callers can set isEnabled after it has already been added to root.
     */
    private fun button(label: String, click: () -> Unit) = Button(this).apply { text = label; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(7) }) }
    private fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(value)
    /**
     * Amounts whose absolute value is below 0.0001 show nothing. Positive deltas get a leading
     * "+", and negative ones rely on the currency formatter for their sign.
     */
    private fun priceDelta(value: Double): String = if (kotlin.math.abs(value) < 0.0001) "" else " (${if (value > 0) "+" else ""}${money(value)})"
    /**
     * Converts dp to pixels and truncates the result. For example, 16 dp at density 2.0 gives 32
     * pixels, and at density 1.5 gives 24 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
