/*
 * Provides shared Compose pieces for incoming-event screens: a scrolling full-screen column with a
 * two-line header, a card with icon, title block, badge, caller-supplied body and two equal-width
 * buttons, and a rounded pill whose colors come from a tone name. The card uses the pill for its
 * badge, and screens such as MoneyIncomingScreen place cards inside the scaffold's content slot.
 */
package com.evdatra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Khung màn hình incoming v2: nền, dòng thương hiệu với nhãn màn hình, rồi nội dung.
 */
@Composable
fun LkIncomingScaffoldV2(headerLabel: String, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters: the background is drawn before scrolling so it fills the screen, and
    // the padding comes after verticalScroll so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LkIncomingV2.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header lines sit 2 dp apart; the outer 12 dp spacing then separates the header from each
        // item the content lambda emits.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Yoren", color = LkIncomingV2.brand, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text(headerLabel, color = LkIncomingV2.muted, fontSize = 14.sp)
        }
        // Runs in the outer column's scope, so each child it emits gets the 12 dp spacing;
        // children get no bounded height because the column scrolls.
        content()
    }
}

/**
 * Thẻ sự kiện đến: biểu tượng theo loại, tiêu đề, dòng phụ (ẩn khi null/rỗng), nhãn bên phải,
 * phần thân và hai nút (đóng bên trái, hành động chính bên phải).
 */
@Composable
fun LkIncomingCardV2(
    mediaKind: String,
    mediaContentDescription: String,
    title: String,
    subtitle: String?,
    trailingBadge: String,
    body: @Composable ColumnScope.() -> Unit,
    primaryActionLabel: String,
    dismissActionLabel: String,
    onPrimaryAction: () -> Unit,
    onDismiss: () -> Unit,
    actionTint: Color = LkIncomingV2.brand,
    primaryTint: Color = LkIncomingV2.brand,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = LkIncomingV2.ShapeCard,
        colors = CardDefaults.cardColors(containerColor = LkIncomingV2.CardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 46 dp circle with the soft brand fill and a brand border at 24% alpha.
                Box(
                    modifier = Modifier.size(46.dp).background(LkIncomingV2.brandSoft, CircleShape)
                        .border(1.dp, LkIncomingV2.brand.copy(alpha = .24f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // "mess" shows the chat icon; every other kind shows the bell.
                    Icon(
                        if (mediaKind == "mess") Icons.Rounded.Chat else Icons.Rounded.Notifications,
                        contentDescription = mediaContentDescription,
                        modifier = Modifier.size(24.dp),
                        tint = LkIncomingV2.brand
                    )
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title block the width left after icon and badge, so long
                // titles ellipsize after two lines instead of pushing the badge off the row.
                Column(Modifier.weight(1f)) {
                    Text(title, color = LkIncomingV2.text, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // isNullOrBlank also smart-casts subtitle to non-null for the Text below;
                    // blank text is hidden like null.
                    if (!subtitle.isNullOrBlank()) {
                        Text(subtitle, color = LkIncomingV2.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The badge always uses the brand tone and is left out when blank.
                if (trailingBadge.isNotBlank()) LkPillV2(trailingBadge, "brand")
            }
            body()
            // Both buttons take weight(1f), so they split the row equally whatever their label
            // length.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // actionTint sets the dismiss button's content color and primaryTint the main
                // button's fill; both default to the brand color.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = actionTint)
                ) { Text(dismissActionLabel) }
                Button(
                    onClick = onPrimaryAction,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryTint)
                ) { Text(primaryActionLabel, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/**
 * Nhãn bo tròn. tone "brand" dùng màu thương hiệu; "success", "warning", "danger" màu trạng thái;
 * còn lại màu trung tính.
 */
@Composable
fun LkPillV2(text: String, tone: String) {
    // Matching ignores case, e.g. "Warning" picks the warning pair, and any unknown tone such as
    // "info" falls to the neutral pair.
    val (bg, fg) = when (tone.lowercase()) {
        "brand" -> LkIncomingV2.brandSoft to LkIncomingV2.brand
        "success" -> Color(0xFFECFDF3) to Lk24hComposeTokensB44.Success
        "warning" -> Color(0xFFFFFBEB) to Lk24hComposeTokensB44.Warning
        "danger" -> Color(0xFFFEF2F2) to Lk24hComposeTokensB44.Danger
        else -> Lk24hComposeTokensB44.SurfaceMuted to LkIncomingV2.muted
    }
    // Background before padding, so the fill also covers the padding around the text.
    Box(
        modifier = Modifier.background(bg, LkIncomingV2.ShapePill).padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // One line with ellipsis keeps the pill from growing taller.
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
