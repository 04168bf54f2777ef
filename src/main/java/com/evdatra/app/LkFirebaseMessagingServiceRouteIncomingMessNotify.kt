/*
 * Binds handleIncomingMessNotify as the router's second message function, alongside the
 * chat-screen route.
 */
package com.evdatra.app

import com.google.firebase.messaging.RemoteMessage
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity, name and JVM signature describe the target; invoke is what actually calls it on the
 * stored receiver.
 */
internal class LkFirebaseMessagingServiceRouteIncomingMessNotify(receiver: Any) : FunctionReferenceImpl(
    3,
    receiver,
    LkFirebaseMessagingService::class.java,
    "handleIncomingMessNotify",
    "handleIncomingMessNotify(Ljava/util/Map;Lcom/google/firebase/messaging/RemoteMessage;Lcom/evdatra/app/NotifyPrefsStore\$Snapshot;)V",
    0
), Function3<Map<String, String>, RemoteMessage, NotifyPrefsStore.Snapshot, Any?> {
    override fun invoke(p1: Map<String, String>, p2: RemoteMessage, p3: NotifyPrefsStore.Snapshot) {
        (receiver as LkFirebaseMessagingService).handleIncomingMessNotify(p1, p2, p3)
    }
}
