/*
 * Turns raw order-detail payload values into labels and checks for the driver: pickup distance and
 * ETA, whether an offer can still be taken (from a server code), and whether a notified total
 * matches its breakdown. routeMetrics uses the server's distance and ETA strings first, read
 * through parsePositiveDouble. When those are missing it falls back to a haversine distance
 * between validated coordinates, then to an ETA estimated from that distance. The resulting
 * RouteMetrics formats its own labels, and the object holds no mutable state, so its functions can
 * be called in any order.
 */
package com.evdatra.app

import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

object NativeDriverOrderDetailCompletionB42 {
    const val VERSION = "v20260721_app_native_driver_order_detail_completion_b42_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_NATIVE_DRIVER_ORDER_DETAIL_COMPLETION_B42_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_NATIVE_DRIVER_ORDER_DETAIL_COMPLETION_CONTRACT_V1"
    const val VERSION_CODE = 584
    const val PREVIOUS_VERSION_CODE = 583
    const val SERVER_ENDPOINT = "/api/app_native_driver_order_detail_policy.php"
    const val REQUEST_HEADER = "X-LK24H-Native-Driver-Order-Detail"
    const val SERVER_DELETE_CHANGE = false
    const val BUSINESS_MUTATION = false
    const val REMOTE_PERMISSION_GRANT = false

    /**
     * distanceSource and etaSource record which branch of routeMetrics produced each value:
     * "server", a fallback ("geodesic_fallback" or "bounded_estimate"), or "unavailable".
     */
    data class RouteMetrics(
        val pickupDistanceKm: Double?,
        val pickupEtaMin: Int?,
        val distanceSource: String,
        val etaSource: String
    ) {
        /**
         * Values under 10 km keep one decimal and larger ones none, so 3.46 gives "3.5 km" and
         * 12.7 gives "13 km". Locale.US fixes the decimal point, and a null distance gives an
         * empty label.
         */
        fun distanceLabel(): String {
            val value = pickupDistanceKm ?: return ""
            val decimals = if (value < 10.0) 1 else 0
            return String.format(Locale.US, "%.${decimals}f km", value)
        }

        fun etaLabel(): String {
            // A null, zero or negative ETA yields an empty label rather than "0 phút".
            val value = pickupEtaMin?.takeIf { it > 0 } ?: return ""
            return "$value phút"
        }
    }

    fun routeMetrics(
        payloadDistanceKm: String?,
        payloadEtaMin: String?,
        driverLat: Double?,
        driverLng: Double?,
        pickupLat: Double?,
        pickupLng: Double?,
        assumedUrbanSpeedKmh: Double = 25.0
    ): RouteMetrics {
        val serverDistance = parsePositiveDouble(payloadDistanceKm)
        // Fractional server minutes round up and are capped at 1440, so "7.2" becomes 8.
        val serverEta = parsePositiveDouble(payloadEtaMin)?.let { kotlin.math.ceil(it).toInt().coerceAtMost(1440) }
        val geodesicDistance = if (validLatLng(driverLat, driverLng) && validLatLng(pickupLat, pickupLng)) {
            haversineKm(driverLat!!, driverLng!!, pickupLat!!, pickupLng!!)
        } else {
            null
        }
        // A server distance wins even when both coordinate pairs are valid; the geodesic value is
        // used only when the payload distance is missing or not positive.
        val distance = serverDistance ?: geodesicDistance
        // Estimate from distance at an assumed urban speed (never below 5 km/h), at least 1 minute
        val estimatedEta = distance?.takeIf { it > 0.0 }?.let {
            // Example at the default 25 km/h: 5 km gives 5/25*60 = 12 minutes, and 0.1 km gives
            // 0.24, which rounds up to 1.
            kotlin.math.ceil((it / assumedUrbanSpeedKmh.coerceAtLeast(5.0)) * 60.0).toInt().coerceAtLeast(1)
        }
        return RouteMetrics(
            pickupDistanceKm = distance,
            pickupEtaMin = serverEta ?: estimatedEta,
            distanceSource = when {
                serverDistance != null -> "server"
                geodesicDistance != null -> "geodesic_fallback"
                else -> "unavailable"
            },
            etaSource = when {
                serverEta != null -> "server"
                estimatedEta != null -> "bounded_estimate"
                else -> "unavailable"
            }
        )
    }

    /**
     * receiptState is empty only in the AVAILABLE case.
     */
    data class OfferAvailability(
        val available: Boolean,
        val state: String,
        val title: String,
        val message: String,
        val receiptState: String
    )

