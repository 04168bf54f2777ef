/*
 * Routes order-related push message types to the supplied smart handler and reports whether the
 * type was handled.
 */
package com.evdatra.app

import com.google.firebase.messaging.RemoteMessage

class StoreOrderHandlerR680(private val smart: (String, Map<String, String>, RemoteMessage, NotifyPrefsStore.Snapshot) -> Unit) {
    fun dispatch(type: String, data: Map<String, String>, remoteMessage: RemoteMessage, prefs: NotifyPrefsStore.Snapshot): Boolean {
        // A listed type calls smart and returns true, while any other type returns false without
        // calling it.
        when (type) {
            "store_order_status", "order_shipping", "store_order_new", "order_new", "new_order", "incoming_order", "order_status", "order_update" -> return smart(type, data, remoteMessage, prefs).let { true }
            else -> return false
        }
    }
}
