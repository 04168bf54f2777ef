package com.evdatra.app

import android.content.Context
import android.provider.Settings

/**
 * B15 motion settings read from the system: the animator duration scale that the user or the
 * accessibility "remove animations" option sets.
 */
object UiMotionPerformance {
    /** A scale of 0 turns animations off; a missing setting reads as the default 1. */
    fun animationsEnabled(context: Context): Boolean = animatorScale(context) > 0f

    /** Any scale below the default counts as a request for reduced motion. */
    fun reducedMotion(context: Context): Boolean = animatorScale(context) < 1f

    private fun animatorScale(context: Context): Float = runCatching {
        Settings.Global.getFloat(context.applicationContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }.getOrDefault(1f)
}
