package com.evdatra.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Build 45 unified offline history: POS orders and receipts, driver jobs and the device data
 * archive of the signed-in account, read only from this device. Nothing is sent to the server.
 */
class YorenUnifiedOfflineHistoryActivityR617Build45 : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        setContentView(TextView(this).apply { text = "Đang đọc lịch sử trên thiết bị…"; gravity = Gravity.CENTER; textSize = 15f; setTextColor(0xff5f6570.toInt()) }, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        lifecycleScope.launch {
            val snapshot = withContext(Dispatchers.IO) { YorenUnifiedOfflineHistoryR617Build45.load(this@YorenUnifiedOfflineHistoryActivityR617Build45) }
            render(snapshot)
        }
    }

    private fun render(snapshot: YorenUnifiedOfflineHistoryR617Build45.Snapshot) {
        val scroll = ScrollView(this).apply { setBackgroundColor(0xfff6f7f9.toInt()) }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(34)) }
        scroll.addView(root, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setContentView(scroll)
        root.addView(TextView(this).apply { text = "Lịch sử ngoại tuyến"; textSize = 24f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xff1c2027.toInt()) })
        root.addView(TextView(this).apply { text = "BUILD45 · chỉ đọc dữ liệu đã lưu trên thiết bị; không ghi lên máy chủ, không tự tải lên."; textSize = 13f; setTextColor(0xff5f6570.toInt()); setPadding(0, dp(4), 0, dp(12)) })
        fun card(title: String, vararg lines: String) {
            val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(13), dp(12), dp(13), dp(12)); background = Lk24hNativeDesignSystemB44.rounded(0xffffffff.toInt(), 12f, 0xffe0e3e8.toInt(), 1, this@YorenUnifiedOfflineHistoryActivityR617Build45) }
            box.addView(TextView(this).apply { text = title; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xff1c2027.toInt()) })
            lines.forEach { line -> box.addView(TextView(this).apply { text = line; textSize = 13.5f; setTextColor(0xff5f6570.toInt()); setPadding(0, dp(2), 0, dp(2)) }) }
            root.addView(box, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        }
        if (!snapshot.gate.visible) {
            card(if (snapshot.accountId <= 0L) "Cần đăng nhập để xem lịch sử của tài khoản" else "Chưa xác định được thiết bị", snapshot.gate.code)
        } else {
            card(
                "Trạng thái",
                if (snapshot.device.restorePass) "Đã chứng nhận khôi phục ${snapshot.device.restoreCreatedAt}".trim() else "Chỉ đọc · chưa có chứng nhận khôi phục BUILD36",
                snapshot.gate.code
            )
            val pos = snapshot.pos
            card(
                "POS ngoại tuyến",
                "Đơn: ${pos.totalOrders} · Hóa đơn đã xác minh: ${pos.verifiedReceipts}",
                "Chỉ trên thiết bị: ${pos.deviceOnly} · Máy chủ đã xác nhận: ${pos.serverAcked}",
                "In: ${pos.printSuccess}/${pos.printAttempts} lần thành công · In bị gián đoạn: ${pos.interruptedPrints}",
                "Liên kết chưa đủ: ${pos.incompleteRelations} · Được bảo vệ: ${pos.protectedRelations}"
            )
            val driver = snapshot.driver
            card(
                "Tài xế ngoại tuyến",
                "Cuốc đã xác minh: ${driver.verifiedJobs} · Bị chặn: ${driver.blockedJobs}",
                "Quy trình sẵn sàng: ${driver.workflowReady} · Được bảo vệ: ${driver.workflowProtected}",
                "Chờ đối soát hoàn thành: ${driver.completionPending} · Chờ bằng chứng: ${driver.evidencePending}"
            )
            val device = snapshot.device
            card(
                "Dữ liệu thiết bị",
                if (device.ready) "Sẵn sàng · ${device.code}" else "Chưa sẵn sàng · ${device.code}",
                "${String.format(Locale.US, "%,d", device.totalRecords)} bản ghi · ${bytes(device.dataBytes)}",
                "Dataset: ${device.datasetRows} · Media: ${device.mediaRows}"
            )
        }
        root.addView(Button(this).apply { text = "Làm mới"; isAllCaps = false; setOnClickListener { recreate() } }, LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply { bottomMargin = dp(8) })
        root.addView(Button(this).apply { text = "Chia sẻ bằng chứng BUILD45"; isAllCaps = false; setOnClickListener { share(snapshot) } }, LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply { bottomMargin = dp(8) })
    }

    private fun share(snapshot: YorenUnifiedOfflineHistoryR617Build45.Snapshot) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Yoren BUILD45 offline history")
            putExtra(Intent.EXTRA_TEXT, YorenUnifiedOfflineHistoryR617Build45.evidence(snapshot).toString(2))
        }
        startActivity(Intent.createChooser(intent, "Chia sẻ bằng chứng"))
    }

    private fun bytes(v: Long): String = when { v >= 1048576 -> String.format(Locale.US, "%.1f MB", v / 1048576.0); v >= 1024 -> String.format(Locale.US, "%.1f KB", v / 1024.0); else -> "$v B" }
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
