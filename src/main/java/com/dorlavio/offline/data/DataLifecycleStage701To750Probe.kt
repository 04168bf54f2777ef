/*
 * Describes one named probe whose defaults mark it disallowed, report-only and dry-run.
 */
package com.dorlavio.offline.data

data class DataLifecycleStage701To750Probe(
    val name: String,
    val allowed: Boolean = false,
    val reportOnly: Boolean = true,
    val dryRunOnly: Boolean = true
)
