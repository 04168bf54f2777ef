package com.evdatra.app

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
            // While the check runs, only the spinner is shown, with neither button, so the user
            // cannot choose before a decision exists.
            if (decision == null) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text("Đang kiểm tra kết nối Mivo…")
            } else {
                val local = decision.local
                val ready = local.ready
                // Only the two DEGRADED modes get the server-unreachable title. Every other mode
                // is shown as device offline.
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
                    // A blank store name falls back to the store id.
                    val storeName = local.storeName.ifBlank { "Cửa hàng #" + local.storeId }
                    Text(storeName, fontWeight = FontWeight.SemiBold)
                    Text("${local.productCount} sản phẩm · ${local.categoryCount} danh mục · ${local.tableCount} bàn")
                    // A zero or negative timestamp is hidden instead of being formatted as the
                    // epoch start.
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
                // Retry is offered whether or not local data is ready. Continue appears only when
                // it is.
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
 * Negative or zero seconds show as "0 phút", so an expired offline window never renders a negative
 * duration.
 */
private fun formatRemainingFix6(seconds: Long): String {
    if (seconds <= 0L) {
        return "0 phút"
    }
    // 93784 s gives 1 day, 2 h, 3 min. Once days > 0, minutes are dropped, so this shows "1 ngày 2
    // giờ".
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
 * The input is in seconds and is scaled by 1000 for Date. If formatting throws, "-" is shown
 * instead of crashing the screen.
 */
private fun formatEpochFix6(epochSeconds: Long): String {
    return runCatching {
        // A new SimpleDateFormat is created on each call rather than shared.
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(1000L * epochSeconds))
    }.getOrDefault("-")
}
