/*
 * Immutable latitude and longitude pair, compared by value as a data class.
 */
package com.evdatra.app

data class IncomingGeoPoint(
    val lat: Double,
    val lng: Double
)
