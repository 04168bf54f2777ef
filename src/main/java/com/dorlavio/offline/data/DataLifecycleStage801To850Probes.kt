/*
 * Builds fresh stage 801-850 probes from a name alone, so each keeps the disallowed, report-only,
 * dry-run defaults.
 */
package com.dorlavio.offline.data

object DataLifecycleStage801To850Probes {
    fun controlledCanaryExecutionReadinessProbe(): DataLifecycleStage801To850Probe = DataLifecycleStage801To850Probe(name = "controlled_canary_dryrun_rehearsal_locked")
    fun executionPlanProbe(): DataLifecycleStage801To850Probe = DataLifecycleStage801To850Probe(name = "canary_execution_plan_not_signed")
}
