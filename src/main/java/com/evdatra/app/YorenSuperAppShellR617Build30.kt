/*
 * Draws an app shell over the whole screen: a tappable search and assistant pill pinned to the top
 * and a four-entry navigation bar pinned to the bottom. The caller owns all state. The online flag
 * only changes the pill's status text and dot colour, and each tap is passed straight to its
 * callback. Bottom entries come from one private helper so they share layout and styling.
 */
package com.evdatra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun YorenSuperAppShellR617Build30(online: Boolean, onHome: () -> Unit, onWork: () -> Unit, onCommunications: () -> Unit, onMe: () -> Unit, onAssistant: () -> Unit) {
    // Both surfaces are aligned inside one full-size Box, so they overlay the same area instead of
    // being stacked one after another.
    Box(Modifier.fillMaxSize()) {
        // Padding comes before shadow and clickable, so the 16dp by 10dp margin lies outside both
        // the shadow and the tap area. A tap anywhere on the pill calls onAssistant.
        Surface(Modifier.align(Alignment.TopCenter).padding(horizontal = 16.dp, vertical = 10.dp).shadow(5.dp, RoundedCornerShape(22.dp)).clickable(onClick = onAssistant), RoundedCornerShape(22.dp), MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
            // Weight 1f makes the text column fill the space between the letter mark and the dot.
            // RoundedCornerShape(50) means 50 percent corners, which turns the 8dp box into a
            // circle.
            Row(Modifier.padding(horizontal = 15.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) { Text("Y", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black); Column(Modifier.weight(1f)) { Text("Tìm kiếm hoặc hỏi Yoren", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium); Text(if (online) "Online" else "Ngoại tuyến · dùng dữ liệu trên thiết bị", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }; Box(Modifier.size(8.dp).background(if (online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, RoundedCornerShape(50))) }
        }
        // SpaceEvenly spreads the four entries with equal gaps across the full width.
        Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), color = MaterialTheme.colorScheme.surface, shadowElevation = 10.dp) { Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) { ShellItem("⌂","Trang chủ",onHome); ShellItem("▣","Công việc",onWork); ShellItem("✉","Hộp thư",onCommunications); ShellItem("●","Tôi",onMe) } }
    }
}
/**
 * Clickable comes before padding, so the 12dp by 4dp padding counts as part of each entry's touch
 * target.
 */
@Composable private fun ShellItem(icon: String, label: String, action: () -> Unit) { Column(Modifier.clickable(onClick = action).padding(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(icon, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium); Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall) } }
