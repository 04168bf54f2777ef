/*
 * Shows a status line above the offline tile host and keeps the host hidden unless saved instance
 * state restores successfully. onCreate builds the host, then the FIX86 lifecycle and the FIX88
 * restore helper around it. It forces the unavailable state before any restore. lastUserId and
 * lastBinding hold what onSaveInstanceState passes to the capture helper, and the clear and fail
 * paths reset them. Bind requests fail closed, which unmounts and hides the host.
 */
package com.evdatra.app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * FIX87 — Internal offline tile preview.
 *
 * Shows a status line above the offline tile host and restores the last
 * preview state through FIX88.
 */
class UserStorePublicOfflineTileInternalPreviewActivityR617Fix87 : Activity() {

    private lateinit var host: UserStorePublicOfflineTileHostR617Fix85
    private lateinit var lifecycle: UserStorePublicOfflineTileHostLifecycleR617Fix86
    private lateinit var stateRestore: UserStorePublicInternalPreviewStateRestoreR617Fix88
    private lateinit var status: TextView
    /**
     * Zero means no user; state is captured on save only when this is positive and lastBinding is
     * set.
     */
    private var lastUserId: Long = 0L
    private var lastBinding: UserStorePublicShellPresentationBindingR617Fix83.Binding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        host = UserStorePublicOfflineTileHostR617Fix85(this)
        lifecycle = UserStorePublicOfflineTileHostLifecycleR617Fix86(applicationContext, host)
        stateRestore = UserStorePublicInternalPreviewStateRestoreR617Fix88(applicationContext, host, lifecycle)
        status = TextView(this).apply {
            text = "Bản xem trước nội bộ chưa khả dụng"
            textSize = 14f
            setTextColor(Color.parseColor("#667085"))
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = false
            isLongClickable = false
            isFocusable = false
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = false
            isLongClickable = false
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setPadding(dp(16), dp(24), dp(16), dp(24))
        }
        root.addView(status, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        val tileParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(12) }
        root.addView(host, tileParams)
        host.visibility = View.GONE
        setContentView(root)
        // Forcing the unavailable state first means a fresh start, or a failed restore, leaves the
        // host hidden with the default text.
        forceUnavailable()
        if (savedInstanceState != null) {
            val restored = stateRestore.restore(savedInstanceState)
            // The host is shown only for a successful restore that carries a binding, and the
            // restored state string picks the status text through applyStatus.
            if (restored.ok && restored.binding != null) {
                lastUserId = restored.userId
                lastBinding = restored.binding
                host.visibility = View.VISIBLE
                applyStatus(restored.state)
            } else {
                forceUnavailable()
            }
        }
    }

    internal fun bindInternalPreview(
        userId: Long,
        binding: UserStorePublicShellPresentationBindingR617Fix83.Binding,
        expectedGeneration: Long
    ): PreviewResult {
        // Binding is always refused in this build.
        return failClosed("FIX87_APP_VERSION_MISMATCH")
    }

    internal fun clearInternalPreview(expectedGeneration: Long): PreviewResult {
        val snapshot = lifecycle.snapshot()
        // When the lifecycle already reports UNMOUNTED, no unmount is attempted and the result is
        // ok with the snapshot's generation.
        if (snapshot.state == UserStorePublicOfflineTileHostLifecycleR617Fix86.State.UNMOUNTED) {
            forceUnavailable()
            return PreviewResult(true, "FIX87_INTERNAL_PREVIEW_ALREADY_CLEAR", "UNMOUNTED", snapshot.generation)
        }
        val unmount = lifecycle.unmount(expectedGeneration)
        lastUserId = 0L
        lastBinding = null
        forceUnavailable()
        // A failed unmount keeps the FIX86 code behind a prefix: a code X becomes "FIX87_FIX86_X".
        // The preview is reset to unavailable whether or not the unmount succeeded.
        return PreviewResult(unmount.ok, if (unmount.ok) "FIX87_INTERNAL_PREVIEW_CLEARED" else "FIX87_FIX86_${unmount.code}", "UNMOUNTED", unmount.generation)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val b = lastBinding
        // The isInitialized check lets this run even when onCreate has not assigned the restore
        // helper. If capture returns null, nothing is stored under the key.
        if (::stateRestore.isInitialized && lastUserId > 0L && b != null) {
            stateRestore.capture(lastUserId, b)?.let {
                outState.putBundle("fix88_store_public_internal_preview_state", it)
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        runCatching { host.unmount() }
        super.onDestroy()
    }

    private fun failClosed(code: String): PreviewResult {
        // Unmount errors are swallowed so the fields and views are still reset.
        runCatching { host.unmount() }
        lastUserId = 0L
        lastBinding = null
        forceUnavailable()
        // A throwing snapshot yields generation 0 instead of propagating.
        val g = runCatching { lifecycle.snapshot().generation }.getOrDefault(0L)
        return PreviewResult(false, code, "UNMOUNTED", g)
    }

    private fun applyStatus(state: String) {
        // Any state other than FRESH, STALE or EXPIRED falls back to the unavailable text.
        status.text = when (state) {
            "FRESH" -> "Bản xem trước nội bộ · Dữ liệu mới"
            "STALE" -> "Bản xem trước nội bộ · Dữ liệu cũ"
            "EXPIRED" -> "Bản xem trước nội bộ · Dữ liệu hết hạn"
            else -> "Bản xem trước nội bộ chưa khả dụng"
        }
    }

    private fun forceUnavailable() {
        // The isInitialized checks let this be called at any point, whether or not onCreate has
        // assigned these views.
        if (::host.isInitialized) host.visibility = View.GONE
        if (::status.isInitialized) status.text = "Bản xem trước nội bộ chưa khả dụng"
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(16) gives 16 × 2.75 + 0.5 = 44.5, truncated
     * to 44.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    data class PreviewResult(
        val ok: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val generation: Long = 0L
    )
}
