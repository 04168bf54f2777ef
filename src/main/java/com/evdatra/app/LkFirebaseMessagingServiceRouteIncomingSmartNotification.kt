/*
 * Binds handleIncomingSmartNotification for the router's store-order handler. The route type comes
 * first, then payload, message and preferences.
 */
package com.evdatra.app

import com.google.firebase.messaging.RemoteMessage
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Shares its target with LkFirebaseMessagingServiceRouteIncomingSmartNotificationAlt; only the
 * role the router gives each object differs.
 */
internal class LkFirebaseMessagingServiceRouteIncomingSmartNotification(receiver: Any) : FunctionReferenceImpl(
    4,
    receiver,
    LkFirebaseMessagingService::class.java,
    "handleIncomingSmartNotification",
    "handleIncomingSmartNotification(Ljava/lang/String;Ljava/util/Map;Lcom/google/firebase/messaging/RemoteMessage;Lcom/evdatra/app/NotifyPrefsStore\$Snapshot;)V",
    0
), Function4<String, Map<String, String>, RemoteMessage, NotifyPrefsStore.Snapshot, Any?> {
    override fun invoke(p1: String, p2: Map<String, String>, p3: RemoteMessage, p4: NotifyPrefsStore.Snapshot) {
        (receiver as LkFirebaseMessagingService).handleIncomingSmartNotification(p1, p2, p3, p4)
    }
}
