/*
 * Builds a single scrolling screen, entirely in code, that shows the offline POS device and lease
 * state and lets the user register the device or request a 120-hour lease. render() reads a
 * snapshot from PosOfflineShadowStoreR617A2 and rebuilds every view from scratch, including the
 * input fields and buttons. The two actions first validate and save the inputs through
 * valuesOrWarn, then runAction calls PosOfflineDeviceLeaseClientR617A2 in lifecycleScope. While
 * the call runs, all buttons are disabled, and after a successful call the whole screen is
 * redrawn.
 */
package com.evdatra.app

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

class PosOfflineDeviceLeaseActivityR617A2 : ComponentActivity() {
    /**
     * Holds the last entered store_id, sale_point_id and display_name. On render these stored
     * values take precedence over the matching snapshot values.
     */
    private val prefs by lazy { getSharedPreferences("yoren_pos_offline_r617a2_ui", MODE_PRIVATE) }
    private val client by lazy { PosOfflineDeviceLeaseClientR617A2(this) }
    /**
     * Collects the buttons created by the current render so setBusy can toggle them. It is cleared
     * at the start of each render because the old buttons are discarded along with their views.
     */
    private val actionButtons = mutableListOf<Button>()
    /**
     * These lateinit views are reassigned on every render(), so the action handlers always read
     * the fields that are currently on screen.
     */
    private lateinit var root: LinearLayout
    private lateinit var storeIdField: EditText
    private lateinit var salePointIdField: EditText
    private lateinit var displayNameField: EditText
    private lateinit var resultText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(0xFFF6F7F9.toInt())
        }
        root = Lk24hScreenLayoutB44(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(18), dp(16), dp(32))
        }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        render()
    }

    /**
     * Removes every child and rebuilds the screen. Text typed into the fields but not yet saved by
     * valuesOrWarn is replaced by the stored or snapshot values when this runs again.
     */
    private fun render() {
        root.removeAllViews()
        actionButtons.clear()
        // Each card reads its flags from this snapshot with defaults. A false or blank value
        // selects the red, not-ok wording and colour.
        val snapshot = PosOfflineShadowStoreR617A2.snapshot(this)

        title("Thiết bị & lease POS Offline")
        subtitle("R617-A2 · SHADOW, chưa cho phép bán hàng ngoại tuyến")
        root.addView(statusCard(
            "Trạng thái an toàn",
            if (snapshot.optBoolean("safe_shadow_state")) "SHADOW · khóa ghi nghiệp vụ" else "Không đạt cấu hình A2",
            snapshot.optBoolean("safe_shadow_state"),
            "Thiết bị SHADOW ON · Lease SHADOW ON · Tạo đơn OFF · Snapshot OFF · Import OFF · Kill switch ON",
        ))

        // The card turns green only when a fingerprint string is present. The detail shows at most
        // its first 24 characters followed by an ellipsis.
        root.addView(statusCard(
            "Khóa thiết bị",
            if (snapshot.optString("device_public_key_fingerprint").isNotBlank()) "Đã có khóa Android Keystore" else "Chưa tạo được khóa",
            snapshot.optString("device_public_key_fingerprint").isNotBlank(),
            "Installation: ${snapshot.optString("installation_id", "—")}\n" +
                "Fingerprint: ${snapshot.optString("device_public_key_fingerprint", "—").take(24)}…\n" +
                "Hardware-backed: ${if (snapshot.optBoolean("device_key_hardware_backed")) "Có" else "Không xác nhận"}",
        ))

        // The deadline is stored in epoch seconds and multiplied by 1000 for Date, so
        // 1_700_000_000 becomes 1_700_000_000_000 ms. A value of 0 or less shows the design note
        // instead of a date.
        val leaseDeadline = snapshot.optLong("offline_deadline_epoch")
        root.addView(statusCard(
            "Lease SHADOW",
            if (snapshot.optBoolean("shadow_lease_verified")) "Đã xác minh chữ ký server" else "Chưa có lease đã xác minh",
            snapshot.optBoolean("shadow_lease_verified"),
            if (leaseDeadline > 0L) {
                "Hạn mô phỏng: ${DateFormat.getDateTimeInstance().format(Date(leaseDeadline * 1000L))}\nLease chỉ kiểm tra chữ ký, không mở thao tác POS offline."
            } else {
                "Hạn tối đa được thiết kế là min(120 giờ, hạn thuê bao)."
            },
        ))

        section("Thông tin đăng ký")
        // The snapshot value is used only when no preference exists yet. numberField leaves the
        // box empty for values of 0 or less, so the hint shows.
        storeIdField = numberField("Store ID", prefs.getLong("store_id", snapshot.optLong("store_id")))
        salePointIdField = numberField("Điểm bán ID", prefs.getLong("sale_point_id", snapshot.optLong("sale_point_id")))
        // The elvis fallback covers a null return from getString and keeps the field text
        // non-null.
        displayNameField = textField("Tên thiết bị", prefs.getString("display_name", "POS Yoren") ?: "POS Yoren")
        root.addView(storeIdField)
        root.addView(salePointIdField)
        root.addView(displayNameField)

        resultText = TextView(this).apply {
            text = "Đăng nhập trong app trước khi thực hiện. Máy chủ sẽ kiểm tra Store, quyền POS, điểm bán và hạn thuê bao."
            textSize = 13f
            setTextColor(0xFF5F6570.toInt())
            setPadding(dp(14), dp(13), dp(14), dp(13))
            background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt())
        }
        root.addView(resultText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })

        // Buttons are added to root in call order, so the numbered actions appear first, under the
        // result text.
        actionButton("1. Đăng ký thiết bị SHADOW") { registerDevice() }
        actionButton("2. Cấp và xác minh lease SHADOW 120 giờ") { requestLease() }
        actionButton("Làm mới trạng thái") { render() }
        actionButton("Quay lại") { finish() }

        section("Giới hạn thiết bị/lease")
        root.addView(infoCard(
            "Lease A2 có chữ ký server và gắn với Store, user, điểm bán, installation ID cùng khóa Keystore của thiết bị. " +
                "Dù lease hợp lệ, app vẫn không tải snapshot, không tạo đơn local, không đồng bộ batch và không thay đổi dữ liệu Store/Driver. " +
                "Ở bản 629, lease đã được chuyển vào kho bảo mật A3 và dùng để neo clock guard; bán hàng offline vẫn chưa được mở."
        ))
    }

    /**
     * A null from valuesOrWarn means a toast was already shown, and no request is sent.
     */
    private fun registerDevice() {
        val values = valuesOrWarn() ?: return
        runAction { client.registerShadowDevice(values.first, values.second, displayNameField.text.toString()) }
    }

    private fun requestLease() {
        val values = valuesOrWarn() ?: return
        // The 120 here is the lease length in hours that the button label promises.
        runAction { client.requestShadowLease(values.first, values.second, 120) }
    }

    /**
     * Disables the buttons before launching, and re-enables them once the action returns or
     * throws. Any Throwable becomes a failed Result with code UNEXPECTED_ERROR and the exception's
     * class name, so the UI never stays busy.
     */
    private fun runAction(action: suspend () -> PosOfflineDeviceLeaseClientR617A2.Result) {
        setBusy(true)
        resultText.text = "Đang xác minh với máy chủ…"
        lifecycleScope.launch {
            val result = try {
                action()
            } catch (error: Throwable) {
                PosOfflineDeviceLeaseClientR617A2.Result(false, "UNEXPECTED_ERROR", "Không hoàn tất được kiểm tra: ${error.javaClass.simpleName}")
            }
            setBusy(false)
            // On success, render() then replaces resultText with a fresh default view, so the
            // green message remains only in the toast. On failure, the red message stays on
            // screen.
            resultText.setTextColor(if (result.ok) 0xFF167945.toInt() else 0xFFB71C1C.toInt())
            resultText.text = result.message
            Toast.makeText(this@PosOfflineDeviceLeaseActivityR617A2, result.message, Toast.LENGTH_LONG).show()
            if (result.ok) render()
        }
    }

    /**
     * Blank or non-numeric input parses to 0. Only the store ID must be positive, while a sale
     * point ID of 0 passes through. For example, an empty store box gives 0, shows the toast and
     * returns null.
     */
    private fun valuesOrWarn(): Pair<Long, Long>? {
        val storeId = storeIdField.text.toString().toLongOrNull() ?: 0L
        val salePointId = salePointIdField.text.toString().toLongOrNull() ?: 0L
        if (storeId <= 0L) {
            Toast.makeText(this, "Vui lòng nhập Store ID hợp lệ.", Toast.LENGTH_LONG).show()
            return null
        }
        // The values are saved before any server call, so they persist even if the request later
        // fails. The display name is trimmed and capped at 120 characters.
        prefs.edit()
            .putLong("store_id", storeId)
            .putLong("sale_point_id", salePointId)
            .putString("display_name", displayNameField.text.toString().trim().take(120))
            .apply()
        return storeId to salePointId
    }

    /**
     * Applies to every button from the current render, including refresh and back, so nothing can
     * be pressed mid-request.
     */
    private fun setBusy(value: Boolean) {
        actionButtons.forEach { it.isEnabled = !value }
    }

    private fun title(value: String) {
        root.addView(TextView(this).apply {
            text = value
            textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF1C2027.toInt())
        })
    }

    private fun subtitle(value: String) {
        root.addView(TextView(this).apply {
            text = value
            textSize = 14f
            setTextColor(0xFF5F6570.toInt())
            setPadding(0, dp(5), 0, dp(14))
        })
    }

    private fun section(value: String) {
        root.addView(TextView(this).apply {
            text = value
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF1C2027.toInt())
            setPadding(0, dp(18), 0, dp(8))
        })
    }

    /**
     * TYPE_CLASS_NUMBER limits the keyboard to digits. Parsing is still checked in valuesOrWarn
     * with toLongOrNull.
     */
    private fun numberField(hintValue: String, initial: Long) = EditText(this).apply {
        hint = hintValue
        inputType = InputType.TYPE_CLASS_NUMBER
        if (initial > 0L) setText(initial.toString())
        setTextColor(0xFF1C2027.toInt())
        setHintTextColor(0xFF707680.toInt())
        background = rounded(0xFFFFFFFF.toInt(), 12f, 0xFFE0E3E8.toInt())
        setPadding(dp(14), 0, dp(14), 0)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { bottomMargin = dp(9) }
    }

    private fun textField(hintValue: String, initial: String) = EditText(this).apply {
        hint = hintValue
        setText(initial)
        setTextColor(0xFF1C2027.toInt())
        setHintTextColor(0xFF707680.toInt())
        background = rounded(0xFFFFFFFF.toInt(), 12f, 0xFFE0E3E8.toInt())
        setPadding(dp(14), 0, dp(14), 0)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { bottomMargin = dp(9) }
    }

    /**
     * Registering each button in actionButtons is what lets setBusy reach it. A button added to
     * root without going through here would stay clickable during requests.
     */
    private fun actionButton(label: String, action: () -> Unit) {
        val button = Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            setTextColor(0xFFFFFFFF.toInt())
            background = rounded(0xFFC62828.toInt(), 12f, 0)
            setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(50),
            ).apply { bottomMargin = dp(9) }
        }
        actionButtons += button
        root.addView(button)
    }

    /**
     * Stacks a bold title, a value line coloured green or red by ok, and a grey detail line inside
     * a rounded, bordered box.
     */
    private fun statusCard(title: String, value: String, ok: Boolean, detail: String): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(13), dp(14), dp(13))
            background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt())
            addView(TextView(this@PosOfflineDeviceLeaseActivityR617A2).apply {
                text = title
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(0xFF1C2027.toInt())
            })
            addView(TextView(this@PosOfflineDeviceLeaseActivityR617A2).apply {
                text = value
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB71C1C.toInt())
                setPadding(0, dp(4), 0, dp(3))
            })
            addView(TextView(this@PosOfflineDeviceLeaseActivityR617A2).apply {
                text = detail
                textSize = 12.5f
                setTextColor(0xFF5F6570.toInt())
            })
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) }
        }

    private fun infoCard(value: String) = TextView(this).apply {
        text = value
        textSize = 13f
        setTextColor(0xFF5F6570.toInt())
        setPadding(dp(14), dp(13), dp(14), dp(13))
        background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt())
    }

    /**
     * Converts dp to pixels by truncating. At density 2.75, dp(16) gives 44.0, which becomes 44,
     * and dp(1) gives 2.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    // A stroke color of 0 means no border.
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // The radius is converted with the same density but kept as a float, without the
        // truncation that dp() applies.
        cornerRadius = radiusDp * resources.displayMetrics.density
        setColor(fill)
        // The border is 1 dp wide, and it is drawn only when a non-zero stroke colour is passed,
        // as the action buttons do not.
        if (stroke != 0) setStroke(dp(1), stroke)
    }
}
