/*
 * Seals intents sent within the app with a timestamp, a random nonce, a purpose and an HMAC over a
 * canonical string, then checks and strips that seal on receipt. seal pins the intent to this
 * package and signs with a per-install secret from SensitiveLocalSecretStoreB33. consumeVerified
 * recomputes the signature only for a fresh, correctly targeted intent and compares it with the
 * supplied one. Successful checks are counted in private preferences, and snapshot reports those
 * counters and the contract constants as JSON.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import java.util.UUID
import org.json.JSONObject

object InternalIntentIntegrityB29 {
    const val RELEASE = "LK24H_APP_EXPORTED_ENTRY_INTENT_INTEGRITY_B29_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_EXPORTED_ENTRY_INTENT_INTEGRITY_CONTRACT_V1"
    const val SERVER_ENDPOINT = "/api/app_exported_entry_policy.php"
    const val REQUEST_HEADER = "X-LK24H-Exported-Entry-Intent-Integrity"
    private const val PREFS = "lk24h_internal_intent_integrity_b29"
    private const val KEY_SECRET = "install_secret_v1"
    /**
     * Ten minutes, that is 600000 ms, measured from seal time.
     */
    private const val MAX_AGE_MS = 10L * 60L * 1000L
    private const val EXTRA_TS = "_lk24h_b29_ts"
    private const val EXTRA_NONCE = "_lk24h_b29_nonce"
    private const val EXTRA_PURPOSE = "_lk24h_b29_purpose"
    private const val EXTRA_SIG = "_lk24h_b29_sig"

    fun seal(context: Context, intent: Intent, purpose: String): Intent {
        intent.setPackage(context.packageName)
        val ts = System.currentTimeMillis()
        val nonce = UUID.randomUUID().toString()
        // The trimmed, 64-character value is both stored and signed, so the receiver reads exactly
        // what was covered.
        val safePurpose = purpose.trim().take(64)
        intent.putExtra(EXTRA_TS, ts)
        intent.putExtra(EXTRA_NONCE, nonce)
        intent.putExtra(EXTRA_PURPOSE, safePurpose)
        // Signing happens last, after the component, action and data are final; changing any of
        // them after seal makes verification fail.
        intent.putExtra(EXTRA_SIG, sign(secret(context), canonical(context, intent, ts, nonce, safePurpose)))
        return intent
    }

    fun consumeVerified(context: Context, intent: Intent?): Boolean {
        val value = intent ?: return false
        val ts = value.getLongExtra(EXTRA_TS, 0L)
        val nonce = value.getStringExtra(EXTRA_NONCE).orEmpty()
        val purpose = value.getStringExtra(EXTRA_PURPOSE).orEmpty()
        val supplied = value.getStringExtra(EXTRA_SIG).orEmpty()
        val now = System.currentTimeMillis()
        // An implicit intent with no component passes this check, but one aimed at another package
        // does not.
        val freshAndTargeted = IntentIntegrityCoreB29.isFresh(now, ts, MAX_AGE_MS) &&
            (value.component?.packageName == null || value.component?.packageName == context.packageName) &&
            nonce.isNotBlank() &&
            supplied.isNotBlank()
        // When the checks fail, expected is empty and verify rejects it, since supplied is either
        // blank or differs from "".
        val expected = if (freshAndTargeted) sign(secret(context), canonical(context, value, ts, nonce, purpose)) else ""
        val verified = IntentIntegrityCoreB29.verify(expected, supplied)
        // The seal is single-use: strip it whether or not it verified.
        removeSeal(value)
        // Only successful checks increment the counter; rejections are not counted here.
        if (verified) record(context, "verified_internal_count")
        return verified
    }

    fun snapshot(context: Context): JSONObject {
        // Counters never written read as 0 in the report.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return JSONObject()
            .put("contract_version", CONTRACT_VERSION)
            .put("release", RELEASE)
            .put("seal_ttl_ms", MAX_AGE_MS)
            .put("verified_internal_count", prefs.getLong("verified_internal_count", 0L))
            .put("sanitized_external_count", prefs.getLong("sanitized_external_count", 0L))
            .put("rejected_external_view_count", prefs.getLong("rejected_external_view_count", 0L))
            .put("external_extras_allowed", false)
            .put("business_mutation", false)
            .put("database_migration", false)
    }

    // Newline-joined fields covered by the HMAC seal.
    private fun canonical(context: Context, intent: Intent, ts: Long, nonce: String, purpose: String): String =
        listOf(context.packageName, intent.component?.className.orEmpty(), intent.action.orEmpty(), intent.dataString.orEmpty(), purpose, ts.toString(), nonce).joinToString("\n")

    /**
     * Seal and verify both fetch the same per-install secret, so a seal made under a different
     * secret cannot verify.
     */
    private fun secret(context: Context): ByteArray = SensitiveLocalSecretStoreB33.getOrCreateInternalIntentSecret(context)

    private fun sign(secret: ByteArray, value: String): String = IntentIntegrityCoreB29.sign(secret, value)

    private fun removeSeal(intent: Intent) {
        intent.removeExtra(EXTRA_TS)
        intent.removeExtra(EXTRA_NONCE)
        intent.removeExtra(EXTRA_PURPOSE)
        intent.removeExtra(EXTRA_SIG)
    }

    internal fun record(context: Context, key: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key starts from 0, so the first call stores 1.
        prefs.edit().putLong(key, prefs.getLong(key, 0L) + 1L).apply()
    }
}
