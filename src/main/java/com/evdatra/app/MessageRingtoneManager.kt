/*
 * Forwards start and stop to MessRingtoneManager, serialized on this object's lock.
 */
package com.evdatra.app

import android.content.Context

object MessageRingtoneManager {

    @Synchronized
    fun start(context: Context) {
        MessRingtoneManager.start(context)
    }

    @Synchronized
    fun stop() {
        MessRingtoneManager.stop()
    }
}
