/*
 * Each incoming event kind carries its wire name, priority and default lifetime in milliseconds.
 */
package com.evdatra.app

enum class IncomingEventKindR677(
    val wire: String,
    val priority: Int,
    val defaultTtlMs: Long,
) {
    CALL("call", 400, 90_000L),
    DRIVER_OFFER("driver_offer", 300, 90_000L),
    STORE_ORDER("store_order", 200, 180_000L),
    MESSAGE("message", 100, 60_000L),
}
