/*
 * Routes a parsed push event to one handler. Money events go straight to the money callback. Other
 * events are offered to the call, message, driver and store-order handlers in that order. The
 * first handler that returns true ends routing, and an event that no handler claims reaches the
 * fallback with its type.
 */
package com.evdatra.app

import com.google.firebase.messaging.RemoteMessage

class IncomingEventRouterR680(
    private val call: CallIncomingHandlerR680,
    private val driver: DriverOfferHandlerR680,
    private val order: StoreOrderHandlerR680,
    private val message: MessageHandlerR680,
    private val money: (Map<String, String>, RemoteMessage, NotifyPrefsStore.Snapshot) -> Unit,
    private val fallback: (String, Map<String, String>, RemoteMessage, NotifyPrefsStore.Snapshot) -> Unit
) {
    fun dispatch(
        parsed: FcmEventParserR680.Parsed,
        data: Map<String, String>,
        remoteMessage: RemoteMessage,
        prefs: NotifyPrefsStore.Snapshot
    ) {
        if (parsed.isMoney) {
            money(data, remoteMessage, prefs)
            return
        }
        // Order matters here: a type claimed by an earlier handler is never offered to a later
        // one. The call handler is the only one that does not receive the RemoteMessage.
        if (call.dispatch(parsed.type, data, prefs)) return
        if (message.dispatch(parsed.type, data, remoteMessage, prefs)) return
        if (driver.dispatch(parsed.type, data, remoteMessage, prefs)) return
        if (order.dispatch(parsed.type, data, remoteMessage, prefs)) return
        fallback(parsed.type, data, remoteMessage, prefs)
    }
}
