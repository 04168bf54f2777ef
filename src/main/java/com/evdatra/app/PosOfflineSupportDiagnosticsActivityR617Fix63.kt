/*
 * refresh() gathers one result from each diagnostics source on the IO dispatcher and bundles them
 * into a PageData. It wraps that in a runCatching result and passes it to RefreshResultRenderer on
 * the main thread. render() rebuilds the page as status lines, green when ready and amber
 * otherwise, followed by one button per manual step. runStep() runs a step on IO, then passes its
 * value to the step's dialog, or on failure hides the spinner and shows renderError(). The user id
 * is read from shared preferences each time it is needed, not cached.
 */
package com.evdatra.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Support & diagnostics centre (R617-Fix63 to Fix71): the sync health snapshot, automated
// regression, journal shadow migration, advanced model parity, runtime oracle, dual read, cutover
// and recovery state of the local POS data. Each manual run shows its result in a dialog and then
// reloads the page.
class PosOfflineSupportDiagnosticsActivityR617Fix63 : ComponentActivity() {
    /**
     * Holds one result from each source, so a single refresh is delivered and rendered as one
     * unit.
     */
    data class PageData(
        val snapshot: UserPosSupportDiagnosticsCenterR617Fix63.Snapshot,
        val regression: UserPosAutomatedRegressionR617Fix64.Summary,
        val migration: UserPosLosslessJournalShadowMigrationR617Fix66.Summary,
        val advancedModel: UserPosAdvancedModelParityR617Fix67.Summary,
        val runtimeOracle: UserPosCanonicalRuntimeOracleRunnerR617Fix68.Summary,
        val shadowPolicy: UserPosShadowDualReadPolicyR617Fix69.Status,
        val shadowRuntime: UserPosShadowDualReadRuntimeR617Fix69.Summary,
        val cutoverPolicy: UserPosControlledRuntimeCutoverPolicyR617Fix70.Status,
        val recoveryPolicy: UserPosRuntimeRecoveryPolicyR617Fix71.Status,
        val recoveryState: UserPosRuntimeRecoveryR617Fix71.State
    )

