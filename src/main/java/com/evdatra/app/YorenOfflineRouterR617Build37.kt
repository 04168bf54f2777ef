/*
 * Checks whether the latest restore certification for the stored user and this device allows the
 * native Build37 offline home, and turns that gate into JSON evidence. Every doubtful case, from
 * no stored user to a failed lookup, yields an unverified gate, and evidence then names the legacy
 * safe home as the offline authority.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object YorenOfflineRouterR617Build37 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX37_NATIVE_OFFLINE_ROUTER_HOME"

    data class CertificationGate(
        val verified: Boolean,
        val certificationId: String = "",
        val createdAt: String = "",
    )

    fun certificationGate(context: Context): CertificationGate {
        val prefs = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
        val userId = prefs.getLong("retention_user_id", 0L).coerceAtLeast(0L)
        /**
         * coerceAtLeast turns a negative id into 0, so missing and negative ids both stop here
         * before any store is opened.
         */
        if (userId <= 0L) return CertificationGate(verified = false)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(context)
        val store = OfflineBridgeStore(context.applicationContext)
        return try {
            val latest = YorenRestoreCertificationR617Build36(context.applicationContext, store).latestCertification(userId, deviceId)
            // Only a verified, clean-sandbox restore that mutated nothing counts as certified
            val valid = latest != null &&
                latest.optString("verification_state") == "VERIFIED_RESTORE_PASS" &&
                latest.optBoolean("clean_sandbox_verified", false) &&
                !latest.optBoolean("live_business_data_mutated", true) &&
                !latest.optBoolean("server_mutation", true)
            // The mutation flags default to true when absent, so a record missing them is
            // rejected.
            if (valid) {
                CertificationGate(
                    verified = true,
                    certificationId = latest!!.optString("certification_id"),
                    createdAt = latest.optString("created_at"),
                )
            } else {
                CertificationGate(verified = false)
            }
        } catch (_: Throwable) {
            // Catching Throwable means even errors, not only exceptions, yield an unverified gate.
            CertificationGate(verified = false)
        } finally {
            // Closing runs on every path, and a close failure is swallowed so it cannot replace
            // the returned gate.
            runCatching { store.close() }
        }
    }

    fun evidence(gate: CertificationGate): JSONObject = JSONObject()
        .put("release", RELEASE)
        .put("verified_restore_pass", gate.verified)
        .put("certification_id", gate.certificationId)
        .put("certification_created_at", gate.createdAt)
        .put("online_ui_authority", "PRODUCTION_WEB")
        .put("offline_ui_authority", if (gate.verified) "BUILD37_NATIVE_OFFLINE" else "LEGACY_SAFE_HOME")
        .put("business_write_authority_changed", false)
        .put("device_to_server_pos_auto_sync", false)
}
