/*
 * Derives stable identifiers by hashing a newline-joined canonical string of target, event key and
 * action kind with SHA-256. requestCode turns the digest into a positive Int, and identityToken
 * turns it into a short string. Inputs are trimmed and the action kind is lowercased, so " Open"
 * and "open" give the same result.
 */
package com.evdatra.app

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.nio.charset.StandardCharsets

internal object PendingIntentIdentityCoreB30 {
    fun requestCode(target: String, eventKey: String, actionKind: String): Int {
        // The leading label is absent from identityToken's input, so the two methods never hash
        // the same string.
        val canonical = listOf(
            "LK24H_PENDING_INTENT_B30",
            target.trim(),
            eventKey.trim(),
            actionKind.trim().lowercase(),
        ).joinToString("\n")
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(StandardCharsets.UTF_8))
        // First four digest bytes as a positive 31-bit code; zero is mapped to 1.
        val value = ByteBuffer.wrap(digest, 0, Int.SIZE_BYTES).int and Int.MAX_VALUE
        return if (value == 0) 1 else value
    }

    fun identityToken(target: String, eventKey: String, actionKind: String): String {
        val canonical = listOf(target.trim(), eventKey.trim(), actionKind.trim().lowercase()).joinToString("\n")
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(StandardCharsets.UTF_8))
        // Only the first eight digest bytes go into the token.
        return digest.take(8).joinToString("") { "".format(it) }
    }
}
