/*
 * Shows one offline cash order that is stored on the device as a receipt built in code, and offers
 * print, single-order server import and batch sync actions. onCreate takes the operation id from
 * the intent and the user id from shared preferences, then calls render, which reads the receipt
 * JSON and rebuilds the whole view tree. The buttons lead to print, confirmSingleImport or
 * confirmBatchImport, and each import path runs its supervisor call on the IO dispatcher. It then
 * returns to the UI thread and may call render again, so userId and operationUuid must be set
 * before any of these run.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.content.Context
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
import androidx.lifecycle.lifecycleScope
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

class PosOfflineOrderSuccessActivityR617Fix32 : ComponentActivity(){

    /**
     * EXTRA_OPERATION_UUID is read when this screen starts; the two print keys are written onto
     * the intent that print sends to MainActivity.
     */
    companion object {
                const val EXTRA_OPERATION_UUID = "fix32_pos_operation_uuid"
        const val EXTRA_PRINT_OPERATION_UUID = "fix32_print_operation_uuid"
        const val EXTRA_PRINT_PAPER = "fix32_print_paper"
    }

    /**
     * Zero means no user is known; onCreate treats any value at or below zero as missing.
     */
    private var userId: Long = 0L
    private lateinit var operationUuid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
                Lk24hNativeDesignSystemB44.applyWindow(this)
        // The id is normalized before use, so a missing extra becomes empty and an id such as "
        // AB-1 " becomes "ab-1".
        operationUuid = intent.getStringExtra(EXTRA_OPERATION_UUID).orEmpty().trim().lowercase(Locale.ROOT)
                userId = getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)
        // Finishing here, before any content view is set, keeps render and the import actions from
        // running with a blank id or without a user.
        if (userId <= 0L || operationUuid.isBlank()) {

            finish()
            return
        }
        render()
    }

    private fun render() {
        // If reading the receipt throws, a toast shows the exception message or a fallback text
        // and the screen closes. Because onFailure is inline, the return leaves render, and
        // onSuccess is skipped.
        runCatching {

            UserPosOfflineUiReceiptR617Fix32.receipt(this, userId, operationUuid)
        }.onFailure { e ->
            Toast.makeText(this, e.message ?: "Không đọc được hóa đơn local", Toast.LENGTH_LONG).show()
            finish()
            return
        }.onSuccess { receipt ->
            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(18), dp(18), dp(18), dp(30))
            }
            val scroll = ScrollView(this).apply {
                isFillViewport = true
                setBackgroundColor(0xFFF6F7F9.toInt())
                addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            setContentView(scroll)

            // acked is the verified result object or null; ackState is an empty string when no
            // state is stored.
            val acked = UserPosSingleOrderImportPolicyR617Fix48
                .verifiedResult(this, userId, operationUuid)
            val ackState = UserLocalDataCoreR617Fix18
                .posServerImportAckState(this, userId, operationUuid).orEmpty()
            // Either a verified import result or a recorded ACK state counts as acknowledged by the server
            val serverAcked = acked != null || ackState == "SERVER_IMPORT_ACKED"
            // The gate may be null; in that case the sync label falls back to SINGLE MANUAL and
            // the batch button is not added.
            val finalSyncGate = UserPosFinalSyncPolicyR617Fix53.gate(this, userId)
            title(root, "ĐƠN NGOẠI TUYẾN")
            text(root, receipt.optString("offline_order_code"), true)
            text(root, if (serverAcked)
                "Đã ghi bền vững trên thiết bị · Đã nhận ACK production"
            else
                "Đã ghi bền vững trên thiết bị · Tiền mặt · Chờ nhập máy chủ có kiểm soát", false)
            heading(root, receipt.optString("store_name_snapshot", "Yoren"))
            line(root, "Mã local", receipt.optString("offline_order_code"))
            line(root, "Trạng thái", if (serverAcked)
                "SERVER IMPORT ACKED${acked?.optString("order_code")?.takeIf{it.isNotBlank()}?.let{" · $it"}.orEmpty()}"
            else
                "LOCAL COMMITTED · ${ackState.ifBlank{"SERVER IMPORT PENDING"}}")
            heading(root, "Sản phẩm")
            // A missing items array is treated as empty, entries that are not objects are skipped,
            // and a missing qty shows as 1.
            val items = receipt.optJSONArray("items") ?: JSONArray()
            for(i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                text(root, "${it.optLong("qty", 1L)} × ${it.optString("product_name_snapshot","Sản phẩm")}", true)
                line(root, "Thành tiền", moneyMinor(it.optLong("line_total_minor")))
            }
            heading(root, "Thanh toán")
            line(root, "Tạm tính", moneyMinor(receipt.optLong("subtotal_minor")))
            line(root, "Tổng cộng", moneyMinor(receipt.optLong("total_minor")))
            line(root, "Phương thức", "Tiền mặt")
            text(root, "ĐÃ THU TIỀN MẶT TRÊN THIẾT BỊ", true)
            heading(root, "In hóa đơn")
            text(root, "Bill dựng từ snapshot local bất biến của chính đơn. In không làm thay đổi dữ liệu server.", false)
            button(root, "In bill K58") { print("K58") }
            button(root, "In bill K80") { print("K80") }
            button(root, "Cài đặt / chọn máy in") {
                startActivity(Intent(this, PrinterSettingsActivity::class.java))
            }
            heading(root, "An toàn dữ liệu")
            // Only the first 16 characters of the hash are shown; if the field is absent, the line
            // shows just the ellipsis.
            line(root, "Receipt hash", receipt.optString("receipt_snapshot_sha256").take(16) + "…")
            line(root, "Server import", if(serverAcked)
                "ACKED${acked?.optLong("order_id")?.takeIf{it>0L}?.let{" · $it"}.orEmpty()}" else "PENDING")
            // The checks are tried in order, so a gate that is automatic with its kill switch on
            // but has batch enabled is labelled BATCH MANUAL.
            line(root, "Gate đồng bộ", when {
                finalSyncGate?.automatic == true && !finalSyncGate.killSwitch ->
                    "AUTO · tối đa ${finalSyncGate.maxAuto}/chu kỳ"
                finalSyncGate?.batch == true -> "BATCH MANUAL · tối đa ${finalSyncGate.maxBatch}"
                else -> "SINGLE MANUAL"
            })
            text(root, "FIX53 dùng duy nhất FIX48 cho từng business write, tuần tự và stop-on-first-error. Legacy A14/A18 production import đã retire trên App 670; tracked/shared stock, voucher và chuyển khoản vẫn không được phép offline.", false)
            // The single-import button appears only while the order is not acknowledged; after a
            // successful import, render replaces it with the reconciliation note.
            if(!serverAcked) button(root, "Nhập đúng 1 đơn lên máy chủ") { confirmSingleImport() } else text(root, "Đơn này đã được reconciliation bằng signed ACK; exact replay không tạo order thứ hai.", true)
            if(finalSyncGate?.batch == true) button(root, "Đồng bộ các đơn đang chờ (tối đa ${finalSyncGate.maxBatch})") { confirmBatchImport(finalSyncGate.maxBatch) }
            button(root, "Mở Trung tâm đồng bộ") { startActivity(Intent(this, PosOfflineSyncCenterActivityR617Fix54::class.java)) }
            button(root, "Quay lại POS") { finish() }
            // Finishing after the start removes this screen from the back stack, unlike "Quay lại
            // POS", which only finishes.
            button(root, "Về Yoren") { startActivity(Intent(this, MainActivity::class.java)); finish() }
        }
    }


    private fun confirmSingleImport() {
        // The preconditions are checked in order: network, verified policy, then the stored import
        // envelope. The first one that fails shows a toast and returns before any dialog opens.
        if (!YorenLoginFirstR617Fix17.isNetworkAvailable(this)) {
            Toast.makeText(this, "Cần có Internet để nhập đơn production", Toast.LENGTH_LONG).show(); return
        }
        val policy = UserPosSingleOrderImportPolicyR617Fix48.verifiedPolicy(this, userId)
        if(policy == null) { Toast.makeText(this, "FIX48 chưa sẵn sàng; hãy mở lại Yoren khi online để provisioning xác minh policy", Toast.LENGTH_LONG).show(); return }
        if(UserLocalDataCoreR617Fix18.posServerImportEnvelope(this, userId, operationUuid) == null) {
            Toast.makeText(this, "Không tìm thấy import envelope bất biến của đơn", Toast.LENGTH_LONG).show(); return
        }
        AlertDialog.Builder(this)
            .setTitle("Nhập đúng 1 đơn production")
            .setMessage("Đơn ${operationUuid.take(8)}… sẽ được bind với token dùng một lần và có thể tạo đúng 1 row order production cùng các order_items. Batch và đồng bộ tự động vẫn tắt. Bạn xác nhận nhập chính đơn này?")
            .setNegativeButton("Hủy", null)
            .setPositiveButton("Xác nhận nhập 1 đơn") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    val r = UserPosFinalSyncSupervisorR617Fix53.runManualSingle(this@PosOfflineOrderSuccessActivityR617Fix32, operationUuid)
                    runOnUiThread {
                        // The result dialog is skipped if the activity is finishing or destroyed
                        // by the time the import returns.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        AlertDialog.Builder(this@PosOfflineOrderSuccessActivityR617Fix32)
                            .setTitle(if(r.ok) "Đã nhận ACK production" else "Không nhập đơn")
                            .setMessage(if(r.ok) "${r.code} · ACK ${r.acked} · replay ${r.replayed}" else "Sync Center dừng an toàn: ${r.code}")
                            .setPositiveButton("Đóng") { _, _ -> if(r.ok) render() }.show()
                    }
                }
            }.show()
    }

    private fun confirmBatchImport(limit:Int){
        if(!YorenLoginFirstR617Fix17.isNetworkAvailable(this)){Toast.makeText(this,"Cần có Internet để đồng bộ",Toast.LENGTH_LONG).show();return}
        AlertDialog.Builder(this)
            .setTitle("Đồng bộ tuần tự các đơn Offline")
            .setMessage("App sẽ xử lý tối đa $limit đơn đang chờ theo device sequence. Mỗi đơn dùng token riêng và FIX48 chỉ ghi 1 order/lần. Hệ thống dừng ngay tại lỗi hoặc kết quả không chắc chắn để bảo vệ lost-ACK. Tiếp tục?")
            .setNegativeButton("Hủy",null)
            .setPositiveButton("Đồng bộ"){_,_->
                lifecycleScope.launch(Dispatchers.IO){
                    // limit is the gate's maxBatch value captured when the button was built, not a
                    // value re-read at confirmation time.
                    val r=UserPosFinalSyncSupervisorR617Fix53.runManualBatch(this@PosOfflineOrderSuccessActivityR617Fix32,limit)
                    // Unlike the single import, the batch result redraws the screen when closed
                    // whether the run succeeded or stopped, because other orders' progress may
                    // have changed this order's ack state.
                    runOnUiThread{if(isFinishing||isDestroyed)return@runOnUiThread;AlertDialog.Builder(this@PosOfflineOrderSuccessActivityR617Fix32).setTitle(if(r.ok)"Đồng bộ hoàn tất" else "Đồng bộ đã dừng an toàn").setMessage("${r.code} · thử ${r.attempted} · ACK ${r.acked} · replay ${r.replayed} · còn chờ ${r.pending}").setPositiveButton("Đóng"){_,_->render()}.show()}}}
            .show()
    }

    private fun print(paper: String) {
        // gatePrint decides whether printing is allowed for this order and paper size. The
        // duplicate-suppression code gets a readable message, and any other denial code is shown
        // as it is.
        val g = UserPosOfflineUiReceiptR617Fix32.gatePrint(this, userId, operationUuid, paper)
        if (!g.allowed) {
            Toast.makeText(this, if (g.code == "FIX32_DUPLICATE_PRINT_REQUEST_SUPPRESSED")
                "Đã bỏ qua thao tác in trùng quá gần nhau" else g.code, Toast.LENGTH_LONG).show()
            return
        }
        // The MainActivity intent carrying the id and paper is passed through seal with a purpose
        // tag before it is started, so this screen does no printing itself.
        startActivity(InternalIntentIntegrityB29.seal(this, Intent(this, MainActivity::class.java)
            .putExtra(EXTRA_PRINT_OPERATION_UUID, operationUuid)
            .putExtra(EXTRA_PRINT_PAPER, paper), "fix32_pos_local_receipt_print"))
    }

    private fun title(root: LinearLayout, v: String) { root.addView(TextView(this).apply { text = v; textSize = 24f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) }) }
    private fun heading(root: LinearLayout, v: String) { root.addView(TextView(this).apply { text = v; textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(18), 0, dp(6)) }) }
    /**
     * Each line is a single "key: value" TextView, so long values wrap within that view.
     */
    private fun line(root: LinearLayout, k: String, v: String) { root.addView(TextView(this).apply { text = "$k: $v"; textSize = 15f; setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun text(root: LinearLayout, v: String, bold: Boolean) { root.addView(TextView(this).apply { text = v; textSize = 13.5f; if (bold) setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun button(root: LinearLayout, label: String, cb: () -> Unit) {
        // Buttons fill the width at a fixed 52 dp height with an 8 dp gap, and labels keep their
        // case.
        root.addView(Button(this).apply { text = label; isAllCaps = false; setOnClickListener { cb() } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { bottomMargin = dp(8) })
    }
    // Amounts are stored in minor units (two decimal places)
    private fun moneyMinor(v: Long): String = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(BigDecimal.valueOf(v, 2))
    /**
     * The result is truncated toward zero, so 18 dp at density 2.75 gives 49.5, which becomes 49
     * pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
