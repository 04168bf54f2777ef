/*
 * Passes messages whose type is one of three offer type names to the injected callback and returns
 * whether it did so.
 */
package com.evdatra.app

import com.google.firebase.messaging.RemoteMessage

class DriverOfferHandlerR680(private val incoming: (Map<String, String>, RemoteMessage, NotifyPrefsStore.Snapshot) -> Unit) {
    fun dispatch(type: String, data: Map<String, String>, remoteMessage: RemoteMessage, prefs: NotifyPrefsStore.Snapshot): Boolean {
        if (type != "driver_job_offer" && type != "driver_offer" && type != "job_offer") return false
        incoming(data, remoteMessage, prefs); return true
    }
}
