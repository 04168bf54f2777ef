/*
 * Builds the Intent for opening a notification link by trying three targets in order. A link
 * accepted as in-app opens MainActivity through a sealed intent. Otherwise an accepted HTTPS link
 * goes to an external viewer. Otherwise MainActivity opens the base URL, sealed under a separate
 * purpose label.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.net.Uri

object NotificationOpenHelper {
    fun normalizeInApp(raw: String?): String? =
        NotificationPayloadPolicy.normalizeTrustedInAppUrl(AppConfig.BASE_URL, raw)

    fun buildOpenIntent(context: Context, raw: String?): Intent {
        val internal = normalizeInApp(raw)
        // Checking in-app first means a link that normalizes to an app URL opens inside
        // MainActivity rather than a browser.
        if (internal != null) {
            return InternalIntentIntegrityB29.seal(
                context,
                Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse(internal)
                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                },
                purpose = "notification_open"
            )
        }

        val external = TransportSecurityPolicy.externalBrowserHttps(raw)
        if (external != null) {
            // This intent is not sealed, and NEW_TASK lets it start from a non-Activity context.
            return Intent(
                Intent.ACTION_VIEW,
                Uri.parse(external)
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        }

        // Reached when raw passes neither policy, so the caller still gets an intent to start.
        return InternalIntentIntegrityB29.seal(
            context,
            Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(AppConfig.BASE_URL)
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
            },
            purpose = "notification_fallback"
        )
    }
}
