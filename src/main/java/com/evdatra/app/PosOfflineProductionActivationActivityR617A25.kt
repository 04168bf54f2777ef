/*
 * Screen built in code that shows whether production offline POS is armed and lets staff request
 * an activation grant. render() clears and rebuilds the whole view list from the current safety
 * gate, and every outcome, including async results, is shown by calling render() again with a
 * message. The grant button needs a verified snapshot, then refreshes the grant and, only on
 * success, the operational profile.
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
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class PosOfflineProductionActivationActivityR617A25 : ComponentActivity() {
    private lateinit var root: LinearLayout
    private val activationClient by lazy { PosOfflineProductionActivationClientR617A25(this) }
    private val profileClient by lazy { PosOfflineOperationalProfileClientR617A17(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(30)) }
        // root must be assigned before render(), which clears and refills it.
        scroll.addView(root, ViewGroup.LayoutParams(-1,-2)); setContentView(scroll); render()
    }
    private fun render(message:String="") {
        root.removeAllViews(); heading("A25 · POS Offline Production có kiểm soát")
        text("A25 chỉ hoạt động khi server đã PREPARE + ACTIVATE thủ công và thiết bị có A24 PASS còn hiệu lực. Không phải nút tự mở toàn hệ thống.")
        if (message.isNotBlank()) text(message)
        // The gate is re-read on every render; a false or absent "ok" shows DISARMED in red and
        // hides the activation details.
        val gate=PosOfflineProductionActivationR617A25.safetyGate(this)
        status("Production scope", if(gate.optBoolean("ok",false)) "ACTIVE" else "DISARMED", gate.optBoolean("ok",false))
        if(gate.optBoolean("ok",false)){ text("Level: ${gate.optString("activation_level")}\nActivation: ${gate.optString("activation_id")}\nA24 certificate: ${gate.optString("a24_certificate_id")}\nDaily limit: ${gate.optInt("daily_order_limit")} đơn") }
        text("Voucher offline: OFF · tracked-variant stock: OFF · xác nhận ngân hàng tự động: OFF")
        button("Lấy A25 activation grant") {
            // Without a verified snapshot the click only re-renders with a notice and makes no
            // network call.
            val snap=PosOfflineSnapshotStoreR617A5.verifiedPayload(this) ?: return@button render("Chưa có signed snapshot A5.")
            // lifecycleScope runs on the main thread, so render() can touch views after the
            // suspend calls return; the job is cancelled when the activity is destroyed.
            lifecycleScope.launch {
                val r=activationClient.refreshGrant(snap.optLong("store_id"), snap.optLong("sale_point_id"))
                // On a failed grant the profile is not refreshed and only the grant message is
                // shown.
                if(!r.ok)return@launch render(r.message)
                val p=profileClient.refresh(snap.optLong("store_id"), snap.optLong("sale_point_id"))
                render(r.message+"\n"+p.message)
            }
        }
        button("Mở POS Offline"){ startActivity(Intent(this, PosOfflineOperationalActivityR617A18::class.java)) }
        button("Đóng"){ finish() }
    }
    private fun heading(v:String){TextView(this).apply{text=v;textSize=20f;setTextColor(0xFF1C2027.toInt());setPadding(0,dp(8),0,dp(8))}.also{root.addView(it)}}
    private fun text(v:String){TextView(this).apply{text=v;setTextColor(0xFF5F6570.toInt());setPadding(0,dp(4),0,dp(8))}.also{root.addView(it)}}
    private fun status(label:String,value:String,ok:Boolean){TextView(this).apply{text="$label: $value";setTextColor(if(ok)0xFF167945.toInt() else 0xFFB71C1C.toInt());setPadding(0,dp(4),0,dp(4))}.also{root.addView(it)}}
    private fun button(label:String,action:()->Unit){Button(this).apply{text=label;isAllCaps=false;setOnClickListener{action()}}.also{root.addView(it,LinearLayout.LayoutParams(-1,dp(48)).apply{topMargin=dp(6)})}}
    /**
     * Converts dp to pixels by screen density, truncating; e.g. 16dp at density 2.75 gives 44px.
     */
    private fun dp(v:Int)=(v*resources.displayMetrics.density).toInt()
}
