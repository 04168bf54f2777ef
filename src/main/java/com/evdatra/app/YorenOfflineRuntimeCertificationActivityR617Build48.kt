/*
 * Shows the latest local runtime certification snapshot, and lets the operator collect a new one
 * or copy it as JSON. onCreate renders whatever YorenOfflineRuntimeCertificationR617Build48.latest
 * returns. The collect button swaps in a loading label, runs collect(..., "manual") on the IO
 * dispatcher and renders the result back on the main thread. Every render rebuilds the whole view
 * tree and stores the snapshot in report, which the copy button reads. The running flag stops a
 * second collection from starting while one is still in flight.
 */
package com.evdatra.app

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class YorenOfflineRuntimeCertificationActivityR617Build48 : ComponentActivity() {
    /**
     * True from the moment collect() starts until its coroutine has the snapshot, and main-thread
     * only.
     */
    private var running: Boolean = false
    /**
     * Snapshot last passed to render, possibly null; the copy handler reads it at click time.
     */
    private var report: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        // render accepts null, in which case the card shows the no-snapshot status and the copy
        // button is disabled.
        render(YorenOfflineRuntimeCertificationR617Build48.latest(this))
    }

    private fun collect() {
        // Repeated calls while a collection is running are ignored.
        if (running) return
        running = true
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = "Đang thu thập snapshot local BUILD48…"
            textSize = 15f
            setTextColor(0xFF5F6570.toInt())
        }, ViewGroup.LayoutParams(-1, -1))
        // lifecycleScope cancels this coroutine if the activity is destroyed, so the IO result is
        // then dropped and nothing is rendered.
        lifecycleScope.launch {
            val snapshot = withContext(Dispatchers.IO) {
                YorenOfflineRuntimeCertificationR617Build48.collect(
                    this@YorenOfflineRuntimeCertificationActivityR617Build48,
                    "manual",
                )
            }
            // Cleared before render so the freshly built collect button can start another run.
            running = false
            render(snapshot)
        }
    }

    private fun render(incoming: JSONObject?) {
        report = incoming
        val scroll = ScrollView(this).apply { setBackgroundColor(0xFFF6F7F9.toInt()) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(18), dpToPx(16), dpToPx(34))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height sized to the content.
        scroll.addView(root, ViewGroup.LayoutParams(-1, -2))
        // Padding is only applied when a top value is given.
        fun text(value: String, size: Float, color: Int, bold: Boolean = false, top: Int? = null, bottom: Int = 0) {
            root.addView(TextView(this@YorenOfflineRuntimeCertificationActivityR617Build48).apply {
                text = value
                textSize = size
                setTextColor(color)
                if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
                if (top != null) setPadding(0, top, 0, bottom)
            })
        }
        text("Chứng nhận runtime · BUILD48", 24f, 0xFF1C2027.toInt(), bold = true)
        text(
            "Snapshot này chỉ đọc trạng thái local và không tự tạo giao dịch, không upload, không gọi server. Các bài test reboot/mạng/đổi giờ/clone/soak phải chạy và ghi nhận trên máy thật.",
            13f,
            0xFF5F6570.toInt(),
            top = dpToPx(4),
            bottom = dpToPx(12),
        )
        // optString covers a missing key and the elvis covers a null snapshot, so both end up
        // showing the same placeholder status.
        val status = incoming?.optString("status", "CHƯA CÓ SNAPSHOT")
            ?: "CHƯA CÓ SNAPSHOT"
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(13), dpToPx(12), dpToPx(13), dpToPx(12))
            background = Lk24hNativeDesignSystemB44.rounded(-1, 12f, 0xFFE0E3E8.toInt(), 1, this@YorenOfflineRuntimeCertificationActivityR617Build48)
        }
        card.addView(TextView(this).apply {
            text = status
            textSize = 17f
            setTextColor(0xFFC62828.toInt())
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        if (incoming == null) {
            detail(card, "Hãy thu thập snapshot sau khi cài BUILD48.")
        } else {
            // -1 marks a key that is absent from the snapshot.
            detail(card, "App versionCode=${incoming.optInt("version_code", -1)} · DB schema=${incoming.optInt("db_schema_version", -1)}")
            detail(card, "Authority: ${(incoming.optJSONObject("authority")?.optString("code", "-") ?: "-")}")
            detail(card, "Clock: ${(incoming.optJSONObject("clock")?.optString("state", "-") ?: "-")}")
            detail(card, "Journal safe=${incoming.optJSONObject("journal")?.optBoolean("safe", false)} · pending=${incoming.optJSONObject("journal")?.optInt("pending_local_order_count", 0) ?: 0}")
            detail(card, "Network observed: connected=${incoming.optJSONObject("connectivity")?.optBoolean("connected", false)} · validated=${incoming.optJSONObject("connectivity")?.optBoolean("validated", false)}")
            // Fixed text, not read from the snapshot.
            detail(card, "Server mutation=false · POS upload=false · Driver upload=false")
        }
        root.addView(card, newRowLayoutParams())
        root.addView(Button(this).apply {
            text = "THU SNAPSHOT LOCAL BUILD48"
            isAllCaps = false
            setOnClickListener { collect() }
        }, newRowLayoutParams())
        root.addView(Button(this).apply {
            text = "SAO CHÉP JSON SNAPSHOT"
            isAllCaps = false
            // With no snapshot the button is shown but cannot be pressed.
            isEnabled = incoming != null
            setOnClickListener {
                // Reads the stored field rather than the captured parameter; a null report makes
                // the click do nothing.
                val snapshot = report ?: return@setOnClickListener
                val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // toString(2) pretty-prints the JSON with a two-space indent before it is copied.
                manager.setPrimaryClip(ClipData.newPlainText("YOREN BUILD48", snapshot.toString(2)))
                Toast.makeText(this@YorenOfflineRuntimeCertificationActivityR617Build48, "Đã sao chép snapshot BUILD48", Toast.LENGTH_SHORT).show()
            }
        }, newRowLayoutParams())
        text("Kịch bản cần chạy trên thiết bị thật", 17f, 0xFF1C2027.toInt(), bold = true, top = dpToPx(12), bottom = dpToPx(6))
        // Every scenario is labelled pending whatever the snapshot says, because field results are
        // not part of the local data.
        YorenOfflineRuntimeCertificationPolicyR617Build48.FIELD_SCENARIOS.forEach { scenario ->
            root.addView(TextView(this).apply {
                text = "PENDING_FIELD_EVIDENCE · ${scenario.id}\n${scenario.operatorAction}"
                textSize = 13f
                setTextColor(0xFF5F6570.toInt())
                setPadding(dpToPx(4), dpToPx(5), 0, dpToPx(5))
            })
        }
        // Replaces the previous content view, including the loading label from collect().
        setContentView(scroll)
    }

    private fun detail(parent: LinearLayout, value: String) {
        parent.addView(TextView(this).apply {
            text = value
            textSize = 13.5f
            setTextColor(0xFF5F6570.toInt())
            setPadding(0, dpToPx(2), 0, dpToPx(2))
        })
    }

    private fun newRowLayoutParams() = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(8) }
    /**
     * Converts dp to pixels, truncating; at density 1.5, 13 dp gives 19.5 and becomes 19 px.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
