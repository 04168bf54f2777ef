/*
 * Fills the incoming scaffold with one card for a money notification; a blank title falls back to
 * a default and a blank body leaves the card body empty.
 */
package com.evdatra.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Màn hình nhận tiền: tiêu đề và nội dung giao dịch, nút xem chi tiết và nút tắt.
 * Back cũng là tắt.
 */
@Composable
fun MoneyIncomingScreen(
    title: String,
    body: String,
    onReceivedMoney: () -> Unit,
    onStop: () -> Unit,
) {
    // Intercepts system back while this screen is composed, so back dismisses through onStop
    // instead of the default navigation.
    BackHandler { onStop() }
    LkIncomingScaffoldV2("Tiền vào tài khoản") {
        Spacer(Modifier.height(8.dp))
        // mediaKind "money" is not "mess", so the card shows the bell icon.
        LkIncomingCardV2(
            mediaKind = "money",
            mediaContentDescription = "Nhận tiền",
            title = title.ifBlank { "Nhận tiền" },
            subtitle = null,
            trailingBadge = "Yoren",
            body = {
                if (body.isNotBlank()) {
                    Text(body, color = LkIncomingV2.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            },
            primaryActionLabel = "Xem chi tiết",
            dismissActionLabel = "Tắt",
            onPrimaryAction = onReceivedMoney,
            onDismiss = onStop,
        )
    }
}
