/*
 * Renders an offline home screen as one vertically scrolling column: a header, a POS readiness
 * card, a card that summarises the order and trip counts held on the device, and buttons for
 * notifications and for retrying the connection. The composable keeps no state of its own apart
 * from the scroll position. Everything it shows comes from its parameters, and every tap is handed
 * back to the caller through the lambda parameters, so navigation and reconnect behaviour are
 * decided by the caller. The POS card shows a loading row while the decision is null and the full
 * details once it is present. formatRemainingBuild24 turns the remaining seconds into a short day,
 * hour or minute label.
 */
package com.evdatra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A null decision means the POS readiness check has not finished. posUiAvailable can still enable
 * the POS button when the local gate reports not ready.
 */
@Composable
internal fun YorenOfflineHomeR617Build24(
    decision: PosOfflineStartupGateR617Fix6.Decision?,
    cloudStatus: UserHistoricalCatchupR617Fix24.CloudUiStatus,
    posUiAvailable: Boolean,
    onOpenPos: () -> Unit,
    onOpenDeviceData: () -> Unit,
    onOpenNotifications: () -> Unit,
    onRetryOnline: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // The background is applied before verticalScroll so the grey fills the whole viewport.
        // The padding comes after it, so it sits inside the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F6F8))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Yoren",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Chế độ ngoại tuyến",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFFC62828)
            )
            Text(
                text = "Không có kết nối tới Yoren. Dữ liệu đã tải trên thiết bị vẫn được giữ và các chức năng local đủ authority vẫn dùng được.",
                style = MaterialTheme.typography.bodyMedium
            )

            // The card switches from the spinner row to the details only when the caller
            // recomposes this screen with a non-null decision.
            if (decision == null) {
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    // Shown while the local POS readiness decision is still being computed
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp
                        )
                        Text("Đang đọc POS Offline local…")
                    }
                }
            } else {
                val local = decision.local
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "POS Offline",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = if (local.ready) "Sẵn sàng trên thiết bị" else "Chưa đủ điều kiện an toàn",
                            color = if (local.ready) Color(0xFF15803D) else Color(0xFFB45309),
                            fontWeight = FontWeight.Medium
                        )
                        // A storeId of zero or less counts as no store loaded, which hides the
                        // name and counts. A blank name falls back to a label built from the id,
                        // so id 12 shows "Cửa hàng #12".
                        if (local.storeId > 0L) {
                            val storeName = local.storeName.ifBlank { "Cửa hàng #${local.storeId}" }
                            Text(storeName)
                            Text(
                                "${local.productCount} sản phẩm · " +
                                    "${local.categoryCount} danh mục · ${local.tableCount} bàn"
                            )
                        }
                        // Zero or negative remaining time hides this line entirely. The formatter
                        // also guards the same case on its own.
                        if (local.remainingSeconds > 0L) {
                            Text(
                                "Thời gian authority còn lại: ${formatRemainingBuild24(local.remainingSeconds)}"
                            )
                        }
                        // Blockers appear only while the gate is not ready. At most the first four
                        // are listed, and any extra entries are not shown or counted.
                        if (!local.ready && local.blockers.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(2.dp))
                            local.blockers.take(4).forEach { blocker ->
                                Text(
                                    "• $blocker",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        // The button is enabled if either flag is true. The label checks ready
                        // first: ready gives the offline label whatever posUiAvailable is. If not
                        // ready but the UI is available, it gives the local read-only label. If
                        // neither holds, the button is disabled and shows the no-data label.
                        Button(
                            onClick = onOpenPos,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = posUiAvailable || local.ready
                        ) {
                            Text(
                                if (local.ready) {
                                    "MỞ POS OFFLINE"
                                } else if (posUiAvailable) {
                                    "MỞ POS LOCAL (CHỈ ĐỌC NẾU GATE CHƯA ĐỦ)"
                                } else {
                                    "POS LOCAL CHƯA CÓ DỮ LIỆU"
                                }
                            )
                        }
                    }
                }
            }

            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Dữ liệu đã tải về máy",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The percent is derived from the totals when the expected total is known.
                    // With 200 expected and 50 downloaded it is 25. With 250 downloaded the count
                    // is capped at 200, giving 100. Integer division truncates, so 1 of 3 gives
                    // 33. With no positive expected total, the value falls back to
                    // cloudStatus.progress.
                    val expectedTotal = cloudStatus.totalExpected
                    val downloadedTotal = cloudStatus.totalDownloaded
                    val percent = if (expectedTotal > 0L) {
                        ((downloadedTotal.coerceAtMost(expectedTotal) * 100L) / expectedTotal).toInt()
                    } else {
                        cloudStatus.progress
                    }
                    // The shown denominator is raised to at least the downloaded count, so a count
                    // above its expected value never appears. For example, 7 downloaded against 5
                    // expected shows as 7/7.
                    Text(
                        "Đơn hàng: ${cloudStatus.ordersDownloaded}/" +
                            "${cloudStatus.ordersExpected.coerceAtLeast(cloudStatus.ordersDownloaded)}"
                    )
                    Text(
                        "Cuốc xe: ${cloudStatus.tripsDownloaded}/" +
                            "${cloudStatus.tripsExpected.coerceAtLeast(cloudStatus.tripsDownloaded)}"
                    )
                    // Without a positive expected total, a reading message is shown in place of a
                    // percentage.
                    Text(
                        if (expectedTotal > 0L) "Mức dữ liệu local: $percent%" else "Dữ liệu local đang được đọc từ thiết bị",
                        style = MaterialTheme.typography.bodySmall
                    )
                    OutlinedButton(
                        onClick = onOpenDeviceData,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("XEM DỮ LIỆU ĐÃ TẢI")
                    }
                }
            }

            // The notifications and retry buttons only forward to the caller's callbacks. Nothing
            // here changes state or checks connectivity.
            OutlinedButton(
                onClick = onOpenNotifications,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("DANH SÁCH THÔNG BÁO")
            }
            Button(
                onClick = onRetryOnline,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("THỬ KẾT NỐI LẠI")
            }

            Text(
                text = "Các trang web chưa có local adapter vẫn cần Internet. BUILD24 ưu tiên khôi phục POS Offline và dữ liệu local trước; authority ghi production vẫn giữ nguyên FIX48/FIX53.",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray
            )
        }
    }
}

/**
 * Only the two largest units are kept. 90,061 seconds gives 1 day and 1 hour, and the minutes are
 * dropped. 3,700 seconds gives 1 hour 1 minute. 59 seconds has 0 whole minutes, which is raised to
 * 1, so a remaining time under a minute never reads as zero.
 */
private fun formatRemainingBuild24(seconds: Long): String {
    // Zero or negative input returns the zero-minute label early, before the divisions.
    if (seconds <= 0L) return "0 phút"
    val days = seconds / 86_400L
    val hours = (seconds % 86_400L) / 3_600L
    // Taking the remainder by 3,600 keeps only the seconds within the current hour, so the minutes
    // stay between 0 and 59.
    val minutes = (seconds % 3_600L) / 60L
    return when {
        days > 0L -> "$days ngày $hours giờ"
        hours > 0L -> "$hours giờ $minutes phút"
        else -> "${minutes.coerceAtLeast(1L)} phút"
    }
}
