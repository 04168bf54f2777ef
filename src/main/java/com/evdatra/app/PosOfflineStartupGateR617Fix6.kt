/*
 * Decides at app start whether the POS works online, in a degraded state or through the native
 * offline POS, and draws the gate screen for that choice. resolve first checks Android's
 * validated-network flag and probes the server only if that flag is set. It then collects local
 * readiness through inspectLocal, maps the three facts to a Mode, and saves the result under
 * RECORD_LAST_DECISION. inspectLocal turns checks from several offline stores into a list of
 * blocker messages, and the device counts as ready only when that list is empty.
 * buildOfflinePosIntent reuses these checks, writes a session record under RECORD_OFFLINE_SESSION
 * and returns an intent for the operational activity, while the composable and the two formatters
 * display a Decision.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineStartupGateR617Fix6 {
    /**
     * RELEASE and SCHEMA_VERSION are both written into the decision record and the offline-session
     * record.
     */
    const val SCHEMA_VERSION = 1
    const val RELEASE = "YOREN_POS_OFFLINE_FIX6_NATIVE_STARTUP_GATE"

    /**
     * Keys passed to PosOfflineSecureDatabaseR617A3.putSecureJson for the two records this object
     * writes.
     */
    const val RECORD_LAST_DECISION = "fix6.startup.last_decision"
    const val RECORD_OFFLINE_SESSION = "fix6.startup.offline_session"

    /**
     * ONLINE is chosen only when the probe succeeded. The DEGRADED modes mean Android validated
     * the network but the probe failed, and the OFFLINE modes mean Android did not validate it.
     * The READY or NOT_READY suffix follows LocalReadiness.ready.
     */
    enum class Mode { ONLINE, OFFLINE_READY, OFFLINE_NOT_READY, DEGRADED_READY, DEGRADED_NOT_READY }

    /**
     * ready is true exactly when blockers is empty. posBrowseAvailable is computed separately, so
     * it can be true while ready is false, for example when the lease clock has expired but the
     * snapshot is verified and the user ids match. Numeric fields stay 0 when the snapshot or its
     * counts are missing.
     */
    data class LocalReadiness(
        val ready: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val salePointId: Long = 0L,
        val storeName: String = "",
        val productCount: Int = 0,
        val categoryCount: Int = 0,
        val tableCount: Int = 0,
        val generatedAtEpoch: Long = 0L,
        val validUntilEpoch: Long = 0L,
        val remainingSeconds: Long = 0L,
        val pendingOrders: Int = 0,
        val checkoutAuthorized: Boolean = false,
        val posBrowseAvailable: Boolean = false,
        val blockers: List<String> = emptyList()
    )

    /**
     * yorenReachable true implies androidNetworkValidated true, because the probe runs only after
     * validation passes.
     */
    data class Decision(
        val mode: Mode,
        val code: String,
        val androidNetworkValidated: Boolean,
        val yorenReachable: Boolean,
        val local: LocalReadiness
    )

    /**
     * Built on first use. callTimeout of 2500 ms caps the whole call, including connect and read.
     * Redirects are not followed, so a 3xx answer counts directly as reachable.
     */
    private val probeClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(1800, TimeUnit.MILLISECONDS)
            .readTimeout(1800, TimeUnit.MILLISECONDS)
            .writeTimeout(1800, TimeUnit.MILLISECONDS)
            .callTimeout(2500, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Runs on the IO dispatcher because it makes a blocking network call and reads storage. The
     * when branches are checked in order, for example: validated network, probe timed out, local
     * ready gives DEGRADED_READY. Local readiness is inspected even when online, so every Decision
     * carries it.
     */
    suspend fun resolve(context: Context): Decision = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val networkValidated = networkValidated(app)
        // The && short-circuits, so no probe is sent when the network is not validated, which
        // avoids waiting up to the 2.5 s call timeout.
        val reachable = networkValidated && probeYoren()
        val local = inspectLocal(app)
        val decision = when {
            reachable -> Decision(Mode.ONLINE, "FIX6_YOREN_REACHABLE", true, true, local)
            networkValidated && local.ready -> Decision(Mode.DEGRADED_READY, "FIX6_YOREN_UNREACHABLE_LOCAL_READY", true, false, local)
            networkValidated -> Decision(Mode.DEGRADED_NOT_READY, "FIX6_YOREN_UNREACHABLE_LOCAL_NOT_READY", true, false, local)
            local.ready -> Decision(Mode.OFFLINE_READY, "FIX6_NETWORK_OFFLINE_LOCAL_READY", false, false, local)
            else -> Decision(Mode.OFFLINE_NOT_READY, "FIX6_NETWORK_OFFLINE_LOCAL_NOT_READY", false, false, local)
        }
        // storeDecision swallows its own failures, so a storage error never prevents the decision
        // from being returned.
        storeDecision(app, decision)
        decision
    }

    /**
     * Checks never return early, so every problem is reported at once. Calls wrapped in
     * runCatching turn an exception into a blocker or a default value.
     */
    fun inspectLocal(context: Context): LocalReadiness {
        val app = context.applicationContext
        val blockers = ArrayList<String>()
        val db = runCatching { PosOfflineSecureDatabaseR617A3.initialize(app) }.getOrNull()
        // A null result from a thrown exception and a result with ok false both produce this
        // blocker.
        if (db?.ok != true) blockers.add("Kho dữ liệu mã hóa POS chưa sẵn sàng")
        // Only whether descriptor throws matters here; its return value is discarded.
        val keyReady = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.isSuccess
        if (!keyReady) blockers.add("Khóa thiết bị POS chưa sẵn sàng")

        // Falling back to an empty JSONObject lets the optBoolean defaults decide, so a missing
        // "cryptographically_verified" key means the snapshot is untrusted.
        val meta = runCatching { PosOfflineSnapshotStoreR617A5.snapshot(app) }.getOrNull() ?: JSONObject()
        val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
        val profile = PosOfflineOperationalProfileStoreR617A17.payload(app)
        val clock = runCatching { PosOfflineClockGuardR617A3.evaluate(app) }.getOrNull()
        val snapshotTrusted = snapshot != null && meta.optBoolean("cryptographically_verified", false)
        if (!snapshotTrusted) blockers.add("Chưa có signed snapshot POS đã xác minh")
        // "stale" defaults to true, so metadata without that key counts as stale. It is checked
        // only for a trusted snapshot, so an untrusted one produces one blocker, not two.
        if (snapshotTrusted && meta.optBoolean("stale", true)) blockers.add("Signed snapshot POS đã hết hiệu lực hoặc sai lease")
        if (profile == null) blockers.add("Chưa có operational profile POS đã xác minh")

        // All four conditions must hold, and a null clock fails them all. clock is smart-cast
        // after the trusted check, so the later accesses need no null handling.
        val clockReady = clock?.trusted == true && !clock.revalidationRequired && clock.remainingSeconds > 0L && clock.estimatedServerEpoch > 0L
        if (!clockReady) blockers.add("Thời gian/lease cần xác thực lại online")

        val storeId = snapshot?.optLong("store_id", 0L) ?: 0L
        val salePointId = snapshot?.optLong("sale_point_id", 0L) ?: 0L
        val snapshotUserId = snapshot?.optLong("user_id", 0L) ?: 0L
        // Negative ids are clamped to 0 and a failed read yields 0, so both count as no session.
        val localUserId = runCatching { app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L).coerceAtLeast(0L) }.getOrDefault(0L)
        if (localUserId <= 0L) blockers.add("Không có phiên người dùng local hợp lệ")
        // Local id 7 with snapshot id 9 adds this blocker. Local id 0 with snapshot id 9 adds only
        // the missing-session blocker above. A snapshot user id of 0 or less always adds this
        // blocker.
        if (snapshotUserId <= 0L || (localUserId > 0L && snapshotUserId != localUserId)) blockers.add("Người dùng local không khớp signed snapshot")
        if (storeId <= 0L || salePointId <= 0L) blockers.add("")
        // The profile's scope must equal the snapshot's exactly. Without a snapshot both ids are
        // 0, so any profile carrying nonzero ids mismatches.
        if (profile != null && (profile.optLong("store_id", 0L) != storeId || profile.optLong("sale_point_id", 0L) != salePointId)) blockers.add("Operational profile không khớp POS scope")
        // Checked only when clockReady, so the server epoch is positive. For example, valid_until
        // 1000 against server epoch 1200 is expired. A missing valid_until_epoch defaults to 0 and
        // therefore always counts as expired.
        if (profile != null && clockReady && profile.optLong("valid_until_epoch", 0L) < (clock?.estimatedServerEpoch ?: 0L)) blockers.add("Operational profile đã hết hạn")

        // A failure to read the latch is treated as not latched.
        val failBlocked = runCatching { PosOfflineObservabilityR617A30.autoAbortLatched(app) }.getOrDefault(false)
        if (failBlocked) blockers.add("Auto-Abort POS Offline đang khóa")

        val durable = runCatching { PosOfflineDurableUploadQueueR617A19.snapshot(app) }.getOrNull() ?: JSONObject()
        // For example, 2 pending + 1 syncing + 0 expired_not_imported gives 3. This count is
        // reported only and never adds a blocker.
        val pendingOrders = durable.optInt("pending", 0) + durable.optInt("syncing", 0) + durable.optInt("expired_not_imported", 0)
        // Reported only; an unauthorized checkout does not make the device not ready.
        val checkoutAuthorized = runCatching { PosOfflineFailoverR617A27.checkoutAuthorized(app) }.getOrDefault(false)

        val dataset = snapshot?.optJSONObject("dataset")
        val counts = dataset?.optJSONObject("counts")
        // Independent of the blocker list: it ignores the clock, the profile, staleness and the
        // auto-abort latch. It requires a verified snapshot, passing data parity, and matching
        // positive user ids and store id. evaluate is not wrapped here, so an exception from it
        // propagates to the caller.
        val posBrowse = snapshot != null &&
            PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(app) &&
            PosOfflineSnapshotDataParityR617Fix9.evaluate(app).ok &&
            localUserId > 0L &&
            snapshotUserId == localUserId &&
            storeId > 0L
        // Readiness comes only from the blocker list.
        val ready = blockers.isEmpty()
        return LocalReadiness(
            ready = ready,
            code = if (ready) "FIX6_LOCAL_POS_READY" else "FIX6_LOCAL_POS_NOT_READY",
            storeId = storeId,
            salePointId = salePointId,
            storeName = dataset?.optJSONObject("store")?.optString("name").orEmpty(),
            productCount = counts?.optInt("products", 0) ?: 0,
            categoryCount = counts?.optInt("categories", 0) ?: 0,
            tableCount = counts?.optInt("tables", 0) ?: 0,
            generatedAtEpoch = snapshot?.optLong("generated_at_epoch", 0L) ?: 0L,
            validUntilEpoch = snapshot?.optLong("valid_until_epoch", 0L) ?: 0L,
            remainingSeconds = (clock?.remainingSeconds ?: 0L).coerceAtLeast(0L),
            pendingOrders = pendingOrders,
            checkoutAuthorized = checkoutAuthorized,
            posBrowseAvailable = posBrowse,
            blockers = blockers.toList()
        )
    }

    /**
     * Does nothing unless a stored scope with a positive store id exists. The failover policy is
     * refreshed only after the readiness refresh reports completed, and any failure in that policy
     * refresh is ignored.
     */
    suspend fun refreshKnownScope(context: Context) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val scope = PosOfflineReadinessR617A26.scope(app)
        if (scope?.storeId?.let { it > 0L } == true) {
            val result = PosOfflineReadinessR617A26.refresh(app)
            if (result.completed) runCatching { PosOfflineFailoverR617A27.refreshPolicy(app) }
        }
    }

    /**
     * Both observers always receive the URL, because each result is computed before the ||. If
     * either returns true, both schedulers are kicked, then readiness is refreshed and, if that
     * completed, the failover policy too.
     */
    suspend fun prepareFromCommittedPos(context: Context, url: String) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val learned26 = PosOfflineReadinessR617A26.observeOnlinePosUrl(app, url)
        val learned27 = PosOfflineFailoverR617A27.observeOnlinePosUrl(app, url)
        if (learned26 || learned27) {
            PosOfflineReadinessSchedulerR617A26.kick(app)
            PosOfflineFailoverSchedulerR617A27.kick(app)
            val result = PosOfflineReadinessR617A26.refresh(app)
            if (result.completed) runCatching { PosOfflineFailoverR617A27.refreshPolicy(app) }
        }
    }

    /**
     * Any exception from inspectLocal yields false.
     */
    fun canOpenOfflinePosUi(context: Context): Boolean = runCatching { inspectLocal(context.applicationContext).posBrowseAvailable }.getOrDefault(false)

    /**
     * Returns null when browsing is unavailable, no verified payload exists or no positive store
     * id can be found. Otherwise it writes the session record on a best-effort basis, so the
     * intent is still returned if that write fails.
     */
    fun buildOfflinePosIntent(context: Context): Intent? {
        val app = context.applicationContext
        val local = inspectLocal(app)
        if (!canOpenOfflinePosUi(app)) return null
        val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(app) ?: return null
        // Prefers the store id from the local readiness check and falls back to the snapshot's own
        // store_id.
        val storeId = if (local.storeId > 0L) local.storeId else snapshot.optLong("store_id", 0L)
        if (storeId <= 0L) return null
        val onlinePosUrl = AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "" + storeId
        // a27 is null if startOfflineSession throws. In that case the record stores
        // a27_policy_ui_eligible false and the seamless-failover extra is omitted.
        val a27 = runCatching { PosOfflineFailoverR617A27.startOfflineSession(app, onlinePosUrl) }.getOrNull()
        runCatching {
            // Both wall-clock time and elapsedRealtime are recorded. The wall clock can be changed
            // on the device, while elapsedRealtime counts steadily since boot.
            val fence = JSONObject()
                .put("release", RELEASE)
                .put("schema_version", SCHEMA_VERSION)
                .put("mode", "OFFLINE_NATIVE")
                .put("store_id", storeId)
                .put("sale_point_id", local.salePointId)
                .put("entered_wall_ms", System.currentTimeMillis())
                .put("entered_elapsed_ms", SystemClock.elapsedRealtime())
                .put("a27_policy_ui_eligible", a27?.uiEligible == true)
                .put("checkout_authorized", local.checkoutAuthorized)
                .put("ui_only_when_authority_not_ready", !local.ready)
                .put("startup_gate_only", true)
            PosOfflineSecureDatabaseR617A3.putSecureJson(app, RECORD_OFFLINE_SESSION, fence)
        }
        // The intent is built from the caller's context, not from the application context used for
        // the checks.
        return Intent(context, PosOfflineOperationalActivityR617A18::class.java).apply {
            putExtra("fix6_from_startup_gate", true)
            // Set to the inverse of local.ready, so a device that can browse but is not ready gets
            // the flag true.
            putExtra("fix24_read_only_browse", !local.ready)
            putExtra("a27_online_pos_url", onlinePosUrl)
            if (a27?.uiEligible == true) putExtra("a27_seamless_failover", true)
        }
    }

    /**
     * Requires both the INTERNET and VALIDATED capabilities. No active network, missing
     * capabilities or any thrown exception all yield false.
     */
    private fun networkValidated(context: Context): Boolean = runCatching {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return@runCatching false
        val caps = manager.getNetworkCapabilities(network) ?: return@runCatching false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    // Any answer below 500 means the server is reachable.
    private fun probeYoren(): Boolean = runCatching {
        val url = AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/favicon.ico?startup_probe=fix6"
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "image/*,*/*;q=0.1")
            .header("Cache-Control", "no-cache")
            .build()
        // use closes the response. Timeouts, DNS errors and other exceptions fall through to
        // getOrDefault(false), as do 5xx codes.
        probeClient.newCall(request).execute().use { response ->
            response.code in 200..499
        }
    }.getOrDefault(false)

    /**
     * Each blocker is cut to 160 characters. Any exception while building or storing the record is
     * swallowed.
     */
    private fun storeDecision(context: Context, decision: Decision) {
        runCatching {
            val blockers = JSONArray().apply { decision.local.blockers.forEach { put(it.take(160)) } }
            val record = JSONObject()
                .put("release", RELEASE)
                .put("schema_version", SCHEMA_VERSION)
                .put("mode", decision.mode.name)
                .put("code", decision.code)
                .put("android_network_validated", decision.androidNetworkValidated)
                .put("yoren_reachable", decision.yorenReachable)
                .put("local_ready", decision.local.ready)
                .put("store_id", decision.local.storeId)
                .put("sale_point_id", decision.local.salePointId)
                .put("pending_orders", decision.local.pendingOrders)
                .put("checkout_authorized", decision.local.checkoutAuthorized)
                .put("pos_browse_available", decision.local.posBrowseAvailable)
                .put("blockers", blockers)
                .put("checked_wall_ms", System.currentTimeMillis())
                .put("checked_elapsed_ms", SystemClock.elapsedRealtime())
            PosOfflineSecureDatabaseR617A3.putSecureJson(context, RECORD_LAST_DECISION, record)
        }
    }
}


