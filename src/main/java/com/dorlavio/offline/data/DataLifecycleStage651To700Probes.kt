/*
 * Reports final release governance as locked; the function always returns true.
 */
package com.dorlavio.offline.data

object DataLifecycleStage651To700Probes {
    fun finalReleaseGovernanceLocked(): Boolean = true
}
