/*
 * Shows a read-only receipt for one signed offline order, identified by a UUID from the launching
 * intent. onCreate reads the stored envelope through PosOfflineOperationalTenderR617A17, and shows
 * a toast and closes the screen when it cannot be read. Payment details come from the envelope
 * payload. Table and total come from a base order payload, either embedded in the envelope or
 * looked up by the same UUID. Printing is not done here: the UUID is handed to MainActivity in a
 * sealed intent.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

class PosOfflineOrderSuccessActivityR617A17 : ComponentActivity() {
  /**
   * Set once in onCreate and reused by the print button, so the print request refers to the same
   * order that was displayed.
   */
  private var uuid = ""

  /**
   * EXTRA_UUID is read on launch, while EXTRA_A17_PRINT_UUID is put on the intent sent to
   * MainActivity for printing.
   */
  companion object {
    const val EXTRA_UUID = "a17_offline_order_uuid"
    const val EXTRA_A17_PRINT_UUID = "a17_print_offline_order_uuid"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Lk24hNativeDesignSystemB44.applyWindow(this)
    uuid = intent.getStringExtra(EXTRA_UUID).orEmpty()
    val env = PosOfflineOperationalTenderR617A17.read(this, uuid)
    if (env == null) {
      Toast.makeText(this, "Không đọc được hóa đơn offline đã ký.", Toast.LENGTH_LONG).show()
      finish()
      return
    }
    // A missing payload becomes an empty object, so the opt lookups below fall back to their
    // defaults instead of failing.
    val payload = env.optJSONObject("payload") ?: JSONObject()
    // Prefer the base order embedded in the envelope; otherwise look up the stored base record.
    val basePayload = env.optJSONObject("base_order")?.optJSONObject("payload")
      ?: PosOfflineOperationalTenderR617A17.findBaseRecord(this, uuid)?.optJSONObject("payload")
      ?: JSONObject()
    val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(22), dp(18), dp(36)) }
    scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    setContentView(scroll)
    root.addView(TextView(this).apply { text = "ĐƠN NGOẠI TUYẾN"; textSize = 24f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) })
    // optLong gives 0 when the key is absent, so a missing sequence shows as OFFLINE-000000, and
    // 42 shows as OFFLINE-000042.
    val seq = payload.optLong("device_sequence")
    root.addView(TextView(this).apply { text = "OFFLINE-${seq.toString().padStart(6, '0')}"; textSize = 18f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFFC62828.toInt()) })
    fun line(label: String, value: String) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 16f; setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(6), 0, dp(6)) }) }
    line("Khách hàng", payload.optString("customer_label_snapshot", "Khách lẻ"))
    // A blank or missing table name falls back to the take-away label.
    line("Bàn", basePayload.optString("table_name_snapshot", "").ifBlank { "Mang đi" })
    line("Tổng tiền", money(basePayload.optDouble("total_price", 0.0)))
    // Any method other than exactly "cash", including a missing one, is shown as transfer awaiting
    // reconciliation, and the cash lines below are skipped.
    line("Thanh toán", if (payload.optString("payment_method") == "cash") "Tiền mặt · ĐÃ THU TRÊN THIẾT BỊ" else "Chuyển khoản · CHỜ ĐỐI SOÁT")
    if (payload.optString("payment_method") == "cash") {
      line("Khách đưa", money(payload.optDouble("cash_received_amount", 0.0)))
      line("Tiền thừa", money(payload.optDouble("cash_change_amount", 0.0)))
    }
    root.addView(TextView(this).apply { text = "Đơn đã lưu mã hóa + ký trên thiết bị. Khi có mạng, app chỉ upload nếu server xác nhận retention vẫn còn hiệu lực. Voucher/tracked-variant stock không được xử lý offline."; textSize = 13f; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(18), 0, dp(12)) })
    fun button(label: String, cb: () -> Unit) { root.addView(Button(this).apply { text = label; isAllCaps = false; setOnClickListener { cb() } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { bottomMargin = dp(8) }) }
    // The payload is built only to check that it can be built. The print intent carries just the
    // UUID, sealed with the a17_offline_receipt_print tag.
    button("In bill offline") { val printPayload = PosOfflineOperationalTenderR617A17.buildPrintPayload(this, uuid); if (printPayload == null) { Toast.makeText(this, "Không dựng được payload in.", Toast.LENGTH_LONG).show(); return@button }; startActivity(InternalIntentIntegrityB29.seal(this, Intent(this, MainActivity::class.java).putExtra(EXTRA_A17_PRINT_UUID, uuid), "a17_offline_receipt_print")) }
    // Both navigation buttons finish this screen after starting the next one.
    button("Quay lại POS offline") { startActivity(Intent(this, PosOfflineOperationalActivityR617A17::class.java)); finish() }
    button("Về Yoren") { startActivity(Intent(this, MainActivity::class.java)); finish() }
  }
  /**
   * Formats in Vietnamese currency and creates a new formatter on each call.
   */
  private fun money(v: Double) = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(v)
  /**
   * Truncates rather than rounds, so 18 dp at density 2.75 gives 49 px.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
