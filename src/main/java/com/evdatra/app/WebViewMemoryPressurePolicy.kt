/*
 * Maps a ComponentCallbacks2 trim level to a WebViewMemoryTrimAction, checking the highest
 * thresholds first.
 */
package com.evdatra.app

import android.content.ComponentCallbacks2

object WebViewMemoryPressurePolicy {
    const val RUNNING_LOW = ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
    const val UI_HIDDEN = ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
    const val MODERATE = ComponentCallbacks2.TRIM_MEMORY_MODERATE
    const val COMPLETE = ComponentCallbacks2.TRIM_MEMORY_COMPLETE

    /**
     * Branch order decides the result. For example, 40 (background) skips the exact UI_HIDDEN
     * match and lands on RUNNING_LOW, giving QUARTER, while 5 is below RUNNING_LOW and gives NONE.
     */
    fun action(level: Int): WebViewMemoryTrimAction = when {
        level >= COMPLETE -> WebViewMemoryTrimAction.ALL
        level >= MODERATE -> WebViewMemoryTrimAction.QUARTER
        // UI hidden (20) is matched exactly so it maps to HALF rather than QUARTER.
        level == UI_HIDDEN -> WebViewMemoryTrimAction.HALF
        level >= RUNNING_LOW -> WebViewMemoryTrimAction.QUARTER
        else -> WebViewMemoryTrimAction.NONE
    }
}
