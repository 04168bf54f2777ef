/*
 * Holds one numbered stop of an incoming route; geoOrNull yields coordinates only when both are in
 * range and not exactly 0,0.
 */
package com.evdatra.app

data class IncomingRoutePoint(
    val seq: Int,
    val address: String,
    val lat: Double,
    val lng: Double,
    val note: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
) {
    fun geoOrNull(): IncomingGeoPoint? =
        if (lat in -90.0..90.0 && lng in -180.0..180.0 && (lat != 0.0 || lng != 0.0)) {
            IncomingGeoPoint(lat, lng)
        } else {
            null
        }
}
