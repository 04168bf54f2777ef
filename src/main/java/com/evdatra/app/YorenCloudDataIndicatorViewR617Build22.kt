/*
 * Draws a small rounded floating badge with a cloud glyph, a status symbol, a percentage label and
 * a thin progress bar along its bottom edge, all sized in dp through the display density. bind
 * maps a CloudUiStatus onto these views. QUEUED and DOWNLOADING show a down arrow and a
 * determinate or indeterminate bar, and they start a looping animation. Other states stop the
 * animation and show a fixed symbol. The downloading flag lets repeated bind calls reuse the
 * running animation, and detaching from the window cancels it.
 */
package com.evdatra.app

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Chỉ báo tải dữ liệu đám mây Yoren: biểu tượng đám mây, mũi tên trạng thái và thanh tiến trình. */
internal class YorenCloudDataIndicatorViewR617Build22(context: Context) : FrameLayout(context) {
    /**
     * Multiplies dp values into pixels; at density 2.0 the 70 dp minimum width becomes 140 px.
     */
    private val density = resources.displayMetrics.density
    private val cloud = TextView(context)
    private val arrow = TextView(context)
    private val label = TextView(context)
    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private var animator: AnimatorSet? = null
    /**
     * Guards against starting a second AnimatorSet when bind is called again while a download is
     * still shown.
     */
    private var downloading = false

    init {
        isClickable = true
        isFocusable = true
        minimumWidth = (70f * density).toInt()
        minimumHeight = (46f * density).toInt()
        setPadding((10f * density).toInt(), (5f * density).toInt(), (10f * density).toInt(), (5f * density).toInt())
        elevation = 12f * density
        // Nền trắng gần đục, bo góc, viền mờ.
        background = GradientDrawable().apply {
            setColor(0xF7FFFFFF.toInt())
            cornerRadius = 18f * density
            // The stroke is kept at least 1 px wide; at density 0.75 the 0.75 px width truncates
            // to 0 and is raised to 1.
            setStroke((1f * density).toInt().coerceAtLeast(1), 0x22000000)
        }

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        cloud.text = "☁"
        cloud.textSize = 20f
        cloud.gravity = Gravity.CENTER
        cloud.setTextColor(0xFF444444.toInt())
        cloud.setTypeface(cloud.typeface, Typeface.BOLD)

        arrow.text = "↓"
        arrow.textSize = 16f
        arrow.gravity = Gravity.CENTER
        arrow.setTextColor(0xFF444444.toInt())
        // The arrow stays hidden until the first bind gives it a state.
        arrow.visibility = GONE

        label.textSize = 11f
        label.gravity = Gravity.CENTER
        label.setTextColor(0xFF444444.toInt())
        label.setPadding((4f * density).toInt(), 0, 0, 0)

        row.addView(cloud, LinearLayout.LayoutParams((27f * density).toInt(), (28f * density).toInt()))
        row.addView(arrow, LinearLayout.LayoutParams((17f * density).toInt(), (28f * density).toInt()))
        row.addView(label, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (28f * density).toInt()))

        bar.max = 100
        bar.progress = 0
        bar.visibility = GONE

        // The text row is pinned to the top centre at 30 dp tall, and the 4 dp bar fills the width
        // at the bottom.
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, (30f * density).toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, (4f * density).toInt(), Gravity.BOTTOM))
    }

    fun bind(status: UserHistoricalCatchupR617Fix24.CloudUiStatus) {
        // QUEUED is shown the same way as DOWNLOADING, so the animation begins as soon as a
        // request is waiting.
        val active = status.state == "DOWNLOADING" || status.state == "QUEUED"
        if (active) {
            arrow.text = "↓"
            arrow.visibility = VISIBLE
            // A total of zero or less means no known size, so the label shows an ellipsis and the
            // bar is indeterminate. For example, totalExpected 0 gives "…", and 200 with progress
            // 45 gives "45%".
            label.text = if (status.totalExpected <= 0L) "…" else "${status.progress}%"
            bar.visibility = VISIBLE
            bar.isIndeterminate = status.totalExpected <= 0L
            // Progress is only written in determinate mode and is clamped to the bar's 0 to 100
            // range.
            if (!bar.isIndeterminate) bar.progress = status.progress.coerceIn(0, 100)
            startDownloadAnimation()
        } else {
            stopDownloadAnimation()
            // The arrow view stays visible to hold the state symbol; for unknown states its text
            // is blank.
            arrow.visibility = VISIBLE
            bar.visibility = GONE
            bar.isIndeterminate = false
            when (status.state) {
                "READY" -> {
                    arrow.text = "✓"
                    label.text = "100%"
                }
                "ERROR" -> {
                    arrow.text = "!"
                    label.text = ""
                }
                "PAUSED" -> {
                    arrow.text = "Ⅱ"
                    label.text = ""
                }
                else -> {
                    arrow.text = ""
                    label.text = ""
                }
            }
        }
        // The accessibility description is rebuilt from the status title and detail on every bind.
        contentDescription = "Dữ liệu đám mây: ${status.title} ${status.detail}"
    }

    private fun startDownloadAnimation() {
        if (downloading) return
        downloading = true
        val start = AnimatorSet()
        // The arrow moves between -5 dp and +5 dp, reversing direction every 520 ms.
        val down = ObjectAnimator.ofFloat(arrow, View.TRANSLATION_Y, -(5f * density), 5f * density).apply {
            duration = 520L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
        // The arrow fades to 38% opacity and back every 760 ms.
        val blink = ObjectAnimator.ofFloat(arrow, View.ALPHA, 1f, 0.38f, 1f).apply {
            duration = 760L
            repeatCount = ValueAnimator.INFINITE
        }
        // The cloud grows by 6% and shrinks back every 1100 ms, with X and Y in step.
        val scaleX = ObjectAnimator.ofFloat(cloud, View.SCALE_X, 1f, 1.06f, 1f).apply {
            duration = 1100L
            repeatCount = ValueAnimator.INFINITE
        }
        val scaleY = ObjectAnimator.ofFloat(cloud, View.SCALE_Y, 1f, 1.06f, 1f).apply {
            duration = 1100L
            repeatCount = ValueAnimator.INFINITE
        }
        start.playTogether(down, blink, scaleX, scaleY)
        start.start()
        // The reference is kept so stopDownloadAnimation can cancel the running set.
        animator = start
    }

    private fun stopDownloadAnimation() {
        downloading = false
        // Cancelling leaves the views at their mid-animation values, so translation, alpha and
        // scale are reset afterwards.
        animator?.cancel()
        animator = null
        arrow.translationY = 0f
        arrow.alpha = 1f
        cloud.scaleX = 1f
        cloud.scaleY = 1f
    }

    /**
     * The animation is stopped before detaching so the infinite animators do not keep running for
     * a view that is no longer shown.
     */
    override fun onDetachedFromWindow() {
        stopDownloadAnimation()
        super.onDetachedFromWindow()
    }
}
