/*
 * Has the same fields and defaults as the 701 to 750 probe class, but is a separate type.
 */
package com.dorlavio.offline.data

data class DataLifecycleStage751To800Probe(
    val name: String,
    val allowed: Boolean = false,
    val reportOnly: Boolean = true,
    val dryRunOnly: Boolean = true
)
