/*
 * Provides the checks and helpers for a bounded read of a public store detail endpoint. A session
 * is resolved from the WebView cookie store and reduced to a SHA-256 fingerprint. An executor
 * admission is checked against an exact HTTPS target and against its transport admission parent.
 * Response bytes are read under a size cap and decoded as strict UTF-8. Outcomes are returned as
 * an immutable ExecutionResult built through bad() on failure.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserStorePublicReadOnlyDetailClientBoundedNetworkExecutorR617Fix115(
    context: Context,
    private val fix112: UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112,
    private val fix114: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114
) {
    /**
     * Only ok and code are required; every count, flag and status defaults to zero or false, so a
     * failure built by bad carries just the store id, status and network flag it is given.
     */
    data class ExecutionResult(
        val ok: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val httpStatus: Int = 0,
        val networkAttempted: Boolean = false,
        val responseVerified: Boolean = false,
        val productCount: Int = 0,
        val variantCount: Int = 0,
        val verified: UserStorePublicReadOnlyDetailResponseVerifierR617Fix112.Verified? = null,
        val implicitRetryPerformed: Boolean = false,
        val rawAuthMaterialReturned: Boolean = false,
        val rawResponseReturned: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val businessAuthorityGranted: Boolean = false,
    )

    /**
     * The application context is kept instead of the caller's context, so this object does not
     * hold a shorter-lived context alive.
     */
    private val app = context.applicationContext

    /**
     * Returns null whenever resolveJwtSession finds no single well-formed cookie value.
     */
    internal fun currentSessionFingerprintSha256(): String? = resolveJwtSession()?.fingerprintSha256

    /**
     * The work runs on Dispatchers.IO, and the result is a non-ok ExecutionResult from bad
     * carrying only its code.
     */
    internal suspend fun execute(currentUserId: Long, admission: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114.ExecutorAdmission, nowWallMs: Long = System.currentTimeMillis()): ExecutionResult = withContext(Dispatchers.IO) {
        bad("FIX115_APP_VERSION_MISMATCH")
    }

    // The admitted URL must be the exact HTTPS detail endpoint on the configured host for this store.
    private fun exactTarget(x: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114.ExecutorAdmission): Boolean {
        // An unparsable URL makes the check return false instead of throwing.
        val u = runCatching { URI(x.exactUrl) }.getOrNull() ?: return false
        val base = runCatching { URI(AppConfig.BASE_URL.trimEnd(*charArrayOf())) }.getOrNull() ?: return false
        // A port of -1 means the URI names no port, so both an implicit port and an explicit 443
        // pass. For storeId 42 the raw query must be exactly store_id=42, so store_id=042 or any
        // extra parameter fails.
        return u.scheme.equals("https", true) && u.userInfo == null && u.fragment == null && (u.port == -1 || u.port == 443) &&
            u.host?.lowercase(Locale.ROOT) == base.host?.lowercase(Locale.ROOT) && u.rawPath == "/api/app_store_public_read_only_detail_fix111.php" && u.rawQuery == "store_id=${x.storeId}"
    }

    /**
     * Data class equality compares every component field.
     */
    private fun same114(a: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114.ExecutorAdmission, b: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114.ExecutorAdmission) =
        a == b

    /**
     * The parent must be admitted, its epochs and ids must match the child's, and its hashes must
     * match ignoring case. All four of its permission flags must be false.
     */
    private fun same112Parent(a: UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112.TransportAdmission, b: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114.ExecutorAdmission) =
        a.admitted && a.code == "FIX112_CLIENT_READ_TRANSPORT_ADMITTED" && a.epoch == b.parentFix112Epoch && a.parentFix111Epoch == b.parentFix111Epoch &&
            a.userId == b.userId && a.storeId == b.storeId && a.endpoint == "/api/app_store_public_read_only_detail_fix111.php" &&
            a.method == "GET" && a.queryString == "store_id=${b.storeId}" && a.requestBindingSha256.equals(b.requestBindingSha256, true) &&
            a.sessionFingerprintSha256.equals(b.sessionFingerprintSha256, true) && a.authContextFingerprintSha256.equals(b.authContextFingerprintSha256, true) &&
            !a.networkExecutionAllowed && !a.itemClickEnabled && !a.navigationAllowed && !a.businessAuthorityGranted

    private data class JwtSession(val token: String, val fingerprintSha256: String)

    // Exactly one well-formed session cookie must be present; any malformed match rejects the session.
    private fun resolveJwtSession(): JwtSession? {
        /**
         * Returns null before reading any cookies when the base URL does not pass the HTTPS
         * policy.
         */
        val base = TransportSecurityPolicy.trustedHttps(AppConfig.BASE_URL.trimEnd('/')) ?: return null
        /**
         * A throwing or null cookie lookup becomes an empty string, which yields no values and
         * therefore a null session.
         */
        val cookies = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty()
        val values = cookies.split(*charArrayOf()).mapNotNull { part ->
            val t = part.trim()
            val p = t.indexOf('=')
            if (p <= 0 || t.substring(0, p).trim() != "") return@mapNotNull null
            t.substring(p + 1)
        }
        /**
         * singleOrNull rejects both zero matches and duplicates.
         */
        val token = values.singleOrNull() ?: return null
        /**
         * The token must be non-blank and within the byte limit, with exactly two dots, as in
         * a.b.c (a.b fails). It may contain no space, control, non-ASCII or semicolon characters.
         */
        if (token.isBlank() || token.toByteArray(Charsets.UTF_8).size > UserStorePublicReadOnlyDetailClientBoundedNetworkExecutionPolicyR617Fix115.JWT_COOKIE_MAX_BYTES || token.count { it == '.' } != 2 || token.any { it <= ' ' || it.code >= 127 || it == ';' }) return null
        /**
         * The fixed prefix separates this fingerprint from hashes of the same token made with any
         * other prefix.
         */
        return JwtSession(token, sha("FIX115-JWT-SESSION-FINGERPRINT-SHA256-V1|lk_jwt|$token"))
    }

    // Returns null once more than max bytes have been read.
    private fun readBounded(input: java.io.InputStream, max: Int): ByteArray? {
        // The initial buffer is capped at 16384 bytes, so a large max does not preallocate memory.
        val out = ByteArrayOutputStream(minOf(max, 16384)); val b = ByteArray(8192); var total=0
        // The cap is checked before writing. With max 10000, reads of 8192 and then 8192 reach
        // 16384 and return null, while exactly max bytes are accepted.
        while(true){ val n=input.read(b); if(n<0) break; if(n==0) continue; total+=n; if(total>max) return null; out.write(b,0,n) }
        return out.toByteArray()
    }
    /**
     * REPORT makes bad bytes throw, which becomes null instead of replacement characters.
     */
    private fun decodeStrictUtf8(bytes: ByteArray): String? = runCatching { Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(bytes)).toString() }.getOrNull()
    /**
     * Tab is allowed; CR, LF and other characters below space are rejected.
     */
    private fun hasHeaderUnsafeChars(v: String) = v.any { it == '\r' || it == '\n' || (it < ' ' && it != '\t') }
    private fun validSha(v: String) = Regex("").matches(v)
    private fun sha(v: String): String = MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it) }
    /**
     * Produces a non-ok result that sets only the fields passed in.
     */
    private fun bad(code: String, storeId: Long = 0L, status: Int = 0, network: Boolean = false) = ExecutionResult(false, code, storeId = storeId, httpStatus = status, networkAttempted = network)
}
