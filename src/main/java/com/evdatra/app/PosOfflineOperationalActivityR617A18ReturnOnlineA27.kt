/*
 * Waits stableSeconds, then re-checks that the network is validated and that returning online is
 * allowed given whether the cart has items and a checkout is in flight. If either check fails, it
 * stays in native POS with a message. Otherwise it may record reconnect evidence, then reopens
 * MainActivity on the given URL and finishes.
 */
package com.evdatra.app

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun PosOfflineOperationalActivityR617A18.returnOnlineA27(
    stableSeconds: Int,
    url: String
) {
    // Multiplying by 1000L makes the product Long, so 5 seconds becomes 5000 ms without Int
    // overflow.
    delay(stableSeconds * 1000L)
    if (!networkValidated() ||
        !PosOfflineSeamlessRuntimeR617Fix10.canReturnOnline(this, !cart.isEmpty(), checkoutInFlightFix10)
    ) {
        message = "Mạng chưa ổn định đủ lâu · tiếp tục ở POS native."
        render()
        return
    }

    if (PosOfflineFinalLiveCertificationR617A31.authorized(this)) {
        // With no failover session, the empty object yields "" for the session id and 0 for the
        // restore time.
        val session = PosOfflineFailoverR617A27.session(this) ?: JSONObject()
        PosOfflineFinalLiveCertificationR617A31.recordEvidence(
            this,
            "NETWORK_RECONNECT_VERIFIED",
            JSONObject()
                .put("proof_source", "A27_VALIDATED_STABLE_RETURN")
                .put("failover_session_id", session.optString("session_id"))
                .put("validated_network", true)
                .put("stable_seconds", stableSeconds)
                .put("network_restored_elapsed_ms", session.optLong("network_restored_elapsed_ms"))
                .put("returned_to_exact_pos_url", url)
        )
    }

    // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity on the stack receive the URL instead
    // of stacking a new copy.
    startActivity(
        Intent(this, MainActivity::class.java)
            .setData(Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
    finish()
}
