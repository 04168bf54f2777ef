/*
 * Builds fresh stage 851-1050 probes from a name alone, so each is disallowed, report-only,
 * dry-run and owner-gated by default.
 */
package com.dorlavio.offline.data

object DataLifecycleStage851To1050Probes {
    fun fullRealOperationCompletionProbe(): DataLifecycleStage851To1050Probe = DataLifecycleStage851To1050Probe(name = "full_real_operation_completion_gated")
    fun canaryFirstRealRunProbe(): DataLifecycleStage851To1050Probe = DataLifecycleStage851To1050Probe(name = "controlled_canary_first_real_run_not_allowed_by_import")
}
