/*
 * Builds driving-route URLs from lat/lng points for the public OSRM router and for Google Maps
 * directions, and maps fulfillment words to a fixed set of values. Both URL builders share the
 * same guard: 2 to 12 points, each of them valid, or else they return null.
 */
package com.evdatra.app

import java.net.URLEncoder
import java.util.Locale

object RoadRouteContractR686 {
    data class Point(val lat: Double, val lng: Double) {
        /**
         * (0,0) is rejected, which treats it as an unset location.
         */
        fun valid(): Boolean = lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)
        fun coordinate(): String = "%.7f,%.7f".format(Locale.ROOT, lat, lng)
        /**
         * OSRM takes lng,lat order; (10.5, 106.7) becomes "106.7000000,10.5000000". Locale.ROOT
         * keeps dot decimals in every locale.
         */
        fun osrm(): String = "%.7f,%.7f".format(Locale.ROOT, lng, lat)
    }

    fun roadUrl(points: List<Point>): String? {
        if (points.size !in 2..12 || points.any { !it.valid() }) return null
        val coords = points.joinToString(";") { it.osrm() }
        return "https://router.project-osrm.org/route/v1/driving/$coords?overview=full&geometries=geojson&steps=false"
    }

    fun googleDirections(points: List<Point>): String? {
        if (points.size !in 2..12 || points.any { !it.valid() }) return null
        fun coordinate(point: Point): String {
            return point.coordinate()
        }

        fun encode(value: String): String {
            return URLEncoder.encode(value, "UTF-8")
        }

        val origin = coordinate(points.first())
        val destination = coordinate(points.last())
        // Intermediate points are joined with "|", and encode then turns "|" and "," into %7C and
        // %2C.
        val waypoints = points.drop(1).dropLast(1).joinToString("|") { coordinate(it) }
        return buildString {
            append("https://www.google.com/maps/dir/?api=1")
            append("&origin=").append(encode(origin))
            append("&destination=").append(encode(destination))
            // Waypoints are added only when there are at least three points.
            if (points.size > 2) append("&waypoints=").append(encode(waypoints))
            append("&travelmode=driving")
        }
    }

    fun fulfillment(raw: String): String {
        // " Takeaway " maps to "pickup"; any other input maps to "unknown".
        return when (raw.trim().lowercase(Locale.ROOT)) {
            "pickup", "takeaway" -> "pickup"
            "ship", "delivery" -> "delivery"
            else -> "unknown"
        }
    }
}
