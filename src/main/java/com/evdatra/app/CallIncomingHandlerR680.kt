/*
 * Routes a push message type to a caller-supplied callback, either for an incoming call or for a
 * call ending.
 */
package com.evdatra.app

class CallIncomingHandlerR680(
    private val incoming: (Map<String, String>, NotifyPrefsStore.Snapshot) -> Unit,
    private val ended: (Map<String, String>) -> Unit,
) {
    /**
     * Returns true only when a callback ran; unknown types return false and do nothing.
     */
    fun dispatch(
        type: String,
        data: Map<String, String>,
        prefs: NotifyPrefsStore.Snapshot,
    ): Boolean = when (type) {
        "incoming_call" -> {
            incoming(data, prefs)
            true
        }
        "call_cancelled", "call_stop", "call_cancel", "call_end", "call_ended" -> {
            ended(data)
            true
        }
        else -> false
    }
}
