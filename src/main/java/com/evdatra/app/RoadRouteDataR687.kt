/*
 * Checks a JSON route response and rebuilds a reduced copy that keeps only the first route's
 * distance, duration and LineString coordinates. Any failed check or parse error gives null
 * instead of a partial result.
 */
package com.evdatra.app

import org.json.JSONArray
import org.json.JSONObject

internal object RoadRouteDataR687 {
    private const val MAX_COORDINATES = 20_000
    private const val MAX_DISTANCE_METERS = 20_000_000.0

    fun sanitize(raw: String, expectedPointCount: Int): String? {
        return try {
            // require throws IllegalArgumentException on failure, which the catch below turns into
            // null, like every other check in this block.
            require(expectedPointCount in 2..12)
            val root = JSONObject(raw)
            require(root.optString("code") == "Ok")
            val routes = root.optJSONArray("routes") ?: error("missing_routes")
            // Only the first route is kept, so any alternative routes are dropped from the output.
            val route = routes.optJSONObject(0) ?: error("missing_route")
            val distance = route.getDouble("distance")
            val duration = route.getDouble("duration")
            require(distance.isFinite() && distance in 0.0..MAX_DISTANCE_METERS)
            require(duration.isFinite() && duration in 0.0..1_209_600.0)
            val geometry = route.getJSONObject("geometry")
            require(geometry.optString("type") == "LineString")
            val raw_coordinates = geometry.getJSONArray("coordinates")
            // A route needs 2 to 20,000 points; one point or an empty array is rejected.
            require(raw_coordinates.length() in 2..MAX_COORDINATES)
            val coordinates = JSONArray()
            for (index in 0 until raw_coordinates.length()) {
                val pair = raw_coordinates.getJSONArray(index)
                require(pair.length() == 2)
                val lon = pair.getDouble(0)
                val lat = pair.getDouble(1)
                // Pairs are read as [lon, lat], so a point with latitude 95 fails here. Each pair
                // is copied into a fresh array, which leaves out any extra fields.
                require(lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0)
                coordinates.put(JSONArray().put(lon).put(lat))
            }
            val waypoints = root.optJSONArray("waypoints")
            // The waypoint count is checked only when the array is present, so a response without
            // waypoints still passes.
            if (waypoints != null) require(waypoints.length() == expectedPointCount)
            JSONObject()
                .put("code", "Ok")
                .put(
                    "routes",
                    JSONArray().put(
                        JSONObject()
                            .put("distance", distance)
                            .put("duration", duration)
                            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coordinates)),
                    ),
                )
                .toString()
        } catch (error: Throwable) {
            // Catching Throwable also covers JSONException from the get* calls when a key is
            // missing or has the wrong type.
            null
        }
    }
}
