/*
 * Forwards a notification receipt to NotificationReceiptStoreB41, with notification id and entity
 * key optional.
 */
package com.evdatra.app

import android.content.Context

class IncomingReceiptReporterR680(context: Context) {
    /**
     * Only the application context is kept, never the passed one.
     */
    private val app = context.applicationContext

    fun record(
        eventId: String,
        state: String,
        routeType: String,
        notificationId: Int = 0,
        entityKey: String = ""
    ) {
        NotificationReceiptStoreB41.record(
            app,
            eventId,
            state,
            routeType,
            notificationId,
            entityKey,
        )
    }
}
