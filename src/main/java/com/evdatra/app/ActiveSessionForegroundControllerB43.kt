/*
 * Starts and ends foreground sessions from the UI. Each begin wrapper fixes the kind and the
 * camera and microphone flags, then calls begin. begin checks that the activity is visible and the
 * permissions are granted, stores a sanitized record, then asks the service to reconcile. end and
 * endKind first remove records from the store, then dispatch. dispatch stops the service when no
 * active record remains and otherwise starts it to reconcile again. Failures are recorded in the
 * store and returned as false rather than thrown.
 */
package com.evdatra.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

object ActiveSessionForegroundControllerB43 {
    /**
     * The microphone is always required for a call; the camera is required only when video is
     * true.
     */
    fun beginCall(
        activity: ComponentActivity,
        sessionId: String,
        label: String,
        returnUrl: String = "",
        video: Boolean = false
    ): Boolean = begin(activity, ActiveSessionForegroundContractB43.Kind.CALL, sessionId, label, usesCamera = video, usesMicrophone = true, returnUrl = returnUrl)

    fun beginLive(activity: ComponentActivity, sessionId: String, label: String): Boolean =
        begin(activity, ActiveSessionForegroundContractB43.Kind.LIVE, sessionId, label, usesCamera = true, usesMicrophone = true)

    /**
     * The job id doubles as the session id. Trailing slashes are stripped from BASE_URL so the
     * dashboard path joins with exactly one slash.
     */
    fun beginTrip(activity: ComponentActivity, jobId: Long, label: String): Boolean =
        begin(
            activity,
            ActiveSessionForegroundContractB43.Kind.ACTIVE_TRIP,
            jobId.toString(),
            label,
            jobId = jobId,
            returnUrl = AppConfig.BASE_URL.trimEnd('/') + "/driver/dashboard.php?job_id=" + jobId
        )

    /**
     * The default equals the UPLOAD cap, so boundedDuration passes it through as 1,200,000 ms
     * unless the caller asks for less.
     */
    fun beginUpload(activity: ComponentActivity, sessionId: String, label: String, maxDurationMs: Long = ActiveSessionForegroundContractB43.Kind.UPLOAD.defaultMaxDurationMs): Boolean =
        begin(activity, ActiveSessionForegroundContractB43.Kind.UPLOAD, sessionId, label, maxDurationMs = maxDurationMs)

    /**
     * maxDurationMs stays 0 here, so the session gets the full PRINT cap of 300,000 ms.
     */
    fun beginPrint(activity: ComponentActivity, sessionId: String, label: String): Boolean =
        begin(activity, ActiveSessionForegroundContractB43.Kind.PRINT, sessionId, label)

    /**
     * Removal happens before dispatch, so dispatch sees only the remaining records and stops the
     * service if none are left.
     */
    fun end(context: Context, kind: ActiveSessionForegroundContractB43.Kind, sessionId: String) {
        ActiveSessionForegroundStoreB43.remove(context, kind, sessionId)
        dispatch(context, "com.evdatra.app.b43.RECONCILE")
    }

    /**
     * Removes every record of this kind in one step, then reconciles the same way end does.
     */
    fun endKind(context: Context, kind: ActiveSessionForegroundContractB43.Kind) {
        ActiveSessionForegroundStoreB43.removeKind(context, kind)
        dispatch(context, "com.evdatra.app.b43.RECONCILE")
    }

    private fun begin(
        activity: ComponentActivity,
        kind: ActiveSessionForegroundContractB43.Kind,
        sessionId: String,
        label: String,
        jobId: Long = 0L,
        returnUrl: String = "",
        maxDurationMs: Long = 0L,
        usesCamera: Boolean = false,
        usesMicrophone: Boolean = false
    ): Boolean {
        // Refuses when the activity is finishing, destroyed or below STARTED. Nothing is written
        // to the store in that case; only the "activity_not_visible" error is recorded, and the
        // method returns false.
        if (activity.isFinishing || activity.isDestroyed || !activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
            ActiveSessionForegroundStoreB43.recordError(activity, "activity_not_visible", kind.wire)
            return false
        }
        if (!permissionsReady(activity, kind, usesCamera, usesMicrophone)) {
            ActiveSessionForegroundStoreB43.recordError(activity, "permission_not_ready", kind.wire)
            return false
        }

        // The expiry is now plus the clamped duration. LIVE with the default 0 expires 43,200,000
        // ms (12 h) after start.
        val now = System.currentTimeMillis()
        val safeId = ActiveSessionForegroundContractB43.safeSessionId(sessionId)
        val duration = ActiveSessionForegroundContractB43.boundedDuration(kind, maxDurationMs)
        // The record is stored before the service starts, so the reconcile pass can find it. The
        // record keys on the sanitized id, not the raw one.
        ActiveSessionForegroundStoreB43.put(
            activity,
            ActiveSessionForegroundStoreB43.Record(
                kind = kind,
                sessionId = safeId,
                label = ActiveSessionForegroundContractB43.safeLabel(label, kind.title),
                startedAtMs = now,
                expiresAtMs = now + duration,
                jobId = jobId.coerceAtLeast(0L),
                returnUrl = returnUrl,
                usesCamera = usesCamera,
                usesMicrophone = usesMicrophone
            )
        )

        // If the start throws, the record just stored is removed under the same sanitized id, so
        // no session is left behind without a running service. "start_failed" is recorded with the
        // exception message.
        return try {
            val intent = Intent(activity, ActiveSessionForegroundServiceB43::class.java)
                .setAction("com.evdatra.app.b43.RECONCILE")
            ContextCompat.startForegroundService(activity, intent)
            true
        } catch (t: Throwable) {
            ActiveSessionForegroundStoreB43.remove(activity, kind, safeId)
            ActiveSessionForegroundStoreB43.recordError(activity, "start_failed", t.message)
            false
        }
    }

    /**
     * Uses the application context, so it works from any Context. A failure from stopService is
     * dropped silently; a failure from starting is recorded as "reconcile_dispatch_failed".
     */
    private fun dispatch(context: Context, action: String) {
        val app = context.applicationContext
        val intent = Intent(app, ActiveSessionForegroundServiceB43::class.java).setAction(action)
        if (ActiveSessionForegroundStoreB43.active(app).isEmpty()) {
            runCatching { app.stopService(intent) }
            return
        }
        runCatching { ContextCompat.startForegroundService(app, intent) }
            .onFailure { ActiveSessionForegroundStoreB43.recordError(app, "reconcile_dispatch_failed", it.message) }
    }

    private fun permissionsReady(
        context: Context,
        kind: ActiveSessionForegroundContractB43.Kind,
        usesCamera: Boolean,
        usesMicrophone: Boolean
    ): Boolean {
        fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
        // Camera and microphone are checked only when the caller flags them.
        if (usesCamera && !granted(Manifest.permission.CAMERA)) return false
        if (usesMicrophone && !granted(Manifest.permission.RECORD_AUDIO)) return false
        // A trip needs either fine or coarse location. The other kinds need no permission beyond
        // their camera and microphone flags.
        if (kind == ActiveSessionForegroundContractB43.Kind.ACTIVE_TRIP) {
            return granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                granted(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        return true
    }
}
