/*
 * Holds the constants for the notification inbox: release and contract identifiers, the local
 * database name and schema version, row, list, retention and payload limits, plus the web and API
 * paths and the intent action and extra names.
 */
package com.evdatra.app

object NotificationInboxContract {
    const val RELEASE = "LK24H_NOTIFICATION_INBOX_B2_R1"
    const val VERSION = "v20260718_notification_inbox_b2_r1"
    const val CONTRACT_VERSION = "LK24H_NOTIFICATION_INBOX_CONTRACT_V1"

    const val DATABASE_NAME = "lk24h_notification_inbox_v1.db"
    const val DATABASE_VERSION = 1
    const val MAX_ROWS = 3_000
    const val LIST_LIMIT = 150
    const val READ_RETENTION_DAYS = 90
    const val EXPIRED_RETENTION_DAYS = 30
    /**
     * This is 32 KiB, or 32,768 bytes.
     */
    const val MAX_PAYLOAD_BYTES = 32 * 1024

    const val WEB_ENTRY = "/notification_inbox.php"
    const val SERVER_ENDPOINT = "/api/notification_inbox.php"
    const val ACTION_OPEN_INBOX = "com.evdatra.app.OPEN_NOTIFICATION_INBOX"
    const val EXTRA_EVENT_ID = "lk24h_inbox_event_id"
}
