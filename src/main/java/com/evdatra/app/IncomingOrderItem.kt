/*
 * Immutable order line; variant, note and options default to empty strings.
 */
package com.evdatra.app

data class IncomingOrderItem(
    val name: String,
    val quantity: Int,
    val unitPrice: Long,
    val variant: String = "",
    val note: String = "",
    val options: String = ""
)
