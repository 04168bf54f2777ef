package com.evdatra.app

// Roles admitted per native archive domain: store orders are kept for the store and the customer,
// driver trips for the driver.
object NativeArchiveConstants {
    val STORE_ROLES = setOf("store", "customer")
    val DRIVER_ROLES = setOf("driver")
}
