/*
 * Probe record with an owner-gate flag that is required by default.
 */
package com.dorlavio.offline.data

data class DataLifecycleStage851To1050Probe(
    val name: String,
    val allowed: Boolean = false,
    val reportOnly: Boolean = true,
    val dryRunOnly: Boolean = true,
    val ownerGateRequired: Boolean = true,
)