    fun offerAvailability(code: String?, fallbackMessage: String = ""): OfferAvailability {
        /**
         * Codes are trimmed and lowercased with the root locale, so " Expired " matches. Null,
         * blank or any unlisted code falls to the available branch, and fallbackMessage replaces
         * the default text only in the UNAVAILABLE and AVAILABLE branches.
         */
        return when (code.orEmpty().trim().lowercase(Locale.ROOT)) {
            "already_taken", "assigned_to_other_driver", "job_taken" -> OfferAvailability(
                available = false,
                state = "TAKEN",
                title = "Đã có tài xế khác nhận",
                message = "Cuốc đã được một tài xế khác nhận trước.",
                receiptState = "RESOLVED"
            )
            "expired", "ttl_expired", "offer_expired" -> OfferAvailability(
                available = false,
                state = "EXPIRED",
                title = "Cuốc đã hết hạn",
                message = "Thời hạn nhận cuốc đã kết thúc.",
                receiptState = "EXPIRED"
            )
            "invalid_offer", "offer_not_active", "job_not_available", "offer_not_available" -> OfferAvailability(
                available = false,
                state = "UNAVAILABLE",
                title = "Cuốc không còn khả dụng",
                message = fallbackMessage.ifBlank { "Trạng thái cuốc đã thay đổi trên máy chủ." },
                receiptState = "RESOLVED"
            )
            else -> OfferAvailability(
                available = true,
                state = "AVAILABLE",
                title = "Cuốc đang khả dụng",
                message = fallbackMessage,
                receiptState = ""
            )
        }
    }

    data class FinancialCheck(
        val computedTotal: Long?,
        val mismatch: Boolean,
        val warning: String
    )

    fun financialCheck(subtotal: Long, shippingFee: Long, discount: Long, notifiedTotal: Long): FinancialCheck {
        /**
         * With no positive component there is nothing to check, so computedTotal is null and no
         * mismatch is reported.
         */
        if (subtotal <= 0L && shippingFee <= 0L && discount <= 0L) return FinancialCheck(null, false, "")
        /**
         * Negative inputs count as zero and the result never drops below zero; subtotal 100000,
         * fee 15000 and discount 20000 give 95000.
         */
        val computed = (subtotal.coerceAtLeast(0L) + shippingFee.coerceAtLeast(0L) - discount.coerceAtLeast(0L)).coerceAtLeast(0L)
        /**
         * A missing or non-positive notified total skips the comparison but still returns the
         * computed value.
         */
        if (notifiedTotal <= 0L) return FinancialCheck(computed, false, "")
        val mismatch = computed != notifiedTotal
        return FinancialCheck(
            computedTotal = computed,
            mismatch = mismatch,
            warning = if (mismatch) "Tổng tiền trong thông báo khác phép cộng chi tiết. Mở đơn hàng để đối soát trạng thái hiện tại." else ""
        )
    }

    fun compactTimeWindow(raw: String?): String {
        // Every whitespace run, newlines included, becomes one space, and at most 120 characters
        // are kept.
        return raw.orEmpty().trim().replace(Regex("\\s+"), " ").take(120)
    }

    private fun parsePositiveDouble(raw: String?): Double? {
        // Commas become dots and every character other than digits, dots and signs is stripped, so
        // "3,5 km" parses as 3.5.
        val normalized = raw.orEmpty().trim()
            .replace(',', '.')
            .replace(Regex("[^0-9.+-]"), "")
        val value = normalized.toDoubleOrNull() ?: return null
        return value.takeIf { it > 0.0 && it.isFinite() }
    }

    private fun validLatLng(lat: Double?, lng: Double?): Boolean {
        if (lat == null || lng == null) return false
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return false
        // Exactly 0,0 counts as missing coordinates, like any out-of-range latitude or longitude.
        return !(lat == 0.0 && lng == 0.0)
    }

    private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius, so the result is great-circle distance rather than road distance.
        val earthRadiusKm = 6371.0088
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = kotlin.math.sin(dLat / 2.0).pow(2.0) +
            kotlin.math.cos(Math.toRadians(lat1)) * kotlin.math.cos(Math.toRadians(lat2)) *
            kotlin.math.sin(dLng / 2.0).pow(2.0)
        // Clamping a to 0..1 keeps rounding error from pushing sqrt or asin outside their domain.
        return earthRadiusKm * 2.0 * kotlin.math.asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

}
