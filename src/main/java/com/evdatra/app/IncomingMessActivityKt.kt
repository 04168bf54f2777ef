/*
 * Shows a full-screen prompt for incoming chat messages inside LkIncomingScaffoldV2 with an
 * LkIncomingCardV2 card. The accept button calls onView, while the decline button and system back
 * both call onDismiss. When batchCount is above 1, the subtitle, peer subline and accept label
 * switch to multi-message wording.
 */
package com.evdatra.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun IncomingMessScreen(
    peerName: String,
    preview: String,
    batchCount: Int,
    onView: () -> Unit,
    onDismiss: () -> Unit
) {
    // System back runs the same onDismiss as the decline button.
    BackHandler(onBack = onDismiss)

    // A blank or whitespace-only peerName falls back to a generic label.
    val who = peerName.ifBlank { "Tin nhắn mới" }
    // A batchCount of 1, 0 or below gets the single-message subtitle; 3 gives the sentence
    // containing "3".
    val sub = if (batchCount > 1) {
        "Bạn có " + batchCount + " tin nhắn mới"
    } else {
        "Tin nhắn đến"
    }

    LkIncomingScaffoldV2(subtitle = sub) {
        Spacer(modifier = Modifier.height(8.dp))

        LkIncomingCardV2(
            badge = "mess",
            title = "Tin nhắn",
            peerName = who,
            peerSub = when {
                // A single message passes a null peerSub.
                batchCount > 1 -> "Có nhiều cuộc chat mới trong cùng thời điểm"
                else -> null
            },
            brand = "LK24H",
            content = {
                if (preview.isNotBlank()) {
                    // A blank preview leaves the card body empty; a long one is cut at six lines
                    // with an ellipsis.
                    Text(
                        text = preview,
                        color = LkIncomingV2.muted,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 6
                    )
                }
            },
            acceptText = if (batchCount > 1) "Mở danh sách chat" else "Mở tin nhắn",
            declineText = "Đóng",
            onView = onView,
            onDismiss = onDismiss
        )
    }
}
