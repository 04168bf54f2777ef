/*
 * Extension that applies the lock-screen privacy policy with default public text; JvmName sets the
 * Java-facing class name.
 */
@file:JvmName("NotificationPrivacyPolicyKt")

package com.evdatra.app

import android.content.Context
import androidx.core.app.NotificationCompat

fun NotificationCompat.Builder.applyLockscreenPrivacy(context: Context, channelId: String): NotificationCompat.Builder =
    NotificationPrivacyPolicy.apply(this, context, channelId)
