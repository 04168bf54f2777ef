/*
 * Shows the result screen for one offline POS order, identified by the UUID extra that launched
 * it. Each call to render rebuilds the whole view from stored JSON: the signed receipt envelope,
 * the tender record, the upload queue entry and the print ledger summary. These are laid out in
 * one scrolling column through the heading, line, text and button helpers. The print buttons go
 * through openPrinter, which asks the print ledger, then a second gate, then builds a print
 * payload before handing off to MainActivity in a sealed intent. Rejections at the later two steps
 * are recorded in the ledger and followed by a fresh render.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the order UUID as state, so after any rejected print attempt the re-render shows the
 * ledger's latest counts.
 */
class PosOfflineOrderSuccessActivityR617A18 : ComponentActivity() {
    /**
     * Stays empty until onCreate reads EXTRA_UUID, and a missing extra leaves it empty for every
     * lookup that follows.
     */
    private var uuid: String = ""
    /**
     * applyWindow runs before render, so the window styling is in place before render calls
     * setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); Lk24hNativeDesignSystemB44.applyWindow(this); uuid = intent.getStringExtra(EXTRA_UUID).orEmpty(); render() }

    private fun render() {
        // A null envelope shows a toast and closes the screen, since nothing else here can be
        // built without it.
        val receiptEnv = PosOfflineReceiptParityR617A18.read(this, uuid)
        if (receiptEnv == null) { Toast.makeText(this, "Không đọc được hóa đơn offline A18 đã ký.", Toast.LENGTH_LONG).show(); finish(); return }
        // Missing nested objects fall back to empty JSON, so every later opt call returns its
        // default instead of failing.
        val payload = receiptEnv.optJSONObject("payload") ?: JSONObject()
        val ps = payload.optJSONObject("print_source") ?: JSONObject()
        val order = ps.optJSONObject("order") ?: JSONObject()
        val store = ps.optJSONObject("store") ?: JSONObject()
        val items = ps.optJSONArray("items") ?: JSONArray()
        val binding = receiptEnv.optJSONObject("server_binding")
        // Synced needs all three conditions: a server_binding object, its
        // cryptographically_verified flag set to true, and a server_order_id above zero. For
        // example, a verified binding with id 0 still shows the offline label.
        val synced = binding != null && binding.optBoolean("cryptographically_verified", false) && binding.optLong("server_order_id") > 0L
        val tenderEntry = PosOfflineOperationalTenderR617A17.read(this, uuid)
        // With no tender entry this becomes an empty object, so payment_method falls back to the
        // order's value and the cash amounts show as zero.
        val tender = tenderEntry?.optJSONObject("payload") ?: JSONObject()
        // Durable only when recovery is safe, the receipt hash is a full SHA-256 hex and the tender belongs to this order.
        val build40CheckoutDurable = PosOfflineRecoveryR617A22.lifecycleCleanupSafeA28(this, uuid) &&
            receiptEnv.optString("payload_hash").length == 64 &&
            tender.optString("offline_order_uuid").equals(uuid, ignoreCase = true)

        // isFillViewport lets the column stretch to the full screen height when the content is
        // short.
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(20), dp(18), dp(36))
        }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        scroll.addView(root, ViewGroup.LayoutParams(-1, -2))
        // Each render replaces the previous view tree here, which is what lets openPrinter refresh
        // the screen by calling render again.
        setContentView(scroll)

        root.addView(TextView(this).apply { text = if (synced) "HÓA ĐƠN ĐÃ ĐỒNG BỘ" else "ĐƠN NGOẠI TUYẾN"; textSize = 24f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) })
        // binding!! cannot fail here, because synced is true only when binding is non-null.
        root.addView(TextView(this).apply { text = if (synced) binding!!.optString("server_order_code") else payload.optString("offline_identity_label"); textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFFC62828.toInt()) })
        if (synced) {
            text(root, "Nguồn: ${payload.optString("offline_identity_label")} · Server order #${binding!!.optLong("server_order_id")}")
            text(root, "Mã server được lấy từ receipt RS256 đã xác minh; bill có thể in lại với identity chính thức.")
        } else text(root, "Đơn đang được giữ mã hóa + ký trên thiết bị. Chưa có mã order server.")

        line(root, "Checkout durable", if (build40CheckoutDurable) "BASE + TENDER + RECEIPT + QUEUE VERIFIED" else "RECOVERY REQUIRED")
        // This line is drawn as a bold red warning only when the checkout is not durable.
        // Otherwise it is bold gray text.
        text(root, "BUILD40 chỉ mở in sau immutable receipt snapshot; in không nằm trong transaction tạo đơn nên lỗi máy in không làm mất đơn đã commit.", !build40CheckoutDurable, true)

        // The thermal header fields take priority over the generic store fields, and "YOREN" is
        // used only when both brand and name are missing.
        heading(root, store.optString("thermal_brand_name", store.optString("name", "YOREN")))
        val storeAddress = store.optString("thermal_header_address", store.optString("address", ""))
        val storeHotline = store.optString("thermal_header_hotline", store.optString("phone", ""))
        if (storeAddress.isNotBlank()) text(root, storeAddress)
        if (storeHotline.isNotBlank()) text(root, "Hotline: $storeHotline")
        heading(root, "Thông tin đơn")
        // Because of ifBlank, an empty table_name also shows as takeaway, not just a missing key.
        val tableDisplay = order.optString("table_name", "").ifBlank { "Mang đi" }
        line(root, "Bàn", tableDisplay)
        // The default covers only a missing key, so an empty recipient_name stays empty, unlike
        // the table name above.
        val recipName = order.optString("recipient_name", "Khách lẻ")
        line(root, "Khách hàng", recipName)
        val recipPhone = order.optString("receiver_phone", "")
        if (recipPhone.isNotBlank()) line(root, "SĐT", recipPhone)
        val sellerName = order.optString("seller_display_name", "Yoren POS")
        line(root, "Người bán", sellerName)
        val salePointName = order.optString("sale_point_name", "")
        if (salePointName.isNotBlank()) line(root, "Điểm bán", salePointName)
        val orderNote = order.optString("order_note", "").trim()
        if (orderNote.isNotBlank()) text(root, "Ghi chú đơn: $orderNote")
        val voucherPendingCode = order.optString("voucher_intent_code", "").trim()
        if (voucherPendingCode.isNotBlank()) {
            line(root, "Voucher", voucherPendingCode)
            text(root, "CHỜ SERVER KIỂM TRA / GIỮ / ĐỔI VOUCHER · chưa trừ vào tổng local", true, true)
        }

        // Any value other than "delivery", including a missing key, is shown as pickup at the
        // counter.
        if (order.optString("fulfillment_intent", "pickup") == "delivery") {
            line(root, "Nhận hàng", "Giao hàng · CHỜ SERVER BÁO PHÍ")
            val shipAddress = order.optString("shipping_address", "").trim()
            if (shipAddress.isNotBlank()) text(root, "Địa chỉ: $shipAddress")
            text(root, "Phí giao local = 0; chưa dispatch hoặc gán tài xế.", true, true)
        } else line(root, "Nhận hàng", "Tại quầy")
        heading(root, "Sản phẩm")
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // quantity falls back to qty and then to 1, and coerceAtLeast turns 0 or negative
            // values into 1. For example, quantity -2 prints as "1 × ...".
            val qty = item.optInt("quantity", item.optInt("qty", 1)).coerceAtLeast(1)
            val productName = item.optString("product_name", item.optString("name", "Sản phẩm"))
            // line_total takes priority over total. The amount is shown as stored and is not
            // recomputed from the quantity.
            val lineTotal = item.optDouble("line_total", item.optDouble("total", 0.0))
            text(root, "$qty × $productName")
            val variantLabel = item.optString("variant_label", "")
            if (variantLabel.isNotBlank()) text(root, "  • $variantLabel")
            val selOpts = item.optJSONArray("selected_options")
            // The option name falls back through option_name, name and label, and options with no
            // name are skipped. A group prefix is added only when group_name is non-blank, giving
            // lines such as "  + Size: L".
            if (selOpts != null) for (j in 0 until selOpts.length()) { val opt = selOpts.optJSONObject(j) ?: continue; val optName = opt.optString("option_name", opt.optString("name", opt.optString("label", ""))); val grpName = opt.optString("group_name", ""); if (optName.isNotBlank()) text(root, "  + ${if (grpName.isNotBlank()) "$grpName: " else ""}$optName") }
            val customValues = item.optJSONArray("custom_values")
            if (customValues != null) for (j in 0 until customValues.length()) {
                val cv = customValues.optJSONObject(j) ?: continue
                val groupName = cv.optString("group_name", "Tùy chọn")
                val inputType = cv.optString("input_type", "")
                val rawValue = cv.opt("value")?.toString().orEmpty()
                // For toggle inputs, "1" or "true" in any letter case shows "Có" and every other
                // value shows "Không". Other input types show the raw value, and blank results are
                // skipped.
                val valueLabel = if (inputType == "toggle") if (rawValue == "1" || rawValue.equals("true", true)) "Có" else "Không" else rawValue
                if (valueLabel.isNotBlank()) text(root, "  • $groupName: $valueLabel")
            }
            val tier = item.optJSONObject("tier")
            val tierLabel = tier?.optString("label", "") ?: ""
            if (tierLabel.isNotBlank()) text(root, "  • Bậc giá: $tierLabel")
            val itemNote = item.optString("note", "").trim()
            if (itemNote.isNotBlank()) text(root, "  • Ghi chú: $itemNote")
            line(root, "Thành tiền", money(lineTotal))
        }
        heading(root, "Thanh toán")
        line(root, "Tạm tính", money(order.optDouble("subtotal", 0.0)))
        // discount_total takes priority over discount_amount. The discount line and its note
        // appear only when the amount is above zero.
        val discountAmount = order.optDouble("discount_total", order.optDouble("discount_amount", 0.0))
        if (discountAmount > 0.0) {
            line(root, "Giảm giá", "-" + money(discountAmount))
            val discountNote = order.optString("pos_discount_note", order.optString("discount_note", "")).trim()
            if (discountNote.isNotBlank()) text(root, "Ghi chú giảm: $discountNote")
        }
        line(root, "Tổng cộng", money(order.optDouble("total", order.optDouble("total_price", 0.0))))
        // The tender's payment_method takes priority over the order's. Any value other than
        // "cash", including an empty one, is shown as a transfer waiting for reconciliation.
        val paymentMethod = tender.optString("payment_method", order.optString("payment_method"))
        line(root, "Thanh toán", if (paymentMethod == "cash") "Tiền mặt" else "Chuyển khoản · CHỜ ĐỐI SOÁT")
        // The cash received and change amounts come only from the tender record, never from the
        // order.
        if (paymentMethod == "cash") { line(root, "Tiền khách đưa", money(tender.optDouble("cash_received_amount", 0.0))); line(root, "Tiền thừa", money(tender.optDouble("cash_change_amount", 0.0))); text(root, "ĐÃ THU TIỀN MẶT TRÊN THIẾT BỊ", warning = false, bold = true) }
        else { val bankDisplay = store.optString("bank_name", store.optString("bank_code", "")); if (bankDisplay.isNotBlank()) line(root, "Ngân hàng", bankDisplay); val accNo = store.optString("account_no", ""); if (accNo.isNotBlank()) line(root, "STK", accNo); val accName = store.optString("account_name", ""); if (accName.isNotBlank()) line(root, "Chủ TK", accName); text(root, "App không tự xác nhận ngân hàng khi offline.", true) }

        heading(root, "In hóa đơn")
        text(root, "BUILD40 dùng immutable A18 receipt + invoice_print_contract_v13 của /order_success.php. K58/K80 giữ variant/options/custom/tier và cùng engine Bluetooth · USB · Wi‑Fi · Sunmi.")
        val build40OutputSummary = PosOfflinePrintLedgerR617Build40.aggregateSummary(this, uuid)
        // Both counts come from the ledger's aggregate summary for this UUID, and a missing key
        // counts as zero.
        line(root, "Lịch sử in", "${build40OutputSummary.optInt("success_count", 0)} thành công / ${build40OutputSummary.optInt("attempt_count", 0)} yêu cầu")
        text(root, "Sau một lần in thành công, thao tác tiếp theo bắt buộc xác nhận In lại. Rapid duplicate vẫn bị chặn fail-closed.")
        // Both paper buttons start without explicitReprint. Only the confirmation dialog in
        // openPrinter sets it to true.
        button(root, "In bill K58") { openPrinter("K58") }
        button(root, "In bill K80") { openPrinter("K80") }
        button(root, "Lịch sử hóa đơn offline") { startActivity(Intent(this, PosOfflineReceiptHistoryActivityR617Build40::class.java)) }
        button(root, "Cài đặt / chọn máy in") {
            val printerIntent = Intent(this, MainActivity::class.java).putExtra(EXTRA_OPEN_PRINTER_SETTINGS, true)
            // The intent is sealed with a purpose label before it is started, the same way
            // openPrinter sends its print request.
            startActivity(InternalIntentIntegrityB29.seal(this, printerIntent, "a18_printer_settings"))
        }
        heading(root, "Hàng đợi đồng bộ A19 · Reconnect/đối soát A20")
        // If no queue entry exists yet, this call registers one, so opening the screen can add to
        // the upload queue.
        val queueRegistry = PosOfflineDurableUploadQueueR617A19.entry(this, uuid) ?: PosOfflineDurableUploadQueueR617A19.register(this, uuid)
        val a19Status = queueRegistry.optString("status", "PENDING")
        line(root, "Queue", a19Status)
        // A JSON null and a missing deadline both become 0, which is shown as having no local
        // deadline. A positive value is shown as the raw epoch number.
        val syncDeadlineEpoch = if (queueRegistry.isNull("sync_deadline_epoch")) 0L else queueRegistry.optLong("sync_deadline_epoch")
        line(root, "Hạn upload snapshot", if (syncDeadlineEpoch > 0L) syncDeadlineEpoch.toString() else "FOREVER / server authority")
        text(root, "Hạn upload local chỉ là evidence từ policy lúc tạo đơn. Khi có mạng, server luôn revalidate policy Admin hiện hành trước khi nhận import.")
        text(root, "PENDING/EXPIRED_NOT_IMPORTED không được tự xóa trong A19, kể cả đơn đã thu tiền mặt.", warning = false, bold = true)
        button(root, "Chứng nhận POS Offline A24") { openLiveCertification() }
        button(root, "Production có kiểm soát A25") { openProductionActivation() }
        heading(root, "Trạng thái lưu")
        val receiptHash = receiptEnv.optString("payload_hash")
        // Only the first 16 characters are shown, followed by an ellipsis. An empty hash shows
        // just the ellipsis.
        line(root, "Local receipt hash", receiptHash.take(16) + "…")
        val payloadPrintHash = payload.optString("print_source_hash")
        line(root, "Print source hash", payloadPrintHash.take(16) + "…")
        line(root, "Server", if (synced) "ACK RS256 VERIFIED" else "PENDING IMPORT")
        text(root, "Không thay đổi voucher/tracked-variant stock offline. Không xóa local chỉ vì mạng chưa về; retention sẽ được server revalidate khi import.")
        // finish runs after startActivity, so pressing back from the POS screen does not return
        // here.
        button(root, "Quay lại POS offline") { startActivity(Intent(this, PosOfflineOperationalActivityR617A18::class.java)); finish() }
        button(root, "Về Yoren") { startActivity(Intent(this, MainActivity::class.java)); finish() }
    }

    private fun openLiveCertification() { startActivity(Intent(this, PosOfflineLiveCertificationActivityR617A24::class.java)) }
    private fun openProductionActivation() { startActivity(Intent(this, PosOfflineProductionActivationActivityR617A25::class.java)) }

    /**
     * Checks three steps in order: the ledger request, the Fix11 gate, then the payload build. A
     * ledger rejection returns without recording anything or re-rendering. The later two failures
     * record an outcome carrying the ledger's attemptId and fingerprint.
     */
    private fun openPrinter(paper: String, explicitReprint: Boolean = false) {
        val build40Request = PosOfflinePrintLedgerR617Build40.request(this, uuid, paper, explicitReprint)
        if (!build40Request.allowed) {
            // Only this code opens the confirmation dialog. "In lại" re-enters openPrinter with
            // explicitReprint set to true, and "Hủy" does nothing. Every other code shows a toast.
            if (build40Request.code == "BUILD40_REPRINT_CONFIRM_REQUIRED") {
                AlertDialog.Builder(this)
                    .setTitle("In lại hóa đơn?")
                    .setMessage("Hóa đơn này đã có lần in thành công trên thiết bị. In lại có thể tạo bản giấy trùng. Chỉ tiếp tục khi cashier chủ động yêu cầu.")
                    .setNegativeButton("Hủy", null)
                    .setPositiveButton("In lại") { _, _ -> openPrinter(paper, true) }
                    .show()
            } else Toast.makeText(this, "BUILD40 chặn yêu cầu in: ${build40Request.code}", Toast.LENGTH_LONG).show()
            return
        }

        val fix11Gate = PosOfflineReceiptPrintParityR617Fix11.gatePrintRequest(this, uuid, paper)
        if (!fix11Gate.allowed) {
            PosOfflinePrintLedgerR617Build40.recordOutcome(
                this,
                PosOfflinePrintLedgerR617Build40.Correlation(uuid.lowercase(Locale.ROOT), if (paper.equals("K80", true)) "K80" else "K58", build40Request.attemptId, build40Request.fingerprint),
                false, "gate", fix11Gate.reason,
            )
            Toast.makeText(
                this,
                if (fix11Gate.reason == "FIX11_DUPLICATE_PRINT_REQUEST_SUPPRESSED") "Đã bỏ qua thao tác in trùng quá gần nhau. Bạn có thể bấm In lại sau vài giây." else "Không thể xác minh yêu cầu in FIX11: ${fix11Gate.reason}",
                Toast.LENGTH_LONG,
            ).show()
            // render runs after the outcome is recorded, so the print history line includes this
            // rejection.
            render(); return
        }

        // The built payload is only checked for null here. The intent below carries just the UUID,
        // the paper and the ledger's attempt data.
        val payload = PosOfflineReceiptParityR617A18.buildPrintPayload(this, uuid, paper)
        if (payload == null) {
            PosOfflinePrintLedgerR617Build40.recordOutcome(this, PosOfflinePrintLedgerR617Build40.Correlation(uuid.lowercase(Locale.ROOT), if (paper.equals("K80", true)) "K80" else "K58", build40Request.attemptId, build40Request.fingerprint), false, "payload", "BUILD40_PRINT_PAYLOAD_BUILD_FAILED")
            Toast.makeText(this, "Không dựng được payload in A18.", Toast.LENGTH_LONG).show(); render(); return
        }
        // The reprint flag comes from the ledger's response, not from this method's parameter.
        val intent = Intent(this, MainActivity::class.java)
            .putExtra(EXTRA_A18_PRINT_UUID, uuid).putExtra(EXTRA_A18_PRINT_PAPER, paper)
            .putExtra(EXTRA_A18_PRINT_BUILD40_ATTEMPT_ID, build40Request.attemptId)
            .putExtra(EXTRA_A18_PRINT_BUILD40_FINGERPRINT, build40Request.fingerprint)
            .putExtra(EXTRA_A18_PRINT_BUILD40_REPRINT, build40Request.explicitReprint)
        // On this path the method records no outcome itself and does not re-render.
        startActivity(InternalIntentIntegrityB29.seal(this, intent, "a18_offline_receipt_print"))
    }

