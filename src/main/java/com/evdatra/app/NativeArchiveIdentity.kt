/*
 * Turns order, trip and scoping identifiers into key strings for native archive entries. Every
 * input passes through component, which trims it and rejects empty, over-long or control-character
 * values and '|'. Canonical keys join the checked parts with readable prefixes and colons. Record
 * and alias keys instead join a scope of parts with '|' and hash it with SHA-256, giving a prefix
 * plus 64 lowercase hex digits.
 */
package com.evdatra.app

import java.security.MessageDigest

/** Builds stable, collision-resistant archive keys and account-scoped aliases. */
object NativeArchiveIdentity {
    /**
     * Applies after trimming to every component except the canonical key inside recordKey.
     */
    private const val MAX_COMPONENT_LENGTH = 160

    /**
     * For example, (" s1 ", "o9") gives "store_order:s1:o9"; ':' is allowed inside components.
     */
    fun storeCanonicalKey(storeId: String, orderId: String): String =
        "store_order:${component(storeId, "store_id")}:${component(orderId, "order_id")}"

    fun driverCanonicalKey(driverUserId: String, jobId: String): String =
        "driver_trip:${component(driverUserId, "driver_user_id")}:${component(jobId, "job_id")}"

    /**
     * The same inputs, after trimming, always give the same "nar:" key.
     */
    fun recordKey(canonicalKey: String, role: String, accountId: String, deviceId: String): String {
        val scope = listOf(
            // The canonical key joins two components, so it is not held to the per-component limit.
            component(canonicalKey, "canonical_key", maxLength = Int.MAX_VALUE),
            component(role, "role"),
            component(accountId, "account_id"),
            component(deviceId, "device_id"),
        ).joinToString("|")
        return "nar:" + sha256(scope)
    }

    /**
     * Uses the same scheme as recordKey, but with the "naa:" prefix and the alias key held to 160
     * characters.
     */
    fun aliasScopeKey(aliasKey: String, role: String, accountId: String, deviceId: String): String {
        val scope = listOf(
            component(aliasKey, "alias_key"),
            component(role, "role"),
            component(accountId, "account_id"),
            component(deviceId, "device_id"),
        ).joinToString("|")
        return "naa:" + sha256(scope)
    }

    private fun component(value: String, name: String, maxLength: Int = MAX_COMPONENT_LENGTH): String {
        val normalized = value.trim()
        require(normalized.isNotEmpty()) { "$name required" }
        require(normalized.length <= maxLength) { "$name too_long" }
        // Banning '|' keeps each scope unambiguous: ("a|b", "c") cannot join to the same text as
        // ("a", "b|c").
        require(normalized.none { it.code < 0x20 || it == '|' }) { "$name invalid_character" }
        return normalized
    }

    /**
     * Each byte is written as two hex digits, negative bytes included, so 32 digest bytes become
     * 64 characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
}
