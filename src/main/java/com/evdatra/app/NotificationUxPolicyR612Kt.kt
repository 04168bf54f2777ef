/*
 * Adds a notification builder extension that passes redacted, route-based lockscreen title and
 * text to NotificationPrivacyPolicy.
 */
@file:JvmName("NotificationUxPolicyR612Kt")

package com.evdatra.app

import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Route types are trimmed and lowercased first, and unrecognized routes get generic wording.
 */
fun NotificationCompat.Builder.applyRouteLockscreenPrivacy(
    context: Context,
    channelId: String,
    routeType: String,
): NotificationCompat.Builder = NotificationPrivacyPolicy.apply(this, context, channelId,
    NotificationUxPolicyR612.publicTitle(routeType),
    NotificationUxPolicyR612.publicText(routeType))