    /**
     * Section headings get extra top padding so groups stand apart from each other.
     */
    private fun heading(root: LinearLayout, value: String) { root.addView(TextView(this).apply { text = value; textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(18), 0, dp(6)) }) }
    /**
     * Renders a "label: value" pair as a single TextView.
     */
    private fun line(root: LinearLayout, label: String, value: String) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 15.5f; setTextColor(0xFF1C2027.toInt()); setPadding(0,dp(4),0,dp(4)) }) }
    /**
     * warning switches the colour from gray to red, and bold is applied independently, so a line
     * can be either, both or neither.
     */
    private fun text(root: LinearLayout, value: String, warning: Boolean = false, bold: Boolean = false) { root.addView(TextView(this).apply { text = value; textSize = 13.5f; if (bold) setTypeface(typeface, Typeface.BOLD); setTextColor(if (warning) 0xFFB71C1C.toInt() else 0xFF5F6570.toInt()); setPadding(0,dp(3),0,dp(3)) }) }
    /**
     * Each button fills the width at a fixed 52dp height with an 8dp bottom margin.
     */
    private fun button(root: LinearLayout, label: String, cb: () -> Unit) { root.addView(Button(this).apply { text = label; isAllCaps = false; setOnClickListener { cb() } }, LinearLayout.LayoutParams(-1, dp(52)).also { it.bottomMargin = dp(8) }) }

    /**
     * Amounts are formatted as vi-VN currency, with a new formatter created on every call.
     */
    private fun money(v: Double): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(v)
    /**
     * Converts dp to pixels, and toInt truncates any fraction toward zero.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        // EXTRA_UUID is the incoming key read in onCreate. The other keys label extras on the
        // intents sent to MainActivity.
        const val EXTRA_UUID = "a18_offline_order_uuid"
        const val EXTRA_A18_PRINT_UUID = "a18_print_offline_order_uuid"
        const val EXTRA_A18_PRINT_BUILD40_ATTEMPT_ID = "a18_print_build40_attempt_id"
        const val EXTRA_A18_PRINT_BUILD40_FINGERPRINT = "a18_print_build40_fingerprint"
        const val EXTRA_A18_PRINT_BUILD40_REPRINT = "a18_print_build40_reprint"
        const val EXTRA_A18_PRINT_PAPER = "a18_print_paper"
        const val EXTRA_OPEN_PRINTER_SETTINGS = "a18_open_printer_settings"
    }
}
