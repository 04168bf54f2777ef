/*
 * Turns the offline authority state into a write decision for a named surface. evaluate only
 * reports the decision, while require throws IllegalStateException carrying the denial code.
 */
package com.evdatra.app

import android.content.Context

internal object YorenOfflineBusinessWriteGateR617Build48 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX48_DOMAIN_WRITE_GATE"
    const val DOMAIN_WRITE_GUARD_REQUIRED = true

    data class Decision(
        val allowed: Boolean,
        val code: String,
        val surface: String,
        val authority: YorenOfflineAuthorityR617Build47.State
    )

    fun evaluate(context: Context, surface: String): Decision {
        val authority = YorenOfflineAuthorityR617Build47.requireBusinessWrite(context)
        val allowed = authority.businessWriteAllowed
        return Decision(
            allowed = allowed,
            code = if (allowed) "BUILD48_DOMAIN_WRITE_ALLOWED" else authority.code,
            surface = surface,
            authority = authority
        )
    }

    fun require(context: Context, surface: String): Decision {
        val decision = evaluate(context, surface)
        if (!decision.allowed) throw IllegalStateException(decision.code)
        return decision
    }
}
