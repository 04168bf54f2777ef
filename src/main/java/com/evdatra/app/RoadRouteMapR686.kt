/*
 * Fetches a driving route for a list of points off the main thread and draws it in Compose. View
 * starts the fetch through produceState. It shows a loading text first, then either the drawn
 * route or a failure text. fetch turns every kind of failure into null and otherwise returns the
 * route as (lng, lat) pairs. RouteCanvas fits those pairs and the points into one shared scale,
 * then draws the line with a marker on each point.
 */
package com.evdatra.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Road route preview: the driving route between the points, fetched from the routing service of
 * RoadRouteContractR686.roadUrl and drawn to scale with a marker per point. Without a road route
 * (no network, no answer, a refused answer) it says so and draws no straight line in its place.
 */
object RoadRouteMapR686 {
    /**
     * One client is shared by every fetch, with 8 s to connect and 10 s to read, so a stalled
     * service ends in an exception, which fetch turns into null and View into Failed.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Loading is only the initial value; Ready carries a line returned by fetch, and Failed stands
     * for every null result.
     */
    private sealed class State {
        object Loading : State()
        object Failed : State()
        class Ready(val line: List<Pair<Double, Double>>) : State()
    }

    @Composable
    fun View(points: List<RoadRouteContractR686.Point>, modifier: Modifier = Modifier) {
        // The points are the key, so a different list relaunches the producer, which runs fetch
        // once and sets Ready or Failed.
        val state by produceState<State>(State.Loading, points) {
            value = fetch(points)?.let { State.Ready(it) } ?: State.Failed
        }
        Box(
            modifier = modifier.background(Color(0xFFF1F5F9), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            when (val current = state) {
                State.Loading -> Text("Đang tải tuyến đường…", color = LkIncomingV2.muted, fontSize = 12.sp)
                State.Failed -> Text(
                    "Chưa tải được tuyến đường bộ. Mở bản đồ để xem tuyến.",
                    color = LkIncomingV2.muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(16.dp)
                )
                is State.Ready -> RouteCanvas(current.line, points)
            }
        }
    }

    @Composable
    private fun RouteCanvas(line: List<Pair<Double, Double>>, points: List<RoadRouteContractR686.Point>) {
        val brand = LkIncomingV2.brand
        Canvas(Modifier.fillMaxSize().padding(18.dp)) {
            // Bounds over the road line and the points, so every marker lies inside the frame.
            val all = line + points.map { it.lng to it.lat }
            val minLng = all.minOf { it.first }
            val maxLng = all.maxOf { it.first }
            val minLat = all.minOf { it.second }
            val maxLat = all.maxOf { it.second }
            // Taking the larger extent gives both axes one scale, so the route keeps its shape.
            // When every coordinate coincides the span would be zero, and 1e-6 keeps the division
            // finite.
            val span = maxOf(maxLng - minLng, maxLat - minLat).takeIf { it > 0.0 } ?: 1e-6
            // The larger extent fits the smaller canvas side. Example: a 300×200 canvas with lng
            // extent 0.02 and lat extent 0.01 gives span 0.02 and scale 10000. That draws 200×100,
            // so offsetX is 50 and offsetY is 50, which centres the drawing.
            val scale = minOf(size.width, size.height) / span.toFloat()
            val offsetX = (size.width - ((maxLng - minLng) * scale).toFloat()) / 2f
            val offsetY = (size.height - ((maxLat - minLat) * scale).toFloat()) / 2f
            // Latitude is measured down from maxLat because screen y grows downward, which keeps
            // north at the top.
            fun at(lng: Double, lat: Double) = Offset(
                offsetX + ((lng - minLng) * scale).toFloat(),
                offsetY + ((maxLat - lat) * scale).toFloat()
            )
            val path = Path()
            // The first pair starts the path and every later pair extends it; an empty line leaves
            // the path empty.
            line.forEachIndexed { index, (lng, lat) ->
                val p = at(lng, lat)
                if (index == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            // The route is stroked before the markers so the markers sit on top of it.
            drawPath(path, brand, style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            points.forEachIndexed { index, point ->
                // Green start, red end, amber stops between.
                val color = when (index) {
                    // Index 0 is tested first, so a single point gets the start color even though
                    // it is also the last.
                    0 -> Color(0xFF16A34A)
                    points.lastIndex -> Color(0xFFDC2626)
                    else -> Color(0xFFF59E0B)
                }
                val c = at(point.lng, point.lat)
                // The white circle is 2 dp wider than the colored one drawn over it, leaving a
                // ring around each marker.
                drawCircle(Color.White, radius = 8.dp.toPx(), center = c)
                drawCircle(color, radius = 6.dp.toPx(), center = c)
            }
        }
    }

    /** The road line as (lng, lat) pairs, or null when there is none to show. */
    private suspend fun fetch(points: List<RoadRouteContractR686.Point>): List<Pair<Double, Double>>? = withContext(Dispatchers.IO) {
        // When the contract gives no URL, no request is made and the view shows the failed text.
        val url = RoadRouteContractR686.roadUrl(points) ?: return@withContext null
        // Any exception becomes null and so the failed state, whether it comes from the network, a
        // missing JSON key or a malformed pair.
        runCatching {
            // use closes the response on every path, including the early null returns inside it.
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // sanitize receives the body and the point count; a null from it rejects the whole
                // answer.
                val clean = RoadRouteDataR687.sanitize(response.body?.string().orEmpty(), points.size) ?: return@use null
                // Only the first route is read. Its coordinates are two-element arrays.
                val coordinates = JSONObject(clean).getJSONArray("routes").getJSONObject(0)
                    .getJSONObject("geometry").getJSONArray("coordinates")
                (0 until coordinates.length()).map { i ->
                    val pair = coordinates.getJSONArray(i)
                    // Element 0 becomes first and element 1 second, the same (lng, lat) order in
                    // which RouteCanvas reads the line and the points.
                    pair.getDouble(0) to pair.getDouble(1)
                }
            }
        }.getOrNull()
    }
}
