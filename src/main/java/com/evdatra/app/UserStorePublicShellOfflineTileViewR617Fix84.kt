/*
 * Builds a fixed card of four stacked text views (title, badge, detail, banner) that takes no
 * clicks, long clicks or focus, and starts in the unavailable look. bind sets the non-interactive
 * flags again and hands off to blocked. blocked redraws the unavailable look and returns a failed
 * RenderResult carrying the given code. rounded and dp supply the rounded backgrounds and the
 * density scaling used in the layout.
 */
package com.evdatra.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class UserStorePublicShellOfflineTileViewR617Fix84 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * The state defaults to UNAVAILABLE, so a result built with only ok and code, as blocked
     * builds it, reports that state.
     */
    data class RenderResult(
        val ok: Boolean,
        val code: String,
        val state: String = "UNAVAILABLE"
    )

    private val titleView = TextView(context)
    private val badgeView = TextView(context)
    private val detailView = TextView(context)
    private val bannerView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.START
        isClickable = false
        isLongClickable = false
        isFocusable = false
        /**
         * Blocking descendant focus stops the child text views from taking focus even if their own
         * flags change. The container itself stays visible to accessibility services as one node.
         */
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        /**
         * Padding is given in dp and converted through dp(), so 16 becomes 32 px at density 2.0.
         */
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = rounded(Color.WHITE, Color.rgb(227, 231, 238))

        titleView.text = "Cửa hàng công khai"
        titleView.textSize = 17f
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        titleView.setTextColor(Color.rgb(23, 32, 51))
        titleView.isClickable = false
        titleView.isFocusable = false

        badgeView.textSize = 12f
        badgeView.setTypeface(badgeView.typeface, Typeface.BOLD)
        badgeView.setPadding(dp(10), dp(5), dp(10), dp(5))
        badgeView.isClickable = false
        badgeView.isFocusable = false

        detailView.textSize = 13f
        detailView.setTextColor(Color.rgb(91, 100, 116))
        detailView.isClickable = false
        detailView.isFocusable = false

        bannerView.textSize = 13f
        bannerView.setTextColor(Color.rgb(91, 100, 116))
        bannerView.isClickable = false
        bannerView.isFocusable = false

        /**
         * LayoutParams -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the badge wraps its text
         * while the other rows span the full width.
         */
        addView(titleView, LayoutParams(-1, -2))
        addView(badgeView, LayoutParams(-2, -2).apply { topMargin = dp(8) })
        addView(detailView, LayoutParams(-1, -2).apply { topMargin = dp(9) })
        addView(bannerView, LayoutParams(-1, -2).apply { topMargin = dp(6) })
        /**
         * Calling showUnavailable here means a newly created tile shows the unavailable look
         * before any bind.
         */
        showUnavailable()
    }

    // Stays non-interactive and always reports a version mismatch with the unavailable state.
    fun bind(
        userId: Long,
        binding: UserStorePublicShellPresentationBindingR617Fix83.Binding
    ): RenderResult {
        // The flags are set again on each bind, so the tile stays non-interactive even if they
        // were changed after construction.
        isClickable = false
        isLongClickable = false
        isFocusable = false
        return blocked("FIX84_APP_VERSION_MISMATCH")
    }

    private fun render(
        state: String,
        badge: String,
        count: Int,
        ageSec: Long,
        banner: String,
        badgeText: Int,
        badgeBg: Int,
        showCount: Boolean = true
    ): RenderResult {
        titleView.text = "Cửa hàng công khai"
        badgeView.text = badge
        badgeView.setTextColor(badgeText)
        badgeView.background = rounded(badgeBg, badgeBg)
        detailView.visibility = if (showCount) VISIBLE else GONE
        detailView.text =
            if (showCount) "$count cửa hàng · ${ageLabel(ageSec)}" else ""
        bannerView.visibility = VISIBLE
        bannerView.text = banner
        contentDescription = listOf(
            "Cửa hàng công khai",
            badge,
            if (showCount) "$count cửa hàng" else "",
            banner
        ).filter { it.isNotBlank() }.joinToString(". ")
        return RenderResult(ok = true, code = "FIX84_TILE_UI_RENDERED", state = state)
    }

    /**
     * blocked never sets a state, so its result carries the default UNAVAILABLE along with ok
     * false.
     */
    private fun blocked(code: String): RenderResult {
        showUnavailable()
        return RenderResult(ok = false, code = code)
    }

    /**
     * Setting detail and banner to GONE also removes the space they took. The content description
     * is replaced with a fixed summary, so screen readers do not read earlier text.
     */
    private fun showUnavailable() {
        titleView.text = "Cửa hàng công khai"
        badgeView.text = "Không khả dụng"
        badgeView.setTextColor(Color.rgb(102, 112, 133))
        // Fill and stroke use the same colour, so the border blends into the badge background.
        badgeView.background = rounded(Color.rgb(241, 243, 246), Color.rgb(241, 243, 246))
        detailView.visibility = GONE
        bannerView.visibility = GONE
        contentDescription = "Cửa hàng công khai. Không khả dụng."
    }

    private fun ageLabel(ageSec: Long): String = when {
        ageSec < 60L -> "vừa cập nhật"
        ageSec < 3_600L -> "cập nhật ${ageSec / 60L} phút trước"
        ageSec < 86_400L -> "cập nhật ${ageSec / 3_600L} giờ trước"
        else -> "cập nhật ${ageSec / 86_400L} ngày trước"
    }

    /**
     * Each call creates a new drawable, so views never share one mutable background.
     */
    private fun rounded(fill: Int, stroke: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(16).toFloat()
        setColor(fill)
        setStroke(dp(1), stroke)
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5, plus
     * 0.5 gives 8.0, which becomes 8.
     */
    private fun dp(v: Int): Int =
        (v * resources.displayMetrics.density + 0.5f).toInt()
}
