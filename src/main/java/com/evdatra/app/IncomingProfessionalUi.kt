/*
 * Composable building blocks for an incoming-job screen. IncomingProfessionalScaffold draws a
 * scrollable page with a header row and a white card, and the other composables fill the card's
 * content slot. IncomingDetailRow, IncomingStatusBanner and IncomingRouteStopSummary each draw
 * nothing when their input is blank or empty. MiniRoutePreview falls back to IncomingStatusBanner
 * warnings unless every stop has coordinates and RoadRouteContractR686.roadUrl returns non-null;
 * only then does it hand the driver-first point list to RoadRouteMapR686.View.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocalTaxi
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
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
 * Callers pass their own rows and banners as content, which runs in the card's inner Column so
 * every child gets the 12dp spacing.
 */
@Composable
fun IncomingProfessionalScaffold(
    subtitle: String,
    iconType: String,
    title: String,
    rightPill: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Scroll is applied before padding, so the 16dp/14dp padding sits inside the scrolled area and
    // moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LkIncomingV2.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(46.dp).background(LkIncomingV2.brandSoft, CircleShape).border(1.dp, LkIncomingV2.brand.copy(alpha = .24f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Only the exact, case-sensitive string "order" picks the cart icon; any other
                // iconType, including "Order", shows the taxi icon.
                Icon(if (iconType == "order") Icons.Rounded.ShoppingCart else Icons.Rounded.LocalTaxi, null, Modifier.size(24.dp), tint = LkIncomingV2.brand)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f takes all free width, which pushes the optional pill to the right edge of
            // the header row.
            Column(Modifier.weight(1f)) {
                Text("Yoren", color = LkIncomingV2.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text(subtitle, color = LkIncomingV2.muted, fontSize = 13.sp)
            }
            // A null, empty or whitespace-only rightPill drops the pill entirely rather than
            // drawing an empty one.
            if (!rightPill.isNullOrBlank()) LkPillV2(rightPill, "brand")
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Long titles stop at three lines and end with an ellipsis, so the card cannot
                // grow without bound from the title.
                Text(title, color = LkIncomingV2.text, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                content()
            }
        }
        // Adds to the Column's 12dp spacing, leaving 20dp plus the 14dp padding below the card at
        // the end of the scroll.
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
fun IncomingSectionTitle(text: String) {
    Text(text, color = LkIncomingV2.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun IncomingDetailRow(label: String, value: String, strong: Boolean = false) {
    // A blank value hides the whole row, label included, so callers can pass optional fields
    // without checking them first.
    if (value.isBlank()) return
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Weights .38 and .62 share the width that remains after the 12dp gap, so labels and
        // values line up in columns across rows.
        Text(label, color = LkIncomingV2.muted, fontSize = 13.sp, modifier = Modifier.weight(.38f))
        Text(value, color = LkIncomingV2.text, fontSize = 14.sp, fontWeight = if (strong) FontWeight.Bold else FontWeight.Medium, modifier = Modifier.weight(.62f))
    }
}

@Composable
fun IncomingStatusBanner(title: String, message: String, tone: String = "info") {
    // The banner is dropped only when both strings are blank; either one alone still draws it with
    // just that line.
    if (title.isBlank() && message.isBlank()) return
    // The match ignores case, so "Danger" selects the danger set, and any unknown tone falls back
    // to the else set. In each Triple, first is the background, second the text colour and third
    // the border.
    val colors = when (tone.lowercase()) {
        "success" -> Triple(Color(0xFFECFDF3), Color(0xFF166534), Color(0xFFBBF7D0))
        "danger" -> Triple(Color(0xFFFEF2F2), Color(0xFFB91C1C), Color(0xFFFECACA))
        "warning" -> Triple(Color(0xFFFFFBEB), Color(0xFF92400E), Color(0xFFFDE68A))
        else -> Triple(Color(0xFFEFF6FF), Color(0xFF1D4ED8), Color(0xFFBFDBFE))
    }
    Column(
        modifier = Modifier.fillMaxWidth().background(colors.first, RoundedCornerShape(14.dp)).border(1.dp, colors.third, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        if (title.isNotBlank()) Text(title, color = colors.second, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (message.isNotBlank()) Text(message, color = colors.second, fontSize = 12.sp)
    }
}

@Composable
fun IncomingRouteStopSummary(stops: List<IncomingRoutePoint>) {
    if (stops.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With three stops the labels are the first-stop label, "Điểm dừng 1" and the last-stop
        // label, and the badges read 1, 2, 3. With a single stop, index 0 is checked first, so it
        // only ever gets the first-stop label.
        stops.forEachIndexed { index, point ->
            val label = when {
                index == 0 -> "Điểm đón"
                index == stops.lastIndex -> "Điểm trả"
                else -> "Điểm dừng $index"
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The badge colour follows the same branch order as the label, so the first, last
                // and middle stops each get their own fill.
                Box(Modifier.size(22.dp).background(if (index == 0) Color(0xFFDCFCE7) else if (index == stops.lastIndex) Color(0xFFFEE2E2) else Color(0xFFFEF3C7), CircleShape), contentAlignment = Alignment.Center) {
                    Text(text = (index + 1).toString(), color = LkIncomingV2.text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(label, color = LkIncomingV2.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    if (point.address.isNotBlank()) Text(point.address, color = LkIncomingV2.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // Blank parts are dropped before joining, so a name with no phone shows just
                    // the name and no stray separator. When both are present the result looks like
                    // "An • phone".
                    val contactBits = listOf(point.contactName, point.contactPhone).filter { it.isNotBlank() }.joinToString(" • ")
                    if (contactBits.isNotBlank()) Text(contactBits, color = LkIncomingV2.muted, fontSize = 11.sp)
                    if (point.note.isNotBlank()) Text("Ghi chú: ${point.note}", color = LkIncomingV2.muted, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
fun MiniRoutePreview(driver: IncomingGeoPoint?, stops: List<IncomingRoutePoint>) {
    val validStops = stops.mapNotNull { it.geoOrNull() }
    // A route needs at least two stops, and every stop must resolve through geoOrNull. For
    // example, three stops with one missing coordinate give validStops.size 2 ≠ 3, so the warning
    // shows instead of a route that skips a stop.
    if (stops.size < 2 || validStops.size != stops.size) {
        IncomingStatusBanner(
            "Chưa có tuyến đường",
            "Thiếu tọa độ của một điểm đón, dừng hoặc trả. Không bỏ qua điểm dừng để vẽ tuyến sai.",
            "warning"
        )
        return
    }
    // The driver position, when known, comes first, followed by the stops in their given order.
    val points = buildList {
        if (driver != null) add(RoadRouteContractR686.Point(driver.lat, driver.lng))
        addAll(validStops.map { RoadRouteContractR686.Point(it.lat, it.lng) })
    }
    // The returned value is used only to decide between drawing and warning; it is not passed to
    // the map.
    if (RoadRouteContractR686.roadUrl(points) == null) {
        IncomingStatusBanner(
            "Chưa có tuyến đường",
            "Cần đủ tọa độ điểm đón, điểm trả và các điểm dừng. Không hiển thị đường thẳng giả.",
            "warning"
        )
        return
    }
    RoadRouteMapR686.View(
        points = points,
        modifier = Modifier.fillMaxWidth().height(260.dp)
    )
}

@Composable
fun MiniDeliveryPreview(point: IncomingGeoPoint?, address: String) {
    // Only whether point is null is used. With no point, the address is appended to the message;
    // otherwise a fixed message is shown and neither point nor address is displayed.
    IncomingStatusBanner(
        "Vị trí giao hàng",
        if (point == null) "Chưa có tọa độ xác thực. $address" else "Tuyến giao hàng cần vị trí xuất phát cửa hàng. Mở chi tiết để đối chiếu.",
        "warning"
    )
}

@Composable
private fun RouteLegendDot(color: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(5.dp))
        Text(text, color = LkIncomingV2.muted, fontSize = 11.sp)
    }
}
