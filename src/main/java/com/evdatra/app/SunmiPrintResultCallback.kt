/*
 * Adapts a Sunmi print callback so that it resumes the waiting coroutine with the (success,
 * message) pair.
 */
package com.evdatra.app

import kotlinx.coroutines.CancellableContinuation

private class SunmiPrintResultCallback(
    private val cont: CancellableContinuation<Pair<Boolean, String>>
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        // This check drops calls that arrive after cancellation or a first resume, since resuming
        // twice throws.
        if (cont.isActive) {
            cont.resumeWith(kotlin.Result.success(success to message))
        }
    }
}
