package com.evdatra.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

@Composable
private fun DriverOfferProfessionalScreen(
    data: DriverOfferViewData,
    remain: String,
    busy: Boolean,
    available: Boolean,
    availabilityLabel: String,
    statusTitle: String,
    statusTone: String,
    status: String,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onCall: () -> Unit,
    onMap: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back press dismisses the offer only while no request is in flight.
    val onUserDismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    // The remembered lambda is rebuilt whenever busy or onDismiss changes, so back presses always
    // see the current busy state.
    BackHandler(onBack = onUserDismiss)
    IncomingProfessionalScaffold(
        eyebrow = "Cuốc xe mới • quyết định nhanh",
        badgeText = "offer",
        title = data.title,
        remain = when {
            // The countdown shows only while the offer is available and non-blank. Otherwise the
            // availability label wins, then "MỚI" for an available offer with no countdown.
            available && remain.isNotBlank() -> remain
            availabilityLabel.isNotBlank() -> availabilityLabel
            available -> "MỚI"
            else -> "KHÔNG KHẢ DỤNG"
        },
    ) {
        // An id of zero or less is treated as missing, so only the name is shown.
        val customerText = if (data.customerId > 0L) "${data.customerName} (ID ${data.customerId})" else data.customerName
        IncomingDetailRow("Khách hàng", customerText, highlight = true)
        IncomingDetailRow("Điểm đón", data.pickupAddress, highlight = true)
        IncomingDetailRow("Điểm đến", data.dropoffAddress, highlight = true)
        // An empty list joins to "", which makes the banner below fall back to its generic
        // instruction.
        val quickFacts = buildList {
            if (data.driverDistanceKm.isNotBlank()) add("Cách điểm đón ${data.driverDistanceKm}")
            if (data.pickupEtaMin.isNotBlank()) add("ETA ${data.pickupEtaMin}")
            when {
                // Only one money fact is shown, and driver earnings take priority over the fare.
                // Zero or negative amounts are treated as absent.
                data.driverEarnings > 0L -> add("Thu nhập ${formatMoneyUi(data.driverEarnings)}")
                data.price > 0L -> add("Cước ${formatMoneyUi(data.price)}")
            }
        }.joinToString(" • ")
        IncomingStatusBanner(
            title = when {
                available -> "Quyết định cuốc"
                availabilityLabel.isNotBlank() -> availabilityLabel
                else -> "Cuốc không khả dụng"
            },
            detail = quickFacts.ifBlank { "Kiểm tra điểm đón, điểm đến và xác nhận trong thời gian còn lại." },
            tone = when { available -> "info"; else -> "warning" },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Accept and reject both need an available offer with no request in flight. While
            // busy, the accept button shows a spinner instead of its label.
            Button(onClick = onAccept, enabled = available && !busy, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16803B)), modifier = Modifier.weight(1f)) {
                if (busy) CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp, color = Color.White) else Text("Nhận cuốc", fontWeight = FontWeight.Bold)
            }
            OutlinedButton(onClick = onReject, enabled = available && !busy, modifier = Modifier.weight(1f), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB91C1C))) {
                Text("Từ chối")
            }
        }
        Text(
            "Quyết định chỉ hoàn tất khi máy chủ xác nhận offer. Đồng hồ và trạng thái cuốc luôn ưu tiên authority từ server.",
            color = LkIncomingV2.muted,
            fontSize = 11.sp,
        )
        IncomingSectionTitle("Tuyến đường")
        MiniRoutePreview(driverPoint = data.driverPoint, stops = data.stops)
        IncomingRouteStopSummary(data.stops)
        if (data.driverDistanceKm.isNotBlank()) {
            IncomingDetailRow("Cách điểm đón", data.driverDistanceKm, highlight = true)
        }
        if (data.pickupEtaMin.isNotBlank()) {
            IncomingDetailRow("ETA tới điểm đón", data.pickupEtaMin, highlight = true)
        }
        if (data.distanceKm.isNotBlank()) IncomingDetailRow("Quãng đường cuốc", "${data.distanceKm} km")
        if (data.durationMin.isNotBlank()) IncomingDetailRow("Thời gian cuốc", "${data.durationMin} phút")
        HorizontalDivider(color = Color(0xFFE5E7EB))
        IncomingSectionTitle("Chi tiết cuốc")
        val kindText = humanTripKind(data.tripKind, data.serviceType)
        IncomingDetailRow("Loại cuốc", kindText)
        if (data.price > 0L) IncomingDetailRow("Giá cước", formatMoneyUi(data.price), highlight = true)
        if (data.driverEarnings > 0L) IncomingDetailRow("Thu nhập tài xế", formatMoneyUi(data.driverEarnings), highlight = true)
        IncomingDetailRow("Thanh toán", humanPayment(data.paymentMethod))
        IncomingDetailRow("Số điện thoại", data.customerPhone)
        IncomingDetailRow("Ghi chú", data.tripNote)
        if (data.body.isNotBlank()) IncomingDetailRow("Thông tin", data.body)
        // The extra banner appears only when there is a status title or status text to show.
        if (statusTitle.isNotBlank() || status.isNotBlank()) {
            IncomingStatusBanner(statusTitle, status, statusTone)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = onCall, enabled = data.customerPhone.isNotBlank() && !busy, modifier = Modifier.weight(1f)) { Text("Gọi khách") }
            // Opening the map needs at least two stops to route between.
            OutlinedButton(onClick = onMap, enabled = data.stops.size >= 2 && !busy, modifier = Modifier.weight(1f)) { Text("Mở bản đồ") }
        }
        // Like the back handler, closing is blocked while a request is in flight.
        OutlinedButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Đóng") }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            "Việc nhận cuốc chỉ hoàn tất sau khi máy chủ xác nhận. Sau đó ứng dụng sẽ mở bảng điều khiển tài xế.",
            color = LkIncomingV2.muted,
            fontSize = 11.sp,
        )
    }
}

/**
 * This uses vi-VN digit grouping with "đ" appended, e.g. 125000 becomes "125.000đ". A new
 * formatter is built on every call.
 */
private fun formatMoneyUi(value: Long): String {
    val fmt = NumberFormat.getInstance(Locale("vi", "VN"))
    return "${fmt.format(value)}đ"
}

/**
 * Matching ignores case and surrounding spaces. Unknown values are returned unchanged, untrimmed.
 */
private fun humanPayment(raw: String): String = when (raw.trim().lowercase()) {
    "online" -> "Thanh toán trực tuyến"
    "cod", "cash" -> "Tiền mặt"
    "transfer" -> "Chuyển khoản"
    else -> raw
}

/**
 * Each part is mapped separately and blank results are dropped, e.g. ("ride", "PEOPLE") gives "Chở
 * khách • Người". If both inputs are blank, the result is an empty string.
 */
private fun humanTripKind(kind: String, serviceType: String): String {
    val parts = buildList {
        val k = when (kind.trim().uppercase()) {
            "RIDE" -> "Chở khách"
            "DELIVERY" -> "Giao hàng"
            else -> kind
        }
        if (k.isNotBlank()) add(k)
        val s = when (serviceType.trim().uppercase()) {
            "RENT_VEHICLE" -> "Thuê xe"
            "PEOPLE_AND_VEHICLE" -> "Người và xe"
            "PEOPLE" -> "Người"
            else -> serviceType
        }
        if (s.isNotBlank()) add(s)
    }
    return parts.joinToString(" • ")
}
