/*
 * Builds one scrolling screen that shows the A31 certification state and offers buttons to refresh
 * readiness, fetch a grant, record and upload evidence, and reconcile the latest payment. Every
 * action ends by calling render with a result message, and render rebuilds each row from current
 * state. It does not patch individual views. Grant, upload, reconcile and the A26–A30 refresh run
 * in lifecycleScope, with the refresh moved to Dispatchers.IO. The evidence-recording buttons run
 * directly in the click handler. onCreate must assign root before the first render.
 */
package com.evdatra.app

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PosOfflineFinalLiveCertificationActivityR617A31 : ComponentActivity() {
    /**
     * Created lazily, so the client is only built the first time a grant or upload button is
     * pressed.
     */
    private val client by lazy { PosOfflineFinalLiveCertificationClientR617A31(this) }
    /**
     * Assigned in onCreate. Every view helper adds to it, so rendering before onCreate would
     * throw.
     */
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.dp(), 18.dp(), 16.dp(), 30.dp())
        }
        // The root uses width -1 (match parent) and height -2 (wrap content) inside the
        // ScrollView, so a tall list of rows scrolls instead of being clipped.
        setContentView(ScrollView(this).apply { setFillViewport(true); setBackgroundColor(0xFFF6F7F9.toInt()); addView(root, ViewGroup.LayoutParams(-1, -2)) })
        render()
    }

    /**
     * removeAllViews comes first so that repeated renders replace the rows rather than appending
     * duplicates. An empty or blank message adds no row.
     */
    private fun render(message: String = "") {
        root.removeAllViews()
        heading("A31 · Final Live Certification · App 670 · FIX15 Final Freeze")
        text("A31 LIVE1 chỉ là certification scope có TTL. A25 phải tiếp tục INSTALLED_DISARMED; A32 mới có quyền tạo production activation riêng.")
        val artifact = PosOfflineCertificationArtifactIdentityR617A31Live1.current(this)
        // Shows READY when the artifact check passes, otherwise the artifact's own code. The text
        // is green or red according to ok.
        status("PLAY1 release identity", if (artifact.ok) "READY" else artifact.code, artifact.ok)
        // Hash and installer details are shown only for a passing artifact. A blank installer
        // package is displayed as direct/sideload.
        if (artifact.ok) text(
            "Mode: ${artifact.distributionMode}\nBase APK SHA-256: ${artifact.baseApkSha256}\nAPK-set SHA-256: ${artifact.installedApkSetSha256}\nSigning cert SHA-256: ${artifact.signingCertSha256}\nInstaller: ${artifact.installerPackage.ifBlank { "direct/sideload" }}\nSplits: ${artifact.splitCount}\nBinding: A31_PLAY1_DUAL_DISTRIBUTION_V1"
        )
        if (message.isNotBlank()) text(message)
        val gate = PosOfflineFinalLiveCertificationR617A31.safetyGate(this)
        // optBoolean yields false when "ok" is absent, so a gate object without that key renders
        // as not certified.
        status("Certification", if (gate.optBoolean("ok")) "SẴN SÀNG" else "NOT CERTIFIED / DISARMED", gate.optBoolean("ok"))
        status("A30 auto-abort", if (PosOfflineObservabilityR617A30.autoAbortLatched(this)) "LATCHED" else "CLEAR", !PosOfflineObservabilityR617A30.autoAbortLatched(this))
        // Only the first 16 characters of the matrix hash are shown, followed by an ellipsis.
        if (gate.optBoolean("ok")) text("Session: ${gate.optString("session_id")}\nMatrix: ${gate.optString("matrix_hash").take(16)}…\nTối đa ${gate.optInt("max_orders")} đơn certification")
        // Passes true, so this row is always green whatever the pending count is.
        status("Evidence local", "${PosOfflineFinalLiveCertificationR617A31.evidenceSnapshot(this).optInt("pending_count")} đang chờ upload", true)

        button("Làm mới A26→A30 readiness") {
            lifecycleScope.launch {
                // The five refreshes run one after another on the IO dispatcher. render runs after
                // withContext returns, back on lifecycleScope's main dispatcher.
                val msg = withContext(Dispatchers.IO) {
                    val readiness = PosOfflineReadinessR617A26.refresh(this@PosOfflineFinalLiveCertificationActivityR617A31)
                    val failover = PosOfflineFailoverR617A27.refreshPolicy(this@PosOfflineFinalLiveCertificationActivityR617A31)
                    val lifecycle = PosOfflineLifecycleR617A28.refreshPolicy(this@PosOfflineFinalLiveCertificationActivityR617A31)
                    val syncRecovery = PosOfflineSyncRecoveryR617A29.refreshPolicy(this@PosOfflineFinalLiveCertificationActivityR617A31)
                    val observability = PosOfflineObservabilityR617A30.refreshPolicy(this@PosOfflineFinalLiveCertificationActivityR617A31)
                    "A26=${readiness.code} · A27=${failover.code} · A28=${lifecycle.code} · A29=${syncRecovery.code} · A30=${observability.code}"
                }
                render(msg)
            }
        }
        button("Lấy signed A31 grant") {
            // Without a learned POS scope the handler renders a hint and returns before any grant
            // request is made.
            val scope = PosOfflineReadinessR617A26.scope(this) ?: run { render("Chưa học được POS scope từ /pos.php."); return@button }
            lifecycleScope.launch { val r = client.refreshGrant(scope.storeId, scope.salePointId); render(r.message) }
        }
        button("Ghi DEVICE_STATE_SNAPSHOT") {
            // A result containing an "error" key is treated as a failed write. Any other result
            // counts as recorded.
            val e = PosOfflineFinalLiveCertificationR617A31.recordDeviceStateEvidence(this)
            render(if (e.has("error")) "Không ghi evidence: ${e.optString("error")}" else "Đã ghi DEVICE_STATE_SNAPSHOT.")
        }
        text("NETWORK failover/reconnect, crash recovery, reboot revalidation, table conflict và multi-device evidence được ghi tự động từ runtime/server proof; màn này không có nút tự xác nhận các sự kiện đó.")
        button("Xác minh clock tamper từ trạng thái thật") {
            val e = PosOfflineFinalLiveCertificationR617A31.recordClockGuardEvidenceIfObserved(this)
            render(if (e.has("error")) "Chưa có proof clock tamper: ${e.optString("error")}" else "Đã ghi CLOCK_GUARD_VERIFIED từ monotonic clock proof.")
        }
        button("Gửi evidence kế tiếp") {
            lifecycleScope.launch { val r = client.uploadNextEvidence(); render(r.message) }
        }
        button("A31 live replay đã retire trên App 670") {
            render("FIX65_LEGACY_A31_LIVE_REPLAY_DISABLED: chỉ certification FIX48/FIX53 mới được phép dùng exact replay/lost-ACK; A18 không còn mã mạng.")
        }.isEnabled = false
        button("Đối soát payment A31 gần nhất") {
            val scope = PosOfflineReadinessR617A26.scope(this)
            val uuid = latestA31AckedUuid()
            // Both a scope and an acknowledged A31 order UUID are required. Missing either one
            // skips reconciliation.
            if (scope == null || uuid.isBlank()) {
                render("Chưa có POS scope hoặc order A31 đã ACK.")
                return@button
            }
            lifecycleScope.launch {
                val r = PosOfflinePaymentReconciliationClientR617A20(this@PosOfflineFinalLiveCertificationActivityR617A31)
                    .reconcile(scope.storeId, scope.salePointId, uuid)
                render("${r.code}: ${r.message}")
            }
        }
        button("Mở POS Offline certification") { startActivity(Intent(this, PosOfflineOperationalActivityR617A18::class.java)) }
        button("Mở Recovery Center A29") { startActivity(Intent(this, PosOfflineSyncRecoveryActivityR617A29::class.java)) }
        button("Mở Health Center A30") { startActivity(Intent(this, PosOfflineObservabilityActivityR617A30::class.java)) }
        button("Đóng") { finish() }
    }

    // Newest (highest device sequence) order with a trusted, verified A31 server receipt.
    private fun latestA31AckedUuid(): String {
        // Reads at most 500 journal rows. Any exception, or a null list, returns "" and the
        // reconcile button treats that as no order.
        val rows = runCatching { PosOfflineOrderJournalR617A5.list(this, 500) }.getOrNull() ?: return ""
        var bestUuid = ""
        // Starting at -1 lets a qualifying row with device_sequence 0 (also the value when the key
        // is absent) still be chosen.
        var bestSeq = -1L
        for (i in 0 until rows.length()) {
            val r = rows.optJSONObject(i) ?: continue
            if (r.optString("status") == "ACKED_SERVER_RECEIPT_A31" && r.optBoolean("server_ack_trusted") && r.optBoolean("cryptographically_verified")) {
                val seq = r.optLong("device_sequence")
                // Strict > keeps the first row seen on equal sequences. For example, qualifying
                // sequences 3, 7, 7, 5 select the first row with 7.
                if (seq > bestSeq) { bestSeq = seq; bestUuid = r.optString("offline_order_uuid") }
            }
        }
        return bestUuid
    }

    private fun heading(v: String) = root.addView(TextView(this).apply { text = v; textSize = 20f; setTextColor(0xFF1C2027.toInt()); setPadding(0, 8.dp(), 0, 8.dp()) })
    private fun text(v: String) = root.addView(TextView(this).apply { text = v; setTextColor(0xFF5F6570.toInt()); setPadding(0, 4.dp(), 0, 8.dp()) })
    private fun status(label: String, value: String, ok: Boolean) = root.addView(TextView(this).apply { text = "$label: $value"; setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB71C1C.toInt()); setPadding(0, 4.dp(), 0, 4.dp()) })
    /**
     * Returns the Button so a caller can change it afterwards, as the retired replay button does
     * with isEnabled. Each button is full width and 48dp tall with a 6dp top gap.
     */
    private fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; isAllCaps = false; setOnClickListener { action() }; layoutParams = LinearLayout.LayoutParams(-1, 48.dp()).apply { topMargin = 6.dp() }; root.addView(this) }
    /**
     * Multiplies by the screen density and truncates. At density 2.75, 18 becomes 49.5 and then 49
     * px.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
}
