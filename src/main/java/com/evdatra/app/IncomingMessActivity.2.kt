package com.evdatra.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun IncomingMessScreen(
  peerName: String,
  preview: String,
  batchCount: Int,
  onView: () -> Unit,
  onDismiss: () -> Unit,
) {
  // Back press calls onDismiss, the same as the close button, so both exits share one path.
  BackHandler { onDismiss() }
  // Any batchCount of 1 or less, including zero, shows single-message wording.
  val subtitle = if (batchCount > 1) "Bạn có $batchCount tin nhắn mới" else "Tin nhắn đến"
  LkIncomingScaffoldV2(subtitle) {
    Spacer(Modifier.height(8.dp))
    val secondaryLine = if (batchCount > 1) "Có nhiều cuộc chat mới trong cùng thời điểm" else null
    LkIncomingCardV2(
      kind = "mess",
      typeLabel = "Tin nhắn",
      title = peerName.ifBlank { "Tin nhắn mới" },
      secondary = secondaryLine,
      brand = "Yoren",
      details = {
        if (preview.isNotBlank()) {
          // Capped at six lines with an ellipsis; a blank preview shows nothing.
          Text(text = preview, color = LkIncomingV2.muted, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 6)
        }
      },
      primaryLabel = if (batchCount > 1) "Mở danh sách chat" else "Mở tin nhắn",
      secondaryLabel = "Đóng",
      onPrimary = onView,
      onSecondary = onDismiss,
    )
  }
}
