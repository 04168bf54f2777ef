/*
 * Binds handleIncomingCallEnded, which takes only the payload, as the router's call-ended
 * function.
 */
package com.evdatra.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LkFirebaseMessagingServiceRouteIncomingCallEnded(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    LkFirebaseMessagingService::class.java,
    "handleIncomingCallEnded",
    "handleIncomingCallEnded(Ljava/util/Map;)V",
    0
), Function1<Map<String, String>, Any?> {
    /**
     * Casts the stored receiver back to the service before calling, so any other receiver type
     * fails with ClassCastException.
     */
    override fun invoke(p1: Map<String, String>) {
        (receiver as LkFirebaseMessagingService).handleIncomingCallEnded(p1)
    }
}
