/*
 * Builds the offline POS foundation status screen in code and lets the user share a JSON receipt
 * of it. onCreate wraps a vertical root column in a ScrollView, then render clears root and
 * rebuilds every card from a fresh store snapshot, so calling render again never duplicates views.
 * The section and actionButton helpers append to root directly, while statusCard and infoCard
 * return views that render appends, so all of them need root assigned in onCreate first.
 * shareReceipt asks the store to write the receipt file and hands it to other apps through a
 * FileProvider content URI.
 */
package com.evdatra.app

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider

class PosOfflineFoundationActivityR617A1 : ComponentActivity() {
    /**
     * Assigned in onCreate before the first render; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply {
            // Stretches the column to the full screen height when the content is shorter than the
            // screen.
            isFillViewport = true
            setBackgroundColor(0xFFF6F7F9.toInt())
        }
        root = Lk24hScreenLayoutB44(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(18), dp(16), dp(32))
        }
        // A WRAP_CONTENT height lets the column grow past the screen, which is what gives the
        // ScrollView something to scroll.
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        render()
    }

    private fun render() {
        // Clearing first keeps render repeatable, because every card below is appended again.
        root.removeAllViews()
        val snapshot = PosOfflineFoundationStoreR617A1.snapshot(this)
        root.addView(TextView(this).apply {
            text = "Nền POS Offline"
            textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF1C2027.toInt())
        })
        root.addView(TextView(this).apply {
            text = "R617-A1 · hợp đồng và schema an toàn"
            textSize = 14f
            setTextColor(0xFF5F6570.toInt())
            setPadding(0, dp(5), 0, dp(14))
        })
        // Both the headline text and its green or red colour come from fail_closed; optBoolean
        // falls back to false when the key is missing, so an absent flag shows the unsafe message
        // in red.
        root.addView(statusCard("Trạng thái", if (snapshot.optBoolean("fail_closed", false)) "OFF · đã khóa an toàn" else "Không đạt trạng thái an toàn", snapshot.optBoolean("fail_closed", false), "Cấp thiết bị OFF · Cấp lease OFF · Snapshot OFF · Import OFF · Kill switch ON"))
        root.addView(infoCard("A1 chỉ thiết lập hợp đồng giữa app và máy chủ. App chưa tải dữ liệu POS, chưa tạo đơn local và chưa đồng bộ đơn offline. POS online hiện tại vẫn hoạt động bình thường khi gói cửa hàng còn hiệu lực."))
        // The 120-hour figure is literal text here, separate from MAX_OFFLINE_HOURS in the
        // contract.
        root.addView(statusCard("Giới hạn thiết kế", "Tối đa 120 giờ", true, "Hạn thực tế ở các chặng sau luôn là thời điểm sớm hơn giữa 120 giờ và hạn thuê bao cửa hàng."))
        root.addView(statusCard("Bảo vệ dữ liệu", "Không ghi dữ liệu nghiệp vụ ở A1", true, "Không chứa tài khoản, device ID, Android ID, push token hoặc nội dung đơn hàng trong receipt A1."))
        section("Các chặng tiếp theo")
        root.addView(infoCard("A2: đăng ký thiết bị và lease có chữ ký.\nA3: DB mã hóa, Keystore và clock guard.\nA4: snapshot và giao diện chỉ đọc khi mất mạng.\nA5 trở đi: đơn tiền mặt local, import shadow rồi canary thật."))
        section("Thao tác")
        actionButton("Chia sẻ receipt R617-A1") { shareReceipt() }
        actionButton("Quay lại Tình trạng ứng dụng") { finish() }
    }

    private fun shareReceipt() {
        // Any exception from writing the file, building the URI or starting the chooser becomes a
        // toast naming the exception class, so the screen stays open.
        runCatching {
            val file = PosOfflineFoundationStoreR617A1.writeReceipt(this)
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the cache subfolder; otherwise getUriForFile throws IllegalArgumentException, which
            // lands in onFailure.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_SUBJECT, "Yoren POS Offline R617-A1 foundation receipt")
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Chia sẻ receipt R617-A1"))
        }.onFailure {
            Toast.makeText(this, "Không tạo được receipt: ${it.javaClass.simpleName}", Toast.LENGTH_LONG).show()
        }
    }

    private fun section(title: String) {
        root.addView(TextView(this).apply {
            text = title
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF1C2027.toInt())
            setPadding(0, dp(18), 0, dp(8))
        })
    }

    /**
     * ok only picks the colour of the value line: green when true, red when false.
     */
    private fun statusCard(title: String, value: String, ok: Boolean, detail: String): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(13), dp(14), dp(13))
            background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt())
            addView(TextView(context).apply { text = title; textSize = 14f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) })
            addView(TextView(context).apply { text = value; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB71C1C.toInt()); setPadding(0, dp(4), 0, dp(3)) })
            addView(TextView(context).apply { text = detail; textSize = 12.5f; setTextColor(0xFF5F6570.toInt()) })
            // Setting layoutParams here means the parent's addView uses them, giving every card
            // full width and the same bottom gap.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) }
        }
    }

    private fun infoCard(value: String): View = TextView(this).apply {
        text = value
        textSize = 13f
        setTextColor(0xFF5F6570.toInt())
        setPadding(dp(14), dp(13), dp(14), dp(13))
        background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt())
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) }
    }

    private fun actionButton(label: String, action: () -> Unit) {
        root.addView(Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            setTextColor(0xFFFFFFFF.toInt())
            // A stroke of 0 makes rounded skip the border entirely.
            background = rounded(0xFFC62828.toInt(), 12f, 0)
            setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(9) }
        })
    }

    /**
     * Converts dp to pixels and truncates toward zero; at density 2.625, dp(16) gives 42.0 and
     * dp(18) gives 47.25, which becomes 47.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // The radius keeps its fraction rather than going through dp: 14f at density 2.0 gives
        // 28.0 pixels.
        cornerRadius = radiusDp * resources.displayMetrics.density
        setColor(fill)
        // A stroke colour of 0 is read as "no border", so a fully transparent stroke cannot be
        // requested.
        if (stroke != 0) setStroke(dp(1), stroke)
    }
}