    /**
     * Sits above root inside the page layout, so root.removeAllViews() never removes it.
     */
    internal lateinit var progress: ProgressBar
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        progress = ProgressBar(this).apply { isIndeterminate = true; visibility = View.GONE }
        // Only this container is cleared on re-render; the progress bar beside it stays.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(progress)
        page.addView(root)
        scroll.addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        // The first load shows the spinner.
        refresh(true)
    }

    /**
     * Returns 0 when no user id is stored.
     */
    private fun userId(): Long = getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)

    /** Reloads every section off the main thread; [showProgress] shows the spinner meanwhile. */
    internal fun refresh(showProgress: Boolean) {
        if (showProgress) progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Every source is read off the main thread; the launch itself runs on the main thread.
            val result = withContext(Dispatchers.IO) {
                // Any exception, including the failed login check, becomes a failure result
                // instead of crashing.
                runCatching {
                    val app = applicationContext
                    val userId = userId()
                    // A missing or non-positive user id throws IllegalStateException with message
                    // FIX63_LOGIN_REQUIRED.
                    check(userId > 0L) { "FIX63_LOGIN_REQUIRED" }
                    // Store and sale-point ids come from the A5 verified payload; with no payload
                    // both are 0, and 0 is what the three policy status calls receive.
                    val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
                    val storeId = payload?.optLong("store_id") ?: 0L
                    val salePointId = payload?.optLong("sale_point_id") ?: 0L
                    // Arguments are positional and must stay in PageData's declared order. Note
                    // that the runtime oracle uses status(), and the shadow runtime uses latest()
                    // with no arguments.
                    PageData(
                        UserPosSupportDiagnosticsCenterR617Fix63.snapshot(app, userId),
                        UserPosAutomatedRegressionR617Fix64.summary(app, userId),
                        UserPosLosslessJournalShadowMigrationR617Fix66.summary(app, userId),
                        UserPosAdvancedModelParityR617Fix67.summary(app, userId),
                        UserPosCanonicalRuntimeOracleRunnerR617Fix68.status(app, userId),
                        UserPosShadowDualReadPolicyR617Fix69.status(app, userId, storeId, salePointId),
                        UserPosShadowDualReadRuntimeR617Fix69.latest(),
                        UserPosControlledRuntimeCutoverPolicyR617Fix70.status(app, userId, storeId, salePointId),
                        UserPosRuntimeRecoveryPolicyR617Fix71.status(app, userId, storeId, salePointId),
                        UserPosRuntimeRecoveryR617Fix71.status(app, userId)
                    )
                }
            }
            // Back on the main thread, so the renderer may touch views.
            RefreshResultRenderer(this@PosOfflineSupportDiagnosticsActivityR617Fix63, result).render()
        }
    }

    internal fun render(
        snapshot: UserPosSupportDiagnosticsCenterR617Fix63.Snapshot,
        regression: UserPosAutomatedRegressionR617Fix64.Summary,
        migration: UserPosLosslessJournalShadowMigrationR617Fix66.Summary,
        advancedModel: UserPosAdvancedModelParityR617Fix67.Summary,
        runtimeOracle: UserPosCanonicalRuntimeOracleRunnerR617Fix68.Summary,
        shadowPolicy: UserPosShadowDualReadPolicyR617Fix69.Status,
        shadowRuntime: UserPosShadowDualReadRuntimeR617Fix69.Summary,
        cutoverPolicy: UserPosControlledRuntimeCutoverPolicyR617Fix70.Status,
        recoveryPolicy: UserPosRuntimeRecoveryPolicyR617Fix71.Status,
        recoveryState: UserPosRuntimeRecoveryR617Fix71.State
    ) {
        // Clears the previous sections before adding new ones, so repeated refreshes do not stack.
        root.removeAllViews()
        heading("Hỗ trợ & chẩn đoán POS")
        // Shows the overall state and per-state counts; green only when snapshot.ok.
        status("Đồng bộ", "${snapshot.overallState} · chờ ${snapshot.pending} · gửi ${snapshot.sending} · nhận ${snapshot.acked} · xung đột ${snapshot.conflicts}", snapshot.ok)
        status("Kiểm thử tự động", regression.code, regression.policyReady)
        // Shows migrated over source order counts, e.g. 8/10 when 8 of 10 orders exist in the
        // shadow store.
        status("Di chuyển journal", "${migration.code} · ${migration.shadowOrders}/${migration.sourceOrders}", migration.ready)
        status("Mô hình nâng cao", "${advancedModel.code} · ${advancedModel.verifiedParityVersions}", advancedModel.ready)
        status("Runtime oracle", "${runtimeOracle.code} · khớp ${runtimeOracle.exactVersions} · lệch ${runtimeOracle.mismatchVersions}", runtimeOracle.ready)
        status("Đọc song song", "${shadowPolicy.code} · ${shadowRuntime.code}", shadowPolicy.ready)
        status("Chuyển runtime", cutoverPolicy.code, cutoverPolicy.ready)
        // Green only when both the recovery policy and the recovery state are ready.
        status("Khôi phục runtime", "${recoveryPolicy.code} · ${recoveryState.code}", recoveryPolicy.ready && recoveryState.ready)
        // Each step reads userId() when clicked, not when the page was rendered, and none checks
        // that it is positive here.
        button("Tạo snapshot chẩn đoán") { runStep({ UserPosSupportDiagnosticsCenterR617Fix63.sealSnapshot(applicationContext, userId()) }) { showSealResult(it) } }
        button("Chạy kiểm thử tự động") { runStep({ UserPosAutomatedRegressionR617Fix64.runSuite(applicationContext, userId()) }) { RegressionResultDialog(this, it).show() } }
        button("Di chuyển journal sang kho mới") { runStep({ UserPosLosslessJournalShadowMigrationR617Fix66.migrateManual(applicationContext, userId()) }) { ShadowMigrationResultDialog(this, it).show() } }
        button("Dựng mô hình nâng cao") { runStep({ UserPosAdvancedModelParityR617Fix67.buildManual(applicationContext, userId()) }) { AdvancedModelResultDialog(this, it).show() } }
        button("Chạy runtime oracle") { runStep({ UserPosCanonicalRuntimeOracleRunnerR617Fix68.runManual(applicationContext, userId()) }) { RuntimeOracleResultDialog(this, it).show() } }
        // Enable and rollback show the same cutover dialog type.
        button("Bật runtime mới") { runStep({ UserPosControlledRuntimeCutoverR617Fix70.enableManual(applicationContext, userId()) }) { CutoverResultDialog(this, it).show() } }
        button("Quay về runtime cũ") { runStep({ UserPosControlledRuntimeCutoverR617Fix70.rollbackManual(applicationContext, userId()) }) { CutoverResultDialog(this, it).show() } }
        button("Quay lại") { finish() }
    }

    /**
     * Replaces the whole page; retry reloads with the spinner.
     */
    internal fun renderError(message: String) {
        root.removeAllViews()
        heading("Hỗ trợ & chẩn đoán POS")
        status("Lỗi", message, false)
        button("Thử lại") { refresh(true) }
        button("Quay lại") { finish() }
    }

    // Runs a manual step off the main thread, then shows its result dialog on the main thread.
    private fun <T> runStep(work: () -> T, show: (T) -> Unit) {
        // Shown before the coroutine starts, so it appears at once on click.
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Exceptions from work are caught. On success, fold hands the value to show on the
            // main thread; on failure it hides the spinner and renders the error text, or a fixed
            // code if the message is null.
            withContext(Dispatchers.IO) { runCatching(work) }
                .fold(show) { progress.visibility = View.GONE; renderError(it.message ?: "FIX63_SUPPORT_ACTION_FAILED") }
        }
    }

    private fun status(label: String, value: String, ok: Boolean) { root.addView(TextView(this).apply { text = "$label: $value"; textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB16800.toInt()); setPadding(0, dp(3), 0, dp(3)) }) }
    private fun heading(value: String) { root.addView(TextView(this).apply { text = value; textSize = 19f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(14), 0, dp(6)) }) }
    /**
     * Fixed 50dp height, so each label must fit on one line.
     */
    private fun button(value: String, click: () -> Unit): Button = Button(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { bottomMargin = dp(6) }) }
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
