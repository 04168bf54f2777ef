/*
 * Runs one provisioning pass only once the user is logged in with an online session, the gate is
 * not bypassed and the shell has shown first content. Progress is forwarded to the main thread,
 * and any non-cancellation failure becomes a terminal failure progress.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

suspend fun runProvisionRetry(fix17LoginSatisfied: MutableState<Boolean>, fix17HasOnlineSession: MutableState<Boolean>, bypassStartupGate: Boolean, instantShellFirstContentEpochFix21: MutableState<Long>, fix16Progress: MutableState<PosOfflineUnifiedProvisioningR617Fix16.Progress?>, activity: MainActivity, fix16Attempt: MutableState<Int>, startupGateDecision: MutableState<PosOfflineStartupGateR617Fix6.Decision?>) {
    if (!(fix17LoginSatisfied.value && fix17HasOnlineSession.value && !bypassStartupGate && instantShellFirstContentEpochFix21.value > 0L)) {
        return
    }
    // Let the first shell content settle before provisioning starts
    delay(6_000L)
    // Seeds a zero-percent progress only when none exists, so earlier progress is not overwritten.
    if (fix16Progress.value == null) {
        fix16Progress.value = PosOfflineUnifiedProvisioningR617Fix16.Progress(
            percent = 0,
            title = ""
        )
    }
    try {
        // An attempt count of 0 runs unforced; 1 or more forces provisioning.
        PosOfflineUnifiedProvisioningR617Fix16.provision(activity, force = fix16Attempt.value > 0) { p ->
            handleProvisionProgress(p, fix16Progress, fix17LoginSatisfied, fix17HasOnlineSession, startupGateDecision, activity)
        }
    } catch (t: Throwable) {
        // Rethrown so the coroutine still stops instead of reporting a failure.
        if (t is CancellationException) throw t
        // Combines the upper-cased exception class name and message, drops blank parts, joins them
        // with an underscore and caps the result at 104 characters, falling back to UNKNOWN.
        val reason = listOf(
            t::class.java.simpleName.uppercase().replace(Regex(""), "_").trim(*charArrayOf()).take(32),
            t.message.orEmpty().uppercase().replace(Regex(""), "_").trim(*charArrayOf()).take(72)
        ).filter { it.isNotBlank() }.joinToString("_").take(104).ifBlank { "UNKNOWN" }
        withContext(Dispatchers.Main) {
            markProvisioningFailure(fix16Progress, reason)
        }
    }
}
