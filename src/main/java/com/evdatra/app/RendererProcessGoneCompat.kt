/*
 * Reads renderer exit details that exist only from API 26 (O), giving fixed fallbacks on older
 * devices.
 */
package com.evdatra.app

import android.os.Build
import android.webkit.RenderProcessGoneDetail

/** Isolates API-level-specific renderer exit details in one small file. */
internal object RendererProcessGoneCompat {
    fun didCrash(detail: RenderProcessGoneDetail?): Boolean {
        // Gives false if the detail is null or the device is older than O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return detail?.didCrash() == true
        return false
    }
    fun rendererPriorityAtExit(detail: RenderProcessGoneDetail?): Int {
        // Gives 0 if the detail is null or the device is older than O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return detail?.rendererPriorityAtExit() ?: 0
        return 0
    }
}
