package com.evdatra.app

import android.content.Context
import kotlinx.coroutines.delay

object PosOfflineUnifiedProvisioningR617Fix16 {

    private fun isStartupTransportFailure(code: String): Boolean =
        code in STARTUP_POLICY_TRANSPORT_FAILURES ||
            code.endsWith("_NETWORK_TIMEOUT") ||
            code.endsWith("_NETWORK_TLS") ||
            code.endsWith("_NETWORK_IO") ||
            code.endsWith("_NETWORK_ERROR") ||
            code.endsWith("_HTTP_0")

    // Runs the phase up to three times while it fails with a transport error, backing off between attempts.
    private suspend fun retryNullablePolicyPhase(
        block: suspend () -> Result?,
    ): Result? {
        var last = block()
        var attempt = 1
        // A null result ends the retries. There are at most three calls, with waits of 700 ms and
        // then 2000 ms, so 2.7 s of delay at most.
        while (last != null && isStartupTransportFailure(last.code) && attempt < 3) {
            delay(when (attempt) {
                1 -> 700L
                else -> 2000L
            })
            attempt += 1
            last = block()
        }
        return last
    }

    private suspend fun retrySyncPolicyPhase(
        block: suspend () -> SyncPolicyPhase,
    ): SyncPolicyPhase {
        var last = block()
        var attempt = 1
        // Only transport failures are retried. Success or any other failure returns at once.
        while (last.failure != null && isStartupTransportFailure(last.failure.code) && attempt < 3) {
            delay(when (attempt) {
                1 -> 700L
                else -> 2000L
            })
            attempt += 1
            last = block()
        }
        return last
    }

    private fun canUseWarmReady(
        context: Context,
        userId: Long,
        installationId: String,
        storeId: Long,
        salePointId: Long,
    ): Boolean {
        // Any exception while reading or checking state yields false. The early returns exit
        // canUseWarmReady directly because runCatching is inline.
        return runCatching {
            val lastState = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "fix16.provisioning.status") ?: return false
            if (!(
                    lastState.optBoolean("ready", false) &&
                        lastState.optInt("schema_version", 0) == 16 &&
                        lastState.optString("stage") == "R617-FIX16"
                    )
            ) return false
            val head = UserLocalDataCoreR617Fix18.head(context, userId)
            // The fingerprint must be exactly 64 lowercase hex characters.
            if (!(
                    head.ready && head.userId == userId &&
                        head.activeBundleId.isNotBlank() && head.bundleFingerprint.matches(Regex("[0-9a-f]{64}"))
                    )
            ) return false
            val verified = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow") ?: return false
            if (!(
                    verified.optBoolean("cryptographically_verified", false) &&
                        verified.optBoolean("shadow_only", false)
                    )
            ) return false
            // Defaults to true, so a lease missing this flag is rejected. Warm ready needs a
            // shadow lease that explicitly forbids business writes.
            if (verified.optBoolean("business_write_allowed", true)) return false
            val payload = verified.optJSONObject("verified_payload") ?: return false
            // Every lease field must match the current session exactly, and the lease must be
            // issued for app version 670.
            payload.optString("installation_id") == installationId &&
                payload.optLong("user_id", 0L) == userId &&
                payload.optLong("store_id", 0L) == storeId &&
                payload.optLong("sale_point_id", 0L) == salePointId &&
                payload.optInt("issued_for_app_version", 0) == 670
        }.getOrDefault(false)
    }

}
