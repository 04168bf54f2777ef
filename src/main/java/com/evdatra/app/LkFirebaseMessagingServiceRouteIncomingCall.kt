/*
 * Wraps handleIncomingCall as a bound function reference so the router can call it with a payload
 * and a preference snapshot.
 */
package com.evdatra.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 2 and the JVM signature describe the target method; the receiver is the owning
 * service.
 */
internal class LkFirebaseMessagingServiceRouteIncomingCall(receiver: Any) : FunctionReferenceImpl(
    2,
    receiver,
    LkFirebaseMessagingService::class.java,
    "handleIncomingCall",
    "handleIncomingCall(Ljava/util/Map;Lcom/evdatra/app/NotifyPrefsStore\$Snapshot;)V",
    0
), Function2<Map<String, String>, NotifyPrefsStore.Snapshot, Any?> {
    override fun invoke(p1: Map<String, String>, p2: NotifyPrefsStore.Snapshot) {
        (receiver as LkFirebaseMessagingService).handleIncomingCall(p1, p2)
    }
}
