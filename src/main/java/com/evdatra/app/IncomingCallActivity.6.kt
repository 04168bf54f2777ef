package com.evdatra.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class IncomingCallActivity : ComponentActivity() {

    // Draws the incoming call screen: the caller's avatar and name, the call type line,
    // and the accept and decline controls.
    @Composable
    private fun IncomingCallScreen(
        displayName: String,
        secondaryLine: String,
        callType: String,
        status: String,
        busy: Boolean,
        onAccept: () -> Unit,
        onDecline: () -> Unit
    ) {
        // While busy the handler is disabled, so Back falls through to the activity's default
        // handling instead of firing onDecline again. Otherwise Back counts as declining.
        BackHandler(enabled = !busy) { onDecline() }

        // The match ignores case, so "Video" and "VIDEO" also count. Any other value, including an
        // empty one, is shown as a voice call.
        val isVideo = callType.lowercase() == "video"
        // A blank name is replaced before trimming, so cleanName is never blank. For example "  An
        // Binh " becomes "An Binh" and gives the initials "AB".
        val cleanName = displayName.ifBlank { "Người gọi" }.trim()
        // First letters of up to two words of the name, or "Y" when there are none.
        val initials = cleanName.split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
            .ifBlank { "Y" }

        // SpaceBetween pins the caller block to the top and the controls block to the bottom,
        // however tall the screen is.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF111827),
                            Color(0xFF172554),
                            Color(0xFF0F172A)
                        )
                    )
                )
                .padding(horizontal = 28.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (isVideo) "CUỘC GỌI VIDEO ĐẾN" else "CUỘC GỌI ĐẾN",
                    color = Color(0xFFBFDBFE),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold
                )

                Spacer(Modifier.height(34.dp))

                // The modifier order matters: the shadow is drawn first, the fill covers it inside
                // the circle, and the border is painted last on top of the fill.
                Box(
                    modifier = Modifier
                        .size(132.dp)
                        .shadow(18.dp, CircleShape)
                        .background(Color(0xFFF8FAFC), CircleShape)
                        .border(3.dp, Color(0xFF60A5FA), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = initials,
                        color = Color(0xFF1D4ED8),
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                Spacer(Modifier.height(24.dp))
                // Long names are limited to two lines with an ellipsis, so they cannot push the
                // controls off screen.
                Text(
                    text = cleanName,
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // A lone "—" is a placeholder for "no value", so it is hidden just like a blank
                // line. The spacer sits inside the check so that no gap is left when the line is
                // hidden.
                if (secondaryLine.isNotBlank() && secondaryLine != "—") {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = secondaryLine,
                        color = Color(0xFFCBD5E1),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Spacer(Modifier.height(14.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The contentDescription is null because the text beside the icon already
                    // states the call type.
                    Icon(
                        imageVector = if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFF93C5FD)
                    )
                    Text(
                        text = if (isVideo) "Video Yoren • Camera & Micro" else "Thoại Yoren • Micro",
                        color = Color(0xFFBFDBFE),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Chuông sẽ dừng ngay khi bạn nhận hoặc từ chối cuộc gọi.",
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp
                )

                // The spacer is also conditional, so an empty status adds no gap above the
                // buttons.
                if (status.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = status,
                        color = Color(0xFFBFDBFE),
                        fontSize = 14.sp
                    )
                }

                Spacer(Modifier.height(20.dp))

                // SpaceBetween puts decline at the left edge and accept at the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(84.dp)
                                .background(Color(0xFFDC2626), CircleShape)
                                .clickable(enabled = !busy, onClick = onDecline),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Filled.CallEnd,
                                contentDescription = "Từ chối",
                                modifier = Modifier.size(34.dp),
                                tint = Color.White
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "Từ chối",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(84.dp)
                                .background(Color(0xFF16A34A), CircleShape)
                                .clickable(enabled = !busy, onClick = onAccept),
                            contentAlignment = Alignment.Center
                        ) {
                            // The accept icon follows the call type, so it matches the icon in the
                            // header row.
                            Icon(
                                imageVector = if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                                contentDescription = "Nghe máy",
                                modifier = Modifier.size(34.dp),
                                tint = Color.White
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "Nghe máy",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                Text(
                    text = "Yoren incoming call",
                    color = Color(0xFF64748B),
                    fontSize = 11.sp
                )
            }
        }
    }
}
