/*
 * Shows a read-only status screen. onCreate renders a fixed message. Each button tap launches a
 * coroutine that calls client.refresh() and re-renders with the returned code and message. Every
 * render builds a new layout and replaces the content view.
 */
package com.evdatra.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class PosOfflineFinalCertificationActivityR617A16 : androidx.activity.ComponentActivity() {
    /**
     * Because the client is lazy, it is only built on the first tap, and it receives the activity
     * as its context.
     */
    private val client by lazy { PosOfflineFinalStatusClientR617A16(this) }
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        render("A16 FIXED_R11 chỉ đọc final certification status đã ký. Certificate chỉ hợp lệ khi transaction-bound causal conflict-recovery, live-session binding, evidence row state, report state và toàn bộ gate set đều nhất quán với PRODUCTION_CERTIFIED. Không kích hoạt production.")
    }
    private fun render(msg:String){ val box=android.widget.LinearLayout(this).apply{orientation=android.widget.LinearLayout.VERTICAL; setPadding(40,40,40,40)}
        box.addView(android.widget.TextView(this).apply{text="POS Offline · Final Certification A16\n\n$msg\n\n120 giờ · monotonic clock · reboot revalidation · causal conflict recovery + live-session certified · Payment/Voucher OFF · variant-stock riêng deferred."})
        // The coroutine belongs to the activity's lifecycleScope, so it is cancelled if the
        // activity is destroyed before refresh() returns.
        box.addView(android.widget.Button(this).apply{text="Kiểm tra Final Certification A16 · READ-ONLY"; setOnClickListener{lifecycleScope.launch{val r=client.refresh(); render("${r.code}: ${r.message}")}}})
        setContentView(box)
    }
}
