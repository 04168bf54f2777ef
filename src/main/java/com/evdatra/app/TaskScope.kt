/*
 * Pairs a numeric account id with a device id string as one value.
 */
package com.evdatra.app

data class TaskScope(
    val accountId: Long,
    val deviceId: String,
)
