/*
 * Builds two named probe values for the stage 751-800 lifecycle step, creating a fresh instance on
 * every call with only its name supplied.
 */
package com.dorlavio.offline.data

object DataLifecycleStage751To800Probes {
    fun controlledCanaryExecutionReadinessProbe(): DataLifecycleStage751To800Probe = DataLifecycleStage751To800Probe(name = "controlled_canary_execution_readiness_locked")
    fun executionPlanProbe(): DataLifecycleStage751To800Probe = DataLifecycleStage751To800Probe(name = "canary_execution_plan_not_signed")
}
