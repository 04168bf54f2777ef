package com.evdatra.app

import android.content.Context
import androidx.work.WorkerParameters
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class FcmRegistrationWorker(
    context: Context,
    params: WorkerParameters
) : LoggedBackgroundWorker(
    context = context,
    params = params,
    taskName = "fcm_registration",
    uniqueName = "lk24h.b4.fcm.periodic"
) {
    override suspend fun executeTask(): TaskOutcome {
        val token = awaitFcmToken()
        if (token.isBlank()) return TaskOutcome("RETRY", "FCM_TOKEN_UNAVAILABLE")
        // Stored before registering, so the token is kept even when registration fails.
        LkPushRegistrationHelper.saveLatestToken(applicationContext, token)
        val result = LkPushRegistrationHelper.registerKnownTokenBlocking(
            applicationContext,
            token,
            "689.0-driver-native-presence-r1"
        )
        val detail = JSONObject()
            .put("http_code", result.httpCode)
            .put("message", result.message.take(500))
            .put("token_present", true)
        return when (result.code) {
            "REGISTERED", "THROTTLED" -> TaskOutcome("SUCCEEDED", result.code, detail)
            "NO_SESSION" -> TaskOutcome("SKIPPED", result.code, detail)
            "NO_TOKEN", "OPEN_CONNECTION_FAILED", "NETWORK_ERROR" -> TaskOutcome("RETRY", result.code, detail)
            else -> if (result.httpCode in 400..499) TaskOutcome("FAILED", result.code, detail)
                    else TaskOutcome("RETRY", result.code, detail)
        }
    }

    /**
     * Turns failure, or a successful task with a null result, into an empty string instead of
     * throwing, so executeTask's blank check schedules a retry. It resumes only while the
     * coroutine is still active.
     */
    private suspend fun awaitFcmToken(): String = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (cont.isActive) cont.resume(if (task.isSuccessful) task.result.orEmpty() else "")
        }
    }
}
