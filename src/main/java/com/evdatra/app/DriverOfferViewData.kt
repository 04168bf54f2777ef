/*
 * Holds the fields shown for one incoming driver offer. Every field has a default, so a caller can
 * build an offer from partial data and set only the fields it knows.
 */
package com.evdatra.app

/**
 * Distance, duration and ETA are strings, so they are shown exactly as supplied.
 */
internal data class DriverOfferViewData(
    val title: String = "Có cuốc xe mới",
    val body: String = "",
    val customerName: String = "Khách hàng",
    val customerId: Long = 0L,
    val customerPhone: String = "",
    val price: Long = 0L,
    val driverEarnings: Long = 0L,
    val paymentMethod: String = "",
    val tripKind: String = "",
    val serviceType: String = "",
    val tripNote: String = "",
    val distanceKm: String = "",
    val durationMin: String = "",
    val driverDistanceKm: String = "",
    val pickupEtaMin: String = "",
    val pickupAddress: String = "",
    val dropoffAddress: String = "",
    val stops: List<IncomingRoutePoint> = emptyList(),
    val driverPoint: IncomingGeoPoint? = null,
)
