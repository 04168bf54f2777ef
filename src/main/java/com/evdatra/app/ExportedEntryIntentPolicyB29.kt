/*
 * Normalizes intents that reach exported entry points before they are used. An intent that
 * InternalIntentIntegrityB29 verifies as internal is returned untouched, extras included. Any
 * other intent loses all its extras and is reduced to an allowed shape: MAIN, a shortcut action
 * with no data, or VIEW with a link cleaned by IntentIntegrityCoreB29. Everything else becomes
 * MAIN with no data.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object ExportedEntryIntentPolicyB29 {
    const val ACTION_OPEN_DASHBOARD = "com.evdatra.app.OPEN_ROLE_DASHBOARD"
    const val ACTION_OPEN_HEALTH = "com.evdatra.app.OPEN_APP_HEALTH"
    const val ACTION_OPEN_INBOX = "com.evdatra.app.OPEN_NOTIFICATION_INBOX"
    const val ACTION_OPEN_BACKGROUND_TASKS = "com.evdatra.app.OPEN_BACKGROUND_TASKS"

    /**
     * ACTION_OPEN_BACKGROUND_TASKS is not in this set, so sanitize turns an external intent with
     * that action into plain MAIN.
     */
    private val shortcutActions = setOf(
        ACTION_OPEN_DASHBOARD, ACTION_OPEN_INBOX, ACTION_OPEN_HEALTH
    )
    private val appLinkPaths = setOf(
        "/notification_inbox.php",
        "/native_dashboard.php",
        "/app_health.php"
    )

    fun sanitize(context: Context, source: Intent?): Intent {
        // A null source is replaced with a new MAIN intent, so the caller always gets a non-null
        // result.
        val intent = source ?: Intent(Intent.ACTION_MAIN)
        if (InternalIntentIntegrityB29.consumeVerified(context, intent)) return intent

        // The passed-in intent is changed in place and the same object is returned, so the
        // caller's reference sees the stripped extras.
        intent.replaceExtras(Bundle())
        InternalIntentIntegrityB29.record(context, "sanitized_external_count")
        when {
            intent.action == Intent.ACTION_MAIN -> {
                intent.data = null
                intent.action = Intent.ACTION_MAIN
            }
            intent.action in shortcutActions -> {
                intent.data = null
            }
            intent.action == Intent.ACTION_VIEW -> {
                val cleanData = sanitizeAppLink(intent.data)
                if (cleanData != null) {
                    intent.data = cleanData
                    intent.action = Intent.ACTION_VIEW
                } else {
                    InternalIntentIntegrityB29.record(context, "rejected_external_view_count")
                    intent.data = null
                    intent.action = Intent.ACTION_MAIN
                }
            }
            else -> {
                intent.data = null
                intent.action = Intent.ACTION_MAIN
            }
        }
        return intent
    }

    /**
     * Returns null for a null uri or whenever the core check rejects the string; otherwise it
     * returns the cleaned string parsed back into a Uri.
     */
    fun sanitizeAppLink(uri: Uri?): Uri? {
        val clean = IntentIntegrityCoreB29.sanitizeExternalAppLink(uri?.toString())
        return clean?.let(Uri::parse)
    }
}