// A null decision means the startup check is still running.
@Composable
fun PosOfflineStartupGateScreenR617Fix6(
    decision: PosOfflineStartupGateR617Fix6.Decision?,
    onContinueOffline: () -> Unit,
    onRetry: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Mivo",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge
            )
            Spacer(Modifier.height(10.dp))
            // Once a decision arrives, either the ready details with a continue button or a
            // not-ready explanation is shown, followed in both cases by the retry button.
            if (decision == null) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text("Đang kiểm tra kết nối Mivo…")
            } else {
                val local = decision.local
                val ready = local.ready
                // Either DEGRADED mode uses the server-unreachable heading; every other mode uses
                // the device-offline heading.
                val degraded = decision.mode == PosOfflineStartupGateR617Fix6.Mode.DEGRADED_READY ||
                        decision.mode == PosOfflineStartupGateR617Fix6.Mode.DEGRADED_NOT_READY
                Text(
                    if (degraded) "Không thể kết nối máy chủ Mivo" else "Thiết bị đang ngoại tuyến",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    if (ready) {
                        "POS Offline đã sẵn sàng trên thiết bị này."
                    } else {
                        "POS Offline chưa đủ điều kiện để sử dụng an toàn."
                    },
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(18.dp))
                if (ready) {
                    // A blank store name falls back to the store id, for example id 12 gives "Cửa
                    // hàng #12".
                    val storeName = local.storeName.ifBlank { "Cửa hàng #" + local.storeId }
                    Text(storeName, fontWeight = FontWeight.SemiBold)
                    Text("${local.productCount} sản phẩm · ${local.categoryCount} danh mục · ${local.tableCount} bàn")
                    // The data date is hidden when the snapshot had no generation time (0).
                    if (local.generatedAtEpoch > 0L) {
                        Text("Dữ liệu: " + formatEpochFix6(local.generatedAtEpoch))
                    }
                    Text("Thời gian Offline còn lại: " + formatRemainingFix6(local.remainingSeconds))
                    Text("Đơn chưa hoàn tất đồng bộ: " + local.pendingOrders)
                    Text(
                        if (local.checkoutAuthorized) {
                            "Quyền checkout Offline: SẴN SÀNG"
                        } else {
                            "Quyền checkout Offline: đang DISARMED theo authority hiện tại"
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(22.dp))
                    Button(
                        onClick = onContinueOffline,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Tiếp tục POS Offline")
                    }
                } else {
                    Text(
                        "Thiết bị này cần kết nối Internet một lần để Mivo chuẩn bị đầy đủ dữ liệu sử dụng Offline.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Thử kết nối lại")
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "Startup Gate chạy trước WebView. Khi offline, app không tải /, /login.php hay /pos.php trước khi bạn chọn.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Shows at most two units. 90061 s gives "1 ngày 1 giờ", 3720 s gives "1 giờ 2 phút", and 30 s
 * rounds minutes 0 up to "1 phút". Zero or negative input gives "0 phút".
 */
private fun formatRemainingFix6(seconds: Long): String {
    if (seconds <= 0L) {
        return "0 phút"
    }
    val days = seconds / 86400L
    val hours = seconds % 86400L / 3600L
    val minutes = seconds % 3600L / 60L
    return when {
        days > 0L -> "$days ngày $hours giờ"
        hours > 0L -> "$hours giờ $minutes phút"
        else -> "${minutes.coerceAtLeast(1L)} phút"
    }
}

/**
 * Converts epoch seconds to milliseconds and formats them with the device's default locale and
 * time zone. Any exception yields "-".
 */
private fun formatEpochFix6(epochSeconds: Long): String {
    return runCatching {
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(1000L * epochSeconds))
    }.getOrDefault("-")
}
