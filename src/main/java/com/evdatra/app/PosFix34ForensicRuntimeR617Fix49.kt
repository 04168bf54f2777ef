package com.evdatra.app

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Marks, once per process, that the import path runs with the protected event log available, so
// each controlled import leaves a trace in it.
object PosFix34ForensicRuntimeR617Fix49 {
    private val ensured = AtomicBoolean(false)

    fun ensure(context: Context) {
        if (!ensured.compareAndSet(false, true)) return
        runCatching {
            PosOfflineSecureDatabaseR617A3.recordEvent(context.applicationContext, "FIX49_FORENSIC_RUNTIME_READY", JSONObject().put("process_started_ms", System.currentTimeMillis()))
        }.onFailure { ensured.set(false) }
    }
}
