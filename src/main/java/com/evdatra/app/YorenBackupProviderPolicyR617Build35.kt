package com.evdatra.app

import java.net.URI

/** The rules of a provider upload session: its states, the upload addresses and remote verification. */
object YorenBackupProviderPolicyR617Build35 {
    enum class SessionState { UPLOAD_SESSION_READY, UPLOADING, UPLOAD_COMPLETE_PENDING_VERIFY, REMOTE_OBJECT_VERIFIED, FAILED_TERMINAL }

    // A session only moves forward; a verified or terminally failed session moves nowhere.
    fun canTransition(from: SessionState, to: SessionState): Boolean = when (from) {
        SessionState.UPLOAD_SESSION_READY, SessionState.UPLOADING ->
            to in setOf(SessionState.UPLOADING, SessionState.UPLOAD_COMPLETE_PENDING_VERIFY, SessionState.FAILED_TERMINAL)
        SessionState.UPLOAD_COMPLETE_PENDING_VERIFY -> to in setOf(SessionState.REMOTE_OBJECT_VERIFIED, SessionState.FAILED_TERMINAL)
        SessionState.REMOTE_OBJECT_VERIFIED, SessionState.FAILED_TERMINAL -> false
    }

    // A resumable session URI: Google's API host (scheme, host and port as configured), the upload
    // path and an upload_id, with no user info.
    fun isAllowedDriveResumableUri(value: String): Boolean {
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return false
        val api = URI(BuildConfig.GOOGLE_APIS_BASE_URL)
        return !uri.isOpaque && uri.userInfo == null && uri.scheme == api.scheme && uri.host == api.host && uri.port == api.port &&
            uri.path == "/upload/drive/v3/files" && uri.rawQuery.orEmpty().split('&').any { it.startsWith("upload_id=") && it.length > 10 }
    }

    // The remote object must have the package's size, MD5, SHA-256 and manifest hash, and not be in the trash.
    fun remoteVerificationSatisfied(
        expectedBytes: Long,
        actualBytes: Long,
        expectedMd5: String,
        actualMd5: String,
        expectedSha256: String,
        providerSha256: String,
        expectedManifestSha256: String,
        providerManifestSha256: String,
        trashed: Boolean
    ): Boolean = expectedBytes > 0L && expectedBytes == actualBytes &&
        hex(expectedMd5, 32) && expectedMd5.equals(actualMd5, ignoreCase = true) &&
        hex(expectedSha256, 64) && expectedSha256.equals(providerSha256, ignoreCase = true) &&
        hex(expectedManifestSha256, 64) && expectedManifestSha256.equals(providerManifestSha256, ignoreCase = true) &&
        !trashed

    private fun hex(value: String, size: Int): Boolean = value.length == size && value.all { it in "0123456789abcdefABCDEF" }
}
