/*
 * Stateless checks for offline POS: authority() turns six readiness flags into one decision, and
 * the other functions normalise search text, pick a price tier and validate selections and line
 * edits. No state is kept, so calls may come in any order.
 */
package com.evdatra.app

import java.util.Locale

/**
 * R617 Build 39 fail-closed policy for Android POS/offline production parity.
 *
 * Decides whether cached, verified data is readable, whether the catalog may be
 * edited and checkout allowed, and which features remain disabled.
 */
object PosOfflineParityPolicyR617Build39 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX39_STORE_POS_OFFLINE_PRODUCTION_PARITY_V2"
    const val BUILD = 39
    const val VERSION_CODE = 670

    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ALLOWED = false
    const val SERVER_ITEM_STATUS_EMULATION_ALLOWED = false
    const val CUSTOMER_CREATE_OFFLINE_ALLOWED = false
    const val TRACKED_VARIANT_COMMIT_OFFLINE_ALLOWED = false
    const val BUSINESS_WRITE_AUTHORITY_CHANGED = false
    const val ONLINE_UI_AUTHORITY_CHANGED = false

    data class AuthorityDecision(
        val catalogReadable: Boolean,
        val catalogEditable: Boolean,
        val checkoutAllowed: Boolean,
        val code: String
    )

    fun authority(
        cryptographicallyVerified: Boolean,
        stale: Boolean,
        leaseBindingMatches: Boolean,
        revalidationRequired: Boolean,
        offlineOrderCreateAllowed: Boolean,
        readAuthorityReady: Boolean
    ): AuthorityDecision = when {
        /**
         * Branches are checked top to bottom, so unverified data is fully locked even if also
         * stale; e.g. verified=false with stale=true yields VERIFIED_DATA_REQUIRED, not
         * STALE_READ_ONLY.
         */
        !cryptographicallyVerified || !readAuthorityReady ->
            AuthorityDecision(false, false, false, "BUILD39_VERIFIED_DATA_REQUIRED")
        stale || !leaseBindingMatches || revalidationRequired ->
            AuthorityDecision(true, false, false, "BUILD39_STALE_READ_ONLY")
        !offlineOrderCreateAllowed ->
            AuthorityDecision(true, false, false, "BUILD39_LOCAL_ORDER_AUTHORITY_REQUIRED")
        else -> AuthorityDecision(true, true, true, "BUILD39_READY")
    }

    /**
     * Root-locale lowercasing avoids device-locale case rules; whitespace runs collapse to one
     * space and the result is capped at 120 characters, e.g. "  Cà  PHÊ " becomes "cà phê".
     */
    fun normalizeSearch(value: String): String =
        value.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").take(120)

    fun productMatches(query: String, corpus: String): Boolean {
        val normalizedQuery = normalizeSearch(query)
        // A blank query matches every product; since the corpus is normalised too, only its first
        // 120 characters are searched.
        return normalizedQuery.isBlank() || normalizeSearch(corpus).contains(normalizedQuery)
    }

    /**
     * Keeps tiers with positive threshold and price whose threshold is reached, then takes the
     * largest threshold; e.g. quantity 7 with (5,9.0),(10,8.0) gives (5,9.0). Returns null when
     * none qualifies.
     */
    fun tierForQuantity(quantity: Int, tiers: List<Pair<Int, Double>>): Pair<Int, Double>? =
        tiers.filter { it.first > 0 && it.first <= quantity && it.second > 0.0 }
            .maxByOrNull { it.first }

    fun variantSelectable(id: Long, stockTracked: Boolean): Boolean {
        return id > 0L && !stockTracked
    }

    fun customerSelectable(id: Long, selectable: Boolean): Boolean = id > 0L && selectable

    /**
     * Quantity 0 or 1000 fails; a 240-character note passes, 241 fails.
     */
    fun validLineEdit(quantity: Int, lineNote: String): Boolean =
        quantity in 1..999 && lineNote.length <= 240
}
