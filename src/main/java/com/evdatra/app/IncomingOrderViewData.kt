/*
 * Immutable bundle of an incoming order's fields, with a default for every property, so callers
 * can set only what they have.
 */
package com.evdatra.app

internal data class IncomingOrderViewData(
    val title: String = "Đơn hàng mới",
    val body: String = "",
    val code: String = "",
    val customer: String = "",
    val store: String = "",
    val phone: String = "",
    val address: String = "",
    val items: List<IncomingOrderItem> = emptyList(),
    val itemCount: Int = 0,
    val subtotal: Long = 0,
    val shippingFee: Long = 0,
    val discount: Long = 0,
    val total: Long = 0,
    val paymentMethod: String = "",
    val paymentStatus: String = "",
    val orderStatus: String = "",
    val note: String = "",
    val createdAt: String = "",
    val fulfillmentType: String = "",
    val deliveryTimeWindow: String = "",
    val deliveryNote: String = "",
    val financialWarning: String = "",
    val deliveryPoint: IncomingGeoPoint? = null,
    val storeAddress: String = "",
    val storePoint: IncomingGeoPoint? = null
)
