/*
 * Immutable probe record; supplying only a name yields a disallowed, report-only, dry-run probe.
 */
package com.dorlavio.offline.data

data class DataLifecycleStage801To850Probe(
    val name: String,
    val allowed: Boolean = false,
    val reportOnly: Boolean = true,
    val dryRunOnly: Boolean = true,
)
