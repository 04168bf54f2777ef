/*
 * Binds handleIncomingDriverOffer as a three-argument function object taking payload,
 * RemoteMessage and preference snapshot, in the order the router passes them.
 */
package com.evdatra.app

import com.google.firebase.messaging.RemoteMessage
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LkFirebaseMessagingServiceRouteIncomingDriverOffer(receiver: Any) : FunctionReferenceImpl(
    3,
    receiver,
    LkFirebaseMessagingService::class.java,
    "handleIncomingDriverOffer",
    "handleIncomingDriverOffer(Ljava/util/Map;Lcom/google/firebase/messaging/RemoteMessage;Lcom/evdatra/app/NotifyPrefsStore\$Snapshot;)V",
    0
), Function3<Map<String, String>, RemoteMessage, NotifyPrefsStore.Snapshot, Any?> {
    /**
     * Forwards the arguments unchanged; the Unit result satisfies the declared Any? return type.
     */
    override fun invoke(p1: Map<String, String>, p2: RemoteMessage, p3: NotifyPrefsStore.Snapshot) {
        (receiver as LkFirebaseMessagingService).handleIncomingDriverOffer(p1, p2, p3)
    }
}
