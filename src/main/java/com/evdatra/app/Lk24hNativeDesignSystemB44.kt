/*
 * Supplies the app's View-based styling: ARGB colors, dp sizes, window bar colors, rounded
 * background drawables, and a pass that walks a view tree to restyle buttons, text and progress
 * bars. Lk24hScreenLayoutB44 calls polishTree on each child added to it, so anything placed in
 * that layout is restyled as it is attached. The dp extension converts the dp values to pixels
 * throughout.
 */
package com.evdatra.app

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Layout
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.WindowCompat

/**
 * UNIFIED NATIVE DESIGN SYSTEM B44 FIXED R1
 * Contract: LK24H_UNIFIED_NATIVE_DESIGN_SYSTEM_CONTRACT_V1
 */
object Lk24hNativeDesignSystemB44 {
    const val RELEASE = "LK24H_APP_UNIFIED_NATIVE_DESIGN_SYSTEM_B44_R1_FIXED_R1"
    const val VERSION = "v20260721_app_unified_native_design_system_b44_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_UNIFIED_NATIVE_DESIGN_SYSTEM_CONTRACT_V1"

    /**
     * Each hex literal is larger than Int.MAX_VALUE and so is a Long. toInt() keeps the low 32
     * bits, which gives the signed ARGB Int that Android color setters take. SurfaceRaised reuses
     * Surface.
     */
    object Palette {
        const val Brand = 0xFFC62828.toInt()
        const val BrandStrong = 0xFF991B1B.toInt()
        const val BrandSurface = 0xFFFFF5F5.toInt()
        const val BrandOutline = 0xFFF2B8B5.toInt()

        const val Background = 0xFFF6F7F9.toInt()
        const val Surface = 0xFFFFFFFF.toInt()
        const val SurfaceRaised = Surface
        const val SurfaceMuted = 0xFFF0F2F5.toInt()
        const val Outline = 0xFFE0E3E8.toInt()
        const val Divider = 0xFFE8EAED.toInt()

        const val TextPrimary = 0xFF1C2027.toInt()
        const val TextSecondary = 0xFF5F6570.toInt()
        const val TextTertiary = 0xFF707680.toInt()

        const val Success = 0xFF167945.toInt()
        const val SuccessSurface = 0xFFE8F5E9.toInt()
        const val Warning = 0xFFB16800.toInt()
        const val WarningSurface = 0xFFFFF8E1.toInt()
        const val Danger = 0xFFB71C1C.toInt()
        const val DangerSurface = 0xFFFFEBEE.toInt()
        const val Info = 0xFF2457A7.toInt()
        const val InfoSurface = 0xFFEAF1FF.toInt()
        const val NeutralAction = 0xFF606771.toInt()
    }

    object Metrics {
        const val ScreenHorizontalDp = 16
        const val ScreenTopDp = 18
        const val ScreenBottomDp = 32
        const val TouchTargetDp = 48
        const val CardRadiusDp = 16
        const val ButtonRadiusDp = 12
        const val PillRadiusDp = 999
        const val CardPaddingDp = 14
        const val SectionGapDp = 18
    }

    /**
     * Light status-bar icons are turned off over the BrandStrong bar, and dark navigation icons
     * are turned on over the Surface bar.
     */
    fun applyWindow(activity: Activity) {
        val window = activity.window
        window.statusBarColor = Palette.BrandStrong
        window.navigationBarColor = Palette.Surface
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = true
    }

    fun rounded(
        fill: Int,
        radiusDp: Float,
        stroke: Int = 0,
        strokeDp: Int = 1,
        context: Context? = null,
    ): GradientDrawable = GradientDrawable().apply {
        // With a context, radiusDp 12 at density 3 becomes 36 px. dp() returns an Int, so any
        // fractional pixel is dropped before toFloat.
        setColor(fill)
        // Without a context the values are used as raw pixels.
        cornerRadius = if (context != null) context.dp(radiusDp).toFloat() else radiusDp
        // A stroke color of 0, the default, leaves the drawable with no border, and strokeDp is
        // then never read.
        if (stroke != 0) {
            val width = if (context != null) context.dp(strokeDp.toFloat()) else strokeDp
            setStroke(width, stroke)
        }
    }

    fun polishTree(view: View) {
        // Button is tested before TextView because Button extends TextView and when takes the
        // first matching branch. Buttons therefore get polishButton only, never polishText.
        when (view) {
            is Button -> view.polishButton()
            is TextView -> view.polishText()
            is ProgressBar -> if (view.contentDescription.isNullOrBlank()) {
                view.contentDescription = "Đang xử lý"
            }
        }
        // Children are visited depth-first in index order, so each call restyles the whole
        // subtree.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                polishTree(view.getChildAt(index))
            }
        }
    }

    private fun Button.polishButton() {
        isAllCaps = false
        // TextView's minHeight and View's minimumHeight are separate limits. Both are raised so
        // that neither lets the button fall below the 48 dp touch target.
        minHeight = context.dp(Metrics.TouchTargetDp.toFloat())
        minimumHeight = context.dp(Metrics.TouchTargetDp.toFloat())
        setPadding(
            paddingLeft.coerceAtLeast(context.dp(14f)),
            paddingTop.coerceAtLeast(context.dp(8f)),
            paddingRight.coerceAtLeast(context.dp(14f)),
            paddingBottom.coerceAtLeast(context.dp(8f)),
        )
        // textSize reads in pixels but the setter takes sp, so 13 sp is converted before the
        // comparison. A 12 sp label becomes 13 sp; a 16 sp label is left alone.
        if (textSize < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)) textSize = 13f
        setTypeface(typeface, Typeface.BOLD)
        stateListAnimator = null
    }

    private fun TextView.polishText() {
        includeFontPadding = false
        setLineSpacing(context.dp(1f).toFloat(), 1.03f)
        breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
    }

    /**
     * Adds 0.5 and then truncates, which rounds positive values to the nearest pixel. For example,
     * 14 dp at density 2.625 is 36.75 + 0.5 = 37.25, giving 37.
     */
    fun Context.dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
