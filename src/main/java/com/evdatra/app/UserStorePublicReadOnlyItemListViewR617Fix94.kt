/*
 * Builds a read-only card for public stores: the constructor adds a fixed stack of title, badge,
 * summary, banner, empty text and list container, then puts the card into the unavailable state.
 * render locks the tree and returns a failed RenderResult through blocked, which calls
 * showUnavailable to clear the list and hide everything except title and badge. itemView and
 * renderHeader build per-store cards and a fresh or stale header from the same helpers, rounded,
 * dp and lock. Text views, the list container and item boxes are set non-clickable and
 * non-focusable, and each container blocks focus for its descendants.
 */
package com.evdatra.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible

class UserStorePublicReadOnlyItemListViewR617Fix94 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * blocked sets only ok and code, so the other fields keep their defaults: state UNAVAILABLE,
     * zero items, empty hashes and every allowed flag false.
     */
    data class RenderResult(
        val ok: Boolean,
        val code: String,
        val state: String = "UNAVAILABLE",
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val webViewAllowed: Boolean = false,
        val networkFetchAllowed: Boolean = false,
        val mediaFetchAllowed: Boolean = false
    )

    /**
     * The six child views are created once and reused. showUnavailable and renderHeader change
     * their text and visibility rather than rebuilding them.
     */
    private val titleView = TextView(context)
    private val badgeView = TextView(context)
    private val summaryView = TextView(context)
    private val bannerView = TextView(context)
    private val listContainer = LinearLayout(context)
    private val emptyView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.START
        isClickable = false
        isLongClickable = false
        isFocusable = false
        /**
         * Blocking descendant focus keeps children from taking focus, so accessibility services
         * reach the card as one node described by its contentDescription.
         */
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = rounded(Color.parseColor("#FFFFFF"), Color.parseColor("#E3E7EE"), 16)

        titleView.text = "Cửa hàng công khai"
        titleView.textSize = 17f
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        titleView.setTextColor(Color.parseColor("#172033"))
        lock(titleView)

        badgeView.textSize = 12f
        badgeView.setTypeface(badgeView.typeface, Typeface.BOLD)
        badgeView.setPadding(dp(10), dp(5), dp(10), dp(5))
        lock(badgeView)

        summaryView.textSize = 13f
        summaryView.setTextColor(Color.parseColor("#5B6474"))
        lock(summaryView)

        bannerView.textSize = 13f
        bannerView.setTextColor(Color.parseColor("#5B6474"))
        lock(bannerView)

        listContainer.orientation = VERTICAL
        listContainer.gravity = Gravity.START
        listContainer.isClickable = false
        listContainer.isLongClickable = false
        listContainer.isFocusable = false
        listContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        emptyView.textSize = 13f
        emptyView.setTextColor(Color.parseColor("#667085"))
        emptyView.text = "Chưa có cửa hàng trong dữ liệu đã lưu."
        lock(emptyView)

        /**
         * Children are added in display order: title, badge, summary, banner, empty text, then the
         * list. The top margins set the spacing in dp.
         */
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            badgeView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            }
        )
        addView(
            summaryView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(9)
            }
        )
        addView(
            bannerView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(6)
            }
        )
        addView(
            emptyView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            }
        )
        addView(
            listContainer,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            }
        )
        /**
         * This runs last, so the view starts out unavailable, with the list empty and hidden.
         */
        showUnavailable()
    }

    // Rendering is always blocked; the view only ever shows the unavailable state.
    @Suppress("UNUSED_PARAMETER")
    fun render(
        userId: Long,
        connectivity: String = "OFFLINE",
        nowWallMs: Long = System.currentTimeMillis()
    ): RenderResult {
        // The arguments are never read, so every call gives the same result. lockTree runs here
        // and again inside showUnavailable through blocked.
        lockTree()
        return blocked("FIX94_APP_VERSION_MISMATCH")
    }

    /**
     * Builds one non-interactive card for a projection item: a bold title, then category and
     * status joined by a middle dot, an optional address, and a line with delivery and rating. The
     * address row is added only when the address is non-null and not blank. The rating falls back
     * to fixed text when ratingLabel is null.
     */
    private fun itemView(
        item: UserStorePublicReadOnlyItemProjectionR617Fix93.Item
    ): View {
        val box = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.START
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = rounded(Color.parseColor("#FAFBFC"), Color.parseColor("#E7EAF0"), 12)
            isClickable = false
            isLongClickable = false
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        box.addView(itemViewText(item.title, 15f, true, Color.parseColor("#172033")), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        box.addView(
            itemViewText("${item.categoryLabel} · ${item.statusLabel}"),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            }
        )
        item.address?.takeIf { it.isNotBlank() }?.let { address ->
            box.addView(
                itemViewText(address),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(4)
                }
            )
        }
        val delivery = if (item.shippingEnabled) "Có giao hàng" else "Không giao hàng"
        val rating = item.ratingLabel ?: "Chưa có đánh giá"
        box.addView(
            itemViewText("$delivery · $rating", 12f, false, Color.parseColor("#667085")),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            }
        )
        // A null address becomes an empty string through orEmpty, and the blank filter then drops
        // it, so no empty segment appears. For example, title A, category B, status C and a null
        // address give "A. B. C. " followed by the delivery and rating texts.
        box.contentDescription = listOf(
            item.title,
            item.categoryLabel,
            item.statusLabel,
            item.address.orEmpty(),
            delivery,
            rating
        ).filter { it.isNotBlank() }.joinToString(". ")
        return box
    }

    /**
     * By default the text is regular weight at 13sp. Each view passes through lock before it is
     * returned.
     */
    private fun itemViewText(
        value: String,
        size: Float = 13f,
        bold: Boolean = false,
        color: Int = Color.parseColor("#3D4656")
    ): TextView {
        return TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
            }
            lock(this)
        }
    }

    /**
     * Only the exact string FRESH selects the first badge text and colours. Any other value,
     * including a lowercase variant, takes the second branch. Summary and banner are made visible
     * again here because showUnavailable hides them.
     */
    private fun renderHeader(state: String, count: Int, banner: String) {
        titleView.text = "Cửa hàng công khai"
        if (state == "FRESH") {
            badgeView.text = "Ngoại tuyến · Dữ liệu mới"
            badgeView.setTextColor(Color.parseColor("#176B3A"))
            badgeView.background = rounded(
                Color.parseColor("#EAF7EF"),
                Color.parseColor("#EAF7EF"),
                10
            )
        } else {
            badgeView.text = "Ngoại tuyến · Dữ liệu cũ"
            badgeView.setTextColor(Color.parseColor("#8A5B00"))
            badgeView.background = rounded(
                Color.parseColor("#FFF5D9"),
                Color.parseColor("#FFF5D9"),
                10
            )
        }
        summaryView.isVisible = true
        summaryView.text = "$count cửa hàng"
        bannerView.isVisible = true
        bannerView.text = banner
    }

    /**
     * showUnavailable runs before the result is built, so the screen matches the failed result
     * that is returned.
     */
    private fun blocked(code: String): RenderResult {
        showUnavailable()
        return RenderResult(
            ok = false,
            code = code
        )
    }

    private fun showUnavailable() {
        // The old item cards are removed before the list is hidden, so stale entries cannot
        // reappear if the container is shown later. The empty message is hidden as well in this
        // state.
        listContainer.removeAllViews()
        listContainer.isVisible = false
        emptyView.isVisible = false
        titleView.text = "Cửa hàng công khai"
        badgeView.text = "Không khả dụng"
        badgeView.setTextColor(Color.parseColor("#667085"))
        badgeView.background = rounded(
            Color.parseColor("#F1F3F6"),
            Color.parseColor("#F1F3F6"),
            10
        )
        summaryView.isVisible = false
        bannerView.isVisible = false
        // Replaces the accessibility text for the whole card, since focus on the children is
        // blocked.
        contentDescription = "Cửa hàng công khai. Không khả dụng."
        lockTree()
    }

    private fun lock(view: TextView) {
        view.isClickable = false
        view.isLongClickable = false
        view.isFocusable = false
    }

    /**
     * This resets the flags only on the root and the list container. Child text views keep the
     * settings that lock gave them when they were created.
     */
    private fun lockTree() {
        isClickable = false
        isLongClickable = false
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        listContainer.isClickable = false
        listContainer.isLongClickable = false
        listContainer.isFocusable = false
    }

    /**
     * The stroke is 1dp wide. The badge calls pass the same colour for fill and stroke, so their
     * border blends into the fill.
     */
    private fun rounded(fill: Int, stroke: Int, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(fill)
            setStroke(dp(1), stroke)
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 10dp at density
     * 1.5 gives 15.0 + 0.5 = 15.5, which becomes 15. And 16dp at density 2.625 gives 42.0 + 0.5 =
     * 42.5, which becomes 42.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
