/*
 * Shows the offline authority state as a scrollable screen. onCreate styles the window, then
 * render asks YorenOfflineAuthorityR617Build47.evaluate for a state and lays out a title, a card
 * of its fields and a refresh button. Each render builds a new root and replaces the whole content
 * view, so a refresh re-evaluates and redraws from scratch instead of updating views in place.
 */
package com.evdatra.app

import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

class YorenOfflineAuthorityActivityR617Build47 : ComponentActivity() {
    /**
     * Reassigned on every render; title and body append to whichever root is current, so they only
     * work after render has created it.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        render()
    }

    private fun render() {
        // Evaluated once per render; the screen shows this snapshot until the button is pressed.
        val state = YorenOfflineAuthorityR617Build47.evaluate(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(18), dp(16), dp(34))
        }
        val scroll = ScrollView(this).apply { setBackgroundColor(-591879); addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        // Setting the content view before rows are added replaces any tree left by a previous
        // render.
        setContentView(scroll)

        title("Authority ngoại tuyến · BUILD47")
        body("Tối đa 5 ngày (120 giờ). Wall clock/timezone không phải authority; reboot không được kéo dài deadline. Hết hạn chỉ giữ read-only history/device data.")
        val card = card()
        heading(card, if (state.businessWriteAllowed) "OFFLINE WRITE READY" else "READ-ONLY / REVALIDATION")
        detail(card, state.code)
        detail(card, "Clock: ${state.clockState}")
        detail(card, "Continuity: ${state.continuityCode}")
        // Splits the remaining seconds into whole hours and leftover minutes, dropping seconds;
        // e.g. 93,780 s gives 26h 3m.
        detail(card, "Còn lại: ${state.remainingSeconds / 3_600L}h ${(state.remainingSeconds % 3_600L) / 60L}m")
        detail(card, "Business write: ${state.businessWriteAllowed}")
        detail(card, "Read-only history/device data: ${state.readOnlyAllowed}")
        detail(card, "Fresh online lease required: ${state.freshOnlineLeaseRequired}")
        detail(card, "WALL_CLOCK_CAN_EXTEND=false · REBOOT_CAN_EXTEND=false")
        detail(card, "POS_AUTO_UPLOAD=false · DRIVER_AUTO_UPLOAD=false · SERVER_MUTATION=false")
        // The card is attached only after all its rows, at full width with lp's 10 dp bottom
        // margin.
        root.addView(card, lp())
        // Clicking calls render, which rebuilds the screen and discards this button along with the
        // old root.
        root.addView(Button(this).apply { text = "LÀM MỚI TRẠNG THÁI"; isAllCaps = false; setOnClickListener { render() } }, lp())
        body("BUILD47 không tự cấp lease và không tự upload dữ liệu. Nếu expired/reboot/revalidation required, hãy kết nối Online để lấy authority mới từ server.")
    }

    private fun card() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(13), dp(12), dp(13), dp(12)); background = Lk24hNativeDesignSystemB44.rounded(-1, 12f, -2038808, 1, this@YorenOfflineAuthorityActivityR617Build47) }
    private fun title(text: String) { root.addView(TextView(this).apply { this.text = text; textSize = 24f; setTypeface(typeface, Typeface.BOLD); setTextColor(-14933977) }) }
    private fun body(text: String) { root.addView(TextView(this).apply { this.text = text; textSize = 13f; setTextColor(-10525328); setPadding(0, dp(4), 0, dp(12)) }) }
    private fun heading(parent: LinearLayout, text: String) { parent.addView(TextView(this).apply { this.text = text; textSize = 17f; setTypeface(typeface, Typeface.BOLD); setTextColor(-3790808); setPadding(0, dp(2), 0, dp(5)) }) }
    private fun detail(parent: LinearLayout, text: String) { parent.addView(TextView(this).apply { this.text = text; textSize = 13.5f; setTextColor(-10525328); setPadding(0, dp(2), 0, dp(2)) }) }
    private fun lp() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) }
    /**
     * Converts dp to pixels by display density, truncating; e.g. 18 dp at density 2.75 is 49.5,
     * giving 49 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
