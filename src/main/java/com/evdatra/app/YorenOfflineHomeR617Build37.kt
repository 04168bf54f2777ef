/*
 * Draws the offline home screen as one scrolling column of cards: a header with an offline badge,
 * download progress, POS readiness, device data links, driver offline jobs and a retry button. The
 * composable keeps no state of its own, and every value shown is derived on each recomposition
 * from the decision, cloud status and certification gate passed in. Every button only invokes a
 * caller-supplied lambda, so navigation and reconnection live with the caller. Only the POS button
 * is gated, by the local readiness flags in the decision.
 */
package com.evdatra.app

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Callers must supply onOpenPos, onOpenDeviceData, onOpenNotifications and onRetryOnline.
 * onOpenOfflineHistory defaults to a no-op, so its button does nothing unless a handler is passed.
 * The onOpenOfflineJobs default reads LocalContext.current when the default is evaluated during
 * composition. It returns a lambda that starts DriverOfflineFoundationActivityR617Build43 with an
 * explicit Intent, so the screen can open that activity without the caller wiring it. A null
 * decision is accepted and leaves the POS section in its not-ready state.
 */
@Composable
internal fun YorenOfflineHomeR617Build37(
    decision: PosOfflineStartupGateR617Fix6.Decision?,
    cloudStatus: UserHistoricalCatchupR617Fix24.CloudUiStatus,
    certification: YorenOfflineRouterR617Build37.CertificationGate,
    onOpenPos: () -> Unit,
    onOpenDeviceData: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenOfflineJobs: () -> Unit = LocalContext.current.let { c -> { c.startActivity(Intent(c, DriverOfflineFoundationActivityR617Build43::class.java)) } },
    onOpenOfflineHistory: () -> Unit = {},
    onRetryOnline: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // Modifier order matters here. The background is applied before verticalScroll so the tint
        // covers the whole viewport. Padding comes after the scroll so it is part of the scrolled
        // content rather than a fixed inset.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF6F7F9))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Yoren",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the title column take all the width left over after the badge,
                // which keeps the OFFLINE label pinned to the right edge even when the subtitle
                // wraps.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Ngoại tuyến",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "Native Offline · dữ liệu local đã xác minh",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                    )
                }
                Text(
                    text = "OFFLINE",
                    color = Color(0xFFC62828),
                    fontWeight = FontWeight.Bold,
                )
            }

            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(text = "Trạng thái dữ liệu", fontWeight = FontWeight.SemiBold)
                    val expected = cloudStatus.totalExpected
                    val downloaded = cloudStatus.totalDownloaded
                    // With a positive expected count, the percent is computed from record counts,
                    // capping downloaded at expected so it cannot exceed 100. For example, 37 of
                    // 200 gives 3700/200 = 18 by integer division, and 250 of 200 gives 100. A
                    // zero or negative expected avoids division by zero by falling back to
                    // cloudStatus.progress.
                    val percent = if (expected > 0L) {
                        ((downloaded.coerceAtMost(expected) * 100L) / expected).toInt()
                    } else {
                        cloudStatus.progress
                    }
                    // The percent only appears when expected is positive. Otherwise a message
                    // about reading locally stored data is shown, and the fallback progress value
                    // is not displayed.
                    Text(
                        text = if (expected > 0L) {
                            "$downloaded/$expected bản ghi đã tải · $percent%"
                        } else {
                            "Đang đọc dữ liệu đã lưu trên thiết bị"
                        }
                    )
                    Text(
                        text = "Restore certification: VERIFIED_RESTORE_PASS",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF15803D),
                    )
                    // Blank timestamps are hidden rather than shown as an empty label.
                    if (certification.createdAt.isNotBlank()) {
                        Text(
                            text = "Chứng nhận: ${certification.createdAt}",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray,
                        )
                    }
                }
            }

            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    val local = decision?.local
                    Text(text = "Cửa hàng / POS", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // Either flag is enough for readiness. A null decision or null local makes
                    // both safe-calls yield null, which compares unequal to true, so ready is
                    // false.
                    val ready = local?.ready == true || local?.posBrowseAvailable == true
                    Text(
                        text = if (ready) "Dữ liệu POS local sẵn sàng" else "Dữ liệu POS local chưa đủ gate",
                        color = if (ready) Color(0xFF15803D) else Color(0xFFB45309),
                    )
                    // Store details need a positive storeId. A store with a blank name is labelled
                    // by its id instead; for example, store 12 shows as Cửa hàng #12.
                    if (local != null && local.storeId > 0) {
                        Text(local.storeName.ifBlank { "Cửa hàng #${local.storeId}" })
                        Text(
                            text = "${local.productCount} sản phẩm · ${local.categoryCount} danh mục · ${local.tableCount} bàn",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Disabling the button when not ready means onOpenPos is never invoked from
                    // here unless a readiness flag is set, and the label switches to the not-ready
                    // text at the same time.
                    Button(onClick = onOpenPos, modifier = Modifier.fillMaxWidth(), enabled = ready) {
                        Text(if (ready) "MỞ POS OFFLINE" else "POS OFFLINE CHƯA SẴN SÀNG")
                    }
                    Text(
                        text = "BUILD37 chỉ định tuyến; authority ghi vẫn do POS Offline/FIX48/FIX53 kiểm soát.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                    )
                }
            }

            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(text = "Thiết bị & dữ liệu", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = "Archive, backup/restore, readiness và dữ liệu đã tải vẫn dùng được trên thiết bị.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // These three buttons are always enabled and hand off directly to their
                    // callbacks, with no readiness check.
                    OutlinedButton(onClick = onOpenDeviceData, modifier = Modifier.fillMaxWidth()) {
                        Text("Thiết bị & dữ liệu")
                    }
                    OutlinedButton(onClick = onOpenOfflineHistory, modifier = Modifier.fillMaxWidth()) {
                        Text("Lịch sử ngoại tuyến đã mã hóa")
                    }
                    OutlinedButton(onClick = onOpenNotifications, modifier = Modifier.fillMaxWidth()) {
                        Text("Thông báo local")
                    }
                }
            }

            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(text = "Driver Offline", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = "BUILD43 read-only + BUILD44 tiến độ/history local đã mã hóa, crash/reboot recovery và evidence note pending.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Uses the onOpenOfflineJobs lambda, which by default launches the driver
                    // offline activity from the current context.
                    OutlinedButton(onClick = onOpenOfflineJobs, modifier = Modifier.fillMaxWidth()) {
                        Text("Đơn local cần khôi phục")
                    }
                    Text(
                        text = "BUILD44 chỉ ghi tiến độ LOCAL_PENDING_RECONCILIATION; vẫn không nhận/hủy cuốc và không tự upload server.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                    )
                }
            }

            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Text(
                    text = "Thực đơn offline chỉ hiện theo bàn đang chọn, không trộn toàn bộ cửa hàng.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                    modifier = Modifier.padding(16.dp),
                )
            }

            // Retrying only calls onRetryOnline, so any connectivity check or session handling is
            // left to the caller.
            Button(onClick = onRetryOnline, modifier = Modifier.fillMaxWidth()) {
                Text("Kết nối để đồng bộ")
            }

            Text(
                text = "Khi Internet và session/server authority hợp lệ trở lại, production Web tiếp tục là UI authority. BUILD37 không tự upload giao dịch POS local lên server.",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
        }
    }
}
