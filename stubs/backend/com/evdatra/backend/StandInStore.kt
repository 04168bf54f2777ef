/*
 * Local backend stand-in (stubs/backend, test class path only): what the stand-in server keeps in
 * memory. Records posted to each endpoint, by key; the users that signed in, their sessions (lk_jwt)
 * and one-time login tokens; and a log of the requests it answered.
 */
package com.evdatra.backend

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class StandInStore {
    private val lock = Any()
    private var seq = 0L
    private var nextUserId = 1001L
    private val kept = LinkedHashMap<String, LinkedHashMap<String, MutableMap<String, Any?>>>()
    private val users = LinkedHashMap<String, MutableMap<String, Any?>>()
    private val oneTimeTokens = HashMap<String, Map<String, Any?>>()
    private val revokedSessions = HashSet<String>()
    private val log = ArrayList<Map<String, Any?>>()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun reset() = synchronized(lock) {
        kept.clear(); users.clear(); oneTimeTokens.clear(); revokedSessions.clear(); log.clear()
        seq = 0L; nextUserId = 1001L
    }

    // ---- records ----

    /** Keeps [body] at [endpoint] under [key]; posting the same key again replaces it (revision + 1). */
    fun keep(endpoint: String, key: String, req: StandInRequest?, body: Map<String, Any?>, userId: Long?): Map<String, Any?> =
        synchronized(lock) {
            val byKey = kept.getOrPut(endpoint) { LinkedHashMap() }
            val old = byKey.remove(key)
            val now = Instant.now()
            val rec = LinkedHashMap<String, Any?>()
            rec["endpoint"] = endpoint
            rec["key"] = key
            rec["id"] = ++seq
            rec["revision"] = ((old?.get("revision") as? Long) ?: 0L) + 1L
            rec["method"] = req?.method ?: "POST"
            rec["user_id"] = userId
            rec["received_at"] = now.toString()
            rec["received_at_ms"] = now.toEpochMilli()
            rec["payload_hash"] = StandInRequest.sha256(req?.payloadText ?: StandInJson.write(body))
            if (req != null) {
                rec["query"] = LinkedHashMap(req.query)
                rec["headers"] = req.headers.filterKeys { it.startsWith("x-") }
            }
            rec["body"] = body
            byKey[key] = rec
            LinkedHashMap(rec)
        }

    /** A new id for something the server makes (a live session, an entity without an id). */
    fun nextId(): Long = synchronized(lock) { ++seq }

    fun get(endpoint: String, key: String): Map<String, Any?>? = synchronized(lock) { kept[endpoint]?.get(key)?.let { LinkedHashMap(it) } }

    fun list(endpoint: String): List<Map<String, Any?>> = synchronized(lock) { kept[endpoint]?.values?.map { LinkedHashMap(it) }.orEmpty() }

    /** Every kept record, oldest first. */
    fun all(): List<Map<String, Any?>> = synchronized(lock) {
        kept.values.flatMap { it.values }.sortedBy { it["id"] as Long }.map { LinkedHashMap(it) }
    }

    fun remove(endpoint: String, match: (Map<String, Any?>) -> Boolean): List<Map<String, Any?>> = synchronized(lock) {
        val byKey = kept[endpoint] ?: return emptyList()
        val gone = byKey.values.filter(match)
        gone.forEach { byKey.remove(it["key"]) }
        gone
    }

    fun logRequest(req: StandInRequest, status: Int, userId: Long?) = synchronized(lock) {
        if (log.size >= 2000) log.removeAt(0)
        log.add(mapOf("method" to req.method, "path" to req.path, "query" to req.query, "status" to status, "user_id" to userId))
    }

    fun requests(): List<Map<String, Any?>> = synchronized(lock) { ArrayList(log) }

    // ---- users and sessions ----

    /** The user for a sign-in identity (provider + subject), made on first sign-in. */
    fun user(provider: String, subject: String, email: String?, name: String?): Map<String, Any?> = synchronized(lock) {
        val u = users.getOrPut("$provider:$subject") {
            linkedMapOf("user_id" to nextUserId++, "provider" to provider, "subject" to subject)
        }
        if (!email.isNullOrBlank()) u["email"] = email
        if (!name.isNullOrBlank()) u["name"] = name
        LinkedHashMap(u)
    }

    fun userById(id: Long): Map<String, Any?>? = synchronized(lock) { users.values.firstOrNull { it["user_id"] == id }?.let { LinkedHashMap(it) } }

    /** A signed session token (lk_jwt) for [user], valid for [ttlSeconds]. */
    fun session(user: Map<String, Any?>, ttlSeconds: Long = 30L * 24 * 3600): String {
        val now = Instant.now().epochSecond
        val claims = linkedMapOf(
            "sub" to user["user_id"].toString(),
            "user_id" to user["user_id"],
            "provider" to user["provider"],
            "email" to user["email"],
            "name" to user["name"],
            "sid" to randomHex(16),
            "iat" to now,
            "exp" to now + ttlSeconds,
        )
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(StandInJson.write(claims).toByteArray(Charsets.UTF_8))
        return "$head.$body.${enc.encodeToString(sign("$head.$body"))}"
    }

    /** The claims of a valid, unexpired, not revoked session token, or null. */
    fun verifySession(token: String?): Map<String, Any?>? {
        val parts = token?.trim()?.split('.') ?: return null
        if (parts.size != 3) return null
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(sign("${parts[0]}.${parts[1]}"))
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8) }.getOrNull()
            ?.let { StandInJson.parseObject(it) } ?: return null
        if (((claims["exp"] as? Long) ?: 0L) <= Instant.now().epochSecond) return null
        if (synchronized(lock) { claims["sid"] in revokedSessions }) return null
        return claims
    }

    /** The CSRF token that the pages of a session carry and its form posts send back. */
    fun csrf(claims: Map<String, Any?>): String = sign("csrf|${claims["sid"]}").joinToString("") { "%02x".format(it) }.take(40)

    fun revoke(claims: Map<String, Any?>) = synchronized(lock) { revokedSessions.add(claims["sid"].toString()) }

    /** A one-time login token (64 hex) for [userId], redeemable once within [ttlSeconds]. */
    fun oneTimeToken(userId: Long, redirect: String, ttlSeconds: Long): String {
        val token = randomHex(32)
        synchronized(lock) {
            oneTimeTokens[StandInRequest.sha256(token)] = mapOf(
                "user_id" to userId, "redirect" to redirect,
                "expires_at" to Instant.now().epochSecond + ttlSeconds,
            )
        }
        return token
    }

    /** Consumes a one-time token: its user id and redirect, or null when unknown, used or expired. */
    fun redeem(token: String): Map<String, Any?>? = synchronized(lock) {
        val t = oneTimeTokens.remove(StandInRequest.sha256(token.trim())) ?: return null
        if ((t["expires_at"] as Long) < Instant.now().epochSecond) null else t
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray(Charsets.UTF_8))

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
