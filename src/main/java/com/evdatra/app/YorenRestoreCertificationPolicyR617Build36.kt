/*
 * Models restore certification as a strict linear chain of States, where each step either advances
 * by exactly one or fails. canTransition enforces that chain. The other checks compare expected
 * values against observed ones: Drive file URIs, the remote encrypted object, and the restored
 * generation. Each expected digest must first be hex of the right length and then match
 * case-insensitively. The private helpers parseHttps, isHex and sha256Ascii serve these checks.
 * The Boolean constants are fixed flags, and no method here reads them.
 */
package com.evdatra.app

import java.net.URI
import java.security.MessageDigest

internal object YorenRestoreCertificationPolicyR617Build36 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_RESTORE_CERTIFICATION_ONLINE_FINAL_CLOSURE"
    const val BUILD = 36
    const val VERSION_CODE = 670
    const val LOCAL_DB_VERSION = 80
    const val SQL_MIGRATION_REQUIRED = false
    const val SERVER_DELTA_REQUIRED = false
    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ENABLED = false
    const val SERVER_BUSINESS_WRITE_AUTHORITY_CHANGED = false
    const val CLEAN_SANDBOX_REQUIRED = true
    const val REMOTE_OBJECT_VERIFY_REQUIRED = true
    const val DECRYPT_VERIFY_REQUIRED = true
    const val BUILD29_IMPORT_REQUIRED = true
    const val COUNT_HASH_VERIFY_REQUIRED = true
    const val RELATION_VERIFY_REQUIRED = true
    const val GENERATION_VERIFY_REQUIRED = true
    const val MEDIA_VERIFY_REQUIRED = true
    const val READINESS_VERIFY_REQUIRED = true
    const val WEB_BRIDGE_REGRESSION_REQUIRED = true
    const val PAGE_CONTEXT_REGRESSION_REQUIRED = true
    const val ONLINE_BRANCH_CAN_CLOSE_AFTER_PASS = true

    /**
     * Declaration order mirrors the chain in canTransition, and FAILED is reachable from every
     * non-terminal state.
     */
    enum class State {
        ACQUIRED_ENCRYPTED_OBJECT,
        REMOTE_OBJECT_VERIFIED,
        DECRYPTED_PACKAGE_VERIFIED,
        BUILD29_PAYLOAD_VERIFIED,
        CLEAN_SANDBOX_CREATED,
        CLEAN_RESTORE_IMPORTED,
        COUNTS_HASHES_VERIFIED,
        RELATIONS_VERIFIED,
        GENERATIONS_VERIFIED,
        MEDIA_VERIFIED,
        READINESS_VERIFIED,
        REGRESSION_VERIFIED,
        VERIFIED_RESTORE_PASS,
        FAILED
    }

    // Each state may only advance to the next step or fail; terminal states allow nothing.
    fun canTransition(from: State, to: State): Boolean = when (from) {
        // No state lists itself, so from == to returns false; skipping ahead, such as
        // ACQUIRED_ENCRYPTED_OBJECT to DECRYPTED_PACKAGE_VERIFIED, also returns false.
        State.ACQUIRED_ENCRYPTED_OBJECT -> to in setOf(State.REMOTE_OBJECT_VERIFIED, State.FAILED)
        State.REMOTE_OBJECT_VERIFIED -> to in setOf(State.DECRYPTED_PACKAGE_VERIFIED, State.FAILED)
        State.DECRYPTED_PACKAGE_VERIFIED -> to in setOf(State.BUILD29_PAYLOAD_VERIFIED, State.FAILED)
        State.BUILD29_PAYLOAD_VERIFIED -> to in setOf(State.CLEAN_SANDBOX_CREATED, State.FAILED)
        State.CLEAN_SANDBOX_CREATED -> to in setOf(State.CLEAN_RESTORE_IMPORTED, State.FAILED)
        State.CLEAN_RESTORE_IMPORTED -> to in setOf(State.COUNTS_HASHES_VERIFIED, State.FAILED)
        State.COUNTS_HASHES_VERIFIED -> to in setOf(State.RELATIONS_VERIFIED, State.FAILED)
        State.RELATIONS_VERIFIED -> to in setOf(State.GENERATIONS_VERIFIED, State.FAILED)
        State.GENERATIONS_VERIFIED -> to in setOf(State.MEDIA_VERIFIED, State.FAILED)
        State.MEDIA_VERIFIED -> to in setOf(State.READINESS_VERIFIED, State.FAILED)
        State.READINESS_VERIFIED -> to in setOf(State.REGRESSION_VERIFIED, State.FAILED)
        State.REGRESSION_VERIFIED -> to in setOf(State.VERIFIED_RESTORE_PASS, State.FAILED)
        // Both terminal states refuse everything, including VERIFIED_RESTORE_PASS to FAILED.
        State.VERIFIED_RESTORE_PASS -> false
        State.FAILED -> false
    }

    fun isAllowedDriveFilesUri(raw: String?): Boolean {
        // parseHttps yields null for blank, malformed or opaque input, a wrong scheme or port, or
        // any user info, and each of these is rejected here.
        val uri = parseHttps(raw) ?: return false
        // The host is compared case-insensitively with the configured base URL's host; the path
        // need only begin with /drive/v3/files, so /drive/v3/files/abc is accepted.
        return uri.host.equals(URI(BuildConfig.GOOGLE_APIS_BASE_URL).host, ignoreCase = true) &&
            uri.path.orEmpty().startsWith("/drive/v3/files")
    }

    /**
     * Only the expected side is shape-checked: the id must be non-blank, the byte count positive,
     * the MD5 and account binding 32 hex chars, and the SHA-256 values 64 hex chars. Because the
     * actual side must then equal it, two identically malformed values never match.
     * remoteAccountBinding precedes expectedAccountBinding in the parameters, unlike the other
     * pairs, so positional callers must follow that order.
     */
    fun remoteObjectMatches(
        expectedObjectId: String,
        actualObjectId: String,
        expectedBytes: Long,
        actualBytes: Long,
        expectedMd5: String,
        actualMd5: String,
        expectedEncryptedSha256: String,
        remoteEncryptedSha256: String,
        expectedManifestSha256: String,
        remoteManifestSha256: String,
        remoteAccountBinding: String,
        expectedAccountBinding: String,
        trashed: Boolean
    ): Boolean = expectedObjectId.isNotBlank() &&
        expectedObjectId == actualObjectId &&
        expectedBytes > 0L &&
        expectedBytes == actualBytes &&
        isHex(expectedMd5, 32) &&
        expectedMd5.equals(actualMd5, ignoreCase = true) &&
        isHex(expectedEncryptedSha256, 64) &&
        expectedEncryptedSha256.equals(remoteEncryptedSha256, ignoreCase = true) &&
        isHex(expectedManifestSha256, 64) &&
        expectedManifestSha256.equals(remoteManifestSha256, ignoreCase = true) &&
        isHex(expectedAccountBinding, 32) &&
        expectedAccountBinding.equals(remoteAccountBinding, ignoreCase = true) &&
        !trashed

    /**
     * Hashes the UTF-8 string "core|build29|inventory"; order and letter case both change the
     * result, so "AB" and "ab" give different digests.
     */
    fun aggregateManifestHash(
        coreSha256: String,
        build29Sha256: String,
        build29InventorySha256: String
    ): String = sha256Ascii("$coreSha256|$build29Sha256|$build29InventorySha256")

    /**
     * Snapshot, aggregate and manifest digests must be 64 hex chars and match ignoring case;
     * revision and count are compared exactly with no range check, so equal negative values pass.
     */
    fun generationMatch(
        expectedSnapshot: String,
        restoredSnapshot: String,
        expectedRevision: Long,
        restoredRevision: Long,
        expectedCount: Long,
        restoredCount: Long,
        expectedAggregateSha256: String,
        restoredAggregateSha256: String,
        expectedManifestSha256: String,
        restoredManifestSha256: String
    ): Boolean = isHex(expectedSnapshot, 64) &&
        expectedSnapshot.equals(restoredSnapshot, ignoreCase = true) &&
        expectedRevision == restoredRevision &&
        expectedCount == restoredCount &&
        isHex(expectedAggregateSha256, 64) &&
        expectedAggregateSha256.equals(restoredAggregateSha256, ignoreCase = true) &&
        isHex(expectedManifestSha256, 64) &&
        expectedManifestSha256.equals(restoredManifestSha256, ignoreCase = true)

    // Accepts only hierarchical URIs without user info on the Google API host's scheme and port
    // (BuildConfig.GOOGLE_APIS_BASE_URL: https on the default port).
    private fun parseHttps(raw: String?): URI? {
        // Null becomes empty, and surrounding whitespace is trimmed before parsing.
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        // The URI constructor throws on syntax errors, and runCatching turns that into rejection.
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val api = URI(BuildConfig.GOOGLE_APIS_BASE_URL)
        // When the base URL has no explicit port (-1), a candidate may omit its port or give 443;
        // any other port fails.
        return uri.takeIf { !it.isOpaque && it.scheme.equals(api.scheme, ignoreCase = true) && it.userInfo.isNullOrBlank() && (it.port == api.port || (api.port == -1 && it.port == 443)) }
    }

    /**
     * Requires an exact length and ASCII hex digits only; upper, lower and mixed case are all
     * accepted.
     */
    private fun isHex(value: String, size: Int): Boolean =
        value.length == size && value.all { it in "0123456789abcdefABCDEF" }

    /**
     * "%02x" renders each byte, negative ones included, as two lowercase hex digits, giving a
     * 64-character digest.
     */
    private fun sha256Ascii(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
