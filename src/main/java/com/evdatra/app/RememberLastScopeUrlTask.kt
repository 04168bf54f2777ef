/*
 * Runs the supplied write once. Its Result is dropped, so the caller of run gets no failure back.
 */
package com.evdatra.app

class RememberLastScopeUrlTask(
    private val write: () -> Result<Unit>,
) {
    fun run() {
        write()
    }
}
