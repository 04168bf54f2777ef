/*
 * Sends a push type to one of two caller-supplied callbacks. The four chat and incoming types go
 * to incoming, and the five new and notify types go to notifyOnly. Either callback gets the data,
 * message and prefs unchanged. Returns false, calling neither, for unknown types.
 */
package com.evdatra.app

import com.google.firebase.messaging.RemoteMessage

/**
 * Routes message push types to the incoming handler or the notify-only handler.
 */
class MessageHandlerR680(
    private val incoming: (Map<String, String>, RemoteMessage, NotifyPrefsStore.Snapshot) -> Unit,
    private val notifyOnly: (Map<String, String>, RemoteMessage, NotifyPrefsStore.Snapshot) -> Unit
) {

    fun dispatch(
        type: String,
        data: Map<String, String>,
        remoteMessage: RemoteMessage,
        prefs: NotifyPrefsStore.Snapshot
    ): Boolean {
        when (type) {
            "incoming_message", "message_incoming",
            "chat_message", "mess_message" -> {
                incoming(data, remoteMessage, prefs)
                return true
            }
            "message_new", "mess_new", "chat_new", "mess_notify", "chat_notify" -> {
                notifyOnly(data, remoteMessage, prefs)
                return true
            }
        }
        return false
    }
}
