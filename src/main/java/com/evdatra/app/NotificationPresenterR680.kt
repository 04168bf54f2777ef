/*
 * Instance-based front for NotificationPostCoordinatorB41. notify forwards every argument
 * unchanged, so posting and recording follow that object's order.
 */
package com.evdatra.app

import android.app.Notification
import android.content.Context

class NotificationPresenterR680(context: Context) {
    /**
     * Only the application context is kept, so the presenter never holds the caller's activity or
     * service.
     */
    private val app = context.applicationContext

    fun notify(
        notificationId: Int,
        notification: Notification,
        eventId: String,
        routeType: String,
        entityKey: String = ""
    ) {
        NotificationPostCoordinatorB41.notify(
            context = app,
            notificationId = notificationId,
            notification = notification,
            eventId = eventId,
            routeType = routeType,
            entityKey = entityKey
        )
    }
}
