/*
 * Each function builds a new probe from just a name, so the defaults leave it disallowed.
 */
package com.dorlavio.offline.data

object DataLifecycleStage701To750Probes {
    fun ownerActivationPrearmProbe() = DataLifecycleStage701To750Probe("owner_activation_prearm_locked")
    fun controlledCanaryProbe() = DataLifecycleStage701To750Probe("controlled_canary_not_armed")
}
