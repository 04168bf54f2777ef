/*
 * Posts a notification, then logs it twice: as presented in the diagnostics store and as a
 * DISPLAYED receipt, keyed by event id, route type and notification id.
 */
package com.evdatra.app

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat

object NotificationPostCoordinatorB41 {
    @SuppressLint("MissingPermission")
    fun notify(context: Context, notificationId: Int, notification: Notification, eventId: String, routeType: String, entityKey: String = "") {
        NotificationManagerCompat.from(context).notify(notificationId, notification)
        // Runs only after notify returns, so a post that throws leaves no record.
        IncomingDiagnosticsStoreR678.recordNotificationPresented(context, eventId, routeType, notificationId)
        NotificationReceiptStoreB41.record(context, eventId, "DISPLAYED", routeType, notificationId, entityKey)
    }
}
