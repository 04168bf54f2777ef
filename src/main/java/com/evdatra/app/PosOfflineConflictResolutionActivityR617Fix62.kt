/*
 * Lists offline-order conflicts for the signed-in user from a snapshot of the conflict center, and
 * lets a manager save a draft action with a note for a case. onCreate builds the scroll container
 * and root once. render rebuilds everything inside root from a fresh snapshot. recordDraft calls
 * render again after saving, so the list and the status line show the outcome. The message field
 * carries the last save result across these re-renders.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

// Conflict Resolution Center (R617-Fix62): offline orders the server could not accept as they are,
// and a manager's resolution draft for each. Drafts are recorded locally; nothing is applied to
// the server from here.
class PosOfflineConflictResolutionActivityR617Fix62 : ComponentActivity() {
    private lateinit var root: LinearLayout
    /**
     * Holds the last save outcome, shown at the top on the next render; when blank, nothing is
     * shown.
     */
    private var message = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        render()
    }

    /**
     * Reads the id from shared preferences, giving 0 when the key is absent, which render treats
     * as signed out.
     */
    private fun userId(): Long = getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)

    private fun render() {
        // Clearing first lets render run repeatedly without duplicating views.
        root.removeAllViews()
        heading("Xử lý xung đột đơn offline")
        if (message.isNotBlank()) text(message, true)
        val userId = userId()
        // Without a user, only a notice and a back button are drawn, and the snapshot is never
        // read.
        if (userId <= 0L) { text("Cần đăng nhập để xem xung đột.", true); button("Quay lại") { finish() }; return }
        val snapshot = UserPosConflictResolutionCenterR617Fix62.snapshot(this, userId)
        status("Chính sách", if (snapshot.policyReady) "ĐÃ XÁC MINH" else snapshot.code, snapshot.policyReady)
        if (snapshot.cases.isEmpty()) text("Không có xung đột cần xử lý.", false)
        snapshot.cases.forEach { case ->
            text("${case.offlineOrderCode} · ${case.conflictLabel} · ${case.syncState}" + (case.currentDraft?.let { "\nNháp: ${it.optString("action")}" } ?: ""), true)
            // Action buttons appear only when the snapshot allows manager drafts; otherwise cases
            // are listed read-only.
            if (snapshot.canRecordManagerDraft) case.actions.forEach { action ->
                button("${case.offlineOrderCode}: $action") { recordDraft(userId, case, action) }
            }
        }
        button("Quay lại") { finish() }
    }

    private fun recordDraft(userId: Long, case: UserPosConflictResolutionCenterR617Fix62.ConflictCase, action: String) {
        val note = EditText(this).apply { hint = "Ghi chú của quản lý" }
        // The draft is recorded only from the positive button, with the case's operation uuid and
        // fingerprint; cancelling changes nothing.
        AlertDialog.Builder(this).setTitle(action).setView(note).setNegativeButton("Hủy", null).setPositiveButton("Lưu nháp") { _, _ ->
            val result = UserPosConflictResolutionCenterR617Fix62.recordDraft(this, userId, case.operationUuid, case.fingerprint, action, note.text.toString())
            message = if (result.ok) "Đã lưu nháp xử lý · ${result.code}" else "Không lưu được: ${result.code}"
            render()
        }.show()
    }

    private fun status(label: String, value: String, ok: Boolean) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB16800.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    private fun text(value: String, warning: Boolean) { root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(if (warning) 0xFFB16800.toInt() else 0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(6)) }) }
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(6) }) }
    /**
     * Converts dp to pixels by screen density and truncates, e.g. 16 dp at density 2.75 gives 44
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
