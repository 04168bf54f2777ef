/*
 * Builds activity and broadcast PendingIntents that are limited to this app's package, immutable,
 * and keyed by a request code from PendingIntentIdentityCoreB30. Both builders restrict the
 * intent, pick a target name, derive the code from target, event key and action kind, and then
 * wrap the intent. snapshot reports these properties as JSON for the policy contract.
 */
package com.evdatra.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

internal object PendingIntentActionIntegrityB30 {
    const val CONTRACT_VERSION = "LK24H_PENDING_INTENT_ACTION_INTEGRITY_CONTRACT_V1"
    const val RELEASE = "LK24H_APP_PENDING_INTENT_ACTION_INTEGRITY_B30_R1_FIXED_R1"
    const val REQUEST_HEADER = "X-LK24H-Pending-Intent-Integrity"
    const val SERVER_ENDPOINT = "/api/app_pending_intent_policy.php"

    fun activity(
        context: Context,
        eventKey: String,
        actionKind: String,
        intent: Intent,
    ): PendingIntent {
        // The caller's Intent object is changed in place, so delivery stays within this app.
        intent.setPackage(context.packageName)
        // Without an explicit component, the package set just above becomes the target, so every
        // implicit intent gets this app's package name. Two such intents with the same event key
        // and action kind therefore share a request code.
        val target = intent.component?.className ?: intent.`package`.orEmpty().ifBlank { "activity" }
        val code = PendingIntentIdentityCoreB30.requestCode(target, eventKey, actionKind)
        return PendingIntent.getActivity(context, code, intent, immutableUpdateFlags())
    }

    fun broadcast(
        context: Context,
        eventKey: String,
        actionKind: String,
        intent: Intent,
    ): PendingIntent {
        intent.setPackage(context.packageName)
        val target = intent.component?.className ?: intent.`package`.orEmpty().ifBlank { "broadcast" }
        val code = PendingIntentIdentityCoreB30.requestCode(target, eventKey, actionKind)
        return PendingIntent.getBroadcast(context, code, intent, immutableUpdateFlags())
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", CONTRACT_VERSION)
        .put("release", RELEASE)
        .put("identity_fields", "target,event,action")
        .put("request_code_derivation", "sha256_positive_31bit")
        .put("extras_used_as_identity", false)
        .put("fixed_request_codes_allowed", false)
        .put("immutable", true)
        .put("business_mutation", false)
        .put("database_migration", false)

    /**
     * FLAG_IMMUTABLE stops the receiver from filling in the intent. FLAG_UPDATE_CURRENT replaces
     * the extras of an existing PendingIntent with the same code and an equal intent, while
     * different codes keep events apart.
     */
    private fun immutableUpdateFlags(): Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
}
